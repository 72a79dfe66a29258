/*
 * Collects a full name and contact, posts them with the device id to register_user.php, and reads
 * a JSON reply with success and message. registerUser checks the fields in order, disables the
 * button through setLoading while the request is out, and re-enables it in both callbacks before
 * reacting. Only a reply with success true sets RESULT_OK and closes the screen. Any other reply
 * keeps the form open for another try.
 */
package com.example.pstvcm;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers the person (name, contact, device) on the server, so that checkusers.php finds them.
 * Returns RESULT_OK once the server accepts the registration.
 */
public class UserRegistrationActivity extends AppCompatActivity {

    private EditText edtFullName;
    private EditText edtContact;
    private Button btnRegister;
    private ProgressBar progressBar;

    private String deviceId = "";

    // The screen's one request queue, stopped in onDestroy.
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestQueue = Volley.newRequestQueue(this);
        setContentView(R.layout.activity_user_registration);

        // A missing DEVICE_ID becomes "", which registerUser later refuses with a toast instead of
        // failing here.
        deviceId = getIntent().getStringExtra("DEVICE_ID");

        if (deviceId == null) {
            deviceId = "";
        }

        edtFullName = findViewById(R.id.edtFullName);
        edtContact = findViewById(R.id.edtContact);
        btnRegister = findViewById(R.id.btnRegister);
        progressBar = findViewById(R.id.progressBar);

        // A contact passed by the caller is prefilled but stays editable.
        String contact = getIntent().getStringExtra("contact");

        if (contact != null) {
            edtContact.setText(contact);
        }

        btnRegister.setOnClickListener(view -> registerUser());
    }

    private void registerUser() {
        String name = edtFullName.getText().toString().trim();
        String contact = edtContact.getText().toString().trim();

        // Checked after trimming, so a name of spaces counts as empty. Each failed check marks its
        // field and moves focus there.
        if (TextUtils.isEmpty(name)) {
            edtFullName.setError("Full name is required");
            edtFullName.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(contact)) {
            edtContact.setError("Contact number is required");
            edtContact.requestFocus();
            return;
        }

        // The device id is checked last, after both fields, and only a toast reports it, since
        // there is no field to mark.
        if (TextUtils.isEmpty(deviceId.trim())) {
            Toast.makeText(this, "Device ID is missing", Toast.LENGTH_LONG).show();
            return;
        }

        setLoading(true);

        StringRequest request = new StringRequest(
                Request.Method.POST,
                "https://tvchannels.example/register_user.php",
                response -> {
                    // Re-enabled before parsing, so the button works again whatever the reply
                    // holds.
                    setLoading(false);

                    try {
                        JSONObject json = new JSONObject(response.trim());
                        String message = json.optString("message", "");

                        // A missing success counts as false. For example, {"success":true} shows
                        // "Registration successful" and {"success":false} shows "Registration
                        // failed".
                        if (json.optBoolean("success", false)) {
                            Toast.makeText(
                                    this,
                                    TextUtils.isEmpty(message) ? "Registration successful" : message,
                                    Toast.LENGTH_SHORT
                            ).show();

                            // RESULT_OK is set only here. Leaving the screen any other way keeps
                            // the default RESULT_CANCELED.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Toast.makeText(
                                    this,
                                    TextUtils.isEmpty(message) ? "Registration failed" : message,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } catch (Exception e) {
                        // Reached when the trimmed body is not a JSON object.
                        Toast.makeText(this, "Invalid server response", Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    setLoading(false);

                    String message = "Unable to register";

                    // networkResponse is set only when the server answered. A timeout or a lost
                    // connection keeps the generic text.
                    if (error.networkResponse != null) {
                        message = "Server error: " + error.networkResponse.statusCode;
                    }

                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("name", name);
                params.put("contact", contact);
                // The same trimmed value that was checked above.
                params.put("deviceid", deviceId.trim());
                return params;
            }
        };

        request.setShouldCache(false);
        requestQueue.add(request);
    }

    private void setLoading(boolean loading) {
        btnRegister.setEnabled(!loading);
        btnRegister.setText(loading ? "Registering..." : "Register");
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        // The queue's dispatcher threads end with the screen.
        requestQueue.stop();
        super.onDestroy();
    }
}
