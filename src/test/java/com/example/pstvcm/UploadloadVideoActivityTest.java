/*
 * Exercises the video upload screen as dev-owner-1 against a freshly reset stub back end. A picked
 * file is simulated in three parts: VideoProvider answers the name-and-size query, the shadow
 * content resolver serves the bytes for the same content URI, and receiveResult delivers that URI
 * as the picker's reply. The tests check that the server stored exactly the picked bytes and the
 * typed URL, that a read failure partway through leaves no cached copy, and that a blank title is
 * refused before anything starts.
 */
package com.example.pstvcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.State;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UploadloadVideoActivityTest {

    /**
     * Static because Robolectric creates the provider itself; each test sets it before registering
     * the provider, and query reports it as the document's size.
     */
    static long size;

    /** Describes the made-up video as a picked document: display name and size. */
    public static class VideoProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query returns the same single row whatever the URI, projection or selection, which
         * gives the screen its display name and size.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[] {"holiday.mp4", size});
            return c;
        }
        @Override public String getType(Uri u) { return "video/mp4"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void startServer() {
        StubBackend.startFresh();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void fill(Activity a, String title) {
        ((EditText) a.findViewById(R.id.edtVideoTitle)).setText(title);
        ((EditText) a.findViewById(R.id.edtDescription)).setText("Made-up clip");
        ((EditText) a.findViewById(R.id.edtDuration)).setText("00:01:00");
    }

    /**
     * Finds the stored video of channel 1 with this title, or null; the stream runs under the
     * state's lock so server threads cannot change the list meanwhile.
     */
    private static State.Video videoTitled(String title) {
        State state = StubServer.state();
        synchronized (state) {
            return state.videos.stream().filter(v -> v.title.equals(title) && v.channel == 1)
                    .findFirst().orElse(null);
        }
    }

    private UploadloadVideoActivity open() {
        Intent intent = new Intent().putExtra("DEVICE_ID", "dev-owner-1");
        return Robolectric.buildActivity(UploadloadVideoActivity.class, intent).setup().get();
    }

    @Test
    public void uploadsAPickedVideoInChunksAndAVideoUrl() throws Exception {
        byte[] bytes = new byte[6_000_000]; // two chunks of at most 5 MiB
        // Seed 7 makes the content repeatable; 6,000,000 bytes exceeds 5 MiB (5,242,880), leaving
        // a second chunk of 757,120 bytes.
        new Random(7).nextBytes(bytes);
        size = bytes.length;
        // The authority must match the URI's, so the resolver routes the metadata query to
        // VideoProvider.
        Robolectric.setupContentProvider(VideoProvider.class, "test.videos");
        Uri uri = Uri.parse("content://test.videos/holiday");

        UploadloadVideoActivity activity = open();
        // The bytes come from this registered stream while the name and size come from the
        // provider.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        // Tapping the drop zone must record an ACTION_GET_CONTENT intent, which the test answers
        // instead of running a picker.
        activity.findViewById(R.id.videoDropZone).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(uri));
        assertEquals("holiday.mp4", text(activity, R.id.txtSelectedFile));

        fill(activity, "Holiday");
        activity.findViewById(R.id.btnUpload).performClick();
        // Waiting for success or failure stops a failed upload from using the whole 20-second wait
        // before the assertion reports it.
        StubBackend.waitUntil("the upload to finish", () -> text(activity, R.id.txtUploadPercent).equals("100%")
                || text(activity, R.id.txtUploadStatus).startsWith("Upload failed"));
        assertEquals("Video uploaded successfully.", text(activity, R.id.txtUploadStatus));
        State.Video uploaded = videoTitled("Holiday");
        // The stored URL is StubServer.MEDIA followed by a file path; the file under that path
        // must equal the picked bytes exactly, so both chunks arrived whole and in order.
        String path = uploaded.url.substring(StubServer.MEDIA.length());
        synchronized (StubServer.state()) {
            assertArrayEquals(bytes, StubServer.state().files.get(path));
        }

        // In URL mode only the link is sent, and the second video must be stored with the typed
        // URL unchanged.
        activity.findViewById(R.id.radioUrl).performClick();
        fill(activity, "Linked clip");
        ((EditText) activity.findViewById(R.id.edtVideoUrl)).setText("https://www.example.org/clip.mp4");
        activity.findViewById(R.id.btnUpload).performClick();
        StubBackend.waitUntil("the URL to be submitted", () -> text(activity, R.id.txtUploadPercent).equals("100%")
                || text(activity, R.id.txtUploadStatus).startsWith("Upload failed"));
        assertEquals("Video URL submitted successfully.", text(activity, R.id.txtUploadStatus));
        assertEquals("https://www.example.org/clip.mp4", videoTitled("Linked clip").url);
    }

    @Test
    public void aFailedUploadLeavesNoCopyInTheCache() {
        // 3,000,000 is reported as the size, but the stream below fails after 1,000,000 bytes, so
        // the failure comes during the copy.
        size = 3_000_000;
        Robolectric.setupContentProvider(VideoProvider.class, "test.videos");
        Uri uri = Uri.parse("content://test.videos/holiday");
        UploadloadVideoActivity activity = open();
        // The picked document stops being readable partway through the copy.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new InputStream() {
            int sent;
            // Returns byte 7 for the first 1,000,000 reads and throws on the next; that message
            // must appear after "Upload failed: ".
            @Override public int read() throws IOException {
                if (++sent > 1_000_000) throw new IOException("Document no longer available");
                return 7;
            }
        });
        activity.findViewById(R.id.videoDropZone).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(uri));
        fill(activity, "Holiday");
        activity.findViewById(R.id.btnUpload).performClick();
        StubBackend.waitUntil("the upload to fail", () -> text(activity, R.id.txtUploadStatus).startsWith("Upload failed"));
        assertEquals("Upload failed: Document no longer available", text(activity, R.id.txtUploadStatus));
        // Cache files named with the android_ prefix are counted; the failed copy must have left
        // none behind.
        assertEquals(0, activity.getCacheDir().listFiles((dir, name) -> name.startsWith("android_")).length);
    }

    @Test
    public void refusesAnEmptyTitle() {
        UploadloadVideoActivity activity = open();
        // A title of one space is refused like an empty one.
        fill(activity, " ");
        activity.findViewById(R.id.btnUpload).performClick();
        assertEquals("Enter video title",
                ((EditText) activity.findViewById(R.id.edtVideoTitle)).getError().toString());
        // No intent was recorded after the refused attempt.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
