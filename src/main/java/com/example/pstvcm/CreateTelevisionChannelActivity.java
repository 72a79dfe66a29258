/*
 * Collects a television channel's name, contact, email, optional website, logo image and three hex
 * colour strings, then registers the channel in two server steps. A Register tap runs
 * validateForm, then checkUserBeforeChannelRegistration posts the device id and contact with
 * Volley. If the account exists, registerChannel uploads a multipart form with the logo through
 * OkHttp; otherwise UserRegistrationActivity is launched, and a RESULT_OK return re-runs the
 * account check. A successful upload opens PaymentsActivity and closes this screen. While a
 * request runs, the register button is disabled; resetRegisterButton re-enables it when a step
 * fails or the upload finishes.
 */
package com.example.pstvcm;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateTelevisionChannelActivity extends AppCompatActivity {

    private TextInputEditText edtChannelName;
    private TextInputEditText edtContact;
    private TextInputEditText edtEmail;
    private TextInputEditText edtWebsite;

    private ImageView imgLogoPreview;
    private View logoPlaceholder;

    private Button btnChooseLogo;
    private Button btnPrimaryColor;
    private Button btnSecondaryColor;
    private Button btnTextColor;
    private Button btnRegisterChannel;

    private View primaryColorPreview;
    private View secondaryColorPreview;
    private View textColorPreview;

    private TextView txtPrimaryColor;
    private TextView txtSecondaryColor;
    private TextView txtTextColor;

    /**
     * Stays null until the picker returns an image; both validateForm and registerChannel refuse
     * to continue without it.
     */
    private Uri selectedLogoUri;

    /**
     * Kept non-null: onCreate turns a missing extra into "", so the emptiness checks and the form
     * parts never see null.
     */
    private String deviceId = "";
    /**
     * Colour values are kept as "#RRGGBB" strings; they are shown as text and sent unchanged as
     * the color, color2 and textcolor form parts.
     */
    private String primaryColor = "#151515";
    private String secondaryColor = "#010648";
    private String textColor = "#FFFFFF";

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires. A cancelled pick delivers a null uri, which keeps any earlier
     * logo and preview.
     */
    private final ActivityResultLauncher<String> imagePicker =
            registerForActivityResult(
                    new ActivityResultContracts.GetContent(),
                    uri -> {
                        if (uri != null) {
                            selectedLogoUri = uri;
                            imgLogoPreview.setImageURI(uri);
                            imgLogoPreview.setVisibility(View.VISIBLE);
                            logoPlaceholder.setVisibility(View.GONE);
                        }
                    }
            );

    /**
     * Return path from account creation: only RESULT_OK repeats the account check, which then goes
     * on to upload if the server now finds the user; any other result just re-enables the button.
     */
    private final ActivityResultLauncher<Intent> userRegistrationLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == RESULT_OK) {
                            checkUserBeforeChannelRegistration();
                        } else {
                            resetRegisterButton();
                        }
                    }
            );

    // The screen's one request queue, stopped in onDestroy.
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestQueue = Volley.newRequestQueue(this);

        // The caller passes the device id under "DEVICE_ID"; this screen forwards it under the
        // same key to both registration and payment screens.
        deviceId = getIntent().getStringExtra("DEVICE_ID");

        if (deviceId == null) {
            deviceId = "";
        }

        // The layout must be set before initializeViews, because findViewById returns null until
        // views exist.
        setContentView(R.layout.activity_create_television_channel);

        initializeViews();
        setupToolbar();
        setupLogoPicker();
        setupColorButtons();
        setupRegisterButton();
        // Runs after the views are bound so the default colours appear in the swatches and labels
        // on first display.
        updateColorPreviews();

        // The screen stays usable without a device id; the missing value is rejected later, when
        // the account check starts.
        if (TextUtils.isEmpty(deviceId)) {
            Toast.makeText(
                    this,
                    "Device ID was not received from MainActivity",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void initializeViews() {
        edtChannelName = findViewById(R.id.edtChannelName);
        edtContact = findViewById(R.id.edtContact);
        edtEmail = findViewById(R.id.edtEmail);
        edtWebsite = findViewById(R.id.edtWebsite);

        imgLogoPreview = findViewById(R.id.imgLogoPreview);
        logoPlaceholder = findViewById(R.id.logoPlaceholder);

        btnChooseLogo = findViewById(R.id.btnChooseLogo);
        btnPrimaryColor = findViewById(R.id.btnPrimaryColor);
        btnSecondaryColor = findViewById(R.id.btnSecondaryColor);
        btnTextColor = findViewById(R.id.btnTextColor);
        btnRegisterChannel = findViewById(R.id.btnRegisterChannel);

        primaryColorPreview = findViewById(R.id.primaryColorPreview);
        secondaryColorPreview = findViewById(R.id.secondaryColorPreview);
        textColorPreview = findViewById(R.id.textColorPreview);

        txtPrimaryColor = findViewById(R.id.txtPrimaryColor);
        txtSecondaryColor = findViewById(R.id.txtSecondaryColor);
        txtTextColor = findViewById(R.id.txtTextColor);
    }

    private void setupToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar's navigation icon closes the screen without saving anything.
        toolbar.setNavigationOnClickListener(view -> finish());
    }

    private void setupLogoPicker() {
        btnChooseLogo.setOnClickListener(view -> imagePicker.launch("image/*"));
        // Both the button and the whole logo card open the same picker, limited to image MIME
        // types.
        findViewById(R.id.logoCard).setOnClickListener(view -> imagePicker.launch("image/*"));
    }

    private void setupColorButtons() {
        // Each colour button opens the shared palette dialog and, on a pick, stores the chosen
        // string in its own field and redraws all three previews.
        btnPrimaryColor.setOnClickListener(view -> showColorDialog(
                "Choose Primary Color",
                primaryColor,
                color -> {
                    primaryColor = color;
                    updateColorPreviews();
                }
        ));

        btnSecondaryColor.setOnClickListener(view -> showColorDialog(
                "Choose Secondary Color",
                secondaryColor,
                color -> {
                    secondaryColor = color;
                    updateColorPreviews();
                }
        ));

        btnTextColor.setOnClickListener(view -> showColorDialog(
                "Choose Text Color",
                textColor,
                color -> {
                    textColor = color;
                    updateColorPreviews();
                }
        ));
    }

    /**
     * Paints each swatch from its hex string and writes the string into its label.
     */
    private void updateColorPreviews() {
        // Color.parseColor throws on a malformed string; the catch swallows it, so a failure on
        // one colour leaves that swatch and the ones after it unchanged, while the three labels
        // below are still updated.
        try {
            primaryColorPreview.setBackgroundColor(Color.parseColor(primaryColor));
            secondaryColorPreview.setBackgroundColor(Color.parseColor(secondaryColor));
            textColorPreview.setBackgroundColor(Color.parseColor(textColor));
        } catch (Exception ignored) {
        }

        txtPrimaryColor.setText(primaryColor);
        txtSecondaryColor.setText(secondaryColor);
        txtTextColor.setText(textColor);
    }

    private void setupRegisterButton() {
        btnRegisterChannel.setOnClickListener(view -> {
            // Validation must pass before any network call, so an incomplete form never reaches
            // the server.
            if (!validateForm()) {
                return;
            }

            checkUserBeforeChannelRegistration();
        });
    }

    /**
     * Checks fields in screen order and stops at the first problem, marking that field with an
     * error and focusing it. Website is never checked, so it may be sent empty.
     */
    private boolean validateForm() {
        String name = getText(edtChannelName);
        String contact = getText(edtContact);
        String email = getText(edtEmail);

        if (TextUtils.isEmpty(name)) {
            edtChannelName.setError("Channel name is required");
            edtChannelName.requestFocus();
            return false;
        }

        if (selectedLogoUri == null) {
            Toast.makeText(
                    this,
                    "Please select a channel logo",
                    Toast.LENGTH_SHORT
            ).show();
            return false;
        }

        if (TextUtils.isEmpty(contact)) {
            edtContact.setError("Contact number is required");
            edtContact.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(email)) {
            edtEmail.setError("Email address is required");
            edtEmail.requestFocus();
            return false;
        }

        // A non-empty address must still match the platform's email pattern, so an input such as
        // "name@" fails here.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            edtEmail.setError("Enter a valid email address");
            edtEmail.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Returns trimmed text, or "" when the field or its text is missing, so callers can test
     * emptiness without null checks. For example, "  abc  " becomes "abc".
     */
    private String getText(TextInputEditText editText) {
        if (editText == null || editText.getText() == null) {
            return "";
        }
        return editText.getText().toString().trim();
    }

    /**
     * Reached both from a Register tap and from the user-registration result. The second path
     * skips validateForm, so device id and contact are checked again here.
     */
    private void checkUserBeforeChannelRegistration() {
        String contact = getText(edtContact);

        if (TextUtils.isEmpty(deviceId)) {
            resetRegisterButton();

            Toast.makeText(
                    this,
                    "Unable to identify this device",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        if (TextUtils.isEmpty(contact)) {
            resetRegisterButton();

            Toast.makeText(
                    this,
                    "Contact number is required",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        // Disabling the button before queuing blocks a second tap from sending a duplicate check.
        btnRegisterChannel.setEnabled(false);
        btnRegisterChannel.setText("Checking account...");

        StringRequest request = new StringRequest(
                Method.POST,
                "https://tvchannels.example/checkusers.php",
                this::handleUserCheckResponse,
                error -> {
                    resetRegisterButton();

                    String message = "Unable to check account";

                    if (error.networkResponse != null) {
                        message = "Server error: " + error.networkResponse.statusCode;
                    }

                    Toast.makeText(
                            this,
                            message,
                            Toast.LENGTH_LONG
                    ).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("deviceid", deviceId);
                params.put("contact", contact);
                return params;
            }
        };

        requestQueue.add(request);
    }

    /**
     * Parses the account-check reply and either continues to the upload or sends the user to
     * account creation.
     */
    private void handleUserCheckResponse(String responseText) {
        if (responseText == null || responseText.trim().isEmpty()) {
            resetRegisterButton();

            Toast.makeText(
                    this,
                    "Empty response from checkusers.php",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        try {
            JSONObject json = new JSONObject(responseText.trim());

            // Any of three boolean keys marks the account as existing, and missing keys count as
            // false. For example, {"user_exists":true} leads to registerChannel, while
            // {"message":"x"} alone shows "x" and opens registration.
            boolean exists =
                    json.optBoolean("exists", false) ||
                            json.optBoolean("user_exists", false) ||
                            json.optBoolean("registered", false);

            String message =
                    json.optString("message", "");

            if (exists) {
                // The button stays disabled here, and registerChannel relabels it for the upload.
                registerChannel();
            } else {
                resetRegisterButton();

                Toast.makeText(
                        this,
                        TextUtils.isEmpty(message)
                                ? "Please register your account first"
                                : message,
                        Toast.LENGTH_LONG
                ).show();

                // The registration screen's result comes back through userRegistrationLauncher.
                openUserRegistration();
            }

        } catch (JSONException e) {
            resetRegisterButton();

            Toast.makeText(
                    this,
                    "Invalid response from checkusers.php",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void openUserRegistration() {
        Intent intent = new Intent(
                this,
                UserRegistrationActivity.class
        );

        // The contact is prefilled, and the device id is passed on so the new account is tied to
        // the same device.
        intent.putExtra("contact", getText(edtContact));
        intent.putExtra("DEVICE_ID", deviceId);

        userRegistrationLauncher.launch(intent);
    }

    /**
     * Builds and sends the channel upload. The logo is read fully into memory before the request
     * is built.
     */
    private void registerChannel() {
        String channelName =
                getText(edtChannelName);

        String contact =
                getText(edtContact);

        String email =
                getText(edtEmail);

        String website =
                getText(edtWebsite);

        // Checked again because this method is also reached after returning from account creation,
        // a path that does not run validateForm.
        if (selectedLogoUri == null) {
            resetRegisterButton();

            Toast.makeText(
                    this,
                    "Please select a channel logo",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        if (TextUtils.isEmpty(deviceId)) {
            resetRegisterButton();

            Toast.makeText(
                    this,
                    "Device ID is missing",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        btnRegisterChannel.setEnabled(false);
        btnRegisterChannel.setText("Registering channel...");

        // Any exception while opening or reading the image, or while building the request, lands
        // in the catch below and re-enables the button.
        try {
            InputStream inputStream =
                    getContentResolver().openInputStream(selectedLogoUri);

            if (inputStream == null) {
                resetRegisterButton();

                Toast.makeText(
                        this,
                        "Unable to read selected image",
                        Toast.LENGTH_LONG
                ).show();

                return;
            }

            byte[] imageBytes;
            // readBytes does not close the stream, so the finally block closes it even when
            // reading throws.
            try {
                imageBytes = readBytes(inputStream);
            } finally {
                inputStream.close();
            }

            // The content resolver's MIME type labels the image part; when it is unknown,
            // "image/jpeg" is used.
            String mimeType =
                    getContentResolver().getType(selectedLogoUri);

            if (mimeType == null) {
                mimeType = "image/jpeg";
            }

            // The display name becomes the part's file name, with a fixed fallback when none can
            // be found.
            String fileName =
                    getFileName(selectedLogoUri);

            if (fileName == null || fileName.isEmpty()) {
                fileName = "channel_logo.jpg";
            }

            OkHttpClient client =
                    new OkHttpClient.Builder().build();

            RequestBody imageBody =
                    RequestBody.create(
                            MediaType.parse(mimeType),
                            imageBytes
                    );

            // The logo goes under the form field "image", next to the text fields built below.
            MultipartBody.Part imagePart =
                    MultipartBody.Part.createFormData(
                            "image",
                            fileName,
                            imageBody
                    );

            MultipartBody requestBody =
                    new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("name", channelName)
                            .addFormDataPart("color", primaryColor)
                            .addFormDataPart("color2", secondaryColor)
                            .addFormDataPart("textcolor", textColor)
                            .addFormDataPart("contact", contact)
                            .addFormDataPart("email", email)
                            .addFormDataPart("website", website)
                            .addFormDataPart("deviceid", deviceId)
                            .addPart(imagePart)
                            .build();

            Request request =
                    new Request.Builder()
                            .url("https://tvchannels.example/achannels.php")
                            .post(requestBody)
                            .build();

            // OkHttp runs these callbacks on a background thread, so every UI change is posted
            // with runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(() -> {
                        resetRegisterButton();

                        Toast.makeText(
                                CreateTelevisionChannelActivity.this,
                                "Connection failed: " + e.getMessage(),
                                Toast.LENGTH_LONG
                        ).show();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read here on the background thread, because string() performs
                    // I/O and can only be consumed once.
                    String responseText =
                            response.body() != null
                                    ? response.body().string()
                                    : "";

                    runOnUiThread(() -> {
                        // The button is re-enabled before the outcome is known; on success the
                        // screen finishes anyway.
                        resetRegisterButton();

                        // A non-2xx status stops here, and its body is not parsed.
                        if (!response.isSuccessful()) {
                            Toast.makeText(
                                    CreateTelevisionChannelActivity.this,
                                    "Server error: " + response.code(),
                                    Toast.LENGTH_LONG
                            ).show();

                            return;
                        }

                        handleRegistrationResponse(responseText);
                    });
                }
            });

        } catch (Exception e) {
            resetRegisterButton();

            Toast.makeText(
                    this,
                    "Unable to prepare image: " + e.getMessage(),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Expects a JSON object. On success it passes the server's channel_id and amount to
     * PaymentsActivity together with the form values; a missing key becomes "".
     */
    private void handleRegistrationResponse(String responseText) {
        if (responseText == null || responseText.trim().isEmpty()) {
            Toast.makeText(
                    this,
                    "Empty response from server",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        String text = responseText.trim();

        try {
            JSONObject object = new JSONObject(text);

            boolean success =
                    object.optBoolean("success", false);

            String message =
                    object.optString("message", "");

            String channelId =
                    object.optString("channel_id", "");

            String amount =
                    object.optString("amount", "");

            // The success flag alone decides the branch, and message only replaces the default
            // toast text.
            if (success) {
                Toast.makeText(
                        this,
                        TextUtils.isEmpty(message)
                                ? "Channel registered successfully"
                                : message,
                        Toast.LENGTH_SHORT
                ).show();

                Intent intent = new Intent(
                        this,
                        PaymentsActivity.class
                );

                intent.putExtra("CHANNEL_ID", channelId);
                intent.putExtra("DEVICE_ID", deviceId);
                intent.putExtra("CONTACT", getText(edtContact));
                intent.putExtra("CHANNEL_NAME", getText(edtChannelName));
                intent.putExtra("EMAIL", getText(edtEmail));
                intent.putExtra("AMOUNT", amount);

                startActivity(intent);
                // Finishing this screen means Back from the payment screen does not return to the
                // filled-in form.
                finish();
            } else {
                Toast.makeText(
                        this,
                        TextUtils.isEmpty(message)
                                ? "Channel registration failed"
                                : message,
                        Toast.LENGTH_LONG
                ).show();
            }

        } catch (JSONException e) {
            Toast.makeText(
                    this,
                    "Invalid response from achannels.php",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void handleNonJsonResponse(String text) {
        String lower = text.toLowerCase();

        if (lower.contains("channel registered successfully")) {
            Toast.makeText(
                    this,
                    "Channel registered successfully",
                    Toast.LENGTH_LONG
            ).show();
        } else if (lower.contains("this channel already exists")) {
            Toast.makeText(
                    this,
                    "This channel already exists.",
                    Toast.LENGTH_LONG
            ).show();
        } else if (lower.contains("channel name is required")) {
            Toast.makeText(
                    this,
                    "Channel name is required.",
                    Toast.LENGTH_LONG
            ).show();
        } else if (lower.contains("please select a channel image")) {
            Toast.makeText(
                    this,
                    "Please select a channel image.",
                    Toast.LENGTH_LONG
            ).show();
        } else if (lower.contains("contact number is required")) {
            Toast.makeText(
                    this,
                    "Contact number is required.",
                    Toast.LENGTH_LONG
            ).show();
        } else if (lower.contains("valid email")) {
            Toast.makeText(
                    this,
                    "Please enter a valid email address.",
                    Toast.LENGTH_LONG
            ).show();
        } else {
            Toast.makeText(
                    this,
                    "Server response:\n" + text,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void openPaymentPage(String paymentUrl) {
        try {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(paymentUrl)
            );

            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(
                    this,
                    "Unable to open payment page",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Copies the stream into memory in 4096-byte chunks until read returns -1. The caller owns the
     * stream and closes it.
     */
    private byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        byte[] buffer = new byte[4096];
        int read;

        while ((read = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }

        return output.toByteArray();
    }

    /**
     * Finds a display name for the image. For content URIs it reads OpenableColumns.DISPLAY_NAME
     * from the first row. Otherwise, or when that lookup finds nothing or fails, it falls back to
     * the last path segment; for example, the path "/images/logo.png" gives "logo.png". It may
     * still return null.
     */
    private String getFileName(Uri uri) {
        String result = null;

        if ("content".equals(uri.getScheme())) {
            try {
                Cursor cursor =
                        getContentResolver().query(
                                uri,
                                null,
                                null,
                                null,
                                null
                        );

                if (cursor != null) {
                    int index =
                            cursor.getColumnIndex(
                                    OpenableColumns.DISPLAY_NAME
                            );

                    // A negative index means the provider has no display-name column; moveToFirst
                    // fails when there are no rows.
                    if (index >= 0 && cursor.moveToFirst()) {
                        result = cursor.getString(index);
                    }

                    cursor.close();
                }
            } catch (Exception ignored) {
            }
        }

        if (result == null) {
            result = uri.getPath();

            if (result != null) {
                int slash = result.lastIndexOf('/');

                if (slash != -1) {
                    result = result.substring(slash + 1);
                }
            }
        }

        return result;
    }

    /**
     * The null check keeps this callable from any callback, whether or not the views have been
     * bound yet.
     */
    private void resetRegisterButton() {
        if (btnRegisterChannel != null) {
            btnRegisterChannel.setEnabled(true);
            btnRegisterChannel.setText("Register Channel");
        }
    }

    private void showColorDialog(
            String title,
            String currentColor,
            ColorCallback callback
    ) {
        // The palette is a fixed list of hex strings, shown as plain text items.
        String[] colors = new String[]{
                "#E50914",
                "#151515",
                "#010648",
                "#FFFFFF",
                "#000000",
                "#2563EB",
                "#16A34A",
                "#F59E0B",
                "#7C3AED",
                "#DB2777",
                "#0891B2"
        };

        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setTitle(title);

        // The list item's index selects the string. Tapping an item dismisses the dialog and
        // passes that string to the callback, which stores it in one of the colour fields.
        builder.setItems(colors, (dialog, which) ->
                callback.onColorSelected(colors[which])
        );

        builder.show();
    }

    /**
     * A single-method interface, so each colour button can pass a lambda that updates its own
     * field.
     */
    private interface ColorCallback {
        void onColorSelected(String color);
    }

    @Override
    protected void onDestroy() {
        // The queue's dispatcher threads end with the screen.
        requestQueue.stop();
        super.onDestroy();
    }
}
