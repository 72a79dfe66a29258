/*
 * Drives the scroll-message screen under Robolectric against the stub back end, which each test
 * resets to its seed first. open() starts the screen as device dev-owner-1 and waits until the
 * channel name and the two seeded messages are shown. The tests then publish, delete or refuse
 * messages through the screen's own buttons and check both the rows shown and the stub server's
 * state. Replies come back on other threads, so each check after a click goes through
 * StubBackend.waitUntil, which keeps idling the main looper until the condition holds.
 */
package com.example.pstvcm;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ScrollMessageActivityTest {

    @Before
    public void startServer() {
        // Resetting before every test gives each one the seeded data, so the counts asserted below
        // do not depend on test order.
        StubBackend.startFresh();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Kept so a test can destroy the screen itself and then watch its request threads end.
     */
    private ActivityController<ScrollMessageActivity> controller;

    private ScrollMessageActivity open() {
        Intent intent = new Intent().putExtra("DEVICE_ID", "dev-owner-1");
        controller = Robolectric.buildActivity(ScrollMessageActivity.class, intent).setup();
        ScrollMessageActivity activity = controller.get();
        // setup() only starts the requests; the channel name and the message count appear once
        // their replies have run on the main looper.
        StubBackend.waitUntil("the channel and its messages", () ->
                text(activity, R.id.txtChannelName).equals("Northwind TV")
                        && text(activity, R.id.txtMessageCount).equals("2 Messages"));
        return activity;
    }

    /** The company shown on each row, after a layout pass. */
    private static String rows(RecyclerView list) {
        // A 1000x5000 layout pass makes the RecyclerView create child views for its rows; before
        // any layout it has no children to read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            b.append(((TextView) list.getChildAt(i).findViewById(R.id.txtMessageCompany)).getText()).append(';');
        }
        return b.toString();
    }

    @Test
    public void publishesAndDeletesAMessageOnTheOwnersChannel() {
        // Counted before the screen opens, so the end of the test can compare against whatever
        // dispatcher threads were already alive.
        long threadsBefore = StubBackend.volleyThreads();
        ScrollMessageActivity activity = open();
        assertEquals("contact@northwind.example", text(activity, R.id.txtChannelEmail));
        assertEquals("Approved", text(activity, R.id.txtChannelStatus));
        RecyclerView list = activity.findViewById(R.id.recyclerMessages);

        ((EditText) activity.findViewById(R.id.edtCompany)).setText("Corner Bakery");
        ((EditText) activity.findViewById(R.id.edtMessage)).setText("Fresh bread at 7");
        activity.findViewById(R.id.btnPublish).performClick();
        StubBackend.waitUntil("the new message in the list",
                () -> text(activity, R.id.txtMessageCount).equals("3 Messages"));
        assertEquals("Scroll message published", ShadowToast.getTextOfLatestToast());
        // The published row comes first, ahead of the two seeded ones.
        assertEquals("Corner Bakery;Acme Shop;Northwind TV;", rows(list));

        // Child 0 is the message just published; the delete goes through a confirmation dialog and
        // is only sent from its positive button.
        list.getChildAt(0).findViewById(R.id.btnDeleteMessage).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubBackend.waitUntil("the message to go",
                () -> text(activity, R.id.txtMessageCount).equals("2 Messages"));
        assertEquals("Acme Shop;Northwind TV;", rows(list));

        controller.destroy(); // the requests' threads end with the screen
        // Waiting for the starting count rather than zero allows for dispatcher threads left by
        // other tests.
        StubBackend.waitUntil("the request threads to end", () -> StubBackend.volleyThreads() == threadsBefore);
    }

    @Test
    public void refusesAMessageWithoutACompany() {
        ScrollMessageActivity activity = open();
        ((EditText) activity.findViewById(R.id.edtMessage)).setText("No sender");
        // With no company the screen sets an error on that field instead of sending anything.
        activity.findViewById(R.id.btnPublish).performClick();
        assertEquals("Company / sender is required",
                ((EditText) activity.findViewById(R.id.edtCompany)).getError().toString());
        // The server's state is locked while read, since its request threads may be writing to it;
        // the seeded three tickers must be unchanged.
        synchronized (StubServer.state()) {
            assertEquals(3, StubServer.state().tickers.size());
        }
    }
}
