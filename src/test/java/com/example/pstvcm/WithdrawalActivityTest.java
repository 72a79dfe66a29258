/*
 * Tests the withdrawal screen against a freshly reset stub back end. open() starts it for a device
 * and channel and waits until the channel's total paid is shown. press() fills one field, clicks
 * Withdraw and returns that field's error, so the checks can be tried one rule at a time. The
 * payout tests follow a request into the server's payouts list, checking the phone number as
 * stored, the amount sent, and the failure message the screen shows once the payout's status comes
 * back.
 */
package com.example.pstvcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.State;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WithdrawalActivityTest {

    @Before
    public void startServer() {
        StubBackend.startFresh();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private WithdrawalActivity open(String device, String channel) {
        Intent intent = new Intent().putExtra("DEVICE_ID", device).putExtra("TV_CHANNEL_ID", channel);
        WithdrawalActivity activity = Robolectric.buildActivity(WithdrawalActivity.class, intent).setup().get();
        // Waiting for the total means the balance the amount checks compare against has arrived
        // before any press.
        StubBackend.waitUntil("the channel's finance", () -> text(activity, R.id.txtTotalAmount).startsWith("Total paid"));
        return activity;
    }

    /** Sets a field and presses Withdraw; returns the error the field then shows. */
    private static String press(Activity a, int field, String value) {
        EditText edit = a.findViewById(field);
        edit.setText(value);
        a.findViewById(R.id.btnWithdraw).performClick();
        // Returns null when the field shows no error, so an accepted value can be told from a
        // refused one.
        return edit.getError() == null ? null : edit.getError().toString();
    }

    @Test
    public void submitsAPayoutThatTheBillingStandInFails() {
        WithdrawalActivity activity = open("dev-owner-1", "1");
        assertEquals("Northwind TV", text(activity, R.id.txtChannelName));
        assertEquals("Total paid: 1,500 XAF", text(activity, R.id.txtTotalAmount));

        press(activity, R.id.edtPhoneNumber, "+237 670 000 001");
        StubBackend.waitUntil("the payout request", () -> text(activity, R.id.txtStatus)
                .equals("Withdrawal submitted. Waiting for confirmation..."));
        // Advances the main looper's clock by one second so work the screen posted with a delay
        // can run before the next wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String failed = "Payouts are not available on this server; no money was sent";
        StubBackend.waitUntil("the payout status", () -> text(activity, R.id.txtStatus).equals(failed));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        synchronized (StubServer.state()) {
            State.Payout p = StubServer.state().payouts.get(0);
            // The number reaches the server with its plus sign and spaces removed: "+237 670 000
            // 001" becomes 237670000001.
            assertEquals("237670000001", p.phone);
            // The amount field was left as prefilled, so the whole 1,500 total is requested.
            assertEquals(1500.0, p.amount, 0);
        }
    }

    @Test
    public void aFractionalTotalIsOfferedRoundedDown() {
        synchronized (StubServer.state()) {
            // Adds a payment of 0.5 to channel 1 so the total becomes fractional; the amount
            // offered must still read 1,500.
            State.Access half = new State.Access();
            half.channel = 1; half.device = "dev-viewer-2"; half.amount = 0.5;
            StubServer.state().accesses.add(half);
        }
        WithdrawalActivity activity = open("dev-owner-1", "1");
        assertEquals("1,500", text(activity, R.id.edtAmount));
        // A number without the country code is accepted too, and the request carries 1500, the
        // rounded-down amount.
        press(activity, R.id.edtPhoneNumber, "670000001");
        StubBackend.waitUntil("the payout request", () -> {
            synchronized (StubServer.state()) {
                return StubServer.state().payouts.size() == 1;
            }
        });
        synchronized (StubServer.state()) {
            assertEquals(1500.0, StubServer.state().payouts.get(0).amount, 0);
        }
    }

    @Test
    public void checksThePhoneAndAmountBeforeSubmitting() {
        WithdrawalActivity activity = open("dev-owner-1", "1");
        ((EditText) activity.findViewById(R.id.edtAmount)).setText("");
        assertEquals("Enter your Mobile Money number", press(activity, R.id.edtPhoneNumber, ""));
        // This nine-digit number starting with 2 is refused, while 670000001 is accepted on the
        // next press.
        assertEquals("Enter a valid Cameroon phone number", press(activity, R.id.edtPhoneNumber, "270000001"));
        press(activity, R.id.edtPhoneNumber, "670000001");
        assertEquals("Enter withdrawal amount", press(activity, R.id.edtAmount, ""));
        assertEquals("Invalid amount", press(activity, R.id.edtAmount, "lots"));
        assertEquals("Amount must be greater than zero", press(activity, R.id.edtAmount, "0"));
        // 1,501 is read with its separator and exceeds the 1,500 balance by one, which sets the
        // field error and a toast naming the limit.
        assertEquals("Amount is greater than available balance", press(activity, R.id.edtAmount, "1,501"));
        assertEquals("You cannot withdraw more than 1,500 XAF", ShadowToast.getTextOfLatestToast());
        // None of the refused presses reached the server.
        synchronized (StubServer.state()) {
            assertEquals(0, StubServer.state().payouts.size());
        }

        // The second owner's seeded channel has payment off, so the screen reports that and
        // disables Withdraw.
        WithdrawalActivity unpaid = open("dev-owner-2", "2");
        assertEquals("Channel payment is not active.", text(unpaid, R.id.txtStatus));
        assertFalse(unpaid.findViewById(R.id.btnWithdraw).isEnabled());
    }
}
