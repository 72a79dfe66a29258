/*
 * Exercises the player, FullscreenVideoActivity, against the stub back end. Tests open it with
 * channel and device extras, and grant access or add videos and tickers by writing to
 * StubServer.state() under its lock. They then poll with waitFor until views, shadows of VideoView
 * and WebView, toasts or started intents show the expected result. waitFor and the small view
 * readers are static so PaymentChannelTest can reuse them. The controller field keeps the last
 * opened activity's controller so a test can deliver a later intent to the same instance with
 * newIntent.
 */
package com.example.pstvcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.State;
import stubs.StubServer;

/** The player (FullscreenVideoActivity) against the stub back end. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * The first video channel 1 plays; openNorthwind waits for it before returning.
     */
    static final String MORNING = "https://media-host.example/videos/morning-show.mp4";

    @Before
    public void startServer() {
        // The fresh stub is started before the choreographer is paused, so each test begins with
        // both steps done.
        StubBackend.startFresh();
        // The ticker animates without end; unpaused frames would keep every idle() running.
        ShadowChoreographer.setPaused(true);
    }

    /** Runs the main looper (with its clock) until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // Each poll idles the main looper for 100 ms of its clock and only then evaluates the
        // condition. Callbacks posted to the main thread, including delayed ones due within that
        // window, run before the check. How long to keep polling is left to StubBackend.waitUntil.
        StubBackend.waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Test code alone marks the channel paid for the device. */
    static void grantAccess(int channel, String device) {
        // Adds an access row only; no payment record is created, so screens that read payments see
        // none.
        synchronized (StubServer.state()) {
            State.Access a = new State.Access();
            a.channel = channel;
            a.device = device;
            StubServer.state().accesses.add(a);
        }
    }

    static String text(FullscreenVideoActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the URI last set on the VideoView's shadow, which is null when nothing was ever set,
     * as the unpaid test asserts.
     */
    static String playing(FullscreenVideoActivity a) {
        return shadowOf((VideoView) a.findViewById(R.id.fullscreenVideoView)).getVideoURIString();
    }

    /**
     * Kept so a test can later call newIntent on the activity it opened.
     */
    private ActivityController<FullscreenVideoActivity> controller;

    private FullscreenVideoActivity open(Intent intent) {
        // setup() runs the activity through create, start and resume before the controller is
        // stored.
        controller = Robolectric.buildActivity(FullscreenVideoActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Throws ClassCastException if the label's background is not a plain ColorDrawable.
     */
    static int labelColour(FullscreenVideoActivity a) {
        return ((ColorDrawable) a.findViewById(R.id.txtPromotionLabel).getBackground()).getColor();
    }

    private FullscreenVideoActivity openNorthwind() {
        // Opens channel 1 for dev-viewer-1 without granting access here, and returns only once
        // MORNING is playing.
        FullscreenVideoActivity a = open(new Intent().putExtra("TV_CHANNEL_ID", "1").putExtra("DEVICE_ID", "dev-viewer-1"));
        waitFor("the channel's first video", () -> MORNING.equals(playing(a)));
        return a;
    }

    /** Clicks the row at the position once the recycler has laid it out. */
    static void clickRow(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null until the recycler has laid the row out,
        // so the click waits for it.
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void unpaidDeviceGetsThePaymentScreenAndNothingPlays() {
        // Without an access row, the player starts the payment screen, passes both ids on, plays
        // nothing and leaves the channel name empty.
        FullscreenVideoActivity a = open(new Intent().putExtra("TV_CHANNEL_ID", "2").putExtra("DEVICE_ID", "dev-guest"));
        waitFor("the payment screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(PaymentChannelActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("2", pay.getStringExtra("TV_CHANNEL_ID"));
        assertEquals("dev-guest", pay.getStringExtra("DEVICE_ID"));
        assertNull(playing(a));
        assertEquals("", text(a, R.id.txtChannel));
    }

    @Test
    public void paidChannelPlaysWithTickerLogoColoursAndContact() {
        grantAccess(3, "dev-guest");
        // The colour extras are mapped as the asserts below show: TV_CHANNEL_COLOR to the label
        // background, TV_CHANNEL_COLOR2 to the ticker container, and TV_CHANNEL_TEXTCOLOR to the
        // ticker text.
        FullscreenVideoActivity a = open(new Intent().putExtra("TV_CHANNEL_ID", "3").putExtra("DEVICE_ID", "dev-guest")
                .putExtra("TV_CHANNEL_COLOR", "#1E7B34").putExtra("TV_CHANNEL_COLOR2", "#F2A900")
                .putExtra("TV_CHANNEL_TEXTCOLOR", "#000000").putExtra("TV_CHANNEL_IMAGE", "images/savanna.png"));
        waitFor("the first video", () -> "https://media-host.example/videos/savanna-live.mp4".equals(playing(a)));
        assertEquals("Savanna Music", text(a, R.id.txtChannel));
        assertEquals("Live music session", text(a, R.id.txtDescription));
        waitFor("the ticker", () -> text(a, R.id.txtTicker).equals("Live session every night at 8"));
        TextView label = a.findViewById(R.id.txtPromotionLabel);
        assertEquals("Savanna Music", label.getText().toString());
        assertEquals(Color.parseColor("#1E7B34"), ((ColorDrawable) label.getBackground()).getColor());
        assertEquals(Color.parseColor("#F2A900"),
                ((ColorDrawable) a.findViewById(R.id.scrollTickerContainer).getBackground()).getColor());
        assertEquals(Color.BLACK, ((TextView) a.findViewById(R.id.txtTicker)).getCurrentTextColor());
        ImageView logo = a.findViewById(R.id.imgPmLogo);
        // The logo counts as loaded once it is a bitmap whose pixel at (28, 28) has the channel
        // colour #1E7B34.
        waitFor("the channel logo", () -> logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(28, 28) == Color.parseColor("#1E7B34"));

        // Opening the contact slider triggers the contact data to load, which the wait then
        // checks.
        a.findViewById(R.id.sliderContact).performClick();
        waitFor("the contact data", () -> text(a, R.id.txtContactPhone).equals("📞  Phone: 237670000003"));
        assertEquals("Savanna Music", text(a, R.id.txtContactCompany));
        assertEquals("✉  Email: hello@savanna.example", text(a, R.id.txtContactEmail));
    }

    @Test
    public void videoListLoadsFiltersAndPlaysAPick() {
        FullscreenVideoActivity a = openNorthwind();
        // The video is added after the player opened, so a list of 4 can only come from a request
        // made after this point, when the panel opens.
        synchronized (StubServer.state()) {
            State.Video v = new State.Video();
            v.id = 9; v.channel = 1; v.title = "Evening Quiz"; v.description = "Quiz night"; v.duration = "00:10:00";
            v.url = "https://media-host.example/videos/quiz.mp4";
            StubServer.state().videos.add(v);
        }
        RecyclerView list = a.findViewById(R.id.recyclerVideoList);
        a.findViewById(R.id.sliderVideos).performClick();
        waitFor("the server's list", () -> list.getAdapter().getItemCount() == 4);

        EditText search = a.findViewById(R.id.edtVideoSearch);
        // Filtering runs on each text change, so the no-match toast is already there without
        // waiting.
        search.setText("nothing like this");
        assertEquals("No videos found for: nothing like this", ShadowToast.getTextOfLatestToast());
        // The upper-case query still finds the one Facebook video, so matching ignores case.
        search.setText("FACEBOOK");
        assertEquals(1, list.getAdapter().getItemCount());
        clickRow(list, 0);
        // A Facebook link is loaded into the WebView, which becomes visible, instead of the
        // VideoView.
        waitFor("the picked video", () -> "https://www.facebook.com/northwindtv/videos/1234567890/"
                .equals(shadowOf((android.webkit.WebView) a.findViewById(R.id.fullscreenWebView)).getLastLoadedUrl()));
        assertEquals("Replay of the Facebook live", text(a, R.id.txtDescription));
        assertEquals(View.VISIBLE, a.findViewById(R.id.fullscreenWebView).getVisibility());
    }

    @Test
    public void commentsLoadAndPost() {
        FullscreenVideoActivity a = openNorthwind();
        RecyclerView comments = a.findViewById(R.id.recyclerComments);
        a.findViewById(R.id.sliderComments).performClick();
        // The adapter can be null until the comments arrive, hence the null check.
        waitFor("the comments", () -> comments.getAdapter() != null && comments.getAdapter().getItemCount() == 2);

        // An empty comment only raises a toast; nothing is posted.
        a.findViewById(R.id.btnSendComment).performClick();
        assertEquals("Enter a comment", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.edtComment)).setText("Lovely weather");
        a.findViewById(R.id.btnSendComment).performClick();
        waitFor("the post", () -> "Comment posted".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (StubServer.state()) {
            State.Comment last = StubServer.state().comments.get(StubServer.state().comments.size() - 1);
            assertEquals("Lovely weather", last.text);
            assertEquals(1, last.video);
            assertEquals("Guest", last.name); // the device id is not shown to other viewers
        }
        // The field is cleared after a successful post.
        assertEquals("", ((EditText) a.findViewById(R.id.edtComment)).getText().toString());
        // The list is reloaded after posting and then shows the new third comment.
        waitFor("the reloaded comments", () -> comments.getAdapter().getItemCount() == 3);
    }

    @Test
    public void channelPanelSwitchesChannelAfterCheckingAgain() {
        FullscreenVideoActivity a = openNorthwind();
        RecyclerView channels = a.findViewById(R.id.recyclerFullscreenChannels);
        a.findViewById(R.id.sliderTv).performClick();
        waitFor("the channels", () -> channels.getAdapter() != null && channels.getAdapter().getItemCount() == 3);

        clickRow(channels, 1); // Harbor News: not paid by this device
        waitFor("the payment screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(PaymentChannelActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("Harbor News", pay.getStringExtra("CHANNEL_NAME"));
        // Picking an unpaid channel leaves the current video playing.
        assertEquals(MORNING, playing(a));

        // With access granted, picking Savanna Music switches video, name and ticker without any
        // payment screen.
        grantAccess(3, "dev-viewer-1");
        clickRow(channels, 2);
        waitFor("the other channel", () -> "https://media-host.example/videos/savanna-live.mp4".equals(playing(a)));
        assertEquals("Savanna Music", text(a, R.id.txtChannel));
        waitFor("its ticker", () -> text(a, R.id.txtTicker).equals("Live session every night at 8"));

        // Reopening the panel installs a new adapter, so a change of instance shows the list was
        // rebuilt.
        Object shownAdapter = channels.getAdapter();
        a.findViewById(R.id.sliderTv).performClick(); // the panel again keeps the playing channel's look
        waitFor("the channels again", () -> channels.getAdapter() != shownAdapter);
        assertEquals(Color.parseColor("#1E7B34"), labelColour(a));

        grantAccess(2, "dev-viewer-1"); // Harbor News paid: the payment screen hands back to the player
        // This intent stands for the payment screen handing back to the player, which switches to
        // Harbor News, whose first video is a web page. The panel then closes.
        controller.newIntent(new Intent().putExtra("TV_CHANNEL_ID", "2").putExtra("DEVICE_ID", "dev-viewer-1")
                .putExtra("CHANNEL_NAME", "Harbor News"));
        waitFor("Harbor News", () -> "https://www.example.org/news/harbor-report.html"
                .equals(shadowOf((android.webkit.WebView) a.findViewById(R.id.fullscreenWebView)).getLastLoadedUrl()));
        assertEquals(Color.parseColor("#151515"), labelColour(a));
        waitFor("the panel closed", () -> a.findViewById(R.id.fullscreenChannelPanel).getVisibility() == View.GONE);
    }

    @Test
    public void theTickerOfANewChannelScrollsItsMessagesOneAtATime() {
        // Adds a second active ticker message for channel 3 before the player opens.
        grantAccess(3, "dev-viewer-1");
        synchronized (StubServer.state()) {
            State.Ticker t = new State.Ticker();
            t.id = 4; t.channel = 3; t.status = 1; t.company = "Savanna Music"; t.message = "Tickets on sale";
            StubServer.state().tickers.add(t);
        }
        FullscreenVideoActivity a = openNorthwind();
        waitFor("Northwind's ticker", () -> text(a, R.id.txtTicker).startsWith("Welcome to Northwind TV"));
        RecyclerView channels = a.findViewById(R.id.recyclerFullscreenChannels);
        a.findViewById(R.id.sliderTv).performClick();
        clickRow(channels, 2);
        waitFor("Savanna's ticker", () -> text(a, R.id.txtTicker).equals("Live session every night at 8"));

        // Idles one second at a time, for at most 70 seconds, until the first message's scroll
        // ends and the ticker moves on; the bound keeps a failing run from looping forever.
        for (int second = 0; second < 70 && !text(a, R.id.txtTicker).equals("Tickets on sale"); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("Tickets on sale", text(a, R.id.txtTicker)); // one scroll ended: the next message
        // Ten more seconds must not change the text, so an earlier scroll must not advance the new
        // channel's ticker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // and no older scroll moves it on
        assertEquals("Tickets on sale", text(a, R.id.txtTicker));
    }

    /** The YouTube player's page reports that its video ended, as the page's script does. */
    static void youtubeEnds(FullscreenVideoActivity a) {
        // The player sets its page up once the network is reported available.
        ConnectivityManager network = a.getSystemService(ConnectivityManager.class);
        // Calls onAvailable on every registered network callback with the shadow's active network.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(network).getNetworkCallbacks()) {
            callback.onAvailable(network.getActiveNetwork());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View page = a.findViewById(R.id.fullscreenYoutubePlayer);
        while (!(page instanceof android.webkit.WebView)) page = ((android.view.ViewGroup) page).getChildAt(0);
        Object bridge = shadowOf((android.webkit.WebView) page).getJavascriptInterface("YouTubePlayerBridge");
        // The bridge is told the iframe API is ready before it is sent the ENDED state change.
        ReflectionHelpers.callInstanceMethod(bridge, "sendYouTubeIFrameAPIReady");
        ReflectionHelpers.callInstanceMethod(bridge, "sendStateChange", ClassParameter.from(String.class, "ENDED"));
    }

    @Test
    public void finishedVideosAreFollowedByTheNextOnes() {
        FullscreenVideoActivity a = openNorthwind();
        VideoView video = a.findViewById(R.id.fullscreenVideoView);
        // Passing null stands for the VideoView reporting that its clip finished.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        waitFor("the next video", () -> text(a, R.id.txtDescription).equals("Documentary hosted on YouTube"));
        // A YouTube video shows the YouTube player and hides the VideoView.
        assertEquals(View.VISIBLE, a.findViewById(R.id.fullscreenYoutubePlayer).getVisibility());
        assertEquals(View.GONE, video.getVisibility());

        youtubeEnds(a);
        waitFor("the one after it", () -> text(a, R.id.txtDescription).equals("Replay of the Facebook live"));
        a.findViewById(R.id.btnPrevious).performClick(); // counts from the video that plays
        assertEquals("Documentary hosted on YouTube", text(a, R.id.txtDescription));
        a.findViewById(R.id.btnPrevious).performClick();
        assertEquals("Northwind morning news and weather", text(a, R.id.txtDescription));
        // From the first video, completion moves on to the second one again.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        waitFor("the video after it", () -> text(a, R.id.txtDescription).equals("Documentary hosted on YouTube"));
    }

    @Test
    public void previousNextAndPlayerControlsAct() {
        FullscreenVideoActivity a = openNorthwind();
        // The videos play in order as MP4, YouTube, then Facebook, each shown in its own view.
        a.findViewById(R.id.btnNext).performClick();
        assertEquals("Documentary hosted on YouTube", text(a, R.id.txtDescription));
        assertEquals(View.VISIBLE, a.findViewById(R.id.fullscreenYoutubePlayer).getVisibility());
        a.findViewById(R.id.btnNext).performClick();
        View web = a.findViewById(R.id.fullscreenWebView);
        assertEquals("https://www.facebook.com/northwindtv/videos/1234567890/",
                shadowOf((android.webkit.WebView) web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        a.findViewById(R.id.btnNext).performClick(); // already last: stays
        assertEquals("Replay of the Facebook live", text(a, R.id.txtDescription));
        a.findViewById(R.id.btnPrevious).performClick();
        // Leaving the Facebook video hides the WebView again.
        assertEquals(View.GONE, web.getVisibility());
        a.findViewById(R.id.btnPrevious).performClick();
        assertEquals("Northwind morning news and weather", text(a, R.id.txtDescription));
        a.findViewById(R.id.btnPrevious).performClick(); // already first: stays
        assertEquals("Northwind morning news and weather", text(a, R.id.txtDescription));

        VideoView video = a.findViewById(R.id.fullscreenVideoView);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(MORNING, playing(a));
        View controls = a.findViewById(R.id.videoControls);
        // Tapping the video shows the controls.
        video.performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        View label = a.findViewById(R.id.txtPromotionLabel);
        label.performClick(); // each tap of the label toggles the controls
        waitFor("the controls hidden", () -> controls.getVisibility() == View.GONE);
        label.performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());

        ImageButton playPause = a.findViewById(R.id.btnPlayPause);
        // The button toggles whichever state the video is in, and its icon shows the next action:
        // the play icon once playback is paused.
        boolean wasPlaying = video.isPlaying();
        playPause.performClick();
        assertEquals(!wasPlaying, video.isPlaying());
        assertEquals(wasPlaying ? R.drawable.ic_play : R.drawable.ic_pause,
                shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertEquals(wasPlaying, video.isPlaying());

        // With a 15 s duration, forward adds 10 s and stops at the end: 0 → 10 000 → 15 000.
        // Backward takes 10 s and stops at 0: 15 000 → 5 000 → 0.
        shadowOf(video).setDuration(15_000);
        video.seekTo(0);
        a.findViewById(R.id.btnForward).performClick();
        assertEquals(10_000, video.getCurrentPosition());
        a.findViewById(R.id.btnForward).performClick();
        assertEquals(15_000, video.getCurrentPosition());
        a.findViewById(R.id.btnBackward).performClick();
        assertEquals(5_000, video.getCurrentPosition());
        a.findViewById(R.id.btnBackward).performClick();
        assertEquals(0, video.getCurrentPosition());
    }
}
