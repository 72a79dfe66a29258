/*
 * Tests the owner's dashboard, opened as dev-owner-1 after each reset of the stub back end. Setup
 * waits until the payment status reads ACTIVE, so every test starts with the channel's data
 * loaded. Card taps are checked through the intents Robolectric records, without running the
 * screens they open, and the effects of the schedule and payment actions are read from
 * StubServer's state under its lock.
 */
package com.example.pstvcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {

    private UploadActivity activity;
    private TextView status;
    private TextView total;

    @Before
    public void openDashboard() {
        StubBackend.startFresh();
        activity = Robolectric.buildActivity(UploadActivity.class,
                new Intent().putExtra("DEVICE_ID", "dev-owner-1")).setup().get();
        status = activity.findViewById(R.id.txtChannelPaymentStatus);
        total = activity.findViewById(R.id.txtChannelPaymentTotal);
        StubBackend.waitUntil("the channel's payment state",
                () -> status.getText().toString().equals("Channel Payment ACTIVE"));
    }

    /**
     * Clicks a card and takes the next intent Robolectric recorded; the class check makes the
     * caller read extras from the intended screen, and a missing intent fails here on null.
     */
    private Intent tap(int card, Class<?> screen) {
        activity.findViewById(card).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void eachCardOpensItsScreenWithTheDeviceOrChannel() {
        // Cards and screens are paired by index, so both arrays must keep the same order and
        // length; each of these six screens must get the owner's device id.
        int[] cards = {R.id.cardCreateChannel, R.id.cardUserRegistration, R.id.cardUploadVideo,
                R.id.cardScroll, R.id.cardFeedMenu, R.id.cardYouTubeLive};
        Class<?>[] screens = {CreateTelevisionChannelActivity.class, UserRegistrationActivity.class,
                UploadloadVideoActivity.class, ScrollMessageActivity.class, FeedActivity.class,
                YouTubeLiveActivity.class};
        for (int i = 0; i < cards.length; i++) {
            assertEquals("dev-owner-1", tap(cards[i], screens[i]).getStringExtra("DEVICE_ID"));
        }
        // This card passes the channel id instead, 1 for the owner's seeded channel; only the
        // withdrawal card is checked for both extras.
        assertEquals("1", tap(R.id.cardFacebookLive, FacebookStreamingActivity.class)
                .getStringExtra("TV_CHANNEL_ID"));
        Intent withdrawal = tap(R.id.cardWithdrawal, WithdrawalActivity.class);
        assertEquals("1", withdrawal.getStringExtra("TV_CHANNEL_ID"));
        assertEquals("dev-owner-1", withdrawal.getStringExtra("DEVICE_ID"));
    }

    @Test
    public void generateListMakesTodaysSchedule() {
        activity.findViewById(R.id.cardGenerateList).performClick();
        StubBackend.waitUntil("the schedule check", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("List generated successfully\n"));
        // The toast carries the date after a fixed first line; the server must have stored that
        // same date at key 1 of its schedules.
        String date = ShadowToast.getTextOfLatestToast().substring("List generated successfully\n".length());
        synchronized (StubServer.state()) {
            assertEquals(date, StubServer.state().schedules.get(1));
        }
        // After the request completes the card must be enabled, so the list can be generated
        // again.
        assertTrue(activity.findViewById(R.id.cardGenerateList).isEnabled());
    }

    @Test
    public void paymentSwitchShowsTheServersStateAndTotal() {
        // The seeded total is shown with a thousands separator and the currency code.
        assertEquals("Total paid: 1,500 XAF", total.getText().toString());
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.radioPaymentOn)).isChecked());

        // Switching off must reach the server: the status text changes, a toast confirms, and the
        // channel's stored payment flag becomes false.
        activity.findViewById(R.id.radioPaymentOff).performClick();
        StubBackend.waitUntil("the switch-off", () -> status.getText().toString().equals("Channel Payment OFF"));
        assertEquals("Channel payment deactivated", ShadowToast.getTextOfLatestToast());
        synchronized (StubServer.state()) {
            assertEquals(false, StubServer.state().channel("1").payment);
        }

        activity.findViewById(R.id.radioPaymentOn).performClick();
        StubBackend.waitUntil("the switch-on", () -> status.getText().toString().equals("Channel Payment ACTIVE"));
        // After switching back on the shown total is still 1,500 XAF.
        assertEquals("Total paid: 1,500 XAF", total.getText().toString());
    }
}
