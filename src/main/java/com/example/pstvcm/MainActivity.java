/*
 * Runs a vertically paged video feed and the screens around it. onCreate wires the views. Then one
 * of three fetches (home feed, one category, or one searched video) fills videoList on a
 * background executor and hands it to VideoAdapter through resetFilter; the adapter's
 * filteredItems copy is what the pager shows. Each page change stops the other holders, and after
 * a short delay refreshSelectedVideo binds the visible one. Its setVideoData sends the row to a
 * VideoView, an embedded YouTube player or the activity's shared WebView. Comments, channels,
 * notifications, likes and view reports are separate HTTP calls whose results are posted back to
 * the UI thread.
 */
package com.example.pstvcm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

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
import org.json.JSONObject;

/**
 * Shared state lives in fields. videoList is the same list object the adapter keeps as items.
 * deviceId, channelList, channelPanelOpen and networkExecutor are static, so every instance of
 * this activity shares them. Network work runs on single-thread executors and on plain threads,
 * and every UI change it causes is posted back through runOnUiThread or a main-looper Handler.
 */
@SuppressLint({"CheckResult", "NonConstantResourceId"})
public class MainActivity extends AppCompatActivity {

    private View searchBoxContainer;
    private EditText edtMainSearch;
    private ImageView btnCloseSearch;
    private ImageView btnSearch;
    private YouTubePlayerView youtubePlayerView;
    private YouTubePlayer youtubePlayer;
    private boolean youtubeReady = false;

    private LinearLayout btnvVideo;
    private LinearLayout fun;
    private LinearLayout btnvCategory;
    private ImageView btnNotification;
    private RecyclerView recyclerComments;
    private CommentAdapter commentAdapter;
    private android.widget.ImageButton newsids;
    private View commentBackground;
    private CardView commentLayout;
    private ImageView btnCloseComment;
    private EditText edtComment;
    private ExecutorService channelExecutor = Executors.newSingleThreadExecutor();
    private LinearLayout btnvHome;
    private WebView fullscreenWebView;
    LinearLayout loadingOverlay;
    private ImageView share;
    private View webViewOverlay;
    private CardView channelListPanel;
    private ImageView btnChannelList;
    private ImageView btnCloseChannelList;
    // Static, so the loaded channel rows outlive this activity instance and are shared with any
    // other instance. loadChannels clears and refills it on the UI thread, and the first
    // ChannelAdapter is built around this same list object.
    private static final ArrayList<ChannelModel>
            channelList = new ArrayList<>();
    private RecyclerView recyclerChannelList;
    private ChannelAdapter channelAdapter;
    // Static open flag for the channel panel. closeChannelPanel clears it before its slide-out
    // animation starts.
    private static boolean channelPanelOpen = false;
    // Static single-thread executor used by loadChannels, so channel requests from any instance
    // run one at a time, in the order they were submitted.
    private static final ExecutorService networkExecutor =
            Executors.newSingleThreadExecutor();
    private Button btnNews;
    TextView anews;
    private ImageView google;
    TextView liveshow;
    TextView txtAdvertOverlay;
    private LinearLayout txtCommentCount;
    TextView txtNextChannel;
    TextView txtNextDescription;
    // Public entry point for narrowing the feed to one category. It shows a toast and starts
    // fetchFilteredVideoData, which replaces videoList only when the server returns at least one
    // row. Its signature matches OnCategoryFilterListener's single method, and onNewIntent calls
    // it with the CATEGORY extra.
    public void onApplyCategoryFilter(String category) {
        Toast.makeText(this, "Filtering feed tracks...", Toast.LENGTH_SHORT).show();

        // Load the feed filtered by the chosen category
        fetchFilteredVideoData(category);
    }

    // Handles a new intent delivered to this running activity. setIntent comes first so that later
    // getIntent() calls see the new extras, such as the DEVICE_ID read by the notification button
    // and by each newly created VideoViewHolder. The search and category branches are independent.
    // An intent carrying both starts both fetches, and since both are queued on the same
    // single-thread executorService, the category result, queued second, is applied last.
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // The search result is loaded only when the flag and a non-empty TARGET_VIDEO_ID are both
        // present.
        if (intent != null && intent.getBooleanExtra("IS_FROM_SEARCH", false)) {
            String targetId = intent.getStringExtra("TARGET_VIDEO_ID");
            Log.d("SearchRouting", "onNewIntent intercepted video target ID: " + targetId);

            if (targetId != null && !targetId.isEmpty()) {
                // Run your remote query fetch method immediately
                fetchSingleSearchVideo(targetId);
            }
        }

        // A category chosen in SearchCategoryVideoActivity narrows the feed to that category.
        String category = intent != null ? intent.getStringExtra("CATEGORY") : null;
        // An empty CATEGORY string is treated like a missing one, so the feed is left unchanged.
        if (category != null && !category.isEmpty()) {
            onApplyCategoryFilter(category);
        }
    }

    // Builds the screen in a fixed order. The pager and adapter come first, then the shared
    // WebView and back handling, then every button listener, the notification channel and the
    // comment list, and last the first data fetch. The fetch waits until the end because its
    // result is delivered through videoAdapter and viewPagerVideos, which must already exist by
    // then.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Edge-to-edge drawing lets the layout extend behind the system bars. The insets listener
        // below then deals only with the soft keyboard.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        // Only the IME inset is applied, as bottom padding on the content root, and the existing
        // left, top and right padding are kept. With the keyboard closed the IME bottom inset is
        // 0, so the padding drops back to 0. The insets are returned as received, so child views
        // still get them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
            // This pushes the current layout up by exactly the keyboard's height
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), imeInsets.bottom);
            return insets;
        });


        // Check if this is a fresh routing from the search execution
        String searchTargetId = null;
        // A launch from search carries IS_FROM_SEARCH and TARGET_VIDEO_ID. Only the ID is captured
        // here, and the fetch waits for the end of onCreate. A null or empty ID falls back to the
        // normal home feed.
        if (getIntent() != null && getIntent().getBooleanExtra("IS_FROM_SEARCH", false)) {
            String targetId = getIntent().getStringExtra("TARGET_VIDEO_ID");

            if (targetId != null && !targetId.isEmpty()) {
                // The selected video is fetched at the end of onCreate, in place of the home feed
                searchTargetId = targetId;
            }
        }

        viewPagerVideos = findViewById(R.id.viewPagerVideos);
        // The adapter is given videoList itself, so later fetches can clear and refill that list
        // in place. The rows reach the pager only after resetFilter copies them into the adapter's
        // filteredItems.
        videoAdapter = new VideoAdapter(videoList, this);
        viewPagerVideos.setAdapter(videoAdapter);
        // Vertical orientation makes each feed row a full page that is swiped up or down.
        viewPagerVideos.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        // On every page selection, the other attached holders are stopped and the new page is
        // rebound 100 ms later, so only the selected page plays.
        viewPagerVideos.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Positions outside videoList are ignored, for example a callback that arrives
                // while a fetch is clearing and refilling the list.
                if (position < 0 || position >= videoList.size()) {
                    return;
                }
                // Repeated selections of the same page are ignored. rebindCurrentPage records the
                // current page before scheduling its own refresh, so a selection of that page
                // caused by the data change does not schedule a second one.
                if (position == lastSelectedVideoPosition) {
                    return;
                }
                lastSelectedVideoPosition = position;
                // ViewPager2 keeps its pages in an internal RecyclerView at child index 0. Each
                // attached holder whose binding position differs from the new page is stopped,
                // which also hides its YouTube and VideoView surfaces.
                RecyclerView recyclerView = (RecyclerView) viewPagerVideos.getChildAt(0);
                if (recyclerView != null) {
                    for (int i = 0; i < recyclerView.getChildCount(); i++) {
                        View child = recyclerView.getChildAt(i);
                        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
                        if (holder instanceof VideoAdapter.VideoViewHolder) {
                            VideoAdapter.VideoViewHolder videoHolder = (VideoAdapter.VideoViewHolder) holder;
                            if (videoHolder.getBindingAdapterPosition() != position) {
                                videoHolder.stopThisHolderPlayback();
                            }
                        }
                    }
                }
                // The 100 ms delay gives the pager time to attach and lay out the selected holder.
                // If the holder is still missing when the delay ends, refreshSelectedVideo keeps
                // trying again.
                viewPagerVideos.postDelayed(() -> refreshSelectedVideo(position), 100);
            }
        });
        // One WebView is shared by every feed row. setVideoData sends Facebook links and other
        // non-video pages here instead of to the row's own player.
        fullscreenWebView = findViewById(R.id.fullscreenWebView);
        webViewOverlay = findViewById(R.id.webViewOverlay);

        // Configures the shared WebView once and hides it, together with its overlay, until a page
        // is shown.
        setupFullscreenWebView();

        // While the shared WebView is visible, back first walks its history and, once there is
        // none, stops and hides it. Otherwise the callback disables itself and dispatches the
        // press again, so it reaches the default handling instead of coming back into this
        // callback.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (fullscreenWebView != null && fullscreenWebView.getVisibility() == View.VISIBLE) {
                    if (fullscreenWebView.canGoBack()) {
                        fullscreenWebView.goBack();
                    } else {
                        stopWebViewPlayback();

                        if (loadingOverlay != null) {
                            loadingOverlay.setVisibility(View.GONE);
                        }
                    }

                    return;
                }

                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        });

        google = findViewById(R.id.google);

        View bottomNav = findViewById(R.id.bottomNavigationView);
        View leftLogo = findViewById(R.id.fixedTopLeftLogo);
        View footerUploadBtn = findViewById(R.id.btnFooterUpload);
        share = findViewById(R.id.share);
        btnvHome = findViewById(R.id.btnvHome);
        btnvVideo = findViewById(R.id.btnvVideo);
        fun = findViewById(R.id.fun);
        btnvCategory = findViewById(R.id.btnvCategory);
        btnNotification = findViewById(R.id.btnNotification);
        btnSearch = findViewById(R.id.btnSearch);
        searchBoxContainer = findViewById(R.id.searchBoxContainer);
        edtMainSearch = findViewById(R.id.edtMainSearch);
        btnCloseSearch = findViewById(R.id.btnCloseSearch);
        // The search row starts hidden and only btnSearch reveals it.
        if (searchBoxContainer != null) searchBoxContainer.setVisibility(View.GONE);
        commentBackground = findViewById(R.id.commentBackground);
        commentLayout = findViewById(R.id.commentLayout);
        recyclerComments = findViewById(R.id.recyclerComments);
        btnCloseComment = findViewById(R.id.btnCloseComment);
        edtComment = findViewById(R.id.edtComment);
        // The comment field gets white text and a light gray hint.
        edtComment.setTextColor(Color.WHITE);
        edtComment.setHintTextColor(Color.LTGRAY);
        btnNews = findViewById(R.id.btnNews);
        addnews = findViewById(R.id.addnews);
        anews=findViewById(R.id.anews);
        btnPostComment = findViewById(R.id.btnPostComment);
        newsids = findViewById(R.id.newsids);
        // The static deviceId is taken from this launch's DEVICE_ID extra and may be null. It is
        // forwarded to the news, search and upload screens and sent with comments and completion
        // reports. Because the field is static, a later instance of this activity overwrites it
        // for every instance.
        deviceId = getIntent().getStringExtra("DEVICE_ID");
        // The comment sheet and its dimmed backdrop start hidden; showCommentWindow reveals them.
        commentBackground.setVisibility(View.GONE);
        commentLayout.setVisibility(View.GONE);
        btnChannelList = findViewById(R.id.btnChannelList);
        btnCloseChannelList = findViewById(R.id.btnCloseChannelList);
        channelListPanel = findViewById(R.id.channelListPanel);
        recyclerChannelList = findViewById(R.id.recyclerChannelList);

        // The channel list gets its layout manager now, but its adapter only when loadChannels
        // first succeeds.
        recyclerChannelList.setLayoutManager(
                new LinearLayoutManager(this));
        channelListPanel.setVisibility(View.GONE);

        // Every open starts a new channel request, so the list is refreshed each time the panel
        // opens.
        btnChannelList.setOnClickListener(v ->
                openChannelPanel());

        // Closing slides the panel out and, when the slide ends, reloads the whole feed through
        // refreshMainActivity.
        btnCloseChannelList.setOnClickListener(v ->
                closeChannelPanel());

        // newsids, anews, addnews and btnNews each open ActivityNewsFeed with the same DEVICE_ID
        // extra. Each one is wired only if its view exists in the layout.
        if (newsids != null) {
            newsids.setOnClickListener(v -> {
                Intent intent = new Intent(this, ActivityNewsFeed.class);
                intent.putExtra("DEVICE_ID", deviceId);
                startActivity(intent);
            });
        }
        if (anews != null) {
            anews.setOnClickListener(v -> {
                Intent intent = new Intent(this, ActivityNewsFeed.class);
                intent.putExtra("DEVICE_ID", deviceId);
                startActivity(intent);
            });
        }
        if (addnews != null) {
            addnews.setOnClickListener(v -> {
                Intent intent = new Intent(this, ActivityNewsFeed.class);
                intent.putExtra("DEVICE_ID", deviceId);
                startActivity(intent);
            });
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33 on; older versions allow
        // notifications without asking. No permission-result callback is handled in this class, so
        // the answer does not change any flow here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 100);
            }
        }
        // The channel must exist before the first notify on API 26 and above.
        createNotificationChannel();
        // Blank or whitespace-only input gets an inline error and is not sent. postComment relies
        // on selectedVideo, which is set only once showCommentWindow has opened the sheet.
        btnPostComment.setOnClickListener(v -> {
            String comment = edtComment.getText().toString().trim();
            if (comment.isEmpty()) {
                edtComment.setError("Enter a comment");
                return;
            }
            postComment(comment);
        });
        // Slides the sheet down by its own height over 250 ms. The sheet and the backdrop are
        // hidden only when the animation ends, so the slide stays visible until it finishes.
        btnCloseComment.setOnClickListener(v -> {
            commentLayout.animate()
                    .translationY(commentLayout.getHeight())
                    .setDuration(250)
                    .withEndAction(() -> {
                        commentLayout.setVisibility(View.GONE);
                        commentBackground.setVisibility(View.GONE);
                    })
                    .start();
        });

        // Tapping the dimmed backdrop closes the sheet exactly as the close button does.
        commentBackground.setOnClickListener(v -> {
            commentLayout.animate()
                    .translationY(commentLayout.getHeight())
                    .setDuration(250)
                    .withEndAction(() -> {
                        commentLayout.setVisibility(View.GONE);
                        commentBackground.setVisibility(View.GONE);
                    })
                    .start();
        });
        // The adapter is built on commentList. loadComments later clears and refills that list and
        // passes it to updateComments.
        commentAdapter = new CommentAdapter(this, commentList);
        recyclerComments.setLayoutManager(new LinearLayoutManager(this));
        recyclerComments.setAdapter(commentAdapter);

        // Notifications are fetched at launch only when a DEVICE_ID extra is present. The bell
        // button below fetches them on demand and lets fetchSystemNotifications fall back to
        // another ID.
        String myDeviceId = getIntent().getStringExtra("DEVICE_ID");
        if (myDeviceId != null) {

            fetchSystemNotifications(this, myDeviceId);}
        if (btnNews != null) {
            btnNews.setOnClickListener(v -> {
                Intent intent = new Intent(this, ActivityNewsFeed.class);
                intent.putExtra("DEVICE_ID", deviceId);
                startActivity(intent);
            });
        }
        if (btnNotification != null) {
            // The button's context is this activity, so the lookup reads the current intent's
            // DEVICE_ID. A null ID makes fetchSystemNotifications use the Android ID or a stored
            // fallback instead.
            btnNotification.setOnClickListener(view -> {
                Context context = view.getContext();
                String existingDeviceId = (context instanceof android.app.Activity)
                        ? ((android.app.Activity) context).getIntent().getStringExtra("DEVICE_ID")
                        : null;

                fetchSystemNotifications(context, existingDeviceId);
            });
        }
        if (btnSearch != null) {
            // Shows the search row, focuses the field with the cursor at the end, and asks for the
            // keyboard. With SHOW_IMPLICIT the system may decline to show it.
            btnSearch.setOnClickListener(v -> {
                if (searchBoxContainer != null && edtMainSearch != null) {
                    // 1. Reveal the layout container
                    searchBoxContainer.setVisibility(View.VISIBLE);

                    // 2. Request focus so the cursor jumps into the input text field
                    edtMainSearch.requestFocus();

                    // 3. Position text cursor cleanly at the end
                    edtMainSearch.setSelection(edtMainSearch.getText().length());

                    // 4. Show the soft keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(edtMainSearch, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
        }

        // Listener for the X Close button
        if (btnCloseSearch != null) {
            // Clearing the text fires the TextWatcher with an empty query, which already restores
            // every row. resetFilter and the posted jump to page 0 then do the same again
            // explicitly.
            btnCloseSearch.setOnClickListener(v -> {

                if (edtMainSearch != null) {
                    edtMainSearch.setText("");
                    edtMainSearch.clearFocus();

                    // Reset adapter to full list
                    if (videoAdapter != null) {
                        videoAdapter.resetFilter();
                    }

                    // Safely scroll to first video
                    if (viewPagerVideos != null) {
                        // Posting runs the jump on a later main-loop pass, after the adapter
                        // change has been handled. Any exception from the pager is swallowed.
                        viewPagerVideos.post(() -> {
                            try {
                                viewPagerVideos.setCurrentItem(0, false);
                            } catch (Exception ignored) {
                            }
                        });
                    }
                }

                // Hide search panel
                if (searchBoxContainer != null) {
                    searchBoxContainer.setVisibility(View.GONE);
                }

                // Close keyboard safely
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                // The keyboard is hidden through the search field's window token, which exists
                // only while the field is attached to a window.
                if (imm != null && edtMainSearch != null) {
                    imm.hideSoftInputFromWindow(
                            edtMainSearch.getWindowToken(),
                            0
                    );
                }
            });
        }

        // Live filtering of the loaded feed as the user types
        if (edtMainSearch != null) {
            // Filters on every keystroke through filterVideos, which matches descriptions only.
            // The toast appears on each keystroke that leaves zero rows while the query is not
            // blank, so several non-matching letters in a row show it repeatedly.
            edtMainSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    String query = (s == null) ? "" : s.toString();

                    // Filter adapter safely
                    if (videoAdapter != null) {
                        videoAdapter.filterVideos(query);

                        // Show toast if adapter becomes empty
                        if (!query.trim().isEmpty()) {
                            if (videoAdapter.getItemCount() == 0) {
                                Toast.makeText(
                                        MainActivity.this,
                                        "No matching videos found",
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        if (fun != null) {
            // fun, btnvCategory and btnvVideo share the same pause step before starting their own
            // search screen.
            fun.setOnClickListener(v -> {
                Toast.makeText(this, "Opening Video Search...", Toast.LENGTH_SHORT).show();

                // Pause the currently visible video before leaving
                if (viewPagerVideos != null) {
                    // The holder for the current page is found through the pager's internal
                    // RecyclerView. Its VideoView is read by reflection from the field named
                    // videoView, which VideoViewHolder declares, and it is paused only if it is
                    // playing. Any lookup or cast failure is swallowed, and the new screen still
                    // opens.
                    View pagerView0 = viewPagerVideos.getChildAt(0);
                    if (pagerView0 instanceof RecyclerView) {
                        RecyclerView rv = (RecyclerView) pagerView0;
                        int currentIndex = viewPagerVideos.getCurrentItem();
                        RecyclerView.ViewHolder viewHolder = rv.findViewHolderForAdapterPosition(currentIndex);

                        if (viewHolder != null) {
                            try {
                                java.lang.reflect.Field videoViewField = viewHolder.getClass().getDeclaredField("videoView");
                                videoViewField.setAccessible(true);
                                android.widget.VideoView activePlayer = (android.widget.VideoView) videoViewField.get(viewHolder);

                                if (activePlayer != null && activePlayer.isPlaying()) {
                                    activePlayer.pause();
                                }
                            } catch (Exception e) {
                                // Safe fail
                            }
                        }
                    }
                }

                // Now open the search window
                Intent intent = new Intent(this, SearchCategoryVideoActivity.class);
                intent.putExtra("DEVICE_ID", deviceId);
                startActivity(intent);
            });
        }
        // --- CATEGORY SEARCH SCREEN CLICK LISTENER ---
        if (btnvCategory != null) {
            // The three search buttons open different screens: fun opens
            // SearchCategoryVideoActivity, this one opens SearchDriveActivity, and btnvVideo opens
            // SearchVideoActivity.
            btnvCategory.setOnClickListener(v -> {
                Toast.makeText(this, "Opening Video Search...", Toast.LENGTH_SHORT).show();

                // Pause the currently visible video before leaving
                if (viewPagerVideos != null) {
                    View pagerView0 = viewPagerVideos.getChildAt(0);
                    if (pagerView0 instanceof RecyclerView) {
                        RecyclerView rv = (RecyclerView) pagerView0;
                        int currentIndex = viewPagerVideos.getCurrentItem();
                        RecyclerView.ViewHolder viewHolder = rv.findViewHolderForAdapterPosition(currentIndex);

                        if (viewHolder != null) {
                            // Same reflective pause as in fun's listener; a failure is ignored and
                            // the screen still opens.
                            try {
                                java.lang.reflect.Field videoViewField = viewHolder.getClass().getDeclaredField("videoView");
                                videoViewField.setAccessible(true);
                                android.widget.VideoView activePlayer = (android.widget.VideoView) videoViewField.get(viewHolder);

                                if (activePlayer != null && activePlayer.isPlaying()) {
                                    activePlayer.pause();
                                }
                            } catch (Exception e) {
                                // Safe fail
                            }
                        }
                    }
                }

                // Now open the search window
                Intent intent = new Intent(this, SearchDriveActivity.class);
                intent.putExtra("DEVICE_ID", deviceId);
                startActivity(intent);
            });
        }

        if (btnvHome != null) {
            // Home goes back to page 0, starts a fresh home-feed fetch, and then opens
            // ActivityNewsFeed on top, so the refreshed feed loads behind the news screen.
            btnvHome.setOnClickListener(v -> {

                // 1. Snap back to video slot index 0 immediately
                if (videoAdapter != null && viewPagerVideos != null) {
                    viewPagerVideos.setCurrentItem(0, false);
                }

                // 2. Fetch base home feed
                fetchVideoFeedData();

                // 3. Open the news feed
                Intent intent = new Intent(MainActivity.this, ActivityNewsFeed.class);
                intent.putExtra("DEVICE_ID", deviceId);
                startActivity(intent);

            });
        }

        if (btnvVideo != null) {
            btnvVideo.setOnClickListener(v -> {

                // 1. User Experience Notification Toast
                Toast.makeText(this, "Opening Video Search...", Toast.LENGTH_SHORT).show();

                // Pause the currently visible video before leaving
                if (viewPagerVideos != null) {
                    View pagerView0 = viewPagerVideos.getChildAt(0);
                    if (pagerView0 instanceof RecyclerView) {
                        RecyclerView rv = (RecyclerView) pagerView0;
                        int currentIndex = viewPagerVideos.getCurrentItem();
                        RecyclerView.ViewHolder viewHolder = rv.findViewHolderForAdapterPosition(currentIndex);

                        if (viewHolder != null) {
                            // The same reflective pause once more; a missing videoView field or
                            // any other failure does not stop the navigation.
                            try {
                                java.lang.reflect.Field videoViewField = viewHolder.getClass().getDeclaredField("videoView");
                                videoViewField.setAccessible(true);
                                android.widget.VideoView activePlayer = (android.widget.VideoView) videoViewField.get(viewHolder);

                                if (activePlayer != null && activePlayer.isPlaying()) {
                                    activePlayer.pause();
                                }
                            } catch (Exception e) {
                                // Safe fail
                            }
                        }
                    }
                }

                // 2. Open your target destination screen
                Intent intent = new Intent(this, SearchVideoActivity.class);
                intent.putExtra("DEVICE_ID", deviceId);
                startActivity(intent);
            });
        }


        // Called after every listener is set, so the bottom bar and corner logo draw above the
        // pager. showWebViewUrl raises them again after it raises the WebView.
        if (bottomNav != null) bottomNav.bringToFront();
        if (leftLogo != null) leftLogo.bringToFront();

        if (footerUploadBtn != null) {
            // The upload screen also receives DEVICE_ID.
            footerUploadBtn.setOnClickListener(v -> {
                Toast.makeText(this, "Opening video gallery...", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(MainActivity.this, UploadActivity.class);
                intent.putExtra("DEVICE_ID", deviceId);
                startActivity(intent);
            });
        }

        // Exactly one initial fetch runs: the searched video when a target was captured above,
        // otherwise the home feed.
        if (searchTargetId != null) {
            fetchSingleSearchVideo(searchTargetId);
        } else {
            fetchVideoFeedData();
        }
    }

    // --- CHANNEL PANEL LOGIC ---
    private void closeChannelPanel() {

        // Returns without doing anything when the panel view is missing. The open flag is cleared
        // before the 300 ms slide of one panel width to the right. The panel is hidden and the
        // feed reloaded only when the slide ends.
        if (channelListPanel == null) return;

        channelPanelOpen = false;

        channelListPanel.animate()
                .translationX(channelListPanel.getWidth())
                .setDuration(300)
                .withEndAction(() -> {

                    channelListPanel.setVisibility(View.GONE);

                    refreshMainActivity();

                })
                .start();
    }
    // Resets the main screen: it hides the shared WebView, goes to page 0, empties videoList and
    // starts a new home-feed fetch. runOnUiThread lets callers on any thread use it.
    // notifyDataSetChanged alone does not refill the adapter's filteredItems, so the rows on
    // screen change only when fetchVideoFeedData later calls resetFilter.
    private void refreshMainActivity() {

        runOnUiThread(() -> {

            try {

                // STOP WEBVIEW PLAYBACK
                if (fullscreenWebView != null) {
                    // Unlike stopWebViewPlayback, this step only stops loading and hides the view;
                    // the page is not replaced with about:blank.
                    fullscreenWebView.stopLoading();
                    fullscreenWebView.setVisibility(View.GONE);

                    if (webViewOverlay != null) {
                        webViewOverlay.setVisibility(View.GONE);
                    }
                }

                // STOP VIEWPAGER PLAYBACK
                if (viewPagerVideos != null) {

                    viewPagerVideos.setCurrentItem(0, false);
                }

                // CLEAR OLD VIDEO LIST
                videoList.clear();

                if (videoAdapter != null) {
                    videoAdapter.notifyDataSetChanged();
                }

                // RELOAD MAIN VIDEOS
                fetchVideoFeedData();

                Log.d("MAIN_REFRESH", "MainActivity refreshed after channel close");

            } catch (Exception e) {

                Log.e("MAIN_REFRESH", "Unable to refresh MainActivity", e);

            }

        });

    }

    // Configures the shared WebView once, from onCreate. JavaScript must be on for the
    // evaluateJavascript call in forceFacebookVideosUnmuted to run. Disabling the user-gesture
    // rule for media lets page video start without a tap. Third-party cookies are accepted for
    // this WebView only, and a mobile browser user-agent string is sent. The client set below
    // drives the shared loading overlay from page start, finish and error events.
    private void setupFullscreenWebView() {
        if (fullscreenWebView == null) {
            return;
        }

        WebSettings settings = fullscreenWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        // A wide viewport with overview mode lays each page out at its declared width and zooms
        // out to fit the screen. All zooming is turned off.
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        settings.setUserAgentString(
                "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 " +
                        "(KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
        );

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(fullscreenWebView, true);

        fullscreenWebView.setBackgroundColor(Color.BLACK);
        // A black background and a hardware layer are set before any page loads.
        fullscreenWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        fullscreenWebView.setWebChromeClient(new WebChromeClient());

        fullscreenWebView.setWebViewClient(new WebViewClient() {

            // Both overloads follow the same rule. http and https links are loaded in this same
            // WebView and reported as handled. Every other scheme is also reported as handled but
            // never loaded, so it goes nowhere. A null request or URL returns false and leaves the
            // navigation to the WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request == null || request.getUrl() == null) {
                    return false;
                }

                String url = request.getUrl().toString();

                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                }

                return true;
            }

            // The String overload is the one older Android versions call, before the
            // WebResourceRequest variant existed.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) {
                    return false;
                }

                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                }

                return true;
            }

            // The shared loading overlay shows while each page loads.
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (loadingOverlay != null) {
                    loadingOverlay.setVisibility(View.VISIBLE);
                }
            }

            // Facebook pages get the unmute script at once and again after 300, 1000 and 2500 ms,
            // which reaches video elements the page adds after it finishes loading.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (loadingOverlay != null) {
                    loadingOverlay.setVisibility(View.GONE);
                }

                if (isFacebookUrl(url)) {
                    forceFacebookVideosUnmuted(view);
                    view.postDelayed(() -> forceFacebookVideosUnmuted(view), 300);
                    view.postDelayed(() -> forceFacebookVideosUnmuted(view), 1000);
                    view.postDelayed(() -> forceFacebookVideosUnmuted(view), 2500);
                }
            }

            // From API 23 this is called for every failed resource, not only the main page, and
            // each call hides the overlay and is logged.
            @Override
            public void onReceivedError(
                    WebView view,
                    android.webkit.WebResourceRequest request,
                    android.webkit.WebResourceError error
            ) {
                super.onReceivedError(view, request, error);

                Log.e("WEBVIEW", "Load error: " + (error == null ? "unknown" : error.getDescription()));

                if (loadingOverlay != null) {
                    loadingOverlay.setVisibility(View.GONE);
                }
            }
        });

        // Every touch-down reruns the unmute script at once, after 100 ms and after 500 ms, for
        // whatever page is shown, not only Facebook ones. Returning false lets the page still
        // receive the touch.
        fullscreenWebView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                forceFacebookVideosUnmuted(fullscreenWebView);
                fullscreenWebView.postDelayed(() -> forceFacebookVideosUnmuted(fullscreenWebView), 100);
                fullscreenWebView.postDelayed(() -> forceFacebookVideosUnmuted(fullscreenWebView), 500);
            }
            return false;
        });

        fullscreenWebView.setVisibility(View.GONE);

        if (webViewOverlay != null) {
            webViewOverlay.setVisibility(View.GONE);
        }
    }

    // Case-insensitive substring match anywhere in the URL, so a Facebook address appearing inside
    // a query parameter of another link also counts. A null URL gives false.
    private boolean isFacebookUrl(String url) {
        if (url == null) {
            return false;
        }

        String lower = url.toLowerCase(java.util.Locale.US);

        return lower.contains("facebook.com/")
                || lower.contains("fb.watch/")
                || lower.contains("m.facebook.com/")
                || lower.contains("www.facebook.com/");
    }

    // Case-insensitive substring match on common media extensions anywhere in the URL, path or
    // query. setVideoData sends a URL that matches neither this nor isYoutubeUrl to the shared
    // WebView as a web page.
    private boolean isDirectVideoUrl(String url) {
        if (url == null) {
            return false;
        }

        String lower = url.toLowerCase(java.util.Locale.US);

        return lower.contains(".mp4")
                || lower.contains(".m3u8")
                || lower.contains(".webm")
                || lower.contains(".mov")
                || lower.contains(".mkv")
                || lower.contains(".3gp")
                || lower.contains(".ts")
                || lower.contains(".m4v");
    }

    // Shows url in the shared WebView over the feed; a null or blank URL does nothing. The
    // activity-level YouTube player is paused, the loading overlay is shown and the WebView is
    // raised. The header, logo and bottom bar are then raised again so they stay above it. The
    // boolean only selects the log tag. On any exception the loading overlay is hidden.
    private void showWebViewUrl(String url, boolean isFacebookUrl) {
        if (fullscreenWebView == null || url == null || url.trim().isEmpty()) {
            return;
        }

        try {
            if (youtubePlayer != null) {
                youtubePlayer.pause();
            }

            fullscreenWebView.setVisibility(View.VISIBLE);

            if (webViewOverlay != null) {
                webViewOverlay.setVisibility(View.GONE);
            }

            if (loadingOverlay != null) {
                loadingOverlay.setVisibility(View.VISIBLE);
            }

            fullscreenWebView.bringToFront();

            // The fixed bottom navigation/header must remain above the player
            View bottomNavigationView = findViewById(R.id.bottomNavigationView);
            View headerCard = findViewById(R.id.headerCard);
            View fixedTopLeftLogo = findViewById(R.id.fixedTopLeftLogo);

            if (headerCard != null) {
                headerCard.bringToFront();
            }

            if (fixedTopLeftLogo != null) {
                fixedTopLeftLogo.bringToFront();
            }

            if (bottomNavigationView != null) {
                bottomNavigationView.bringToFront();
            }

            // Only surrounding whitespace is removed before loading.
            String finalUrl = url.trim();

            if (isFacebookUrl) {
                Log.d("FACEBOOK_PLAYBACK", "Loading Facebook URL = " + finalUrl);
            } else {
                Log.d("WEBVIEW_PLAYBACK", "Loading website URL = " + finalUrl);
            }

            fullscreenWebView.loadUrl(finalUrl);

        } catch (Exception e) {
            Log.e("WEBVIEW", "Unable to open URL", e);

            if (loadingOverlay != null) {
                loadingOverlay.setVisibility(View.GONE);
            }
        }
    }

    // Stops the shared WebView and loads about:blank so any page audio or video ends, then hides
    // it and its overlay. setVideoData calls it before every YouTube or direct-video bind, so
    // moving to such a row closes any page left open.
    private void stopWebViewPlayback() {
        if (fullscreenWebView != null) {
            try {
                fullscreenWebView.stopLoading();
                fullscreenWebView.loadUrl("about:blank");
            } catch (Exception ignored) {
            }

            fullscreenWebView.setVisibility(View.GONE);

            if (webViewOverlay != null) {
                webViewOverlay.setVisibility(View.GONE);
            }
        }
    }

    // Both helpers pass straight to showWebViewUrl; the boolean only changes what is logged.
    private void playFacebookFromMain(String facebookUrl) {
        showWebViewUrl(facebookUrl, true);
    }

    private void playWebsiteFromMain(String websiteUrl) {
        showWebViewUrl(websiteUrl, false);
    }

    // Injects a script that unmutes every video element (muted and defaultMuted off, volume 1,
    // muted attribute removed, playsinline set) and starts any paused one. It also clicks buttons
    // whose aria-label or title contains unmute or sound on, or whose text is exactly unmute.
    // Rejected play promises and per-element errors are swallowed. The script also starts a 300 ms
    // interval that repeats this. window.__pstvcmAudioTimer is checked first, so each loaded page
    // gets one interval, and a new page load starts with a fresh window.
    private void forceFacebookVideosUnmuted(WebView view) {
        if (view == null) {
            return;
        }

        String javascript =
                "(function() {" +
                        "function forceAudio() {" +
                        "    try {" +
                        "        var videos = document.querySelectorAll('video');" +
                        "        for (var i = 0; i < videos.length; i++) {" +
                        "            var v = videos[i];" +
                        "            try {" +
                        "                v.muted = false;" +
                        "                v.defaultMuted = false;" +
                        "                v.volume = 1.0;" +
                        "                v.removeAttribute('muted');" +
                        "                v.setAttribute('playsinline', '');" +
                        "                if (v.paused) {" +
                        "                    var p = v.play();" +
                        "                    if (p && p.catch) {" +
                        "                        p.catch(function(e) {});" +
                        "                    }" +
                        "                }" +
                        "            } catch(e) {}" +
                        "        }" +
                        "        var buttons = document.querySelectorAll(" +
                        "            'button,[role=\"button\"],[aria-label]'" +
                        "        );" +
                        "        for (var j = 0; j < buttons.length; j++) {" +
                        "            var b = buttons[j];" +
                        "            try {" +
                        "                var label = (" +
                        "                    b.getAttribute('aria-label') || ''" +
                        "                ).toLowerCase();" +
                        "                var title = (" +
                        "                    b.getAttribute('title') || ''" +
                        "                ).toLowerCase();" +
                        "                var text = (" +
                        "                    b.innerText || ''" +
                        "                ).toLowerCase();" +
                        "                if (" +
                        "                    label.indexOf('unmute') >= 0 ||" +
                        "                    label.indexOf('sound on') >= 0 ||" +
                        "                    title.indexOf('unmute') >= 0 ||" +
                        "                    title.indexOf('sound on') >= 0 ||" +
                        "                    text === 'unmute'" +
                        "                ) {" +
                        "                    b.click();" +
                        "                }" +
                        "            } catch(e) {}" +
                        "        }" +
                        "    } catch(e) {}" +
                        "}" +
                        "forceAudio();" +
                        "if (!window.__pstvcmAudioTimer) {" +
                        "    window.__pstvcmAudioTimer = setInterval(" +
                        "        forceAudio, 300" +
                        "    );" +
                        "}" +
                        "})();";

        // The callback only logs; the script's result value is not used.
        view.evaluateJavascript(
                javascript,
                value -> Log.d("FACEBOOK_AUDIO", "Facebook audio command executed")
        );
    }

    // Makes the panel visible, then on the next layout pass moves it one width to the right and
    // slides it back to 0 over 300 ms. The post is needed because getWidth() returns 0 before the
    // panel is first laid out. loadChannels runs on every open.
    private void openChannelPanel() {

        channelListPanel.setVisibility(View.VISIBLE);

        channelListPanel.post(() -> {

            channelListPanel.setTranslationX(
                    channelListPanel.getWidth());

            channelListPanel.animate()
                    .translationX(0)
                    .setDuration(300)
                    .start();
        });

        loadChannels();
    }

    // Shows one message two ways on the UI thread: as a dialog pinned near the top of the screen
    // and as a status bar notification. A context that is not an Activity makes it return at once,
    // so no notification is posted either. The dialog cannot be closed by back or an outside tap.
    // The notification always uses id 1001, so a newer message replaces the older one instead of
    // stacking.
    public static void showStatusBarNotification(
            Context context,
            String message,
            String currentDeviceId
    ) {

        // Safety check: context must be an Activity for dialogs/UI windows
        if (!(context instanceof android.app.Activity)) {
            return;
        }

        android.app.Activity activity = (android.app.Activity) context;

        // runOnUiThread lets callers on any thread use this, since both the dialog and the
        // notification are built here.
        activity.runOnUiThread(() -> {

            // -----------------------------------------
            // 1. IN-APP DROP-DOWN FLOATING ALERT WINDOW
            // -----------------------------------------
            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(
                            activity,
                            android.R.style.Theme_DeviceDefault_Dialog_Alert
                    );

            // Craft a lightweight interior structure container
            android.widget.LinearLayout layout =
                    new android.widget.LinearLayout(activity);

            layout.setOrientation(android.widget.LinearLayout.VERTICAL);

            // The padding values are raw pixels, while setTextSize below uses scaled pixels, so
            // the spacing does not grow with screen density.
            layout.setPadding(64, 48, 64, 48);

            layout.setBackgroundColor(Color.parseColor("#121212"));

            // Configure window headline
            android.widget.TextView title =
                    new android.widget.TextView(activity);

            title.setText("PSTV MOVIES UPDATE");

            title.setTextColor(Color.parseColor("#E50914"));

            title.setTextColor(Color.parseColor("#E50914"));

            title.setTextSize(20);

            title.setTypeface(null, android.graphics.Typeface.BOLD);

            title.setGravity(Gravity.CENTER);

            title.setPadding(0, 0, 0, 24);

            layout.addView(title);

            // Configure the message text
            android.widget.TextView messageView =
                    new android.widget.TextView(activity);

            messageView.setText(message);

            messageView.setTextColor(Color.WHITE);

            messageView.setTextSize(18);

            messageView.setGravity(Gravity.CENTER);

            // The arguments are an extra of 1.2 px plus 1.2 times the normal line height.
            messageView.setLineSpacing(1.2f, 1.2f);

            messageView.setPadding(0, 0, 0, 48);

            layout.addView(messageView);

            // Configure clean confirmation button hook
            android.widget.Button okButton =
                    new android.widget.Button(activity);

            okButton.setText("CLOSE WINDOW");

            okButton.setTextColor(Color.WHITE);

            okButton.setTextSize(14);

            okButton.setTypeface(null, android.graphics.Typeface.BOLD);

            okButton.setBackgroundTintList(
                    android.content.res.ColorStateList.valueOf(
                            Color.parseColor("#2C2C2C")
                    )
            );

            layout.addView(okButton);

            builder.setView(layout);
            // Not cancelable, so only the button closes the dialog.
            builder.setCancelable(false);
            androidx.appcompat.app.AlertDialog alert = builder.create();

            // The button starts a GET on its own thread and dismisses the dialog right away
            // without waiting. Only the status code is requested and the body is ignored. A
            // failure is only printed.
            okButton.setOnClickListener(v -> {
                new Thread(() -> {
                    try {
                        // A null device ID is sent as unknown_device; any other ID is trimmed and
                        // URL-encoded.
                        String safeDeviceId = currentDeviceId != null
                                ? currentDeviceId.trim()
                                : "unknown_device";

                        String encodedDeviceId = URLEncoder.encode(
                                safeDeviceId,
                                "UTF-8"
                        );

                        URL url = new URL(
                                "https://videohub.example/notification2.php?deviceid=" +
                                        encodedDeviceId
                        );

                        HttpURLConnection conn =
                                (HttpURLConnection) url.openConnection();

                        conn.setRequestMethod("GET");
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(5000);

                        conn.setRequestProperty(
                                "User-Agent",
                                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                                        "AppleWebKit/537.36"
                        );

                        conn.setRequestProperty(
                                "Accept",
                                "text/plain"
                        );

                        // getResponseCode() is the call that actually sends the request; nothing
                        // else from the response is used.
                        conn.getResponseCode();

                        conn.disconnect();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();

                // Close dialog after the request has started
                alert.dismiss();
            });

            // The dialog is shown only while the activity is neither finishing nor destroyed,
            // because showing a dialog for a finished activity throws BadTokenException.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                alert.show();

                if (alert.getWindow() != null) {
                    android.view.Window window = alert.getWindow();
                    // The window spans the full width, sits at the top with a 120 px drop, and
                    // gets a transparent background so only the dark layout shows.
                    window.setGravity(Gravity.TOP);
                    window.setLayout(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    android.view.WindowManager.LayoutParams params = window.getAttributes();
                    params.y = 120;
                    window.setAttributes(params);
                    window.setBackgroundDrawable(
                            new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT)
                    );
                }
            }

            // -----------------------------------------
            // 2. REAL HARDWARE STATUS BAR NOTIFICATION
            // -----------------------------------------

            android.content.Intent notificationIntent =
                    new android.content.Intent(activity, com.example.pstvcm.MainActivity.class);
            // The feed opened from the notification keeps this device id.
            notificationIntent.putExtra("DEVICE_ID", currentDeviceId);

            // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
            // overwrite its DEVICE_ID extra. FLAG_IMMUTABLE is required from Android 12 on.
            // Tapping the notification opens MainActivity with that ID.
            android.app.PendingIntent pendingIntent =
                    android.app.PendingIntent.getActivity(
                            activity,
                            0,
                            notificationIntent,
                            android.app.PendingIntent.FLAG_UPDATE_CURRENT |
                                    android.app.PendingIntent.FLAG_IMMUTABLE
                    );

            // On API 26 and above, CHANNEL_ID must already exist; createNotificationChannel
            // creates it in onCreate. PRIORITY_HIGH only matters below API 26, because from then
            // on the channel's importance decides. BigTextStyle lets a long message expand beyond
            // one line, and auto-cancel removes the notification when it is tapped.
            androidx.core.app.NotificationCompat.Builder notificationBuilder =
                    new androidx.core.app.NotificationCompat.Builder(
                            activity,
                            CHANNEL_ID
                    )
                            .setSmallIcon(R.drawable.ic_notification)

                            .setContentTitle("PSTV MOVIES UPDATE")

                            .setContentText(message)

                            .setStyle(
                                    new androidx.core.app.NotificationCompat.BigTextStyle()
                                            .bigText(message)
                            )

                            .setPriority(
                                    androidx.core.app.NotificationCompat.PRIORITY_HIGH
                            )

                            .setAutoCancel(true)

                            .setContentIntent(pendingIntent);

            android.app.NotificationManager notificationManager =
                    (android.app.NotificationManager)
                            activity.getSystemService(
                                    Context.NOTIFICATION_SERVICE
                            );

            // From API 33 this notify shows nothing unless POST_NOTIFICATIONS was granted.
            notificationManager.notify(
                    1001,
                    notificationBuilder.build()
            );

            if (!activity.isFinishing()
                    && !activity.isDestroyed()) {

                alert.show();
            }

        });
    }
    // --- SERVER FETCHING METHOD ---
    public static void fetchSystemNotifications(
            Context context, String injectedDeviceId) {

        // Works out a device ID, asks the server for a pending message on a new thread, and hands
        // any real message to showStatusBarNotification on the main thread. ID order: the trimmed
        // injected ID first. Otherwise the Android ID. If that is missing, blank or equal to one
        // fixed value, the STABLE_DEVICE_ID preference, which defaults to unknown_device. A
        // main-looper Handler carries both the result and any error toast back to the UI thread.
        android.os.Handler mainHandler =
                new android.os.Handler(
                        android.os.Looper.getMainLooper()
                );

        String localDeviceId = "";

        // Use injected ID first
        if (injectedDeviceId != null &&
                !injectedDeviceId.trim().isEmpty()) {

            localDeviceId = injectedDeviceId.trim();

        } else {

            // Fall back to the Android ID
            try {

                localDeviceId = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID
                );

            } catch (Exception ignored) {
            }

            // Fallback stable ID
            if (localDeviceId == null ||
                    localDeviceId.trim().isEmpty() ||
                    localDeviceId.equals("9774d56d682e549c")) {

                // The preference is only read here; this method never writes STABLE_DEVICE_ID.
                android.content.SharedPreferences prefs =
                        context.getSharedPreferences(
                                "AppPrefsFile",
                                Context.MODE_PRIVATE
                        );

                localDeviceId =
                        prefs.getString(
                                "STABLE_DEVICE_ID",
                                "unknown_device"
                        );
            }

            localDeviceId = localDeviceId.trim();
        }

        final String finalDeviceId = localDeviceId;

        new Thread(() -> {

            StringBuilder result = new StringBuilder();

            try {

                String encodedId =
                        java.net.URLEncoder.encode(
                                finalDeviceId,
                                "UTF-8"
                        );

                String urlString =
                        "https://videohub.example/notification.php?deviceid="
                                + encodedId;

                URL url = new URL(urlString);

                HttpURLConnection conn =
                        (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("GET");
                // Connect and read timeouts of 8 seconds bound how long the thread can wait. A
                // timeout lands in the catch and shows a Connection Error toast.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);

                conn.setRequestProperty(
                        "User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                                "AppleWebKit/537.36"
                );

                conn.setRequestProperty(
                        "Accept",
                        "text/plain,text/html"
                );

                conn.setRequestProperty(
                        "Connection",
                        "keep-alive"
                );

                int responseCode =
                        conn.getResponseCode();

                // Only a 200 reply is read as a message. Any other status becomes the text
                // server_error_ plus the code, for example server_error_500, and the main-thread
                // check below drops it, so server errors are never shown as messages.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader reader =
                            new BufferedReader(
                                    new InputStreamReader(
                                            conn.getInputStream()
                                    )
                            );

                    String line;

                    // readLine strips line breaks, so a multi-line message arrives joined into one
                    // line with no separators.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    reader.close();

                } else {

                    result.append("server_error_")
                            .append(responseCode);

                }

                conn.disconnect();

                final String finalResponse =
                        result.toString().trim();

                mainHandler.post(() -> {

                    // A message is shown only if it is non-empty after trimming, is not none in
                    // any letter case, and is not a server_error_ marker.
                    if (!finalResponse.isEmpty() &&
                            !finalResponse.equalsIgnoreCase("none") &&
                            !finalResponse.startsWith("server_error_")) {

                        // FINAL POPUP CALL
                        showStatusBarNotification(
                                context,
                                finalResponse,
                                finalDeviceId
                        );

                    }
                });

            } catch (Exception e) {

                e.printStackTrace();

                String errorMessage =
                        e.getMessage() != null
                                ? e.getMessage()
                                : e.toString();

                // Network and parse failures appear as a long toast on the application context,
                // which stays valid even if the activity is gone.
                mainHandler.post(() ->
                        Toast.makeText(
                                context.getApplicationContext(),
                                "Connection Error: " + errorMessage,
                                Toast.LENGTH_LONG
                        ).show()
                );

            }

        }).start();
    }
    // The channel that showStatusBarNotification posts to.
    private static final String CHANNEL_ID =
            "pstv_notifications";

    // Registers the pstv_notifications channel on API 26 and above, where every notification needs
    // a channel; older versions skip this. Creating a channel that already exists only updates its
    // name and description, so repeating this in every onCreate still leaves a single channel.
    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel =
                    new NotificationChannel(

                            CHANNEL_ID,

                            "PSTV Alerts",

                            NotificationManager.IMPORTANCE_DEFAULT
                    );

            channel.setDescription(
                    "Channel for PSTV stream updates and system messages");

            NotificationManager manager =
                    getSystemService(
                            NotificationManager.class
                    );

            if (manager != null) {

                manager.createNotificationChannel(channel);

            }
        }
    }

    // --- LOADS THE VIDEO PICKED IN SEARCH ---
    private void fetchSingleSearchVideo(String targetId) {
        // Loads the row picked in search. The request is queued on executorService, so it runs
        // after any fetch already waiting there. The reply must be a JSON array, and each element
        // becomes a VideoItem. Only a non-empty result replaces videoList; an empty one shows a
        // failure toast and keeps the current feed. Any network or JSON error shows a toast
        // starting with Filter Error.
        executorService.execute(() -> {
            try {
                String encodedId = java.net.URLEncoder.encode(targetId, "UTF-8");
                String urlString = "https://videohub.example/play3.php?tid=" + encodedId;

                Log.d("NetworkFetch", "Connecting to path: " + urlString);

                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Connect and read timeouts of 10 seconds; a timeout throws into the catch at the
                // end.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                // getInputStream throws for a status of 400 or above, which also ends in the
                // catch.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) { response.append(line); }
                reader.close();

                org.json.JSONArray jsonArray = new org.json.JSONArray(response.toString());
                List<VideoItem> fetchedList = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    org.json.JSONObject item = jsonArray.getJSONObject(i);
                    // convertGoogleDriveUrl rewrites links containing ://google.com into its
                    // direct form and returns every other URL unchanged. Spaces are then escaped,
                    // so a path ending in my clip.mp4 becomes my%20clip.mp4.
                    String rawVideoUrl = convertGoogleDriveUrl(item.optString("video_url", ""));

                    if (rawVideoUrl != null) {
                        rawVideoUrl = rawVideoUrl.replaceAll(" ", "%20");
                    }

                    // Missing keys fall back to defaults: @unknown_channel for the channel name
                    // and empty strings for everything else.
                    String channelName = item.optString("channel_name", "@unknown_channel");
                    String description = item.optString("description", "");
                    String pictures = item.optString("pictures", "");
                    String id = item.optString("id", "");
                    String liveShowTime = item.optString("liveshow", "");
                    String sponsorText = item.optString("sponsor", "");

                    // Every row gets the same type tag instead of the row's own types value.
                    // setVideoData plays its advert only for type 6, so that step never applies to
                    // searched rows.
                    String fixedLabelTag = "play2_locked";
                    Log.d("PayloadVerification", "Parsing Row [" + i + "] -> URL: " + rawVideoUrl + " | TID: " + fixedLabelTag);

                    fetchedList.add(new VideoItem(fixedLabelTag, id, rawVideoUrl, channelName, description, pictures, liveShowTime, sponsorText));
                }

                runOnUiThread(() -> {
                    if (!fetchedList.isEmpty()) {
                        videoList.clear();
                        videoList.addAll(fetchedList);

                        // The scrolling container is looked up by resource name, trying
                        // recyclerView, then viewPager2, then mainRecyclerView. getIdentifier
                        // returns 0 for a name that does not exist, and that name is skipped. If
                        // no name resolves to a view, the delayed scroll below is skipped and only
                        // the adapter is refreshed.
                        int recyclerRootId = getResources().getIdentifier("recyclerView", "id", getPackageName());
                        int viewPagerId = getResources().getIdentifier("viewPager2", "id", getPackageName());
                        int mainRecyclerId = getResources().getIdentifier("mainRecyclerView", "id", getPackageName());

                        View targetView = null;
                        if (recyclerRootId != 0) targetView = findViewById(recyclerRootId);
                        if (targetView == null && viewPagerId != 0) targetView = findViewById(viewPagerId);
                        if (targetView == null && mainRecyclerId != 0) targetView = findViewById(mainRecyclerId);

                        // If the adapter is missing, build it here
                        if (videoAdapter != null) {
                            videoAdapter.resetFilter();
                        } else {
                            Log.d("NullAdapterFix", "videoAdapter was null. Instantiating via reflection.");

                            try {
                                // Fill the constructor arguments by parameter type
                                java.lang.reflect.Constructor<?>[] allConstructors = VideoAdapter.class.getConstructors();
                                if (allConstructors.length > 0) {
                                    java.lang.reflect.Constructor<?> primaryConstructor = allConstructors[0];
                                    java.lang.Class<?>[] requiredParams = primaryConstructor.getParameterTypes();

                                    Object[] constructorArgs = new Object[requiredParams.length];
                                    for (int p = 0; p < requiredParams.length; p++) {
                                        if (java.util.List.class.isAssignableFrom(requiredParams[p])) {
                                            constructorArgs[p] = videoList;
                                        } else if (android.content.Context.class.isAssignableFrom(requiredParams[p])) {
                                            constructorArgs[p] = this;
                                        } else {
                                            constructorArgs[p] = null;
                                        }
                                    }
                                    videoAdapter = (VideoAdapter) primaryConstructor.newInstance(constructorArgs);
                                }
                            } catch (Exception reflectionError) {
                                reflectionError.printStackTrace();
                                Log.e("NullAdapterFix", "Reflection adapter instantiation failed.");
                            }

                            // Attach the rebuilt adapter to the found container
                            if (targetView != null && videoAdapter != null) {
                                try {
                                    // setAdapter is looked up first with the adapter's superclass,
                                    // RecyclerView.Adapter, which is the parameter type of both
                                    // RecyclerView.setAdapter and ViewPager2.setAdapter, and then
                                    // with the exact class. If both lookups fail, the error is
                                    // only printed.
                                    java.lang.reflect.Method setAdapterMethod = targetView.getClass().getMethod("setAdapter", videoAdapter.getClass().getSuperclass());
                                    setAdapterMethod.invoke(targetView, videoAdapter);
                                } catch (Exception e) {
                                    try {
                                        java.lang.reflect.Method directSetAdapter = targetView.getClass().getMethod("setAdapter", videoAdapter.getClass());
                                        directSetAdapter.invoke(targetView, videoAdapter);
                                    } catch (Exception ignored) { ignored.printStackTrace(); }
                                }
                            }
                        }

                        if (targetView != null) {
                            final View layoutView = targetView;
                            // After 400 ms, giving the data change time to lay out, the container
                            // is scrolled to item 0 and the adapter told to rebind. If the found
                            // view is the content root, its first child whose class name contains
                            // RecyclerView or ViewPager2 is used instead. scrollToPosition, which
                            // RecyclerView has, is tried first, and setCurrentItem(int, boolean),
                            // which ViewPager2 has, is the fallback.
                            targetView.postDelayed(() -> {
                                try {
                                    // If the root content view was found, use its first RecyclerView/ViewPager2 child
                                    View actualUIContainer = layoutView;
                                    if (layoutView instanceof android.view.ViewGroup && layoutView.getId() == android.R.id.content) {
                                        android.view.ViewGroup root = (android.view.ViewGroup) layoutView;
                                        for (int j = 0; j < root.getChildCount(); j++) {
                                            View child = root.getChildAt(j);
                                            String childName = child.getClass().getName();
                                            if (childName.contains("RecyclerView") || childName.contains("ViewPager2")) {
                                                actualUIContainer = child;
                                                break;
                                            }
                                        }
                                    }

                                    // Scroll the container back to the first item
                                    try {
                                        java.lang.reflect.Method scrollMethod = actualUIContainer.getClass().getMethod("scrollToPosition", int.class);
                                        scrollMethod.invoke(actualUIContainer, 0);
                                    } catch (Exception ex1) {
                                        try {
                                            java.lang.reflect.Method pagerScroll = actualUIContainer.getClass().getMethod("setCurrentItem", int.class, boolean.class);
                                            pagerScroll.invoke(actualUIContainer, 0, false);
                                        } catch (Exception ex2) {}
                                    }

                                    // Refresh the adapter so the new items get bound
                                    if (videoAdapter != null) {
                                        videoAdapter.notifyDataSetChanged();
                                        videoAdapter.notifyItemChanged(0);
                                    }

                                    actualUIContainer.requestFocus();
                                    actualUIContainer.invalidate();

                                } catch (Exception ex) {
                                    Log.e("SearchPlaybackError", "Layout update failed: " + ex.getMessage());
                                }

                            }, 400);
                        }

                        Toast.makeText(MainActivity.this, "Displaying selected video track...", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, "Failed to load searched video target.", Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Filter Error: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }


    // Immutable feed row built from one JSON object by the three fetch methods. The constructor
    // takes the type first, ahead of the ID, in a different order from the fields, and stores
    // every value as given. videoType, liveshow and sponsors each have two accessors that return
    // the same field.
    public static class VideoItem {

        private final String videoId;
        private final String videoUrl;
        private final String channelName;
        private final String description;
        private final String imageUrl;

        /**
         * Holds the feed's types value for home rows, or the fixed search tag for search and
         * category rows. setVideoData plays an advert after a row whose type is exactly 6.
         */
        private final String videoType;
        /**
         * liveshow and sponsors are raw strings. setVideoData shows the live label or the advert
         * overlay only when the value is non-blank and not exactly 0.
         */
        private final String liveshow;
        private final String sponsors;

        public VideoItem(
                String videoType,
                String videoId,
                String videoUrl,
                String channelName,
                String description,
                String imageUrl,
                String liveshow,
                String sponsors
        ) {

            this.videoId = videoId;

            this.videoUrl = videoUrl;

            this.channelName = channelName;
            this.description = description;

            this.imageUrl = imageUrl;

            this.videoType = videoType;
            this.liveshow = liveshow;
            this.sponsors = sponsors;
        }

        public String getVideoId() {
            return videoId;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public String getChannelName() {
            return channelName;
        }

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getVideoType() {
            return videoType;
        }

        public String videoType() {
            return videoType;
        }

        public String liveshow() {
            return liveshow;
        }

        public String sponsors() {
            return sponsors;
        }

        public String getLiveshow() {
            return liveshow;
        }

        public String getSponsors() {
            return sponsors;
        }
    }

    // Static, so all instances of this activity share it; it is read by the adapter's completion
    // listener and by postComment. It starts empty, and onCreate replaces it with the DEVICE_ID
    // extra, which may be null.
    private static String deviceId = "";
    // Row whose comments are open; showCommentWindow sets it and postComment reads it.
    private VideoItem selectedVideo;
    // Full row list from the last successful fetch. It is the adapter's items list, so each fetch
    // replaces its contents in place, on the UI thread, instead of assigning a new list.
    private final List<VideoItem> videoList = new ArrayList<>();
    private ViewPager2 viewPagerVideos;
    private VideoAdapter videoAdapter;
    private ImageButton btnPostComment;
    // Single-thread executor shared by the three feed fetches, so they run one at a time in the
    // order they were started, and their UI updates are posted in that same order. The last one to
    // finish with rows decides what videoList holds.
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    // Last page handled by onPageSelected. -1 means no page yet, so page 0 is still handled the
    // first time it is selected.
    private int lastSelectedVideoPosition = -1;
    private ImageView addnews;

    // Comments for selectedVideo; loadComments replaces its contents as a whole on the UI thread.
    private ArrayList<CommentModel> commentList = new ArrayList<>();
    // Loads one category's playlist into the feed. The request, parsing and type tagging match
    // fetchSingleSearchVideo, but the category is sent as the tid of a different endpoint. A
    // non-empty result replaces videoList and, through resetFilter, the pager rows, then tries to
    // restart playback of the first row directly. An empty result keeps the current feed and shows
    // a toast, and any failure shows a Filter Error toast.
    private void fetchFilteredVideoData(String category) {
        executorService.execute(() -> {
            try {
                // URLEncoder.encode throws on a null category, which ends in the catch;
                // onNewIntent only passes non-empty strings.
                String encodedId = java.net.URLEncoder.encode(category, "UTF-8");
                String urlString = "https://videohub.example/play2.php?tid=" + encodedId;

                Log.d("NetworkFetch", "Connecting to path: " + urlString);

                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                org.json.JSONArray jsonArray = new org.json.JSONArray(response.toString());
                List<VideoItem> fetchedList = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    org.json.JSONObject item = jsonArray.getJSONObject(i);
                    String rawVideoUrl = convertGoogleDriveUrl(item.optString("video_url", ""));

                    if (rawVideoUrl != null) {
                        rawVideoUrl = rawVideoUrl.replaceAll(" ", "%20");
                    }

                    String channelName = item.optString("channel_name", "@unknown_channel");
                    String description = item.optString("description", "");
                    String pictures = item.optString("pictures", "");
                    String id = item.optString("id", "");
                    String liveShowTime = item.optString("liveshow", "");
                    String sponsorText = item.optString("sponsor", "");

                    // The same fixed tag as in search results, so category rows never get the type
                    // 6 advert.
                    String fixedLabelTag = "play2_locked";
                    Log.d("PayloadVerification", "Parsing Row [" + i + "] -> URL: " + rawVideoUrl + " | TID: " + fixedLabelTag);

                    fetchedList.add(new VideoItem(fixedLabelTag, id, rawVideoUrl, channelName, description, pictures, liveShowTime, sponsorText));
                }

                runOnUiThread(() -> {
                    if (!fetchedList.isEmpty()) {
                        videoList.clear();
                        videoList.addAll(fetchedList);

                        // Called without a null check, so this path relies on onCreate having
                        // created videoAdapter already.
                        videoAdapter.resetFilter();

                        // Restart playback of the first item in the visible player
                        // Find the scrolling container view id dynamically
                        int recyclerRootId = getResources().getIdentifier("recyclerView", "id", getPackageName());
                        int viewPagerId = getResources().getIdentifier("viewPager2", "id", getPackageName());
                        View layoutView = null;
                        if (recyclerRootId != 0) layoutView = findViewById(recyclerRootId);
                        if (layoutView == null && viewPagerId != 0) layoutView = findViewById(viewPagerId);

                        if (layoutView != null) {
                            final View targetView = layoutView;

                            // Run shortly after the adapter update
                            targetView.postDelayed(() -> {
                                try {
                                    // Scroll to position 0 so the new playlist row is presented on screen
                                    try {
                                        // scrollToPosition is tried first and setCurrentItem(0,
                                        // false) second. If neither exists, the exception ends
                                        // this whole block in its outer catch.
                                        java.lang.reflect.Method scrollMethod = targetView.getClass().getMethod("scrollToPosition", int.class);
                                        scrollMethod.invoke(targetView, 0);
                                    } catch (Exception ex1) {
                                        java.lang.reflect.Method pagerScroll = targetView.getClass().getMethod("setCurrentItem", int.class, boolean.class);
                                        pagerScroll.invoke(targetView, 0, false);
                                    }

                                    // Look up the first ViewHolder, falling back to the container's first child
                                    java.lang.reflect.Method findMethod = targetView.getClass().getMethod("findViewHolderForAdapterPosition", int.class);
                                    Object rawVh = findMethod.invoke(targetView, 0);
                                    if (rawVh == null) {
                                        java.lang.reflect.Method getChildMethod = targetView.getClass().getMethod("getChildAt", int.class);
                                        Object childView = getChildMethod.invoke(targetView, 0);
                                        if (childView != null) {
                                            java.lang.reflect.Method findChildVH = childView.getClass().getMethod("findViewHolderForAdapterPosition", int.class);
                                            rawVh = findChildVH.invoke(childView, 0);
                                        }
                                    }

                                    if (rawVh != null) {
                                        // Reflect into the ViewHolder to find the internal VideoView 'videoView' node
                                        java.lang.reflect.Field targetViewField = rawVh.getClass().getDeclaredField("videoView");
                                        targetViewField.setAccessible(true);
                                        android.widget.VideoView activePlayer = (android.widget.VideoView) targetViewField.get(rawVh);

                                        // The old stream is stopped before the first row's URL is
                                        // set, with the same headers setVideoData uses plus Range
                                        // bytes=0-, which requests the file from its first byte to
                                        // the end. A null or empty URL leaves the player stopped.
                                        if (activePlayer != null) {
                                            // Stop the old stream
                                            activePlayer.stopPlayback();

                                            // Assign the new video asset link address
                                            String videoUrl = fetchedList.get(0).getVideoUrl();
                                            if (videoUrl != null && !videoUrl.isEmpty()) {
                                                android.net.Uri uri = android.net.Uri.parse(videoUrl);

                                                java.util.Map<String, String> requestHeaders = new java.util.HashMap<>();
                                                requestHeaders.put("User-Agent", "Mozilla/5.0 (Linux; Android 11; DisplayApp) AppleWebKit/537.36");
                                                requestHeaders.put("Connection", "Keep-Alive");
                                                requestHeaders.put("Accept-Encoding", "identity");
                                                requestHeaders.put("android-allow-cross-domain-redirect", "1");
                                                requestHeaders.put("Range", "bytes=0-");

                                                activePlayer.setVideoURI(uri, requestHeaders);

                                                final Object finalHolder = rawVh;

                                                // On completion, advance to the next item if there is one
                                                activePlayer.setOnCompletionListener(mp -> {
                                                    try {
                                                        // Check which index position the user is currently looking at
                                                        java.lang.reflect.Method getCurrentItemMethod = targetView.getClass().getMethod("getCurrentItem");
                                                        int currentItem = (int) getCurrentItemMethod.invoke(targetView);
                                                        int totalItems = fetchedList.size();
                                                        int nextIndex = currentItem + 1;

                                                        if (nextIndex < totalItems) {
                                                            try {
                                                                // Before scrolling, the holder's player is emptied
                                                                // and its thumbnail, seek bar and time label are
                                                                // looked up by field name to reset them. Any failure
                                                                // in that lookup is ignored, and the scroll below
                                                                // still runs.
                                                                activePlayer.stopPlayback();
                                                                activePlayer.setVideoURI(null);

                                                                // Show the black thumbnail and hide the progress widgets before scrolling
                                                                java.lang.reflect.Field thumbField = finalHolder.getClass().getDeclaredField("videoPreviewThumbnail");
                                                                thumbField.setAccessible(true);
                                                                android.view.View thumb = (android.view.View) thumbField.get(finalHolder);
                                                                if (thumb != null) {
                                                                    thumb.setVisibility(android.view.View.VISIBLE);
                                                                    thumb.setBackgroundColor(android.graphics.Color.BLACK);
                                                                }

                                                                java.lang.reflect.Field seekField = finalHolder.getClass().getDeclaredField("videoSeekBar");
                                                                seekField.setAccessible(true);
                                                                android.view.View seekBar = (android.view.View) seekField.get(finalHolder);
                                                                if (seekBar != null) seekBar.setVisibility(android.view.View.INVISIBLE);

                                                                java.lang.reflect.Field timeField = finalHolder.getClass().getDeclaredField("txtVideoTime");
                                                                timeField.setAccessible(true);
                                                                android.view.View txtTime = (android.view.View) timeField.get(finalHolder);
                                                                if (txtTime != null) txtTime.setVisibility(android.view.View.INVISIBLE);

                                                            } catch (Exception uiEx) {
                                                                // Safe ignore
                                                            }

                                                            // Scroll via setCurrentItem, or scrollToPosition as fallback
                                                            try {
                                                                // setCurrentItem with smooth scrolling is tried
                                                                // first and scrollToPosition second. The posted
                                                                // relayout then asks the container and its first
                                                                // child to measure and draw again.
                                                                java.lang.reflect.Method setItemMethod = targetView.getClass().getMethod("setCurrentItem", int.class, boolean.class);
                                                                setItemMethod.invoke(targetView, nextIndex, true);
                                                            } catch (Exception scrollEx) {
                                                                java.lang.reflect.Method recyScrollMethod = targetView.getClass().getMethod("scrollToPosition", int.class);
                                                                recyScrollMethod.invoke(targetView, nextIndex);
                                                            }

                                                            // Force a relayout of the container and its first child
                                                            targetView.post(() -> {
                                                                targetView.requestLayout();
                                                                targetView.invalidate();
                                                                try {
                                                                    java.lang.reflect.Method getChildMethod = targetView.getClass().getMethod("getChildAt", int.class);
                                                                    android.view.View childFrame = (android.view.View) getChildMethod.invoke(targetView, 0);
                                                                    if (childFrame != null) {
                                                                        childFrame.requestLayout();
                                                                        childFrame.invalidate();
                                                                    }
                                                                } catch (Exception layoutEx) {}
                                                            });
                                                        }
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                } catch (Exception resetErr) {
                                    resetErr.printStackTrace();
                                    Log.e("PlaybackForcer", "Dynamic view processing failed: " + resetErr.getMessage());
                                }
                            }, 60);
                        }

                        Toast.makeText(MainActivity.this, "Loaded " + fetchedList.size() + " filtered items successfully.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, "No videos found for this category.", Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Filter Error: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }

    // Loads the home feed. Unlike the other two fetches, it keeps each row's own types value as
    // its video type and does not escape spaces in URLs. A non-empty reply replaces videoList and
    // reaches the pager through resetFilter; an empty one leaves the feed as it was and shows a
    // toast. The holder's swipe-right gesture calls this method by reflection using the exact name
    // fetchVideoFeedData, so renaming it breaks that gesture without any compile error.
    private void fetchVideoFeedData() {
        executorService.execute(() -> {
            try {
                URL url = new URL("https://videohub.example/play.php");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                org.json.JSONArray jsonArray = new org.json.JSONArray(response.toString());
                List<VideoItem> fetchedList = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    org.json.JSONObject item = jsonArray.getJSONObject(i);

                    // 1. Grab the Google URL and convert it to direct content
                    String directStreamUrl = convertGoogleDriveUrl(item.optString("video_url", ""));

                    String channelName = item.optString("channel_name", "@unknown_channel");
                    String description = item.optString("description", "");
                    String pictures = item.optString("pictures", "");
                    String id = item.optString("id", "");

                    // The types value controls later handling: a row of type 6 gets an advert
                    // after it completes.
                    String videoType = item.optString("types", "");

                    String liveShowTime = item.optString("liveshow", "");
                    String sponsorText = item.optString("sponsor", "");

                    fetchedList.add(new VideoItem(
                            videoType, id, directStreamUrl, channelName, description,
                            pictures, liveShowTime, sponsorText
                    ));
                }

                runOnUiThread(() -> {
                    if (!fetchedList.isEmpty()) {
                        videoList.clear();
                        videoList.addAll(fetchedList);

                        // resetFilter is what makes the new rows visible and rebinds the current
                        // page; without the adapter, videoList would fill and the screen would not
                        // change.
                        if (videoAdapter != null) {
                            videoAdapter.resetFilter();
                        }
                    } else {
                        Toast.makeText(MainActivity.this, "No video items found", Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Network Error: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Converts standard Google Drive share links into direct VideoView stream links.
     */
    private String convertGoogleDriveUrl(String originalUrl) {
        // Quick exit if it doesn't map to Google
        if (originalUrl == null || !originalUrl.contains("://google.com")) {
            // Null, and any URL without ://google.com, are returned untouched; the check is
            // case-sensitive.
            return originalUrl;
        }

        try {
            String fileId = "";

            if (originalUrl.contains("/file/d/")) {
                // Trace path between /file/d/ and following separators
                int startIndex = originalUrl.indexOf("/file/d/") + 8;
                // The ID runs from just after /file/d/ to the next slash, or if there is none to
                // the next question mark, or else to the end. Both .../file/d/ABC/view and
                // .../file/d/ABC?usp=sharing give ABC.
                int endIndex = originalUrl.indexOf("/", startIndex);
                if (endIndex == -1) {
                    endIndex = originalUrl.indexOf("?", startIndex);
                }
                fileId = (endIndex == -1) ? originalUrl.substring(startIndex) : originalUrl.substring(startIndex, endIndex);

            } else if (originalUrl.contains("id=")) {
                // Trace path between id= and following typical url parameters
                int startIndex = originalUrl.indexOf("id=") + 3;
                // Without /file/d/, the ID starts after the first id= and ends at the next & or at
                // the end, so ...?id=ABC&export=download gives ABC.
                int endIndex = originalUrl.indexOf("&", startIndex);
                fileId = (endIndex == -1) ? originalUrl.substring(startIndex) : originalUrl.substring(startIndex, endIndex);
            }

            // If we harvested an ID string, return the clean target structure
            if (!fileId.isEmpty()) {
                // The result is a fixed prefix followed directly by the ID and &options=mobile. If
                // no ID was found, or extraction threw, the original URL is returned.
                return "https://google.com" + fileId + "&options=mobile";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Return the original link if no ID could be extracted
        return originalUrl;
    }

    // Tears down the shared WebView. It stops playback, detaches both clients so no callback
    // reaches this activity afterwards, destroys the view and clears the field so later null
    // checks skip it. Exceptions are ignored so super.onDestroy() always runs.
    @Override
    protected void onDestroy() {
        try {
            stopWebViewPlayback();

            if (fullscreenWebView != null) {
                fullscreenWebView.setWebChromeClient(null);
                fullscreenWebView.setWebViewClient(null);
                fullscreenWebView.destroy();
                fullscreenWebView = null;
            }

        } catch (Exception ignored) {
        }

        super.onDestroy();
    }
    // Opens the comment sheet for video and loads its comments. selectedVideo is stored first
    // because postComment reads it. The sheet starts shifted down by its own height and slides to
    // 0 over 250 ms. A sheet that has never been laid out has height 0 and appears without
    // sliding.
    private void showCommentWindow(VideoItem video) {
        selectedVideo = video;
        commentBackground.setVisibility(View.VISIBLE);
        commentLayout.setVisibility(View.VISIBLE);
        commentLayout.setTranslationY(commentLayout.getHeight());
        commentLayout.animate()
                .translationY(0)
                .setDuration(250)
                .start();
        // For a null or blank video ID, loadComments logs and returns without a request, leaving
        // commentList unchanged.
        loadComments(video.getVideoId());
    }

    // Recolors every TextView in the comment rows currently attached to the RecyclerView. Rows
    // bound later, such as rows scrolled into view, are outside this pass, which runs after each
    // load.
    private void forceCommentTextWhite() {

        if (recyclerComments == null)
            return;

        for (int i = 0; i < recyclerComments.getChildCount(); i++) {

            View itemView = recyclerComments.getChildAt(i);

            if (itemView instanceof android.view.ViewGroup) {
                setAllTextViewsWhite((android.view.ViewGroup) itemView);
            }
        }
    }

    // Depth-first walk: each TextView child is recolored and each ViewGroup child is searched in
    // turn. Button and EditText extend TextView, so their text turns white too.
    private void setAllTextViewsWhite(android.view.ViewGroup parent) {

        for (int i = 0; i < parent.getChildCount(); i++) {

            View child = parent.getChildAt(i);

            if (child instanceof TextView) {
                ((TextView) child).setTextColor(Color.WHITE);
            }

            if (child instanceof android.view.ViewGroup) {
                setAllTextViewsWhite((android.view.ViewGroup) child);
            }
        }
    }
    // Fetches one video's comments on a new thread and replaces commentList on the UI thread. The
    // reply must be a JSON object. A missing comments array counts as no comments, and missing
    // fields default to empty strings, with Guest as the user name. The body of an error status is
    // parsed too: a JSON error body without comments empties the list, while a non-JSON one ends
    // in the error toast. The connection is closed in finally on every path.
    private void loadComments(String tid) {

        if (tid == null || tid.trim().isEmpty()) {
            Log.e("COMMENTS", "Cannot load comments: videoId is empty");
            return;
        }

        new Thread(() -> {

            HttpURLConnection connection = null;

            try {
                // The ID is trimmed before encoding, so surrounding spaces are not sent.
                String encodedTid = URLEncoder.encode(tid.trim(), "UTF-8");
                String urlString = "https://videohub.example/comment.php?tid=" + encodedTid;

                Log.d("COMMENTS", "Loading comments for video ID = " + tid);
                Log.d("COMMENTS", "URL = " + urlString);

                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Accept", "application/json");

                int responseCode = connection.getResponseCode();
                Log.d("COMMENTS", "HTTP response = " + responseCode);

                java.io.InputStream inputStream;

                if (responseCode >= 200 && responseCode < 300) {
                    inputStream = connection.getInputStream();
                } else {
                    inputStream = connection.getErrorStream();
                }

                if (inputStream == null) {
                    throw new Exception("Empty response from comment.php");
                }

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inputStream, StandardCharsets.UTF_8)
                );

                StringBuilder response = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                reader.close();

                String jsonText = response.toString().trim();

                Log.d("COMMENTS_JSON", jsonText);

                if (jsonText.isEmpty()) {
                    throw new Exception("comment.php returned an empty response");
                }

                JSONObject json = new JSONObject(jsonText);

                boolean success = json.optBoolean("success", true);

                JSONArray comments = json.optJSONArray("comments");

                if (comments == null) {
                    comments = new JSONArray();
                    Log.d("COMMENTS", "No comments array found");
                }

                ArrayList<CommentModel> loadedComments = new ArrayList<>();

                for (int i = 0; i < comments.length(); i++) {

                    JSONObject item = comments.getJSONObject(i);

                    String id = item.optString("id", "");
                    String userName = item.optString("username", "Guest");
                    String comment = item.optString("comment", "");
                    String date = item.optString("created_at", "");

                    Log.d("COMMENTS", "Loaded comment: " + userName + " -> " + comment);

                    loadedComments.add(
                            new CommentModel(id, userName, comment, date)
                    );
                }

                // The list and adapter are changed only on the UI thread. The recolor and scroll
                // are posted so they run after the RecyclerView has laid out the new rows.
                runOnUiThread(() -> {

                    commentList.clear();
                    commentList.addAll(loadedComments);

                    commentAdapter.updateComments(commentList);

                    recyclerComments.setVisibility(View.VISIBLE);

                    recyclerComments.post(() -> {

                        forceCommentTextWhite();

                        if (!commentList.isEmpty()) {
                            recyclerComments.scrollToPosition(0);
                        }
                    });

                    Log.d("COMMENTS", "UI comments count = " + commentList.size());
                });

            } catch (Exception e) {

                Log.e("COMMENTS", "Failed to load comments", e);

                runOnUiThread(() -> Toast.makeText(
                        MainActivity.this,
                        "Unable to load comments: " + e.getMessage(),
                        Toast.LENGTH_LONG
                ).show());

            } finally {

                if (connection != null) {
                    connection.disconnect();
                }
            }

        }).start();
    }

    // Sends one comment for selectedVideo as a form-encoded POST of tid, device_id, username Guest
    // and the text. selectedVideo must already be set, which showCommentWindow does. deviceId must
    // be non-null, since URLEncoder.encode rejects null and the thread then ends in the failure
    // toast. A JSON reply with success true clears the field and reloads the comments; otherwise
    // the server's message is shown.
    private void postComment(String comment) {

        Log.d("VIDEO_ID", selectedVideo.getVideoId());

        new Thread(() -> {

            try {

                URL url = new URL("https://videohub.example/comment.php");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                Log.d("VIDEO_ID", selectedVideo.getVideoId());
                Log.d("DEVICE_ID", deviceId);
                Log.d("COMMENT", comment);
                // Each value is URL-encoded on its own and the pairs are joined with &, the
                // form-urlencoded format. A comment of a&b is sent as comment=a%26b.
                String postData =
                        "tid=" + URLEncoder.encode(selectedVideo.getVideoId(), "UTF-8") +
                                "&device_id=" + URLEncoder.encode(deviceId, "UTF-8") +
                                "&username=" + URLEncoder.encode("Guest", "UTF-8") +
                                "&comment=" + URLEncoder.encode(comment, "UTF-8");

                OutputStream os = connection.getOutputStream();
                os.write(postData.getBytes("UTF-8"));
                os.flush();
                os.close();

                connection.getResponseCode();

                // getInputStream throws for a status of 400 or above, and a reply that is not JSON
                // makes the parse below throw; both end in the failure toast.
                InputStream inputStream = connection.getInputStream();
                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(inputStream));

                String line;
                StringBuilder responseBuilder = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }

                reader.close();

                String responseText = responseBuilder.toString();
                Log.d("COMMENT_RESPONSE", responseText);

                JSONObject json = new JSONObject(responseText);

                boolean success =
                        json.optBoolean("success", false);

                runOnUiThread(() -> {

                    if (success) {

                        edtComment.setText("");

                        loadComments(selectedVideo.getVideoId());

                        Toast.makeText(
                                MainActivity.this,
                                "Comment posted",
                                Toast.LENGTH_SHORT
                        ).show();

                    } else {

                        Toast.makeText(
                                MainActivity.this,
                                json.optString("message"),
                                Toast.LENGTH_LONG
                        ).show();

                    }

                });

                connection.disconnect();

            } catch (Exception e) {

                e.printStackTrace();

                runOnUiThread(() -> Toast.makeText(
                        MainActivity.this,
                        "Failed to post comment",
                        Toast.LENGTH_SHORT
                ).show());
            }

        }).start();
    }
    // Fetches the channel list on the shared networkExecutor and refills the static channelList on
    // the UI thread. The JSON reply must contain success true; otherwise its message, or a default
    // text, becomes the exception shown in a toast. Missing row fields fall back to defaults:
    // Unknown Channel for the name and fixed colors for both backgrounds and the text. The first
    // success creates ChannelAdapter, which calls playSelectedChannel on a tap. Later successes
    // pass the new rows to updateList.
    private void loadChannels() {

        networkExecutor.execute(() -> {

            HttpURLConnection connection = null;

            try {
                URL url = new URL("https://videohub.example/channels.php");

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Accept", "application/json");

                int responseCode = connection.getResponseCode();

                InputStream inputStream;

                // The body of an error status is still read, so a JSON error reply with success
                // false shows the server's own message.
                if (responseCode >= 200 && responseCode < 300) {
                    inputStream = connection.getInputStream();
                } else {
                    inputStream = connection.getErrorStream();
                }

                if (inputStream == null) {
                    throw new Exception("Empty server response");
                }

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                inputStream,
                                StandardCharsets.UTF_8
                        )
                );

                StringBuilder responseBuilder = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }

                reader.close();

                String responseText =
                        responseBuilder.toString().trim();

                Log.d("CHANNELS", "SERVER RESPONSE = " + responseText);

                if (responseText.isEmpty()) {
                    throw new Exception(
                            "Server returned empty response"
                    );
                }

                JSONObject json =
                        new JSONObject(responseText);

                boolean success =
                        json.optBoolean("success", false);

                if (!success) {
                    throw new Exception(
                            json.optString(
                                    "message",
                                    "Unable to load channels"
                            )
                    );
                }

                // A missing channels array counts as an empty list, which empties channelList on
                // the UI thread.
                JSONArray channels = json.optJSONArray("channels");

                if (channels == null) {
                    channels = new JSONArray();
                }

                ArrayList<ChannelModel> tempList =
                        new ArrayList<>();

                for (int i = 0; i < channels.length(); i++) {

                    JSONObject item =
                            channels.getJSONObject(i);

                    String id = item.optString("id", "");
                    String name =
                            item.optString("name", "Unknown Channel");

                    String image =
                            item.optString("image", "");

                    String color =
                            item.optString("color", "#D80A17");

                    String color2 =
                            item.optString("color2", "#010648");

                    String textcolor =
                            item.optString("textcolor", "#0000");

                    tempList.add(
                            new ChannelModel(
                                    id,
                                    name,
                                    image,
                                    color,
                                    color2,
                                    textcolor
                            )
                    );
                }

                // FINAL CLICK HANDLER
                runOnUiThread(() -> {

                    // The static list is cleared and refilled before the adapter is created or
                    // updated, so the adapter only ever sees the complete new list.
                    channelList.clear();
                    channelList.addAll(tempList);

                    if (channelAdapter == null) {

                        channelAdapter =
                                new ChannelAdapter(
                                        channelList,
                                        MainActivity.this::playSelectedChannel
                                );

                        recyclerChannelList
                                .setAdapter(channelAdapter);

                    } else {

                        channelAdapter.updateList(tempList);
                    }

                    Log.d(
                            "CHANNELS",
                            "CHANNEL COUNT = " + channelList.size()
                    );
                });

            } catch (Exception e) {

                Log.e(
                        "CHANNELS",
                        "Unable to load channels",
                        e
                );

                runOnUiThread(() ->
                        Toast.makeText(
                                MainActivity.this,
                                "Unable to load channels: " +
                                        e.getMessage(),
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

    private void loadCommentCount(VideoItem video,
                                  TextView txtCommentCount) {

        new Thread(() -> {

            try {

                URL url = new URL(
                        "https://videohub.example/comment_count.php?tid="
                                + URLEncoder.encode(
                                video.getVideoId(),
                                "UTF-8"
                        )
                );

                HttpURLConnection connection =
                        (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");

                BufferedReader reader =
                        new BufferedReader(
                                new InputStreamReader(
                                        connection.getInputStream()
                                )
                        );

                StringBuilder response =
                        new StringBuilder();

                String line;

                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                reader.close();

                String count =
                        response.toString().trim();

                runOnUiThread(() ->
                        txtCommentCount.setText(count)
                );

                connection.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }).start();
    }
    // Starts FullscreenVideoActivity for a tapped channel. A null channel is ignored, and a blank
    // ID shows a toast instead. The extras carry the ID, image, both colors and the text color
    // under TV_CHANNEL_ keys; the name is only logged, not sent.
    private void playSelectedChannel(ChannelModel channel) {

        if (channel == null) {
            return;
        }

        String channelId = channel.getId();
        String channelName = channel.getName();
        String channelImage = channel.getImage();

        if (channelId == null || channelId.trim().isEmpty()) {
            Toast.makeText(
                    this,
                    "Channel ID is missing",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        Log.d(
                "CHANNEL_CLICK",
                "Sending TV CHANNEL ID = " + channelId
        );

        Log.d(
                "CHANNEL_CLICK",
                "Sending TV CHANNEL NAME = " + channelName
        );

        Log.d(
                "CHANNEL_CLICK",
                "Sending TV CHANNEL IMAGE = " + channelImage
        );

        Intent intent =
                new Intent(
                        MainActivity.this,
                        FullscreenVideoActivity.class
                );

        // TV CHANNEL ID
        intent.putExtra(
                "TV_CHANNEL_ID",
                channel.getId()
        );

        // TV CHANNEL IMAGE
        intent.putExtra(
                "TV_CHANNEL_IMAGE",
                channel.getImage()
        );
        intent.putExtra(
                "TV_CHANNEL_COLOR",
                channel.getColor()
        );

        intent.putExtra(
                "TV_CHANNEL_COLOR2",
                channel.getColor2()
        );
        // TV CHANNEL TEXT COLOR
        intent.putExtra(
                "TV_CHANNEL_TEXTCOLOR",
                channel.getTextcolor()
        );
        startActivity(intent);
    }
    // Stops every attached holder's VideoView. It casts the pager's first child to RecyclerView,
    // so the pager must already exist.
    public void stopAllVideos() {

        if (viewPagerVideos == null) return;

        RecyclerView recyclerView = (RecyclerView) viewPagerVideos.getChildAt(0);

        for (int i = 0; i < recyclerView.getChildCount(); i++) {

            View child = recyclerView.getChildAt(i);
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);

            if (holder instanceof VideoAdapter.VideoViewHolder) {
                VideoAdapter.VideoViewHolder videoHolder =
                        (VideoAdapter.VideoViewHolder) holder;
                // Each holder's VideoView is stopped and its activeMediaPlayer reference dropped,
                // so the mute toggle has no player to change until the next prepare.
                if (videoHolder.videoView != null) {
                    try {
                        videoHolder.videoView.stopPlayback();
                    } catch (Exception ignored) {}
                }
                videoHolder.activeMediaPlayer = null;
                if (videoHolder.activeMediaPlayer != null) {

                    try {
                        if (videoHolder.activeMediaPlayer.isPlaying()) {
                            videoHolder.activeMediaPlayer.stop();
                        }
                    } catch (IllegalStateException ignored) {
                    }
                    try {
                        videoHolder.activeMediaPlayer.release();
                    } catch (Exception ignored) {
                    }
                    videoHolder.activeMediaPlayer = null;
                }
            }
        }
    }
    // Rebinds the page at position if it is still the current one. There is no retry limit: it
    // repeats every 150 ms until the holder appears or the position falls outside the adapter's
    // rows.
    private void refreshSelectedVideo(int position) {

        if (viewPagerVideos == null ||
                position < 0 ||
                position >= videoAdapter.getItemCount()) {
            return;
        }

        try {

            RecyclerView recyclerView = (RecyclerView) viewPagerVideos.getChildAt(0);
            if (recyclerView == null) return;

            RecyclerView.ViewHolder holder =
                    recyclerView.findViewHolderForAdapterPosition(position);

            if (holder == null) {
                viewPagerVideos.postDelayed(() ->
                        refreshSelectedVideo(position), 150);
                return;
            }
            VideoAdapter.VideoViewHolder videoHolder =
                    (VideoAdapter.VideoViewHolder) holder;
            // By the time this runs the user may have moved on. If the holder is now bound to
            // another row, or the pager shows another page, this holder is stopped and nothing is
            // rebound.
            if (videoHolder.getBindingAdapterPosition() != position ||
                    viewPagerVideos.getCurrentItem() != position) {
                videoHolder.stopThisHolderPlayback();
                return;
            }

            if (videoHolder == null) {
                return;
            }

            // The loading overlay and spinner show before the rebind; the prepared listener or the
            // YouTube ready callback hides them again.
            if (videoHolder.loadingOverlay != null) {
                videoHolder.loadingOverlay.setVisibility(View.VISIBLE);
            }

            if (videoHolder.progressBar != null) {
                videoHolder.progressBar.setVisibility(View.VISIBLE);
            }

            // Listeners are cleared before stopping, so a prepared or error event from the old
            // source cannot act during the rebind; setVideoData then installs new ones.
            if (videoHolder.videoView != null) {
                try {
                    videoHolder.videoView.setOnPreparedListener(null);
                    videoHolder.videoView.setOnErrorListener(null);
                    videoHolder.videoView.stopPlayback();
                } catch (Exception ignored) {
                }
            }

            if (videoHolder.youtubePlayer != null) {
                try {
                    videoHolder.youtubePlayer.pause();
                } catch (Exception ignored) {
                }
            }

            // The row is read from filteredItems, the list the pager shows, so the position also
            // matches a filtered view.
            VideoItem item = videoAdapter.filteredItems.get(position);
            if (item == null) {
                return;
            }

            String videoUrl = item.getVideoUrl();

            // A blank URL hides the overlay and leaves the page without any player.
            if (videoUrl == null ||
                    videoUrl.trim().isEmpty()) {

                if (videoHolder.loadingOverlay != null) {
                    videoHolder.loadingOverlay.setVisibility(View.GONE);
                }

                return;
            }

            videoUrl = videoUrl.trim();
            // setVideoData receives the adapter's callback that moves on one page when playback
            // ends. Its own completion listener replaces the one onBindViewHolder set, so the
            // visible page finishes with setVideoData's behavior, including the type 6 advert.
            videoHolder.setVideoData(item, videoAdapter.onVideoCompleteCallback);


            Log.d("SLIDE_REFRESH",
                    "Refreshing position=" +
                            position +
                            " TID=" +
                            item.getVideoId());

        } catch (Exception e) {
            Log.e("SLIDE_REFRESH",
                    "Unable to refresh selected video",
                    e);
        }
    }
    // Every attached holder's VideoView stops when the activity leaves the foreground; onStop
    // repeats the same call.
    @Override
    protected void onPause() {
        super.onPause();
        stopAllVideos();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopAllVideos();
    }


    // Single-method callback with the same signature as the activity's public
    // onApplyCategoryFilter.
    public interface OnCategoryFilterListener {
        void onApplyCategoryFilter(String category);
    }

    // Adapter behind the vertical pager. items is the activity's videoList itself, while
    // filteredItems is the adapter's own copy, which getItemCount and binding use. A change to
    // videoList therefore shows only after resetFilter or filterVideos copies it. As an inner
    // class it reaches the activity's pager, deviceId and helper methods directly.
    public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {
        private final List<VideoItem> items;
        private final List<VideoItem> filteredItems = new ArrayList<>();
        private final Context context;
        /**
         * Shared by every holder and run from player callbacks on the main thread. From page 2 of
         * 4 rows it smooth-scrolls to page 3; on page 3, the last, it does nothing, so the feed
         * does not wrap around.
         */
        Runnable onVideoCompleteCallback = null;


        public VideoAdapter(List<VideoItem> items, Context context) {
            this.items = items;
            this.context = context;
            // The first copy is whatever videoList holds at construction, which is empty in
            // onCreate, so the pager has no pages until the first fetch succeeds.
            filteredItems.addAll(items);
            this.onVideoCompleteCallback = () -> {
                int next = viewPagerVideos.getCurrentItem() + 1;
                if (next < getItemCount()) {
                    viewPagerVideos.setCurrentItem(next, true);
                }
            };
        }

        /**
         * Keeps only rows whose description contains the query, ignoring case under the default
         * locale and surrounding spaces. A blank or null query restores every row, and null rows
         * are skipped. For the query " News " the key is news, which matches Evening NEWS recap.
         * After the change the current page is rebound and, when any row matched, the pager jumps
         * to page 0.
         */
        public void filterVideos(String query) {
            String q = (query == null) ? "" : query.trim().toLowerCase(Locale.getDefault());
            filteredItems.clear();
            if (q.isEmpty()) {
                filteredItems.addAll(items);
            } else {
                for (VideoItem item : items) {
                    if (item == null) continue;
                    String desc = (item.getDescription() == null) ? "" : item.getDescription().toLowerCase(Locale.getDefault());
                    if (desc.contains(q)) {
                        filteredItems.add(item);
                    }
                }
            }
            notifyDataSetChanged();
            rebindCurrentPage();
            if (viewPagerVideos != null && !filteredItems.isEmpty()) {
                viewPagerVideos.post(() -> {
                    try {
                        viewPagerVideos.setCurrentItem(0, false);
                    } catch (Exception e) {
                        Log.e("LiveSearch", "Could not display search result", e);
                    }
                });
            } else if (viewPagerVideos != null && filteredItems.isEmpty()) {
                Log.d("LiveSearch", "No matching videos for query: " + q);
            }
        }

        /**
         * Copies all of videoList into filteredItems and rebinds. Each fetch calls it after
         * replacing videoList, and the search close button calls it to undo a filter.
         */
        public void resetFilter() {
            filteredItems.clear();
            filteredItems.addAll(items);
            notifyDataSetChanged();
            rebindCurrentPage();
        }

        // A page bound off the window shows nothing (setVideoData returns early), so after the rows
        // change the current page is bound again, as on a page change.
        private void rebindCurrentPage() {
            if (viewPagerVideos == null) {
                return;
            }
            // Recording the current page first makes onPageSelected ignore a selection of that
            // same page, so the delayed refresh below is its only rebind.
            lastSelectedVideoPosition = viewPagerVideos.getCurrentItem();
            // The page is read when the 100 ms delay ends, not now. A jump to page 0 that
            // filterVideos posts in the meantime therefore decides which page gets rebound.
            viewPagerVideos.postDelayed(() -> refreshSelectedVideo(viewPagerVideos.getCurrentItem()), 100);
        }

        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_video, parent, false);
            return new VideoViewHolder(view);
        }

        /**
         * Binds the row, then installs a completion listener that replaces the one setVideoData
         * set. It reports the view with the activity's deviceId and moves the pager on one page.
         * refreshSelectedVideo later calls setVideoData again for the visible page, which puts the
         * holder's own listener back.
         */
        @Override
        public void onBindViewHolder(VideoViewHolder holder, int position) {
            holder.setVideoData(filteredItems.get(position), onVideoCompleteCallback);

            holder.videoView.setOnCompletionListener(mp -> {
                // The position is read when playback ends, since the holder may have been rebound
                // by then. A missing or out-of-range position skips everything, including the
                // advance.
                int adapterPosition = holder.getBindingAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION || adapterPosition >= filteredItems.size()) {
                    return;
                }
                VideoItem currentItem = filteredItems.get(adapterPosition);
                if (currentItem != null) {
                    String videoId = currentItem.getVideoId();
                    Log.d(
                            "VIDEO_VIEWS",
                            "VIDEO ENDED -> submitting video_id=" + videoId +
                                    " device_id=" + deviceId
                    );
                    holder.sendVideoCompletionToServer(
                            videoId,
                            deviceId
                    );
                }
                // The pager is found two parents up: the item view's parent is the pager's
                // RecyclerView, and that view's parent is the ViewPager2.
                if (holder.itemView.getParent() != null &&
                        holder.itemView.getParent().getParent() instanceof ViewPager2) {
                    ViewPager2 videoViewPager =
                            (ViewPager2) holder.itemView.getParent().getParent();
                    int currentIndex = videoViewPager.getCurrentItem();
                    int totalItems = getItemCount();
                    int nextIndex = currentIndex + 1;
                    if (nextIndex < totalItems) {
                        videoViewPager.setCurrentItem(nextIndex, true);

                    }
                }
            });
        }

            private void openChannelPanel() {

                if (channelPanelOpen) return;

                channelPanelOpen = true;

                channelListPanel.setVisibility(View.VISIBLE);

                channelListPanel.post(() -> {

                    channelListPanel.setTranslationX(
                            channelListPanel.getWidth());

                    channelListPanel.animate()
                            .translationX(0)
                            .setDuration(300)
                            .start();
                });

                loadChannels();
            }
        private void closeChannelPanel() {
            if (!channelPanelOpen) return;
            channelPanelOpen = false;

            channelListPanel.animate()
                    .translationX(channelListPanel.getWidth())
                    .setDuration(300)
                    .withEndAction(() ->
                            channelListPanel.setVisibility(View.GONE))
                    .start();
        }

        /**
         * Counts filteredItems, not videoList, so the number of pages follows the current filter.
         */
        @Override
        public int getItemCount() {
            return filteredItems.size();
        }

        /**
         * One pager page. Each holder owns a VideoView, a YouTube player view and its own
         * handlers, and setVideoData decides per row which player, or the activity's shared
         * WebView, is used. isCurrentViewPagerPage gates every start, so a holder that is off
         * screen stops instead of playing. Holders are recycled, so setVideoData resets per-row
         * state such as currentItem, listeners and the seek bar, while isMuted stays with the
         * holder from row to row.
         */
        public class VideoViewHolder extends RecyclerView.ViewHolder {

            private Runnable viewCountRunnable;
            private boolean viewCountSent = false;
            private android.os.Handler viewCountHandler =
                    new android.os.Handler(android.os.Looper.getMainLooper());
            /**
             * Mute state of this holder, applied to the player on prepare and on each toggle. It
             * is not reset when the holder shows another row.
             */
            boolean isMuted = false;
            /**
             * MediaPlayer of the current VideoView source, stored on prepare so the mute toggle
             * can change its volume; cleared before each new source.
             */
            android.media.MediaPlayer activeMediaPlayer = null;
            private ImageButton btnCenterPlay;
            private YouTubePlayerView youtubePlayerView;
            TextView txtAdvertOverlay;
            private boolean youtubeReady = false;
            /**
             * YouTube duration and position in seconds, fed by the player listener and reset to 0
             * on each bind.
             */
            private float youtubeVideoDurationSeconds = 0f;
            private float youtubeCurrentSecond = 0f;
            /**
             * True while the user drags the seek bar during YouTube playback, so position updates
             * do not move the thumb under the finger.
             */
            private boolean youtubeSeekBarUserDragging = false;
            private Runnable facebookCompletionRunnable;
            ImageView btnNotification;
            private Runnable youtubeOverlayHideRunnable;
            ImageView btnLike;
            ImageView imgPreviewThumbnail;
            SeekBar videoSeekBar;
            ImageView imgProfileCircle;
            ImageView txtCommentCount;
            TextView txtVideoTime;
            TextView txtNextChannel;
            TextView txtNextDescription;
            private View nextVideoOverlay;
            private YouTubePlayer youtubePlayer;

            TextView txtLiveShow;

            private boolean facebookVideoFinished = false;
            private final android.os.Handler facebookCompletionHandler =
                    new android.os.Handler(android.os.Looper.getMainLooper());
            public void releasePlayer() {
                hideYoutubeNextVideoOverlay();

                if (youtubePlayer != null) {
                    youtubePlayer.pause();
                }

                if (youtubePlayerView != null) {
                    youtubePlayerView.release();
                }
            }

            /**
             * Cancels any pending hide runnable on youtubeOverlayHandler, then hides the overlay.
             * It is called at every stop, bind, late-video point and end, so an overlay from an
             * earlier state is cleared.
             */
            private void hideYoutubeNextVideoOverlay() {
                if (youtubeOverlayHideRunnable != null) {
                    youtubeOverlayHandler.removeCallbacks(
                            youtubeOverlayHideRunnable);

                    youtubeOverlayHideRunnable = null;
                }

                if (nextVideoOverlay != null) {
                    nextVideoOverlay.setVisibility(View.GONE);
                }
            }

            /**
             * Shows the overlay with no automatic hide. It disappears in the last 5 seconds, at
             * the ENDED state, or on any stop.
             */
            private void showYoutubeNextVideoOverlay() {
                if (nextVideoOverlay == null) {
                    return;
                }

                if (youtubeOverlayHideRunnable != null) {
                    youtubeOverlayHandler.removeCallbacks(
                            youtubeOverlayHideRunnable);

                    youtubeOverlayHideRunnable = null;
                }

                nextVideoOverlay.setVisibility(View.VISIBLE);

                // DO NOT AUTO HIDE
                // WILL ONLY HIDE WHEN:
                // 1. 5 SECONDS REMAIN
                // 2. VIDEO ENDS
                // 3. USER EXITS
            }

            private final android.os.Handler youtubeOverlayHandler =
                    new android.os.Handler(android.os.Looper.getMainLooper());
            /**
             * The one scheduled progress-loop runnable, or null when no loop runs.
             */
            Runnable progressRunnable = null;

            Handler progressHandler = new Handler(Looper.getMainLooper());
            /**
             * Both states only toggle btnCenterPlay, which must have been found in the layout.
             */
            private void showPlayingState() {
                btnCenterPlay.setVisibility(View.GONE);
            }

            private void showPausedState() {
                btnCenterPlay.setVisibility(View.VISIBLE);
            }
            /**
             * True only when this holder is attached and its binding position equals the pager's
             * current item. The pager is found through itemView's parent, the pager's
             * RecyclerView, and that view's parent. A detached holder, or one not inside a
             * ViewPager2, is never current. setVideoData, the prepared listener and the YouTube
             * callbacks check it so a page that has scrolled away stops instead of playing.
             */
            private boolean isCurrentViewPagerPage() {
                if (itemView == null || !itemView.isAttachedToWindow()) {
                    return false;
                }
                ViewParent recyclerParent = itemView.getParent();
                if (recyclerParent == null || recyclerParent.getParent() == null) {
                    return false;
                }
                ViewParent pagerParent = recyclerParent.getParent();
                if (!(pagerParent instanceof ViewPager2)) {
                    return false;
                }
                ViewPager2 viewPager = (ViewPager2) pagerParent;
                return getBindingAdapterPosition()
                        == viewPager.getCurrentItem();
            }

            /**
             * Stops both players of this holder and hides both surfaces; the next setVideoData
             * makes the right one visible again. The YouTube player is paused, not released, so
             * the same player can be used again.
             */
            private void stopThisHolderPlayback() {
                hideYoutubeNextVideoOverlay();
                try {
                    if (youtubePlayer != null) {
                        youtubePlayer.pause();
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (videoView != null) {
                        videoView.stopPlayback();
                    }
                } catch (Exception ignored) {
                }
                if (youtubePlayerView != null) {
                    youtubePlayerView.setVisibility(View.GONE);
                }
                if (videoView != null) {
                    videoView.setVisibility(View.GONE);
                }
            }

            LinearLayout loadingOverlay;
            VideoView videoView;
            TextView txtChannel, txtDescription;
            ProgressBar progressBar;

            /**
             * Read once from the host activity's intent when the holder is created. Likes and
             * setVideoData's completion report use it, while onBindViewHolder's listener uses the
             * activity's static deviceId.
             */
            String deviceId;
            ImageView share;

            /**
             * Finds every child view, sets up the YouTube player once for the holder's whole life,
             * and wires buttons that read currentItem at tap time, so they follow whichever row
             * the holder was last given.
             */
            public VideoViewHolder(View itemView) {
                super(itemView);
                loadingOverlay = itemView.findViewById(R.id.loadingOverlay);

                videoView = itemView.findViewById(R.id.tiktokVideoView);
                txtChannel = itemView.findViewById(R.id.txtChannel);
                txtDescription = itemView.findViewById(R.id.txtVideoDescription);
                progressBar = itemView.findViewById(R.id.videoProgressBar);

                videoView = itemView.findViewById(R.id.tiktokVideoView);
                txtLiveShow = itemView.findViewById(R.id.liveshow);
                txtChannel = itemView.findViewById(R.id.txtChannel);
                txtDescription = itemView.findViewById(R.id.txtVideoDescription);
                btnNotification = itemView.findViewById(R.id.btnNotification);
                imgProfileCircle = itemView.findViewById(R.id.btnImage);
                btnLike = itemView.findViewById(R.id.btnLike);
                imgPreviewThumbnail = itemView.findViewById(R.id.videoPreviewThumbnail);
                videoSeekBar = itemView.findViewById(R.id.videoSeekBar);
                txtVideoTime = itemView.findViewById(R.id.txtVideoTime);
                loadingOverlay = itemView.findViewById(R.id.loadingOverlay);
                txtNextChannel = itemView.findViewById(R.id.txtNextChannel);
                txtNextDescription = itemView.findViewById(R.id.txtNextDescription);
                btnCenterPlay = itemView.findViewById(R.id.btnCenterPlay);
                youtubePlayerView =
                        itemView.findViewById(R.id.youtubePlayerView);
                txtAdvertOverlay =
                        itemView.findViewById(R.id.txtAdvertOverlay);
                ((androidx.appcompat.app.AppCompatActivity)
                        itemView.getContext())
                        .getLifecycle()
                        .addObserver(youtubePlayerView);

                // The player view is registered as an observer of the host activity's lifecycle,
                // which requires that context to be an AppCompatActivity. Automatic initialization
                // is turned off so initialize below can pass options. controls(0) hides the
                // player's own controls, and the holder's seek bar takes their place.
                youtubePlayerView
                        .setEnableAutomaticInitialization(false);

                IFramePlayerOptions playerOptions =
                        new IFramePlayerOptions.Builder()
                                .controls(0)
                                .origin("https://youtube.com")
                                .build();

                // onReady stores the player and marks it ready. setVideoData gets the player
                // through getYouTubePlayerWhenReady instead, which waits for that same point.
                youtubePlayerView.initialize(
                        new AbstractYouTubePlayerListener() {

                            @Override
                            public void onReady(
                                    YouTubePlayer player
                            ) {
                                youtubePlayer = player;
                                youtubeReady = true;
                            }
                        },
                        playerOptions
                );
                // The overlay view must be found before hideYoutubeNextVideoOverlay runs, or the
                // hide has no view to act on.
                nextVideoOverlay =
                        itemView.findViewById(R.id.nextVideoOverlay);

                hideYoutubeNextVideoOverlay();
                share = itemView.findViewById(R.id.share);
                txtAdvertOverlay = itemView.findViewById(R.id.txtAdvertOverlay);
                txtCommentCount = itemView.findViewById(R.id.txtCommentCount);
                txtAdvertOverlay = itemView.findViewById(R.id.txtAdvertOverlay);
                ImageButton btnFullscreen = itemView.findViewById(R.id.btnFullscreen);

                // --- FULLSCREEN BUTTON: currently only logs the video URL ---
                btnFullscreen.setOnClickListener(v -> {
                    com.example.pstvcm.MainActivity.VideoItem currentItem = this.currentItem;
                    if (currentItem == null) {
                        return;
                    }
                    String videoUrl = currentItem.getVideoUrl();

                    Log.d("FULLSCREEN", videoUrl);
                });
                // Toggles the VideoView between play and pause and swaps the button state; the
                // spinner is hidden on resume.
                btnCenterPlay.setOnClickListener(v -> {
                    if (videoView == null) {
                        return;
                    }
                    try {
                        if (videoView.isPlaying()) {
                            videoView.pause();
                            showPausedState();
                        } else {
                            videoView.start();
                            showPlayingState();
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("VIDEO_CONTROL", "Center play/pause failed", e);
                    }
                });
                if (itemView.getContext() instanceof Activity) {
                    deviceId = ((Activity) itemView.getContext()).getIntent().getStringExtra("DEVICE_ID");
                }

                share = itemView.findViewById(R.id.share);
                if (share != null) {
                    // The shared text holds the current row's ID, URI-encoded; with no row bound
                    // the ID is empty. The chooser lets the user pick the target app.
                    share.setOnClickListener(v -> {
                        String videoId = currentItem != null ? currentItem.getVideoId() : "";

                        String shareText = "Watch this video on PSTV Movies\n\n"
                                + "https://videohub.example/movie.php?id="
                                + android.net.Uri.encode(videoId);

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);

                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "PSTV Movies");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                        v.getContext().startActivity(Intent.createChooser(shareIntent, "Share via"));
                    });
                }
            }
            /**
             * Fills the overlay with the next row's channel and description and shows the spinner
             * again. On the last row it does nothing. The error listener calls it before its
             * delayed auto-advance.
             */
            private void showNextVideo(int currentPosition) {

                int nextPosition = currentPosition + 1;

                if (nextPosition >= filteredItems.size()) {
                    return;
                }

                VideoItem nextVideo = filteredItems.get(nextPosition);

                // SHOW OVERLAY
                loadingOverlay.setVisibility(View.VISIBLE);

                // NEXT CHANNEL NAME
                txtNextChannel.setText(nextVideo.getChannelName());

                // NEXT DESCRIPTION
                txtNextDescription.setText(nextVideo.getDescription());

                // SHOW PROGRESS AGAIN
                progressBar.setVisibility(View.VISIBLE);


            }
            /**
             * Binds one row and starts the right player. currentItem is stored first so the
             * buttons follow this row even when the holder is off screen; in that case the holder
             * is stopped and nothing else runs. For the current page it resets the YouTube state,
             * sets the texts, avatar, like button and preview frame, and installs the prepare,
             * error and completion listeners. It then routes by URL: Facebook links and other
             * non-video pages go to the shared WebView, YouTube links to the embedded player, and
             * everything else to the VideoView with custom headers.
             */
            @SuppressLint("ClickableViewAccessibility")
            public void setVideoData(VideoItem item, Runnable onComplete) {

                currentItem = item;

                if (!isCurrentViewPagerPage()) {
                    stopThisHolderPlayback();
                    return;
                }


                youtubeVideoDurationSeconds = 0f;
                youtubeCurrentSecond = 0f;
                youtubeSeekBarUserDragging = false;
                hideYoutubeNextVideoOverlay();

                // The comment counter opens the activity's comment sheet for currentItem, read at
                // tap time. It does nothing when the adapter's context is not a MainActivity.
                if (txtCommentCount != null) {
                    txtCommentCount.setOnClickListener(v -> {
                        if (MainActivity.VideoAdapter.this.context instanceof MainActivity) {
                            ((MainActivity) MainActivity.VideoAdapter.this.context).showCommentWindow(currentItem);
                        }
                    });
                }

                // 1. Safely set metadata text fields
                txtChannel.setText(item.getChannelName().startsWith("@") ? item.getChannelName() : "@" + item.getChannelName());
                txtDescription.setText(item.getDescription());

                // The position of this row in filteredItems. NO_POSITION, which happens while an
                // adapter update is pending, skips the whole next-row block.
                int currentPosition = getBindingAdapterPosition();
                if (currentPosition != RecyclerView.NO_POSITION) {
                    // Only when a next row exists are the next-row labels, the live label and the
                    // advert overlay set, and the loading overlay shown. On the last row the
                    // overlay is hidden and the label reads End of playlist, while the live label
                    // and advert overlay keep whatever visibility the holder had before.
                    if (currentPosition + 1 < MainActivity.VideoAdapter.this.filteredItems.size()) {

                        VideoItem nextVideo = MainActivity.VideoAdapter.this.filteredItems.get(currentPosition + 1);

                        txtNextChannel.setText("Next: " + nextVideo.getChannelName());
                        txtNextDescription.setText(nextVideo.getDescription());
                        // SHOW CURRENT VIDEO OVERLAY ITEMS AGAIN
                        String liveTV = item.getLiveshow();
                        String adsText = item.getSponsors();

                        // The live label shows for any non-blank value except exactly 0, and the
                        // sponsor value follows the same rule for the advert overlay.
                        if (liveTV != null &&
                                !liveTV.trim().isEmpty() &&
                                !liveTV.equals("0")) {

                            txtLiveShow.setVisibility(View.VISIBLE);

                        } else {

                            txtLiveShow.setVisibility(View.GONE);
                        }

                        if (adsText != null &&
                                !adsText.trim().isEmpty() &&
                                !adsText.equals("0")) {

                            txtAdvertOverlay.setVisibility(View.VISIBLE);

                        } else {

                            txtAdvertOverlay.setVisibility(View.GONE);
                        }

                        // SHOW LOADING OVERLAY
                        loadingOverlay.setVisibility(View.VISIBLE);

                    } else {
                        // END OF PLAYLIST
                        loadingOverlay.setVisibility(View.GONE);
                        txtNextChannel.setText("End of playlist");
                        txtNextDescription.setText("");
                    }
                }

                // 3. Update profile image dynamically using public URL string
                if (imgProfileCircle != null && item.getImageUrl() != null && !item.getImageUrl().isEmpty()) {
                    // The avatar falls back to the system app icon when the URL does not start
                    // with http in any case, or is only the bare server address. Glide.clear first
                    // cancels any load still running for an earlier row.
                    String rawPictureUrl = item.getImageUrl().trim();

                    if (!rawPictureUrl.toLowerCase().startsWith("http") ||
                            rawPictureUrl.equalsIgnoreCase("https://videohub.example") ||
                            rawPictureUrl.equalsIgnoreCase("https://videohub.example/") ||
                            rawPictureUrl.equalsIgnoreCase("http://videohub.example") ||
                            rawPictureUrl.equalsIgnoreCase("http://videohub.example")) {

                        Glide.with(itemView.getContext())
                                .clear(imgProfileCircle);

                        imgProfileCircle.setImageResource(
                                android.R.drawable.sym_def_app_icon);

                    } else {

                        // Loaded as a circle-cropped bitmap that skips the memory cache but keeps
                        // decoded resources on disk. The placeholder and the error image are the
                        // same default icon.
                        com.bumptech.glide.request.RequestOptions requestOptions =
                                new com.bumptech.glide.request.RequestOptions()
                                        .dontTransform()
                                        .skipMemoryCache(true)
                                        .diskCacheStrategy(
                                                com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                                        .placeholder(android.R.drawable.sym_def_app_icon)
                                        .error(android.R.drawable.sym_def_app_icon);

                        Glide.with(itemView.getContext())
                                .asBitmap()
                                .load(rawPictureUrl)
                                .apply(requestOptions)
                                .circleCrop()
                                .into(imgProfileCircle);
                    }
                }
                // ==================== SUBMIT LIKE METRICS ====================
                if (btnLike != null) {
                    // The red tint is cleared on each bind, since a recycled holder may still
                    // carry it from another row. A tap tints the button at once, before any reply,
                    // and sends the row's ID, or its URL if the ID is null.
                    btnLike.setColorFilter(null);

                    btnLike.setOnClickListener(v -> {
                        // Lock color to red instantly for snappy visual feedback
                        btnLike.setColorFilter(android.graphics.Color.parseColor("#FF2C55"));

                        // Push the interaction metrics packet to the remote server
                        String trackId = (item.getVideoId() != null) ? item.getVideoId() : item.getVideoUrl();
                        sendLikeToServer(trackId, deviceId);
                    });
                }

                // 4. Init source setup parameters
                String finalApplicationUrl = item.getVideoUrl();
                java.util.Map<String, String> requestHeaders = new java.util.HashMap<>();

                // ==================== GOOGLE DRIVE LINK CONVERTER INTEGRATION ====================
                // Convert standard Drive view links into direct raw playback buffer streaming URLs
                if (finalApplicationUrl != null && finalApplicationUrl.contains("://google.com")) {
                    try {
                        String fileId = "";
                        if (finalApplicationUrl.contains("/file/d/")) {
                            int startIndex = finalApplicationUrl.indexOf("/file/d/") + 8;
                            int endIndex = finalApplicationUrl.indexOf("/", startIndex);
                            if (endIndex == -1) {
                                endIndex = finalApplicationUrl.indexOf("?", startIndex);
                            }
                            fileId = (endIndex == -1) ? finalApplicationUrl.substring(startIndex) : finalApplicationUrl.substring(startIndex, endIndex);

                        } else if (finalApplicationUrl.contains("id=")) {
                            int idParamIndex = finalApplicationUrl.indexOf("id=") + 3;
                            int ampIndex = finalApplicationUrl.indexOf("&", idParamIndex);
                            fileId = (ampIndex == -1) ? finalApplicationUrl.substring(idParamIndex) : finalApplicationUrl.substring(idParamIndex, ampIndex);
                        }

                        if (!fileId.isEmpty()) {
                            finalApplicationUrl = "https://google.com" + fileId;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // ===============================================================================

                // Escape spaces in the URL
                String sanitizedUrl = (finalApplicationUrl != null) ? finalApplicationUrl.replaceAll(" ", "%20") : finalApplicationUrl;
                // Spaces become %20 before parsing, and Uri.parse keeps the rest as given.
                android.net.Uri videoUri = android.net.Uri.parse(sanitizedUrl);
                // The headers send a fixed user agent, keep the connection open, and ask for an
                // identity, that is uncompressed, body.
                requestHeaders.put("User-Agent", "Mozilla/5.0 (Linux; Android 11; DisplayApp) AppleWebKit/537.36");
                requestHeaders.put("Connection", "Keep-Alive");
                requestHeaders.put("Accept-Encoding", "identity");
                // The previous progress loop and source are stopped before the new source is set.
                // activeMediaPlayer is cleared so the mute toggle cannot reach the old player.
                stopTrackingProgressLoop();
                videoView.stopPlayback();
                activeMediaPlayer = null;




                // The seek bar and time label go back to zero so a recycled holder does not show
                // the previous row's progress.
                progressBar.setVisibility(View.VISIBLE);
                if (videoSeekBar != null) {
                    videoSeekBar.setProgress(0);
                }
                if (txtVideoTime != null) {
                    txtVideoTime.setText("00:00 / 00:00");
                }
                if (imgPreviewThumbnail != null) {

                    // The thumbnail shows black first. A background MediaMetadataRetriever then
                    // reads the nearest sync frame at time 0 and posts it to the view. If the
                    // source cannot be read, the black stays. The retriever is released in finally
                    // whether or not a frame was found.
                    imgPreviewThumbnail.setVisibility(View.VISIBLE);
                    imgPreviewThumbnail.setImageResource(android.R.color.black);

                    // --- EXTRACT A PREVIEW FRAME IN THE BACKGROUND ---
                    android.content.Context contextRef = itemView.getContext();

                    new Thread(() -> {
                        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
                        try {

                            retriever.setDataSource(contextRef, videoUri);

                            // Frame at position 0
                            final android.graphics.Bitmap bitmap = retriever.getFrameAtTime(0, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                            if (bitmap != null) {
                                if (videoView != null) {
                                    videoView.post(() -> {
                                        if (imgPreviewThumbnail != null) {
                                            imgPreviewThumbnail.setImageBitmap(bitmap);
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            // Quiet fallback when no frame can be extracted
                            Log.d("ThumbnailError", "Bypassed thumbnail extraction flag state.");
                        } finally {
                            try {
                                retriever.release();
                            } catch (Exception ignored) {
                            }
                        }
                    }).start();
                }




                // Runs when the VideoView's source is ready. If the page is no longer current, the
                // player is paused and stopped. Otherwise the YouTube player is paused and
                // playback starts with the holder's mute state, no looping and scale-to-fit.
                videoView.setOnPreparedListener(mp -> {


                    if (!isCurrentViewPagerPage()) {
                        if (mp != null) {
                            try {
                                mp.pause();
                            } catch (Exception ignored) {
                            }
                        }
                        try {
                            videoView.stopPlayback();
                        } catch (Exception ignored) {
                        }
                        hideYoutubeNextVideoOverlay();
                        return;
                    }

                    if (youtubePlayer != null) {
                        youtubePlayer.pause();
                    }
                    loadingOverlay.setVisibility(View.GONE);
                    videoView.start();
                    showPlayingState();

                    if (mp == null || videoView == null) {
                        Log.d("PlayerSafety", "Preparation aborted: MediaPlayer or VideoView instance is null.");
                        return;
                    }

                    try {
                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                        if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);

                        activeMediaPlayer = mp;

                        // Safe volume state checks
                        try {
                            // Volume 0 or 1 for both channels, taken from isMuted, so a muted
                            // holder stays muted on its next row.
                            float volScale = isMuted ? 0f : 1f;
                            mp.setVolume(volScale, volScale);
                        } catch (Exception e) {
                            Log.e("AudioToggle", "Could not apply initial video volume", e);
                        }

                        // Looping is off so that the completion listener fires at the end.
                        mp.setLooping(false);
                        mp.setVideoScalingMode(android.media.MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);

                        int videoWidth = 0;
                        int videoHeight = 0;
                        try {
                            videoWidth = mp.getVideoWidth();
                            videoHeight = mp.getVideoHeight();
                        } catch (IllegalStateException ise) {
                            Log.e("PlayerSafety", "Native media state check failed.");
                        }

                        // If the player reports no size yet, 360 by 576 is assumed, a ratio of
                        // 0.625, so the box can still be sized.
                        if (videoWidth == 0) videoWidth = 360;
                        if (videoHeight == 0) videoHeight = 576;

                        View parentView = (View) videoView.getParent();
                        // Fits the video inside its parent without cropping. For a 1280x720 video
                        // in a 1080x1920 parent, videoRatio 1.78 is above screenRatio 0.56, so the
                        // width is 1080 and the height 1080 / 1.78 = 607. A 720x1280 video gives
                        // 0.5625, which is not above 0.5625, so the height is 1920 and the width
                        // 1920 x 0.5625 = 1080. The thumbnail gets the same size, and the step is
                        // skipped while the parent has no size.
                        if (parentView != null && parentView.getWidth() > 0 && parentView.getHeight() > 0) {
                            int screenWidth = parentView.getWidth();
                            int screenHeight = parentView.getHeight();
                            double videoRatio = (double) videoWidth / videoHeight;
                            double screenRatio = (double) screenWidth / screenHeight;

                            android.view.ViewGroup.LayoutParams params = videoView.getLayoutParams();
                            if (videoRatio > screenRatio) {
                                params.width = screenWidth;
                                params.height = (int) (screenWidth / videoRatio);
                            } else {
                                params.height = screenHeight;
                                params.width = (int) (screenHeight * videoRatio);
                            }

                            videoView.setLayoutParams(params);
                            if (imgPreviewThumbnail != null) imgPreviewThumbnail.setLayoutParams(params);
                        }

                        // Get valid duration after player is prepared
                        int totalDuration = videoView.getDuration();

                        // The buffering percent becomes the seek bar's secondary progress in
                        // milliseconds: 40 percent of a 150000 ms video is 60000. The duration is
                        // read once here, so a duration that is unknown at prepare time (0 or
                        // less) never shows buffering.
                        mp.setOnBufferingUpdateListener((player, percent) -> {
                            if (videoSeekBar != null) {
                                if (totalDuration > 0) {
                                    videoSeekBar.setSecondaryProgress((int) (percent / 100.0f * totalDuration));
                                }
                            }
                        });

                        // Process standard start and frame sync checks
                        startTrackingProgressLoop();
                        videoView.start();
                        if (btnCenterPlay != null) {
                            btnCenterPlay.setVisibility(View.GONE);
                        }
                        viewCountSent = false;

                        if (viewCountRunnable != null) {
                            viewCountHandler.removeCallbacks(viewCountRunnable);
                            viewCountRunnable = null;
                        }

                        // The thumbnail is hidden 150 ms after start, so the first video frame can
                        // draw before the preview disappears.
                        videoView.postDelayed(() -> {
                            if (imgPreviewThumbnail != null) {
                                imgPreviewThumbnail.setVisibility(View.GONE);
                            }
                        }, 150);

                    } catch (Exception criticalError) {
                        Log.e("PlayerSafety", "General failure", criticalError);
                    }
                });

        // 6. Playback error callback
                videoView.setOnErrorListener((mp, what, extra) -> {

                    // currentPosition is the position captured when this bind ran. When
                    // btnCenterPlay exists, an error only shows that button and returns true. The
                    // spinner, overlay, next-row preview and the auto-advance 1.5 s later run only
                    // for a holder without that button. Returning true marks the error handled, so
                    // VideoView shows no error dialog and does not call the completion listener.
                    Log.d("NEXT_VIDEO", "Current position = " + currentPosition);
                    Log.e("VideoError", "what=" + what + " extra=" + extra);
                    if (btnCenterPlay != null) {
                        btnCenterPlay.setVisibility(View.VISIBLE);
                        return true;
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if (loadingOverlay != null) {
                        loadingOverlay.setVisibility(View.VISIBLE);
                    }
                    Log.e("VideoError", "what=" + what + " extra=" + extra);
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        showNextVideo(currentPosition);
                    }
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (MainActivity.VideoAdapter.this.onVideoCompleteCallback != null) {
                            MainActivity.VideoAdapter.this.onVideoCompleteCallback.run();
                        }
                    }, 1500);
                    return true; // return true so crashes are prevented



                });

                // End of the VideoView source. It reports the view with the holder's deviceId,
                // stops the progress loop and any pending view-count runnable, then moves on one
                // page, unless the row's type is exactly 6, in which case an advert plays first.
                videoView.setOnCompletionListener
                        (mp -> {
                            if (item != null) {

                                sendVideoCompletionToServer(
                                        item.getVideoId(),
                                        deviceId
                                );
                            }
                            stopTrackingProgressLoop();
                            if (viewCountRunnable != null) {
                                viewCountHandler.removeCallbacks(viewCountRunnable);
                            }
                            if (item != null &&
                                    "6".equals(item.getVideoType())) {

                                Log.d(
                                        "AdEngine",
                                        "VideoType 6 completed. Fetching random ad path dynamically."
                                );

                                // SHOW ADVERT OVERLAY
                                if (txtAdvertOverlay != null) {
                                    // The advert overlay shows at once while its path is fetched
                                    // in the background.
                                    txtAdvertOverlay.setVisibility(View.VISIBLE);
                                    txtAdvertOverlay.setText(
                                            "Loading advertisement stream..."
                                    );
                                }

                                // RUN IN BACKGROUND THREAD
                                new Thread(() -> {

                                    String advertUrl = null;

                                    try {

                                        // The server root returns the advert path as plain text,
                                        // and the advert URL is that same root followed by the
                                        // path with spaces escaped. An empty reply or any failure
                                        // leaves advertUrl null.
                                        URL url =
                                                new URL(
                                                        "https://videohub.example"
                                                );

                                        HttpURLConnection connection =
                                                (HttpURLConnection) url.openConnection();

                                        connection.setRequestMethod("GET");
                                        connection.setConnectTimeout(5000);
                                        connection.setReadTimeout(5000);

                                        BufferedReader reader =
                                                new BufferedReader(
                                                        new InputStreamReader(
                                                                connection.getInputStream()
                                                        )
                                                );

                                        StringBuilder response =
                                                new StringBuilder();

                                        String line;

                                        while ((line = reader.readLine()) != null) {
                                            response.append(line);
                                        }

                                        reader.close();
                                        connection.disconnect();

                                        String advertPath =
                                                response.toString().trim();

                                        if (!advertPath.isEmpty()) {

                                            advertUrl =
                                                    "https://videohub.example"
                                                            + advertPath.replaceAll(
                                                            " ",
                                                            "%20"
                                                    );
                                        }

                                    } catch (Exception e) {

                                        Log.e(
                                                "AdEngine",
                                                "Failed to retrieve ad path text parameter",
                                                e
                                        );
                                    }

                                    String finalAdvertUrl = advertUrl;

                                    // UI THREAD
                                    new Handler(Looper.getMainLooper())
                                            .post(() -> {

                                                // With an advert URL, the current source is stopped
                                                // and the advert plays in the same VideoView. The
                                                // 5-second advance below is posted either way, so a
                                                // failed fetch just waits 5 seconds and then moves
                                                // on.
                                                if (finalAdvertUrl != null) {

                                                    try {

                                                        // SHOW ADVERT TEXT
                                                        if (txtAdvertOverlay != null) {
                                                            txtAdvertOverlay.setText(
                                                                    "Ad streaming... Next video in 5 seconds."
                                                            );
                                                        }

                                                        // STOP TRACKING
                                                        if (viewCountRunnable != null) {
                                                            viewCountHandler.removeCallbacks(
                                                                    viewCountRunnable
                                                            );
                                                        }

                                                        // STOP CURRENT VIDEO
                                                        videoView.stopPlayback();

                                                        Uri adUri =
                                                                Uri.parse(finalAdvertUrl);

                                                        java.util.Map<String, String> headers =
                                                                new java.util.HashMap<>();

                                                        headers.put(
                                                                "User-Agent",
                                                                "Mozilla/5.0 (" +
                                                                        "Linux; Android 11; DisplayApp) " +
                                                                        "AppleWebKit/537.36"
                                                        );

                                                        headers.put(
                                                                "Connection",
                                                                "Keep-Alive"
                                                        );

                                                        videoView.setVideoURI(
                                                                adUri,
                                                                headers
                                                        );

                                                        videoView.start();

                                                    } catch (Exception playerError) {

                                                        Log.e(
                                                                "AdEngine",
                                                                "Hardware playback swap crash",
                                                                playerError
                                                        );
                                                    }
                                                }

                                                // AFTER 5 SECONDS GO TO NEXT VIDEO
                                                new Handler(Looper.getMainLooper())
                                                        .postDelayed(() -> {

                                                            // After 5 seconds, whatever is playing is stopped,
                                                            // the overlay hidden and the feed moved on one page,
                                                            // so an advert longer than 5 seconds is cut off.
                                                            try {

                                                                if (videoView != null) {
                                                                    videoView.stopPlayback();
                                                                }

                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }

                                                            if (txtAdvertOverlay != null) {
                                                                txtAdvertOverlay.setVisibility(
                                                                        View.GONE
                                                                );
                                                            }

                                                            if (onVideoCompleteCallback != null) {
                                                                onVideoCompleteCallback.run();
                                                            }

                                                        }, 5000);
                                            });

                                }).start();

                                // Returning here skips the immediate advance below; the advert
                                // timer does it instead.
                                return;
                            }
                            // Automatically advance to the next track when playback completes
                            if (MainActivity.VideoAdapter.this.onVideoCompleteCallback != null) {
                                MainActivity.VideoAdapter.this.onVideoCompleteCallback.run();
                            }
                        });

                // Routing uses the row's original URL, not the converted one; only the VideoView
                // branch at the end uses videoUri.
                String directVideoUrl =
                        item.getVideoUrl();

                // Facebook links: the holder's players are stopped and hidden, and the URL goes to
                // the activity's shared WebView, which covers the page.
                if (directVideoUrl != null &&
                        !directVideoUrl.trim().isEmpty() &&
                        isFacebookUrl(directVideoUrl)) {
                    hideYoutubeNextVideoOverlay();
                    try {
                        videoView.stopPlayback();
                    } catch (Exception ignored) {
                    }
                    videoView.setVisibility(View.GONE);
                    if (youtubePlayer != null) {
                        try {
                            youtubePlayer.pause();
                        } catch (Exception ignored) {
                        }
                    }

                    youtubePlayerView.setVisibility(View.GONE);
                    if (imgPreviewThumbnail != null) {
                        imgPreviewThumbnail.setVisibility(View.GONE);
                    }
                    playFacebookFromMain(directVideoUrl.trim());
                    return;
                }
                // Any other non-blank URL that is neither a YouTube link nor carries a known media
                // extension is treated as a web page and also goes to the shared WebView.
                if (directVideoUrl != null &&
                        !directVideoUrl.trim().isEmpty() &&
                        !isYoutubeUrl(directVideoUrl) &&
                        !isDirectVideoUrl(directVideoUrl)) {
                    hideYoutubeNextVideoOverlay();
                    try {
                        videoView.stopPlayback();
                    } catch (Exception ignored) {
                    }
                    videoView.setVisibility(View.GONE);
                    if (youtubePlayer != null) {
                        try {
                            youtubePlayer.pause();
                        } catch (Exception ignored) {
                        }
                    }
                    youtubePlayerView.setVisibility(View.GONE);
                    if (imgPreviewThumbnail != null) {
                        imgPreviewThumbnail.setVisibility(View.GONE);
                    }
                    playWebsiteFromMain(directVideoUrl.trim());
                    return;
                }
                // From here on the row plays inside the holder, so any page left in the shared
                // WebView is stopped and hidden first.
                stopWebViewPlayback();
                // YouTube rows: the VideoView is hidden and the embedded player shown. The seek
                // bar is rebound to YouTube time, with progress in milliseconds and seeks in
                // seconds.
                if (isYoutubeUrl(directVideoUrl)) {
                    hideYoutubeNextVideoOverlay();
                    try {
                        videoView.stopPlayback();
                    } catch (Exception ignored) {
                    }
                    videoView.setVisibility(View.GONE);
                    youtubePlayerView.setVisibility(View.VISIBLE);
                    String videoId =
                            extractYoutubeId(directVideoUrl);
                    if (videoSeekBar != null) {
                        videoSeekBar.setOnSeekBarChangeListener(
                                new SeekBar.OnSeekBarChangeListener() {
                                    @Override
                                    public void onProgressChanged(
                                            SeekBar seekBar,
                                            int progress,
                                            boolean fromUser
                                    ) {
                                        // Only user drags seek. Progress set by onCurrentSecond
                                        // arrives with fromUser false and is ignored here. A drag
                                        // to 95500 seeks to 95.5 s.
                                        if (!fromUser) {
                                            return;
                                        }
                                        if (youtubePlayer != null) {
                                            try {
                                                youtubePlayer.seekTo(
                                                        progress / 1000f
                                                );
                                            } catch (Exception e) {
                                                Log.e(
                                                        "YouTubeSeek",
                                                        "YouTube seek failed",
                                                        e
                                                );
                                            }
                                        }
                                        if (txtVideoTime != null) {
                                            txtVideoTime.setText(
                                                    formatTime(progress)
                                                            + " / "
                                                            + formatTime(
                                                            (int) (youtubeVideoDurationSeconds * 1000)
                                                    )
                                            );
                                        }
                                    }

                                    @Override
                                    public void onStartTrackingTouch(
                                            SeekBar seekBar
                                    ) {
                                        youtubeSeekBarUserDragging = true;
                                    }

                                    @Override
                                    public void onStopTrackingTouch(
                                            SeekBar seekBar
                                    ) {
                                        // One last seek to the released position, after which the
                                        // normal position updates resume.
                                        youtubeSeekBarUserDragging = false;
                                        if (youtubePlayer != null) {
                                            try {
                                                youtubePlayer.seekTo(
                                                        seekBar.getProgress()
                                                                / 1000f
                                                );
                                            } catch (Exception e) {
                                                Log.e(
                                                        "YouTubeSeek",
                                                        "Final YouTube seek failed",
                                                        e
                                                );
                                            }
                                        }
                                    }
                                }
                        );
                    }
                    // Runs once the player is ready, which may be after the page has changed. If
                    // this holder is no longer current, the player is paused, the view hidden and
                    // the stored reference cleared instead of loading.
                    youtubePlayerView.getYouTubePlayerWhenReady(
                            player -> {
                                if (!isCurrentViewPagerPage()) {
                                    try {
                                        player.pause();
                                    } catch (Exception ignored) {
                                    }
                                    hideYoutubeNextVideoOverlay();
                                    youtubePlayer = null;
                                    youtubePlayerView.setVisibility(View.GONE);
                                    return;
                                }
                                youtubePlayer = player;


                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                if (loadingOverlay != null) {
                                    loadingOverlay.setVisibility(View.GONE);
                                }
                                if (imgPreviewThumbnail != null) {
                                    imgPreviewThumbnail.setVisibility(View.GONE);
                                }
                                // A new listener is added on each YouTube bind; it feeds the seek
                                // bar, the time label and the next-video overlay.
                                player.addListener(
                                        new AbstractYouTubePlayerListener() {

                                            @Override
                                            public void onVideoDuration(
                                                    YouTubePlayer youTubePlayer,
                                                    float duration
                                            ) {
                                                // The bar's range becomes the duration in
                                                // milliseconds: 212.5 s gives a maximum of 212500.
                                                youtubeVideoDurationSeconds = duration;
                                                if (videoSeekBar != null) {
                                                    videoSeekBar.setMax(
                                                            (int) (duration * 1000)
                                                    );
                                                    videoSeekBar.setSecondaryProgress(0);
                                                    if (!youtubeSeekBarUserDragging) {
                                                        videoSeekBar.setProgress(0);
                                                    }
                                                }
                                                if (txtVideoTime != null) {
                                                    txtVideoTime.setText(
                                                            formatTime(0)
                                                                    + " / "
                                                                    + formatTime(
                                                                    (int) (duration * 1000)
                                                            )
                                                    );
                                                }
                                            }

                                            @Override
                                            public void onCurrentSecond(
                                                    YouTubePlayer youTubePlayer,
                                                    float second
                                            ) {
                                                youtubeCurrentSecond = second;
                                                if (!youtubeSeekBarUserDragging &&
                                                        videoSeekBar != null) {
                                                    int currentMillis =
                                                            (int) (second * 1000);
                                                    videoSeekBar.setProgress(currentMillis);
                                                    if (txtVideoTime != null) {
                                                        txtVideoTime.setText(
                                                                formatTime(currentMillis)
                                                                        + " / "
                                                                        + formatTime(
                                                                        (int) (youtubeVideoDurationSeconds * 1000)
                                                                )
                                                        );
                                                    }
                                                }
                                                // The overlay hides once the position reaches the
                                                // last 5 seconds: for a 200 s video, from 195 s on.
                                                if (youtubeVideoDurationSeconds > 0f &&
                                                        youtubeCurrentSecond >=
                                                                youtubeVideoDurationSeconds - 5f) {
                                                    hideYoutubeNextVideoOverlay();
                                                }
                                            }

                                            @Override
                                            public void onStateChange(
                                                    YouTubePlayer youTubePlayer,
                                                    PlayerConstants.PlayerState state
                                            ) {
                                                // A state change on a page that is no longer current
                                                // pauses the player. Otherwise PLAYING shows the
                                                // overlay and ENDED hides it.
                                                if (!isCurrentViewPagerPage()) {
                                                    try {
                                                        youTubePlayer.pause();
                                                    } catch (Exception ignored) {
                                                    }
                                                    hideYoutubeNextVideoOverlay();
                                                    return;
                                                }
                                                if (state ==
                                                        PlayerConstants.PlayerState.PLAYING) {
                                                    showYoutubeNextVideoOverlay();
                                                } else if (state ==
                                                        PlayerConstants.PlayerState.ENDED) {
                                                    hideYoutubeNextVideoOverlay();
                                                }
                                            }
                                        }
                                );
                                // loadVideo starts the video at 0 seconds, and play() is called
                                // right after it.
                                player.loadVideo(videoId, 0f);
                                player.play();
                            }
                    );
                    return;
                }
                // Direct video: the YouTube view is hidden and its player paused, and the
                // VideoView gets the escaped URI with the custom headers.
                hideYoutubeNextVideoOverlay();
                videoView.setVideoURI(videoUri, requestHeaders);
                youtubePlayerView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                if (youtubePlayer != null) {
                    youtubePlayer.pause();
                }
                youtubeSeekBarUserDragging = false;
                if (videoSeekBar != null) {
                    // The seek bar is rebound to VideoView time. Progress is in milliseconds
                    // because the progress loop sets the bar's maximum to the duration in
                    // milliseconds.
                    videoSeekBar.setOnSeekBarChangeListener(
                            new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(
                                        SeekBar seekBar,
                                        int progress,
                                        boolean fromUser
                                ) {
                                    if (!fromUser || videoView == null) {
                                        return;
                                    }
                                    videoView.seekTo(progress);
                                    if (txtVideoTime != null) {
                                        txtVideoTime.setText(
                                                formatTime(progress)
                                                        + " / "
                                                        + formatTime(
                                                        videoView.getDuration()
                                                )
                                        );
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                }
                            }
                    );
                }

                // --- CATEGORY CLICK HANDLER (currently not attached to any view) ---
                View.OnClickListener categoryClickListener = v -> {
                    Context itemContext = v.getContext();

                    // Videos from play2.php already belong to a filtered category playlist, so do nothing
                    if (item.getVideoUrl() != null && item.getVideoUrl().contains("play2.php")) {
                        Log.d("CategoryRouting", "Click blocked. Video is already inside filtered mode.");
                        return;
                    }

                    String categoryId = item.getVideoId();
                    if (categoryId != null && !categoryId.isEmpty()) {

                        Activity hostActivity = null;
                        Context safetyContext = itemContext;
                        while (safetyContext instanceof android.content.ContextWrapper) {
                            if (safetyContext instanceof Activity) {
                                hostActivity = (Activity) safetyContext;
                                break;
                            }
                            safetyContext = ((android.content.ContextWrapper) safetyContext).getBaseContext();
                        }

                        if (hostActivity == null && safetyContext instanceof Activity) {
                            hostActivity = (Activity) safetyContext;
                        }

                        if (hostActivity != null) {

                            // Using a final reference to satisfy lambda scoping requirements
                            final Activity finalHostActivity = hostActivity;

                            try {
                                if (videoView != null) {
                                    videoView.setOnPreparedListener(null);
                                    videoView.setOnErrorListener(null);
                                    videoView.stopPlayback();
                                    videoView.setVideoURI(null);
                                    videoView.setVisibility(View.GONE);
                                }
                                stopTrackingProgressLoop();
                                if (videoSeekBar != null) {
                                    videoSeekBar.setProgress(0);
                                    videoSeekBar.setSecondaryProgress(0);
                                }
                                if (txtVideoTime != null) {
                                    txtVideoTime.setText("00:00 / 00:00");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Force execution onto the primary thread
                            finalHostActivity.runOnUiThread(() -> {
                                try {
                                    // Reach out using reflection with the 1-argument signature
                                    java.lang.reflect.Method actionMethod = finalHostActivity.getClass()
                                            .getDeclaredMethod("fetchFilteredVideoData", String.class);
                                    actionMethod.setAccessible(true);
                                    actionMethod.invoke(finalHostActivity, categoryId);
                                    Toast.makeText(itemContext, "Loading category: " + categoryId, Toast.LENGTH_SHORT).show();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            });
                        }
                    }
                };

                // Tapping the video or its thumbnail toggles play and pause with the same button
                // states as the center button, and logs the row ID.
                View.OnClickListener playbackToggleListener = v -> {
                    if (videoView == null) {
                        return;
                    }
                    try {
                        if (videoView.isPlaying()) {
                            videoView.pause();
                            showPausedState();
                            Log.d(
                                    "VIDEO_CONTROL",
                                    "Video paused. TID = "
                                            + (currentItem != null
                                            ? currentItem.getVideoId()
                                            : "unknown")
                            );
                        } else {
                            videoView.start();
                            showPlayingState();
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            Log.d(
                                    "VIDEO_CONTROL",
                                    "Video resumed. TID = "
                                            + (currentItem != null
                                            ? currentItem.getVideoId()
                                            : "unknown")
                            );
                        }
                    } catch (Exception e) {
                        Log.e("VIDEO_CONTROL", "Unable to toggle video playback", e);
                    }
                };
                videoView.setOnClickListener(playbackToggleListener);
                if (imgPreviewThumbnail != null) {
                    imgPreviewThumbnail.setOnClickListener(playbackToggleListener);
                }

                // Detects a right swipe on the video or its thumbnail. It counts when the lift
                // point is more than 150 px right of the touch-down and the horizontal distance
                // beats the vertical one: down at x 100, y 500 and up at x 300, y 540 gives 200
                // across and 40 down, so it counts. It acts only for rows whose URL contains
                // play2.php; playback stops and the home feed reloads through fetchVideoFeedData,
                // found by name with reflection.
                View.OnTouchListener swipeListener = new View.OnTouchListener() {
                    private static final int SWIPE_THRESHOLD = 150;
                    private float xDown = 0;
                    private float yDown = 0;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: // Capture initial contact coordinates
                                xDown = event.getX();
                                yDown = event.getY();
                                return false; // Return false so single taps can still pass down

                            case MotionEvent.ACTION_UP: // Evaluate the trajectory vector on lift-up
                                float xDiff = event.getX() - xDown;
                                float yDiff = event.getY() - yDown;

                                // Ensure motion is primarily horizontal, not a scrolling drag
                                if (Math.abs(xDiff) > Math.abs(yDiff)) {

                                    // POSITIVE xDiff signifies a sweep from Left to Right
                                    if (xDiff > SWIPE_THRESHOLD) {
                                        Context swipeContext = v.getContext();

                                        // Only treat as a back navigation swipe if we are currently inside a category playlist
                                        if (item.getVideoUrl() != null && item.getVideoUrl().contains("play2.php")) {
                                            Log.d("GestureNavigation", "Swipe Right detected. Reloading base home feed.");

                                            // Halt the current stream
                                            try {
                                                if (videoView != null) {
                                                    videoView.stopPlayback();
                                                    videoView.setVideoURI(null);
                                                    videoView.setVisibility(View.GONE);
                                                }
                                                stopTrackingProgressLoop();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // Locate the hosting activity
                                            Activity hostActivity = null;
                                            Context safetyContext = swipeContext;
                                            while (safetyContext instanceof android.content.ContextWrapper) {
                                                if (safetyContext instanceof Activity) {
                                                    hostActivity = (Activity) safetyContext;
                                                    break;
                                                }
                                                safetyContext = ((android.content.ContextWrapper) safetyContext).getBaseContext();
                                            }

                                            if (hostActivity != null) {
                                                final Activity finalHost = hostActivity;

                                                // Trigger the home feed network call on the UI thread
                                                finalHost.runOnUiThread(() -> {
                                                    try {
                                                        java.lang.reflect.Method fetchHome = finalHost.getClass()
                                                                .getDeclaredMethod("fetchVideoFeedData");
                                                        fetchHome.setAccessible(true);
                                                        fetchHome.invoke(finalHost);

                                                        Toast.makeText(swipeContext, "Returning to Home Feed...", Toast.LENGTH_SHORT).show();
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                });
                                                return true; // Consumed the touch event
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                        // Every other event returns false, leaving taps to the click listener.
                        return false;
                    }
                };

                videoView.setOnTouchListener(swipeListener);
                if (imgPreviewThumbnail != null) {
                    imgPreviewThumbnail.setOnTouchListener(swipeListener);
                }

                videoView.setVideoURI(videoUri, requestHeaders);

                if (btnNotification != null) {
                    // Mute toggle: the icon dims to 0.4 alpha while muted. The change reaches the
                    // current MediaPlayer at once and later prepares through isMuted.
                    btnNotification.setAlpha(isMuted ? 0.4f : 1.0f);

                    // Click toggles the audio on and off
                    btnNotification.setOnClickListener(v -> {
                        // Flip the boolean state safely
                        isMuted = !isMuted;

                        // Lower alpha for Mute, restore full opacity for Unmute
                        btnNotification.setAlpha(isMuted ? 0.4f : 1.0f);

                        // Apply the change to the live MediaPlayer
                        if (activeMediaPlayer != null) {
                            try {
                                float volScale = isMuted ? 0f : 1f;
                                activeMediaPlayer.setVolume(volScale, volScale);

                            } catch (Exception e) {
                                Log.e("AudioToggle", "Could not change video volume", e);
                            }
                        }

                        // Small toast so users understand what changed
                        android.widget.Toast.makeText(v.getContext(),
                                isMuted ? "Sound Off" : "Sound On",
                                android.widget.Toast.LENGTH_SHORT).show();
                    });
                }
            }

            /**
             * Case-insensitive substring check for the short-link, watch, embed and shorts forms.
             */
            private boolean isYoutubeUrl(String url) {

                if (url == null) {
                    return false;
                }

                String cleanUrl = url.toLowerCase();

                return
                        cleanUrl.contains("youtu.be/") ||

                                cleanUrl.contains(
                                        "youtube.com/watch"
                                ) ||

                                cleanUrl.contains(
                                        "youtube.com/embed/"
                                ) ||

                                cleanUrl.contains(
                                        "youtube.com/shorts/"
                                );
            }

            /**
             * Extracts the ID from the same four forms, matching case-sensitively, and returns an
             * empty string for anything else. youtu.be/abc123?t=5 gives abc123,
             * watch?v=abc123&list=x gives abc123, and /shorts/abc123?feature=share gives abc123.
             * url must be non-null; the caller checks isYoutubeUrl first.
             */
            private String extractYoutubeId(String url) {

                if (url.contains("youtu.be/")) {

                    return url.substring(
                            url.lastIndexOf("/") + 1
                    ).split("\\?")[0];
                }

                if (url.contains("watch?v=")) {

                    return url.split(
                            "watch\\?v="
                    )[1].split("&")[0];
                }

                if (url.contains("/shorts/")) {

                    return url.split(
                            "/shorts/"
                    )[1].split("\\?")[0];
                }

                if (url.contains("/embed/")) {

                    return url.split(
                            "/embed/"
                    )[1].split("\\?")[0];
                }

                return "";
            }

            /**
             * Starts the 1-second UI loop that copies VideoView progress into the seek bar and
             * time label. Any previous loop is stopped first, so one holder never runs two. The
             * loop reschedules itself even while paused or before the duration is known, and
             * updates the views only while playing with a positive duration. It ends only through
             * stopTrackingProgressLoop.
             */
            private void startTrackingProgressLoop() {

                if (videoView == null) return;

                stopTrackingProgressLoop();

                progressRunnable = new Runnable() {
                    @Override
                    public void run() {

                        if (videoView != null && videoView.isPlaying()) {

                            int totalDuration = videoView.getDuration();
                            int currentPosition = videoView.getCurrentPosition();

                            // Skip until the duration is known
                            if (totalDuration > 0) {

                                // Update SeekBar Progress
                                if (videoSeekBar != null) {
                                    // Maximum and progress are both in milliseconds; at 5000 of
                                    // 150000 the label reads 00:05 / 02:30.
                                    videoSeekBar.setMax(totalDuration);
                                    videoSeekBar.setProgress(currentPosition);
                                }

                                // Update TextView Time Label (e.g., "00:05 / 02:30")
                                if (txtVideoTime != null) {
                                    String currentTimeFormatted = formatTime(currentPosition);
                                    String totalTimeFormatted = formatTime(totalDuration);
                                    txtVideoTime.setText(currentTimeFormatted + " / " + totalTimeFormatted);
                                }
                            }
                        }

                        // Re-schedule this loop to run again after 1 second (1000ms)
                        if (progressHandler != null) {
                            progressHandler.postDelayed(this, 1000);
                        }
                    }
                };

                // Kick-start the loop immediately
                progressHandler.post(progressRunnable);
            }

            /**
             * Removes the pending run and forgets the runnable, so the next start creates a new
             * loop.
             */
            private void stopTrackingProgressLoop() {
                if (progressHandler != null && progressRunnable != null) {
                    progressHandler.removeCallbacks(progressRunnable);
                }
                progressRunnable = null;
            }

            // --- HELPER UTILITY: FORMAT MILLISECONDS TO MM:SS ---
            private String formatTime(int millis) {
                // Negative input counts as 0. Only whole seconds are shown, truncated: 65999 ms is
                // 65 s, shown as 01:05. Minutes are not folded into hours, so 3725000 ms shows
                // 62:05.
                if (millis < 0) millis = 0;
                int totalSeconds = millis / 1000;
                int minutes = totalSeconds / 60;
                int seconds = totalSeconds % 60;

                // Format strings down to 2-digit blocks (e.g. 03:05 instead of 3:5)
                return String.format(java.util.Locale.getDefault(), "%02d:%02d", minutes, seconds);
            }

            // --- ANALYTICS SERVER METHOD ---
            private void sendLikeToServer(String videoIdentifier, String currentDeviceId) {
                // Dispatch the interaction update onto a background worker thread
                new Thread(() -> {
                    // Sends the like as a POST whose parameters are in the query string, with no
                    // body. Only a 200 is logged as success. Other statuses and failures, such as
                    // a null device ID that URLEncoder.encode rejects, are only logged, and the
                    // tint set on tap stays either way.
                    try {
                        // URL-encode the parameters
                        String cleanId = java.net.URLEncoder.encode(videoIdentifier, "UTF-8");
                        String cleanDevice = java.net.URLEncoder.encode(currentDeviceId, "UTF-8");

                        // Send the like to the backend
                        URL url = new URL("https://videohub.example/like.php?video_id=" + cleanId + "&device_id=" + cleanDevice);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setConnectTimeout(5000);

                        int responseCode = conn.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            Log.d("EngagementMetrics", "Like metrics updated securely on remote node.");
                        }
                        conn.disconnect();
                    } catch (Exception e) {
                        Log.e("EngagementMetrics", "Failed to dispatch network data profile packet logs", e);
                    }
                }).start();
            }


            private void sendVideoCompletionToServer(
                    String videoId,
                    String deviceId
            ) {

                // Blank video or device IDs are logged and nothing is sent, so a view is reported
                // only with both. The request is a GET with both values trimmed and encoded.
                // Statuses 200 to 399 have their body read from the input stream and others from
                // the error stream, and either one is only logged.
                if (videoId == null || videoId.trim().isEmpty()) {
                    Log.e("VIDEO_VIEWS", "Cannot submit: video_id is empty");
                    return;
                }

                if (deviceId == null || deviceId.trim().isEmpty()) {
                    Log.e("VIDEO_VIEWS", "Cannot submit: device_id is empty");
                    return;
                }

                new Thread(() -> {

                    HttpURLConnection conn = null;

                    try {

                        String urlString =
                                "https://videohub.example/video_views.php"
                                        + "?video_id="
                                        + URLEncoder.encode(videoId.trim(), "UTF-8")
                                        + "&device_id="
                                        + URLEncoder.encode(deviceId.trim(), "UTF-8");

                        URL url = new URL(urlString);

                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.setConnectTimeout(8000);
                        conn.setReadTimeout(8000);
                        conn.setRequestProperty("User-Agent", "PSTVCM-Android");
                        conn.setRequestProperty("Accept", "application/json");

                        int code = conn.getResponseCode();

                        InputStream stream =
                                code >= 200 && code < 400
                                        ? conn.getInputStream()
                                        : conn.getErrorStream();

                        StringBuilder response = new StringBuilder();

                        if (stream != null) {
                            BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(
                                            stream,
                                            StandardCharsets.UTF_8
                                    )
                            );

                            String line;

                            while ((line = reader.readLine()) != null) {
                                response.append(line);
                            }

                            reader.close();
                        }

                        Log.d(
                                "VIDEO_VIEWS",
                                "HTTP "
                                        + code
                                        + " -> "
                                        + response
                        );

                    } catch (Exception e) {

                        Log.e(
                                "VIDEO_VIEWS",
                                "Failed to submit completed video",
                                e
                        );

                    } finally {

                        if (conn != null) {
                            conn.disconnect();
                        }
                    }

                }).start();
            }
            /**
             * Row this holder was last given by setVideoData. The share, comment, fullscreen and
             * play/pause handlers read it at tap time. It stays null until the first bind.
             */
            private VideoItem currentItem;


        }
    }
}
