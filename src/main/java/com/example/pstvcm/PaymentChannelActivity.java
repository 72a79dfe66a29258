/*
 * Sells a weekly, monthly or yearly plan for one TV channel through mobile money, starting from
 * the channel and device passed in the launching intent. Tapping pay sends a form POST that starts
 * the charge; a 2xx reply starts a main-thread loop that every 3 seconds queues a GET status check
 * on one background thread. Each reply comes back to the main thread and is classed as paid,
 * failed or pending. The first paid status sends one activation request, and its success opens the
 * video screen with the same extras. The paymentStarted and paymentCompleted flags are shared by
 * UI callbacks and background replies, so one payment is not started twice and no second
 * activation is sent.
 */
package com.example.pstvcm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class PaymentChannelActivity extends AppCompatActivity {

    private EditText edtPhone;
    private RadioGroup paymentMethodGroup;
    private RadioButton radioMtn;
    private RadioButton radioOrange;

    private RadioGroup paymentPlanGroup;
    private RadioButton radioWeekly;
    private RadioButton radioMonthly;
    private RadioButton radioYearly;

    private TextView txtDeviceId;
    private TextView txtAmount;
    private TextView txtStatus;
    private TextView txtChannelName;
    private TextView txtPlanName;

    private ProgressBar imgLoader;
    private Button btnPay;

    /**
     * Filled from intent extras in readIntentData, which turns null into "" and trims, so later
     * code can call isEmpty() without null checks.
     */
    private String deviceId = "";
    private String tvChannelId = "";
    private String channelName = "";

    /**
     * selectedPlan and paymentAmount change together: weekly 1500, monthly 2500, yearly 9000,
     * shown in XAF. They start as the weekly pair, and setupUi sets that pair again.
     */
    private String selectedPlan = "weekly";
    private String paymentAmount = "1500";

    /**
     * Fixed text sent as the mode field of the initiation request.
     */
    private final String paymentMode = "Payment for TV Channel";
    /**
     * Set anew by startPayment on each attempt; the status checks send it to identify the charge.
     */
    private String partnerId = "";

    /**
     * paymentStarted is true from the moment a charge is sent until paymentFailed clears it. While
     * it is true, a pay tap does nothing and the pay button stays disabled. paymentCompleted is
     * set by the first paid status so later paid replies do not trigger a second activation.
     */
    private boolean paymentStarted = false;
    private boolean paymentCompleted = false;

    /**
     * Every network call (initiation, status checks, activation) runs one at a time on this single
     * thread, so a status check queued behind another waits for it. Results reach the UI through
     * runOnUiThread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler that drives the 3-second polling loop and the delayed hand-off to the
     * video screen.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The current polling task; null when no loop is scheduled.
     */
    private Runnable pollingRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_channel);

        // Order matters: the views must exist before setupUi and the validation use them, and
        // readIntentData must turn null extras into "" before validateRequiredData calls
        // isEmpty().
        findViews();
        readIntentData();
        setupUi();
        validateRequiredData();
    }

    private void findViews() {
        edtPhone = findViewById(R.id.edtPhone);

        paymentMethodGroup = findViewById(R.id.paymentMethodGroup);
        radioMtn = findViewById(R.id.radioMtn);
        radioOrange = findViewById(R.id.radioOrange);

        paymentPlanGroup = findViewById(R.id.paymentPlanGroup);
        radioWeekly = findViewById(R.id.radioWeekly);
        radioMonthly = findViewById(R.id.radioMonthly);
        radioYearly = findViewById(R.id.radioYearly);

        txtDeviceId = findViewById(R.id.txtDeviceId);
        txtAmount = findViewById(R.id.txtAmount);
        txtStatus = findViewById(R.id.txtStatus);
        txtChannelName = findViewById(R.id.txtChannelName);
        txtPlanName = findViewById(R.id.txtPlanName);

        imgLoader = findViewById(R.id.imgLoader);
        btnPay = findViewById(R.id.btnPay);

        ImageButton btnClose = findViewById(R.id.btnClose);

        // CLEAR_TOP with SINGLE_TOP goes back to a main screen already in the task and removes the
        // activities above it, rather than stacking a new copy. This screen then finishes.
        btnClose.setOnClickListener(v -> {
            Intent intent = new Intent(PaymentChannelActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        });
    }

    private void readIntentData() {
        tvChannelId = getIntent().getStringExtra("TV_CHANNEL_ID");
        Log.d("PAYMENT_CHANNEL", "TV CHANNEL ID = " + tvChannelId);

        deviceId = getIntent().getStringExtra("DEVICE_ID");
        channelName = getIntent().getStringExtra("CHANNEL_NAME");

        Log.d("PAYMENT_CHANNEL", "CHANNEL NAME = " + channelName);
        Log.d("PAYMENT_CHANNEL", "DEVICE ID = " + deviceId);

        // A missing or blank DEVICE_ID extra falls back to the platform's ANDROID_ID setting.
        if (deviceId == null || deviceId.trim().isEmpty()) {
            deviceId = Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
        }

        // Either lookup can give null, so each value is set to "" before the trims below.
        if (deviceId == null) {
            deviceId = "";
        }

        if (tvChannelId == null) {
            tvChannelId = "";
        }

        if (channelName == null) {
            channelName = "";
        }

        deviceId = deviceId.trim();
        tvChannelId = tvChannelId.trim();
        channelName = channelName.trim();
    }

    private void setupUi() {
        if (txtDeviceId != null) {
            txtDeviceId.setText("Device ID: " + deviceId);
        }

        if (txtChannelName != null) {
            // Uses the given name first, then "TV Channel" plus the id, then a bare "TV Channel".
            // For example, an empty name with id "42" shows "TV Channel 42".
            if (channelName != null && !channelName.trim().isEmpty()) {
                txtChannelName.setText(channelName.trim());
            } else if (tvChannelId != null && !tvChannelId.trim().isEmpty()) {
                txtChannelName.setText("TV Channel " + tvChannelId);
            } else {
                txtChannelName.setText("TV Channel");
            }
        }

        // Resets to the weekly plan and checks the matching buttons before the listener is
        // attached. The setChecked calls therefore don't fire it, and the fields, buttons and
        // labels agree from the start.
        selectedPlan = "weekly";
        paymentAmount = "1500";

        if (radioWeekly != null) {
            radioWeekly.setChecked(true);
        }

        if (radioMtn != null) {
            radioMtn.setChecked(true);
        }

        updateSelectedPlanUi();

        if (paymentPlanGroup != null) {
            // A checkedId that matches none of the three buttons, such as -1 when the group is
            // cleared, leaves the plan and amount unchanged before the labels are redrawn.
            paymentPlanGroup.setOnCheckedChangeListener((group, checkedId) -> {
                if (checkedId == R.id.radioWeekly) {
                    selectedPlan = "weekly";
                    paymentAmount = "1500";
                } else if (checkedId == R.id.radioMonthly) {
                    selectedPlan = "monthly";
                    paymentAmount = "2500";
                } else if (checkedId == R.id.radioYearly) {
                    selectedPlan = "yearly";
                    paymentAmount = "9000";
                }

                updateSelectedPlanUi();
            });
        }

        if (btnPay != null) {
            btnPay.setOnClickListener(v -> {
                // Ignores taps while a payment is in progress, on top of the button being
                // disabled.
                if (!paymentStarted) {
                    startPayment();
                }
            });
        }
    }

    private void updateSelectedPlanUi() {
        String planLabel;

        // Any plan string other than monthly or yearly is forced back to the weekly plan and
        // amount. The shown amount therefore always belongs to one of the three plans.
        switch (selectedPlan) {
            case "monthly":
                planLabel = "MONTHLY";
                break;

            case "yearly":
                planLabel = "YEARLY";
                break;

            case "weekly":
            default:
                selectedPlan = "weekly";
                paymentAmount = "1500";
                planLabel = "WEEKLY";
                break;
        }

        if (txtAmount != null) {
            // For example, the amount "9000" is shown as "9,000 XAF".
            txtAmount.setText(formatAmount(paymentAmount) + " XAF");
        }

        if (txtPlanName != null) {
            txtPlanName.setText(planLabel);
        }
    }

    /**
     * Runs once after setup. If the channel or device id is missing, showFatalError disables the
     * inputs, and only the close button leads away from the screen.
     */
    private void validateRequiredData() {
        if (tvChannelId.isEmpty()) {
            showFatalError("TV channel ID is missing.");
            return;
        }

        if (deviceId.isEmpty()) {
            showFatalError("Device ID is missing.");
            return;
        }

        setPaymentUiEnabled(true);

        if (txtStatus != null) {
            txtStatus.setText("Select a plan, enter your Mobile Money number, then pay.");
        }

        if (imgLoader != null) {
            imgLoader.setVisibility(View.GONE);
        }
    }

    /**
     * Turns all inputs on or off together. The pay button also needs paymentStarted to be false,
     * so a caller re-enabling after a failure must clear that flag first, as paymentFailed does.
     */
    private void setPaymentUiEnabled(boolean enabled) {
        if (edtPhone != null) {
            edtPhone.setEnabled(enabled);
        }

        if (radioMtn != null) {
            radioMtn.setEnabled(enabled);
        }

        if (radioOrange != null) {
            radioOrange.setEnabled(enabled);
        }

        if (radioWeekly != null) {
            radioWeekly.setEnabled(enabled);
        }

        if (radioMonthly != null) {
            radioMonthly.setEnabled(enabled);
        }

        if (radioYearly != null) {
            radioYearly.setEnabled(enabled);
        }

        if (btnPay != null) {
            btnPay.setEnabled(enabled && !paymentStarted);
        }
    }

    private void startPayment() {
        if (tvChannelId.isEmpty()) {
            showFatalError("TV channel ID is missing.");
            return;
        }

        if (paymentAmount.isEmpty()) {
            Toast.makeText(this, "Please select a payment plan.", Toast.LENGTH_SHORT).show();
            return;
        }

        String phoneInput = edtPhone == null
                ? ""
                : edtPhone.getText().toString().trim();

        if (phoneInput.isEmpty()) {
            if (edtPhone != null) {
                edtPhone.setError("Enter your Mobile Money number");
                edtPhone.requestFocus();
            }
            return;
        }

        // For example, "6 12 34 56 78" becomes "237612345678". Input that matches none of the
        // accepted forms gives "", which shows the field error below.
        String normalizedPhone = normalizeCameroonPhone(phoneInput);

        if (normalizedPhone.isEmpty()) {
            if (edtPhone != null) {
                edtPhone.setError("Enter a valid Cameroon phone number");
                edtPhone.requestFocus();
            }
            return;
        }

        // Only a checked radioOrange picks its channel value. Every other state, including no
        // selection, sends the other value.
        String channel = radioOrange != null && radioOrange.isChecked()
                ? "orange"
                : "mtn";

        // Builds a fresh id for each attempt from PAYCH_, the current epoch milliseconds, an
        // underscore and the first 8 hex characters of a random UUID with its dashes removed.
        partnerId = "PAYCH_"
                + System.currentTimeMillis()
                + "_"
                + UUID.randomUUID().toString().replace("-", "").substring(0, 8);

        // Set before the inputs are disabled so setPaymentUiEnabled keeps the pay button off, and
        // before the request is queued so a second tap cannot start another charge.
        paymentStarted = true;

        setPaymentUiEnabled(false);

        if (imgLoader != null) {
            imgLoader.setVisibility(View.VISIBLE);
        }

        if (txtStatus != null) {
            txtStatus.setText(
                    "Processing "
                            + selectedPlan
                            + " payment of "
                            + formatAmount(paymentAmount)
                            + " XAF..."
            );
        }

        // The phone and channel go in as arguments; the other request values are read from fields
        // when the task runs on the worker thread.
        executor.execute(() -> initiatePayment(normalizedPhone, channel));
    }

    private void initiatePayment(String phoneNumber, String channel) {
        HttpURLConnection connection = null;

        try {
            String apiUrl = "https://tvpay.example/moalafinal/ajaxssy.php";

            // Form body with every value URL-encoded. The device id fills three fields and the
            // channel id fills two.
            String rawData =
                    "name=" + encode(deviceId) +
                            "&channel=" + encode(channel) +
                            "&matricule=" + encode(deviceId) +
                            "&db1=" + encode(tvChannelId) +
                            "&mode=" + encode(paymentMode) +
                            "&partnerId=" + encode(partnerId) +
                            "&amount=" + encode(paymentAmount) +
                            "&plan=" + encode(selectedPlan) +
                            "&phoneNumber=" + encode(phoneNumber) +
                            "&depts=" + encode(tvChannelId) +
                            "&cid=" + encode(deviceId);

            URL url = new URL(apiUrl);
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            // Connect timeout is 15 s and read timeout is 30 s. A timeout throws and is handled by
            // the catch below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty(
                    "Content-Type",
                    "application/x-www-form-urlencoded"
            );
            connection.setRequestProperty("Accept", "*/*");

            // The body must be written and the stream closed before getResponseCode, which sends
            // the request.
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(rawData.getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();

            int responseCode = connection.getResponseCode();

            InputStream stream;

            // Non-2xx replies are read from the error stream, which can be null; readStream then
            // returns "".
            if (responseCode >= 200 && responseCode < 300) {
                stream = connection.getInputStream();
            } else {
                stream = connection.getErrorStream();
            }

            // The body is only logged; the decision below rests on the HTTP code alone.
            String response = readStream(stream);

            Log.d("CHANNEL_PAYMENT", "INIT HTTP = " + responseCode);
            Log.d("CHANNEL_PAYMENT", "INIT RESPONSE = " + response);

            final int finalResponseCode = responseCode;

            // Views and the polling handler belong to the main thread, so the outcome is applied
            // there.
            runOnUiThread(() -> {
                if (finalResponseCode >= 200 && finalResponseCode < 300) {
                    if (txtStatus != null) {
                        txtStatus.setText("Payment request sent. Check your phone and enter your PIN.");
                    }

                    startStatusPolling();
                } else {
                    paymentFailed("Payment server error: HTTP " + finalResponseCode);
                }
            });

        } catch (Exception e) {
            Log.e("CHANNEL_PAYMENT", "Payment initiation failed", e);

            // Any failure, such as a bad URL, a connection error or a timeout, resets the screen
            // through paymentFailed so the user can try again.
            runOnUiThread(() -> paymentFailed("Unable to start payment. Check your internet connection."));

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Checks the payment status every 3 seconds until polling is stopped.
    private void startStatusPolling() {
        // Clears any earlier loop first, so at most one polling task is scheduled.
        stopStatusPolling();

        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                // Once the activity is finishing, the loop ends instead of rescheduling itself.
                if (isFinishing()) {
                    return;
                }

                // This only queues work and returns at once. A new check is therefore queued every
                // 3 s even while earlier ones still wait on the single thread.
                checkPaymentStatus();

                handler.postDelayed(this, 3000);
            }
        };

        handler.post(pollingRunnable);
    }

    /**
     * Removing the callback stops future ticks, but checks already queued on the executor still
     * run, and their replies can still arrive.
     */
    private void stopStatusPolling() {
        if (pollingRunnable != null) {
            handler.removeCallbacks(pollingRunnable);
            pollingRunnable = null;
        }
    }

    private void checkPaymentStatus() {
        executor.execute(() -> {
            HttpURLConnection connection = null;

            try {
                // Sends the partnerId of the current attempt, read when the task runs.
                String statusUrl =
                        "https://tvpay.example/moalafinal/check_statusw.php?partnerId="
                                + encode(partnerId);

                URL url = new URL(statusUrl);
                connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setUseCaches(false);

                int responseCode = connection.getResponseCode();

                InputStream stream;

                if (responseCode >= 200 && responseCode < 300) {
                    stream = connection.getInputStream();
                } else {
                    stream = connection.getErrorStream();
                }

                // The body is trimmed and passed on, including an error-stream body for a non-2xx
                // code. handlePaymentStatus treats unrecognised text as still pending.
                String status = readStream(stream).trim();

                Log.d("CHANNEL_PAYMENT", "STATUS = " + status);

                runOnUiThread(() -> handlePaymentStatus(status));

            } catch (Exception e) {
                // A failed check is only logged. The loop keeps running and tries again on the
                // next tick.
                Log.e("CHANNEL_PAYMENT", "Status check failed", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    // Accepts either a plain status word or a JSON object with a "status" field.
    private void handlePaymentStatus(String status) {
        if (status == null) {
            return;
        }

        // The whole reply is lowercased before JSON parsing, so keys are matched in lowercase too.
        // For example, {"Status":"PAID"} becomes {"status":"paid"} and gives "paid".
        String normalized = status.trim().toLowerCase();

        try {
            // If the JSON is malformed, or its status field is missing or empty, the lowercased
            // raw text is kept. That text matches nothing below and counts as pending.
            if (normalized.startsWith("{")) {
                JSONObject object = new JSONObject(normalized);
                String value = object.optString("status", "");

                if (!value.isEmpty()) {
                    normalized = value.trim().toLowerCase();
                }
            }
        } catch (Exception ignored) {
        }

        if (normalized.equals("received")
                || normalized.equals("success")
                || normalized.equals("successful")
                || normalized.equals("completed")
                || normalized.equals("paid")) {

            // Late replies from queued checks can report success again; this flag lets only the
            // first one trigger activation.
            if (!paymentCompleted) {
                paymentCompleted = true;

                stopStatusPolling();

                if (txtStatus != null) {
                    txtStatus.setText("Payment confirmed. Activating channel...");
                }

                activateChannelPayment();
            }

            return;
        }

        if (normalized.equals("failed")
                || normalized.equals("fail")
                || normalized.equals("cancelled")
                || normalized.equals("canceled")) {

            // Stops polling, clears both flags and re-enables the form so the user can retry.
            paymentFailed("Payment failed. Please try again.");
            return;
        }

        // Any other value, such as an empty body or an unknown word, leaves polling running.
        if (txtStatus != null) {
            txtStatus.setText("Waiting for payment confirmation...");
        }
    }

    private void activateChannelPayment() {
        // Runs on the executor, once per confirmed payment, after polling has stopped.
        executor.execute(() -> {
            HttpURLConnection connection = null;

            try {
                String activateUrl =
                        "https://tvpay.example/channelpaid.php?tvchannelid="
                                + encode(tvChannelId)
                                + "&deviceid="
                                + encode(deviceId)
                                + "&paid=1";

                URL url = new URL(activateUrl);
                connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Accept", "application/json");

                int responseCode = connection.getResponseCode();

                InputStream stream;

                if (responseCode >= 200 && responseCode < 300) {
                    stream = connection.getInputStream();
                } else {
                    stream = connection.getErrorStream();
                }

                String response = readStream(stream).trim();
                Log.d("CHANNEL_PAYMENT", "ACTIVATE RESPONSE = " + response);

                // Success needs both a 2xx code and a body accepted by
                // isSuccessfulActivationResponse.
                boolean success = responseCode >= 200
                        && responseCode < 300
                        && isSuccessfulActivationResponse(response);

                runOnUiThread(() -> {
                    if (success) {
                        openChannel();
                    } else {
                        paymentCompleted = false;
                        paymentFailed("Payment succeeded, but channel access could not be activated.");
                    }
                });

            } catch (Exception e) {
                Log.e("CHANNEL_PAYMENT", "Channel activation failed", e);

                runOnUiThread(() -> {
                    paymentCompleted = false;
                    paymentFailed("Payment confirmed, but channel activation failed.");
                });

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Accepts "1", or "ok" or "success" in any letter case, or a JSON object whose success field
     * is true. For example, {"success":true} passes; {"success":false}, "done" and blank text do
     * not.
     */
    private boolean isSuccessfulActivationResponse(String response) {
        if (response == null || response.trim().isEmpty()) {
            return false;
        }

        String clean = response.trim();

        if (clean.equals("1")
                || clean.equalsIgnoreCase("ok")
                || clean.equalsIgnoreCase("success")) {
            return true;
        }

        try {
            JSONObject object = new JSONObject(clean);
            return object.optBoolean("success", false);
        } catch (Exception ignored) {
        }

        return false;
    }

    private void openChannel() {
        // Stops any remaining loop and hides the loader before the hand-off.
        stopStatusPolling();

        if (imgLoader != null) {
            imgLoader.setVisibility(View.GONE);
        }

        if (txtStatus != null) {
            txtStatus.setText("Payment successful. Channel unlocked.");
        }

        Toast.makeText(
                PaymentChannelActivity.this,
                "Payment successful. Channel unlocked.",
                Toast.LENGTH_LONG
        ).show();

        // Posted 800 ms later on the main handler; if the screen is destroyed first, onDestroy's
        // removeCallbacksAndMessages drops it. The three extras, after the fallback and trimming
        // done in readIntentData, are passed on.
        handler.postDelayed(() -> {
            Intent intent = new Intent(
                    PaymentChannelActivity.this,
                    FullscreenVideoActivity.class
            );

            intent.putExtra("TV_CHANNEL_ID", tvChannelId);
            intent.putExtra("DEVICE_ID", deviceId);
            intent.putExtra("CHANNEL_NAME", channelName);

            intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            );

            startActivity(intent);
            finish();
        }, 800);
    }

    /**
     * Shared exit for every failure after a payment starts. Both flags are cleared before
     * setPaymentUiEnabled(true), so the pay button comes back.
     */
    private void paymentFailed(String message) {
        stopStatusPolling();

        paymentStarted = false;
        paymentCompleted = false;

        if (imgLoader != null) {
            imgLoader.setVisibility(View.GONE);
        }

        if (txtStatus != null) {
            txtStatus.setText(message);
        }

        setPaymentUiEnabled(true);
    }

    /**
     * Unlike paymentFailed, this leaves the inputs disabled and also shows a toast.
     */
    private void showFatalError(String message) {
        setPaymentUiEnabled(false);

        if (imgLoader != null) {
            imgLoader.setVisibility(View.GONE);
        }

        if (txtStatus != null) {
            txtStatus.setText(message);
        }

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Lines are joined with no separator, so "a\nb" reads as "ab". A null stream gives "", and a
     * read error is logged and returns whatever was read before it.
     */
    private String readStream(InputStream stream) {
        if (stream == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, "UTF-8")
            );

            String line;

            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            reader.close();

        } catch (Exception e) {
            Log.e("CHANNEL_PAYMENT", "Read response failed", e);
        }

        return builder.toString();
    }

    // Returns the number in the form 237XXXXXXXXX, or "" if it is not a valid Cameroon number.
    static String normalizeCameroonPhone(String phone) {
        if (phone == null) {
            return "";
        }

        // Only spaces and hyphens are removed; any other character stays and changes the lengths
        // checked below.
        String clean = phone.trim()
                .replace(" ", "")
                .replace("-", "");

        // "+237" plus 9 more characters, 13 in all, loses the plus sign: "+237612345678" gives
        // "237612345678".
        if (clean.startsWith("+237") && clean.length() == 13) {
            return clean.substring(1);
        }

        // Twelve characters that already start with 237 are returned unchanged.
        if (clean.startsWith("237") && clean.length() == 12) {
            return clean;
        }

        // A 9-character local number starting with 6 or 2 gets the 237 prefix: "212345678" gives
        // "237212345678".
        if (clean.length() == 9
                && (clean.startsWith("6") || clean.startsWith("2"))) {
            return "237" + clean;
        }

        return "";
    }

    private String encode(String value) {
        try {
            // Null is sent as an empty value. UTF-8 form encoding turns spaces into "+", so
            // "Payment for TV Channel" is sent as "Payment+for+TV+Channel".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private String formatAmount(String amount) {
        try {
            // Adds US-style thousands separators: "2500" gives "2,500". Text that is not a whole
            // number is returned unchanged.
            long value = Long.parseLong(amount);
            return String.format(Locale.US, "%,d", value);
        } catch (Exception e) {
            return amount;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the loop. shutdownNow then interrupts the running task and drops queued ones.
        // Finally every pending handler message is removed, including the delayed hand-off to the
        // video screen.
        stopStatusPolling();

        executor.shutdownNow();
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }
}
