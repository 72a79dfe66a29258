/*
 * Runs a full-screen TV channel player. It plays a server playlist on one of three surfaces: a
 * VideoView for direct media files, an embedded YouTube player, or a WebView for Facebook and
 * other pages. onCreate reads the launching intent, applies the channel colors, asks the server
 * whether this device may watch the channel, and starts any first video passed in. Once access is
 * allowed, the logo, ticker and channel playlist load. Every network call runs on one
 * single-thread executor and posts its result back with runOnUiThread, so requests run one at a
 * time in submit order and all view and list changes happen on the main thread. Playback,
 * auto-advance, comments and the side panels share currentTvChannelId, currentVideoTid,
 * currentIndex and playlistItems, and a finished video leads either to a fresh server lookup for
 * the next entry or to a reload of the whole channel.
 */
package com.example.pstvcm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.util.Log;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenVideoActivity extends AppCompatActivity {

    /**
     * Side panel that lists channels. It starts one screen width to the right, off screen, and
     * slides in over the player when the channel button is used.
     */
    private LinearLayout fullscreenChannelPanel;
    private ImageButton btnCloseFullscreenChannels;
    private RecyclerView recyclerFullscreenChannels;
    /**
     * Layout modes for applyHardwareAspectRatio. FIT shows the whole frame with bars, STRETCH
     * fills the screen and ignores proportions, and ZOOM fills the screen and lets the longer side
     * run past the edges.
     */
    private static final int ASPECT_FIT = 0;
    private static final int ASPECT_STRETCH = 1;
    private static final int ASPECT_ZOOM = 2;
    private ImageView imgPmLogo;
    private ChannelAdapter channelAdapter;
    private ImageButton btnFullscreenChannels;
    private final ArrayList<ChannelModel> fullscreenChannelList = new ArrayList<>();
    /**
     * Parallel lists filled by loadScrollingAdvert. Entry i of tickerCompanies is the label shown
     * with entry i of tickerMessages, so both are always cleared and refilled together and are
     * read with the same index.
     */
    private final List<String> tickerCompanies = new ArrayList<>();
    private final List<String> tickerMessages = new ArrayList<>();
    /**
     * The current channel playlist, kept as raw server JSON objects in server order. currentIndex
     * points into it, and setupVideoList binds the list adapter to this very list. loadTVChannel,
     * loadVideoList and loadPlaylistFromServer replace its whole contents on the main thread.
     */
    private final List<JSONObject> playlistItems = new ArrayList<>();
    private HorizontalScrollView scrollTickerContainer;
    private TextView txtPromotionLabel;
    private VideoView videoView;
    private YouTubePlayerView youtubePlayerView;
    private WebView webView;
    private View webViewOverlay;
    private LinearLayout loadingOverlay;
    private ProgressBar progressLoading;
    private RecyclerView recyclerVideoList;
    private EditText edtVideoSearch;
    private VideoListAdapter videoListAdapter;
    private TextView txtChannel;
    private TextView txtDescription;
    private TextView txtTicker;
    private LinearLayout videoControls;
    private ImageButton btnPlayPause;
    private ImageButton btnBackward;
    private ImageButton btnForward;
    private ImageButton btnPrevious;
    private ImageButton btnNext;
    private ImageButton btnCloseVideoList;
    /**
     * Assigned in onReady. Until then isYoutubeReady is false, and any YouTube id that should play
     * waits in pendingVideoId.
     */
    private YouTubePlayer globalYouTubePlayer;
    /**
     * Whether the four floating slider icons are expanded. Only toggleControlSlider flips it.
     */
    private boolean controlsOpen = false;
    private LinearLayout controlSlider;
    private ImageButton btnControlSlider;
    /**
     * Cleared when YouTube reports PLAYING and before each delayed auto-advance retry.
     */
    private boolean isLoadingNextVideo = false;
    private String lastCompletedVideoTid = "";
    private ImageButton sliderTv;
    private ImageButton sliderVideos;
    private ImageButton sliderComments;
    private ImageButton sliderContact;
    /**
     * Mode handed to applyHardwareAspectRatio whenever a VideoView source is prepared. It starts
     * as ZOOM, so direct videos fill the screen and their overflow is cropped.
     */
    private int currentAspectRatioMode = ASPECT_ZOOM;
    /**
     * Position of the playing entry in playlistItems. Previous and Next move it by one inside
     * 0..size-1, and list taps and auto-advance set it to the matching entry.
     */
    private int currentIndex = 0;
    /**
     * Index of the ticker message now scrolling. It wraps to 0 after the last message.
     */
    private int currentTickerIndex = 0;
    // The one ticker scroll that runs; a new one cancels it.
    private ObjectAnimator tickerAnimator;
    /**
     * Latest duration and playback second reported by the YouTube player. Both are reset to 0
     * before each new loadVideo so that values from the previous video don't carry over.
     */
    private float youtubeDuration = 0f;
    private float youtubeCurrentSecond = 0f;
    /**
     * Reset to false whenever a new YouTube video is loaded.
     */
    private boolean youtubeEndingTriggered = false;
    private boolean isYoutubeReady = false;
    /**
     * YouTube id waiting because the player was not ready yet. onReady loads it once and clears
     * it, and an empty string means nothing is waiting.
     */
    private String pendingVideoId = "";
    private String textcolor;
    /**
     * Device identifier sent with the channel access check. It comes from the DEVICE_ID extra,
     * else from the platform ANDROID_ID, and after onCreate it is trimmed and never null.
     */
    private String deviceId;
    // Contact panel
    private LinearLayout contactPanel;
    private ImageButton btnContact;
    private ImageButton btnCloseContact;
    private TextView txtContactCompany;
    private TextView txtContactPhone;
    private TextView txtContactEmail;
    private TextView txtContactWebsite;
    /**
     * Lets open and close ignore repeated taps, so a second tap does not restart the slide
     * animation.
     */
    private boolean contactPanelOpen = false;
    // Video list panel
    private LinearLayout videoListPanel;
    private ImageButton btnVideoList;
    /**
     * Same open/close guard as contactPanelOpen, for the video list panel.
     */
    private boolean videoListOpen = false;
    // Comment lay out
    private RecyclerView recyclerComments;
    private LinearLayout commentPanel;
    private ImageButton btnComments;
    private ImageButton btnCloseComments;
    private ImageButton btnSendComment;
    private EditText edtComment;
    private TextView txtCommentVideoTitle;
    /**
     * Same open/close guard, for the comment panel.
     */
    private boolean commentPanelOpen = false;
    private CommentAdapter commentAdapter;
    /**
     * Id of the video now playing, taken from its id field or from tid when id is empty. Comments
     * load and post against it, and auto-advance sends it to the server as the finished video. It
     * is empty until some playlist entry or selection sets it.
     */
    private String currentVideoTid = "";
    /**
     * Backing list shared with CommentAdapter. setupCommentsAdapter clears and refills it in place
     * rather than creating a new list.
     */
    ArrayList<CommentModel> commentList = new ArrayList<>();
    /**
     * The one worker thread for all HTTP work. Requests never overlap, so a slow request delays
     * every request queued behind it. onDestroy shuts it down.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    /**
     * Built during activity construction on the main thread, so endRunnable's polls run on the UI
     * thread and may touch the VideoView.
     */
    private final Handler endHandler = new Handler();
    private Runnable endRunnable;
    /**
     * Whether the playback control bar is shown. Taps on the video or the promotion label flip it.
     */
    private boolean controlsVisible = false;
    /**
     * Id of the channel now playing, trimmed whenever it is set, and empty when none was passed
     * in. The playlist, ticker, contact and video-list requests read it, and loadScrollingAdvert
     * compares against it to drop replies for an older channel.
     */
    private String currentTvChannelId = "";
    /**
     * Channels loaded for the channel panel. onNewIntent and loadSelectedChannelLogo search it by
     * id to recover a channel's colors and image.
     */
    private final ArrayList<ChannelModel> channelList = new ArrayList<>();

    // ==========================================
    // onCreate
    // ==========================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the screen, wires every button and starts the first video. Window features and
        // flags have to be set before setContentView, because a feature requested after content is
        // added throws. The flags keep the screen on, hide the status bar, show the activity over
        // the lock screen and turn the display on.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );

        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
                | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // On Android 11 (R) and later the window also extends into display cutouts on every edge.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        }
        super.onCreate(savedInstanceState);

        // Immersive sticky mode keeps the navigation and status bars hidden. A swipe from the edge
        // shows them only for a moment.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_fullscreen_video);
        // The hardware volume keys adjust the media stream even when nothing is playing at that
        // moment.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        videoView = findViewById(R.id.fullscreenVideoView);
        youtubePlayerView = findViewById(R.id.fullscreenYoutubePlayer);
        webView = findViewById(R.id.fullscreenWebView);

        // The WebView gets its baseline settings and clients before any page can load.
        // playFacebookUrl and playWebViewUrl later install their own clients in place of these.
        setupFullscreenWebView();

        loadingOverlay = findViewById(R.id.loadingOverlay);
        progressLoading = findViewById(R.id.progressLoading);
        txtChannel = findViewById(R.id.txtChannel);
        txtDescription = findViewById(R.id.txtDescription);
        txtTicker = findViewById(R.id.txtTicker);
        txtPromotionLabel = findViewById(R.id.txtPromotionLabel);
        scrollTickerContainer = findViewById(R.id.scrollTickerContainer);
        videoControls = findViewById(R.id.videoControls);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnBackward = findViewById(R.id.btnBackward);
        btnForward = findViewById(R.id.btnForward);
        btnPrevious = findViewById(R.id.btnPrevious);
        btnNext = findViewById(R.id.btnNext);
        webViewOverlay = findViewById(R.id.webViewOverlay);
        btnContact = findViewById(R.id.btnContact);
        contactPanel = findViewById(R.id.contactPanel);
        btnCloseContact = findViewById(R.id.btnCloseContact);
        controlSlider = findViewById(R.id.controlSlider);
        btnControlSlider = findViewById(R.id.btnControlSlider);
        sliderTv = findViewById(R.id.sliderTv);
        sliderVideos = findViewById(R.id.sliderVideos);
        sliderComments = findViewById(R.id.sliderComments);
        sliderContact = findViewById(R.id.sliderContact);
        // The panel's width is 0 until the first layout pass, so setting the off-screen offset is
        // posted to run after layout.
        contactPanel.post(() ->
                contactPanel.setTranslationX(contactPanel.getWidth())
        );
        // The slider icons start hidden. toggleControlSlider reveals them.
        sliderTv.setVisibility(View.GONE);
        sliderVideos.setVisibility(View.GONE);
        sliderComments.setVisibility(View.GONE);
        sliderContact.setVisibility(View.GONE);

        // Contact data is fetched again on every open, so the panel always shows the channel that
        // is playing at that moment.
        btnContact.setOnClickListener(v -> {
            loadContactData();
            openContactPanel();
        });

        btnCloseContact.setOnClickListener(v ->
                closeContactPanel()
        );
        txtContactCompany = findViewById(R.id.txtContactCompany);
        txtContactPhone = findViewById(R.id.txtContactPhone);
        txtContactEmail = findViewById(R.id.txtContactEmail);
        txtContactWebsite = findViewById(R.id.txtContactWebsite);
        videoListPanel = findViewById(R.id.videoListPanel);
        btnVideoList = findViewById(R.id.btnVideoList);
        btnCloseVideoList = findViewById(R.id.btnCloseVideoList);
        edtVideoSearch = findViewById(R.id.edtVideoSearch);
        recyclerVideoList = findViewById(R.id.recyclerVideoList);
        btnComments = findViewById(R.id.btnComments);
        btnCloseComments = findViewById(R.id.btnCloseComments);
        btnSendComment = findViewById(R.id.btnSendComment);
        commentPanel = findViewById(R.id.commentPanel);
        recyclerComments = findViewById(R.id.recyclerComments);
        edtComment = findViewById(R.id.edtComment);
        txtCommentVideoTitle = findViewById(R.id.txtCommentVideoTitle);
        imgPmLogo = findViewById(R.id.imgPmLogo);
        // The comments list stacks vertically. Its adapter is created on the first load or on the
        // first local post.
        recyclerComments.setLayoutManager(new LinearLayoutManager(this));

        // The device id comes from the DEVICE_ID extra. A missing or blank value falls back to the
        // platform ANDROID_ID, and a null from that becomes an empty string so the trim calls that
        // follow cannot throw.
        deviceId = getIntent().getStringExtra(
                FullscreenVideoActivity.EXTRA_DEVICE_ID
        );

        if (deviceId == null || deviceId.trim().isEmpty()) {

            deviceId = android.provider.Settings.Secure.getString(
                    getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID
            );
        }

        if (deviceId == null) {
            deviceId = "";
        }

        deviceId = deviceId.trim();

        btnControlSlider.setOnClickListener(v -> toggleControlSlider());

        // Each slider icon forwards to its matching hidden button through performClick, so every
        // action has one click handler. btnFullscreenChannels is assigned further down, which
        // works because the lambda reads the field only when it is clicked.
        sliderTv.setOnClickListener(v -> btnFullscreenChannels.performClick());

        sliderVideos.setOnClickListener(v -> btnVideoList.performClick());

        sliderComments.setOnClickListener(v -> btnComments.performClick());

        sliderContact.setOnClickListener(v -> btnContact.performClick());
        // Channel colors arrive as strings for Color.parseColor, so they must use a format it
        // accepts, such as #RRGGBB or #AARRGGBB.
        String selectedTvChannelId = getIntent().getStringExtra("TV_CHANNEL_ID");
        String selectedTvChannelColor = getIntent().getStringExtra("TV_CHANNEL_COLOR");
        String selectedTvChannelColor2 = getIntent().getStringExtra("TV_CHANNEL_COLOR2");
        String selectedTvChannelTextColor = getIntent().getStringExtra("TV_CHANNEL_TEXTCOLOR");

        // Without a channel id, no access check, ticker or channel playlist starts. Only the
        // intent's own first video, if there is one, plays.
        if (selectedTvChannelId == null || selectedTvChannelId.trim().isEmpty()) {
            currentTvChannelId = "";

            Log.e("TV_CHANNEL", "NO TV CHANNEL ID RECEIVED");

        } else {
            currentTvChannelId = selectedTvChannelId.trim();
            if (selectedTvChannelColor != null && !selectedTvChannelColor.trim().isEmpty()) {
                txtPromotionLabel.setBackgroundColor(Color.parseColor(selectedTvChannelColor.trim()));
            }
            if (selectedTvChannelColor2 != null && !selectedTvChannelColor2.trim().isEmpty()) {
                scrollTickerContainer.setBackgroundColor(Color.parseColor(selectedTvChannelColor2.trim()));
            }
            if (selectedTvChannelTextColor != null && !selectedTvChannelTextColor.trim().isEmpty()) {
                int textColor = Color.parseColor(selectedTvChannelTextColor.trim());
                txtPromotionLabel.setTextColor(textColor);
                txtTicker.setTextColor(textColor);
            }
            Log.d("CHANNEL_COLOR", "MAINACTIVITY COLORS APPLIED: color=" + selectedTvChannelColor + " color2=" + selectedTvChannelColor2 + " textcolor=" + selectedTvChannelTextColor);
            Log.d("TV_CHANNEL", "RECEIVED CHANNEL ID = " + currentTvChannelId);

            // With a null ChannelModel, a granted check takes the plain-id path: the id becomes
            // current, and the logo, ticker and channel playlist load.
            checkChannelAccess(currentTvChannelId, null);
        }
        Log.d("FULLSCREEN", "DEVICE ID = " + deviceId);
        // The control bar starts hidden. A tap on the video or on the promotion label shows it.
        videoControls.setVisibility(View.GONE);
        controlsVisible = false;
        recyclerVideoList.setLayoutManager(new LinearLayoutManager(this));
        // Every keystroke filters the playlist already loaded, through filterVideoList. Typing
        // makes no network request.
        edtVideoSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start,
                                          int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s,
                                      int start,
                                      int before,
                                      int count) {

                String query = s == null
                        ? ""
                        : s.toString().trim();

                filterVideoList(query);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Opens the comments for currentVideoTid. openCommentPanel refuses when no video id is
        // known yet.
        btnComments.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openCommentPanel();
            }
        });

        btnCloseComments.setOnClickListener(v ->
                closeCommentPanel()
        );

        // The logo from the TV_CHANNEL_IMAGE extra can be a full URL or a bare path.
        // buildChannelImageUrl makes it absolute before Glide loads it.
        String selectedTvChannelImage = getIntent().getStringExtra("TV_CHANNEL_IMAGE");

        Log.d("CHANNEL_LOGO", "IMAGE RECEIVED FROM MAIN = " + selectedTvChannelImage);

        if (selectedTvChannelImage != null && !selectedTvChannelImage.trim().isEmpty()) {

            String fullImageUrl = buildChannelImageUrl(selectedTvChannelImage);

            Log.d("CHANNEL_LOGO", "FULL IMAGE URL = " + fullImageUrl);

            loadChannelLogoWithGlide(fullImageUrl);
        }
        btnFullscreenChannels = findViewById(R.id.btnFullscreenChannels);
        btnCloseFullscreenChannels = findViewById(R.id.btnCloseFullscreenChannels);
        fullscreenChannelPanel = findViewById(R.id.fullscreenChannelPanel);
        recyclerFullscreenChannels = findViewById(R.id.recyclerFullscreenChannels);
        recyclerFullscreenChannels.setLayoutManager(new LinearLayoutManager(this));
        // The panel starts one screen width to the right. openFullscreenChannelPanel measures it
        // again and slides it to 0.
        fullscreenChannelPanel.setTranslationX(
                getResources().getDisplayMetrics().widthPixels
        );
        btnFullscreenChannels.setOnClickListener(v ->
                openFullscreenChannelPanel()
        );

        btnCloseFullscreenChannels.setOnClickListener(v ->
                closeFullscreenChannelPanel()
        );
        // The comment is checked locally first. An empty message or an unknown video id shows a
        // toast and sends nothing.
        btnSendComment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String message =
                        edtComment.getText().toString().trim();

                if (message.isEmpty()) {

                    Toast.makeText(
                            FullscreenVideoActivity.this,
                            "Enter a comment",
                            Toast.LENGTH_SHORT
                    ).show();

                    return;
                }

                if (
                        currentVideoTid == null ||
                                currentVideoTid.trim().isEmpty()
                ) {

                    Toast.makeText(
                            FullscreenVideoActivity.this,
                            "Video ID not available",
                            Toast.LENGTH_SHORT
                    ).show();

                    return;
                }

                postComment(
                        currentVideoTid,
                        message
                );
            }
        });
        // setOnClickListener keeps only the last listener, so this is the one in effect. Both
        // listeners call openCommentPanel.
        btnComments.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openCommentPanel();
            }
        });
        // The panel slides in at once while the list request runs. loadVideoList replaces
        // playlistItems when its reply arrives, so until then the panel can show the previous
        // list.
        btnVideoList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openVideoList();
                loadVideoList(currentTvChannelId);
            }
        });

        btnCloseVideoList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                closeVideoList();
            }
        });
        // The promotion label doubles as a toggle for the control bar, the same as tapping the
        // video.
        txtPromotionLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (controlsVisible) {

                    hideVideoControls();

                } else {

                    showVideoControls();
                }
            }
        });
        // Play/pause and the two seek buttons act only while the VideoView is visible. With
        // YouTube or a web page on screen, these taps do nothing.
        btnPlayPause.setOnClickListener(v -> {
            if (videoView.getVisibility() == View.VISIBLE) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    btnPlayPause.setImageResource(R.drawable.ic_play);
                } else {
                    videoView.start();
                    btnPlayPause.setImageResource(R.drawable.ic_pause);
                }
            }
        });

        // Seeks 10 s back and stops at 0. At 4000 ms, for example, the target is -6000 ms, which
        // becomes 0.
        btnBackward.setOnClickListener(v -> {
            if (videoView.getVisibility() == View.VISIBLE) {
                int backwardPosition = videoView.getCurrentPosition() - 10000;
                if (backwardPosition < 0) {
                    backwardPosition = 0;
                }
                videoView.seekTo(backwardPosition);
            }
        });

        // Seeks 10 s ahead and stops at the duration. At 95 s of a 100 s clip, the target of
        // 105000 ms becomes 100000 ms.
        btnForward.setOnClickListener(v -> {
            if (videoView.getVisibility() == View.VISIBLE) {
                int forwardPosition = videoView.getCurrentPosition() + 10000;
                if (forwardPosition > videoView.getDuration()) {
                    forwardPosition = videoView.getDuration();
                }
                videoView.seekTo(forwardPosition);
            }
        });
        // Previous and Next step through playlistItems without wrapping around. At index 0
        // Previous does nothing, and at the last index Next does nothing.
        btnPrevious.setOnClickListener(v -> {
            int previousIndex = currentIndex - 1;
            if (previousIndex >= 0) {
                currentIndex = previousIndex;
                playVideoAtCurrentIndex();
            }
        });

        btnNext.setOnClickListener(v -> {
            int nextIndex = currentIndex + 1;
            if (nextIndex < playlistItems.size()) {
                currentIndex = nextIndex;
                playVideoAtCurrentIndex();
            }
        });
        // The four action buttons stay hidden. The slider icons still reach them, because
        // performClick runs a view's listener whatever its visibility.
        btnFullscreenChannels.setVisibility(View.GONE);
        btnVideoList.setVisibility(View.GONE);
        btnComments.setVisibility(View.GONE);
        btnContact.setVisibility(View.GONE);

        // The first video, its channel name and its description come from the launching intent,
        // and missing extras show as empty text.
        String initialVideoUrl = getIntent().getStringExtra(EXTRA_VIDEO_URL);
        String initialChannel = getIntent().getStringExtra(EXTRA_CHANNEL_NAME);
        String initialDescription = getIntent().getStringExtra(EXTRA_DESCRIPTION);
        txtChannel.setText(initialChannel != null ? initialChannel : "");
        txtDescription.setText(initialDescription != null ? initialDescription : "");

        // The overlay covers the player until a surface reports that it is prepared, playing or
        // finished loading.
        loadingOverlay.setVisibility(View.VISIBLE);
        // Automatic initialization is turned off because the player is initialized by hand below
        // with custom iframe options.
        youtubePlayerView.setEnableAutomaticInitialization(false);

        // When the player's first child is a WebView, JavaScript is enabled on it and the app's
        // package name is added to its user agent.
        if (youtubePlayerView.getChildAt(0) instanceof WebView) {
            WebView youTubeWebView = (WebView) youtubePlayerView.getChildAt(0);
            WebSettings webSettings = youTubeWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setUserAgentString(
                    webSettings.getUserAgentString()
                            + " MobileNativeClient/" + getPackageName()
            );
        }

        // controls(1) keeps the YouTube player's own control bar on screen.
        IFramePlayerOptions options = new IFramePlayerOptions.Builder()
                .controls(1)
                .origin("https://youtube.com")
                .build();

        youtubePlayerView.initialize(new AbstractYouTubePlayerListener() {

            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                // Stores the player and marks it ready. A YouTube URL in the VIDEO_URL extra takes
                // priority: it is loaded directly and pendingVideoId is not touched. Otherwise any
                // id queued in pendingVideoId is loaded once and then cleared.
                globalYouTubePlayer = youTubePlayer;
                isYoutubeReady = true;
                String firstVideoUrl = getIntent().getStringExtra(EXTRA_VIDEO_URL);
                if (firstVideoUrl != null && isYoutubeUrl(firstVideoUrl)) {
                    String videoId = extractYoutubeId(firstVideoUrl);
                    youtubeEndingTriggered = false;
                    youtubeDuration = 0f;
                    youtubeCurrentSecond = 0f;
                    loadingOverlay.setVisibility(View.GONE);
                    videoView.setVisibility(View.GONE);
                    youtubePlayerView.setVisibility(View.VISIBLE);
                    youTubePlayer.loadVideo(videoId, 0f);
                    return;
                }
                // An empty pendingVideoId means nothing was queued while the player started.
                if (!pendingVideoId.isEmpty()) {
                    String videoId = pendingVideoId;
                    pendingVideoId = "";
                    youTubePlayer.loadVideo(videoId, 0f);
                }
            }

            @Override
            public void onVideoDuration(
                    YouTubePlayer youTubePlayer,
                    float duration
            ) {

                youtubeDuration = duration;
            }

            @Override
            public void onCurrentSecond(
                    YouTubePlayer youTubePlayer,
                    float second
            ) {

                youtubeCurrentSecond = second;
            }

            @Override
            public void onStateChange(
                    com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer youTubePlayer,
                    PlayerConstants.PlayerState state
            ) {

                Log.d("YOUTUBE_STATE", "STATE = " + state);

                // PLAYING is the sign that a newly loaded YouTube video really started, so the
                // loading flag and the overlay are cleared here.
                if (state == PlayerConstants.PlayerState.PLAYING) {
                    isLoadingNextVideo = false;
                    loadingOverlay.setVisibility(View.GONE);
                }
                // When a YouTube video ends, the channel's next video plays.
                if (
                        state == PlayerConstants.PlayerState.ENDED
                ) {
                    // The overlay hides here, and loadNextVideoFromPlay3y shows it again while the
                    // server is asked. If currentVideoTid is empty, refreshPlaylistAndPlayNext
                    // only logs, and playback stops at the end.
                    loadingOverlay.setVisibility(View.GONE);
                    Log.d(
                            "YOUTUBE_STATE",
                            "VIDEO ENDED - REFRESHING PLAY3Y"
                    );
                    Log.d(
                            "AUTO_NEXT",
                            "YOUTUBE ENDED -> refreshPlaylistAndPlayNext()"
                    );

                    refreshPlaylistAndPlayNext(
                            currentVideoTid
                    );


                }

                if (
                        state == PlayerConstants.PlayerState.VIDEO_CUED
                ) {

                    Log.d(
                            "YOUTUBE_STATE",
                            "VIDEO CUED"
                    );

                }
            }

            @Override
            public void onError(
                    com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer youTubePlayer,
                    com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerError error
            ) {

                // Any player error goes to playNextVideo. See loadTVChannel for which entry then
                // plays.
                playNextVideo();
            }

        }, options);
        // Registers the player view with the activity lifecycle, so it receives the activity's
        // lifecycle events.
        getLifecycle().addObserver(youtubePlayerView);

        // Default VideoView listeners for the intent's first direct video. playDirectVideoUrl,
        // playVideoAtCurrentIndex and playFreshVideoDirectly install their own, and whichever was
        // set last is the one in effect. The completion and error listeners are installed only
        // once a source is prepared.
        videoView.setOnPreparedListener(mp -> {
            mp.setLooping(false);
            mp.setVolume(1f, 1f);

            loadingOverlay.setVisibility(View.GONE);
            applyHardwareAspectRatio(mp, currentAspectRatioMode);

            videoView.start();

            videoView.setOnCompletionListener(completedPlayer -> {
                // Completion here reloads the channel and starts its first entry. An error instead
                // asks the server for the entry after currentVideoTid.
                loadTVChannel("", currentTvChannelId);
            });
            videoView.setOnErrorListener((player, what, extra) -> {

                refreshPlaylistAndPlayNext(currentVideoTid);

                return true;
            });
        });
        // Tapping the video toggles the control bar.
        videoView.setOnClickListener(v -> {
            if (controlsVisible) {
                hideVideoControls();
            } else {
                showVideoControls();
            }
        });

        // The intent's first video is wrapped in a JSONObject with the same keys the server uses,
        // so it takes the same playSelectedServerVideo path as server entries. The catch is
        // required because put declares JSONException.
        if (initialVideoUrl != null && !initialVideoUrl.trim().isEmpty()) {
            JSONObject firstVideo = new JSONObject();
            try {
                firstVideo.put("video_url", initialVideoUrl);
                firstVideo.put("channel_name", initialChannel != null ? initialChannel : "");
                firstVideo.put("description", initialDescription != null ? initialDescription : "");
                playSelectedServerVideo(firstVideo);
            } catch (JSONException error) {
                Log.e("INITIAL_VIDEO", "Unable to create initial video", error);
            }
        }

    }

    // ==========================================
    // YouTube Player
    // ==========================================

    private boolean isYoutubeUrl(String url) {
        // A substring test, not a host parse. Any URL containing youtube.com, youtu.be or /embed/
        // counts, including an /embed/ path on any other site. Null is false.
        if (url == null) {
            return false;
        }
        return url.contains("youtube.com")
                || url.contains("youtu.be")
                || url.contains("/embed/");
    }

    /**
     * Pulls the video id out of three URL shapes and returns an empty string for anything else,
     * including null; callers treat empty as an invalid URL. For example, watch?v=abc&t=5 gives
     * abc, youtu.be/abc?si=x gives abc, and /embed/abc?rel=0 gives abc.
     */
    private String extractYoutubeId(String url) {
        if (url == null) {
            return "";
        }

        // Watch URLs: the id is the text after the first v= up to the next &, or to the end when
        // there is no &.
        if (url.contains("watch?v=")) {
            String id = url.substring(
                    url.indexOf("v=") + 2
            );

            int ampIndex = id.indexOf("&");
            if (ampIndex != -1) {
                id = id.substring(0, ampIndex);
            }

            return id;
        }

        // Short links: the id is the last path segment with any query cut off.
        if (url.contains("youtu.be/")) {
            String id = url.substring(
                    url.lastIndexOf("/") + 1
            );

            int queryIndex = id.indexOf("?");
            if (queryIndex != -1) {
                id = id.substring(0, queryIndex);
            }

            return id;
        }

        // Embed URLs follow the same last-segment rule as short links.
        if (url.contains("/embed/")) {
            String id = url.substring(
                    url.lastIndexOf("/") + 1
            );

            int queryIndex = id.indexOf("?");
            if (queryIndex != -1) {
                id = id.substring(0, queryIndex);
            }

            return id;
        }

        return "";
    }

    /**
     * Sends a comment for video tid as "Guest". On a 2xx reply the comment shows at once and the
     * list reloads from the server.
     */
    private void postComment(
            String tid,
            String message
    ) {

        // Checks only that a device id is present. The request itself carries tid, name and
        // message.
        if (
                deviceId == null ||
                        deviceId.trim().isEmpty()
        ) {

            runOnUiThread(() ->

                    Toast.makeText(
                            FullscreenVideoActivity.this,
                            "Unable to get device ID",
                            Toast.LENGTH_LONG
                    ).show()
            );

            return;
        }

        // The trimmed value is stored back so later requests reuse it.
        deviceId = deviceId.trim();

        // Comments are shown to every viewer, so they are posted as "Guest", never under the
        // device id that the channel access check relies on.
        String username = "Guest";

        Log.d("COMMENT_POST", "Device ID = " + deviceId);

        // Runs on the network thread. Every view change further on goes through runOnUiThread.
        networkExecutor.execute(() -> {

            HttpURLConnection connection = null;

            try {

                String urlString =
                        "https://media-host.example/comments.php";

                URL url = new URL(urlString);

                connection =
                        (HttpURLConnection)
                                url.openConnection();

                connection.setRequestMethod("POST");

                // 15 s connect and read timeouts. Either one expiring throws into the catch below.
                connection.setConnectTimeout(15000);

                connection.setReadTimeout(15000);

                connection.setDoOutput(true);
                connection.setRequestProperty(
                        "Content-Type",
                        "application/x-www-form-urlencoded"
                );

                connection.setRequestProperty(
                        "Accept",
                        "application/json"
                );
                // Form body with each value percent-encoded. For example, tid 12 with message
                // "Hello world" gives tid=12&name=Guest&message=Hello+world, because URLEncoder
                // turns a space into +.
                String postData =

                        "tid=" +
                                URLEncoder.encode(
                                        tid,
                                        "UTF-8"
                                )

                                +

                                "&name=" +
                                URLEncoder.encode(
                                        username,
                                        "UTF-8"
                                )

                                +

                                "&message=" +
                                URLEncoder.encode(
                                        message,
                                        "UTF-8"
                                );

                Log.d(
                        "COMMENT_POST",
                        "POST DATA = " +
                                postData
                );

                // Asking for the output stream opens the connection. getResponseCode then
                // completes the request and reads the status line.
                OutputStream outputStream =
                        connection.getOutputStream();

                outputStream.write(
                        postData.getBytes(
                                StandardCharsets.UTF_8
                        )
                );

                outputStream.flush();
                outputStream.close();
                int responseCode =
                        connection.getResponseCode();

                // On a non-2xx status getInputStream throws, so the error stream is read instead.
                // The error stream is null when the server sent no body, which is why a null is
                // allowed further on.
                InputStream inputStream;

                if (
                        responseCode >= 200 &&
                                responseCode < 300
                ) {

                    inputStream =
                            connection.getInputStream();

                } else {

                    inputStream =
                            connection.getErrorStream();
                }

                StringBuilder responseBuilder =
                        new StringBuilder();

                if (inputStream != null) {

                    BufferedReader reader =
                            new BufferedReader(
                                    new InputStreamReader(
                                            inputStream,
                                            StandardCharsets.UTF_8
                                    )
                            );

                    String line;

                    while (
                            (line = reader.readLine())
                                    != null
                    ) {

                        responseBuilder.append(line);
                    }

                    reader.close();
                }

                String response =
                        responseBuilder.toString();

                Log.d(
                        "COMMENT_POST",
                        "HTTP CODE = " +
                                responseCode
                );

                Log.d(
                        "COMMENT_POST",
                        "SERVER RESPONSE = " +
                                response
                );
                // On a 2xx status the input box is cleared, the comment is added locally with a
                // "Just now" date, and the list reloads for currentVideoTid as it is when the
                // reply arrives.
                runOnUiThread(() -> {

                    if (
                            responseCode >= 200 &&
                                    responseCode < 300
                    ) {

                        edtComment.setText("");
                        addCommentImmediately(
                                username,
                                message
                        );

                        Toast.makeText(
                                FullscreenVideoActivity.this,
                                "Comment posted",
                                Toast.LENGTH_SHORT
                        ).show();
                        loadComments(currentVideoTid);
                    } else {

                        // A non-2xx reply leaves the typed text in place and shows the status
                        // code.
                        Toast.makeText(
                                FullscreenVideoActivity.this,
                                "Unable to post comment\nHTTP: " +
                                        responseCode,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });

            } catch (Exception error) {

                // Any exception during encoding, connecting, writing or reading ends here, and the
                // typed comment stays in the box.
                Log.e(
                        "COMMENT_POST",
                        "Error posting comment",
                        error
                );

                runOnUiThread(() ->

                        Toast.makeText(
                                FullscreenVideoActivity.this,
                                "Network error while posting comment",
                                Toast.LENGTH_LONG
                        ).show()
                );

            } finally {

                // Disconnect runs on success and failure alike, so the connection is never left
                // open.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    private void openContactPanel() {

        // Slides the panel to x = 0 over 300 ms. The flag turns a second open into a no-op, so the
        // animation is not restarted.
        if (contactPanelOpen) {
            return;
        }
        contactPanelOpen = true;

        contactPanel.animate()
                .translationX(0f)
                .setDuration(300)
                .start();
    }

    private void closeContactPanel() {

        if (!contactPanelOpen) {
            return;
        }
        contactPanelOpen = false;

        // Closing slides the panel out by its own width, the same offset set after the first
        // layout in onCreate.
        contactPanel.animate()
                .translationX(
                        contactPanel.getWidth()
                )
                .setDuration(300)
                .start();
    }

    // ==========================================
    // Comment
    // ==========================================

    private void addCommentImmediately(
            String username,
            String message
    ) {

        // Builds a local comment model with an empty id and "Just now" as its date. The adapter is
        // created around commentList on first use, the model goes through
        // CommentAdapter.addComment, and the list then scrolls to position 0.
        try {

            CommentModel newComment =
                    new CommentModel(
                            "",
                            username,
                            message,
                            "Just now"
                    );

            if (commentAdapter == null) {

                commentAdapter =
                        new CommentAdapter(
                                this,
                                commentList
                        );

                recyclerComments.setAdapter(
                        commentAdapter
                );
            }

            commentAdapter.addComment(
                    newComment
            );

            recyclerComments.setVisibility(
                    View.VISIBLE
            );

            recyclerComments.scrollToPosition(
                    0
            );

            Log.d(
                    "COMMENTS",
                    "Comment displayed immediately: "
                            + message
            );

        } catch (Exception e) {

            // A failure here is only logged. The server reload after posting fills the list again
            // either way.
            Log.e(
                    "COMMENTS",
                    "Error displaying new comment",
                    e
            );
        }
    }

    // ==========================================
    // File Load To List
    // ==========================================

    private void loadPlaylistFromServer() {

        // Fetches the playlist for the VIDEO_ID extra and the current channel, replaces
        // playlistItems, rebuilds the video list and plays from index 0.
        networkExecutor.execute(() -> {

            try {
                // A missing VIDEO_ID extra becomes an empty tid rather than null, because
                // URLEncoder.encode throws on null.
                String tid = getIntent().getStringExtra(
                        FullscreenVideoActivity.EXTRA_VIDEO_ID
                );

                if (tid == null) {
                    tid = "";
                }
                String tvChannel = currentTvChannelId == null
                        ? ""
                        : currentTvChannelId.trim();

                // For example, tid 42 and channel "news 1" give the query tid=42&tvchannel=news+1.
                String requestUrl =

                        "https://media-host.example/play3y.php?tid="

                                +

                                URLEncoder.encode(
                                        tid,
                                        "UTF-8"
                                )

                                +

                                "&tvchannel="

                                +

                                URLEncoder.encode(
                                        tvChannel,
                                        "UTF-8"
                                );
                android.util.Log.d(
                        "VIDEO_LIST",
                        "VIDEO ID = "
                                + tid
                );

                android.util.Log.d(
                        "VIDEO_LIST",
                        "TV CHANNEL = "
                                + tvChannel
                );

                android.util.Log.d(
                        "VIDEO_LIST",
                        "REQUEST URL = "
                                + requestUrl
                );

                android.util.Log.d(
                        "VIDEO_LIST",
                        "Request URL: "
                                + requestUrl
                );

                URL url =
                        new URL(requestUrl);

                HttpURLConnection connection =
                        (HttpURLConnection)
                                url.openConnection();

                // 10 s timeouts, shorter than the 15 s used by most other requests here.
                connection.setRequestMethod("GET");

                connection.setConnectTimeout(
                        10000
                );

                connection.setReadTimeout(
                        10000
                );

                // The status code is only logged. The body is read with getInputStream, which
                // throws on a non-2xx status and sends control to the catch.
                android.util.Log.d(
                        "VIDEO_LIST",
                        "HTTP: "
                                + connection.getResponseCode()
                );

                // InputStreamReader without a charset uses the platform default, which is UTF-8 on
                // Android.
                BufferedReader reader =
                        new BufferedReader(
                                new InputStreamReader(
                                        connection.getInputStream()
                                )
                        );

                StringBuilder builder =
                        new StringBuilder();

                String line;

                while (
                        (line =
                                 reader.readLine())
                                != null
                ) {

                    builder.append(line);
                }

                reader.close();

                String response =
                        builder.toString();

                android.util.Log.d(
                        "VIDEO_LIST",
                        "SERVER RESPONSE: "
                                + response
                );

                // The reply must be a bare JSON array. An object or an HTML page throws
                // JSONException.
                JSONArray jsonArray =
                        new JSONArray(response);

                android.util.Log.d(
                        "VIDEO_LIST",
                        "NUMBER OF VIDEOS: "
                                + jsonArray.length()
                );

                List<JSONObject> loadedItems =
                        new ArrayList<>();

                for (
                        int i = 0;
                        i < jsonArray.length();
                        i++
                ) {

                    JSONObject item =
                            jsonArray.getJSONObject(i);

                    android.util.Log.d(
                            "VIDEO_LIST",
                            "ITEM "
                                    + i
                                    + ": "
                                    + item.toString()
                    );

                    loadedItems.add(item);
                }

                // Inside these lambdas "this" is the activity, because a lambda has no this of its
                // own, so Toast.makeText(this, ...) gets a valid context.
                runOnUiThread(() -> {

                    playlistItems.clear();

                    playlistItems.addAll(
                            loadedItems
                    );

                    setupVideoList();

                    currentIndex = 0;

                    // With an empty list nothing plays, and the previous video keeps running.
                    if (
                            !playlistItems.isEmpty()
                    ) {

                        playVideoAtCurrentIndex();

                    } else {

                        Toast.makeText(
                                this,
                                "No videos found",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                });

            } catch (Exception error) {

                // On failure playlistItems is left unchanged and a toast is shown.
                android.util.Log.e(
                        "VIDEO_LIST",
                        "Failed to load video list",
                        error
                );

                runOnUiThread(() ->

                        Toast.makeText(

                                this,

                                "File load Completed",

                                Toast.LENGTH_LONG

                        ).show()
                );
            }
        });
    }

    private void openCommentPanel() {

        // Refuses to open without a video id, so the panel never opens for an unknown video.
        // Loading the comments starts together with the slide.
        if (commentPanelOpen) {
            return;
        }

        if (
                currentVideoTid == null

                        ||

                        currentVideoTid.trim().isEmpty()
        ) {

            Toast.makeText(
                    this,
                    "Video ID not available",
                    Toast.LENGTH_SHORT
            ).show();

            Log.e(
                    "COMMENTS",
                    "Cannot open comments: currentVideoTid is EMPTY"
            );

            return;
        }

        Log.d(
                "COMMENTS",
                "Opening comments for TID = "
                        + currentVideoTid
        );

        commentPanelOpen = true;

        commentPanel.animate()

                .translationX(0f)

                .setDuration(300)

                .start();

        loadComments(
                currentVideoTid
        );
    }

    private void closeCommentPanel() {

        // Slides out by the panel's own width. The flag pairs with openCommentPanel's guard.
        if (!commentPanelOpen) {
            return;
        }

        commentPanelOpen = false;

        commentPanel.animate()

                .translationX(

                        commentPanel.getWidth()
                )

                .setDuration(300)

                .start();
    }

    private void loadComments(
            String tid
    ) {

        // Checks and trims tid on the calling thread. That must be the UI thread, because this
        // branch may show a toast.
        if (
                tid == null
                        ||
                        tid.trim().isEmpty()
        ) {

            Log.e(
                    "COMMENTS",
                    "Cannot load comments: TID is EMPTY"
            );

            Toast.makeText(
                    this,
                    "Video ID not available",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        tid = tid.trim();

        Log.d(
                "COMMENTS",
                "========================================"
        );

        Log.d(
                "COMMENTS",
                "LOADING COMMENTS"
        );

        Log.d(
                "COMMENTS",
                "CURRENT TID = "
                        + tid
        );

        // The lambda can only capture effectively final locals, and tid is reassigned above, so
        // its trimmed value is copied into finalTid.
        String finalTid = tid;

        networkExecutor.execute(() -> {

            HttpURLConnection connection = null;

            try {

                String encodedTid =

                        URLEncoder.encode(
                                finalTid,
                                "UTF-8"
                        );

                String requestUrl =

                        "https://media-host.example/loadmessage.php?tid="

                                +

                                encodedTid;

                Log.d(
                        "COMMENTS",
                        "REQUEST URL = "
                                + requestUrl
                );

                URL url =
                        new URL(requestUrl);

                connection =
                        (HttpURLConnection)
                                url.openConnection();

                connection.setRequestMethod("GET");

                connection.setConnectTimeout(
                        15000
                );

                connection.setReadTimeout(
                        15000
                );

                // Accept only states the format the client wants. The reply is still checked by
                // its first character below.
                connection.setRequestProperty(
                        "Accept",
                        "application/json"
                );

                int responseCode =
                        connection.getResponseCode();

                Log.d(
                        "COMMENTS",
                        "HTTP CODE = "
                                + responseCode
                );

                InputStream inputStream;

                if (
                        responseCode >= 200
                                &&
                                responseCode < 300
                ) {

                    inputStream =
                            connection.getInputStream();

                } else {

                    inputStream =
                            connection.getErrorStream();
                }

                // A null stream, meaning no body on an error status, becomes an exception, so the
                // catch shows one toast for every failure.
                if (inputStream == null) {

                    throw new Exception(
                            "Server returned empty response"
                    );
                }

                BufferedReader reader =
                        new BufferedReader(
                                new InputStreamReader(
                                        inputStream,
                                        StandardCharsets.UTF_8
                                )
                        );

                StringBuilder builder =
                        new StringBuilder();

                String line;

                while (
                        (line = reader.readLine())
                                != null
                ) {

                    builder.append(line);
                }

                reader.close();

                String response =
                        builder.toString().trim();

                Log.d(
                        "COMMENTS",
                        "RAW SERVER RESPONSE = "
                                + response
                );

                // A non-2xx status is rejected only after the body is read, so the exception
                // message carries the server's error text.
                if (
                        responseCode < 200
                                ||
                                responseCode >= 300
                ) {

                    throw new Exception(
                            "HTTP "
                                    + responseCode
                                    + ": "
                                    + response
                    );
                }

                if (response.isEmpty()) {

                    throw new Exception(
                            "Server returned empty JSON"
                    );
                }

                JSONArray commentsArray;

                // Two reply shapes are accepted: a bare array, or an object whose comments array
                // is used. In the object form success defaults to true, so {"comments":[...]}
                // without a success key passes, {"success":false,"message":"x"} fails with x, and
                // a missing comments key gives an empty list.
                if (
                        response.startsWith("[")
                ) {

                    Log.d(
                            "COMMENTS",
                            "SERVER RETURNED JSON ARRAY"
                    );

                    commentsArray =
                            new JSONArray(response);

                } else {

                    Log.d(
                            "COMMENTS",
                            "SERVER RETURNED JSON OBJECT"
                    );

                    JSONObject jsonObject =
                            new JSONObject(response);

                    boolean success =
                            jsonObject.optBoolean(
                                    "success",
                                    true
                            );

                    if (!success) {

                        throw new Exception(
                                jsonObject.optString(
                                        "message",
                                        "Server returned success=false"
                                )
                        );
                    }

                    commentsArray =
                            jsonObject.optJSONArray(
                                    "comments"
                            );

                    if (commentsArray == null) {

                        commentsArray =
                                new JSONArray();
                    }
                }

                Log.d(
                        "COMMENTS",
                        "COMMENTS COUNT = "
                                + commentsArray.length()
                );

                // Logs each comment before the UI step. Here getJSONObject throws if an element is
                // not an object.
                for (
                        int i = 0;
                        i < commentsArray.length();
                        i++
                ) {

                    Log.d(
                            "COMMENTS",
                            "COMMENT["
                                    + i
                                    + "] = "
                                    + commentsArray
                                    .getJSONObject(i)
                                    .toString()
                    );
                }

                JSONArray finalCommentsArray =
                        commentsArray;

                // The adapter is touched only on the UI thread, as RecyclerView requires.
                runOnUiThread(() ->

                        setupCommentsAdapter(
                                finalCommentsArray
                        )
                );

            } catch (Exception error) {

                Log.e(
                        "COMMENTS",
                        "FAILED TO LOAD COMMENTS",
                        error
                );

                // The toast shows the exception message, for example "HTTP 500: ..." or the JSON
                // parser's error text.
                runOnUiThread(() ->

                        Toast.makeText(
                                this,
                                "Unable to load comments: "
                                        + error.getMessage(),
                                Toast.LENGTH_LONG
                        ).show()
                );

            } finally {

                if (connection != null) {

                    connection.disconnect();
                }
            }
        });
    }

    private void setupCommentsAdapter(
            JSONArray comments
    ) {

        try {

            Log.d(
                    "COMMENTS",
                    "========================================"
            );

            Log.d(
                    "COMMENTS",
                    "SETTING UP COMMENT RECYCLER"
            );

            // commentList is cleared first, so a null array leaves it empty, and the method
            // returns before reaching the adapter.
            commentList.clear();

            if (comments == null) {

                Log.d(
                        "COMMENTS",
                        "Comments JSONArray is NULL"
                );

                return;
            }

            for (
                    int i = 0;
                    i < comments.length();
                    i++
            ) {

                JSONObject jsonObject =
                        comments.getJSONObject(i);

                String id =
                        jsonObject.optString(
                                "id",
                                ""
                        );

                // Each field has a fallback key for another server shape: name or username (else
                // "Anonymous"), message or comment, created_at or date. The fallback is used only
                // when the first key is absent.
                String name =
                        jsonObject.optString(
                                "name",
                                jsonObject.optString(
                                        "username",
                                        "Anonymous"
                                )
                        );

                String message =
                        jsonObject.optString(
                                "message",
                                jsonObject.optString(
                                        "comment",
                                        ""
                                )
                        );

                String date =
                        jsonObject.optString(
                                "created_at",
                                jsonObject.optString(
                                        "date",
                                        ""
                                )
                        );

                Log.d(
                        "COMMENTS",
                        "ADDING COMMENT:"
                );

                Log.d(
                        "COMMENTS",
                        "ID = "
                                + id
                );

                Log.d(
                        "COMMENTS",
                        "NAME = "
                                + name
                );

                Log.d(
                        "COMMENTS",
                        "MESSAGE = "
                                + message
                );

                Log.d(
                        "COMMENTS",
                        "DATE = "
                                + date
                );

                CommentModel comment =
                        new CommentModel(
                                id,
                                name,
                                message,
                                date
                        );

                commentList.add(comment);
            }

            Log.d(
                    "COMMENTS",
                    "TOTAL MODELS = "
                            + commentList.size()
            );

            // The first call builds the adapter around commentList. Later calls hand the same list
            // to updateComments.
            if (commentAdapter == null) {

                commentAdapter =
                        new CommentAdapter(
                                this,
                                commentList
                        );

                recyclerComments.setAdapter(
                        commentAdapter
                );

            } else {

                commentAdapter.updateComments(
                        commentList
                );
            }

            recyclerComments.setVisibility(
                    View.VISIBLE
            );

            // An empty list just stays empty. There is no placeholder view in this code.
            if (commentList.isEmpty()) {

                Log.d(
                        "COMMENTS",
                        "NO COMMENTS FOR TID = "
                                + currentVideoTid
                );

            } else {

                recyclerComments.scrollToPosition(
                        0
                );
            }

        } catch (JSONException error) {

            // A non-object element ends the loop here, before the adapter step.
            Log.e(
                    "COMMENTS",
                    "JSON ERROR WHILE DISPLAYING COMMENTS",
                    error
            );
        }
    }

    // ==========================================
    // chann selected to play list
    // ==========================================

    private void loadVideoList(String tvChannelId) {
        // Fetches the channel's list for the side panel, replaces playlistItems and the list
        // adapter, and clears the search box. Unlike loadTVChannel, it does not change the playing
        // video or currentIndex.
        networkExecutor.execute(() -> {

            HttpURLConnection connection = null;

            try {
                String cleanTvChannelId = tvChannelId == null
                        ? ""
                        : tvChannelId.trim();

                // A blank id is thrown as an exception, so the user sees it in the catch's toast.
                if (cleanTvChannelId.isEmpty()) {
                    throw new Exception("TV channel ID is empty");
                }
                String requestUrl =
                        "https://media-host.example/play5.php?tvchannel="
                                + URLEncoder.encode(
                                cleanTvChannelId,
                                "UTF-8"
                        );

                Log.d(
                        "TV_CHANNEL",
                        "CHANNEL ID SENT = " + cleanTvChannelId
                );

                Log.d(
                        "TV_CHANNEL",
                        "PLAY5 REQUEST = " + requestUrl
                );

                URL url = new URL(requestUrl);

                connection =
                        (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Accept", "application/json");

                int responseCode = connection.getResponseCode();

                Log.d(
                        "VIDEO_LIST",
                        "HTTP = " + responseCode
                );

                InputStream inputStream;

                // Same body rule as the other requests: the error stream on non-2xx, and an
                // exception when there is no stream at all.
                if (responseCode >= 200 && responseCode < 300) {
                    inputStream = connection.getInputStream();
                } else {
                    inputStream = connection.getErrorStream();
                }

                if (inputStream == null) {
                    throw new Exception("Empty server response");
                }

                BufferedReader reader =
                        new BufferedReader(
                                new InputStreamReader(
                                        inputStream,
                                        StandardCharsets.UTF_8
                                )
                        );

                StringBuilder builder = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                reader.close();

                String response = builder.toString().trim();

                Log.d(
                        "VIDEO_LIST",
                        "PLAY5 RESPONSE = " + response
                );

                // The status is checked after reading, so the server's error body ends up in the
                // toast.
                if (responseCode < 200 || responseCode >= 300) {
                    throw new Exception("HTTP " + responseCode + ": " + response);
                }

                if (response.isEmpty()) {
                    throw new Exception("Empty response from play5.php");
                }

                // This endpoint must answer with an object whose success is true and whose videos
                // is an array, for example {"success":true,"tvchannel":"7","videos":[...]}.
                // success defaults to false here, so a reply without it fails with its error text
                // or a generic message.
                JSONObject root = new JSONObject(response);

                if (!root.optBoolean("success", false)) {
                    throw new Exception(
                            root.optString(
                                    "error",
                                    "play5.php failed"
                            )
                    );
                }

                // The channel id in the reply is only logged. It is not compared against the id
                // that was sent.
                String returnedTvChannel =
                        root.optString("tvchannel", "");

                Log.d(
                        "TV_CHANNEL",
                        "CHANNEL SENT = " + cleanTvChannelId
                );

                Log.d(
                        "TV_CHANNEL",
                        "CHANNEL RETURNED = " + returnedTvChannel
                );

                JSONArray videosArray =
                        root.optJSONArray("videos");

                if (videosArray == null) {
                    throw new Exception("play5.php did not return videos");
                }

                List<JSONObject> loadedItems = new ArrayList<>();

                for (int i = 0; i < videosArray.length(); i++) {
                    JSONObject item =
                            videosArray.getJSONObject(i);

                    loadedItems.add(item);

                    Log.d(
                            "VIDEO_LIST",
                            "VIDEO "
                                    + i
                                    + " ID = "
                                    + item.optString("id", "")
                    );
                }

                // Clearing the search text fires the TextWatcher, which refilters with an empty
                // query. setupVideoList then installs the adapter bound to playlistItems itself.
                runOnUiThread(() -> {

                    playlistItems.clear();
                    playlistItems.addAll(loadedItems);

                    if (edtVideoSearch != null) {
                        edtVideoSearch.setText("");
                    }

                    setupVideoList();

                    Log.d(
                            "VIDEO_LIST",
                            "LOADED VIDEOS = " + playlistItems.size()
                    );
                });

            } catch (Exception error) {

                Log.e(
                        "VIDEO_LIST",
                        "FAILED TO LOAD PLAY5.PHP",
                        error
                );

                runOnUiThread(() ->
                        Toast.makeText(
                                FullscreenVideoActivity.this,
                                "Unable to load video list: " + error.getMessage(),
                                Toast.LENGTH_LONG
                        ).show()
                );

            } finally {

                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    private void openVideoList() {
        // Slides the list panel in over 300 ms. The flag makes repeat opens no-ops.
        if (videoListOpen) {
            return;
        }
        videoListOpen = true;

        videoListPanel.animate()
                .translationX(0f)
                .setDuration(300)
                .start();
    }

    private void closeVideoList() {

        // Slides the panel out by its own width. This runs safely when the panel is already
        // closed, because of the flag.
        if (!videoListOpen) {
            return;
        }
        videoListOpen = false;

        videoListPanel.animate()
                .translationX(
                        videoListPanel.getWidth()
                )
                .setDuration(300)
                .start();
    }

    // ==========================================
    // show and display video content
    // ==========================================

    private void selectVideoFromPlay5(JSONObject clickedVideo) {

        // Handles a tap in the video list. It finds the tapped entry in playlistItems by id (or
        // tid), makes it current, and plays it from its own video_url, or, when it has none, asks
        // the server for that id through loadSelectedVideoFromPlay3y.
        if (clickedVideo == null) {

            Toast.makeText(

                    this,

                    "Selected video is invalid",

                    Toast.LENGTH_SHORT

            ).show();

            return;
        }

        // The tapped item's id falls back to tid, the same rule used everywhere ids are read.
        String clickedVideoId =
                clickedVideo.optString(
                        "id",
                        ""
                ).trim();

        if (clickedVideoId.isEmpty()) {
            clickedVideoId =
                    clickedVideo.optString(
                            "tid",
                            ""
                    ).trim();
        }

        if (clickedVideoId.isEmpty()) {

            Toast.makeText(

                    this,

                    "Selected video ID is missing",

                    Toast.LENGTH_SHORT

            ).show();

            return;
        }

        // The first playlist entry with an equal id wins. A result of -1 means no such entry, and
        // then nothing changes apart from a toast.
        int foundIndex = -1;

        for (
                int i = 0;
                i < playlistItems.size();
                i++
        ) {

            JSONObject item =
                    playlistItems.get(i);

            String itemId =
                    item.optString(
                            "id",
                            ""
                    ).trim();

            if (itemId.isEmpty()) {
                itemId =
                        item.optString(
                                "tid",
                                ""
                        ).trim();
            }

            if (
                    clickedVideoId.equals(
                            itemId
                    )
            ) {

                foundIndex = i;

                break;
            }
        }

        if (foundIndex == -1) {

            Log.e(
                    "VIDEO_SELECTION",
                    "Clicked video ID "
                            + clickedVideoId
                            + " was not found in playlistItems"
            );

            Toast.makeText(

                    this,

                    "Selected video is not in the playlist",

                    Toast.LENGTH_SHORT

            ).show();

            return;
        }

        // The index and id are set before playback starts, so Previous/Next and comments already
        // refer to the tapped video.
        currentIndex = foundIndex;
        currentVideoTid = clickedVideoId;

        Log.d(

                "VIDEO_SELECTION",

                "======================================"

        );

        Log.d(

                "VIDEO_SELECTION",

                "CLICKED VIDEO ID = "

                        +

                        clickedVideoId

        );

        Log.d(

                "VIDEO_SELECTION",

                "CLICKED VIDEO INDEX = "

                        +

                        currentIndex

        );

        Log.d(

                "VIDEO_SELECTION",

                "CURRENT INDEX = "

                        +

                        currentIndex

        );

        Log.d(

                "VIDEO_SELECTION",

                "CURRENT VIDEO TID = "

                        +

                        currentVideoTid

        );

        // Both adapter callbacks already call closeVideoList. Its guard makes this second call a
        // no-op.
        closeVideoList();

        loadingOverlay.setVisibility(
                View.VISIBLE
        );

        // An entry that carries its own video_url plays without another request.
        String directUrl =
                clickedVideo.optString(
                        "video_url",
                        ""
                ).trim();

        if (!directUrl.isEmpty()) {

            Log.d(

                    "VIDEO_SELECTION",

                    "PLAYING CLICKED VIDEO DIRECTLY"

            );

            playSelectedServerVideo(
                    clickedVideo
            );

            return;
        }

        String currentChannel =
                currentTvChannelId == null
                        ? ""
                        : currentTvChannelId.trim();

        // Without a URL, the server is asked for this id within the current channel.
        loadSelectedVideoFromPlay3y(
                clickedVideoId,
                currentChannel
        );
    }

    private void loadSelectedVideoFromPlay3y(

            String tid,

            String tvChannelId

    ) {

        // Asks the server for tid and plays the entry whose id (or tid) equals it exactly, not
        // just the first element of the reply.
        if (

                tid == null

                        ||

                        tid.trim().isEmpty()

        ) {

            Toast.makeText(

                    this,

                    "Video ID is missing",

                    Toast.LENGTH_SHORT

            ).show();

            return;
        }

        tid = tid.trim();

        tvChannelId =

                tvChannelId == null

                        ?

                        ""

                        :

                        tvChannelId.trim();

        // Effectively final copies for the worker lambda.
        String finalTid = tid;

        String finalChannel =
                tvChannelId;

        loadingOverlay.setVisibility(

                View.VISIBLE

        );

        // The overlay is already visible here. The catch hides it again on failure.
        networkExecutor.execute(() -> {

            HttpURLConnection connection =
                    null;

            try {

                String requestUrl =

                        "https://media-host.example/play3y.php?tid="

                                +

                                URLEncoder.encode(

                                        finalTid,

                                        "UTF-8"

                                )

                                +

                                "&tvchannel="

                                +

                                URLEncoder.encode(

                                        finalChannel,

                                        "UTF-8"

                                );

                Log.d(

                        "PLAYBACK",

                        "======================================"

                );

                Log.d(

                        "PLAYBACK",

                        "VIDEO ID = "

                                +

                                finalTid

                );

                Log.d(

                        "PLAYBACK",

                        "TV CHANNEL = "

                                +

                                finalChannel

                );

                Log.d(

                        "PLAYBACK",

                        "REQUEST = "

                                +

                                requestUrl

                );

                URL url =

                        new URL(

                                requestUrl

                        );

                connection =

                        (HttpURLConnection)
                                url.openConnection();

                connection.setRequestMethod(

                        "GET"

                );

                connection.setConnectTimeout(

                        15000

                );

                connection.setReadTimeout(

                        15000

                );

                connection.setRequestProperty(

                        "Accept",

                        "application/json"

                );

                int responseCode =
                        connection.getResponseCode();

                Log.d(

                        "PLAYBACK",

                        "HTTP CODE = "

                                +

                                responseCode

                );

                InputStream inputStream;

                if (

                        responseCode >= 200

                                &&

                                responseCode < 300

                ) {

                    inputStream =
                            connection.getInputStream();

                } else {

                    inputStream =
                            connection.getErrorStream();

                }

                if (

                        inputStream == null

                ) {

                    throw new Exception(

                            "Empty server response"

                    );

                }

                BufferedReader reader =

                        new BufferedReader(

                                new InputStreamReader(

                                        inputStream,

                                        StandardCharsets.UTF_8

                                )

                        );

                StringBuilder builder =

                        new StringBuilder();

                String line;

                while (

                        (

                                line =

                                        reader.readLine()

                        )

                                !=

                                null

                ) {

                    builder.append(

                            line

                    );

                }

                reader.close();

                String responseText =

                        builder

                                .toString()

                                .trim();

                Log.d(

                        "PLAYBACK",

                        "PLAY3Y RESPONSE = "

                                +

                                responseText

                );

                if (

                        responseCode < 200

                                ||

                                responseCode >= 300

                ) {

                    throw new Exception(

                            "HTTP "

                                    +

                                    responseCode

                                    +

                                    ": "

                                    +

                                    responseText

                    );

                }

                if (

                        responseText.isEmpty()

                ) {

                    throw new Exception(

                            "play3y.php returned empty response"

                    );

                }

                // The reply must be a bare array. An object reply throws JSONException and reaches
                // the catch.
                JSONArray videosArray =

                        new JSONArray(

                                responseText

                        );

                if (

                        videosArray.length() == 0

                ) {

                    throw new Exception(

                            "No video returned for ID "

                                    +

                                    finalTid

                    );

                }

                JSONObject selectedVideo =
                        null;

                // An exact id match is required. A reply that lacks the id fails with a message
                // naming it.
                for (

                        int i = 0;

                        i < videosArray.length();

                        i++

                ) {

                    JSONObject item =

                            videosArray.getJSONObject(

                                    i

                            );

                    String itemId =

                            item.optString(

                                    "id",

                                    ""

                            ).trim();

                    if (

                            itemId.isEmpty()

                    ) {

                        itemId =

                                item.optString(

                                        "tid",

                                        ""

                                ).trim();

                    }

                    Log.d(

                            "VIDEO_SELECT",

                            "RETURNED ITEM ID = "

                                    +

                                    itemId

                    );

                    if (

                            finalTid.equals(

                                    itemId

                            )

                    ) {

                        selectedVideo =
                                item;

                        break;

                    }
                }

                if (

                        selectedVideo == null

                ) {

                    throw new Exception(

                            "Video ID "

                                    +

                                    finalTid

                                    +

                                    " was not found in play3y response"

                    );

                }

                Log.d(

                        "VIDEO_SELECT",

                        "EXACT VIDEO SELECTED = "

                                +

                                selectedVideo.toString()

                );

                // A match without video_url also fails, rather than reaching
                // playSelectedServerVideo with an empty URL.
                String videoUrl =

                        selectedVideo.optString(

                                "video_url",

                                ""

                        ).trim();

                if (

                        videoUrl.isEmpty()

                ) {

                    throw new Exception(

                            "Selected video has no video_url"

                    );

                }

                JSONObject finalVideo =
                        selectedVideo;

                // currentVideoTid is set on the UI thread just before playback, so comments follow
                // the newly selected video.
                runOnUiThread(() -> {

                    currentVideoTid =
                            finalTid;

                    playSelectedServerVideo(

                            finalVideo

                    );

                });

            } catch (Exception error) {

                Log.e(

                        "PLAYBACK",

                        "FAILED TO LOAD SELECTED VIDEO",

                        error

                );

                // Failure hides the overlay and shows the exception text. The video that was
                // playing keeps playing.
                runOnUiThread(() -> {

                    loadingOverlay.setVisibility(

                            View.GONE

                    );

                    Toast.makeText(

                            this,

                            "Unable to play selected video: "

                                    +

                                    error.getMessage(),

                            Toast.LENGTH_LONG

                    ).show();

                });

            } finally {

                if (

                        connection != null

                ) {

                    connection.disconnect();

                }

            }

        });

    }

    private void filterVideoList(String query) {
        // Does nothing until a list adapter exists, so typing before the first list load has no
        // effect.
        if (videoListAdapter == null) {
            return;
        }

        // A case-insensitive substring match over several fields joined with spaces. Locale.ROOT
        // keeps lowercasing independent of the device language. For example, the query "News"
        // matches the title "Evening news".
        String search = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);

        List<JSONObject> filteredItems = new ArrayList<>();

        if (search.isEmpty()) {
            filteredItems.addAll(playlistItems);
        } else {

            for (JSONObject item : playlistItems) {

                if (item == null) {
                    continue;
                }
                // optString gives "" for missing keys, so an entry may carry any subset of these
                // fields. Null elements are skipped above.
                String searchableText =
                        (
                                item.optString("title", "")
                                        + " "
                                        + item.optString("name", "")
                                        + " "
                                        + item.optString("description", "")
                                        + " "
                                        + item.optString("channel_name", "")
                                        + " "
                                        + item.optString("filename", "")
                                        + " "
                                        + item.optString("id", "")
                                        + " "
                                        + item.optString("tid", "")
                        ).toLowerCase(Locale.ROOT);
                if (searchableText.contains(search)) {
                    filteredItems.add(item);
                }
            }
        }
        Log.d(
                "VIDEO_SEARCH",
                "QUERY = " + search
                        + " | RESULTS = " + filteredItems.size()
                        + " / " + playlistItems.size()
        );
        // A new adapter over the filtered copy. Taps go through selectVideoFromPlay5, which looks
        // the video up again in the full playlistItems.
        videoListAdapter = new VideoListAdapter(
                filteredItems,
                video -> {
                    Log.d(
                            "VIDEO_SELECTION",
                            "CLICKED SEARCH RESULT = " + video.toString()
                    );
                    closeVideoList();
                    selectVideoFromPlay5(video);
                }
        );
        recyclerVideoList.setAdapter(videoListAdapter);

        // The "no results" toast appears only for a non-empty query. An empty query simply shows
        // the whole list.
        if (filteredItems.isEmpty() && !search.isEmpty()) {
            Toast.makeText(
                    this,
                    "No videos found for: " + query,
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    private void setupVideoList() {
        // The adapter is bound to playlistItems itself, not to a copy.
        videoListAdapter = new VideoListAdapter(
                playlistItems,
                video -> {
                    Log.d(
                            "VIDEO_SELECTION",
                            "CLICKED VIDEO = " + video.toString()
                    );
                    closeVideoList();
                    selectVideoFromPlay5(video);
                }
        );

        recyclerVideoList.setAdapter(videoListAdapter);
    }

    private void selectVideoByTid(
            String tid,
            String tvChannelId
    ) {
        // Plays a video by id: it asks the server for that id and plays the reply's first element,
        // whatever that element's id is.
        closeVideoList();

        loadingOverlay.setVisibility(View.VISIBLE);

        // The overlay was shown first, so a missing id hides it again before the toast.
        if (tid == null || tid.trim().isEmpty()) {
            loadingOverlay.setVisibility(View.GONE);
            Toast.makeText(
                    this,
                    "Video ID is missing",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }
        tid = tid.trim();
        // currentVideoTid is set before the request and set again on success.
        currentVideoTid = tid;

        tvChannelId = tvChannelId == null
                ? ""
                : tvChannelId.trim();

        Log.d("VIDEO_SELECT", "CLICKED VIDEO ID = " + tid);
        Log.d("VIDEO_SELECT", "CURRENT VIDEO TID = " + currentVideoTid);
        Log.d("VIDEO_SELECT", "TV CHANNEL ID = " + tvChannelId);
        String finalTid = tid;
        String finalTvChannelId = tvChannelId;

        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;

            try {
                String requestUrl =
                        "https://media-host.example/play3y.php?tid="
                                + URLEncoder.encode(finalTid, "UTF-8")
                                + "&tvchannel="
                                + URLEncoder.encode(finalTvChannelId, "UTF-8");

                Log.d("VIDEO_SELECT", "FINAL REQUEST URL = " + requestUrl);
                URL url = new URL(requestUrl);

                connection =
                        (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Accept", "application/json");
                InputStream inputStream;
                int responseCode = connection.getResponseCode();

                if (responseCode >= 200 && responseCode < 300) {
                    inputStream = connection.getInputStream();
                } else {
                    inputStream = connection.getErrorStream();
                }

                if (inputStream == null) {
                    throw new Exception("Server returned empty response");
                }

                BufferedReader reader =
                        new BufferedReader(
                                new InputStreamReader(
                                        inputStream,
                                        StandardCharsets.UTF_8
                                )
                        );

                StringBuilder builder = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                reader.close();

                String response = builder.toString().trim();

                Log.d("VIDEO_SELECT", "SERVER RESPONSE = " + response);
                // Here the empty-body check comes before the status check. Both failures reach the
                // catch.
                if (response.isEmpty()) {
                    throw new Exception("Server returned empty JSON");
                }

                if (responseCode < 200 || responseCode >= 300) {
                    throw new Exception("HTTP " + responseCode + ": " + response);
                }

                JSONArray jsonArray = new JSONArray(response);

                if (jsonArray.length() == 0) {
                    throw new Exception("No video returned for tid = " + finalTid);
                }

                // Takes the first element without comparing ids, unlike
                // loadSelectedVideoFromPlay3y.
                JSONObject selectedVideo = jsonArray.getJSONObject(0);
                Log.d("VIDEO_SELECT", "SELECTED VIDEO = " + selectedVideo.toString());
                runOnUiThread(() -> {
                    currentVideoTid = finalTid;
                    Log.d("VIDEO_SELECT", "FINAL CURRENT VIDEO TID = " + currentVideoTid);
                    playSelectedServerVideo(selectedVideo);
                });
            } catch (Exception error) {

                Log.e("VIDEO_SELECT", "FAILED TO LOAD SELECTED VIDEO", error);

                runOnUiThread(() -> {
                    loadingOverlay.setVisibility(View.GONE);
                    Toast.makeText(
                            this,
                            "Unable to load selected video: " + error.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });

            } finally {

                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    private void playSelectedServerVideo(
            JSONObject video
    ) {
        // The single dispatcher for most play paths. It sets the channel and description text and
        // picks a surface by URL: YouTube is tested first, then file extensions, then Facebook
        // hosts, and anything else opens as a web page. For example, a facebook.com link ending in
        // .mp4 goes to the VideoView, because the extension test comes before the Facebook test.
        String videoUrl =
                video.optString(
                        "video_url",
                        ""
                ).trim();

        String channelName =
                video.optString(
                        "channel_name",
                        "Unknown Channel"
                );

        String description =
                video.optString(
                        "description",
                        ""
                );

        // An empty URL shows a toast and leaves currentVideoTid and the captions as they were.
        if (
                videoUrl.isEmpty()
        ) {
            loadingOverlay.setVisibility(
                    View.GONE
            );
            Toast.makeText(
                    this,
                    "Video URL not found",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }
        txtChannel.setText(
                channelName
        );
        txtDescription.setText(
                description
        );
        // The overlay stays up until the chosen surface reports that it is prepared, playing or
        // loaded.
        loadingOverlay.setVisibility(
                View.VISIBLE
        );
        if (
                isYoutubeUrl(
                        videoUrl
                )
        ) {
            playYoutubeVideoUrl(
                    videoUrl
            );
            return;
        }
        if (
                isDirectVideoUrl(videoUrl)
        ) {
            playDirectVideoUrl(videoUrl);
            return;
        }
        if (
                isFacebookUrl(videoUrl)
        ) {
            playFacebookUrl(videoUrl);
            return;
        }
        playWebViewUrl(videoUrl);
    }

    private void playFacebookUrl(
            String facebookUrl
    ) {
        // Shows the page in the shared WebView with a fixed mobile browser user agent, cookies
        // including third-party ones, and media that can play without a gesture. It then keeps
        // injecting the unmute script.
        Log.d(
                "FACEBOOK_PLAYBACK",
                "OPENING FACEBOOK = " + facebookUrl
        );

        // stopPlayback can throw when the VideoView has no source yet. That case is ignored.
        try {
            videoView.stopPlayback();
        } catch (Exception ignored) {
        }

        videoView.setVisibility(
                View.GONE
        );
        youtubePlayerView.setVisibility(
                View.GONE
        );
        webView.setVisibility(
                View.VISIBLE
        );
        // On each touch-down the unmute script runs at once and again after 100 ms and 500 ms, to
        // catch players that start just after the tap. Returning false lets the WebView still
        // handle the touch.
        webView.setOnTouchListener(
                (v, event) -> {
                    if (
                            event.getAction()
                                    ==
                                    MotionEvent.ACTION_DOWN
                    ) {
                        Log.d(
                                "FACEBOOK_AUDIO",
                                "USER TOUCHED FACEBOOK VIDEO - UNMUTING"
                        );
                        forceFacebookVideosUnmuted(
                                webView
                        );
                        webView.postDelayed(
                                () -> forceFacebookVideosUnmuted(
                                        webView
                                ),
                                100
                        );
                        webView.postDelayed(
                                () -> forceFacebookVideosUnmuted(
                                        webView
                                ),
                                500
                        );
                    }
                    return false;
                }
        );
        loadingOverlay.setVisibility(
                View.VISIBLE
        );
        webViewOverlay.setVisibility(
                View.VISIBLE
        );

        WebSettings webSettings =

                webView.getSettings();
        // These settings match setupFullscreenWebView. They are repeated here because this path
        // also changes the user agent and the background.
        webSettings.setJavaScriptEnabled(
                true
        );
        webSettings.setDomStorageEnabled(
                true
        );
        webSettings.setDatabaseEnabled(
                true
        );
        webSettings.setMediaPlaybackRequiresUserGesture(
                false
        );
        webSettings.setJavaScriptCanOpenWindowsAutomatically(
                true
        );
        webSettings.setAllowFileAccess(
                false
        );
        webSettings.setAllowContentAccess(
                false
        );
        webSettings.setLoadWithOverviewMode(
                true
        );
        webSettings.setUseWideViewPort(
                true
        );
        webSettings.setSupportZoom(
                false
        );
        webSettings.setBuiltInZoomControls(
                false
        );
        webSettings.setDisplayZoomControls(
                false
        );
        // The WebView identifies itself as mobile Chrome on Android 13 instead of using its
        // default user agent string.
        webSettings.setUserAgentString(
                "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 "
                        +
                        "(KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
        );
        // Compatibility mode lets an HTTPS page load some HTTP subresources, such as images and
        // media.
        webSettings.setMixedContentMode(
                WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        );
        webView.setLayerType(
                View.LAYER_TYPE_HARDWARE,
                null
        );
        webView.setBackgroundColor(
                Color.WHITE
        );
        CookieManager cookieManager =

                CookieManager.getInstance();

        cookieManager.setAcceptCookie(
                true
        );
        // Third-party cookies are off by default for a WebView, so this turns them on for this
        // view only.
        cookieManager.setAcceptThirdPartyCookies(
                webView,
                true
        );
        webView.setWebViewClient(
                new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(
                            WebView view,
                            String url
                    ) {

                        if (url == null || url.trim().isEmpty()) {
                            return true;
                        }
                        Log.d("WEBVIEW_NAV", "URL = " + url);
                        String lowerUrl = url.toLowerCase(Locale.US);
                        if (
                                lowerUrl.startsWith("http://")
                                        ||
                                        lowerUrl.startsWith("https://")
                        ) {
                            view.loadUrl(url);
                            return true;
                        }
                        if (
                                lowerUrl.startsWith("fb://")
                                        ||
                                        lowerUrl.startsWith("fbauth2://")
                                        ||
                                        lowerUrl.startsWith("fb-messenger://")
                                        ||
                                        lowerUrl.startsWith("intent://")
                                        ||
                                        lowerUrl.startsWith("market://")
                                        ||
                                        lowerUrl.startsWith("mailto:")
                                        ||
                                        lowerUrl.startsWith("tel:")
                                        ||
                                        lowerUrl.startsWith("whatsapp:")
                                        ||
                                        lowerUrl.startsWith("vnd.youtube:")
                                        ||
                                        lowerUrl.startsWith("youtube:")
                        ) {
                            Log.d("WEBVIEW_NAV", "Ignoring unsupported scheme: " + url);
                            return true;
                        }
                        Log.d("WEBVIEW_NAV", "Blocked unknown scheme: " + url);
                        return true;
                    }

                    @Override
                    public void onPageStarted(
                            WebView view,
                            String url,
                            Bitmap favicon
                    ) {

                        super.onPageStarted(
                                view,
                                url,
                                favicon
                        );
                        Log.d(
                                "FACEBOOK_PLAYBACK",
                                "PAGE STARTED = " + url
                        );

                        // The overlay covers every navigation inside the page, not only the first
                        // load.
                        loadingOverlay.setVisibility(
                                View.VISIBLE
                        );
                    }

                    @Override
                    public void onPageFinished(
                            WebView view,
                            String url
                    ) {

                        super.onPageFinished(
                                view,
                                url
                        );
                        Log.d(
                                "FACEBOOK_PLAYBACK",
                                "PAGE FINISHED = " + url
                        );

                        // 2.5 s after a page finishes, the unmute script runs, and then, if the
                        // activity is still alive, the overlay is hidden.
                        new Handler(
                                Looper.getMainLooper()
                        ).postDelayed(
                                () -> {

                                    forceFacebookVideosUnmuted(
                                            view
                                    );

                                    if (
                                            isFinishing()
                                                    ||
                                                    isDestroyed()
                                    ) {
                                        return;
                                    }

                                    loadingOverlay.setVisibility(
                                            View.GONE
                                    );

                                    webView.setVisibility(
                                            View.VISIBLE
                                    );
                                },
                                2500
                        );
                    }

                    @Override
                    public void onReceivedError(
                            WebView view,
                            WebResourceRequest request,
                            WebResourceError error
                    ) {
                        super.onReceivedError(
                                view,
                                request,
                                error
                        );

                        Log.e(
                                "FACEBOOK_PLAYBACK",
                                "ERROR = "
                                        + error.getDescription()
                        );

                        // A failed resource only hides the overlay. Nothing else plays in its
                        // place.
                        loadingOverlay.setVisibility(
                                View.GONE
                        );
                    }
                }
        );

        webView.setWebChromeClient(
                new WebChromeClient() {

                    @Override
                    public void onProgressChanged(
                            WebView view,
                            int newProgress
                    ) {

                        super.onProgressChanged(
                                view,
                                newProgress
                        );
                        Log.d(
                                "FACEBOOK_PROGRESS",
                                "PROGRESS = "
                                        + newProgress
                        );
                    }
                }
        );

        // Stops any page still loading before the new URL starts.
        webView.stopLoading();

        webView.loadUrl(
                facebookUrl
        );
    }

    private void playDirectVideoUrl(
            String videoUrl
    ) {
        // Plays a media file or stream URL in the VideoView and hides the web and YouTube
        // surfaces. It installs its own prepared, completion and error listeners, which replace
        // the ones set in onCreate.
        if (
                videoUrl == null
                        ||
                        videoUrl.trim().isEmpty()
        ) {
            Log.e(
                    "DIRECT_VIDEO",
                    "VIDEO URL IS EMPTY"
            );

            if (
                    loadingOverlay != null
            ) {
                loadingOverlay.setVisibility(
                        View.GONE
                );
            }

            return;
        }
        videoUrl =
                videoUrl.trim();

        Log.d(
                "DIRECT_VIDEO",
                "========================================"
        );

        Log.d(
                "DIRECT_VIDEO",
                "PLAYING DIRECT VIDEO = "
                        +
                        videoUrl
        );

        // The null checks let this method run even when it is called before every view has been
        // found.
        if (
                webView != null
        ) {
            webView.stopLoading();
            webView.setVisibility(
                    View.GONE
            );
        }

        if (
                webViewOverlay != null
        ) {
            webViewOverlay.setVisibility(
                    View.GONE
            );
        }

        if (
                youtubePlayerView != null
        ) {
            youtubePlayerView.setVisibility(
                    View.GONE
            );
        }

        videoView.setVisibility(
                View.VISIBLE
        );
        if (
                loadingOverlay != null
        ) {
            loadingOverlay.setVisibility(
                    View.VISIBLE
            );
        }
        // stopPlayback releases the previous MediaPlayer before setVideoURI opens the new source.
        // Preparation runs asynchronously and ends in the prepared listener.
        try {
            videoView.stopPlayback();
            videoView.setVideoURI(
                    Uri.parse(videoUrl)
            );
            // Unlike the other prepared listeners, this one does not call
            // applyHardwareAspectRatio, so the VideoView keeps its current layout size.
            videoView.setOnPreparedListener(
                    player -> {
                        Log.d(
                                "DIRECT_VIDEO",
                                "VIDEO PREPARED"
                        );
                        try {
                            player.setLooping(
                                    false
                            );
                            player.setVolume(
                                    1f,
                                    1f
                            );
                        } catch (Exception error) {
                            Log.e(
                                    "DIRECT_VIDEO",
                                    "PLAYER CONFIGURATION ERROR",
                                    error
                            );
                        }

                        if (
                                loadingOverlay != null
                        ) {
                            loadingOverlay.setVisibility(
                                    View.GONE
                            );
                        }

                        videoView.setVisibility(
                                View.VISIBLE
                        );

                        try {
                            videoView.start();
                        } catch (Exception error) {
                            Log.e(
                                    "DIRECT_VIDEO",
                                    "VIDEO START ERROR",
                                    error
                            );
                        }
                    }
            );
            // Completion shows the overlay and asks the server for the entry after
            // currentVideoTid. With no id, it hides the overlay again and playback stays stopped.
            videoView.setOnCompletionListener(
                    completedPlayer -> {
                        Log.d(
                                "DIRECT_VIDEO",
                                "VIDEO FINISHED"
                        );
                        if (
                                loadingOverlay != null
                        ) {
                            loadingOverlay.setVisibility(
                                    View.VISIBLE
                            );
                        }
                        if (
                                currentVideoTid == null
                                        ||
                                        currentVideoTid.trim().isEmpty()
                        ) {
                            Log.e(
                                    "DIRECT_VIDEO",
                                    "currentVideoTid IS EMPTY"
                            );
                            if (loadingOverlay != null) {
                                loadingOverlay.setVisibility(
                                        View.GONE
                                );
                            }
                            return;
                        }
                        refreshPlaylistAndPlayNext(
                                currentVideoTid
                        );
                    }
            );
            // Errors are reported and consumed by returning true. The VideoView then shows no
            // dialog of its own, and completion does not follow.
            videoView.setOnErrorListener(
                    (mediaPlayer, what, extra) -> {
                        Log.e(
                                "DIRECT_VIDEO",
                                "VIDEO ERROR:"
                                        +
                                        " what="
                                        +
                                        what
                                        +
                                        " extra="
                                        +
                                        extra
                        );

                        if (
                                loadingOverlay != null
                        ) {
                            loadingOverlay.setVisibility(
                                    View.GONE
                            );
                        }

                        Toast.makeText(
                                FullscreenVideoActivity.this,
                                "Unable to play video",
                                Toast.LENGTH_SHORT
                        ).show();

                        return true;
                    }
            );

        } catch (Exception error) {
            // setVideoURI or Uri.parse failures land here. The overlay hides and a toast appears.
            Log.e(
                    "DIRECT_VIDEO",
                    "FAILED TO LOAD DIRECT VIDEO",
                    error
            );
            if (
                    loadingOverlay != null
            ) {
                loadingOverlay.setVisibility(
                        View.GONE
                );
            }
            Toast.makeText(
                    FullscreenVideoActivity.this,
                    "Unable to load video",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    private boolean isFacebookUrl(
            String url
    ) {
        // A lowercased substring check. facebook.com already covers m.facebook.com, and fb.watch
        // covers the short links. Null or blank is false.
        if (
                url == null
                        ||
                        url.trim().isEmpty()
        ) {
            return false;
        }
        String cleanUrl =
                url.trim()
                        .toLowerCase(Locale.US);
        return
                cleanUrl.contains("facebook.com")
                        ||
                        cleanUrl.contains("fb.watch")
                        ||
                        cleanUrl.contains("m.facebook.com");
    }

    private void playWebViewUrl(String url) {
        // Generic web page path with the same WebView settings as the Facebook path. The user
        // agent is not set here, so the WebView keeps whichever one it had last.
        if (
                url == null
                        ||
                        url.trim().isEmpty()
        ) {
            Log.e(
                    "WEBVIEW_PLAYBACK",
                    "URL IS EMPTY"
            );

            loadingOverlay.setVisibility(
                    View.GONE
            );
            return;
        }
        url = url.trim();

        Log.d(
                "WEBVIEW_PLAYBACK",
                "========================================"
        );

        Log.d(
                "WEBVIEW_PLAYBACK",
                "OPENING WEBSITE = " + url
        );
        try {
            videoView.stopPlayback();
        } catch (Exception ignored) {
        }
        videoView.setVisibility(
                View.GONE
        );
        youtubePlayerView.setVisibility(
                View.GONE
        );
        webView.setVisibility(
                View.VISIBLE
        );
        webViewOverlay.setVisibility(
                View.VISIBLE
        );
        loadingOverlay.setVisibility(
                View.VISIBLE
        );
        WebSettings webSettings =
                webView.getSettings();
        webSettings.setJavaScriptEnabled(
                true
        );
        webSettings.setDomStorageEnabled(
                true
        );
        webSettings.setDatabaseEnabled(
                true
        );
        webSettings.setMediaPlaybackRequiresUserGesture(
                false
        );
        webSettings.setJavaScriptCanOpenWindowsAutomatically(
                true
        );
        webSettings.setAllowFileAccess(
                false
        );
        webSettings.setAllowContentAccess(
                false
        );
        webSettings.setLoadWithOverviewMode(
                true
        );
        webSettings.setUseWideViewPort(
                true
        );
        webSettings.setSupportZoom(
                false
        );
        webSettings.setBuiltInZoomControls(
                false
        );
        webSettings.setDisplayZoomControls(
                false
        );
        webSettings.setMixedContentMode(
                WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        );
        webView.setLayerType(
                View.LAYER_TYPE_HARDWARE,
                null
        );
        // A black background for general pages, where the Facebook path uses white.
        webView.setBackgroundColor(
                Color.BLACK
        );
        // Returning false lets the WebView handle every navigation itself, inside this view.
        webView.setWebViewClient(
                new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(
                            WebView view,
                            String url
                    ) {
                        Log.d(
                                "WEBVIEW_NAV",
                                "NAVIGATION = " + url
                        );
                        return false;
                    }

                    @Override
                    public void onPageStarted(
                            WebView view,
                            String url,
                            android.graphics.Bitmap favicon
                    ) {
                        super.onPageStarted(
                                view,
                                url,
                                favicon
                        );

                        Log.d(
                                "WEBVIEW_PLAYBACK",
                                "PAGE STARTED = " + url
                        );

                        loadingOverlay.setVisibility(
                                View.VISIBLE
                        );
                    }

                    @Override
                    public void onPageFinished(
                            WebView view,
                            String url
                    ) {
                        super.onPageFinished(
                                view,
                                url
                        );

                        Log.d(
                                "WEBVIEW_PLAYBACK",
                                "PAGE FINISHED = " + url
                        );

                        // 1.2 s after a page finishes, and only while the activity is alive, the
                        // unmute script runs twice, once on each side of hiding the overlay.
                        new Handler(
                                Looper.getMainLooper()
                        ).postDelayed(
                                () -> {
                                    if (
                                            isFinishing()
                                                    ||
                                                    isDestroyed()
                                    ) {
                                        return;
                                    }
                                    forceFacebookVideosUnmuted(
                                            webView
                                    );
                                    loadingOverlay.setVisibility(
                                            View.GONE
                                    );
                                    forceFacebookVideosUnmuted(
                                            webView
                                    );

                                    webView.setVisibility(
                                            View.VISIBLE
                                    );
                                },
                                1200
                        );
                    }

                    @Override
                    public void onReceivedError(
                            WebView view,
                            WebResourceRequest request,
                            WebResourceError error
                    ) {
                        super.onReceivedError(
                                view,
                                request,
                                error
                        );

                        Log.e(
                                "WEBVIEW_PLAYBACK",
                                "WEBVIEW ERROR = "
                                        +
                                        error.getDescription()
                        );

                        loadingOverlay.setVisibility(
                                View.GONE
                        );
                    }
                }
        );

        webView.setWebChromeClient(
                new WebChromeClient() {

                    @Override
                    public void onProgressChanged(
                            WebView view,
                            int newProgress
                    ) {
                        super.onProgressChanged(
                                view,
                                newProgress
                        );

                        Log.d(
                                "WEBVIEW_PROGRESS",
                                "PROGRESS = " + newProgress
                        );
                    }
                }
        );
        // Any earlier load is stopped first, so its callbacks do not cover the new page.
        webView.stopLoading();
        webView.loadUrl(url);
    }

    private boolean isDirectVideoUrl(
            String videoUrl
    ) {
        // Decides by the file extension of the part before the first "?", so a query string does
        // not hide it. For example, /media/clip.MP4?token=1 lowercases to /media/clip.mp4 and
        // matches, while /watch?f=a.mp4 gives /watch and does not match.
        if (videoUrl == null) {
            return false;
        }
        String lowerUrl = videoUrl.toLowerCase(Locale.US);

        String cleanPath = lowerUrl.split("\\?")[0];

        return cleanPath.endsWith(".mp4")
                || cleanPath.endsWith(".m3u8")
                || cleanPath.endsWith(".webm")
                || cleanPath.endsWith(".3gp")
                || cleanPath.endsWith(".mkv")
                || cleanPath.endsWith(".mov")
                || cleanPath.endsWith(".ts")
                || cleanPath.endsWith(".m4v");
    }

    private void playYoutubeVideoUrl(
            String youtubeUrl
    ) {
        // Switches to the YouTube surface and loads the id, or queues it in pendingVideoId until
        // onReady. The overlay stays up until the player reports PLAYING.
        videoView.stopPlayback();
        videoView.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        youtubePlayerView.setVisibility(View.VISIBLE);
        String videoId = extractYoutubeId(youtubeUrl);

        // An id that cannot be extracted hides the overlay, and the YouTube surface is left
        // showing.
        if (videoId.isEmpty()) {
            loadingOverlay.setVisibility(View.GONE);

            Toast.makeText(
                    this,
                    "Invalid YouTube URL",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }
        if (
                isYoutubeReady
                        &&
                        globalYouTubePlayer != null
        ) {
            // Progress values are reset so nothing from the previous video carries over.
            youtubeEndingTriggered = false;
            youtubeDuration = 0f;
            youtubeCurrentSecond = 0f;
            globalYouTubePlayer.loadVideo(
                    videoId,
                    0f
            );
        } else {
            pendingVideoId = videoId;
        }
    }

    private void playVideoAtCurrentIndex() {
        // Plays playlistItems[currentIndex]. It updates currentVideoTid, the comment title, the
        // captions and the live controls, then plays direct files and YouTube here and hands other
        // URLs to playSelectedServerVideo. An index out of range returns silently.
        if (playlistItems.isEmpty()) {
            return;
        }
        if (
                currentIndex < 0
                        ||
                        currentIndex >= playlistItems.size()
        ) {
            return;
        }
        JSONObject currentVideo =
                playlistItems.get(
                        currentIndex
                );
        // Ids follow the usual rule: id, else tid.
        currentVideoTid =
                currentVideo.optString(
                        "id",
                        ""
                ).trim();
        if (
                currentVideoTid.isEmpty()
        ) {
            currentVideoTid =
                    currentVideo.optString(
                            "tid",
                            ""
                    ).trim();
        }
        String videoUrl =
                currentVideo.optString(
                        "video_url",
                        ""
                ).trim();
        String channelName =
                currentVideo.optString(
                        "channel_name",
                        "Unknown Channel"
                );

        String description =
                currentVideo.optString(
                        "description",
                        ""
                );
        // The title falls back to name and then to description. An empty result shows "Comments"
        // as the panel heading.
        String videoTitle =
                currentVideo.optString(
                        "title",
                        ""
                ).trim();

        if (
                videoTitle.isEmpty()
        ) {
            videoTitle =
                    currentVideo.optString(
                            "name",
                            ""
                    ).trim();
        }

        if (
                videoTitle.isEmpty()
        ) {
            videoTitle =
                    description;
        }
        if (
                txtCommentVideoTitle != null
        ) {
            txtCommentVideoTitle.setText(
                    videoTitle.isEmpty()
                            ? "Comments"
                            : videoTitle
            );
        }
        android.util.Log.d(
                "CURRENT_VIDEO",
                "Current TID = "
                        + currentVideoTid
                        + " | Title = "
                        + videoTitle
        );
        txtChannel.setText(
                channelName
        );
        txtDescription.setText(
                description
        );
        // A liveshow of "1" or "true" (any case) marks a live stream and hides the seek and skip
        // buttons. A missing key defaults to "0", which means not live.
        String liveshow =

                currentVideo.optString(

                        "liveshow",

                        "0"

                );
        updateControlVisibility(

                "1".equals(

                        liveshow

                )

                        ||

                        "true".equalsIgnoreCase(

                                liveshow

                        )

        );
        loadingOverlay.setVisibility(
                View.VISIBLE
        );
        txtChannel.setText(channelName);
        txtDescription.setText(description);
        // Web pages (Facebook and others) cannot play in the VideoView: they take the WebView path.
        if (!isYoutubeUrl(videoUrl) && !isDirectVideoUrl(videoUrl)) {
            playSelectedServerVideo(currentVideo);
            return;
        }
        // Direct files and YouTube both hide the WebView before playing.
        webView.setVisibility(View.GONE);
        if (!isYoutubeUrl(videoUrl)) {
            youtubePlayerView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);

            try {
                videoView.stopPlayback();
                videoView.setVideoURI(Uri.parse(videoUrl));

                videoView.setOnPreparedListener(mediaPlayer -> {
                    mediaPlayer.setLooping(false);
                    mediaPlayer.setVolume(1f, 1f);

                    // When the file is prepared, the media stream is set to its maximum volume and
                    // the speakerphone is turned on, in normal audio mode, with audio focus
                    // requested without a listener.
                    AudioManager audioManager =
                            (AudioManager) getSystemService(AUDIO_SERVICE);

                    if (audioManager != null) {

                        audioManager.setMode(
                                AudioManager.MODE_NORMAL
                        );

                        audioManager.setSpeakerphoneOn(true);

                        audioManager.requestAudioFocus(
                                null,
                                AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN
                        );

                        // Flags 0 means the volume change shows no system volume UI.
                        audioManager.setStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                audioManager.getStreamMaxVolume(
                                        AudioManager.STREAM_MUSIC
                                ),
                                0
                        );
                    }

                    loadingOverlay.setVisibility(View.GONE);
                    applyHardwareAspectRatio(mediaPlayer, currentAspectRatioMode);
                    videoView.start();
                });
                // Completion plays the channel's next video.
                videoView.setOnCompletionListener(player -> {
                    Log.d("AUTO_NEXT", "NORMAL VIDEO ENDED -> refreshPlaylistAndPlayNext()");
                    refreshPlaylistAndPlayNext(currentVideoTid);
                });

                // Errors hide the overlay and skip through playNextVideo.
                videoView.setOnErrorListener((player, what, extra) -> {

                    loadingOverlay.setVisibility(View.GONE);

                    playNextVideo();

                    return true;

                });

            } catch (Exception error) {

                // A bad URI or a player that fails to set up also skips through playNextVideo.
                playNextVideo();

            }

            return;
        }
        // YouTube path: a playing VideoView is stopped, and the YouTube surface is shown instead.
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        videoView.setVisibility(View.GONE);
        youtubePlayerView.setVisibility(View.VISIBLE);
        String youtubeId = extractYoutubeId(videoUrl);
        // While the player is not ready, the id waits for onReady and the overlay stays up.
        if (!isYoutubeReady || globalYouTubePlayer == null) {
            pendingVideoId = youtubeId;
            return;
        }
        // On this path the overlay hides before the load, rather than waiting for PLAYING.
        loadingOverlay.setVisibility(View.GONE);

        try {

            globalYouTubePlayer.loadVideo(youtubeId, 0f);
            youtubeEndingTriggered = false;
            youtubeDuration = 0f;
            youtubeCurrentSecond = 0f;

        } catch (Exception error) {

            playNextVideo();
        }
    }

    private void showChannelLogo(
            ChannelModel channel
    ) {

        // Loads the channel's image into the logo view. A channel without an image leaves the
        // current logo in place.
        if (channel == null) {
            return;
        }
        String imageName =
                channel.getImage();

        Log.d(

                "CHANNEL_LOGO",

                "CHANNEL = "

                        + channel.getName()

                        + " | IMAGE = "

                        + imageName

        );

        if (
                imageName == null
                        ||
                        imageName.trim().isEmpty()
        ) {

            Log.e(

                    "CHANNEL_LOGO",

                    "NO LOGO IMAGE FOR CHANNEL = "

                            + channel.getName()

            );

            return;
        }
        // Relative image paths are made absolute first.
        String logoUrl =
                buildChannelImageUrl(
                        imageName
                );

        Log.d(

                "CHANNEL_LOGO",

                "FINAL URL = "

                        + logoUrl

        );
        // The pm drawable shows while the image loads and also replaces an image that fails to
        // load.
        Glide.with(this)

                .load(logoUrl)

                .placeholder(
                        R.drawable.pm
                )

                .error(
                        R.drawable.pm
                )

                .into(
                        imgPmLogo
                );
    }

    private String buildChannelImageUrl(
            String imageName
    ) {
        // Turns a stored image value into an absolute URL. A full http(s) URL passes through, and
        // anything else is appended to the media host root with one leading slash removed. For
        // example, "logos/a.png" and "/logos/a.png" give the same URL, and a blank value gives "".
        if (
                imageName == null
                        ||
                        imageName.trim().isEmpty()
        ) {
            return "";
        }
        imageName = imageName.trim();
        if (
                imageName.startsWith("http://")
                        ||
                        imageName.startsWith("https://")
        ) {
            return imageName;
        }
        if (
                imageName.startsWith("/")
        ) {
            imageName = imageName.substring(1);

            return
                    "https://media-host.example/"
                            + imageName;
        }

        return
                "https://media-host.example/"
                        + imageName;
    }

    private void playNextVideo() {

        // Restarts the current channel: loadTVChannel reloads its list and plays entry 0. Without
        // a channel id it only logs and nothing more plays.
        String selectedChannelId =
                currentTvChannelId == null
                        ? ""
                        : currentTvChannelId.trim();

        if (
                selectedChannelId.isEmpty()
        ) {

            Log.e(

                    "AUTO_NEXT",

                    "VIDEO FINISHED BUT CURRENT TV CHANNEL ID IS EMPTY"

            );

            return;
        }

        Log.d(

                "AUTO_NEXT",

                "========================================"

        );

        Log.d(

                "AUTO_NEXT",

                "VIDEO FINISHED -> loadTVChannel()"

        );

        Log.d(

                "AUTO_NEXT",

                "CHANNEL ID = "

                        +

                        selectedChannelId

        );

        loadTVChannel(

                "",

                selectedChannelId

        );
    }

    private void loadNextVideoFromPlay3y(

            String previousTid,

            String tvChannelId

    ) {

        // Auto-advance. It fetches the channel list for the finished id with caching disabled,
        // plays the first entry whose non-empty id differs from that id, and keeps currentIndex in
        // step. If no such entry exists or the request fails, it retries through playNextVideo
        // after 1.5 s.
        String finishedTid =

                previousTid == null

                        ?

                        ""

                        :

                        previousTid.trim();

        String selectedChannelId =

                tvChannelId == null

                        ?

                        ""

                        :

                        tvChannelId.trim();

        networkExecutor.execute(() -> {

            HttpURLConnection connection =
                    null;

            try {

                // The refresh parameter carries the current time in milliseconds, so every request
                // URL is different.
                String requestUrl =

                        "https://media-host.example/play3y.php"

                                +

                                "?tid="

                                +

                                URLEncoder.encode(

                                        finishedTid,

                                        "UTF-8"

                                )

                                +

                                "&tvchannel="

                                +

                                URLEncoder.encode(

                                        selectedChannelId,

                                        "UTF-8"

                                )

                                +

                                "&refresh="

                                +

                                System.currentTimeMillis();

                Log.d(

                        "PLAYBACK",

                        "========================================"

                );

                Log.d(

                        "PLAYBACK",

                        "CURRENT VIDEO FINISHED"

                );

                Log.d(

                        "PLAYBACK",

                        "CURRENT TID = "

                                +

                                finishedTid

                );

                Log.d(

                        "PLAYBACK",

                        "REFRESHING PLAY3Y LIST"

                );

                Log.d(

                        "PLAYBACK",

                        "REQUEST = "

                                +

                                requestUrl

                );

                // The overlay is shown from the worker through runOnUiThread, because views are
                // touched only on the main thread.
                runOnUiThread(() ->

                        loadingOverlay.setVisibility(

                                View.VISIBLE

                        )

                );

                URL url =

                        new URL(

                                requestUrl

                        );

                connection =

                        (HttpURLConnection)

                                url.openConnection();

                connection.setRequestMethod(

                        "GET"

                );

                connection.setConnectTimeout(

                        15000

                );

                connection.setReadTimeout(

                        15000

                );

                // Client-side caching is turned off, and the request headers ask every cache on
                // the way not to answer from storage.
                connection.setUseCaches(

                        false

                );

                connection.setDefaultUseCaches(

                        false

                );

                connection.setRequestProperty(

                        "Cache-Control",

                        "no-cache, no-store, must-revalidate"

                );

                connection.setRequestProperty(

                        "Pragma",

                        "no-cache"

                );

                connection.setRequestProperty(

                        "Expires",

                        "0"

                );

                connection.setRequestProperty(

                        "Accept",

                        "application/json"

                );

                int responseCode =

                        connection.getResponseCode();

                InputStream inputStream;

                if (

                        responseCode >= 200

                                &&

                                responseCode < 300

                ) {

                    inputStream =

                            connection.getInputStream();

                } else {

                    inputStream =

                            connection.getErrorStream();

                }

                if (

                        inputStream == null

                ) {

                    throw new Exception(

                            "Empty response from play3y.php"

                    );

                }

                BufferedReader reader =

                        new BufferedReader(

                                new InputStreamReader(

                                        inputStream,

                                        StandardCharsets.UTF_8

                                )

                        );

                StringBuilder builder =

                        new StringBuilder();

                String line;

                while (

                        (

                                line =

                                        reader.readLine()

                        )

                                !=

                                null

                ) {

                    builder.append(

                            line

                    );

                }

                reader.close();

                String responseText =

                        builder

                                .toString()

                                .trim();

                Log.d(

                        "PLAYBACK",

                        "FRESH PLAY3Y RESPONSE = "

                                +

                                responseText

                );

                if (

                        responseCode < 200

                                ||

                                responseCode >= 300

                ) {

                    // A non-2xx status fails without the body text in the message.
                    throw new Exception(

                            "HTTP "

                                    +

                                    responseCode

                    );

                }

                JSONArray videosArray =
                        null;

                // Accepts a bare array, or an object that holds videos or data. success defaults
                // to true, so an object without it passes, and an empty or missing list fails
                // below.
                if (

                        responseText.startsWith(

                                "["

                        )

                ) {

                    videosArray =

                            new JSONArray(

                                    responseText

                            );

                } else {

                    JSONObject object =

                            new JSONObject(

                                    responseText

                            );

                    boolean success =

                            object.optBoolean(

                                    "success",

                                    true

                            );

                    if (

                            !success

                    ) {

                        throw new Exception(

                                object.optString(

                                        "message",

                                        "play3y failed"

                                )

                        );

                    }

                    videosArray =

                            object.optJSONArray(

                                    "videos"

                            );

                    if (

                            videosArray == null

                    ) {

                        videosArray =

                                object.optJSONArray(

                                        "data"

                                );

                    }
                }

                if (

                        videosArray == null

                                ||

                                videosArray.length() == 0

                ) {

                    throw new Exception(

                            "play3y returned no videos"

                    );

                }

                Log.d(

                        "PLAYBACK",

                        "FRESH LIST SIZE = "

                                +

                                videosArray.length()

                );

                // Picks the first entry whose id, or tid when id is empty, differs from the
                // finished video. The server answers from the finished video on, so list
                // [B, C, A] with B finished gives C.
                JSONObject nextVideo =
                        null;

                String nextTid =
                        "";

                for (

                        int i = 0;

                        i < videosArray.length();

                        i++

                ) {

                    JSONObject item =

                            videosArray.getJSONObject(

                                    i

                            );

                    String id =

                            item.optString(

                                    "id",

                                    ""

                            ).trim();

                    if (

                            id.isEmpty()

                    ) {

                        id =

                                item.optString(

                                        "tid",

                                        ""

                                ).trim();

                    }

                    Log.d(

                            "PLAYBACK",

                            "PLAY3Y ITEM ["

                                    +

                                    i

                                    +

                                    "] ID = "

                                    +

                                    id

                    );

                    if (

                            id.equals(

                                    finishedTid

                            )

                    ) {

                        Log.d(

                                "PLAYBACK",

                                "IGNORING CURRENT VIDEO = "

                                        +

                                        id

                        );

                        continue;

                    }

                    // An entry with neither id nor tid is skipped, because it could not become
                    // currentVideoTid.
                    if (

                            id.isEmpty()

                    ) {

                        continue;

                    }

                    nextVideo =
                            item;

                    nextTid =
                            id;

                    break;

                }

                if (

                        nextVideo == null

                ) {

                    Log.w(

                            "PLAYBACK",

                            "NO NEW VIDEO FOUND IN CURRENT PLAY3Y LIST"

                    );

                    // When no other entry exists, the channel reloads from its first entry after
                    // 1.5 s. The handler runs on the main looper, so playNextVideo runs on the UI
                    // thread.
                    new Handler(

                            Looper.getMainLooper()

                    ).postDelayed(
                            () -> {

                                isLoadingNextVideo =
                                        false;

                                playNextVideo();
                            },
                            1500
                    );

                    return;

                }

                String nextVideoUrl =

                        nextVideo.optString(

                                "video_url",

                                ""

                        ).trim();

                // A chosen entry without a URL goes to the catch and its delayed channel reload.
                if (

                        nextVideoUrl.isEmpty()

                ) {

                    throw new Exception(

                            "Next video has no video_url"

                    );

                }

                Log.d(

                        "PLAYBACK",

                        "========================================"

                );

                Log.d(

                        "PLAYBACK",

                        "NEXT VIDEO FOUND"

                );

                Log.d(

                        "PLAYBACK",

                        "OLD TID = "

                                +

                                finishedTid

                );

                Log.d(

                        "PLAYBACK",

                        "NEW TID = "

                                +

                                nextTid

                );

                Log.d(

                        "PLAYBACK",

                        "NEW URL = "

                                +

                                nextVideoUrl

                );

                String finalNextTid =

                        nextTid;

                JSONObject finalNextVideo =

                        nextVideo;

                runOnUiThread(() -> {

                    currentVideoTid =

                            finalNextTid;

                    // Previous/Next continue from the video that now plays.
                    for (int i = 0; i < playlistItems.size(); i++) {
                        // The loop does not break, so with duplicate ids the last match sets
                        // currentIndex. When nothing matches, currentIndex keeps its old value.
                        String itemId = playlistItems.get(i).optString("id", "").trim();
                        if (finalNextTid.equals(itemId.isEmpty()
                                ? playlistItems.get(i).optString("tid", "").trim() : itemId)) {
                            currentIndex = i;
                        }
                    }

                    Log.d(

                            "PLAYBACK",

                            "STARTING NEXT VIDEO = "

                                    +

                                    currentVideoTid

                    );

                    playSelectedServerVideo(

                            finalNextVideo

                    );

                });

            } catch (Exception error) {

                Log.e(

                        "PLAYBACK",

                        "FAILED TO REFRESH PLAY3Y",

                        error

                );

                // On failure the overlay stays visible, and after 1.5 s the channel reloads from
                // its first entry, with the two state fields cleared first.
                runOnUiThread(() ->

                        loadingOverlay.setVisibility(

                                View.VISIBLE

                        )

                );

                new Handler(

                        Looper.getMainLooper()

                ).postDelayed(
                        () -> {

                            lastCompletedVideoTid =
                                    "";

                            isLoadingNextVideo =
                                    false;

                            playNextVideo();
                        },
                        1500
                );

            } finally {

                if (

                        connection != null

                ) {

                    connection.disconnect();

                }

            }

        });

    }

    // ==========================================
    // PLAY SCROOLING ADVERT TICKER FROM DATABASE BY TV CHANNEL
    // ==========================================

    private void loadScrollingAdvert(String tvChannelId) {
        // Loads the ticker lines for a channel, then starts cycling them, or a single default line
        // when there are none.
        if (tvChannelId == null
                || tvChannelId.trim().isEmpty()) {

            Log.e(
                    "TICKER",
                    "Cannot load ticker: TV channel ID is empty"
            );

            return;
        }
        tvChannelId = tvChannelId.trim();
        Log.d(
                "TICKER",
                "========================================"
        );

        Log.d(
                "TICKER",
                "LOADING TICKER FOR CHANNEL = " + tvChannelId
        );
        // The trimmed id is captured, and later compared with currentTvChannelId to detect a
        // channel switch.
        String finalTvChannelId = tvChannelId;
        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;

            try {
                String requestUrl =
                        "https://media-host.example/scrollss.php?tvchannel="
                                + URLEncoder.encode(
                                finalTvChannelId,
                                "UTF-8"
                        );

                Log.d(
                        "TICKER",
                        "REQUEST URL = " + requestUrl
                );

                URL url = new URL(requestUrl);
                connection =
                        (HttpURLConnection)
                                url.openConnection();

                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty(
                        "Accept",
                        "application/json"
                );

                int responseCode =
                        connection.getResponseCode();

                Log.d(
                        "TICKER",
                        "HTTP CODE = " + responseCode
                );

                // A non-2xx status fails before reading, so no error body is read for the ticker.
                if (responseCode < 200
                        || responseCode >= 300) {

                    throw new Exception(
                            "HTTP " + responseCode
                    );
                }

                BufferedReader reader =
                        new BufferedReader(

                                new InputStreamReader(
                                        connection.getInputStream(),
                                        StandardCharsets.UTF_8
                                )
                        );

                StringBuilder builder = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {

                    builder.append(line);
                }

                reader.close();

                String responseText =
                        builder.toString().trim();

                Log.d(
                        "TICKER",
                        "SERVER RESPONSE = " + responseText
                );

                // Expects a bare array of objects with company and message. A missing key becomes
                // an empty string, so an entry can show an empty label or an empty text.
                JSONArray advertArray =
                        new JSONArray(responseText);

                List<String> validCompanies =
                        new ArrayList<>();

                List<String> validMessages =
                        new ArrayList<>();

                for (int i = 0; i < advertArray.length(); i++) {

                    JSONObject item =
                            advertArray.getJSONObject(i);

                    String company =
                            item.optString(
                                    "company",
                                    ""
                            );

                    String message =
                            item.optString(
                                    "message",
                                    ""
                            );

                    validCompanies.add(company);
                    validMessages.add(message);
                }

                runOnUiThread(() -> {
                    // A reply for a channel that is no longer current is dropped, so a slow reply
                    // for an earlier channel cannot overwrite the new channel's ticker.
                    if (!finalTvChannelId.equals(currentTvChannelId)) {
                        Log.d(
                                "TICKER",
                                "Ignoring old ticker request for "
                                        + finalTvChannelId
                                        + ", current channel is "
                                        + currentTvChannelId
                        );
                        return;
                    }
                    tickerCompanies.clear();
                    tickerMessages.clear();

                    tickerCompanies.addAll(
                            validCompanies
                    );

                    tickerMessages.addAll(
                            validMessages
                    );

                    // Cycling restarts at the first message of the new list.
                    currentTickerIndex = 0;

                    Log.d(
                            "TICKER",
                            "TICKER ITEMS = "
                                    + tickerMessages.size()
                    );

                    // An empty list shows a fixed default label and welcome line, scrolled once by
                    // showTickerFallback.
                    if (
                            !tickerMessages.isEmpty()
                    ) {
                        showTickerMessage(
                                0
                        );

                    } else {

                        txtPromotionLabel.setText(
                                "NORTHWIND TV"
                        );

                        txtTicker.setText(
                                "Welcome to Northwind Television"
                        );

                        showTickerFallback();
                    }
                });

            } catch (Exception error) {
                // Failures show the same default line, but only while the requested channel is
                // still current.
                Log.e(
                        "TICKER",
                        "FAILED TO LOAD TICKER",
                        error
                );
                runOnUiThread(() -> {
                    if (!finalTvChannelId.equals(currentTvChannelId)) {
                        return;
                    }
                    txtPromotionLabel.setText("NORTHWIND TV");
                    txtTicker.setText("Welcome to Northwind Television");
                    showTickerFallback();
                });

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    private void startTickerAnimation() {
        // Scrolls the ticker once its text is laid out, from the right edge of the screen until
        // the text is fully off the left, in 100 s per pass, repeating without end. The listener
        // removes itself on its first call. This animator is not stored in tickerAnimator.
        txtTicker.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        txtTicker.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        int screenWidth =
                                getResources().getDisplayMetrics().widthPixels;

                        float textWidth =
                                txtTicker.getPaint().measureText(
                                        txtTicker.getText().toString()
                                );
                        float startX =
                                screenWidth;

                        // When the text measures 0 px (empty), it still travels one screen width.
                        float endX =
                                textWidth > 0
                                        ? -textWidth
                                        : -screenWidth;

                        ObjectAnimator animator =
                                ObjectAnimator.ofFloat(
                                        txtTicker,
                                        "translationX",
                                        startX,
                                        endX
                                );

                        animator.setDuration(100000);
                        animator.setInterpolator(new LinearInterpolator());
                        animator.setRepeatCount(
                                ObjectAnimator.INFINITE
                        );
                        animator.start();
                    }
                }
        );
    }

    /**
     * Return from the payment screen (CLEAR_TOP | SINGLE_TOP): the channel is checked again and
     * loaded for the new intent.
     */
    @Override
    protected void onNewIntent(android.content.Intent intent) {
        // setIntent makes later getIntent calls, such as loadSelectedChannelLogo's
        // TV_CHANNEL_IMAGE lookup, read the new extras.
        super.onNewIntent(intent);
        setIntent(intent);
        String channelId = intent.getStringExtra("TV_CHANNEL_ID");
        if (channelId != null && !channelId.trim().isEmpty()) {
            // A channel from the panel's list goes the panel's way: its own look, panel closed.
            ChannelModel paidChannel = null;
            // There is no break, so the last matching channel wins. List ids are compared
            // untrimmed here, and without a match, null sends checkChannelAccess down its plain-id
            // path.
            for (ChannelModel channel : channelList) {
                if (channelId.trim().equals(channel.getId())) {
                    paidChannel = channel;
                }
            }
            checkChannelAccess(channelId.trim(), paidChannel);
        }
    }

    /**
     * Stops media, polling and the ticker and releases the YouTube player. Queued network tasks are
     * dropped, and a running one is interrupted.
     */
    @Override
    protected void onDestroy() {
        // setVideoURI(null) clears the source after stopPlayback, and the early-ending poll is
        // removed. Exceptions from a player in the middle of teardown are ignored.
        super.onDestroy();

        if (
                videoView != null
        ) {
            try {
                videoView.stopPlayback();
                videoView.setVideoURI(
                        null
                );
                if (
                        endRunnable != null
                ) {
                    endHandler.removeCallbacks(
                            endRunnable
                    );
                }
            } catch (Exception ignored) {
            }
        }
        if (
                youtubePlayerView != null
        ) {
            // Releases the embedded YouTube player held by the view.
            youtubePlayerView.release();
        }
        if (tickerAnimator != null) {
            tickerAnimator.cancel();
        }
        networkExecutor.shutdownNow();
        System.gc();
    }

    private void refreshPlaylistAndPlayNext(
            String finishedVideoId
    ) {
        // Entry point for auto-advance from the completion and error handlers. It checks and trims
        // the finished id, reads the channel, then hands both to loadNextVideoFromPlay3y. With an
        // empty id nothing plays next.
        if (
                finishedVideoId == null
                        ||
                        finishedVideoId.trim().isEmpty()
        ) {
            Log.e(
                    "AUTO_NEXT",
                    "Cannot refresh: finishedVideoId is EMPTY"
            );

            return;
        }
        finishedVideoId =
                finishedVideoId.trim();
        String channel =
                currentTvChannelId == null
                        ? ""
                        : currentTvChannelId.trim();

        String refreshUrl;

        try {

            // refreshUrl is built only for the log lines below. loadNextVideoFromPlay3y builds its
            // own URL with a newer timestamp.
            refreshUrl =
                    "https://media-host.example/play3y.php"
                            +
                            "?tid="
                            +
                            URLEncoder.encode(
                                    finishedVideoId,
                                    "UTF-8"
                            )
                            +
                            "&tvchannel="
                            +
                            URLEncoder.encode(
                                    channel,
                                    "UTF-8"
                            )
                            +
                            "&refresh="
                            +
                            System.currentTimeMillis();

        } catch (
                UnsupportedEncodingException error
        ) {
            // UnsupportedEncodingException cannot occur for UTF-8, which every Java platform must
            // support, so it is rethrown unchecked.
            throw new RuntimeException(error);
        }
        Log.d(
                "AUTO_NEXT",
                "========================================"
        );

        Log.d(
                "AUTO_NEXT",
                "VIDEO FINISHED = "
                        + finishedVideoId
        );

        Log.d(
                "AUTO_NEXT",
                "CHANNEL = "
                        + channel
        );

        Log.d(
                "AUTO_NEXT",
                "FRESH PLAY3Y URL = "
                        + refreshUrl
        );
        loadNextVideoFromPlay3y(finishedVideoId, channel);
    }

    private void playFreshVideoDirectly(
            JSONObject videoObject
    ) {
        // Plays a video object at once. YouTube ids go to the player or to pendingVideoId, and
        // other URLs go to the VideoView. Unlike playSelectedServerVideo, it never uses the
        // WebView and does not update the captions or currentVideoTid.
        if (
                videoObject == null
        ) {
            Log.e(
                    "AUTO_NEXT",
                    "Fresh video object is NULL"
            );
            return;
        }
        String videoUrl =
                videoObject.optString(
                        "video_url",
                        ""
                ).trim();

        String videoId =
                videoObject.optString(
                        "id",
                        ""
                ).trim();

        Log.d(
                "AUTO_NEXT",
                "========================================"
        );

        Log.d(
                "AUTO_NEXT",
                "PLAYING FRESH JSON VIDEO"
        );

        Log.d(
                "AUTO_NEXT",
                "TID = "
                        + videoId
        );

        Log.d(
                "AUTO_NEXT",
                "URL = "
                        + videoUrl
        );

        if (
                videoUrl.isEmpty()
        ) {
            Log.e(
                    "AUTO_NEXT",
                    "Fresh video URL is EMPTY"
            );

            loadingOverlay.setVisibility(
                    View.GONE
            );

            return;
        }
        // YouTube URLs need a non-empty extracted id. Otherwise the overlay hides and nothing
        // changes.
        if (
                isYoutubeUrl(videoUrl)
        ) {

            String youtubeId =
                    extractYoutubeId(videoUrl);

            Log.d(
                    "AUTO_NEXT",
                    "FRESH YOUTUBE ID = "
                            + youtubeId
            );

            if (
                    youtubeId.isEmpty()
            ) {
                Log.e(
                        "AUTO_NEXT",
                        "Could not extract YouTube ID"
                );

                loadingOverlay.setVisibility(
                        View.GONE
                );

                return;
            }

            videoView.stopPlayback();
            videoView.setVisibility(
                    View.GONE
            );
            youtubePlayerView.setVisibility(
                    View.VISIBLE
            );
            loadingOverlay.setVisibility(
                    View.VISIBLE
            );
            youtubeEndingTriggered = false;
            youtubeDuration = 0f;
            youtubeCurrentSecond = 0f;
            // A player that is not ready queues the id, and onReady plays it later.
            if (
                    globalYouTubePlayer != null
                            &&
                            isYoutubeReady
            ) {
                Log.d(
                        "AUTO_NEXT",
                        "LOADING FRESH YOUTUBE VIDEO = "
                                + youtubeId
                );
                globalYouTubePlayer.loadVideo(
                        youtubeId,
                        0f
                );
            } else {
                Log.e(
                        "AUTO_NEXT",
                        "YouTube player is NOT READY"
                );
                pendingVideoId =
                        youtubeId;
            }
            return;
        }
        // Every other URL goes to the VideoView, including page links that playSelectedServerVideo
        // would open in the WebView.
        youtubePlayerView.setVisibility(
                View.GONE
        );
        videoView.setVisibility(
                View.VISIBLE
        );

        loadingOverlay.setVisibility(
                View.VISIBLE
        );
        try {

            videoView.stopPlayback();

            videoView.setVideoURI(
                    Uri.parse(videoUrl)
            );
            videoView.setOnPreparedListener(
                    mediaPlayer -> {
                        mediaPlayer.setLooping(
                                false
                        );
                        mediaPlayer.setVolume(
                                1f,
                                1f
                        );
                        applyHardwareAspectRatio(
                                mediaPlayer,
                                currentAspectRatioMode
                        );

                        loadingOverlay.setVisibility(
                                View.GONE
                        );
                        videoView.start();
                    }
            );

            // Completion reloads the channel from its first entry. An error asks the server for
            // the entry after currentVideoTid.
            videoView.setOnCompletionListener(
                    completedPlayer -> {
                        Log.d(
                                "AUTO_NEXT",
                                "FRESH MP4 FINISHED -> loadTVChannel()"
                        );
                        loadTVChannel(
                                "",
                                currentTvChannelId
                        );
                    }
            );
            videoView.setOnErrorListener(
                    (
                            mediaPlayer,
                            what,
                            extra
                    ) -> {
                        Log.e(
                                "AUTO_NEXT",
                                "FRESH MP4 ERROR"
                        );
                        refreshPlaylistAndPlayNext(
                                currentVideoTid
                        );
                        return true;
                    }
            );

        } catch (Exception error) {
            Log.e(
                    "AUTO_NEXT",
                    "FAILED TO PLAY FRESH VIDEO",
                    error
            );
            loadingOverlay.setVisibility(
                    View.GONE
            );
        }
    }

    private void forceFacebookVideosUnmuted(
            WebView view
    ) {
        // Injects a script that unmutes and plays every video element, and clicks buttons whose
        // aria-label or title contains "unmute" or "sound on", or whose text is exactly "unmute".
        // The script runs once at once and then every 300 ms through a timer stored on
        // window.__appAudioTimer, so later injections into the same page do not start a second
        // timer. A new page gets a fresh window, and the timer starts again.
        if (view == null) {
            return;
        }

        // Every error is swallowed inside the script, including a rejected play() promise, so one
        // failing element does not stop the rest.
        String javascript =
                "(function() {"
                        +

                        "function forceAudio() {"
                        +

                        "    try {"
                        +

                        "        var videos ="
                        +
                        " document.querySelectorAll('video');"
                        +

                        "        for (var i = 0; i < videos.length; i++) {"
                        +

                        "            var v = videos[i];"
                        +

                        "            try {"
                        +

                        "                v.muted = false;"
                        +
                        " "
                        +
                        " v.defaultMuted = false;"
                        +
                        " "
                        +
                        " v.volume = 1.0;"
                        +
                        " "
                        +
                        " v.removeAttribute('muted');"
                        +
                        " "
                        +
                        " v.setAttribute('playsinline', '');"
                        +
                        " "
                        +
                        " if (v.paused) {"
                        +
                        " var p = v.play();"
                        +
                        " "
                        +
                        " if (p && p.catch) {"
                        +
                        " p.catch(function(e) {});"
                        +
                        " }"
                        +
                        " }"
                        +
                        " } catch(e) {}"
                        +
                        " }"
                        +
                        " "
                        +
                        " var buttons ="
                        +
                        " document.querySelectorAll("
                        +
                        " 'button,[role=\"button\"],[aria-label]'"
                        +
                        " );"
                        +
                        " "
                        +
                        " for (var j = 0; j < buttons.length; j++) {"
                        +
                        " var b = buttons[j];"
                        +
                        " "
                        +
                        " try {"
                        +
                        " var label = ("
                        +
                        " b.getAttribute('aria-label')"
                        +
                        " || ''"
                        +
                        " ).toLowerCase();"
                        +
                        " "
                        +
                        " var title = ("
                        +
                        " b.getAttribute('title')"
                        +
                        " || ''"
                        +
                        " ).toLowerCase();"
                        +
                        " "
                        +
                        " var text = ("
                        +
                        " b.innerText"
                        +
                        " || ''"
                        +
                        " ).toLowerCase();"
                        +
                        " "
                        +
                        " if ("
                        +
                        " label.indexOf('unmute') >= 0 ||"
                        +
                        " label.indexOf('sound on')"
                        +
                        ">= 0 ||"
                        +
                        " title.indexOf('unmute')"
                        +
                        ">= 0 ||"
                        +
                        " title.indexOf('sound on')"
                        +
                        ">= 0 ||"
                        +
                        " text === 'unmute'"
                        +
                        " ) {"
                        +
                        " b.click();"
                        +
                        " }"
                        +
                        " } catch(e) {}"
                        +
                        " }"
                        +
                        " } catch(e) {}"
                        +
                        "}"
                        +
                        "forceAudio();"
                        +
                        "if (!window.__appAudioTimer) {"
                        +
                        " window.__appAudioTimer ="
                        +
                        " setInterval("
                        +
                        " forceAudio,"
                        +
                        " 300"
                        +
                        " );"
                        +
                        "}"
                        +
                        "})();";

        // evaluateJavascript has to be called on the UI thread. The callback only logs.
        view.evaluateJavascript(

                javascript,

                result -> {

                    Log.d(
                            "FACEBOOK_AUDIO",
                            "Facebook audio command executed"
                    );
                }
        );
    }

    private void openFullscreenChannelPanel() {

        // Makes the panel visible, then after layout puts it one panel width to the right and
        // slides it in. The channel list is fetched again on every open.
        fullscreenChannelPanel.setVisibility(
                View.VISIBLE
        );

        fullscreenChannelPanel.post(() -> {

            fullscreenChannelPanel.setTranslationX(
                    fullscreenChannelPanel.getWidth()
            );

            fullscreenChannelPanel.animate()
                    .translationX(0f)
                    .setDuration(300)
                    .start();
        });

        loadFullscreenChannels();
    }

    private void loadFullscreenChannels() {
        // Loads every channel for the panel, replaces channelList, applies the playing channel's
        // look, and builds the panel adapter.
        networkExecutor.execute(() -> {

            HttpURLConnection connection =
                    null;

            try {

                String urlString =
                        "https://media-host.example/channels.php";

                URL url =
                        new URL(
                                urlString
                        );

                connection =
                        (HttpURLConnection)
                                url.openConnection();

                connection.setRequestMethod(
                        "GET"
                );

                connection.setConnectTimeout(
                        15000
                );

                connection.setReadTimeout(
                        15000
                );

                connection.setRequestProperty(
                        "Accept",
                        "application/json"
                );

                int responseCode =
                        connection.getResponseCode();
                InputStream inputStream;
                if (
                        responseCode >= 200
                                &&
                                responseCode < 300
                ) {

                    inputStream =
                            connection.getInputStream();
                } else {

                    inputStream =
                            connection.getErrorStream();
                }

                // With no body at all, one message covers the failure.
                if (
                        inputStream == null
                ) {

                    throw new Exception(
                            "Empty server response"
                    );
                }

                BufferedReader reader =
                        new BufferedReader(

                                new InputStreamReader(
                                        inputStream,
                                        StandardCharsets.UTF_8
                                )
                        );

                StringBuilder builder =
                        new StringBuilder();

                String line;

                while (
                        (line = reader.readLine())
                                !=
                                null
                ) {

                    builder.append(
                            line
                    );
                }

                reader.close();

                String response =
                        builder.toString().trim();

                Log.d(
                        "FULLSCREEN_CHANNELS",
                        response
                );

                // Expects an object with success true and a channels array. success defaults to
                // false here, and a missing channels array gives an empty list.
                JSONObject jsonObject =

                        new JSONObject(
                                response
                        );

                boolean success =
                        jsonObject.optBoolean(

                                "success",
                                false
                        );

                if (
                        !success
                ) {
                    throw new Exception(

                            jsonObject.optString(

                                    "message",
                                    "Unable to load channels"
                            )
                    );
                }

                JSONArray channels =

                        jsonObject.optJSONArray(

                                "channels"
                        );

                if (channels == null) {
                    channels = new JSONArray();
                }

                List<ChannelModel> loadedChannels =

                        new ArrayList<>();
                for (
                        int i = 0;
                        i < channels.length();
                        i++
                ) {

                    JSONObject item =

                            channels.getJSONObject(
                                    i
                            );

                    String id =

                            item.optString(

                                    "id",
                                    ""
                            );

                    String name =

                            item.optString(

                                    "name",
                                    ""
                            );

                    String image =

                            item.optString(

                                    "image",
                                    ""
                            );
                    // Missing colors get default color strings. applyChannelColors parses them
                    // later and falls back to its own colors on any parse error.
                    String color = item.optString(
                            "color",
                            "#151515"
                    );

                    String color2 = item.optString(
                            "color2",
                            "#010648"
                    );

                    String textcolor = item.optString(
                            "textcolor",
                            "#fff"
                    );
                    ChannelModel channel =

                            new ChannelModel(

                                    id,

                                    name,

                                    image,
                                    color,
                                    color2,
                                    textcolor
                            );

                    loadedChannels.add(
                            channel
                    );
                }

                // channelList is replaced and a new adapter is created on each load. Taps go to
                // playSelectedFullscreenChannel.
                runOnUiThread(() -> {

                    channelList.clear();

                    channelList.addAll(
                            loadedChannels
                    );

                    Log.d(
                            "FULLSCREEN_CHANNELS",
                            "CHANNEL COUNT = "
                                    + channelList.size()
                    );

                    // Reapplies colors and logo for the playing channel once the list is in. The
                    // playing id is trimmed but the list id is not.
                    String initialTvChannelId = currentTvChannelId;
                    if (initialTvChannelId != null && !initialTvChannelId.trim().isEmpty()) {
                        for (ChannelModel channel : channelList) {
                            if (initialTvChannelId.trim().equals(channel.getId())) {
                                applyChannelColors(channel);
                                showChannelLogo(channel);
                                Log.d("CHANNEL_COLOR", "Initial channel colors applied: " + channel.getName());
                                break;
                            }
                        }
                    }

                    channelAdapter =

                            new ChannelAdapter(

                                    channelList,

                                    channel -> {

                                        Log.d(
                                                "TV_CHANNEL",
                                                "CLICKED CHANNEL ID = " + channel.getId()
                                        );

                                        playSelectedFullscreenChannel(channel);

                                    }
                            );

                    recyclerFullscreenChannels.setAdapter(
                            channelAdapter
                    );
                });

            } catch (Exception error) {

                // Failure leaves channelList and the panel adapter as they were.
                Log.e(

                        "FULLSCREEN_CHANNELS",

                        "Unable to load channels",

                        error
                );
                runOnUiThread(() ->

                        Toast.makeText(

                                FullscreenVideoActivity.this,

                                "Unable to load TV channels",

                                Toast.LENGTH_SHORT

                        ).show()
                );

            } finally {

                if (
                        connection != null
                ) {

                    connection.disconnect();
                }
            }
        });
    }

    private void playSelectedFullscreenChannel(
            ChannelModel channel
    ) {

        // Rejects a channel without an id. Otherwise playback waits for the access check.
        if (
                channel == null
        ) {
            return;
        }

        String channelId =
                channel.getId();

        if (
                channelId == null
                        ||
                        channelId.trim().isEmpty()
        ) {

            Toast.makeText(

                    this,

                    "TV channel ID is missing",

                    Toast.LENGTH_SHORT

            ).show();

            return;
        }
        checkChannelAccess(
                channelId.trim(),
                channel
        );
    }

    private void checkChannelAccess(
            String channelId,
            ChannelModel selectedChannel
    ) {

        // Asks the server whether this device may watch the channel. When access is allowed, a
        // ChannelModel is applied and the panel closes, and a bare id becomes current and loads
        // its logo, ticker and playlist. When it is refused, PaymentChannelActivity opens. It must
        // be called on the UI thread, because it may show a toast.
        if (

                channelId == null
                        ||
                        channelId.trim().isEmpty()
        ) {

            Toast.makeText(

                    this,

                    "TV channel ID is missing",

                    Toast.LENGTH_SHORT

            ).show();

            return;
        }

        // The same ANDROID_ID fallback as onCreate. The result is stored back into deviceId.
        if (

                deviceId == null
                        ||
                        deviceId.trim().isEmpty()
        ) {

            deviceId =

                    android.provider.Settings.Secure.getString(

                            getContentResolver(),

                            android.provider.Settings.Secure.ANDROID_ID

                    );
        }

        String finalChannelId =

                channelId.trim();

        String finalDeviceId =

                deviceId == null

                        ?

                        ""

                        :

                        deviceId.trim();

        if (

                finalDeviceId.isEmpty()

        ) {

            Toast.makeText(

                    this,

                    "Unable to get device ID",

                    Toast.LENGTH_LONG

            ).show();

            return;
        }

        // When called from a click or from onCreate this is already the UI thread, and
        // runOnUiThread then runs the block at once.
        runOnUiThread(() -> {

            if (

                    loadingOverlay != null

            ) {

                loadingOverlay.setVisibility(

                        View.VISIBLE

                );
            }

        });

        networkExecutor.execute(() -> {

            HttpURLConnection connection =
                    null;

            try {

                String requestUrl =

                        "https://media-host.example/check_channel_access.php"

                                +

                                "?tvchannelid="

                                +

                                URLEncoder.encode(

                                        finalChannelId,

                                        "UTF-8"

                                )

                                +

                                "&deviceid="

                                +

                                URLEncoder.encode(

                                        finalDeviceId,

                                        "UTF-8"

                                );

                Log.d(

                        "CHANNEL_ACCESS",

                        "CHECK URL = "

                                +

                                requestUrl

                );

                URL url =

                        new URL(

                                requestUrl

                        );

                connection =

                        (HttpURLConnection)

                                url.openConnection();

                connection.setRequestMethod(

                        "GET"

                );

                // 5 s timeouts, shorter than the 15 s used by the playlist requests.
                connection.setConnectTimeout(

                        5000

                );

                connection.setReadTimeout(

                        5000

                );

                connection.setRequestProperty(

                        "Accept",

                        "application/json"

                );

                int responseCode =

                        connection.getResponseCode();

                InputStream inputStream;

                if (

                        responseCode >= 200

                                &&

                                responseCode < 300

                ) {

                    inputStream =

                            connection.getInputStream();

                } else {

                    inputStream =

                            connection.getErrorStream();

                }

                if (

                        inputStream == null

                ) {

                    throw new Exception(

                            "Empty access-check response"

                    );

                }

                BufferedReader reader =

                        new BufferedReader(

                                new InputStreamReader(

                                        inputStream,

                                        StandardCharsets.UTF_8

                                )

                        );

                StringBuilder builder =

                        new StringBuilder();

                String line;

                while (

                        (

                                line =

                                        reader.readLine()

                        )

                                !=

                                null

                ) {

                    builder.append(

                            line

                    );

                }

                reader.close();

                String responseText =

                        builder

                                .toString()

                                .trim();

                Log.d(

                        "CHANNEL_ACCESS",

                        "HTTP = "

                                +

                                responseCode

                );

                Log.d(

                        "CHANNEL_ACCESS",

                        "RESPONSE = "

                                +

                                responseText

                );

                if (

                        responseCode < 200

                                ||

                                responseCode >= 300

                ) {

                    throw new Exception(

                            "HTTP "

                                    +

                                    responseCode

                                    +

                                    ": "

                                    +

                                    responseText

                    );

                }

                if (

                        responseText.isEmpty()

                ) {

                    throw new Exception(

                            "Empty access-check JSON"

                    );

                }

                // success must be true (it defaults to false), and then allow decides. For
                // example, {"success":true,"allow":false} opens the payment screen, and a missing
                // allow also counts as refused.
                JSONObject result =

                        new JSONObject(

                                responseText

                        );

                boolean success =

                        result.optBoolean(

                                "success",

                                false

                        );

                if (

                        !success

                ) {

                    throw new Exception(

                            result.optString(

                                    "message",

                                    "Channel access check failed"

                            )

                    );

                }

                boolean allow =

                        result.optBoolean(

                                "allow",

                                false

                        );

                runOnUiThread(() -> {

                    if (

                            allow

                    ) {

                        Log.d(

                                "CHANNEL_ACCESS",

                                "ACCESS GRANTED: "

                                        +

                                        finalChannelId

                        );

                        // With a model from the panel, its colors and logo apply directly. A bare
                        // id loads the logo through loadSelectedChannelLogo.
                        if (

                                selectedChannel != null

                        ) {

                            applySelectedChannel(

                                    selectedChannel

                            );

                            closeFullscreenChannelPanel();

                        } else {

                            currentTvChannelId =

                                    finalChannelId;

                            loadSelectedChannelLogo();

                            loadScrollingAdvert(

                                    finalChannelId

                            );

                            loadTVChannel(

                                    "",

                                    finalChannelId

                            );

                        }

                        if (

                                loadingOverlay != null

                        ) {

                            loadingOverlay.setVisibility(

                                    View.GONE

                            );

                        }

                        return;

                    }

                    Log.d(

                            "CHANNEL_ACCESS",

                            "PAYMENT REQUIRED: "

                                    +

                                    finalChannelId

                    );

                    if (

                            loadingOverlay != null

                    ) {

                        loadingOverlay.setVisibility(

                                View.GONE

                        );

                    }

                    // The payment screen receives the channel id and the device id, plus the
                    // channel's name, image and three colors when a model is known.
                    android.content.Intent paymentIntent =

                            new android.content.Intent(

                                    FullscreenVideoActivity.this,

                                    PaymentChannelActivity.class

                            );

                    paymentIntent.putExtra(

                            "TV_CHANNEL_ID",

                            finalChannelId

                    );

                    paymentIntent.putExtra(

                            "DEVICE_ID",

                            finalDeviceId

                    );

                    if (

                            selectedChannel != null

                    ) {

                        paymentIntent.putExtra(

                                "CHANNEL_NAME",

                                selectedChannel.getName()

                        );

                        paymentIntent.putExtra(

                                "TV_CHANNEL_IMAGE",

                                selectedChannel.getImage()

                        );

                        paymentIntent.putExtra(

                                "TV_CHANNEL_COLOR",

                                selectedChannel.getColor()

                        );

                        paymentIntent.putExtra(

                                "TV_CHANNEL_COLOR2",

                                selectedChannel.getColor2()

                        );
                        paymentIntent.putExtra(

                                "TV_CHANNEL_TEXTCOLOR",

                                selectedChannel.getTextcolor()

                        );
                    }

                    // This activity stays underneath. Nothing here finishes it.
                    startActivity(

                            paymentIntent

                    );

                });

            } catch (Exception error) {

                // Any failure (network, HTTP, JSON or success false) only hides the overlay and
                // shows a toast. The current channel keeps playing.
                Log.e(

                        "CHANNEL_ACCESS",

                        "CHANNEL ACCESS CHECK FAILED",

                        error

                );

                runOnUiThread(() -> {

                    if (

                            loadingOverlay != null

                    ) {

                        loadingOverlay.setVisibility(

                                View.GONE

                        );

                    }

                    Toast.makeText(

                            this,

                            "Unable to verify channel payment",

                            Toast.LENGTH_LONG

                    ).show();

                });

            } finally {

                if (

                        connection != null

                ) {

                    connection.disconnect();

                }

            }

        });

    }

    private void closeFullscreenChannelPanel() {

        // Unlike the other panels there is no open flag, so the slide-out always runs. The panel
        // becomes GONE when it ends, which is why openFullscreenChannelPanel sets VISIBLE again.
        fullscreenChannelPanel.animate()

                .translationX(

                        fullscreenChannelPanel.getWidth()

                )

                .setDuration(300)

                .withEndAction(() ->

                        fullscreenChannelPanel.setVisibility(

                                View.GONE

                        )

                )

                .start();
    }

    private void applyHardwareAspectRatio(MediaPlayer mp, int mode) {
        // Sizes the VideoView's layout params from the video's pixel size and the real screen's. A
        // 0 width or height, as with audio-only media, leaves the layout unchanged.
        if (videoView == null || mp == null) {
            return;
        }

        try {
            int videoWidth = mp.getVideoWidth();
            int videoHeight = mp.getVideoHeight();

            if (videoWidth == 0 || videoHeight == 0) {
                return;
            }

            DisplayMetrics metrics = new DisplayMetrics();
            // getRealMetrics includes the system bar areas, which matches the immersive
            // full-screen window.
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            ViewGroup.LayoutParams lp = videoView.getLayoutParams();

            switch (mode) {
                case ASPECT_FIT:
                    // On a 1920x1080 screen (ratio 1.78), a 4:3 video (1.33) is narrower, so FIT
                    // gives 1440x1080 with side bars.
                    float fitRatio = (float) videoWidth / (float) videoHeight;
                    float screenRatio = (float) screenWidth / (float) screenHeight;

                    if (fitRatio > screenRatio) {
                        // A wider video fills the width. A 2000x1000 video (ratio 2.0) becomes
                        // 1920x960 on a 1920x1080 screen.
                        lp.width = screenWidth;
                        lp.height = (int) (screenWidth / fitRatio);
                    } else {
                        lp.height = screenHeight;
                        lp.width = (int) (screenHeight * fitRatio);
                    }
                    break;

                case ASPECT_STRETCH:
                    // STRETCH ignores the video's proportions. A 4:3 video becomes 1920x1080 and
                    // looks wider.
                    lp.width = screenWidth;
                    lp.height = screenHeight;
                    break;

                case ASPECT_ZOOM:
                    // ZOOM is the reverse of FIT. The 4:3 video becomes 1920x1440 and the 2:1
                    // video becomes 2160x1080, so one side runs past the screen.
                    float zoomRatio = (float) videoWidth / (float) videoHeight;
                    float screenZoomRatio = (float) screenWidth / (float) screenHeight;

                    if (zoomRatio > screenZoomRatio) {
                        lp.height = screenHeight;
                        lp.width = (int) (screenHeight * zoomRatio);
                    } else {
                        lp.width = screenWidth;
                        lp.height = (int) (screenWidth / zoomRatio);
                    }
                    break;
            }

            // runOnUiThread runs the block at once when already on the main thread, as it is from
            // the prepared listeners.
            runOnUiThread(() -> {
                videoView.setLayoutParams(lp);
                android.util.Log.d(
                        "VMIX_ASPECT",
                        "Applied Mode [" + mode + "] Dimensions: " + lp.width + "x" + lp.height
                );
            });

        } catch (Exception e) {
            android.util.Log.e("VMIX_ASPECT", "Aspect calculations configuration failure", e);
        }
    }

    private void updateControlVisibility(boolean isLiveVideo) {

        // Live streams hide play/pause, seek and skip, and anything else shows them. The bar as a
        // whole is still toggled by showVideoControls and hideVideoControls.
        int visibility =
                isLiveVideo

                        ?

                        View.GONE

                        :

                        View.VISIBLE;

        btnPlayPause.setVisibility(
                visibility
        );

        btnBackward.setVisibility(
                visibility
        );

        btnForward.setVisibility(
                visibility
        );

        btnPrevious.setVisibility(
                visibility
        );

        btnNext.setVisibility(
                visibility
        );
    }

    private void applyChannelColors(
            ChannelModel channel
    ) {
        // Each of the three colors is parsed on its own, so one bad value falls back to its own
        // default (#D80A17, #010648 or white) without touching the others. A null or blank value
        // leaves that color as it was.
        if (channel == null) {
            Log.e(
                    "CHANNEL_COLOR",
                    "Channel is NULL"
            );
            return;
        }

        String mainColor =
                channel.getColor();

        String bottomColor =
                channel.getColor2();

        String tickerTextColor =
                channel.getTextcolor();
        Log.d(
                "CHANNEL_COLOR",
                "================================"
        );
        Log.d(
                "CHANNEL_COLOR",
                "CHANNEL = "
                        + channel.getName()
        );

        Log.d(
                "CHANNEL_COLOR",
                "ID = "
                        + channel.getId()
        );
        Log.d(
                "CHANNEL_COLOR",
                "color = "
                        + mainColor
        );

        Log.d(
                "CHANNEL_COLOR",
                "color2 = "
                        + bottomColor
        );

        Log.d(
                "CHANNEL_COLOR",
                "textcolor = "
                        + tickerTextColor
        );
        try {

            if (
                    mainColor != null
                            &&
                            !mainColor.trim().isEmpty()
            ) {

                txtPromotionLabel.setBackgroundColor(
                        Color.parseColor(
                                mainColor.trim()
                        )
                );
            }

        } catch (Exception invalidColor) {

            Log.e(
                    "CHANNEL_COLOR",
                    "Invalid color: "
                            + mainColor,
                    invalidColor
            );

            txtPromotionLabel.setBackgroundColor(
                    Color.parseColor("#D80A17")
            );
        }
        try {

            if (
                    bottomColor != null
                            &&
                            !bottomColor.trim().isEmpty()
            ) {

                scrollTickerContainer.setBackgroundColor(
                        Color.parseColor(
                                bottomColor.trim()
                        )
                );
            }

        } catch (Exception invalidColor) {

            Log.e(
                    "CHANNEL_COLOR",
                    "Invalid color2: "
                            + bottomColor,
                    invalidColor
            );

            scrollTickerContainer.setBackgroundColor(
                    Color.parseColor("#010648")
            );
        }
        try {

            if (
                    tickerTextColor != null
                            &&
                            !tickerTextColor.trim().isEmpty()
            ) {

                int textColor =
                        Color.parseColor(
                                tickerTextColor.trim()
                        );

                txtPromotionLabel.setTextColor(
                        textColor
                );

                txtTicker.setTextColor(
                        textColor
                );
            }

        } catch (Exception invalidColor) {

            Log.e(
                    "CHANNEL_COLOR",
                    "Invalid textcolor: "
                            + tickerTextColor,
                    invalidColor
            );

            txtPromotionLabel.setTextColor(
                    Color.WHITE
            );

            txtTicker.setTextColor(
                    Color.WHITE
            );
        }
    }

    private void monitorEarlyEnding() {
        // Polls the VideoView once a second on the main thread. When 8 s or less remain, it stops
        // playback and calls playNextVideo. A second call removes the earlier poll first, so only
        // one poll runs; for example, position 112500 ms of a 120000 ms video leaves 7500 ms,
        // which triggers.
        if (
                endRunnable != null
        ) {
            endHandler.removeCallbacks(
                    endRunnable
            );
        }
        endRunnable =
                new Runnable() {

                    @Override
                    public void run() {

                        try {

                            if (videoView != null
                                    &&
                                    videoView.isPlaying()) {

                                int remaining =
                                        videoView.getDuration() -
                                                videoView.getCurrentPosition();

                                if (
                                        remaining <= 8000
                                ) {
                                    videoView.stopPlayback();
                                    playNextVideo();
                                    return;
                                }

                            }

                        } catch (Exception ignored) {
                        }
                        // While nothing is playing, the poll keeps rescheduling itself. Only the
                        // early-end branch returns without a repost.
                        endHandler.postDelayed(
                                this,
                                1000
                        );
                    }
                };
        endHandler.post(
                endRunnable
        );
    }

    private void showTickerMessage(int index) {
        // Shows message index with its company label and scrolls it from the right edge until it
        // is fully off the left. When a scroll ends normally the next index plays, wrapping to 0,
        // so the ticker cycles without end. index must be valid for both parallel lists.
        if (tickerMessages.isEmpty()) {
            return;
        }
        txtPromotionLabel.setText(
                tickerCompanies.get(index)
        );

        txtTicker.setText(
                tickerMessages.get(index)
        );
        txtTicker.post(() -> {

            // The width is measured after post, once the new text is set. measureText gives the
            // width of the text on one line.
            float screenWidth =
                    getResources().getDisplayMetrics().widthPixels;
            float textWidth =
                    txtTicker.getPaint().measureText(
                            txtTicker.getText().toString()
                    );
            txtTicker.setTranslationX(screenWidth);
            ObjectAnimator animator =
                    ObjectAnimator.ofFloat(
                            txtTicker,
                            "translationX",
                            screenWidth,
                            -textWidth
                    );
            animator.setInterpolator(
                    new LinearInterpolator()
            );
            // The duration is 12 ms per pixel of text, with a one-minute floor. A 3000 px message
            // computes 36 s, raised to 60 s, and an 8000 px one takes 96 s.
            animator.setDuration(
                    Math.max(
                            60000,
                            (long) (textWidth * 12)
                    )
            );
            animator.addListener(
                    new AnimatorListenerAdapter() {

                        private boolean cancelled;

                        // A cancelled scroll (a newer one took over, or the screen closed) starts
                        // no next message.
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            cancelled = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                            if (cancelled) {
                                return;
                            }
                            currentTickerIndex++;
                            if (currentTickerIndex >= tickerMessages.size()) {
                                currentTickerIndex = 0;
                            }
                            showTickerMessage(
                                    currentTickerIndex
                            );
                        }
                    }
            );
            // Cancelling the old animator fires its onAnimationCancel and then its onAnimationEnd,
            // which is why its listener tracks the cancelled flag.
            if (tickerAnimator != null) {
                tickerAnimator.cancel();
            }
            tickerAnimator = animator;
            animator.start();
        });
    }

    private void hideVideoControls() {

        // Fades to 0 over 300 ms and sets GONE only at the end. controlsVisible flips at once, so
        // a quick second tap runs showVideoControls during the fade.
        videoControls.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction(() ->
                        videoControls.setVisibility(
                                View.GONE
                        )
                )
                .start();

        controlsVisible = false;
    }

    /**
     * Loads the channel's full list and always plays its first entry. previousTid is not sent; the
     * request always carries an empty tid. YouTube errors and playNextVideo end up here.
     */
    private void loadTVChannel(
            String previousTid,
            String tvChannelId
    ) {
        // Sets currentTvChannelId on the calling thread before the request, so requests queued
        // meanwhile already use the new channel.
        if (
                tvChannelId == null
                        ||
                        tvChannelId.trim().isEmpty()
        ) {
            Toast.makeText(
                    this,
                    "TV channel ID is missing",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }
        currentTvChannelId =
                tvChannelId.trim();

        String finalChannelId =
                currentTvChannelId;

        Log.d(
                "TV_CHANNEL",
                "========================================"
        );

        Log.d(
                "TV_CHANNEL",
                "SELECTED TV CHANNEL ID = "
                        + currentTvChannelId
        );

        networkExecutor.execute(() -> {

            HttpURLConnection connection =
                    null;

            try {

                String requestUrl =

                        "https://media-host.example/play3y.php"

                                +

                                "?tid="

                                +

                                URLEncoder.encode(

                                        "",

                                        "UTF-8"

                                )

                                +

                                "&tvchannel="

                                +

                                URLEncoder.encode(

                                        finalChannelId,

                                        "UTF-8"

                                );

                Log.d(

                        "TV_CHANNEL",

                        "REQUEST URL = "

                                +

                                requestUrl

                );

                URL url =

                        new URL(requestUrl);

                connection =

                        (HttpURLConnection)
                                url.openConnection();

                connection.setRequestMethod(

                        "GET"

                );

                connection.setConnectTimeout(

                        15000

                );

                connection.setReadTimeout(

                        15000

                );

                connection.setRequestProperty(

                        "Accept",

                        "application/json"

                );
                // A browser-like User-Agent header, sent on this request only.
                connection.setRequestProperty(

                        "User-Agent",

                        "Mozilla/5.0"

                );
                int responseCode =

                        connection.getResponseCode();

                Log.d(

                        "TV_CHANNEL",

                        "HTTP CODE = "

                                +

                                responseCode

                );

                InputStream inputStream;
                if (

                        responseCode >= 200

                                &&

                                responseCode < 300

                ) {

                    inputStream =

                            connection.getInputStream();

                } else {

                    inputStream =

                            connection.getErrorStream();

                }

                if (

                        inputStream == null

                ) {

                    throw new Exception(

                            "Empty server response"

                    );

                }

                BufferedReader reader =

                        new BufferedReader(

                                new InputStreamReader(

                                        inputStream,

                                        StandardCharsets.UTF_8

                                )

                        );

                StringBuilder builder =

                        new StringBuilder();

                String line;

                while (

                        (

                                line =

                                        reader.readLine()

                        )

                                !=

                                null

                ) {

                    builder.append(

                            line

                    );

                }

                reader.close();

                String responseText =

                        builder

                                .toString()

                                .trim();

                Log.d(

                        "TV_CHANNEL",

                        "SERVER RESPONSE = "

                                +

                                responseText

                );

                // The status code is only logged. The body is parsed whatever the status, and an
                // empty body fails.
                if (

                        responseText.isEmpty()

                ) {

                    throw new Exception(

                            "play3y.php returned empty response"

                    );

                }

                JSONArray videosArray;

                // Reply forms are tried in order: a bare array, the object's videos array, its
                // data array, the object itself when it has video_url, or else an empty list,
                // which fails below. For example, {"video_url":"..."} plays as a one-entry
                // playlist.
                if (

                        responseText.startsWith(

                                "["

                        )

                ) {

                    videosArray =

                            new JSONArray(

                                    responseText

                            );

                } else {

                    JSONObject root =

                            new JSONObject(

                                    responseText

                            );

                    videosArray =

                            root.optJSONArray(

                                    "videos"

                            );

                    if (

                            videosArray == null

                    ) {

                        videosArray =

                                root.optJSONArray(

                                        "data"

                                );

                    }

                    if (

                            videosArray == null

                    ) {

                        if (

                                root.has(

                                        "video_url"

                                )

                        ) {

                            videosArray =

                                    new JSONArray();

                            videosArray.put(

                                    root

                            );

                        } else {

                            videosArray =

                                    new JSONArray();

                        }

                    }

                }

                Log.d(

                        "TV_CHANNEL",

                        "VIDEOS RECEIVED = "

                                +

                                videosArray.length()

                );

                List<JSONObject> loadedItems =

                        new ArrayList<>();

                for (

                        int i = 0;

                        i < videosArray.length();

                        i++

                ) {

                    JSONObject item =
                            videosArray.getJSONObject(i);

                    Log.d(

                            "TV_CHANNEL",

                            "VIDEO "

                                    +

                                    i

                                    +

                                    " = "

                                    +

                                    item.toString()

                    );

                    loadedItems.add(

                            item

                    );

                }

                // An empty channel fails here, so the playlist and the playing video stay as they
                // were.
                if (

                        loadedItems.isEmpty()

                ) {

                    throw new Exception(

                            "No videos returned for TV channel "

                                    +

                                    finalChannelId

                    );

                }

                // The playlist is replaced, the index reset to 0, the list rebuilt, and entry 0
                // made current and played.
                runOnUiThread(() -> {

                    try {

                        playlistItems.clear();

                        playlistItems.addAll(

                                loadedItems

                        );

                        currentIndex = 0;

                        Log.d(

                                "TV_CHANNEL",

                                "PLAYLIST SIZE = "

                                        +

                                        playlistItems.size()

                        );

                        Log.d(

                                "TV_CHANNEL",

                                "PLAYING CHANNEL = "

                                        +

                                        currentTvChannelId

                        );

                        setupVideoList();

                        setupVideoList();

                        if (

                                !loadedItems.isEmpty()

                        ) {

                            JSONObject firstVideo =
                                    loadedItems.get(0);

                            String firstVideoId =
                                    firstVideo.optString(

                                            "id",

                                            ""

                                    ).trim();

                            if (

                                    firstVideoId.isEmpty()

                            ) {

                                firstVideoId =

                                        firstVideo.optString(

                                                "tid",

                                                ""

                                        ).trim();

                            }

                            currentVideoTid =
                                    firstVideoId;

                            playSelectedServerVideo(

                                    firstVideo

                            );

                        }

                    } catch (Exception error) {

                        // UI-side failures, such as a bad entry in playSelectedServerVideo, are
                        // logged and shown as a toast.
                        Log.e(

                                "TV_CHANNEL",

                                "UI PLAYBACK ERROR",

                                error

                        );

                        Toast.makeText(

                                this,

                                "Unable to play channel video",

                                Toast.LENGTH_LONG

                        ).show();

                    }

                });

            } catch (Exception error) {

                Log.e(

                        "TV_CHANNEL",

                        "FAILED TO LOAD TV CHANNEL",

                        error

                );

                // The toast carries the exception message, such as the empty-list text with the
                // channel id.
                runOnUiThread(() -> {

                    Toast.makeText(

                            this,

                            "Unable to load TV channel: "

                                    +

                                    error.getMessage(),

                            Toast.LENGTH_LONG

                    ).show();

                });

            } finally {

                if (

                        connection != null

                ) {

                    connection.disconnect();

                }

            }

        });

    }

    private void showVideoControls() {

        // VISIBLE has to be set before fading in from the alpha left by hideVideoControls.
        videoControls.setVisibility(
                View.VISIBLE
        );

        videoControls.animate()
                .alpha(1f)
                .setDuration(300)
                .start();

        controlsVisible = true;
    }

    private void loadContactData() {
        // Fills the contact panel for the playing channel. Without a channel, fixed "Not
        // available" lines appear and no request is made.
        String channelId = currentTvChannelId == null
                ? ""
                : currentTvChannelId.trim();

        if (channelId.isEmpty()) {

            txtContactCompany.setText(
                    "Contact information unavailable"
            );
            txtContactPhone.setText(
                    "📞  Phone: Not available"
            );
            txtContactEmail.setText(
                    "✉  Email: Not available"
            );

            txtContactWebsite.setText(
                    "🌐  Website: Not available"
            );

            return;
        }
        networkExecutor.execute(() -> {

            HttpURLConnection connection =
                    null;

            try {

                String requestUrl =

                        "https://media-host.example/contactus.php?tvchannel="

                                +

                                URLEncoder.encode(

                                        channelId,

                                        "UTF-8"

                                );

                Log.d(

                        "CONTACT",

                        "REQUEST = "

                                +

                                requestUrl

                );

                URL url =

                        new URL(

                                requestUrl

                        );

                connection =

                        (HttpURLConnection)

                                url.openConnection();

                connection.setRequestMethod(

                        "GET"

                );

                connection.setConnectTimeout(

                        15000

                );

                connection.setReadTimeout(

                        15000

                );

                connection.setRequestProperty(

                        "Accept",

                        "application/json"

                );

                int responseCode =

                        connection.getResponseCode();

                Log.d(

                        "CONTACT",

                        "HTTP CODE = "

                                +

                                responseCode

                );

                // A non-2xx status fails before reading, and the catch shows the unavailable
                // lines.
                if (

                        responseCode < 200

                                ||

                                responseCode >= 300

                ) {

                    throw new Exception(

                            "HTTP "

                                    +

                                    responseCode

                    );

                }

                BufferedReader reader =

                        new BufferedReader(

                                new InputStreamReader(

                                        connection.getInputStream(),

                                        StandardCharsets.UTF_8

                                )

                        );

                StringBuilder builder =

                        new StringBuilder();

                String line;

                while (

                        (

                                line =

                                        reader.readLine()

                        )

                                !=

                                null

                ) {

                    builder.append(

                            line

                    );

                }

                reader.close();

                String response =

                        builder

                                .toString()

                                .trim();

                Log.d(

                        "CONTACT",

                        "SERVER RESPONSE = "

                                +

                                response

                );

                // Expects an object. A missing company gets a default name, and an empty phone,
                // email or website shows "Not available".
                JSONObject object =

                        new JSONObject(

                                response

                        );

                String company =

                        object.optString(

                                "company",

                                "Northwind Television"

                        );

                String phone =

                        object.optString(

                                "phone",

                                ""

                        );

                String email =

                        object.optString(

                                "email",

                                ""

                        );

                String website =

                        object.optString(

                                "website",

                                ""

                        );

                runOnUiThread(() -> {

                    txtContactCompany.setText(

                            company

                    );

                    txtContactPhone.setText(

                            "📞  Phone: "

                                    +

                                    (

                                            phone.isEmpty()

                                                    ?

                                                    "Not available"

                                                    :

                                                    phone

                                    )

                    );

                    txtContactEmail.setText(

                            "✉  Email: "

                                    +

                                    (

                                            email.isEmpty()

                                                    ?

                                                    "Not available"

                                                    :

                                                    email

                                    )

                    );

                    txtContactWebsite.setText(

                            "🌐  Website: "

                                    +

                                    (

                                            website.isEmpty()

                                                    ?

                                                    "Not available"

                                                    :

                                                    website

                                    )

                    );

                });

            } catch (Exception error) {

                Log.e(

                        "CONTACT",

                        "FAILED TO LOAD CONTACT DATA",

                        error

                );

                // Any failure replaces all four lines, so no contact details from an earlier
                // channel are left showing.
                runOnUiThread(() -> {

                    txtContactCompany.setText(

                            "Unable to load contact information"

                    );

                    txtContactPhone.setText(

                            "📞  Phone: Not available"

                    );

                    txtContactEmail.setText(

                            "✉  Email: Not available"

                    );

                    txtContactWebsite.setText(

                            "🌐  Website: Not available"

                    );

                });

            } finally {

                if (

                        connection != null

                ) {

                    connection.disconnect();

                }

            }

        });

    }

    private void setupFullscreenWebView() {

        // Baseline WebView setup called from onCreate. It enables JavaScript, DOM storage and
        // media playback without a gesture, blocks file and content access, and installs a client
        // that keeps navigation inside the view and tries to unmute videos when a page ends.
        WebSettings settings =

                webView.getSettings();

        settings.setJavaScriptEnabled(
                true
        );

        settings.setDomStorageEnabled(
                true
        );

        settings.setDatabaseEnabled(
                true
        );

        settings.setMediaPlaybackRequiresUserGesture(
                false
        );

        settings.setLoadWithOverviewMode(
                true
        );

        settings.setUseWideViewPort(
                true
        );

        settings.setAllowFileAccess(
                false
        );

        settings.setAllowContentAccess(
                false
        );

        settings.setJavaScriptCanOpenWindowsAutomatically(
                true
        );

        settings.setSupportZoom(
                false
        );

        settings.setBuiltInZoomControls(
                false
        );

        settings.setDisplayZoomControls(
                false
        );

        settings.setMixedContentMode(
                WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        );

        webView.setLayerType(
                View.LAYER_TYPE_HARDWARE,
                null
        );

        webView.setBackgroundColor(

                Color.BLACK

        );

        webView.setWebViewClient(

                new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(
                            WebView view,
                            String url
                    ) {

                        // Returning false lets the WebView load every link itself.
                        return false;
                    }

                    @Override
                    public void onPageStarted(
                            WebView view,
                            String url,
                            android.graphics.Bitmap favicon
                    ) {

                        super.onPageStarted(

                                view,

                                url,

                                favicon

                        );

                        Log.d(

                                "WEBVIEW_PLAYBACK",

                                "PAGE STARTED = "

                                        +

                                        url

                        );

                        if (

                                loadingOverlay != null

                        ) {

                            loadingOverlay.setVisibility(

                                    View.VISIBLE

                            );

                        }

                    }

                    @Override
                    public void onPageFinished(
                            WebView view,
                            String url
                    ) {

                        super.onPageFinished(

                                view,

                                url

                        );

                        Log.d(

                                "FACEBOOK_PLAYBACK",

                                "PAGE FINISHED = "

                                        +

                                        url

                        );

                        // The unmute script runs as the page finishes and again at 0.5, 1.5 and 3
                        // s, because page players can start late.
                        FullscreenVideoActivity.this

                                .forceFacebookVideosUnmuted(

                                        view

                                );

                        view.postDelayed(

                                () ->

                                        FullscreenVideoActivity.this

                                                .forceFacebookVideosUnmuted(

                                                        view

                                                ),

                                500

                        );

                        view.postDelayed(

                                () ->

                                        FullscreenVideoActivity.this

                                                .forceFacebookVideosUnmuted(

                                                        view

                                                ),

                                1500

                        );

                        view.postDelayed(

                                () ->

                                        FullscreenVideoActivity.this

                                                .forceFacebookVideosUnmuted(

                                                        view

                                                ),

                                3000

                        );
                        // The overlay hides only while the activity is alive. The delayed scripts
                        // above are already scheduled either way.
                        if (

                                isFinishing()

                                        ||

                                        isDestroyed()

                        ) {

                            return;

                        }

                        loadingOverlay.setVisibility(

                                View.GONE

                        );

                        webView.setVisibility(

                                View.VISIBLE

                        );
                    }

                    @Override
                    public void onReceivedError(
                            WebView view,
                            WebResourceRequest request,
                            WebResourceError error
                    ) {

                        super.onReceivedError(

                                view,

                                request,

                                error

                        );

                        Log.e(

                                "WEBVIEW_PLAYBACK",

                                "WEBVIEW ERROR = "

                                        +

                                        error.getDescription()

                        );

                        if (

                                loadingOverlay != null

                        ) {

                            loadingOverlay.setVisibility(

                                    View.GONE

                            );

                        }

                    }

                }

        );

        webView.setWebChromeClient(

                new WebChromeClient() {

                    @Override
                    public void onProgressChanged(
                            WebView view,
                            int newProgress
                    ) {

                        super.onProgressChanged(

                                view,

                                newProgress

                        );

                        Log.d(

                                "WEBVIEW_PROGRESS",

                                "PROGRESS = "

                                        +

                                        newProgress

                        );

                        // Progress 100 also hides the overlay, which can happen before
                        // onPageFinished.
                        if (

                                newProgress >= 100

                                        &&

                                        loadingOverlay != null

                        ) {

                            loadingOverlay.setVisibility(

                                    View.GONE

                            );

                        }

                    }

                }

        );

    }

    private void loadSelectedChannelLogo() {

        // Finds a logo for currentTvChannelId in three steps and stops at the first hit: the
        // intent's TV_CHANNEL_IMAGE extra, then channelList, then a request to the channel
        // endpoint.
        String channelId =
                currentTvChannelId == null
                        ? ""
                        : currentTvChannelId.trim();

        if (
                channelId.isEmpty()
        ) {
            Log.e(

                    "CHANNEL_LOGO",

                    "Cannot load logo: channel ID is empty"

            );

            return;
        }
        String initialImage =

                getIntent().getStringExtra(

                        "TV_CHANNEL_IMAGE"

                );
        // The intent image comes first. After onNewIntent's setIntent, this is the latest intent.
        if (
                initialImage != null
                        &&
                        !initialImage.trim().isEmpty()
        ) {

            String fastLogoUrl =

                    buildChannelImageUrl(

                            initialImage

                    );

            Log.d(

                    "CHANNEL_LOGO",

                    "FAST LOAD FROM INTENT = "

                            +

                            fastLogoUrl

            );

            loadChannelLogoWithGlide(

                    fastLogoUrl

            );

            return;
        }
        for (
                ChannelModel channel :
                channelList
        ) {

            if (
                    channel == null
            ) {
                continue;
            }
            String id =
                    channel.getId();

            // List ids are trimmed before comparing here, and channels without an image are passed
            // over.
            if (
                    id == null
                            ||
                            !channelId.equals(id.trim())
            ) {
                continue;
            }
            String image =
                    channel.getImage();

            if (
                    image == null
                            ||
                            image.trim().isEmpty()
            ) {
                continue;
            }
            String logoUrl =
                    buildChannelImageUrl(
                            image
                    );

            Log.d(

                    "CHANNEL_LOGO",

                    "FAST LOAD FROM CHANNEL LIST = "

                            +

                            logoUrl

            );

            loadChannelLogoWithGlide(

                    logoUrl

            );

            return;
        }
        // Network fallback, used only when neither the intent nor the loaded list has an image for
        // this channel.
        networkExecutor.execute(() -> {
            HttpURLConnection connection =
                    null;
            try {
                URL url =

                        new URL(

                                "https://media-host.example/channel.php"

                        );
                connection =
                        (HttpURLConnection)
                                url.openConnection();

                connection.setRequestMethod(
                        "GET"
                );
                connection.setConnectTimeout(
                        5000
                );
                connection.setReadTimeout(
                        5000
                );
                connection.setRequestProperty(
                        "Accept",
                        "application/json"
                );
                int responseCode =
                        connection.getResponseCode();
                if (
                        responseCode < 200
                                ||
                                responseCode >= 300
                ) {
                    throw new Exception(
                            "HTTP "
                                    + responseCode
                    );
                }
                BufferedReader reader =
                        new BufferedReader(
                                new InputStreamReader(
                                        connection.getInputStream(),
                                        StandardCharsets.UTF_8
                                )
                        );
                StringBuilder builder =
                        new StringBuilder();
                String line;
                while (
                        (line = reader.readLine())
                                != null
                ) {
                    builder.append(
                            line
                    );
                }
                reader.close();
                String response =
                        builder.toString().trim();
                JSONObject root =
                        new JSONObject(
                                response
                        );
                // Expects an object with a channels array. When no channel matches, fallbackImage
                // stays empty and the UI step only logs.
                JSONArray channelsArray =
                        root.optJSONArray(
                                "channels"
                        );
                if (
                        channelsArray == null
                ) {
                    throw new Exception(
                            "No channels array returned"
                    );
                }
                String fallbackImage = "";
                for (
                        int i = 0;
                        i < channelsArray.length();
                        i++
                ) {
                    JSONObject item =
                            channelsArray.getJSONObject(
                                    i
                            );
                    String id =
                            item.optString(
                                    "id",
                                    ""
                            ).trim();
                    if (
                            channelId.equals(
                                    id
                            )
                    ) {
                        fallbackImage =
                                item.optString(
                                                "image",
                                                ""
                                        )
                                        .trim();
                        break;
                    }
                }
                String finalImage =
                        fallbackImage;
                runOnUiThread(() -> {
                    if (
                            finalImage == null
                                    ||
                                    finalImage.trim().isEmpty()
                    ) {
                        Log.e(
                                "CHANNEL_LOGO",
                                "No image returned for channel "
                                        + channelId
                        );
                        return;
                    }
                    String fallbackLogoUrl =
                            buildChannelImageUrl(
                                    finalImage
                            );
                    Log.d(
                            "CHANNEL_LOGO",
                            "FALLBACK IMAGE URL = "
                                    + fallbackLogoUrl
                    );
                    loadChannelLogoWithGlide(
                            fallbackLogoUrl
                    );
                });
            } catch (Exception error) {
                Log.e(
                        "CHANNEL_LOGO",
                        "FAILED TO LOAD CHANNEL LOGO",
                        error
                );
            } finally {
                if (
                        connection != null
                ) {
                    connection.disconnect();
                }
            }
        });
    }

    private void toggleControlSlider() {

        // Closing fades the four icons out, slides them 70 px right and hides each one when its
        // animation ends. Opening brings them in 50 ms apart. The toggle rotates 180° to open and
        // back to 0° to close.
        if (controlsOpen) {

            controlsOpen = false;

            // Icons slide out with slightly shorter durations so they leave in sequence
            sliderTv.animate()
                    .translationX(70f)
                    .alpha(0f)
                    .setDuration(180)
                    .withEndAction(() ->
                            sliderTv.setVisibility(View.GONE)
                    )
                    .start();

            sliderVideos.animate()
                    .translationX(70f)
                    .alpha(0f)
                    .setDuration(160)
                    .withEndAction(() ->
                            sliderVideos.setVisibility(View.GONE)
                    )
                    .start();

            sliderComments.animate()
                    .translationX(70f)
                    .alpha(0f)
                    .setDuration(140)
                    .withEndAction(() ->
                            sliderComments.setVisibility(View.GONE)
                    )
                    .start();

            sliderContact.animate()
                    .translationX(70f)
                    .alpha(0f)
                    .setDuration(120)
                    .withEndAction(() ->
                            sliderContact.setVisibility(View.GONE)
                    )
                    .start();

            btnControlSlider.animate()
                    .rotation(0f)
                    .setDuration(250)
                    .start();

            return;
        }

        controlsOpen = true;

        showSliderIcon(sliderTv, 0);
        showSliderIcon(sliderVideos, 50);
        showSliderIcon(sliderComments, 100);
        showSliderIcon(sliderContact, 150);

        btnControlSlider.animate()
                .rotation(180f)
                .setDuration(250)
                .start();
    }

    private void showSliderIcon(
            View icon,
            long startDelay
    ) {

        // Each reveal starts at alpha 0 and 70 px right, the same spot a hide moves to, and
        // decelerates into place over 220 ms after startDelay.
        icon.setVisibility(View.VISIBLE);
        icon.setAlpha(0f);
        icon.setTranslationX(70f);

        icon.animate()
                .translationX(0f)
                .alpha(1f)
                .setStartDelay(startDelay)
                .setDuration(220)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    private void loadChannelLogoWithGlide(
            String imageUrl
    ) {

        // dontAnimate skips Glide's crossfade, so the logo switches without a fade. A blank URL is
        // ignored and the current image stays.
        if (
                imageUrl == null
                        ||
                        imageUrl.trim().isEmpty()
        ) {
            Log.e(
                    "CHANNEL_LOGO",
                    "Empty image URL"
            );
            return;
        }

        String cleanUrl =
                imageUrl.trim();

        Log.d(
                "CHANNEL_LOGO",
                "GLIDE LOADING = " + cleanUrl
        );

        Glide.with(this)
                .load(cleanUrl)
                .placeholder(
                        R.drawable.pm
                )
                .error(
                        R.drawable.pm
                )
                .dontAnimate()
                .into(
                        imgPmLogo
                );
    }

    private void showTickerFallback() {

        // Scrolls the current ticker text across the screen once, over 60 s and without repeating,
        // in place of any running ticker scroll. Empty text does nothing.
        txtTicker.post(() -> {

            String tickerText =
                    txtTicker.getText().toString();

            if (tickerText.isEmpty()) {
                return;
            }

            float screenWidth =
                    getResources().getDisplayMetrics().widthPixels;

            float textWidth =
                    txtTicker.getPaint().measureText(
                            tickerText
                    );

            txtTicker.setTranslationX(screenWidth);

            ObjectAnimator animator =
                    ObjectAnimator.ofFloat(
                            txtTicker,
                            "translationX",
                            screenWidth,
                            -textWidth
                    );

            animator.setInterpolator(
                    new LinearInterpolator()
            );

            animator.setDuration(60000);

            if (tickerAnimator != null) {
                tickerAnimator.cancel();
            }
            tickerAnimator = animator;
            animator.start();
        });
    }

    private void applySelectedChannel(
            ChannelModel channel
    ) {

        // Makes a channel current once access is granted. It sets currentTvChannelId and applies
        // the model's colors and logo directly, then starts the ticker and playlist requests,
        // which queue on the single network thread in that order.
        if (channel == null) {
            Log.e(
                    "CHANNEL",
                    "Selected channel is NULL"
            );
            return;
        }

        String channelId =
                channel.getId();

        if (
                channelId == null
                        ||
                        channelId.trim().isEmpty()
        ) {
            Log.e(
                    "CHANNEL",
                    "Selected channel ID is empty"
            );
            return;
        }

        currentTvChannelId =
                channelId.trim();

        Log.d("CHANNEL", "========================================");
        Log.d("CHANNEL", "SELECTED CHANNEL = " + channel.getName());
        Log.d("CHANNEL", "CHANNEL ID = " + currentTvChannelId);
        Log.d("CHANNEL", "COLOR = " + channel.getColor());
        Log.d("CHANNEL", "COLOR2 = " + channel.getColor2());
        Log.d("CHANNEL", "TEXTCOLOR = " + channel.getTextcolor());

        applyChannelColors(channel);
        showChannelLogo(channel);
        loadScrollingAdvert(currentTvChannelId);
        loadTVChannel("", currentTvChannelId);
    }

    /**
     * Intent extra keys for the first video and the device id. The channel extras are read by
     * literal names such as TV_CHANNEL_ID.
     */
    private static final String EXTRA_VIDEO_URL = "VIDEO_URL";

    private static final String EXTRA_CHANNEL_NAME = "CHANNEL_NAME";

    private static final String EXTRA_DESCRIPTION = "DESCRIPTION";

    private static final String EXTRA_VIDEO_ID = "VIDEO_ID";

    private static final String EXTRA_DEVICE_ID = "DEVICE_ID";

}
