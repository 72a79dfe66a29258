/*
 * Builds the channel owner's menu screen. Most cards open another screen and pass the device ID.
 * The Facebook live, payment and withdrawal features also need the channel ID, which loadMyChannel
 * fetches from the server using the device ID and stores in tvChannelId. Every network call goes
 * through one Volley queue as an uncached GET, and Volley delivers the callbacks on the main
 * thread, so the shared flags and tvChannelId are read and written without locking. A payment
 * change asked for before the channel is known is parked in two flags and replayed when
 * loadMyChannel succeeds. The list card chains generateScheduleList into checkTodaySchedule, and
 * the withdrawal card polls through a main-thread Handler until the channel ID arrives or ten
 * seconds pass.
 */
package com.example.pstvcm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds two identities for its whole lifetime: the device ID taken from the launching intent, and
 * the channel ID learned from the server. Each feature that needs the channel ID checks
 * tvChannelId first and starts a load if it is still empty.
 */
public class UploadActivity extends AppCompatActivity {

    private CardView cardCreateChannel;
    private CardView cardUploadVideo;
    private CardView cardUserRegistration;
    private CardView cardScroll;
    private CardView cardFeedMenu;
    private CardView cardGenerateList;
    private ProgressBar progressGenerateList;
    private ImageView imgGenerateListArrow;

    private CardView cardYouTubeLive;
    private CardView cardFacebookLive;

    private CardView cardChannelPayment;
    private CardView cardWithdrawal;

    private RadioGroup channelPaymentRadioGroup;
    private RadioButton radioPaymentOn;
    private RadioButton radioPaymentOff;

    private TextView txtChannelPaymentStatus;
    private TextView txtChannelPaymentTotal;

    /**
     * Created in onCreate and stopped in onDestroy. It is shared by the channel, schedule and
     * payment requests, so it must exist before any of them run.
     */
    private RequestQueue requestQueue;

    /**
     * The trimmed DEVICE_ID extra, or an empty string when the extra is absent. An empty value is
     * treated as missing: loadMyChannel, generateScheduleList and checkTodaySchedule each stop
     * with a toast instead of sending a request.
     */
    private String deviceId = "";
    /**
     * Stays empty until loadMyChannel parses a non-blank id, and is reset to empty on every load
     * failure. A non-empty value is the sole gate for opening the Facebook and withdrawal screens
     * and for sending payment actions.
     */
    private String tvChannelId = "";

    /**
     * True only while the payment response handler sets the radios itself. The radio group
     * listener then ignores the resulting check changes and does not send a new payment request.
     */
    private boolean updatingPaymentRadio = false;
    /**
     * Prevents overlapping channel loads. It is set just before the request is built and cleared
     * on every exit path: encoding failure, response and error.
     */
    private boolean channelLoading = false;
    /**
     * Set when a payment action arrives before the channel ID is known. loadMyChannel clears it
     * and replays the parked action once a channel ID has been stored.
     */
    private boolean channelPaymentActionPending = false;
    /**
     * The action parked with channelPaymentActionPending: true to activate, false to deactivate.
     */
    private boolean pendingActivateState = false;

    /**
     * Created anew by each withdrawal wait. It is kept as a field so that the next wait and
     * onDestroy can remove the checker still queued on it.
     */
    private Handler withdrawalChannelHandler;
    /**
     * The self-reposting poll started by waitForChannelThenOpenWithdrawal. Only the latest one is
     * kept, because each new wait removes the previous one first.
     */
    private Runnable withdrawalChannelChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upload);

        // The queue must exist before loadMyChannel runs at the end of onCreate, because every
        // request method adds to it.
        requestQueue = Volley.newRequestQueue(this);

        String receivedDeviceId = getIntent().getStringExtra("DEVICE_ID");

        // Trimming here lets later checks rely on isEmpty. For example, an extra of "  abc "
        // becomes "abc", and a missing extra becomes "".
        deviceId = receivedDeviceId == null ? "" : receivedDeviceId.trim();
        tvChannelId = "";

        initializeViews();
        setupClickListeners();

        // Without a device ID no channel load starts. The channel-dependent cards then show a
        // toast when tapped, because loadMyChannel reports the missing ID.
        if (!deviceId.isEmpty()) {
            loadMyChannel();
        }
    }

    private void initializeViews() {

        cardCreateChannel = findViewById(R.id.cardCreateChannel);
        cardUploadVideo = findViewById(R.id.cardUploadVideo);
        cardUserRegistration = findViewById(R.id.cardUserRegistration);
        cardScroll = findViewById(R.id.cardScroll);
        cardFeedMenu = findViewById(R.id.cardFeedMenu);
        cardGenerateList = findViewById(R.id.cardGenerateList);
        progressGenerateList = findViewById(R.id.progressGenerateList);
        imgGenerateListArrow = findViewById(R.id.imgGenerateListArrow);

        cardYouTubeLive = findViewById(R.id.cardYouTubeLive);
        cardFacebookLive = findViewById(R.id.cardFacebookLive);

        cardChannelPayment = findViewById(R.id.cardChannelPayment);
        cardWithdrawal = findViewById(R.id.cardWithdrawal);

        channelPaymentRadioGroup = findViewById(R.id.channelPaymentRadioGroup);
        radioPaymentOn = findViewById(R.id.radioPaymentOn);
        radioPaymentOff = findViewById(R.id.radioPaymentOff);

        txtChannelPaymentStatus = findViewById(R.id.txtChannelPaymentStatus);
        txtChannelPaymentTotal = findViewById(R.id.txtChannelPaymentTotal);

        setupGenerateList();
    }

    private void setupGenerateList() {

        if (cardGenerateList == null) {
            return;
        }

        cardGenerateList.setOnClickListener(view -> generateScheduleList());
    }

    /**
     * Fetches the channel that belongs to deviceId and stores its trimmed id in tvChannelId. It
     * then either replays a parked payment action or requests the payment status, so the payment
     * section fills in once a channel has loaded.
     */
    private void loadMyChannel() {

        if (
                deviceId == null
                        || deviceId.trim().isEmpty()
        ) {

            Toast.makeText(
                    this,
                    "Device ID is missing",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        // A load already in flight will set tvChannelId for every caller, so a second request is
        // skipped rather than queued.
        if (channelLoading) {
            return;
        }

        channelLoading = true;

        String cleanDeviceId =
                deviceId.trim();

        String url;

        try {

            // URLEncoder.encode with a charset name declares a checked exception, which is why the
            // URL is built inside a try. The flag is released in the catch so later loads can
            // still start.
            url =
                    "https://channel-portal.example/getmychannels.php?deviceid="
                            + URLEncoder.encode(
                            cleanDeviceId,
                            "UTF-8"
                    );

        } catch (Exception e) {

            channelLoading = false;

            Toast.makeText(
                    this,
                    "Unable to create channel request",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                response -> {

                    // Cleared before any parsing, so every later return or exception in this
                    // handler still allows a new load.
                    channelLoading = false;

                    try {

                        JSONObject root =
                                new JSONObject(response);

                        // A missing or false success field counts as failure. The server's message
                        // is shown if present, otherwise a fixed fallback text.
                        if (!root.optBoolean(
                                "success",
                                false
                        )) {

                            tvChannelId = "";

                            Toast.makeText(
                                    this,
                                    root.optString(
                                            "message",
                                            "Unable to load your channel"
                                    ),
                                    Toast.LENGTH_LONG
                            ).show();

                            return;
                        }

                        // Looks for the channel in this order: a "channel" object, then the first
                        // element of a "channels" array, then the root object itself. For example,
                        // {"success":true,"channels":[{"id":" 42 "}]} yields tvChannelId "42".
                        JSONObject channelObject = null;

                        if (
                                root.has("channel")
                                        && root.optJSONObject("channel") != null
                        ) {

                            channelObject =
                                    root.optJSONObject("channel");
                        }

                        if (
                                channelObject == null
                                        && root.has("channels")
                        ) {

                            JSONArray channelsArray =
                                    root.optJSONArray("channels");

                            if (
                                    channelsArray != null
                                            && channelsArray.length() > 0
                            ) {

                                channelObject =
                                        channelsArray.optJSONObject(0);
                            }
                        }

                        // Fall back to the root object when no nested channel is present
                        if (channelObject == null) {
                            channelObject = root;
                        }

                        if (channelObject == null) {

                            tvChannelId = "";

                            Toast.makeText(
                                    this,
                                    "No channel was returned",
                                    Toast.LENGTH_LONG
                            ).show();

                            return;
                        }

                        // optString returns the given default "" when id is absent, so a response
                        // without an id reaches the blank check below instead of throwing.
                        String loadedChannelId =
                                channelObject.optString(
                                        "id",
                                        ""
                                );

                        if (
                                loadedChannelId == null
                                        || loadedChannelId.trim().isEmpty()
                        ) {

                            tvChannelId = "";

                            Toast.makeText(
                                    this,
                                    "No channel ID was returned",
                                    Toast.LENGTH_LONG
                            ).show();

                            return;
                        }

                        tvChannelId =
                                loadedChannelId.trim();

                        // The name is tried under "name", then "channel_name", then "fullname",
                        // each only when the previous one is blank. It is only logged, never shown
                        // or stored.
                        String loadedChannelName =
                                channelObject.optString(
                                        "name",
                                        ""
                                );

                        if (
                                loadedChannelName == null
                                        || loadedChannelName.trim().isEmpty()
                        ) {

                            loadedChannelName =
                                    channelObject.optString(
                                            "channel_name",
                                            ""
                                    );
                        }

                        if (
                                loadedChannelName == null
                                        || loadedChannelName.trim().isEmpty()
                        ) {

                            loadedChannelName =
                                    channelObject.optString(
                                            "fullname",
                                            ""
                                    );
                        }

                        Log.d(
                                "UPLOAD_CHANNEL",
                                "TV CHANNEL ID = " + tvChannelId
                        );

                        Log.d(
                                "UPLOAD_CHANNEL",
                                "CHANNEL NAME = " + loadedChannelName
                        );

                        // The flag is cleared before the replay. If the replay finds the ID still
                        // missing it can park the action again without seeing a stale flag.
                        if (channelPaymentActionPending) {

                            channelPaymentActionPending = false;

                            activateChannelPayment(
                                    pendingActivateState
                            );
                        } else {
                            // Shows the channel's payment state and total as the server has them.
                            activateChannelPayment(null);
                        }

                    } catch (Exception e) {

                        // Any parse failure also clears the channel ID, so the gated features keep
                        // treating the channel as not loaded.
                        tvChannelId = "";

                        Log.e(
                                "UPLOAD_CHANNEL",
                                "JSON ERROR",
                                e
                        );

                        Toast.makeText(
                                this,
                                "Invalid channel response",
                                Toast.LENGTH_LONG
                        ).show();
                    }

                },
                error -> {

                    channelLoading = false;
                    // A network failure clears the channel ID. A later tap on a gated card starts
                    // a fresh load because channelLoading is now false.
                    tvChannelId = "";

                    Log.e(
                            "UPLOAD_CHANNEL",
                            "CHANNEL REQUEST ERROR",
                            error
                    );

                    Toast.makeText(
                            this,
                            "Unable to load your channel",
                            Toast.LENGTH_LONG
                    ).show();
                }
        );

        // Caching is off for every request here, so each call reads the current server state.
        request.setShouldCache(false);

        requestQueue.add(request);
    }

    /**
     * Asks the server to generate the schedule list for this device and, if that request succeeds,
     * confirms the result with checkTodaySchedule. The card stays disabled with its spinner
     * showing across both requests.
     */
    private void generateScheduleList() {

        if (
                deviceId == null
                        || deviceId.trim().isEmpty()
        ) {

            Toast.makeText(
                    this,
                    "Device ID is missing",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        // Disabling the card blocks repeat taps while the list is being built.
        // finishGenerateListLoading undoes these three view changes on every end of the chain.
        if (cardGenerateList != null) {
            cardGenerateList.setEnabled(false);
        }

        if (progressGenerateList != null) {
            progressGenerateList.setVisibility(View.VISIBLE);
        }

        if (imgGenerateListArrow != null) {
            imgGenerateListArrow.setVisibility(View.GONE);
        }

        // Uri.encode percent-escapes the device ID so characters such as spaces or '&' cannot
        // break the query string.
        String generateUrl =
                "https://channel-portal.example/generate_scheduled.php?deviceid="
                        + Uri.encode(deviceId.trim());

        StringRequest request = new StringRequest(
                Request.Method.GET,
                generateUrl,
                response -> checkTodaySchedule(),
                error -> {

                    finishGenerateListLoading();

                    String message =
                            "Unable to generate list";

                    // Volley gives no networkResponse for failures that never reached an HTTP
                    // status, such as a timeout or no connection. Those keep the generic text; an
                    // HTTP 500, for example, shows "Server error: 500".
                    if (
                            error.networkResponse != null
                    ) {

                        message =
                                "Server error: "
                                        + error.networkResponse.statusCode;
                    }

                    Toast.makeText(
                            this,
                            message,
                            Toast.LENGTH_LONG
                    ).show();
                }
        );

        request.setShouldCache(false);

        requestQueue.add(request);
    }

    /**
     * Restores the list card after the generate-and-check chain ends in any way. Every null check
     * matches the ones in generateScheduleList, so the same views are toggled back.
     */
    private void finishGenerateListLoading() {

        if (cardGenerateList != null) {

            cardGenerateList.setEnabled(true);
            cardGenerateList.setClickable(true);
        }

        if (progressGenerateList != null) {
            progressGenerateList.setVisibility(View.GONE);
        }

        if (imgGenerateListArrow != null) {
            imgGenerateListArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Second step of the list flow. It reports whether today's list exists and ends the loading
     * state on every path.
     */
    private void checkTodaySchedule() {

        if (
                deviceId == null
                        || deviceId.trim().isEmpty()
        ) {

            // The loading state begun in generateScheduleList must end here too, or the card would
            // stay disabled with its spinner running.
            finishGenerateListLoading();

            Toast.makeText(
                    this,
                    "Device ID is missing",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        String checkUrl =
                "https://channel-portal.example/check_schedule_status.php?deviceid="
                        + Uri.encode(deviceId.trim());

        StringRequest request = new StringRequest(
                Request.Method.GET,
                checkUrl,
                response -> {

                    // The card is restored before parsing, so a malformed body still re-enables
                    // it.
                    finishGenerateListLoading();

                    try {

                        JSONObject json =
                                new JSONObject(response);

                        boolean success =
                                json.optBoolean(
                                        "success",
                                        false
                                );

                        boolean listGenerated =
                                json.optBoolean(
                                        "list_generated",
                                        false
                                );

                        String message =
                                json.optString(
                                        "message",
                                        ""
                                );

                        String scheduleDate =
                                json.optString(
                                        "schedule_date",
                                        ""
                                );

                        // Both flags must be true to report success. For example, success true
                        // with list_generated false falls to the else branch and shows the
                        // server's message, or the default text when the message is empty.
                        if (
                                success
                                        && listGenerated
                        ) {

                            String finalMessage =
                                    "List generated successfully";

                            if (
                                    !scheduleDate.isEmpty()
                            ) {

                                // A non-empty schedule date is shown on its own second line under
                                // the success text.
                                finalMessage +=
                                        "\n"
                                                + scheduleDate;
                            }

                            Toast.makeText(
                                    this,
                                    finalMessage,
                                    Toast.LENGTH_LONG
                            ).show();

                        } else {

                            if (message.isEmpty()) {

                                message =
                                        "Today's list was not found";
                            }

                            Toast.makeText(
                                    this,
                                    message,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                    } catch (Exception e) {

                        Toast.makeText(
                                this,
                                "Invalid server response",
                                Toast.LENGTH_LONG
                        ).show();

                        e.printStackTrace();
                    }

                },
                error -> {

                    finishGenerateListLoading();

                    Toast.makeText(
                            this,
                            "Unable to check generated list",
                            Toast.LENGTH_LONG
                    ).show();

                    error.printStackTrace();
                }
        );

        request.setShouldCache(false);

        requestQueue.add(request);
    }

    /**
     * Wires every card and the payment radio group. Each view is null-checked because findViewById
     * returns null for an ID that is not in the inflated layout.
     */
    private void setupClickListeners() {

        if (cardCreateChannel != null) {

            cardCreateChannel.setOnClickListener(
                    view -> {

                        Intent intent =
                                new Intent(
                                        UploadActivity.this,
                                        CreateTelevisionChannelActivity.class
                                );

                        // The device ID is forwarded as-is, even when it is empty. Most cards
                        // below send the same extra.
                        intent.putExtra(
                                "DEVICE_ID",
                                deviceId
                        );

                        startActivity(intent);
                    }
            );
        }

        if (cardUserRegistration != null) {

            cardUserRegistration.setOnClickListener(
                    view ->
                            startActivity(
                                    new Intent(
                                            UploadActivity.this,
                                            UserRegistrationActivity.class
                                    ).putExtra("DEVICE_ID", deviceId)
                            )
            );
        }

        if (cardUploadVideo != null) {

            cardUploadVideo.setOnClickListener(
                    view -> {

                        Intent intent =
                                new Intent(
                                        UploadActivity.this,
                                        UploadloadVideoActivity.class
                                );

                        intent.putExtra(
                                "DEVICE_ID",
                                deviceId
                        );

                        startActivity(intent);
                    }
            );
        }

        if (cardScroll != null) {

            cardScroll.setOnClickListener(
                    view -> {

                        Intent intent =
                                new Intent(
                                        UploadActivity.this,
                                        ScrollMessageActivity.class
                                );

                        intent.putExtra(
                                "DEVICE_ID",
                                deviceId
                        );

                        startActivity(intent);
                    }
            );
        }

        if (cardFeedMenu != null) {

            cardFeedMenu.setOnClickListener(
                    view -> {

                        Intent intent =
                                new Intent(
                                        UploadActivity.this,
                                        FeedActivity.class
                                );

                        intent.putExtra(
                                "DEVICE_ID",
                                deviceId
                        );

                        startActivity(intent);
                    }
            );
        }

        if (cardYouTubeLive != null) {

            cardYouTubeLive.setOnClickListener(
                    view -> {

                        Intent intent =
                                new Intent(
                                        UploadActivity.this,
                                        YouTubeLiveActivity.class
                                );

                        intent.putExtra(
                                "DEVICE_ID",
                                deviceId
                        );

                        startActivity(intent);
                    }
            );
        }

        if (cardFacebookLive != null) {

            cardFacebookLive.setOnClickListener(
                    view -> {

                        // With no channel yet, this tap only starts a load. The user must tap
                        // again after it completes, because nothing reopens the screen
                        // automatically.
                        if (
                                tvChannelId == null
                                        || tvChannelId.trim().isEmpty()
                        ) {

                            Toast.makeText(
                                    this,
                                    "Loading your channel...",
                                    Toast.LENGTH_SHORT
                            ).show();

                            // Starts a load only when none is in flight. loadMyChannel would
                            // ignore a second call anyway.
                            if (!channelLoading) {
                                loadMyChannel();
                            }

                            return;
                        }

                        Intent intent =
                                new Intent(
                                        UploadActivity.this,
                                        FacebookStreamingActivity.class
                                );

                        // This screen receives only the channel ID, not the device ID.
                        intent.putExtra(
                                "TV_CHANNEL_ID",
                                tvChannelId.trim()
                        );

                        startActivity(intent);
                    }
            );
        }

        if (channelPaymentRadioGroup != null) {

            channelPaymentRadioGroup.setOnCheckedChangeListener(
                    (group, checkedId) -> {

                        // Ignores check changes made by the payment response handler while it
                        // syncs the radios, so syncing cannot trigger another request.
                        if (updatingPaymentRadio) {
                            return;
                        }

                        // Each user tap maps to an explicit activate or deactivate request.
                        if (checkedId == R.id.radioPaymentOn) {
                            activateChannelPayment(true);
                        } else if (checkedId == R.id.radioPaymentOff) {
                            activateChannelPayment(false);
                        }
                    }
            );
        }

        if (cardWithdrawal != null) {

            cardWithdrawal.setOnClickListener(
                    view -> openWithdrawalActivity()
            );
        }
    }

    /**
     * Takes three states: true to activate, false to deactivate, null to only read the current
     * status. Every successful reply updates the status text, the total and the radios from the
     * server's paid and total fields.
     */
    private void activateChannelPayment(
            Boolean activate
    ) {

        if (
                tvChannelId == null
                        || tvChannelId.trim().isEmpty()
        ) {

            // Remember the requested state; it is applied once the channel has loaded
            pendingActivateState = activate;
            channelPaymentActionPending = true;

            loadMyChannel();

            Toast.makeText(
                    this,
                    "Loading your channel...",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        // The action is one of three fixed literals (null asks for the state only), so it is
        // appended without encoding, unlike the two IDs.
        String action =
                activate == null
                        ? "status"
                        : activate
                        ? "activate"
                        : "deactivate";

        // Both IDs are trimmed and percent-encoded before they go into the query. For example,
        // channel "42", device "d1" and action true give
        // ...?tvchannelid=42&deviceid=d1&action=activate.
        String url =
                "https://channel-portal.example/yactivate.php"
                        + "?tvchannelid="
                        + Uri.encode(
                        tvChannelId.trim()
                )
                        + "&deviceid="
                        + Uri.encode(
                        deviceId.trim()
                )
                        + "&action="
                        + action;

        Log.d(
                "CHANNEL_PAYMENT",
                "URL = " + url
        );

        StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                response -> {

                    try {

                        JSONObject json =
                                new JSONObject(
                                        response
                                );

                        boolean success =
                                json.optBoolean(
                                        "success",
                                        false
                                );

                        // On failure only a toast is shown. The status text and the radios are not
                        // resynced here.
                        if (!success) {

                            Toast.makeText(
                                    this,
                                    json.optString(
                                            "message",
                                            "Unable to change channel payment"
                                    ),
                                    Toast.LENGTH_LONG
                            ).show();

                            return;
                        }

                        // Only the exact string "1" means paid. Any other value, including the
                        // default "0" used when the field is absent, is shown as off.
                        String paid =
                                json.optString(
                                        "paid",
                                        "0"
                                );

                        String total =
                                json.optString(
                                        "total",
                                        "0"
                                );

                        if (
                                txtChannelPaymentStatus
                                        != null
                        ) {

                            txtChannelPaymentStatus.setText(
                                    "1".equals(paid)
                                            ? "Channel Payment ACTIVE"
                                            : "Channel Payment OFF"
                            );
                        }

                        if (
                                txtChannelPaymentTotal
                                        != null
                        ) {

                            // For example, a total of "12500" is displayed as "Total paid: 12,500
                            // XAF".
                            txtChannelPaymentTotal.setText(
                                    "Total paid: "
                                            + formatAmount(
                                            total
                                    )
                                            + " XAF"
                            );
                        }

                        if (
                                radioPaymentOn != null
                                        && radioPaymentOff != null
                        ) {

                            // Suppress the change listener while syncing the radios with the server state
                            updatingPaymentRadio =
                                    true;

                            // The radios are set from the server's answer rather than the user's
                            // tap, so they show the state the server reports.
                            if ("1".equals(paid)) {

                                radioPaymentOn.setChecked(
                                        true
                                );

                            } else {

                                radioPaymentOff.setChecked(
                                        true
                                );
                            }

                            updatingPaymentRadio =
                                    false;
                        }

                        // Status-only calls (activate == null) stay silent. Only user actions get
                        // a confirmation toast, and its text follows the server's paid value, not
                        // the requested action.
                        if (activate != null) Toast.makeText(
                                this,
                                "1".equals(paid)
                                        ? "Channel payment activated"
                                        : "Channel payment deactivated",
                                Toast.LENGTH_SHORT
                        ).show();

                    } catch (Exception e) {

                        // Resets the flag in case the exception came between raising and lowering
                        // it, so later user taps on the radios are not ignored.
                        updatingPaymentRadio =
                                false;

                        Toast.makeText(
                                this,
                                "Invalid server response",
                                Toast.LENGTH_LONG
                        ).show();

                        e.printStackTrace();
                    }

                },
                error -> {

                    // Resets the same flag on a network failure so the radio listener keeps
                    // working.
                    updatingPaymentRadio =
                            false;

                    Log.e(
                            "CHANNEL_PAYMENT",
                            "ERROR",
                            error
                    );

                    Toast.makeText(
                            this,
                            "Unable to contact server",
                            Toast.LENGTH_LONG
                    ).show();
                }
        );

        request.setShouldCache(false);

        requestQueue.add(request);
    }

    /**
     * Opens the withdrawal screen at once when the channel is known. Otherwise it starts a load if
     * none is running and waits for the result through a poll.
     */
    private void openWithdrawalActivity() {

        if (
                tvChannelId != null
                        && !tvChannelId.trim().isEmpty()
        ) {

            openWithdrawalNow();

            return;
        }

        Toast.makeText(
                this,
                "Loading your channel...",
                Toast.LENGTH_SHORT
        ).show();

        if (!channelLoading) {

            loadMyChannel();
        }

        // The poll starts even when a load was already in flight, because that load will also set
        // tvChannelId.
        waitForChannelThenOpenWithdrawal();
    }

    /**
     * Checks tvChannelId on the main thread, first at once and then every 200 ms. It opens the
     * withdrawal screen when the ID appears, or shows an error once ten seconds have passed since
     * this call.
     */
    private void waitForChannelThenOpenWithdrawal() {

        // Removes a poll left over from an earlier tap, so two checkers never run and open the
        // screen twice.
        if (
                withdrawalChannelHandler != null
                        && withdrawalChannelChecker != null
        ) {

            withdrawalChannelHandler.removeCallbacks(
                    withdrawalChannelChecker
            );
        }

        withdrawalChannelHandler =
                new Handler(
                        Looper.getMainLooper()
                );

        // Captured once per call, so each tap starts a fresh ten-second window.
        long startTime =
                System.currentTimeMillis();

        // Polls every 200 ms until the channel ID is known, giving up after 10 seconds
        withdrawalChannelChecker =
                new Runnable() {

                    @Override
                    public void run() {

                        // Stops without reposting if the activity is going away, so a late poll
                        // cannot start a new screen from a dead activity.
                        if (
                                isFinishing()
                                        || isDestroyed()
                        ) {
                            return;
                        }

                        if (
                                tvChannelId != null
                                        && !tvChannelId.trim().isEmpty()
                        ) {

                            // Returning without reposting ends the poll once the screen has been
                            // opened.
                            openWithdrawalNow();
                            return;
                        }

                        long elapsed =
                                System.currentTimeMillis()
                                        - startTime;

                        // A failed load leaves tvChannelId empty, so the poll keeps checking until
                        // this limit is reached, about fifty checks at 200 ms each.
                        if (
                                elapsed >= 10000
                        ) {

                            Toast.makeText(
                                    UploadActivity.this,
                                    "Unable to find your channel",
                                    Toast.LENGTH_LONG
                            ).show();

                            return;
                        }

                        // Reposts the same Runnable on the same handler, which keeps it the one
                        // that onDestroy or the next wait can remove.
                        withdrawalChannelHandler
                                .postDelayed(
                                        this,
                                        200
                                );
                    }
                };

        // The first check runs on the next main-loop pass, not after a delay, so a channel that
        // loaded in the meantime opens without waiting 200 ms.
        withdrawalChannelHandler.post(
                withdrawalChannelChecker
        );
    }

    /**
     * Starts the withdrawal screen with both IDs. The channel ID is re-checked here even though
     * both callers check it first.
     */
    private void openWithdrawalNow() {

        if (
                tvChannelId == null
                        || tvChannelId.trim().isEmpty()
        ) {

            Toast.makeText(
                    this,
                    "TV Channel ID is missing",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        Intent intent =
                new Intent(
                        UploadActivity.this,
                        WithdrawalActivity.class
                );

        intent.putExtra(
                "DEVICE_ID",
                deviceId
        );

        intent.putExtra(
                "TV_CHANNEL_ID",
                tvChannelId.trim()
        );

        startActivity(intent);
    }

    /**
     * Formats a numeric string with US comma grouping and no decimals. For example, "1234567.6"
     * becomes "1,234,568". Null or blank input gives "0", and text that is not a number is
     * returned unchanged, such as "N/A".
     */
    private String formatAmount(
            String amount
    ) {

        if (
                amount == null
                        || amount.trim().isEmpty()
        ) {
            return "0";
        }

        try {

            double value =
                    Double.parseDouble(
                            amount.trim()
                    );

            // Locale.US fixes the grouping separator to a comma whatever the device locale, and
            // %.0f rounds the value to a whole number.
            return String.format(
                    Locale.US,
                    "%,.0f",
                    value
            );

        } catch (NumberFormatException e) {

            return amount;
        }
    }

    @Override
    protected void onDestroy() {

        // Removes a pending withdrawal poll so it cannot run after the activity is destroyed.
        if (
                withdrawalChannelHandler
                        != null
                        && withdrawalChannelChecker
                        != null
        ) {

            withdrawalChannelHandler.removeCallbacks(
                    withdrawalChannelChecker
            );
        }
        // Stops the queue's dispatchers. The queue is created once in onCreate and not reused
        // after this point.
        requestQueue.stop();

        super.onDestroy();
    }
}
