package com.example.pstvcm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FullscreenVideoActivityTest {

    @Before
    public void startServer() {
        StubBackend.startFresh();
    }

    @Test
    public void opensAPaidChannelAndShowsItsFirstVideo() {
        FullscreenVideoActivity activity = Robolectric.buildActivity(FullscreenVideoActivity.class,
                new Intent().putExtra("TV_CHANNEL_ID", "1").putExtra("DEVICE_ID", "dev-viewer-1"))
                .setup().get();
        TextView channel = activity.findViewById(R.id.txtChannel);
        StubBackend.waitUntil("the channel's first video", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return channel.getText().toString().equals("Northwind TV");
        });
    }
}
