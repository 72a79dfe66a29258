/*
 * Lets the user write a scrolling ticker message for one device, publish it to a remote server,
 * and view or delete the messages the server already holds for that device. onCreate reads the
 * device ID from the launching intent, wires the views, then starts two independent GET requests:
 * one fills the message list and the other fills the channel header, and their responses may
 * arrive in either order. Publishing and deleting each send one request and, when the server
 * reports success, call loadChannelMessages again, so the list is rebuilt from the server rather
 * than edited locally. Every request goes through the one Volley queue, whose callbacks run on the
 * main thread and can update views directly.
 */
package com.example.pstvcm;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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

public class ScrollMessageActivity extends AppCompatActivity {

    private ImageButton btnBack;

    private EditText edtCompany;
    private EditText edtMessage;

    /**
     * Shows "Device: ..." from initializeViews until loadMyChannel succeeds and replaces it with
     * the channel ID.
     */
    private TextView txtTvChannel;
    private TextView txtTickerPreview;
    private TextView txtChannelName;
    private TextView txtChannelEmail;
    private TextView txtChannelStatus;
    private TextView txtMessageCount;
    private TextView txtMessageSubtitle;

    private ImageView imgChannelLogo;

    private Spinner spinnerStatus;

    private Button btnPublish;

    private RecyclerView recyclerMessages;

    private View emptyState;

    /**
     * Never null after onCreate, because a missing extra becomes an empty string; publishMessage
     * and both load methods treat a blank value as missing and send nothing.
     */
    private String deviceId;

    /**
     * Created in setupMessagesRecycler, which onCreate runs before loadChannelMessages, so the
     * adapter exists when the first list response calls notifyDataSetChanged.
     */
    private ScrollMessageAdapter messageAdapter;

    /**
     * The adapter holds this same object and reads it directly; loadChannelMessages clears and
     * refills it in place, so reassigning the field would leave the adapter showing a stale list.
     */
    private ArrayList<ScrollMessageItem> messageList =
            new ArrayList<>();

    // The screen's one request queue, stopped in onDestroy.
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any setup or load call, because publish, delete and both loads all add
        // their requests to this queue.
        requestQueue = Volley.newRequestQueue(this);

        setContentView(
                R.layout.activity_scroll_message
        );

        // The ID arrives as the "DEVICE_ID" string extra; it is the key the server uses to find
        // this device's messages and channel.
        deviceId = getIntent()
                .getStringExtra("DEVICE_ID");

        if (deviceId == null) {
            deviceId = "";
        }

        // The views must be looked up before the setup calls attach listeners and adapters to
        // them, and the recycler must be set up before the first load adds rows.
        initializeViews();

        setupStatusSpinner();

        setupBackButton();

        setupTickerPreview();

        setupPublishButton();

        setupMessagesRecycler();

        // Both loads are only queued here and return at once; neither waits for the other, so the
        // list and the header fill in whichever order the server answers.
        loadChannelMessages();

        loadMyChannel();

    }

    private void initializeViews() {
        btnBack = findViewById(R.id.btnBack);

        edtCompany = findViewById(R.id.edtCompany);

        edtMessage = findViewById(R.id.edtMessage);

        txtTvChannel = findViewById(R.id.txtTvChannel);

        txtTickerPreview = findViewById(
                R.id.txtTickerPreview
        );

        txtChannelName = findViewById(
                R.id.txtChannelName
        );

        txtChannelEmail = findViewById(
                R.id.txtChannelEmail
        );

        txtChannelStatus = findViewById(
                R.id.txtChannelStatus
        );

        txtMessageCount = findViewById(
                R.id.txtMessageCount
        );

        txtMessageSubtitle = findViewById(
                R.id.txtMessageSubtitle
        );

        spinnerStatus = findViewById(
                R.id.spinnerStatus
        );

        btnPublish = findViewById(R.id.btnPublish);

        recyclerMessages = findViewById(
                R.id.recyclerMessages
        );

        emptyState = findViewById(
                R.id.emptyState
        );

        imgChannelLogo = findViewById(
                R.id.imgChannelLogo
        );

        // A placeholder label that a successful loadMyChannel later overwrites; an empty ID shows
        // "Not available".
        txtTvChannel.setText(
                "Device: " +
                        (deviceId.isEmpty()
                                ? "Not available"
                                : deviceId)
        );

        // Starting text until the first list response sets the real count.
        txtMessageCount.setText(
                "0 Messages"
        );
    }

    private void setupStatusSpinner() {
        // The order is significant: publishMessage sends position 0 as status 1 and position 1 as
        // status 0.
        String[] statusOptions =
                new String[]{
                        "Active",
                        "Inactive"
                };

        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        statusOptions
                );

        spinnerStatus.setAdapter(adapter);
    }

    private void setupBackButton() {
        btnBack.setOnClickListener(v -> finish());
    }

    /**
     * Mirrors the message field into the ticker preview on every keystroke; only onTextChanged
     * does work.
     */
    private void setupTickerPreview() {
        edtMessage.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(
                            CharSequence s,
                            int start,
                            int count,
                            int after
                    ) {

                    }

                    @Override
                    public void onTextChanged(
                            CharSequence s,
                            int start,
                            int before,
                            int count
                    ) {
                        // Trimming makes input that holds only whitespace show the placeholder, as
                        // an empty field does.
                        String message =
                                s.toString().trim();

                        // This branch also runs after a successful publish, because clearing
                        // edtMessage fires this watcher.
                        if (message.isEmpty()) {
                            txtTickerPreview.setText(
                                    "Your scroll message will appear here..."
                            );

                        } else {
                            txtTickerPreview.setText(
                                    message
                            );
                        }
                    }

                    @Override
                    public void afterTextChanged(
                            Editable s
                    ) {

                    }
                });
    }

    private void setupPublishButton() {
        btnPublish.setOnClickListener(v ->
                publishMessage());
    }

    private void publishMessage() {
        // The trimmed values are both what is checked and what is sent, so leading or trailing
        // spaces never reach the server.
        String company =
                edtCompany.getText()
                        .toString()
                        .trim();

        String message =
                edtMessage.getText()
                        .toString()
                        .trim();

        // Fields are checked in order (company, then message, then device ID), and only the first
        // failure is reported; for example, with both fields blank only the company field shows an
        // error.
        if (company.isEmpty()) {
            edtCompany.setError(
                    "Company / sender is required"
            );

            edtCompany.requestFocus();

            return;
        }

        if (message.isEmpty()) {
            edtMessage.setError(
                    "Message is required"
            );

            edtMessage.requestFocus();

            return;
        }

        // Checked before the button is disabled, so an early return leaves the button usable.
        if (deviceId == null
                || deviceId.trim().isEmpty()) {

            Toast.makeText(
                    this,
                    "Device ID is not available",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        // Spinner position 0 ("Active") is sent as status 1
        int selectedStatus =
                spinnerStatus.getSelectedItemPosition() == 0
                        ? 1
                        : 0;

        // Copied into a final local so the getParams override below can capture it.
        final String cleanDeviceId =
                deviceId.trim();

        // Blocks repeat taps while the request is in flight; the response handler and the error
        // handler both restore the button.
        btnPublish.setEnabled(false);
        btnPublish.setText("Publishing...");

        // A POST whose body is built from getParams; Volley form-encodes those pairs as the
        // request body.
        StringRequest request =
                new StringRequest(
                        Request.Method.POST,
                        "https://tvchannel.example/scroll_news.php",
                        response -> {
                            Log.d(
                                    "SCROLL_NEWS",
                                    "SERVER RESPONSE = " +
                                            response
                            );

                            // A body that is not JSON throws here and is handled by the catch,
                            // which shows "Invalid server response".
                            try {
                                JSONObject json =
                                        new JSONObject(response);

                                // A missing or non-boolean "success" counts as failure.
                                boolean success =
                                        json.optBoolean(
                                                "success",
                                                false
                                        );

                                // In both branches below, the server's own "message" text is what
                                // the user sees.
                                String serverMessage =
                                        json.optString(
                                                "message",
                                                "Unknown server response"
                                        );

                                if (success) {
                                    Toast.makeText(
                                            this,
                                            serverMessage,
                                            Toast.LENGTH_LONG
                                    ).show();

                                    // Clearing the message field also resets the ticker preview
                                    // through the TextWatcher.
                                    edtCompany.setText("");
                                    edtMessage.setText("");

                                    // The list is reloaded from the server so the new message
                                    // appears with its server-assigned ID and date.
                                    loadChannelMessages();

                                } else {
                                    Toast.makeText(
                                            this,
                                            serverMessage,
                                            Toast.LENGTH_LONG
                                    ).show();
                                }

                            } catch (Exception e) {
                                Log.e(
                                        "SCROLL_NEWS",
                                        "JSON ERROR",
                                        e
                                );

                                Toast.makeText(
                                        this,
                                        "Invalid server response",
                                        Toast.LENGTH_LONG
                                ).show();
                            }

                            // Placed after the try/catch so it runs on success, on a reported
                            // failure and on a parse error alike.
                            btnPublish.setEnabled(true);
                            btnPublish.setText(
                                    "Publish Scroll Message"
                            );
                        },
                        error -> {
                            Log.e(
                                    "SCROLL_NEWS",
                                    "VOLLEY ERROR",
                                    error
                            );

                            // The default covers errors with no HTTP response, such as a timeout
                            // or no connection.
                            String errorMessage =
                                    "Unable to publish message";

                            // When the server did answer, the status code replaces the default; a
                            // 500 reply, for example, shows "Server error HTTP 500", and its body
                            // is only logged.
                            if (error.networkResponse != null) {
                                errorMessage =
                                        "Server error HTTP " +
                                                error.networkResponse.statusCode;

                                if (error.networkResponse.data != null) {
                                    Log.e(
                                            "SCROLL_NEWS",
                                            "SERVER ERROR = " +
                                                    new String(error.networkResponse.data)
                                    );
                                }
                            }

                            Toast.makeText(
                                    this,
                                    errorMessage,
                                    Toast.LENGTH_LONG
                            ).show();

                            btnPublish.setEnabled(true);
                            btnPublish.setText(
                                    "Publish Scroll Message"
                            );
                        }
                ) {
                    // Volley calls this when it builds the request body; the values are the ones
                    // captured at tap time, so edits made after tapping do not change the request.
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params =
                                new HashMap<>();

                        params.put(
                                "deviceid",
                                cleanDeviceId
                        );

                        params.put(
                                "company",
                                company
                        );

                        params.put(
                                "message",
                                message
                        );

                        // The spinner mapping from above is sent as text; choosing "Active" sends
                        // "1".
                        params.put(
                                "status",
                                String.valueOf(selectedStatus)
                        );

                        return params;
                    }
                };

        // Caching is turned off so that no response is kept in Volley's cache.
        request.setShouldCache(false);

        // Queuing is asynchronous; publishMessage returns at once, and the button stays disabled
        // until a callback runs.
        requestQueue.add(request);
    }

    private void setupMessagesRecycler() {
        recyclerMessages.setLayoutManager(
                new LinearLayoutManager(this)
        );

        // The adapter gets the shared list itself and this screen's deleteMessage as the callback
        // for each row's delete button.
        messageAdapter =
                new ScrollMessageAdapter(
                        messageList,
                        this::deleteMessage
                );

        recyclerMessages.setAdapter(
                messageAdapter
        );
    }

    /**
     * Invoked by the adapter when a row's delete button is tapped; it only validates and asks for
     * confirmation, and the request itself is sent by executeDeleteMessage.
     */
    private void deleteMessage(
            ScrollMessageItem item
    ) {
        if (item == null) {
            return;
        }

        String messageId =
                item.getId();

        // Rows built from a response that lacks "id" carry an empty ID, which stops here with a
        // toast and sends no request.
        if (messageId == null
                || messageId.trim().isEmpty()) {

            Toast.makeText(
                    this,
                    "Message ID is missing",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        // Trimmed and made final so the dialog's lambda can capture it.
        final String cleanMessageId =
                messageId.trim();

        // Nothing is sent until "Delete" is pressed; the null listener on "Cancel" just closes the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle("Delete Message")
                .setMessage(
                        "Are you sure you want to delete this message?"
                )
                .setNegativeButton(
                        "Cancel",
                        null
                )
                .setPositiveButton(
                        "Delete",
                        (dialog, which) ->
                                executeDeleteMessage(
                                        cleanMessageId
                                )
                )
                .show();
    }

    /**
     * Sends the delete as a GET with the message ID in the query string, then reloads the list if
     * the server reports success.
     */
    private void executeDeleteMessage(
            String messageId
    ) {
        String url;

        // Encoding keeps IDs with spaces or symbols intact in the query string; the catch exists
        // because the charset-name overload declares a checked exception.
        try {
            url =
                    "https://tvchannel.example/messagedel.php?id=" +
                            URLEncoder.encode(
                                    messageId,
                                    "UTF-8"
                            );

        } catch (Exception e) {
            Log.e(
                    "MESSAGE_DELETE",
                    "URL encoding failed",
                    e
            );

            Toast.makeText(
                    this,
                    "Unable to create request",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        Log.d(
                "MESSAGE_DELETE",
                "Deleting message ID = " +
                        messageId
        );

        StringRequest request =
                new StringRequest(
                        Request.Method.GET,
                        url,
                        response -> {
                            Log.d(
                                    "MESSAGE_DELETE",
                                    "SERVER RESPONSE = " +
                                            response
                            );

                            try {
                                JSONObject json =
                                        new JSONObject(response);

                                boolean success =
                                        json.optBoolean(
                                                "success",
                                                false
                                        );

                                String serverMessage =
                                        json.optString(
                                                "message",
                                                "Unknown server response"
                                        );

                                // The row is not removed locally; reloading rebuilds the list and
                                // count from the server's current state.
                                if (success) {
                                    Toast.makeText(
                                            this,
                                            serverMessage,
                                            Toast.LENGTH_SHORT
                                    ).show();

                                    loadChannelMessages();

                                } else {
                                    Toast.makeText(
                                            this,
                                            serverMessage,
                                            Toast.LENGTH_LONG
                                    ).show();
                                }

                            } catch (Exception e) {
                                Log.e(
                                        "MESSAGE_DELETE",
                                        "JSON ERROR",
                                        e
                                );

                                Toast.makeText(
                                        this,
                                        "Invalid delete response",
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        },
                        error -> {
                            Log.e(
                                    "MESSAGE_DELETE",
                                    "DELETE ERROR",
                                    error
                            );

                            // Unlike the other requests, a delete error shows one fixed message
                            // and ignores any HTTP status.
                            Toast.makeText(
                                    this,
                                    "Unable to delete message",
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                );

        request.setShouldCache(false);

        requestQueue.add(request);
    }

    /**
     * Fetches all messages for the device and rebuilds the list, count and empty state; it is
     * called from onCreate and after each successful publish or delete.
     */
    private void loadChannelMessages() {
        // Shows its own toast; an empty device ID therefore gets one toast from here and one from
        // loadMyChannel during onCreate.
        if (deviceId == null
                || deviceId.trim().isEmpty()) {

            Toast.makeText(
                    this,
                    "Device ID is missing",
                    Toast.LENGTH_LONG
            ).show();

            Log.e(
                    "CHANNEL_MESSAGES",
                    "deviceId is NULL or EMPTY"
            );

            return;
        }

        final String cleanDeviceId =
                deviceId.trim();

        String url;

        // The device ID is URL-encoded into the "deviceid" query parameter.
        try {
            url =
                    "https://tvchannel.example/load_scroll_messages.php" +
                            "?deviceid=" +
                            URLEncoder.encode(
                                    cleanDeviceId,
                                    "UTF-8"
                            );

        } catch (Exception e) {
            Log.e(
                    "CHANNEL_MESSAGES",
                    "URL encoding failed",
                    e
            );

            Toast.makeText(
                    this,
                    "Unable to create request",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        Log.d(
                "CHANNEL_MESSAGES",
                "================================"
        );

        Log.d(
                "CHANNEL_MESSAGES",
                "DEVICE ID = " +
                        cleanDeviceId
        );

        Log.d(
                "CHANNEL_MESSAGES",
                "URL = " +
                        url
        );

        Log.d(
                "CHANNEL_MESSAGES",
                "================================"
        );

        // On success, the response handler replaces the whole list; on a reported failure or a
        // parse error, the rows already shown stay as they are.
        StringRequest request =
                new StringRequest(
                        Request.Method.GET,
                        url,
                        response -> {
                            Log.d(
                                    "CHANNEL_MESSAGES",
                                    "SERVER RESPONSE:"
                            );

                            Log.d(
                                    "CHANNEL_MESSAGES",
                                    response
                            );

                            try {
                                JSONObject json =
                                        new JSONObject(response);

                                boolean success =
                                        json.optBoolean(
                                                "success",
                                                false
                                        );

                                // Defaults to empty so the failure toast below can substitute its
                                // own text.
                                String serverMessage =
                                        json.optString(
                                                "message",
                                                ""
                                        );

                                Log.d(
                                        "CHANNEL_MESSAGES",
                                        "SUCCESS = " +
                                                success
                                );

                                Log.d(
                                        "CHANNEL_MESSAGES",
                                        "MESSAGE = " +
                                                serverMessage
                                );

                                // Returns before the clear, so a rejected request leaves the rows
                                // already shown untouched.
                                if (!success) {
                                    Toast.makeText(
                                            this,
                                            serverMessage.isEmpty()
                                                    ? "Server rejected request"
                                                    : serverMessage,
                                            Toast.LENGTH_LONG
                                    ).show();

                                    return;
                                }

                                // Yields null when "messages" is absent or is not an array, which
                                // the check below treats as an empty list.
                                JSONArray messages =
                                        json.optJSONArray(
                                                "messages"
                                        );

                                // Cleared only after success is confirmed, and refilled in place
                                // because the adapter reads this same list.
                                messageList.clear();

                                if (messages != null
                                        && messages.length() > 0) {

                                    for (
                                            int i = 0;
                                            i < messages.length();
                                            i++
                                    ) {
                                        // Each element must be an object; anything else throws,
                                        // and the exception goes to the catch below.
                                        JSONObject item =
                                                messages.getJSONObject(i);

                                        // Missing string fields default to empty strings, which
                                        // the adapter displays as blank text.
                                        String id =
                                                item.optString(
                                                        "id",
                                                        ""
                                                );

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

                                        String createdAt =
                                                item.optString(
                                                        "created_at",
                                                        ""
                                                );

                                        // A missing or non-numeric "status" becomes 0, which the
                                        // adapter shows as INACTIVE.
                                        int status =
                                                item.optInt(
                                                        "status",
                                                        0
                                                );

                                        String tvChannel =
                                                item.optString(
                                                        "tvchannel",
                                                        ""
                                                );

                                        messageList.add(
                                                new ScrollMessageItem(
                                                        id,
                                                        company,
                                                        message,
                                                        createdAt,
                                                        status,
                                                        tvChannel
                                                )
                                        );
                                    }
                                }

                                // The whole data set is reported as changed because the list was
                                // rebuilt rather than edited at known positions.
                                messageAdapter.notifyDataSetChanged();

                                // The count follows the rebuilt list; for example, two entries
                                // show "2 Messages".
                                txtMessageCount.setText(
                                        messageList.size() +
                                                " Messages"
                                );

                                // Exactly one of the empty-state view and the recycler is visible;
                                // an empty or missing "messages" array shows the empty state.
                                if (messageList.isEmpty()) {
                                    emptyState.setVisibility(
                                            View.VISIBLE
                                    );

                                    recyclerMessages.setVisibility(
                                            View.GONE
                                    );

                                } else {
                                    emptyState.setVisibility(
                                            View.GONE
                                    );

                                    recyclerMessages.setVisibility(
                                            View.VISIBLE
                                    );
                                }

                            } catch (Exception e) {
                                Log.e(
                                        "CHANNEL_MESSAGES",
                                        "JSON ERROR",
                                        e
                                );

                                Log.e(
                                        "CHANNEL_MESSAGES",
                                        "RAW RESPONSE = " +
                                                response
                                );

                                // The exception text is shown so the user can see which part of
                                // the response failed to parse.
                                Toast.makeText(
                                        this,
                                        "Invalid server response: " +
                                                e.getMessage(),
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        },
                        error -> {
                            Log.e(
                                    "CHANNEL_MESSAGES",
                                    "VOLLEY ERROR",
                                    error
                            );

                            String errorMessage =
                                    "Unable to load channel messages";

                            // When the server answered, the toast shows both the status and the
                            // body; a 404 with the body "not found", for example, shows "Server
                            // error HTTP 404" and then "not found" on the next line.
                            if (error.networkResponse != null) {
                                int statusCode =
                                        error.networkResponse.statusCode;

                                errorMessage =
                                        "Server error HTTP " +
                                                statusCode;

                                Log.e(
                                        "CHANNEL_MESSAGES",
                                        "HTTP STATUS = " +
                                                statusCode
                                );

                                if (error.networkResponse.data != null) {
                                    String serverResponse =
                                            new String(
                                                    error.networkResponse.data
                                            );

                                    Log.e(
                                            "CHANNEL_MESSAGES",
                                            "SERVER ERROR = " +
                                                    serverResponse
                                    );

                                    errorMessage +=
                                            "\n" +
                                                    serverResponse;
                                }
                            }

                            // Volley errors may have no message, so it is logged only when
                            // present.
                            if (error.getMessage() != null) {
                                Log.e(
                                        "CHANNEL_MESSAGES",
                                        "ERROR MESSAGE = " +
                                                error.getMessage()
                                );
                            }

                            Toast.makeText(
                                    this,
                                    errorMessage,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                );

        request.setShouldCache(false);

        requestQueue.add(request);
    }

    /**
     * Fetches the device's registered channel and fills the header: channel ID, name, email,
     * status and logo.
     */
    private void loadMyChannel() {
        if (deviceId == null
                || deviceId.trim().isEmpty()) {

            Toast.makeText(
                    this,
                    "Device ID is missing",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        final String cleanDeviceId =
                deviceId.trim();

        String url;

        try {
            url =
                    "https://tvchannel.example/getmychannels.php" +
                            "?deviceid=" +
                            URLEncoder.encode(
                                    cleanDeviceId,
                                    "UTF-8"
                            );

        } catch (Exception e) {
            Log.e(
                    "MY_CHANNEL",
                    "Unable to encode device ID",
                    e
            );

            // Unlike the other request methods, an encoding failure here is only logged, with no
            // toast.
            return;
        }

        Log.d(
                "MY_CHANNEL",
                "Loading channel: " + url
        );

        StringRequest request =
                new StringRequest(
                        Request.Method.GET,
                        url,
                        response -> {
                            Log.d(
                                    "MY_CHANNEL",
                                    "SERVER RESPONSE = " +
                                            response
                            );

                            try {
                                JSONObject json =
                                        new JSONObject(response);

                                boolean success =
                                        json.optBoolean(
                                                "success",
                                                false
                                        );

                                // A reported failure shows the server's message, or a default, and
                                // leaves the header unchanged.
                                if (!success) {
                                    String message =
                                            json.optString(
                                                    "message",
                                                    "Unable to load channel"
                                            );

                                    Toast.makeText(
                                            this,
                                            message,
                                            Toast.LENGTH_LONG
                                    ).show();

                                    return;
                                }

                                // The channel may come as "channel", as the first of "channels", or at the top level
                                JSONObject channel =
                                        null;

                                if (json.has("channel")) {
                                    channel =
                                            json.optJSONObject(
                                                    "channel"
                                            );
                                }

                                if (channel == null
                                        && json.has("channels")) {

                                    JSONArray channels =
                                            json.optJSONArray(
                                                    "channels"
                                            );

                                    if (channels != null
                                            && channels.length() > 0) {

                                        channel =
                                                channels.optJSONObject(
                                                        0
                                                );
                                    }
                                }

                                if (channel == null) {
                                    channel = json;
                                }

                                // The fields are read from whichever object was chosen above,
                                // which may be the whole response.
                                String id =
                                        channel.optString(
                                                "id",
                                                ""
                                        );

                                String name =
                                        channel.optString(
                                                "name",
                                                ""
                                        );

                                // The name falls back to "channel_name" and then to "fullname";
                                // the first key that is non-empty wins.
                                if (name.isEmpty()) {
                                    name =
                                            channel.optString(
                                                    "channel_name",
                                                    ""
                                            );
                                }

                                if (name.isEmpty()) {
                                    name =
                                            channel.optString(
                                                    "fullname",
                                                    ""
                                            );
                                }

                                String email =
                                        channel.optString(
                                                "email",
                                                ""
                                        );

                                // "image" may be a full address or a path relative to the server.
                                String image =
                                        channel.optString(
                                                "image",
                                                ""
                                        );

                                if (!image.isEmpty()) {
                                    String imageUrl =
                                            image.trim();

                                    if (!imageUrl.startsWith("http://")
                                            && !imageUrl.startsWith("https://")) {

                                        imageUrl =
                                                "https://tvchannel.example/" +
                                                        imageUrl;
                                    }

                                    // Glide loads the image asynchronously, tied to this
                                    // activity's lifecycle, and shows the launcher drawable both
                                    // while it loads and if it fails.
                                    Glide.with(this)
                                            .load(imageUrl)
                                            .placeholder(
                                                    R.drawable.ic_launcher_foreground
                                            )
                                            .error(
                                                    R.drawable.ic_launcher_foreground
                                            )
                                            .centerCrop()
                                            .into(
                                                    imgChannelLogo
                                            );
                                } else {
                                    // Without an image, the logo is reset to the same drawable
                                    // that Glide uses as its placeholder.
                                    imgChannelLogo.setImageResource(
                                            R.drawable.ic_launcher_foreground
                                    );
                                }

                                // A non-empty "status" string is shown as is; only when it is
                                // empty is "approved" used instead.
                                String status =
                                        channel.optString(
                                                "status",
                                                ""
                                        );

                                if (status.isEmpty()) {
                                    String approved =
                                            channel.optString(
                                                    "approved",
                                                    ""
                                            );

                                    // org.json returns numbers and booleans as their text, so
                                    // "approved" values of 1 or true both read as "Approved", and
                                    // 0 or false read as "Pending"; any other value leaves the
                                    // status empty, which is shown as "Status unavailable".
                                    if (approved.equals("1")
                                            || approved.equalsIgnoreCase("true")) {

                                        status = "Approved";

                                    } else if (
                                            approved.equals("0")
                                                    || approved.equalsIgnoreCase("false")
                                    ) {

                                        status = "Pending";
                                    }
                                }

                                // The logo has already been set above, so it updates even when
                                // this check returns without changing the text fields.
                                if (id.isEmpty()
                                        && name.isEmpty()) {

                                    Toast.makeText(
                                            this,
                                            "No registered channel was found",
                                            Toast.LENGTH_LONG
                                    ).show();

                                    return;
                                }

                                // This replaces the "Device: ..." label that initializeViews set.
                                txtTvChannel.setText(
                                        "Channel ID: " +
                                                (id.isEmpty()
                                                        ? "N/A"
                                                        : id)
                                );

                                txtChannelName.setText(
                                        name.isEmpty()
                                                ? "Channel name unavailable"
                                                : name
                                );

                                txtChannelEmail.setText(
                                        email.isEmpty()
                                                ? "Email unavailable"
                                                : email
                                );

                                txtChannelStatus.setText(
                                        status.isEmpty()
                                                ? "Status unavailable"
                                                : status
                                );

                                Log.d(
                                        "MY_CHANNEL",
                                        "Channel ID = " +
                                                id
                                );

                                Log.d(
                                        "MY_CHANNEL",
                                        "Channel Name = " +
                                                name
                                );

                                Log.d(
                                        "MY_CHANNEL",
                                        "Email = " +
                                                email
                                );

                                Log.d(
                                        "MY_CHANNEL",
                                        "Status = " +
                                                status
                                );

                            } catch (Exception e) {
                                Log.e(
                                        "MY_CHANNEL",
                                        "JSON parsing error",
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
                            Log.e(
                                    "MY_CHANNEL",
                                    "Channel request failed",
                                    error
                            );

                            String msg =
                                    "Unable to load registered channel";

                            // As with the other requests, an HTTP reply changes the toast to show
                            // its status code, and the body is only logged.
                            if (error.networkResponse != null) {
                                msg =
                                        "Server error HTTP " +
                                                error.networkResponse.statusCode;

                                if (error.networkResponse.data != null) {
                                    Log.e(
                                            "MY_CHANNEL",
                                            "SERVER ERROR = " +
                                                    new String(
                                                            error.networkResponse.data
                                                    )
                                    );
                                }
                            }

                            Toast.makeText(
                                    this,
                                    msg,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                );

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
