/*
 * Robolectric tests of the main feed: a ViewPager2 of video pages with a header card, search box,
 * comments, notifications, a channel panel and links to the news, search, category and upload
 * screens. Each test resets the stub backend and opens the feed for a device id, then waits until
 * the first page shows Northwind TV. Pages are bound after short delays, so waits go through
 * await, which moves the main looper's clock on at each poll. Screens started by a click are built
 * from the started intent by follow. Picks handed back to the feed arrive through
 * controller.newIntent.
 */
package com.example.pstvcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so that a later intent can be delivered to this same feed with newIntent.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startServer() {
        StubBackend.startFresh();
    }

    private void open(String deviceId) {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("DEVICE_ID", deviceId)).setup();
        activity = controller.get();
        // The channel line of a page reads '@' followed by the channel name.
        waitPage("@Northwind TV");
    }

    /** Waits with the clock moving on: pages are bound after short delays. */
    private static void await(String what, BooleanSupplier condition) {
        StubBackend.waitUntil(what, () -> {
            // Each poll moves the paused main looper on by 100 ms so delayed posts run. Without
            // this the page would never bind.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private ViewPager2 pager() {
        return activity.findViewById(R.id.viewPagerVideos);
    }

    /** The page the pager shows now. */
    private View page() {
        // ViewPager2's first child is its inner RecyclerView. The holder for the current item is
        // null until that page is laid out.
        RecyclerView.ViewHolder holder = ((RecyclerView) pager().getChildAt(0))
                .findViewHolderForAdapterPosition(pager().getCurrentItem());
        return holder == null ? null : holder.itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void waitPage(String channel) {
        await("a page of " + channel, () -> page() != null && text(page(), R.id.txtChannel).equals(channel));
    }

    private String videoUri() {
        // VideoView keeps its source in the private field mUri, which is read by reflection.
        // String.valueOf turns an unset source into the text null.
        Object uri = ReflectionHelpers.getField(page().findViewById(R.id.tiktokVideoView), "mUri");
        return String.valueOf(uri);
    }

    /** Every text shown under a view, one per line. */
    private static String texts(View view) {
        // A TextView, including an EditText, ends the descent. Texts are joined depth first in
        // child order, and views without text add nothing.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private View header(int id) {
        // Scoped to the header card because some of these ids, btnNotification among them, also
        // occur on each video page.
        return activity.findViewById(R.id.headerCard).findViewById(id);
    }

    @Test
    public void feedPagesSwipeAndAFinishedVideoCountsAViewAndMovesOn() {
        open("dev-viewer-2");
        // dev-viewer-2's feed holds eight videos.
        assertEquals(8, pager().getAdapter().getItemCount());
        assertEquals("Northwind morning news and weather", text(page(), R.id.txtVideoDescription));
        // The first page previews the next video's channel and description.
        assertEquals("Next: Northwind TV", text(page(), R.id.txtNextChannel));
        assertEquals("Documentary hosted on YouTube", text(page(), R.id.txtNextDescription));
        assertEquals("https://media-host.example/videos/morning-show.mp4", videoUri());

        // Index 6, the seventh page, with no smooth scroll.
        pager().setCurrentItem(6, false);
        waitPage("@Savanna Music");
        assertEquals("Live music session", text(page(), R.id.txtVideoDescription));
        assertEquals("https://media-host.example/videos/savanna-live.mp4", videoUri());

        VideoView video = page().findViewById(R.id.tiktokVideoView);
        // Calls the completion listener directly to stand for the end of playback. The feed then
        // moves to the next page, and the server's view count for video 7 reaches 21.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        await("the next page", () -> pager().getCurrentItem() == 7);
        await("the view counted", () -> {
            synchronized (StubServer.state()) {
                return StubServer.state().video("7").views == 21;
            }
        });
    }

    @Test
    public void searchBoxFiltersTheLoadedFeedAndCloseRestoresIt() {
        open("dev-viewer-2");
        header(R.id.btnSearch).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchBoxContainer).getVisibility());
        ((EditText) activity.findViewById(R.id.edtMainSearch)).setText("SESSION");
        // Checked straight after setText, so filtering runs on the loaded list without waiting for
        // the server. SESSION matches "Live music session" whatever the case.
        assertEquals(1, pager().getAdapter().getItemCount());
        waitPage("@Savanna Music");
        assertEquals("https://media-host.example/videos/savanna-live.mp4", videoUri());

        ((EditText) activity.findViewById(R.id.edtMainSearch)).setText("no such words");
        // A query that matches nothing shows a toast.
        assertEquals("No matching videos found", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btnCloseSearch).performClick();
        // Closing the box brings back all eight pages and the first page.
        assertEquals(8, pager().getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.searchBoxContainer).getVisibility());
        waitPage("@Northwind TV");
    }

    @Test
    public void likeShareAndMuteActOnTheCurrentVideo() {
        open("dev-viewer-2");
        page().findViewById(R.id.btnLike).performClick();
        await("the like", () -> {
            synchronized (StubServer.state()) {
                // Likes are kept per device id on the video.
                return StubServer.state().video("1").likedBy.contains("dev-viewer-2");
            }
        });

        page().findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing starts a chooser whose EXTRA_INTENT carries the send intent with the text and
        // the video link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Watch this video on PSTV Movies\n\nhttps://videohub.example/movie.php?id=1",
                send.getStringExtra(Intent.EXTRA_TEXT));

        View mute = page().findViewById(R.id.btnNotification);
        mute.performClick();
        assertEquals("Sound Off", ShadowToast.getTextOfLatestToast());
        // While muted the button is dimmed to alpha 0.4, and a second tap turns the sound back on.
        assertEquals(0.4f, mute.getAlpha(), 0.01f);
        mute.performClick();
        assertEquals("Sound On", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentsLoadAnEmptyOneIsRefusedAndAPostedOneAppears() {
        open("dev-viewer-2");
        page().findViewById(R.id.txtCommentCount).performClick();
        RecyclerView list = activity.findViewById(R.id.recyclerComments);
        await("the comments", () -> texts(list).contains("Great show this morning!"));
        assertTrue(texts(list).contains("Thanks for the weather update"));

        EditText box = activity.findViewById(R.id.edtComment);
        // Text of only blanks counts as empty, so the post is refused with a field error.
        box.setText("   ");
        activity.findViewById(R.id.btnPostComment).performClick();
        assertEquals("Enter a comment", String.valueOf(box.getError()));

        box.setText("Lovely weather");
        activity.findViewById(R.id.btnPostComment).performClick();
        // The new comment comes first in the list under the name Guest, and the box is emptied
        // after posting.
        await("the posted comment", () -> texts(list).startsWith("Guest\nLovely weather"));
        assertEquals("Comment posted", ShadowToast.getTextOfLatestToast());
        assertEquals("", box.getText().toString());
    }

    private Dialog waitDialog() {
        await("the message", () -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theBellShowsTheMessageUntilItIsClosed() {
        open("dev-viewer-1");
        // dev-viewer-1 has an unread message, which opens in a dialog without any tap and is also
        // posted to the status bar.
        Dialog dialog = waitDialog();
        View content = dialog.getWindow().getDecorView();
        assertTrue(texts(content).contains("New episodes are available on Northwind TV"));
        // A tap on the status bar notification opens the feed for the same device.
        Notification posted = shadowOf(activity.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals("dev-viewer-1", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("DEVICE_ID"));

        // Reset so that waitDialog sees the bell's dialog rather than the first one.
        ShadowDialog.reset();
        header(R.id.btnNotification).performClick();
        waitDialog().dismiss();

        // The first dialog is closed with its own CLOSE WINDOW button, which marks the message as
        // read on the server.
        ArrayList<View> found = new ArrayList<>();
        content.findViewsWithText(found, "CLOSE WINDOW", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertFalse(dialog.isShowing());
        await("the acknowledgement", () -> {
            synchronized (StubServer.state()) {
                return StubServer.state().notifications.get(0).read;
            }
        });

        ShadowDialog.reset();
        header(R.id.btnNotification).performClick();
        // Once the message is read, the bell opens nothing. The loop runs 1.5 s of real time and
        // moves the looper on every 100 ms, giving a late dialog time to show.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theHeaderFitsAPhone360dpWide() {
        open("dev-viewer-2");
        for (int id : new int[] {R.id.anews, R.id.newsids, R.id.addnews, R.id.btnNews,
                R.id.btnSearch, R.id.btnNotification, R.id.btnChannelList}) {
            Rect shown = new Rect();
            // On a 360dp screen each header control must be fully on screen, so its visible rect
            // must be as wide as the view itself.
            assertTrue(header(id).getGlobalVisibleRect(shown));
            assertEquals(header(id).getWidth(), shown.width());
        }
    }

    @Test
    public void channelPanelListsChannelsAndOpensOneInThePlayer() {
        open("dev-viewer-2");
        header(R.id.btnChannelList).performClick();
        RecyclerView list = activity.findViewById(R.id.recyclerChannelList);
        // The panel lists the channel names in this exact order.
        await("the channels", () -> texts(list).equals("Northwind TV\nHarbor News\nSavanna Music\n"));
        // The second row is channel 2, which opens in the full-screen player with its id and
        // second colour.
        list.getChildAt(1).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("2", player.getStringExtra("TV_CHANNEL_ID"));
        assertEquals("#0B3D91", player.getStringExtra("TV_CHANNEL_COLOR2"));
    }

    @Test
    public void facebookAndWebLinksOpenInTheFullScreenWebViewAndBackClosesIt() {
        open("dev-viewer-2");
        WebView web = activity.findViewById(R.id.fullscreenWebView);
        // Page 2 holds a Facebook video and page 3 holds a web link. Both load in the full-screen
        // WebView over the feed.
        pager().setCurrentItem(2, false);
        await("the Facebook page", () -> web.getVisibility() == View.VISIBLE);
        assertEquals("https://www.facebook.com/northwindtv/videos/1234567890/", shadowOf(web).getLastLoadedUrl());

        // Back hides the WebView and keeps the feed open instead of finishing it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, web.getVisibility());
        assertFalse(activity.isFinishing());

        pager().setCurrentItem(3, false);
        await("the web page", () -> web.getVisibility() == View.VISIBLE);
        assertEquals("https://www.example.org/news/harbor-report.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void uploadButtonOpensTheDashboard() {
        open("dev-viewer-2");
        activity.findViewById(R.id.btnFooterUpload).performClick();
        Intent upload = shadowOf(activity).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals("dev-viewer-2", upload.getStringExtra("DEVICE_ID"));
    }

    /** Starts the screen the last click asked for, as the system would. */
    private <T extends Activity> T follow(Activity from, Class<T> screen) {
        // Fails unless the last click started the expected screen, then builds that screen from
        // the very same intent.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Taps the row of a list holding the text, once the list shows it. */
    private static void tapRow(RecyclerView list, String text) {
        await("a row " + text, () -> texts(list).contains(text));
        // Every row that contains the text is clicked, not only the first.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) list.getChildAt(i).performClick();
        }
    }

    @Test
    public void newsListsTheChannelsActiveMessagesNewestFirst() {
        open("dev-viewer-2");
        header(R.id.btnNews).performClick();
        ActivityNewsFeed news = follow(activity, ActivityNewsFeed.class);
        assertEquals("dev-viewer-2", news.getIntent().getStringExtra("DEVICE_ID"));
        RecyclerView list = news.findViewById(R.id.newsRecycler);
        // Two active messages. Each row shows the channel, the text and the time, newest first.
        await("the news", () -> list.getChildCount() == 2);
        assertEquals("Savanna Music\nLive session every night at 8\n2025-01-01 09:00:00\n"
                + "Northwind TV\nWelcome to Northwind TV, news every morning at 6\n2025-01-01 08:00:00\n", texts(list));
    }

    @Test
    public void aSearchPickIsShownInTheFeed() {
        open("dev-viewer-2");
        activity.findViewById(R.id.btnvVideo).performClick();
        SearchVideoActivity search = follow(activity, SearchVideoActivity.class);
        RecyclerView list = search.findViewById(R.id.searchRecyclerView);
        // The search screen starts out listing the feed's eight videos.
        await("the feed's videos", () -> list.getAdapter().getItemCount() == 8);
        ((EditText) search.findViewById(R.id.edtSearch)).setText("no such words");
        // The empty notice shows while no video matches.
        assertEquals(View.VISIBLE, search.findViewById(R.id.txtEmpty).getVisibility());
        ((EditText) search.findViewById(R.id.edtSearch)).setText("savanna");
        assertEquals(View.GONE, search.findViewById(R.id.txtEmpty).getVisibility());
        tapRow(list, "Savanna Hits");
        // savanna matches two videos whatever the case, and picking one closes the search screen.
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(search.isFinishing());

        // The pick reaches the existing feed as a new intent. The feed then shows only the picked
        // video and keeps its device id.
        controller.newIntent(shadowOf(search).getNextStartedActivity());
        waitPage("@Savanna Music");
        assertEquals("Top hits on YouTube", text(page(), R.id.txtVideoDescription));
        assertEquals(1, pager().getAdapter().getItemCount());
        assertEquals("dev-viewer-2", activity.getIntent().getStringExtra("DEVICE_ID"));
    }

    @Test
    public void driveSearchListsOnlyDriveVideosAndAPickOpensTheFeedOnIt() {
        open("dev-viewer-2");
        activity.findViewById(R.id.btnvCategory).performClick();
        SearchDriveActivity drive = follow(activity, SearchDriveActivity.class);
        RecyclerView list = drive.findViewById(R.id.searchRecyclerView);
        tapRow(list, "Harbor Archive");
        // The Drive list holds a single video.
        assertEquals(1, list.getAdapter().getItemCount());

        // A pick that finds no feed below starts it afresh on the picked video.
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(drive).getNextStartedActivity())
                .setup().get();
        waitPage("@Harbor News");
        assertEquals("Archive clip shared from Google Drive", text(page(), R.id.txtVideoDescription));
        assertEquals(1, pager().getAdapter().getItemCount());
        assertEquals("dev-viewer-2", activity.getIntent().getStringExtra("DEVICE_ID"));
    }

    @Test
    public void aCategoryNarrowsTheFeedToItsVideos() {
        open("dev-viewer-2");
        activity.findViewById(R.id.fun).performClick();
        SearchCategoryVideoActivity categories = follow(activity, SearchCategoryVideoActivity.class);
        RecyclerView list = categories.findViewById(R.id.categoryRecyclerView);
        tapRow(list, "Music");
        // The category list itself stays unfiltered after the tap.
        assertEquals("News\nDocumentary\nMusic\n", texts(list));

        controller.newIntent(shadowOf(categories).getNextStartedActivity());
        // The feed narrows to the two Music videos, and the next-video preview stays within that
        // category.
        await("the category's videos", () -> pager().getAdapter().getItemCount() == 2);
        waitPage("@Savanna Music");
        assertEquals("Live music session", text(page(), R.id.txtVideoDescription));
        assertEquals("Next: Savanna Music", text(page(), R.id.txtNextChannel));
    }
}
