/*
 * Sends a Mobile Money payment request for the registration fee, then polls the gateway until it
 * reports the payment as paid or failed. startPayment checks the number, makes a fresh partnerId
 * and posts the request. The gateway's reply calls startStatusPolling, which runs
 * checkPaymentStatus at once and then every 3 seconds, and handlePaymentStatus reads each answer.
 * partnerId ties the checks to the latest request, and pollingRunnable is non-null only while
 * polling is live. Volley callbacks and handler runs all happen on the main thread.
 */
package com.example.pstvcm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Pays the registration fee (AMOUNT XAF) of a new channel by Mobile Money, through the same
 * gateway as PaymentChannelActivity, then polls the gateway for the payment's status.
 */
public class PaymentsActivity extends AppCompatActivity {

    private EditText edtPhone;
    private RadioButton radioOrange;
    private TextView txtStatus;
    private ProgressBar progressBar;
    private Button btnPay;

    /**
     * Intent values, trimmed, with "" for a missing extra. They are posted as they are.
     */
    private String channelId = "";
    private String deviceId = "";
    private String amount = "";
    private String partnerId = "";

    private RequestQueue requestQueue;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pollingRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments);

        requestQueue = Volley.newRequestQueue(this);

        channelId = extra("CHANNEL_ID");
        deviceId = extra("DEVICE_ID");
        amount = extra("AMOUNT");
        String channelName = extra("CHANNEL_NAME");

        edtPhone = findViewById(R.id.edtPhone);
        radioOrange = findViewById(R.id.radioOrange);
        txtStatus = findViewById(R.id.txtStatus);
        progressBar = findViewById(R.id.progressBar);
        btnPay = findViewById(R.id.btnPay);

        TextView txtChannelName = findViewById(R.id.txtChannelName);
        TextView txtAmount = findViewById(R.id.txtAmount);

        // With no CHANNEL_NAME the title falls back to the id: CHANNEL_ID 12 shows "TV Channel
        // 12".
        txtChannelName.setText(TextUtils.isEmpty(channelName) ? "TV Channel " + channelId : channelName);
        txtAmount.setText(amount + " XAF");
        txtStatus.setText("Enter your Mobile Money number, then pay.");

        btnPay.setOnClickListener(view -> startPayment());
    }

    private String extra(String key) {
        String value = getIntent().getStringExtra(key);
        return value == null ? "" : value.trim();
    }

    private void startPayment() {
        // The number is normalised before the checks. A blank field gets the first message, and
        // text that normalizeCameroonPhone turns into "" gets the second.
        String phone = PaymentChannelActivity.normalizeCameroonPhone(edtPhone.getText().toString());

        if (edtPhone.getText().toString().trim().isEmpty()) {
            edtPhone.setError("Enter your Mobile Money number");
            return;
        }

        if (phone.isEmpty()) {
            edtPhone.setError("Enter a valid Cameroon phone number");
            return;
        }

        String method = radioOrange.isChecked() ? "orange" : "mtn";

        // The id is PAYREG_, the time in milliseconds, an underscore and 8 hex digits of a random
        // UUID, so two attempts in the same millisecond still differ.
        partnerId = "PAYREG_"
                + System.currentTimeMillis()
                + "_"
                + UUID.randomUUID().toString().replace("-", "").substring(0, 8);

        // Disabling input keeps a second request from being sent while this one is out.
        setBusy(true);
        txtStatus.setText("Processing payment of " + amount + " XAF...");

        StringRequest request = new StringRequest(
                Request.Method.POST,
                "https://tvpay.example/moalafinal/ajaxssy.php",
                response -> {
                    // Any successful reply counts as sent, whatever its body, and only then does
                    // polling begin.
                    txtStatus.setText("Payment request sent. Check your phone and enter your PIN.");
                    startStatusPolling();
                },
                error -> paymentFailed(error.networkResponse != null
                        ? "Payment server error: HTTP " + error.networkResponse.statusCode
                        : "Unable to start payment. Check your internet connection.")
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields. deviceId fills name, matricule and cid, and channelId fills
                // db1 and depts.
                Map<String, String> params = new HashMap<>();
                params.put("name", deviceId);
                params.put("channel", method);
                params.put("matricule", deviceId);
                params.put("db1", channelId);
                params.put("mode", "Payment for TV Channel registration");
                params.put("partnerId", partnerId);
                params.put("amount", amount);
                params.put("phoneNumber", phone);
                params.put("depts", channelId);
                params.put("cid", deviceId);
                return params;
            }
        };

        request.setShouldCache(false);
        requestQueue.add(request);
    }

    // Checks the payment status every 3 seconds until a final answer arrives.
    private void startStatusPolling() {
        // Stopping first keeps at most one loop alive if this runs again.
        stopStatusPolling();

        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                checkPaymentStatus();
                // Each run reposts itself, so the loop lasts until stopStatusPolling removes it on
                // a final status, a failure or onDestroy.
                handler.postDelayed(this, 3000);
            }
        };

        // post, not postDelayed, so the first check does not wait 3 seconds.
        handler.post(pollingRunnable);
    }

    private void stopStatusPolling() {
        if (pollingRunnable != null) {
            handler.removeCallbacks(pollingRunnable);
            pollingRunnable = null;
        }
    }

    private void checkPaymentStatus() {
        String url;

        try {
            url = "https://tvpay.example/moalafinal/check_statusw.php?partnerId="
                    + URLEncoder.encode(partnerId, "UTF-8");
        } catch (Exception e) {
            return;
        }

        StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                this::handlePaymentStatus,
                error -> { }
        );

        request.setShouldCache(false);
        requestQueue.add(request);
    }

    // Accepts either a plain status word or a JSON object with a "status" field.
    private void handlePaymentStatus(String status) {
        // A reply from a check still in flight when polling stopped is dropped, so it cannot
        // overwrite the final message.
        if (pollingRunnable == null) {
            return;
        }

        // Lower-casing the whole text makes the matching case-insensitive: "PAID" and
        // {"Status":"Paid"} both end as paid.
        String normalized = status.trim().toLowerCase();

        try {
            if (normalized.startsWith("{")) {
                String value = new JSONObject(normalized).optString("status", "");

                // A JSON object without a status, or text that fails to parse, keeps the whole
                // text and falls to the default case.
                if (!value.isEmpty()) {
                    normalized = value.trim();
                }
            }
        } catch (Exception ignored) {
        }

        switch (normalized) {
            case "received":
            case "success":
            case "successful":
            case "completed":
            case "paid":
                stopStatusPolling();
                // Only the spinner is hidden. The button and field stay disabled, so a confirmed
                // payment cannot be started again here.
                progressBar.setVisibility(View.GONE);
                txtStatus.setText("Payment confirmed. Your channel registration is paid.");
                break;
            case "failed":
            case "fail":
            case "cancelled":
            case "canceled":
                paymentFailed("Payment failed. Please try again.");
                break;
            default:
                // Any other answer, such as pending, leaves polling running.
                txtStatus.setText("Payment not confirmed yet. Waiting for payment confirmation...");
        }
    }

    private void paymentFailed(String message) {
        // A failure ends polling and re-enables input, and the next tap makes a new partnerId.
        stopStatusPolling();
        setBusy(false);
        txtStatus.setText(message);
    }

    private void setBusy(boolean busy) {
        btnPay.setEnabled(!busy);
        edtPhone.setEnabled(!busy);
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        stopStatusPolling();
        requestQueue.stop();
        super.onDestroy();
    }
}
