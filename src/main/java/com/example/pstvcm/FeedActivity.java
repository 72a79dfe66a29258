/*
 * Shows the channel registered to this device and its videos, and sends each video change back to
 * the server. onCreate reads the device id from the intent, binds the views, the list adapter and
 * the search box, then calls loadMyChannel. That fetches the channel, fills the header and then
 * calls loadFeedForChannel, which parses the videos into feedItems and hands them to the adapter.
 * The adapter reports row actions through FeedListener: flag changes go to updateVideoStatus and
 * deletions to onDelete, which post to the server and apply its answer to the same FeedItems
 * objects. All requests use the one queue made in onCreate, and deviceId is sent with every update
 * and delete post.
 */
package com.example.pstvcm;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.util.Log;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is the adapter's FeedListener, so row switch changes and confirmed deletions come
 * back into onStatusChanged, onLiveShowChanged and onDelete.
 */
public class FeedActivity extends AppCompatActivity
        implements FeedAdapter.FeedListener {

    private ImageButton btnBack;

    private EditText edtSearch;

    private TextView txtChannelName,
            txtChannelId,
            txtVideoCount;

    private ImageView imgChannelLogo;

    private RecyclerView recyclerFeed;

    private ProgressBar progressBar;

    /**
     * Shown when the loaded list has no videos, and hidden otherwise, by the feed and delete
     * callbacks.
     */
    private View emptyState;

    private FeedAdapter adapter;

    /**
     * The activity's own list of loaded videos. The adapter keeps separate lists that hold the
     * same FeedItems objects. Flag changes made here show up after the adapter redraws, but adding
     * or removing entries needs adapter.setItems.
     */
    private ArrayList<FeedItems> feedItems =
            new ArrayList<>();

    /**
     * Never null after onCreate, because a missing intent extra becomes "". loadMyChannel treats
     * "" as no device.
     */
    private String deviceId = "";

    // The screen's one request queue, stopped in onDestroy.
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Created first so every later request has a queue, including the one started at the end
        // of onCreate.
        requestQueue = Volley.newRequestQueue(this);

        setContentView(
                R.layout.activity_feed_item
        );

        // getStringExtra returns null when the caller passed no "DEVICE_ID" extra.
        deviceId =
                getIntent()
                        .getStringExtra(
                                "DEVICE_ID"
                        );

        // Replacing null with "" keeps the trim calls and the post parameters from working on
        // null.
        if (deviceId == null) {

            deviceId = "";
        }

        // Views must be bound before setupRecycler and setupSearch use them. loadMyChannel runs
        // last because its callbacks write to these views and to the adapter.
        initializeViews();

        setupRecycler();

        setupSearch();

        setupBack();

        loadMyChannel();
    }

    private void initializeViews() {

        btnBack =
                findViewById(
                        R.id.btnBack
                );

        edtSearch =
                findViewById(
                        R.id.edtSearch
                );

        txtChannelName =
                findViewById(
                        R.id.txtChannelName
                );

        txtChannelId =
                findViewById(
                        R.id.txtChannelId
                );

        txtVideoCount =
                findViewById(
                        R.id.txtVideoCount
                );

        recyclerFeed =
                findViewById(
                        R.id.recyclerFeed
                );

        progressBar =
                findViewById(
                        R.id.progressBar
                );

        emptyState =
                findViewById(
                        R.id.emptyState
                );

        imgChannelLogo =
                findViewById(
                        R.id.imgChannelLogo
                );

        // This text stays until the channel response or a failure path replaces it.
        txtChannelId.setText(
                "Loading channel..."
        );
    }

    private void setupRecycler() {

        LinearLayoutManager layoutManager =
                new LinearLayoutManager(this);

        layoutManager.setOrientation(
                LinearLayoutManager.VERTICAL
        );

        recyclerFeed.setLayoutManager(
                layoutManager
        );

        // False because the row count changes with every load, filter and delete.
        recyclerFeed.setHasFixedSize(
                false
        );

        recyclerFeed.setNestedScrollingEnabled(
                true
        );

        // The adapter copies feedItems when it is built, and the list is still empty here. Rows
        // appear only when the feed response calls setItems.
        adapter =
                new FeedAdapter(
                        this,
                        feedItems,
                        this
                );

        recyclerFeed.setAdapter(
                adapter
        );
    }

    private void setupBack() {

        btnBack.setOnClickListener(v ->
                finish()
        );
    }

    private void setupSearch() {

        // On each edit of the search text, the adapter's full list is filtered again by filename
        // or id. The other two TextWatcher callbacks are required by the interface and do nothing.
        edtSearch.addTextChangedListener(
                new TextWatcher() {

                    @Override
                    public void onTextChanged(
                            CharSequence s,
                            int start,
                            int before,
                            int count
                    ) {

                        adapter.filter(
                                s.toString()
                        );
                    }

                    @Override
                    public void beforeTextChanged(
                            CharSequence s,
                            int start,
                            int count,
                            int after
                    ) {
                    }

                    @Override
                    public void afterTextChanged(
                            Editable s
                    ) {
                    }
                }
        );
    }

    // =========================================================
    // LOAD MY CHANNEL
    // =========================================================

    private void loadMyChannel() {

        // Fetches the channel for this device. On success it fills the header and starts the feed
        // load. With a blank device id it stops here without a request, so no feed is loaded
        // either.
        if (deviceId == null ||
                deviceId.trim().isEmpty()) {

            txtChannelName.setText(
                    "Channel unavailable"
            );

            txtChannelId.setText(
                    "Device ID missing"
            );

            return;
        }

        String encodedDeviceId;

        // URLEncoder.encode declares a checked exception for the charset name, so the call needs a
        // try. If it throws, a toast is shown and nothing is sent.
        try {

            // The trimmed id is percent-encoded so characters such as spaces or "&" cannot break
            // the query string.
            encodedDeviceId =
                    URLEncoder.encode(
                            deviceId.trim(),
                            "UTF-8"
                    );

        } catch (Exception e) {

            Toast.makeText(
                    this,
                    "Unable to prepare device ID",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        // The encoded id goes in the "deviceid" query parameter of a GET request.
        String url =
                "https://channel-portal.example/getmychannels.php"
                        + "?deviceid="
                        + encodedDeviceId;

        StringRequest request =
                new StringRequest(
                        Request.Method.GET,
                        url,
                        response -> {

                            try {

                                JSONObject json =
                                        new JSONObject(response);

                                // A missing or non-boolean "success" counts as failure.
                                boolean success =
                                        json.optBoolean(
                                                "success",
                                                false
                                        );

                                // When the server refuses, its "message" (or "Channel
                                // unavailable") replaces the loading text and no feed is
                                // requested.
                                if (!success) {

                                    txtChannelName.setText(
                                            "No registered channel"
                                    );

                                    txtChannelId.setText(
                                            json.optString(
                                                    "message",
                                                    "Channel unavailable"
                                            )
                                    );

                                    return;
                                }

                                // Two response shapes are accepted: a single "channel" object, or
                                // a "channels" array of which only the first entry is used. For
                                // example {"channels":[{"id":"7"},{"id":"9"}]} selects id 7.
                                JSONObject channel = null;

                                if (json.has("channel") &&
                                        json.optJSONObject(
                                                "channel"
                                        ) != null) {

                                    channel =
                                            json.optJSONObject(
                                                    "channel"
                                            );
                                }

                                // Only checked when no usable "channel" object was found, so a
                                // "channel" object wins over the array when both are present.
                                if (channel == null &&
                                        json.has("channels")) {

                                    JSONArray channelsArray =
                                            json.optJSONArray(
                                                    "channels"
                                            );

                                    if (channelsArray != null &&
                                            channelsArray.length() > 0) {

                                        channel =
                                                channelsArray.optJSONObject(
                                                        0
                                                );
                                    }
                                }

                                // Neither shape gave an object, for example an empty "channels"
                                // array. The header keeps its loading text and no feed is
                                // requested.
                                if (channel == null) {

                                    Toast.makeText(
                                            this,
                                            "Channel information not found",
                                            Toast.LENGTH_LONG
                                    ).show();

                                    return;
                                }

                                // A missing id gives "" rather than an error. That "" still flows
                                // to loadFeedForChannel, which then shows the empty state.
                                String channelId =
                                        channel.optString(
                                                "id",
                                                ""
                                        );

                                // The name comes from the first non-empty field of channel_name,
                                // name and fullname. If all three are empty, "My TV Channel" is
                                // shown.
                                String channelName =
                                        channel.optString(
                                                "channel_name",
                                                ""
                                        );

                                if (channelName.isEmpty()) {

                                    channelName =
                                            channel.optString(
                                                    "name",
                                                    ""
                                            );
                                }

                                if (channelName.isEmpty()) {

                                    channelName =
                                            channel.optString(
                                                    "fullname",
                                                    ""
                                            );
                                }

                                // The logo source is the first non-empty field of image,
                                // channel_image, logo and image_url.
                                String imageUrl =
                                        channel.optString(
                                                "image",
                                                ""
                                        );

                                if (imageUrl.isEmpty()) {

                                    imageUrl =
                                            channel.optString(
                                                    "channel_image",
                                                    ""
                                            );
                                }

                                if (imageUrl.isEmpty()) {

                                    imageUrl =
                                            channel.optString(
                                                    "logo",
                                                    ""
                                            );
                                }

                                if (imageUrl.isEmpty()) {

                                    imageUrl =
                                            channel.optString(
                                                    "image_url",
                                                    ""
                                            );
                                }

                                if (channelName.isEmpty()) {

                                    txtChannelName.setText(
                                            "My TV Channel"
                                    );

                                } else {

                                    txtChannelName.setText(
                                            channelName
                                    );
                                }

                                // For example id "15" is shown as "Channel ID: 15", and an empty
                                // id as "Channel ID unavailable".
                                txtChannelId.setText(
                                        channelId.isEmpty()
                                                ? "Channel ID unavailable"
                                                : "Channel ID: " + channelId
                                );

                                if (imageUrl != null &&
                                        !imageUrl.trim().isEmpty()) {

                                    String finalImageUrl =
                                            imageUrl.trim();

                                    // A value without an http or https scheme is treated as a path
                                    // on the portal and prefixed with its base address. For
                                    // example "uploads/logo.png" becomes the base followed by
                                    // "uploads/logo.png".
                                    if (!finalImageUrl.startsWith("http://") &&
                                            !finalImageUrl.startsWith("https://")) {

                                        finalImageUrl =
                                                "https://channel-portal.example/"
                                                        + finalImageUrl;
                                    }

                                    // Glide shows the launcher foreground while loading and on
                                    // failure. centerCrop fills the logo view.
                                    Glide.with(this)
                                            .load(finalImageUrl)
                                            .placeholder(
                                                    R.drawable.ic_launcher_foreground
                                            )
                                            .error(
                                                    R.drawable.ic_launcher_foreground
                                            )
                                            .centerCrop()
                                            .into(imgChannelLogo);

                                } else if (!channelId.isEmpty()) {

                                    // With no image field, the logo is fetched by channel id from
                                    // the image endpoint. With neither an image nor an id, the
                                    // logo view keeps what the layout set.
                                    String loadImageUrl =
                                            "https://channel-portal.example/loadimage.php?id="
                                                    + channelId;

                                    Glide.with(this)
                                            .load(loadImageUrl)
                                            .placeholder(
                                                    R.drawable.ic_launcher_foreground
                                            )
                                            .error(
                                                    R.drawable.ic_launcher_foreground
                                            )
                                            .centerCrop()
                                            .into(imgChannelLogo);
                                }
                                // Runs only after a channel object was parsed, so the feed request
                                // always follows the channel request. A blank channelId is handled
                                // inside the call.
                                loadFeedForChannel(channelId);

                            } catch (Exception e) {

                                // Any exception above ends here, including a body that is not
                                // JSON. Header fields already set before the exception keep their
                                // values.
                                Toast.makeText(
                                        this,
                                        "Invalid channel response",
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        },
                        error -> {

                            // Connection failures and error HTTP statuses only show a toast. The
                            // header keeps "Loading channel..." and the feed is not requested.
                            Toast.makeText(
                                    this,
                                    "Unable to load channel",
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                );

        // Caching is off so each screen open asks the server again instead of reusing a stored
        // reply.
        request.setShouldCache(false);

        requestQueue.add(request);
    }

    private void loadFeedForChannel(String channelId) {

        // Reached with a blank id when the channel record had no "id". It shows zero videos
        // without sending a request.
        if (channelId == null || channelId.trim().isEmpty()) {

            progressBar.setVisibility(View.GONE);
            emptyState.setVisibility(View.VISIBLE);
            txtVideoCount.setText("0 Videos");

            Toast.makeText(
                    this,
                    "Channel ID is missing",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        // Trimmed so the query and the logs carry the id without surrounding spaces.
        channelId = channelId.trim();

        Log.d("PSTV_FEED", "Loading feed for channel ID: " + channelId);

        // The spinner shows for the request's duration. Both callbacks hide it as their first
        // step.
        progressBar.setVisibility(View.VISIBLE);
        emptyState.setVisibility(View.GONE);

        // The id goes in the "ifd" query parameter, escaped by Uri.encode.
        String url =
                "https://channel-portal.example/your_feed_api.php"
                        + "?ifd="
                        + Uri.encode(channelId);

        Log.d("PSTV_FEED", "Feed URL: " + url);

        StringRequest request =
                new StringRequest(
                        Request.Method.GET,
                        url,

                        response -> {

                            progressBar.setVisibility(View.GONE);

                            Log.d("PSTV_FEED", "Feed response received");

                            try {

                                JSONObject json =
                                        new JSONObject(response);

                                // As in the channel call, a missing "success" is read as false.
                                boolean success =
                                        json.optBoolean(
                                                "success",
                                                false
                                        );

                                if (!success) {

                                    // On a reported failure the list is emptied here and in the
                                    // adapter, so rows from an earlier load disappear, and the
                                    // server's message is shown.
                                    feedItems.clear();
                                    adapter.setItems(feedItems);

                                    txtVideoCount.setText("0 Videos");
                                    emptyState.setVisibility(View.VISIBLE);

                                    Toast.makeText(
                                            FeedActivity.this,
                                            json.optString(
                                                    "message",
                                                    "Unable to load feed"
                                            ),
                                            Toast.LENGTH_LONG
                                    ).show();

                                    return;
                                }

                                Log.d(
                                        "PSTV_FEED",
                                        "Requested channel: "
                                                + " | Server channel: "
                                                + json.optString(
                                                "channel_id",
                                                ""
                                        )
                                );

                                // A missing "videos" key, or one that is not an array, gives null
                                // and is handled like an empty list.
                                JSONArray videos =
                                        json.optJSONArray("videos");

                                // Cleared before filling so a reload replaces the list instead of
                                // adding to it.
                                feedItems.clear();

                                if (videos != null && videos.length() > 0) {

                                    for (int i = 0; i < videos.length(); i++) {

                                        JSONObject video = videos.optJSONObject(i);

                                        // Entries that are not JSON objects are skipped and do not
                                        // count toward the total.
                                        if (video == null) {
                                            continue;
                                        }

                                        String id = video.optString("id", "");

                                        String filename = video.optString("filename", "");

                                        String duration = video.optString("duration", "");

                                        String startTime = video.optString("starttime", "");
                                        String endTime = video.optString("endtime", "");

                                        // Each flag is true only for the integer 1. For example
                                        // "watched":1 marks the item checked, while 0, 2 or a
                                        // missing key leaves it unchecked.
                                        boolean checked =
                                                video.optInt("watched", 0) == 1;

                                        boolean liveShow =
                                                video.optInt("liveshow", 0) == 1;

                                        boolean sponsor =
                                                video.optInt("sponsor", 0) == 1;

                                        // The constructor takes the three flags before duration
                                        // and the two times, which is not the order they are read
                                        // above.
                                        FeedItems item = new FeedItems(
                                                id,
                                                filename,
                                                checked,
                                                liveShow,
                                                sponsor,
                                                duration,
                                                startTime,
                                                endTime
                                        );

                                        feedItems.add(item);

                                        Log.d(
                                                "PSTV_FEED",
                                                "Added video: "
                                                        + id
                                                        + " | "
                                                        + filename
                                                        + " | duration="
                                                        + duration
                                        );
                                    }
                                }

                                // setItems rebuilds both adapter lists from feedItems and redraws
                                // every row.
                                adapter.setItems(feedItems);

                                // For example three parsed objects, with one non-object entry
                                // skipped, give "3 Videos".
                                txtVideoCount.setText(
                                        feedItems.size() + " Videos"
                                );

                                // The empty view follows the final count, so a "videos" array with
                                // only skipped entries still shows it.
                                if (feedItems.isEmpty()) {

                                    emptyState.setVisibility(View.VISIBLE);

                                } else {

                                    emptyState.setVisibility(View.GONE);
                                }

                                Log.d(
                                        "PSTV_FEED",
                                        "Feed loaded successfully. Count = "
                                                + feedItems.size()
                                );

                            } catch (Exception e) {

                                Log.e(
                                        "PSTV_FEED",
                                        "Feed JSON error",
                                        e
                                );

                                // If parsing fails partway through the loop, the rows already
                                // added are dropped so a partial list is never shown.
                                feedItems.clear();
                                adapter.setItems(feedItems);

                                txtVideoCount.setText("0 Videos");
                                emptyState.setVisibility(View.VISIBLE);

                                Toast.makeText(
                                        FeedActivity.this,
                                        "Unable to process feed data",
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        },

                        error -> {

                            // The success path never runs for an error, so the spinner is hidden
                            // here.
                            progressBar.setVisibility(View.GONE);

                            feedItems.clear();
                            adapter.setItems(feedItems);

                            txtVideoCount.setText("0 Videos");
                            emptyState.setVisibility(View.VISIBLE);

                            String message = "Unable to load videos";

                            // networkResponse exists only when the server replied. For example a
                            // 500 reply shows "Server error: 500", while a timeout or lost
                            // connection keeps the generic text.
                            if (error.networkResponse != null) {

                                message = "Server error: "
                                        + error.networkResponse.statusCode;
                            }

                            Log.e(
                                    "PSTV_FEED",
                                    message,
                                    error
                            );

                            Toast.makeText(
                                    FeedActivity.this,
                                    message,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                );

        // Caching is off so reopening or reloading always asks the server for the current videos.
        request.setShouldCache(false);

        requestQueue.add(request);
    }

    @Override
    public void onStatusChanged(
            FeedItems item,
            String type,
            boolean state
    ) {

        // Called by the adapter for the checked ("x") and sponsor switches, and by
        // onLiveShowChanged when Live Show is turned off. type is passed on as the server column
        // name.
        if (item == null) {
            return;
        }

        String videoId = item.getId();

        // A blank id stops with a toast before any local change, so the rows redraw with the
        // item's own flags unchanged from the switch.
        if (videoId == null || videoId.trim().isEmpty()) {

            Toast.makeText(
                    this,
                    "Video ID is missing",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        // For "x" the flag is set again and every row redraws at once. The other types are redrawn
        // only when the server reply arrives.
        if ("x".equalsIgnoreCase(type)) {

            item.setChecked(state);

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        // The request runs even when the list was redrawn, because the server reply decides the
        // final flags.
        updateVideoStatus(videoId, type, state);
    }
    /**
     * Finds the first item in feedItems whose id equals videoId and overwrites all three flags,
     * with 1 meaning true. An id not in the list changes nothing. The adapter holds the same
     * objects, so the caller's notifyDataSetChanged shows the new values.
     */
    private void itemUpdateValues(String videoId, int checked, int liveShow, int sponsor) {
        if (feedItems != null) {
            for (FeedItems item : feedItems) {
                if (item != null && item.getId() != null && item.getId().equals(videoId)) {
                    item.setChecked(checked == 1);
                    item.setLiveShow(liveShow == 1);
                    item.setSponsor(sponsor == 1);
                    break;
                }
            }
        }
    }
    /**
     * Posts one flag change for one video. A blank id or type stops with a toast before any
     * request is sent.
     */
    private void updateVideoStatus(String videoId, String type, boolean state) {

        if (videoId == null || videoId.trim().isEmpty()) {

            Toast.makeText(
                    this,
                    "Video ID is missing",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        if (type == null || type.trim().isEmpty()) {

            Toast.makeText(
                    this,
                    "Update type is missing",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        // The requested state is sent as "1" or "0".
        final String finalStatusValue =
                state ? "1" : "0";

        // The form fields are supplied by getParams in the anonymous subclass below.
        StringRequest request =
                new StringRequest(
                        Request.Method.POST,

                        "https://channel-portal.example/liveshow.php",

                        response -> {

                            try {

                                JSONObject json =
                                        new JSONObject(response);

                                boolean success =
                                        json.optBoolean(
                                                "success",
                                                false
                                        );

                                // On a refusal only the server's message is shown. Local flags are
                                // left as the switch set them.
                                if (!success) {

                                    Toast.makeText(
                                            this,
                                            json.optString(
                                                    "message",
                                                    "Unable to update video"
                                            ),
                                            Toast.LENGTH_LONG
                                    ).show();

                                    return;
                                }

                                // The reply's three flags are all applied, and each missing one is
                                // read as 0. For example a sponsor reply of
                                // {"success":true,"sponsor":1} sets the item to sponsored,
                                // unchecked and not live.
                                int checked = json.optInt("x", 0);
                                int liveshow = json.optInt("liveshow", 0);
                                int sponsor = json.optInt("sponsor", 0);

                                itemUpdateValues(
                                        videoId,
                                        checked,
                                        liveshow,
                                        sponsor
                                );

                                if (adapter != null) {

                                    adapter.notifyDataSetChanged();
                                }

                                String message;

                                // The toast follows the server's value, not the requested state.
                                // For example type "sponsor" with "sponsor":0 in the reply says
                                // "Sponsor disabled". Any other type, including "x", reports the
                                // checked flag.
                                if (type.equals("liveshow")) {

                                    message =
                                            liveshow == 1
                                                    ? "Live Show enabled"
                                                    : "Live Show disabled";

                                } else if (type.equals("sponsor")) {

                                    message =
                                            sponsor == 1
                                                    ? "Sponsor enabled"
                                                    : "Sponsor disabled";

                                } else {

                                    message =
                                        checked == 1
                                                    ? "Video checked"
                                                    : "Video unchecked";
                                }

                                Toast.makeText(
                                        this,
                                        message,
                                        Toast.LENGTH_SHORT
                                ).show();

                                if (adapter != null) {

                                    adapter.notifyDataSetChanged();
                                }

                            } catch (Exception e) {

                                Log.e(
                                        "PSTV_UPDATE",
                                        "Invalid update response",
                                        e
                                );

                                Toast.makeText(
                                        this,
                                        "Invalid server response",
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        },

                        error -> {

                            // As in the feed load, only a server reply gives a status code. Other
                            // failures keep the generic text.
                            String message =
                                    "Unable to update video";

                            if (error.networkResponse != null) {

                                message =
                                        "Server error: "
                                                + error.networkResponse.statusCode;
                            }

                            Log.e(
                                    "PSTV_UPDATE",
                                    message,
                                    error
                            );

                            Toast.makeText(
                                    this,
                                    message,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                ) {

                    // Volley calls this when it builds the POST body and form-encodes the four
                    // fields. videoId, type and finalStatusValue are captured from the method's
                    // arguments.
                    @Override
                    protected Map<String, String> getParams() {

                        Map<String, String> params =
                                new HashMap<>();

                        params.put(
                                "ajax_update_id",
                                videoId
                        );

                        params.put(
                                "status_value",
                                finalStatusValue
                        );

                        params.put(
                                "column_target",
                                type
                        );

                        params.put(
                                "deviceid",
                                deviceId
                        );

                        return params;
                    }
                };

        // Caching is off, as for every request on this screen.
        request.setShouldCache(false);

        requestQueue.add(request);
    }

    @Override
    public void onLiveShowChanged(
            FeedItems item,
            boolean state
    ) {

        // Turning Live Show off is sent at once as a "liveshow" update with value 0. Turning it on
        // only shows a prompt for start and end times, and nothing is sent from here.
        if (!state) {

            onStatusChanged(
                    item,
                    "liveshow",
                    false
            );

            return;
        }

        Toast.makeText(
                this,
                "Select Live Show start and end time",
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Called after the user confirms the adapter's dialog. The list changes only after the server
     * reports success.
     */
    @Override
    public void onDelete(FeedItems item) {

        Toast.makeText(
                this,
                "Deleting #" + item.getId(),
                Toast.LENGTH_SHORT
        ).show();

        // The server removes the video; on its success the row leaves the list too.
        StringRequest request =
                new StringRequest(
                        Request.Method.POST,
                        "https://channel-portal.example/delete_video.php",
                        response -> {
                            try {
                                JSONObject json =
                                        new JSONObject(response);

                                // A refused delete keeps the row and shows the server's message,
                                // or "Unable to delete video" if there is none.
                                if (!json.optBoolean("success", false)) {
                                    Toast.makeText(
                                            this,
                                            json.optString("message", "Unable to delete video"),
                                            Toast.LENGTH_LONG
                                    ).show();
                                    return;
                                }

                                // remove(Object) matches by equals, which FeedItems does not
                                // override, so the exact object from the row is removed. setItems
                                // then rebuilds the adapter's lists from feedItems.
                                feedItems.remove(item);
                                adapter.setItems(feedItems);
                                txtVideoCount.setText(feedItems.size() + " Videos");
                                // The count and the empty view are recomputed. For example
                                // deleting the only video shows "0 Videos" and the empty view.
                                emptyState.setVisibility(feedItems.isEmpty() ? View.VISIBLE : View.GONE);

                                Toast.makeText(
                                        this,
                                        json.optString("message", "Video deleted"),
                                        Toast.LENGTH_SHORT
                                ).show();
                            } catch (Exception e) {
                                // A reply that is not JSON keeps the row, because the removal
                                // above was never reached.
                                Toast.makeText(
                                        this,
                                        "Invalid server response",
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        },
                        error -> Toast.makeText(
                                this,
                                "Unable to delete video",
                                Toast.LENGTH_LONG
                        ).show()
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params =
                                new HashMap<>();
                        // The id is read when the body is built, from the same item that was
                        // confirmed in the dialog.
                        params.put("id", item.getId());
                        params.put("deviceid", deviceId);
                        return params;
                    }
                };

        request.setShouldCache(false);
        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        // The queue's dispatcher threads end with the screen.
        requestQueue.stop();
        super.onDestroy();
    }
}
