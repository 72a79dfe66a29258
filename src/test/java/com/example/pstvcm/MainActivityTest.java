package com.example.pstvcm;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startServer() {
        StubBackend.startFresh();
    }

    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("DEVICE_ID", "dev-viewer-2")).setup();
        activity = controller.get();
    }

    /** The page the pager shows now; the clock moves on, as the page is bound after delays. */
    private View page() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewPager2 pager = activity.findViewById(R.id.viewPagerVideos);
        RecyclerView.ViewHolder holder = ((RecyclerView) pager.getChildAt(0))
                .findViewHolderForAdapterPosition(pager.getCurrentItem());
        return holder == null ? null : holder.itemView;
    }

    private String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void feedShowsTheSeedVideosAsPages() {
        open();
        StubBackend.waitUntil("the first page", () -> page() != null
                && text(page(), R.id.txtChannel).equals("@Northwind TV"));
        View page = page();
        assertEquals("Northwind morning news and weather", text(page, R.id.txtVideoDescription));
        assertEquals("Next: Northwind TV", text(page, R.id.txtNextChannel));
        assertEquals(8, ((ViewPager2) activity.findViewById(R.id.viewPagerVideos)).getAdapter().getItemCount());
    }
}
