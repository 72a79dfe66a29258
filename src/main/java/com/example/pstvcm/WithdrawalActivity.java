/*
 * Loads a TV channel's paid balance from the server, lets the user withdraw it to a Cameroon
 * Mobile Money number, then polls the server until the withdrawal settles. onCreate reads the
 * device and channel ids from the intent and, when both are present, calls loadChannelFinance,
 * whose response sets totalAmount and enables or disables the form. A click runs withdraw, which
 * validates the input and calls submitWithdrawal; its response starts a loop on the main-thread
 * handler: checkWithdrawalStatus, then handleWithdrawalStatus, then scheduleNextStatusCheck, until
 * finishPolling. The withdrawalInProgress flag, statusAttempts and statusRunnable are shared by
 * these steps, and onDestroy cancels pending checks and queued requests.
 */
package com.example.pstvcm;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class WithdrawalActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds between status checks after the first. The first check runs after 1000
     * ms, so 100 attempts span about 1 + 99 × 3 = 298 seconds plus request time.
     */
    private static final long STATUS_INTERVAL = 3000L;
    /**
     * Upper bound on status checks. It is compared against statusAttempts, which each polling
     * runnable increments before it sends its request.
     */
    private static final int MAX_STATUS_ATTEMPTS = 100;

    private TextView txtChannelName;
    private TextView txtTotalAmount;
    private TextView txtStatus;

    private EditText edtPhoneNumber;
    private EditText edtAmount;

    private Button btnWithdraw;
    private ProgressBar progressBar;

    private RequestQueue requestQueue;
    private Handler statusHandler;
    private Runnable statusRunnable;

    /**
     * Both ids default to empty strings so that later isEmpty checks and Uri.encode calls never
     * see null.
     */
    private String deviceId = "";
    private String tvChannelId = "";

    private double totalAmount = 0;
    /**
     * Blocks double submission. It is set before submitWithdrawal and cleared on each failure path
     * and in finishPolling, and setLoading reads it to decide the button state.
     */
    private boolean withdrawalInProgress = false;

    /**
     * Number of status checks sent for the current withdrawal. startStatusPolling resets it to 0.
     */
    private int statusAttempts = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawal);

        deviceId = getIntent().getStringExtra("DEVICE_ID");
        if (deviceId == null) deviceId = "";
        deviceId = deviceId.trim();

        tvChannelId = getIntent().getStringExtra("TV_CHANNEL_ID");
        if (tvChannelId == null) tvChannelId = "";
        tvChannelId = tvChannelId.trim();

        requestQueue = Volley.newRequestQueue(this);
        statusHandler = new Handler(Looper.getMainLooper());

        initializeViews();
        // The amount field cannot be edited. It only ever holds the whole-unit balance written by
        // loadChannelFinance.
        if (edtAmount != null) {
            edtAmount.setFocusable(false);
            edtAmount.setFocusableInTouchMode(false);
            edtAmount.setClickable(false);
            edtAmount.setCursorVisible(false);
        }
        setupButton();

        // If either id is missing, no request is sent and the form stays disabled, so withdraw can
        // never run without both ids.
        if (deviceId.isEmpty()) {
            showStatus("Device ID is missing.", false);
            disableWithdrawal();
            return;
        }

        if (tvChannelId.isEmpty()) {
            showStatus("TV Channel ID is missing.", false);
            disableWithdrawal();
            return;
        }

        loadChannelFinance();
    }

    private void initializeViews() {
        txtChannelName = findViewById(R.id.txtChannelName);
        txtTotalAmount = findViewById(R.id.txtTotalAmount);
        txtStatus = findViewById(R.id.txtStatus);
        edtPhoneNumber = findViewById(R.id.edtPhoneNumber);
        edtAmount = findViewById(R.id.edtAmount);
        btnWithdraw = findViewById(R.id.btnWithdraw);
        progressBar = findViewById(R.id.progressBar);
    }

    private void setupButton() {
        if (btnWithdraw == null) return;

        btnWithdraw.setOnClickListener(v -> withdraw());
    }

    /**
     * Fetches the channel's payment state and balance. On success it fills the name, total and
     * amount fields and decides whether withdrawal is allowed. It is also called again from
     * finishPolling after a successful withdrawal.
     */
    private void loadChannelFinance() {
        setLoading(true);

        // Both ids are URL-encoded. The t parameter makes every URL unique, so no cached response
        // is reused for a repeated request.
        String url =
                "https://tvportal.example/yactivate.php"
                        + "?tvchannelid="
                        + Uri.encode(tvChannelId)
                        + "&deviceid="
                        + Uri.encode(deviceId)
                        + "&action=status"
                        + "&t="
                        + System.currentTimeMillis();

        StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                response -> {
                    setLoading(false);

                    try {
                        JSONObject json = new JSONObject(response);

                        // A missing or false success flag stops here, showing the server's message
                        // and keeping the form disabled.
                        if (!json.optBoolean("success", false)) {
                            showStatus(json.optString("message", "Unable to load channel finance."), false);
                            disableWithdrawal();
                            return;
                        }

                        // A blank or absent channel_name falls back to "TV Channel " plus the id,
                        // for example "TV Channel 42".
                        String channelName = json.optString("channel_name", "");
                        if (channelName != null && !channelName.trim().isEmpty()) {
                            if (txtChannelName != null) {
                                txtChannelName.setText(channelName.trim());
                            }
                        } else {
                            if (txtChannelName != null) {
                                txtChannelName.setText("TV Channel " + tvChannelId);
                            }
                        }

                        // paid must be exactly the string "1". An unparsable total becomes 0,
                        // which later disables withdrawal. For example, total "2500.75" gives
                        // totalAmount 2500.75, shown as "2,500".
                        String paid = json.optString("paid", "0");
                        String totalString = json.optString("total", "0");

                        try {
                            totalAmount = Double.parseDouble(totalString);
                        } catch (Exception e) {
                            totalAmount = 0;
                        }

                        if (txtTotalAmount != null) {
                            txtTotalAmount.setText("Total paid: " + formatAmount(totalAmount) + " XAF");
                        }

                        // The non-focusable settings are applied again after setText, so the field
                        // stays read-only each time the balance reloads.
                        if (edtAmount != null) {
                            edtAmount.setText(formatAmount(totalAmount));
                            edtAmount.setFocusable(false);
                            edtAmount.setFocusableInTouchMode(false);
                            edtAmount.setClickable(false);
                            edtAmount.setCursorVisible(false);
                        }

                        // Payment status is checked before balance, so an inactive channel reports
                        // that even when it has money. The form is enabled only when paid is "1"
                        // and total is above 0.
                        if (!"1".equals(paid)) {
                            showStatus("Channel payment is not active.", false);
                            disableWithdrawal();
                        } else if (totalAmount <= 0) {
                            showStatus("No available amount for withdrawal.", false);
                            disableWithdrawal();
                        } else {
                            enableWithdrawal();
                            showStatus("Enter your Mobile Money number and withdrawal amount.", true);
                        }

                    } catch (Exception e) {
                        disableWithdrawal();
                        showStatus("Invalid server response.", false);
                    }
                },
                error -> {
                    setLoading(false);
                    disableWithdrawal();
                    showStatus("Unable to connect to the server.", false);
                }
        );

        // Volley's response cache is turned off as well, so each load reflects the server's
        // current balance.
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * Runs when the button is tapped. It validates the balance, the phone number and the amount in
     * turn, stopping at the first problem, and only then marks a withdrawal as in progress and
     * submits it.
     */
    private void withdraw() {
        // Taps are ignored while a submission or its status polling is running.
        if (withdrawalInProgress) return;

        if (totalAmount <= 0) {
            Toast.makeText(this, "There is no available balance.", Toast.LENGTH_LONG).show();
            return;
        }

        String rawPhone = edtPhoneNumber.getText().toString().trim();
        String amountText = edtAmount.getText().toString().trim();

        if (rawPhone.isEmpty()) {
            edtPhoneNumber.setError("Enter your Mobile Money number");
            edtPhoneNumber.requestFocus();
            return;
        }

        // An empty result means the number matches none of the accepted Cameroon formats.
        String finalPhone = normalizeCameroonPhone(rawPhone);

        if (finalPhone.isEmpty()) {
            edtPhoneNumber.setError("Enter a valid Cameroon phone number");
            edtPhoneNumber.requestFocus();
            return;
        }

        if (amountText.isEmpty()) {
            edtAmount.setError("Enter withdrawal amount");
            edtAmount.requestFocus();
            return;
        }

        double amount;

        // The "1,234" format written by formatAmount parses as 1234 once the commas are removed.
        try {
            // The amount field is filled with grouping separators by formatAmount
            amount = Double.parseDouble(amountText.replace(",", ""));
        } catch (Exception e) {
            edtAmount.setError("Invalid amount");
            edtAmount.requestFocus();
            return;
        }

        if (amount <= 0) {
            edtAmount.setError("Amount must be greater than zero");
            return;
        }

        // The limit is the unrounded balance. For balance 2500.75, the field shows "2,500", which
        // parses to 2500.0 and passes this check.
        if (amount > totalAmount) {
            edtAmount.setError("Amount is greater than available balance");
            Toast.makeText(
                    this,
                    "You cannot withdraw more than " + formatAmount(totalAmount) + " XAF",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // The flag is set before setLoading, so setLoading disables the button and a second tap
        // returns at the first check.
        withdrawalInProgress = true;
        setLoading(true);
        showStatus("Submitting withdrawal...", true);

        submitWithdrawal(finalPhone, amount);
    }

    /**
     * Sends the withdrawal as a form POST with a reference generated on the device. The response
     * decides whether status polling starts or the submission ends in failure.
     */
    private void submitWithdrawal(String finalPhone, double amount) {
        // Each failure here clears the flag before setLoading(false), so the button can be enabled
        // again by setLoading.
        if (amount <= 0) {
            withdrawalInProgress = false;
            setLoading(false);
            showStatus("Invalid withdrawal amount.", false);
            return;
        }

        if (deviceId == null || deviceId.trim().isEmpty()) {
            withdrawalInProgress = false;
            setLoading(false);
            showStatus("Device ID is missing.", false);
            return;
        }

        if (tvChannelId == null || tvChannelId.trim().isEmpty()) {
            withdrawalInProgress = false;
            setLoading(false);
            showStatus("TV Channel ID is missing.", false);
            return;
        }

        long timestamp = System.currentTimeMillis();
        // The reference is built as "WD_", then the millisecond time, an underscore, and the first
        // 8 hex characters of a random UUID with its dashes removed. It is used for polling when
        // the server returns none.
        String partnerId = "WD_" + timestamp + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        // String.valueOf writes the double in Java form, so 2500 is sent as "2500.0".
        String finalAmount = String.valueOf(amount);

        StringRequest request = new StringRequest(
                Request.Method.POST,
                "https://tvportal.example/moalafinal/withdrawalls.php",
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);

                        boolean success = json.optBoolean("success", false);
                        String returnedPartnerId = json.optString("partnerId", "");

                        // A partnerId returned by the server takes precedence. Polling starts with
                        // it even when success is false.
                        if (returnedPartnerId != null && !returnedPartnerId.trim().isEmpty()) {
                            startStatusPolling(returnedPartnerId.trim());
                            return;
                        }

                        // Without a returned id, the locally generated partnerId is polled only if
                        // the server reported success.
                        if (success) {
                            startStatusPolling(partnerId);
                        } else {
                            withdrawalInProgress = false;
                            setLoading(false);
                            showStatus(json.optString("message", "Withdrawal failed."), false);
                        }

                    } catch (Exception e) {
                        withdrawalInProgress = false;
                        setLoading(false);
                        showStatus("Invalid withdrawal response.", false);
                        e.printStackTrace();
                    }
                },
                error -> {
                    withdrawalInProgress = false;
                    setLoading(false);
                    showStatus("Unable to submit withdrawal.", false);
                    error.printStackTrace();
                }
        ) {
            // The POST body is built from the values captured by this method and the activity's
            // current ids.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("deviceid", deviceId);
                map.put("tvchannelid", tvChannelId);
                map.put("phoneNumber", finalPhone);
                map.put("amount", finalAmount);
                map.put("partnerId", partnerId);
                return map;
            }
        };

        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * Starts polling for the given reference. The first check runs after one second, and each
     * later check is scheduled by scheduleNextStatusCheck.
     */
    private void startStatusPolling(String partnerId) {
        if (partnerId == null || partnerId.trim().isEmpty()) {
            withdrawalInProgress = false;
            setLoading(false);
            showStatus("Withdrawal reference is missing.", false);
            return;
        }

        statusAttempts = 0;
        showStatus("Withdrawal submitted. Waiting for confirmation...", true);

        // Removes any earlier runnable before it is replaced, so two polling loops cannot run at
        // once.
        stopStatusPolling();

        statusRunnable = new Runnable() {
            @Override
            public void run() {
                // Nothing is sent once the activity is finishing or destroyed, which ends the
                // loop.
                if (isFinishing() || isDestroyed()) return;

                statusAttempts++;
                checkWithdrawalStatus(partnerId);
            }
        };

        statusHandler.postDelayed(statusRunnable, 1000);
    }

    private void checkWithdrawalStatus(String partnerId) {
        String url =
                "https://tvportal.example/moalafinal/check_witt.php"
                        + "?partnerId="
                        + Uri.encode(partnerId)
                        + "&deviceid="
                        + Uri.encode(deviceId)
                        + "&tvchannelid="
                        + Uri.encode(tvChannelId)
                        + "&t="
                        + System.currentTimeMillis();

        StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                response -> handleWithdrawalStatus(response, partnerId),
                error -> {
                    // Network errors use the same attempt budget as pending responses. Until the
                    // budget is used up, the check is retried after STATUS_INTERVAL.
                    if (statusAttempts >= MAX_STATUS_ATTEMPTS) {
                        finishPolling(false, "Unable to confirm withdrawal status. Please check again later.");
                    } else {
                        scheduleNextStatusCheck(partnerId);
                    }
                }
        );

        request.setShouldCache(false);
        requestQueue.add(request);
    }

    private void handleWithdrawalStatus(String response, String partnerId) {
        // An empty body is treated like an unknown status: it is retried until the attempt limit
        // is reached.
        if (response == null || response.trim().isEmpty()) {
            if (statusAttempts >= MAX_STATUS_ATTEMPTS) {
                finishPolling(false, "No withdrawal status was returned.");
            } else {
                scheduleNextStatusCheck(partnerId);
            }
            return;
        }

        String status;
        String message = "";

        try {
            JSONObject json = new JSONObject(response);

            // The status is taken from the first non-empty key among status, transactionStatus and
            // state. For example, {"state":"PAID"} becomes "paid" and counts as success, and
            // {"success":true} alone becomes "success".
            status = json.optString("status", "");
            if (status.isEmpty()) {
                status = json.optString("transactionStatus", "");
            }
            if (status.isEmpty()) {
                status = json.optString("state", "");
            }

            message = json.optString("message", "");

            if (status.isEmpty() && json.optBoolean("success", false)) {
                status = "success";
            }

        } catch (Exception e) {
            // A non-JSON response is treated as the plain status text
            status = response.trim();
        }

        // Matching ignores case and surrounding spaces, so " Completed " counts as success.
        String normalizedStatus = status.trim().toLowerCase(Locale.US);

        if (normalizedStatus.equals("success")
                || normalizedStatus.equals("successful")
                || normalizedStatus.equals("completed")
                || normalizedStatus.equals("complete")
                || normalizedStatus.equals("received")
                || normalizedStatus.equals("paid")
                || normalizedStatus.equals("done")) {

            finishPolling(true, "Withdrawal successful.");

        } else if (normalizedStatus.equals("failed")
                || normalizedStatus.equals("fail")
                || normalizedStatus.equals("error")
                || normalizedStatus.equals("cancelled")
                || normalizedStatus.equals("canceled")
                || normalizedStatus.equals("rejected")) {

            // The server's message is shown when present; otherwise a generic failure text is
            // used.
            finishPolling(false, message.isEmpty() ? "Withdrawal failed." : message);

        } else if (normalizedStatus.equals("pending")
                || normalizedStatus.equals("processing")
                || normalizedStatus.equals("initiated")
                || normalizedStatus.equals("created")
                || normalizedStatus.equals("queued")
                || normalizedStatus.equals("waiting")
                || normalizedStatus.equals("request")) {

            // Progress is shown as the current count, for example "Checking 4/100". After the
            // 100th pending reply, polling ends as a failure.
            if (statusAttempts >= MAX_STATUS_ATTEMPTS) {
                finishPolling(false, "Withdrawal is still pending. Please check again later.");
            } else {
                showStatus("Withdrawal pending... Checking " + statusAttempts + "/" + MAX_STATUS_ATTEMPTS, true);
                scheduleNextStatusCheck(partnerId);
            }

        } else {
            // Unrecognised statuses keep polling like pending ones, but show a generic waiting
            // message.
            if (statusAttempts >= MAX_STATUS_ATTEMPTS) {
                finishPolling(false, "Unable to determine withdrawal status.");
            } else {
                showStatus("Waiting for withdrawal confirmation...", true);
                scheduleNextStatusCheck(partnerId);
            }
        }
    }

    /**
     * Queues the next check after STATUS_INTERVAL. It does nothing if startStatusPolling never
     * created a runnable.
     */
    private void scheduleNextStatusCheck(String partnerId) {
        if (statusHandler == null || statusRunnable == null) return;

        // The new runnable replaces the stored one, so stopStatusPolling always removes the most
        // recently posted check.
        statusRunnable = () -> {
            if (isFinishing() || isDestroyed()) return;

            statusAttempts++;
            checkWithdrawalStatus(partnerId);
        };

        statusHandler.postDelayed(statusRunnable, STATUS_INTERVAL);
    }

    private void stopStatusPolling() {
        if (statusHandler != null && statusRunnable != null) {
            statusHandler.removeCallbacks(statusRunnable);
        }
    }

    /**
     * Ends polling and releases the in-progress flag before setLoading, so the button state
     * reflects the outcome.
     */
    private void finishPolling(boolean success, String message) {
        stopStatusPolling();

        withdrawalInProgress = false;
        setLoading(false);
        showStatus(message, success);

        if (success) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            // loadChannelFinance answers asynchronously, so the field cleared below is filled
            // again with the new balance once the reload returns.
            loadChannelFinance();

            if (edtAmount != null) {
                edtAmount.setText("");
            }
        } else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Spaces and hyphens are removed first. Three forms are accepted: "+237" with 13 characters
     * (the plus is dropped), "237" with 12 characters (kept as is), or 9 characters starting with
     * 6 (prefixed with 237). For example, "6 99-12-34-56" becomes "237699123456".
     */
    private String normalizeCameroonPhone(String raw) {
        String phone = raw.replace(" ", "").replace("-", "");

        if (phone.startsWith("+237") && phone.length() == 13) {
            return phone.substring(1); // 237XXXXXXXXX
        }

        if (phone.startsWith("237") && phone.length() == 12) {
            return phone;
        }

        if (phone.length() == 9 && phone.startsWith("6")) {
            return "237" + phone;
        }

        return "";
    }

    private String formatAmount(double amount) {
        // Rounds down to whole units with comma grouping, so 1234567.6 becomes "1,234,567": the
        // amount field never holds more than the balance.
        return String.format(Locale.US, "%,.0f", Math.floor(amount));
    }

    private void enableWithdrawal() {
        if (btnWithdraw != null) btnWithdraw.setEnabled(true);
        if (edtPhoneNumber != null) edtPhoneNumber.setEnabled(true);
        if (edtAmount != null) edtAmount.setEnabled(true);
    }

    private void disableWithdrawal() {
        if (btnWithdraw != null) btnWithdraw.setEnabled(false);
        if (edtPhoneNumber != null) edtPhoneNumber.setEnabled(false);
        if (edtAmount != null) edtAmount.setEnabled(false);
    }

    /**
     * The button is enabled only when not loading, with no withdrawal in progress and a positive
     * balance. Callers must update withdrawalInProgress before calling this.
     */
    private void setLoading(boolean loading) {
        if (progressBar != null) {
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }

        if (btnWithdraw != null) {
            btnWithdraw.setEnabled(!loading && !withdrawalInProgress && totalAmount > 0);
        }
    }

    private void showStatus(String message, boolean success) {
        if (txtStatus != null) {
            txtStatus.setText(message);
        }
    }

    /**
     * Stops the pending status check, then cancels every queued request and stops the queue, so no
     * response handler runs against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        stopStatusPolling();
        if (requestQueue != null) {
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }
        super.onDestroy();
    }
}
