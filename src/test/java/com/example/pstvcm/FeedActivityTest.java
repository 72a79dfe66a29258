/*
 * Robolectric tests of the channel owner's video list for device dev-owner-1, which shows channel
 * 1 and its videos. Before each test the stub state is reset, an uploaded video is added and video
 * 1 is marked live. Rows are found by laying the list out and matching the filename text. Switch
 * taps and deletions go to the stub server, and the tests wait for the confirming toast before
 * checking the list or the server's state.
 */
package com.example.pstvcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.State;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FeedActivityTest {

    private ActivityController<FeedActivity> controller;
    private FeedActivity activity;

    @Before
    public void startServer() {
        StubBackend.startFresh();
        synchronized (StubServer.state()) {
            State s = StubServer.state();
            // Attached to channel 1, so it shows in this owner's list with id 9.
            State.Video uploaded = new State.Video(); // as merge_chunkss.php records an upload
            uploaded.id = 9; uploaded.channel = 1; uploaded.title = "Fresh Upload"; uploaded.duration = "00:02:00";
            uploaded.url = "https://media-host.example/videos/fresh.mp4";
            s.videos.add(uploaded);
            // Makes video 1's live switch start on, so a tap turns it off.
            s.video("1").liveshow = true;
        }
    }

    private void open() {
        controller = Robolectric.buildActivity(FeedActivity.class,
                new Intent().putExtra("DEVICE_ID", "dev-owner-1")).setup();
        activity = controller.get();
        TextView count = activity.findViewById(R.id.txtVideoCount);
        // The count label is used as the sign that the load has finished.
        StubBackend.waitUntil("the videos", () -> count.getText().toString().endsWith(" Videos"));
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The shown row of that title after a layout pass, or null. */
    private View row(String title) {
        RecyclerView list = activity.findViewById(R.id.recyclerFeed);
        // Measured and laid out by hand at a fixed tall size because the test never draws the
        // screen. Without this pass the list has no child rows to search.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out rows are searched, so a title that is filtered out yields null.
            if (text(list.getChildAt(i), R.id.txtFilename).equals(title)) return list.getChildAt(i);
        }
        return null;
    }

    private void toggle(String title, int switchId, String toast) {
        row(title).findViewById(switchId).performClick();
        StubBackend.waitUntil(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private boolean on(String title, int switchId) {
        return ((CompoundButton) row(title).findViewById(switchId)).isChecked();
    }

    @Test
    public void channelAndItsVideosLoadAndSearchFilters() {
        open();
        assertEquals("Northwind TV", text(activity.getWindow().getDecorView(), R.id.txtChannelName));
        assertEquals("Channel ID: 1", text(activity.getWindow().getDecorView(), R.id.txtChannelId));
        // The count includes the upload added in startServer.
        assertEquals("4 Videos", text(activity.getWindow().getDecorView(), R.id.txtVideoCount));
        assertEquals("#9", text(row("Fresh Upload"), R.id.txtVideoId));
        assertEquals("Checked", text(row("Morning Show"), R.id.txtFileStatus));
        assertEquals("2025-01-01 06:00 → 2025-01-01 06:30", text(row("Morning Show"), R.id.txtLiveSchedule));

        ((EditText) activity.findViewById(R.id.edtSearch)).setText("FRESH");
        // Search ignores case: FRESH keeps only Fresh Upload, and clearing the box restores all
        // four videos.
        assertNull(row("Morning Show"));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recyclerFeed)).getAdapter().getItemCount());
        ((EditText) activity.findViewById(R.id.edtSearch)).setText("");
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recyclerFeed)).getAdapter().getItemCount());
    }

    @Test
    public void switchesAreSavedOnTheServerAndSurviveAReload() {
        // Counted before opening, so the later wait can tell when every request thread started by
        // this screen has ended.
        long threadsBefore = StubBackend.volleyThreads();
        open();
        toggle("Northwind Documentary", R.id.switchChecked, "Video checked");
        toggle("Northwind Documentary", R.id.switchSponsor, "Sponsor enabled");
        toggle("Morning Show", R.id.switchLive, "Live Show disabled");
        toggle("Northwind on Facebook", R.id.switchSponsor, "Sponsor disabled");
        controller.destroy(); // the requests' threads end with the screen
        // Waiting here means no save is still in flight when the screen reopens and reloads from
        // the server.
        StubBackend.waitUntil("the request threads to end", () -> StubBackend.volleyThreads() == threadsBefore);

        open();
        // The reopened screen reads each switch back from the server, so these show the saved
        // values.
        assertTrue(on("Northwind Documentary", R.id.switchChecked));
        assertTrue(on("Northwind Documentary", R.id.switchSponsor));
        assertFalse(on("Morning Show", R.id.switchLive));
        assertFalse(on("Northwind on Facebook", R.id.switchSponsor));
    }

    @Test
    public void deleteRemovesTheVideoOnTheServerAndFromTheList() {
        open();
        row("Northwind on Facebook").findViewById(R.id.btnDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StubBackend.waitUntil("the deletion", () -> "Video deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("3 Videos", text(activity.getWindow().getDecorView(), R.id.txtVideoCount));
        assertNull(row("Northwind on Facebook"));
        synchronized (StubServer.state()) {
            // The server no longer holds video 3.
            assertNull(StubServer.state().video("3"));
        }
    }
}
