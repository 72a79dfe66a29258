/*
 * Lets the user sign in with a Google account that grants the YouTube scope, and enter a live
 * stream title and privacy choice for the device id passed in the intent. onCreate binds the
 * views, builds the sign-in client and the privacy spinner, and attaches click handlers. The
 * connect handler launches the sign-in intent, and onActivityResult reads the returned account and
 * updates the account and live status texts. Create-live validates the title and shows a summary,
 * while start-broadcast only shows a toast.
 */
package com.example.pstvcm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

public class YouTubeLiveActivity extends AppCompatActivity {

    /**
     * This request code is passed to startActivityForResult and checked in onActivityResult to
     * pick out the sign-in result.
     */
    private static final int RC_YOUTUBE_SIGN_IN = 9001;

    /**
     * This OAuth scope is requested together with sign-in, so the chosen account is asked to grant
     * YouTube access.
     */
    private static final String YOUTUBE_SCOPE =
            "https://www.googleapis.com/auth/youtube";

    private ImageButton btnBack;

    private Button btnConnectYouTube;
    private Button btnCreateLive;
    private Button btnStartBroadcast;

    private TextView txtAccountStatus;
    private TextView txtYouTubeAccount;
    private TextView txtDeviceId;
    private TextView txtLiveStatus;
    private TextView txtResult;

    private EditText edtLiveTitle;
    private EditText edtDescription;

    private Spinner spinnerPrivacy;

    private ProgressBar progressLive;

    private GoogleSignInClient googleSignInClient;

    /**
     * Stays empty when the intent has no DEVICE_ID extra, and is then displayed as "Not
     * available".
     */
    private String deviceId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_you_tube_live);

        String incomingDeviceId =
                getIntent().getStringExtra("DEVICE_ID");

        if (incomingDeviceId != null) {
            deviceId = incomingDeviceId.trim();
        }

        btnBack =
                findViewById(R.id.btnBack);

        btnConnectYouTube =
                findViewById(R.id.btnConnectYouTube);

        btnCreateLive =
                findViewById(R.id.btnCreateLive);

        btnStartBroadcast =
                findViewById(R.id.btnStartBroadcast);

        txtAccountStatus =
                findViewById(R.id.txtAccountStatus);

        edtLiveTitle =
                findViewById(R.id.edtLiveTitle);

        edtDescription =
                findViewById(R.id.edtDescription);

        spinnerPrivacy =
                findViewById(R.id.spinnerPrivacy);

        progressLive =
                findViewById(R.id.progressLive);

        txtYouTubeAccount =
                findViewById(R.id.txtYouTubeAccount);

        txtDeviceId =
                findViewById(R.id.txtDeviceId);

        txtLiveStatus =
                findViewById(R.id.txtLiveStatus);

        txtResult =
                findViewById(R.id.txtResult);

        txtDeviceId.setText(
                "Device: "
                        + (deviceId.isEmpty()
                        ? "Not available"
                        : deviceId)
        );

        // The default sign-in options are extended with the email address, shown after connecting,
        // and the YouTube scope.
        GoogleSignInOptions googleSignInOptions =
                new GoogleSignInOptions.Builder(
                        GoogleSignInOptions.DEFAULT_SIGN_IN
                )
                        .requestEmail()
                        .requestScopes(new Scope(YOUTUBE_SCOPE))
                        .build();

        googleSignInClient =
                GoogleSignIn.getClient(
                        this,
                        googleSignInOptions
                );

        // The spinner lists these three strings in this order. validateLiveInformation reads the
        // selected one back as text.
        String[] privacyOptions = {
                "Public",
                "Unlisted",
                "Private"
        };

        ArrayAdapter<String> privacyAdapter =
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_item,
                        privacyOptions
                );

        privacyAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item
        );

        spinnerPrivacy.setAdapter(privacyAdapter);

        btnBack.setOnClickListener(v -> finish());

        // Shows a toast and a log entry, checks that the sign-in client exists, and catches any
        // exception from building or launching the intent, so a failure appears as a toast instead
        // of a crash.
        btnConnectYouTube.setOnClickListener(v -> {

            Toast.makeText(
                    YouTubeLiveActivity.this,
                    "Connect button clicked",
                    Toast.LENGTH_SHORT
            ).show();

            Log.d(
                    "PSTV_YOUTUBE",
                    "Connect YouTube button clicked"
            );

            if (googleSignInClient == null) {

                Toast.makeText(
                        YouTubeLiveActivity.this,
                        "Google Sign-In is not initialized",
                        Toast.LENGTH_LONG
                ).show();

                return;
            }

            try {

                Intent signInIntent =
                        googleSignInClient.getSignInIntent();

                // The result is delivered to onActivityResult under RC_YOUTUBE_SIGN_IN.
                startActivityForResult(
                        signInIntent,
                        RC_YOUTUBE_SIGN_IN
                );

            } catch (Exception e) {

                Log.e(
                        "PSTV_YOUTUBE",
                        "Unable to start Google Sign-In",
                        e
                );

                Toast.makeText(
                        YouTubeLiveActivity.this,
                        "Unable to start YouTube sign-in: "
                                + e.getMessage(),
                        Toast.LENGTH_LONG
                ).show();
            }
        });

        btnCreateLive.setOnClickListener(v ->
                validateLiveInformation()
        );

        btnStartBroadcast.setOnClickListener(v ->
                Toast.makeText(
                        YouTubeLiveActivity.this,
                        "Broadcast is not configured yet.",
                        Toast.LENGTH_SHORT
                ).show()
        );
    }

    private void connectYouTube() {

        Intent signInIntent =
                googleSignInClient.getSignInIntent();

        startActivityForResult(
                signInIntent,
                RC_YOUTUBE_SIGN_IN
        );
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {

        super.onActivityResult(
                requestCode,
                resultCode,
                data
        );

        // Results from any other request are ignored.
        if (requestCode != RC_YOUTUBE_SIGN_IN) {

            return;
        }

        Task<GoogleSignInAccount> task =
                GoogleSignIn.getSignedInAccountFromIntent(data);

        try {

            // getResult throws ApiException when sign-in fails or is cancelled; the catch below
            // reports it through showYouTubeError.
            GoogleSignInAccount account =
                    task.getResult(ApiException.class);

            if (account == null) {

                showYouTubeError(
                        "YouTube account was not returned."
                );

                return;
            }

            String email = account.getEmail();

            // On success, both the account status and the live status use the same success colour;
            // showYouTubeError sets a different colour on the live status.
            txtAccountStatus.setText(
                    "Connected: " + email
            );

            txtAccountStatus.setTextColor(
                    0xFF20C878
            );

            txtLiveStatus.setTextColor(
                    0xFF20C878
            );

            btnConnectYouTube.setText(
                    "YouTube Connected"
            );

            txtLiveStatus.setText(
                    "YouTube account connected successfully."
            );

            Log.d(
                    "PSTV_YOUTUBE",
                    "YouTube account connected: " + email
            );

        } catch (ApiException e) {

            Log.e(
                    "PSTV_YOUTUBE",
                    "YouTube sign-in failed",
                    e
            );

            showYouTubeError(
                    "YouTube authorization failed."
            );

        }
    }

    /**
     * Reports an error both in the live status text and as a long toast.
     */
    private void showYouTubeError(String message) {

        txtLiveStatus.setText(message);

        txtLiveStatus.setTextColor(
                0xFFFF6670
        );

        Toast.makeText(
                YouTubeLiveActivity.this,
                message,
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Requires a non-empty trimmed title, then shows a summary. For example, title "Evening news"
     * with Private selected gives "Ready to create: Evening news • Private".
     */
    private void validateLiveInformation() {

        String liveTitle =
                edtLiveTitle.getText()
                        .toString()
                        .trim();

        if (liveTitle.isEmpty()) {

            edtLiveTitle.setError(
                    "Enter a live stream title"
            );

            edtLiveTitle.requestFocus();

            return;
        }

        String privacy =
                spinnerPrivacy.getSelectedItem()
                        .toString();

        txtResult.setText(
                "Ready to create: "
                        + liveTitle
                        + " • "
                        + privacy
        );

        Toast.makeText(
                YouTubeLiveActivity.this,
                "Live information is ready.",
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * While loading, shows the progress bar and disables both the create and connect buttons; they
     * are enabled again when loading is false.
     */
    private void setLoading(boolean loading) {

        progressLive.setVisibility(
                loading
                        ? View.VISIBLE
                        : View.GONE
        );

        btnCreateLive.setEnabled(
                !loading
        );

        btnConnectYouTube.setEnabled(
                !loading
        );
    }
}
