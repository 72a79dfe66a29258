package com.example.pstvcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class YouTubeLiveActivityTest {

    private YouTubeLiveActivity open() {
        Intent intent = new Intent().putExtra("DEVICE_ID", " dev-1 ");
        return Robolectric.buildActivity(YouTubeLiveActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void liveInformationNeedsATitle() {
        YouTubeLiveActivity activity = open();
        assertEquals("Device: dev-1", text(activity, R.id.txtDeviceId));

        activity.findViewById(R.id.btnCreateLive).performClick();
        assertEquals("Enter a live stream title",
                ((EditText) activity.findViewById(R.id.edtLiveTitle)).getError().toString());

        ((EditText) activity.findViewById(R.id.edtLiveTitle)).setText("Evening news");
        ((Spinner) activity.findViewById(R.id.spinnerPrivacy)).setSelection(2);
        activity.findViewById(R.id.btnCreateLive).performClick();
        assertEquals("Ready to create: Evening news • Private", text(activity, R.id.txtResult));
    }

    @Test
    public void connectPlaysBackTheSignInAnswer() {
        YouTubeLiveActivity activity = open();
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.btnConnectYouTube).performClick();
        ShadowActivity.IntentForResult cancelled = shadow.getNextStartedActivityForResult();
        assertNotNull(cancelled);
        shadow.receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        assertEquals("YouTube authorization failed.", text(activity, R.id.txtLiveStatus));

        activity.findViewById(R.id.btnConnectYouTube).performClick();
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        GoogleSignInAccount account =
                GoogleSignInAccount.fromAccount(new Account("owner@example.com", "com.google"));
        Intent answer = new Intent()
                .putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadow.receiveResult(signIn.intent, Activity.RESULT_OK, answer);
        assertEquals("Connected: owner@example.com", text(activity, R.id.txtAccountStatus));
        assertEquals("YouTube Connected", text(activity, R.id.btnConnectYouTube));
        TextView status = activity.findViewById(R.id.txtLiveStatus);
        assertEquals("YouTube account connected successfully.", status.getText().toString());
        assertEquals(0xFF20C878, status.getCurrentTextColor());
    }
}
