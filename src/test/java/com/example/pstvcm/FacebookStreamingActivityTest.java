/*
 * Robolectric tests of the screen that looks up a channel's Facebook Live page by TV_CHANNEL_ID.
 * Channel 1 has a page, which is opened with ACTION_VIEW while the loading views are hidden.
 * Channel 2 has none, and the screen shows the server's message instead.
 */
package com.example.pstvcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookStreamingActivityTest {

    @Before
    public void startServer() {
        // Fresh stub state for each test.
        StubBackend.startFresh();
    }

    private FacebookStreamingActivity open(String channelId) {
        Intent intent = new Intent().putExtra("TV_CHANNEL_ID", channelId);
        return Robolectric.buildActivity(FacebookStreamingActivity.class, intent).setup().get();
    }

    @Test
    public void opensTheChannelsLiveUrl() {
        FacebookStreamingActivity activity = open("1");
        // The lookup is answered asynchronously, so the test waits for the view intent.
        StubBackend.waitUntil("the Facebook page to open",
                () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.facebook.com/northwindtv/live", view.getDataString());
        assertEquals(View.GONE, activity.findViewById(R.id.progressLoading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txtStatus).getVisibility());
    }

    @Test
    public void showsTheServersMessageForAChannelWithoutOne() {
        FacebookStreamingActivity activity = open("2");
        TextView status = activity.findViewById(R.id.txtStatus);
        // Waits until the loading text is replaced, then checks that the status line and the
        // latest toast carry the same message, whatever its wording.
        StubBackend.waitUntil("the server's answer",
                () -> !status.getText().toString().equals("Getting Facebook Live page..."));
        assertEquals(ShadowToast.getTextOfLatestToast(), status.getText().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
