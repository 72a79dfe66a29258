package com.example.pstvcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullscreenVideoActivityTest {

    @Before
    public void startServer() {
        StubBackend.startFresh();
    }

    @Test
    public void anUnpaidChannelOpensThePaymentScreen() {
        FullscreenVideoActivity activity = Robolectric.buildActivity(FullscreenVideoActivity.class,
                new Intent().putExtra("TV_CHANNEL_ID", "2").putExtra("DEVICE_ID", "dev-viewer-2"))
                .setup().get();
        StubBackend.waitUntil("the payment screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent payment = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentChannelActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals("2", payment.getStringExtra("TV_CHANNEL_ID"));
    }
}
