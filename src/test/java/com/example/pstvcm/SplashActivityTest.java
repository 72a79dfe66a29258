/*
 * Starts the app as the launcher would: with ANDROID_ID set to dev-viewer-1, SplashActivity must
 * start MainActivity with that id as DEVICE_ID and finish itself. The recorded intent then builds
 * MainActivity, and the test waits until the pager's first page shows a channel name and a dialog
 * is up. It prints the visible text of both for a reader and checks the channel label.
 */
package com.example.pstvcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Starts the app the way a phone does: the launcher, with this device's ANDROID_ID, opens the
 * feed. Also README's start command: it prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Walks the view tree depth-first and collects the text of each shown, non-empty TextView, one
     * indented line each; hidden or empty labels and plain Views add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return view.isShown() && text.length() > 0 ? "  " + text + "\n" : "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void theLauncherOpensTheFeedWithTheDevicesId() {
        // This class has no @Before, so the single test resets the stub back end itself.
        StubBackend.startFresh();
        // Writing ANDROID_ID here fixes the value the splash screen is expected to pass on as
        // DEVICE_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "dev-viewer-1");

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("dev-viewer-1", started.getStringExtra("DEVICE_ID"));
        assertTrue(splash.isFinishing());

        // Building MainActivity from the exact intent the splash recorded carries its DEVICE_ID
        // over unchanged.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        ViewPager2 pager = main.findViewById(R.id.viewPagerVideos);
        StubBackend.waitUntil("the first page and the device's message", () -> {
            // idleFor advances the looper clock by 100 ms on each try, so work posted with a delay
            // also runs, not only work already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // ViewPager2 keeps its pages in an inner RecyclerView, its first child, so page 0 is
            // found through that view holder; it is null until laid out.
            RecyclerView.ViewHolder page = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(0);
            return page != null && ShadowDialog.getLatestDialog() != null
                    && ((TextView) page.itemView.findViewById(R.id.txtChannel)).length() > 0;
        });
        View page = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(0).itemView;
        Dialog message = ShadowDialog.getLatestDialog();
        System.out.println("\nFirst screen (" + main.getLocalClassName() + ", DEVICE_ID "
                + started.getStringExtra("DEVICE_ID") + "), page 1 of " + pager.getAdapter().getItemCount()
                + ":\n" + texts(page) + "Over it, a message:\n" + texts(message.getWindow().getDecorView()));
        // The page shows the channel name prefixed with @.
        assertEquals("@Northwind TV", ((TextView) page.findViewById(R.id.txtChannel)).getText().toString());
    }
}
