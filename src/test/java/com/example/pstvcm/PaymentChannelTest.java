/*
 * Drives the channel payment screen through Robolectric and checks both what it shows and the
 * payment and access records the stub server keeps. Each test opens PaymentChannelActivity with
 * channel id, device id and channel name extras, either directly or from the intent the player
 * starts. The tests then fill in the phone field and click pay, wait for the payment record to
 * appear, and change its status in the stub state. Finally they wait for the status text to
 * follow. Every read or write of StubServer.state() happens inside a block synchronized on that
 * same object, including the one in onlyPayment.
 */
package com.example.pstvcm;

import static com.example.pstvcm.PlayerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import stubs.State;
import stubs.StubServer;

/** The channel payment screen (PaymentChannelActivity) against the stub back end. */
@RunWith(RobolectricTestRunner.class)
public class PaymentChannelTest {

    /**
     * Runs before every test, so each test starts from a fresh call to StubBackend.startFresh with
     * the choreographer paused.
     */
    @Before
    public void startServer() {
        StubBackend.startFresh();
        ShadowChoreographer.setPaused(true); // the player's ticker animates without end
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and any requests
     * started on creation already exist when it returns.
     */
    private PaymentChannelActivity open(Intent intent) {
        return Robolectric.buildActivity(PaymentChannelActivity.class, intent).setup().get();
    }

    /**
     * Channel "2" and device "dev-guest" are the values the later tests expect on the payment
     * record, as channel 2 and "dev-guest".
     */
    private PaymentChannelActivity openHarbor() {
        return open(new Intent().putExtra("TV_CHANNEL_ID", "2").putExtra("DEVICE_ID", "dev-guest")
                .putExtra("CHANNEL_NAME", "Harbor News"));
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    static String text(PaymentChannelActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the record only when exactly one payment exists, and null for zero or several. A
     * wait on a non-null result therefore also keeps failing if a second request is recorded.
     */
    static State.Payment onlyPayment() {
        synchronized (StubServer.state()) {
            return StubServer.state().payments.size() == 1 ? StubServer.state().payments.get(0) : null;
        }
    }

    /**
     * The click runs the screen's pay handler at once on the test thread, so validation errors can
     * be asserted straight after.
     */
    static void pay(PaymentChannelActivity a, String phone) {
        ((EditText) a.findViewById(R.id.edtPhone)).setText(phone);
        a.findViewById(R.id.btnPay).performClick();
    }

    @Test
    public void planChoiceShowsItsAmount() {
        // Weekly is preselected at 1,500 XAF, and the radio buttons switch both the amount and the
        // plan label.
        PaymentChannelActivity a = openHarbor();
        assertEquals("Harbor News", text(a, R.id.txtChannelName));
        assertEquals("1,500 XAF", text(a, R.id.txtAmount));
        assertEquals("WEEKLY", text(a, R.id.txtPlanName));
        a.findViewById(R.id.radioMonthly).performClick();
        assertEquals("2,500 XAF", text(a, R.id.txtAmount));
        assertEquals("MONTHLY", text(a, R.id.txtPlanName));
        a.findViewById(R.id.radioYearly).performClick();
        assertEquals("9,000 XAF", text(a, R.id.txtAmount));
        assertEquals("YEARLY", text(a, R.id.txtPlanName));
    }

    @Test
    public void phoneRulesRefuseNonCameroonNumbers() {
        PaymentChannelActivity a = openHarbor();
        EditText phone = a.findViewById(R.id.edtPhone);
        // An empty field gives its own message, separate from the one for a malformed number.
        pay(a, "");
        assertEquals("Enter your Mobile Money number", String.valueOf(phone.getError()));
        // Cases: eight digits, nine digits starting with 5, an 11-digit 237 number, a +33 number,
        // and a 237 number one digit too long. Passing bad as the assertion message names the
        // input that failed.
        for (String bad : new String[] {"71234567", "512345678", "23769900011", "+33699000111", "+2376990001112"}) {
            // Clearing the error makes each assertion see the error set by this attempt rather
            // than one left over from the previous one.
            phone.setError(null);
            pay(a, bad);
            assertEquals(bad, "Enter a valid Cameroon phone number", String.valueOf(phone.getError()));
        }
        // Lets anything the clicks posted within 500 ms run before checking that no payment was
        // recorded and the button was never disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        synchronized (StubServer.state()) {
            assertTrue(StubServer.state().payments.isEmpty());
        }
        assertTrue(a.findViewById(R.id.btnPay).isEnabled());
    }

    @Test
    public void requestIsSentAndTheUnpaidAnswerShowsAsFailed() {
        PaymentChannelActivity a = openHarbor();
        a.findViewById(R.id.radioOrange).performClick();
        a.findViewById(R.id.radioYearly).performClick();
        // Spaces and dashes are stripped and the 237 prefix is added, so "6 99-00-01-11" is
        // recorded as 237699000111.
        pay(a, "6 99-00-01-11");
        // waitFor is PlayerTest's helper, which idles the main looper 100 ms per poll before each
        // check.
        waitFor("the request", () -> onlyPayment() != null);
        State.Payment p = onlyPayment();
        assertEquals("237699000111", p.phone);
        assertEquals("orange", p.method);
        assertEquals("yearly", p.plan);
        // Yearly is 9000, matching the 9,000 XAF the screen shows for that plan.
        assertEquals(9000, p.amount);
        assertEquals(2, p.channel);
        assertEquals("dev-guest", p.device);
        waitFor("the pending answer", () -> text(a, R.id.txtStatus).equals("Waiting for payment confirmation..."));
        // While the gateway has not answered, the pay button stays disabled.
        assertTrue(!a.findViewById(R.id.btnPay).isEnabled());

        // The test plays the gateway by setting the stub's record to failed. The wait below only
        // succeeds once the screen has picked up that status.
        synchronized (StubServer.state()) {
            p.status = "failed";
        }
        waitFor("the failure", () -> text(a, R.id.txtStatus).equals("Payment failed. Please try again."));
        assertTrue(a.findViewById(R.id.btnPay).isEnabled());
        synchronized (StubServer.state()) {
            // A failed payment must leave no access row for the device.
            assertTrue(StubServer.state().accesses.stream().noneMatch(x -> x.device.equals("dev-guest")));
        }
    }

    @Test
    public void paidChannelIsActivatedAndThePlayerOpensAndPlaysIt() {
        // The player is opened for an unpaid device so that the payment screen is built from the
        // very intent the player starts, with the player's extras.
        ActivityController<FullscreenVideoActivity> player = Robolectric.buildActivity(FullscreenVideoActivity.class,
                new Intent().putExtra("TV_CHANNEL_ID", "2").putExtra("DEVICE_ID", "dev-guest")).setup();
        waitFor("the payment screen", () -> shadowOf(player.get()).peekNextStartedActivity() != null);
        PaymentChannelActivity a = open(shadowOf(player.get()).getNextStartedActivity());
        // With no method or plan clicked, the record shows mtn and 1500, and "+237 699 000 111" is
        // normalized to 237699000111.
        pay(a, "+237 699 000 111");
        waitFor("the request", () -> onlyPayment() != null);
        synchronized (StubServer.state()) {
            assertEquals("mtn 1500 237699000111", onlyPayment().method + " " + onlyPayment().amount + " " + onlyPayment().phone);
            onlyPayment().status = "successful";
        }
        waitFor("the activation", () -> text(a, R.id.txtStatus).equals("Payment successful. Channel unlocked."));
        synchronized (StubServer.state()) {
            assertTrue(StubServer.state().hasAccess(2, "dev-guest"));
        }
        // After success the screen starts the player again with FLAG_ACTIVITY_SINGLE_TOP and
        // finishes itself, as the next asserts check.
        waitFor("the player", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertTrue(a.isFinishing());

        // Delivering the returned intent to the existing controller plays the role of single-top
        // reuse: the same player instance receives it and loads channel 2's first video in its
        // WebView.
        player.newIntent(back);
        FullscreenVideoActivity p = player.get();
        WebView web = p.findViewById(R.id.fullscreenWebView);
        waitFor("the channel's first video", () ->
                "https://www.example.org/news/harbor-report.html".equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals("Harbor News", ((TextView) p.findViewById(R.id.txtChannel)).getText().toString());
    }
}
