package com.example.pstvcm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentChannelActivityTest {

    @Before
    public void startServer() {
        StubBackend.startFresh();
    }

    @Test
    public void opensForTheChannel() {
        PaymentChannelActivity activity = Robolectric.buildActivity(PaymentChannelActivity.class,
                new Intent().putExtra("TV_CHANNEL_ID", "1").putExtra("DEVICE_ID", "dev-viewer-2")
                        .putExtra("CHANNEL_NAME", "Northwind TV"))
                .setup().get();
        assertEquals("Northwind TV", ((TextView) activity.findViewById(R.id.txtChannelName)).getText().toString());
    }
}
