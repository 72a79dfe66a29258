/*
 * Checks PaymentsActivity, which takes "CHANNEL_ID" and a fixed "AMOUNT" extra, against the stub
 * back end. It covers phone validation, the pending state after a request, and the failure that
 * follows when the stub's payment record is set to failed.
 */
package com.example.pstvcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.State;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentsActivityTest {

    @Test
    public void feeIsRequestedAndStaysUnconfirmedUntilTheGatewayAnswers() {
        // This class has no @Before, so the test starts the stub itself.
        StubBackend.startFresh();
        Intent intent = new Intent().putExtra("CHANNEL_ID", "2").putExtra("DEVICE_ID", "dev-owner-2")
                .putExtra("CHANNEL_NAME", "Harbor News").putExtra("AMOUNT", "5000");
        PaymentsActivity activity = Robolectric.buildActivity(PaymentsActivity.class, intent).setup().get();
        EditText phone = activity.findViewById(R.id.edtPhone);
        TextView status = activity.findViewById(R.id.txtStatus);
        // The amount extra is shown as given with the currency appended: "5000" becomes "5000
        // XAF", with no digit grouping.
        assertEquals("5000 XAF", ((TextView) activity.findViewById(R.id.txtAmount)).getText().toString());

        activity.findViewById(R.id.btnPay).performClick();
        assertEquals("Enter your Mobile Money number", phone.getError().toString());
        phone.setText("12345");
        activity.findViewById(R.id.btnPay).performClick();
        assertEquals("Enter a valid Cameroon phone number", phone.getError().toString());

        // A nine-digit local number with spaces is recorded with the 237 prefix, as the phone
        // assertion below checks.
        phone.setText("670 000 002");
        activity.findViewById(R.id.btnPay).performClick();
        // This screen's pending text differs from PaymentChannelActivity's, starting with "Payment
        // not confirmed yet."
        StubBackend.waitUntil("the gateway's pending answer", () -> status.getText().toString()
                .equals("Payment not confirmed yet. Waiting for payment confirmation..."));
        assertFalse(activity.findViewById(R.id.btnPay).isEnabled());
        synchronized (StubServer.state()) {
            // Takes the last record, the one made by the valid click, since the two rejected
            // clicks are expected to send nothing.
            State.Payment p = StubServer.state().payments.get(StubServer.state().payments.size() - 1);
            assertEquals(5000, p.amount);
            assertEquals(2, p.channel);
            assertEquals("237670000002", p.phone);
            p.status = "failed";
        }

        // Advances the main looper clock by three seconds so work the activity posted with a delay
        // up to that has run before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        StubBackend.waitUntil("the failure",
                () -> status.getText().toString().equals("Payment failed. Please try again."));
        assertTrue(activity.findViewById(R.id.btnPay).isEnabled());
        synchronized (StubServer.state()) {
            // After the failure, the stub's channel 2 must still show payment as false.
            assertFalse(StubServer.state().channel(2).payment);
        }
    }
}
