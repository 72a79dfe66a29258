/*
 * Robolectric tests that drive the channel registration form against the stub backend. They cover
 * the order of the form's field checks, the path for a device the server does not know (the
 * registration screen, then channel creation, then the fee screen) and the server's refusal of a
 * name already in use. Before each test the stub state is reset and LogoProvider is mounted, so
 * the logo picker can be answered with a fixed content Uri. The form is then opened for device
 * dev-new-9. Server-side results are read from StubServer.state() while holding its lock.
 */
package com.example.pstvcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.State;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CreateTelevisionChannelActivityTest {

    /**
     * The logo bytes served for LOGO. The end-to-end test expects the server to have stored
     * exactly these bytes.
     */
    static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4"
            + "2mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", Base64.DEFAULT);
    /**
     * Its authority matches the one mounted in openForm, so resolver calls for this Uri reach
     * LogoProvider.
     */
    static final Uri LOGO = Uri.parse("content://pstvcm.testlogo/logo.png");

    /** Stands in for the gallery: one PNG named logo.png (its bytes are registered in openForm). */
    public static class LogoProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Ignores every argument and returns a single row with only the display name column, so
         * any query for the logo yields logo.png.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[] {"logo.png"});
            return c;
        }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private CreateTelevisionChannelActivity activity;

    @Before
    public void openForm() {
        // Clears the stub's users, channels and files so no test sees another test's writes.
        StubBackend.startFresh();
        Robolectric.setupContentProvider(LogoProvider.class, "pstvcm.testlogo");
        // A provider's file descriptors need java.io opened to Robolectric; the bytes come this way.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(LOGO, () -> new ByteArrayInputStream(PNG));
        // Tests that need a known owner reopen the form with another device id.
        open("dev-new-9");
    }

    private void open(String device) {
        // setup() takes the activity through create, start and resume, so its views exist when
        // get() returns.
        activity = Robolectric.buildActivity(CreateTelevisionChannelActivity.class,
                new Intent().putExtra("DEVICE_ID", device)).setup().get();
    }

    private EditText field(int id) { return activity.findViewById(id); }

    private void register() { activity.findViewById(R.id.btnRegisterChannel).performClick(); }

    /**
     * Each click stops at the first rule that fails, so filling one field at a time walks the
     * rules in order. The toast count stays at one because only the missing logo is reported by
     * toast; the other rules use field errors.
     */
    @Test
    public void formRulesShowEachMessageOnce() {
        register();
        assertEquals("Channel name is required", field(R.id.edtChannelName).getError().toString());
        field(R.id.edtChannelName).setText("Lagoon TV");
        register();
        assertEquals("Please select a channel logo", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        pickLogo();
        register();
        assertEquals("Contact number is required", field(R.id.edtContact).getError().toString());
        field(R.id.edtContact).setText("237677777777");
        register();
        assertEquals("Email address is required", field(R.id.edtEmail).getError().toString());
        field(R.id.edtEmail).setText("not-an-email");
        register();
        assertEquals("Enter a valid email address", field(R.id.edtEmail).getError().toString());
        assertEquals(1, ShadowToast.shownToastCount());
        // Nothing is started while any rule fails.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void pickLogo() {
        activity.findViewById(R.id.btnChooseLogo).performClick();
        // The picker is started for a result, which the test answers with LOGO as if it were
        // chosen from the gallery.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(LOGO));
        // Cleared so that later checks of started activities see only what the register button
        // starts.
        shadowOf(activity).clearNextStartedActivities();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgLogoPreview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.logoPlaceholder).getVisibility());
    }

    /**
     * item is the position in the colour list dialog. Positions 5 and 7 give the hex codes
     * asserted in the test below.
     */
    private void chooseColour(int button, int item) {
        activity.findViewById(button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void unknownOwnerRegistersThenTheChannelIsCreatedAndTheFeeScreenOpens() {
        field(R.id.edtChannelName).setText("Lagoon TV");
        field(R.id.edtContact).setText("237677777777");
        field(R.id.edtEmail).setText("hello@lagoon.example");
        pickLogo();
        chooseColour(R.id.btnPrimaryColor, 5);
        chooseColour(R.id.btnTextColor, 7);
        assertEquals("#2563EB", ((TextView) activity.findViewById(R.id.txtPrimaryColor)).getText().toString());
        assertEquals("#F59E0B", ((TextView) activity.findViewById(R.id.txtTextColor)).getText().toString());

        register();
        // The owner check is answered asynchronously, so the test waits until the registration
        // screen is requested.
        StubBackend.waitUntil("the registration screen",
                () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals("Please register your account first", ShadowToast.getTextOfLatestToast());
        Intent toRegistration = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(UserRegistrationActivity.class.getName(), toRegistration.getComponent().getClassName());
        assertEquals("dev-new-9", toRegistration.getStringExtra("DEVICE_ID"));
        shadowOf(activity).clearNextStartedActivities();

        // Built from the same intent, as the system would do. The contact number typed in the form
        // arrives pre-filled.
        UserRegistrationActivity registration =
                Robolectric.buildActivity(UserRegistrationActivity.class, toRegistration).setup().get();
        EditText contact = registration.findViewById(R.id.edtContact);
        assertEquals("237677777777", contact.getText().toString());
        registration.findViewById(R.id.btnRegister).performClick();
        assertEquals("Full name is required",
                ((EditText) registration.findViewById(R.id.edtFullName)).getError().toString());
        ((EditText) registration.findViewById(R.id.edtFullName)).setText("Grace Lagoon");
        registration.findViewById(R.id.btnRegister).performClick();
        StubBackend.waitUntil("the registration", registration::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());

        // Hands the registration's OK back to the form, which goes on to create the channel and
        // open the fee screen.
        shadowOf(activity).receiveResult(toRegistration, Activity.RESULT_OK, null);
        StubBackend.waitUntil("the fee screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent fee = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentsActivity.class.getName(), fee.getComponent().getClassName());
        assertEquals("5000", fee.getStringExtra("AMOUNT"));
        assertEquals("Lagoon TV", fee.getStringExtra("CHANNEL_NAME"));
        assertTrue(activity.isFinishing());
        // Read under the state's lock so the checks do not race the stub server's request
        // handling.
        synchronized (StubServer.state()) {
            State s = StubServer.state();
            assertEquals("Grace Lagoon", s.user("dev-new-9", null).name);
            State.Channel c = s.channelOf("dev-new-9");
            assertEquals(String.valueOf(c.id), fee.getStringExtra("CHANNEL_ID"));
            assertEquals("#2563EB", c.color);
            assertEquals("#F59E0B", c.textcolor);
            // c.image is the key of the stored upload, and its bytes must equal the logo the
            // provider served.
            assertArrayEquals(PNG, s.files.get(c.image));
        }
    }

    @Test
    public void knownOwnerGoesStraightToTheServerWhichRefusesATakenName() {
        // dev-viewer-1 is a known user, so the form goes straight to channel creation, and the
        // stub refuses Northwind TV as an existing name.
        open("dev-viewer-1");
        field(R.id.edtChannelName).setText("Northwind TV");
        field(R.id.edtContact).setText("237690000004");
        field(R.id.edtEmail).setText("daniel@example.org");
        pickLogo();
        register();
        StubBackend.waitUntil("the refusal",
                () -> "A channel with this name already exists".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After the refusal the button shows its normal label again, and no channel is recorded
        // for the device.
        assertEquals("Register Channel",
                ((TextView) activity.findViewById(R.id.btnRegisterChannel)).getText().toString());
        synchronized (StubServer.state()) {
            assertNull(StubServer.state().channelOf("dev-viewer-1"));
        }
    }
}
