/*
 * Reads a TV channel ID from the launching intent, asks a server for that channel's Facebook Live
 * URL with a Volley GET request, checks the JSON reply and hands a valid http or https URL to
 * another app through an ACTION_VIEW intent. onCreate configures the WebView before it starts the
 * request, so the WebView's clients are in place before any load. The request callbacks and the
 * WebView clients share the loading indicator and the status line through showLoading, hideLoading
 * and setStatus. Each failure ends the loading screen and shows a message in both the status line
 * and a toast. onDestroy cancels pending requests and tears the WebView down.
 */
package com.example.pstvcm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class FacebookStreamingActivity extends AppCompatActivity {

    private WebView facebookWebView;
    private ProgressBar progressLoading;
    private TextView txtLoading;
    private TextView txtStatus;
    private ImageButton btnCloseFacebook;

    /**
     * Created in onCreate and used for the single URL lookup; onDestroy cancels and stops it.
     */
    private RequestQueue requestQueue;

    /**
     * Starts empty and holds the trimmed intent extra after onCreate, so it is never null.
     */
    private String tvChannelId = "";
    /**
     * Assigned only from a successful server reply, trimmed, and then checked for emptiness and
     * scheme.
     */
    private String facebookUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_facebook_streaming);

        facebookWebView = findViewById(R.id.facebookWebView);
        progressLoading = findViewById(R.id.progressLoading);
        txtLoading = findViewById(R.id.txtLoading);
        txtStatus = findViewById(R.id.txtStatus);
        btnCloseFacebook = findViewById(R.id.btnCloseFacebook);

        requestQueue = Volley.newRequestQueue(this);

        // An absent extra yields null, which is replaced by an empty string so that trim below
        // cannot throw.
        tvChannelId = getIntent().getStringExtra("TV_CHANNEL_ID");
        if (tvChannelId == null) {
            tvChannelId = "";
        }

        tvChannelId = tvChannelId.trim();

        // A blank ID such as "  " trims to empty and ends the activity. The return is needed
        // because finish does not stop the rest of onCreate.
        if (tvChannelId.isEmpty()) {
            Toast.makeText(this, "TV channel ID is missing", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        btnCloseFacebook.setOnClickListener(v -> finish());

        setupFacebookWebView();
        loadFacebookUrlFromServer(tvChannelId);
    }

    /**
     * Shows the loading state and sends one GET request. Only a reply with success true and a
     * non-empty http or https fburl reaches openFacebookProducer; every other outcome hides
     * loading and reports a message.
     */
    private void loadFacebookUrlFromServer(String tvChannelId) {
        showLoading();
        setStatus("Getting Facebook Live page...");

        // Percent-escapes the ID so that it stays a single query value; for example "a b&c"
        // becomes "a%20b%26c".
        String encodedTvChannelId = Uri.encode(tvChannelId);

        String url = "https://streams.example/getfburl.php?tvchannelid="
                + encodedTvChannelId;

        Log.d("FACEBOOK_API", "Request URL: " + url);

        StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                response -> {
                    Log.d("FACEBOOK_API", "Response: " + response);

                    try {
                        // A body that is not a JSON object throws here, and the catch below
                        // reports "Invalid server response".
                        JSONObject json = new JSONObject(response);

                        // A missing success key counts as failure.
                        boolean success = json.optBoolean("success", false);

                        if (!success) {
                            hideLoading();

                            // The server's own message is shown when it sends one; otherwise the
                            // default text is used.
                            String message = json.optString(
                                    "message",
                                    "Facebook URL not found"
                            );

                            setStatus(message);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // An absent fburl key gives "", which the empty check below rejects.
                        facebookUrl = json.optString("fburl", "").trim();

                        if (facebookUrl.isEmpty()) {
                            hideLoading();

                            setStatus("Facebook URL is empty");
                            Toast.makeText(this, "Facebook URL is empty", Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (!facebookUrl.startsWith("https://")
                                && !facebookUrl.startsWith("http://")) {
                            hideLoading();

                            setStatus("Invalid Facebook URL");
                            Toast.makeText(this, "Invalid Facebook URL", Toast.LENGTH_LONG).show();
                            return;
                        }

                        Log.d("FACEBOOK_API", "Facebook URL = " + facebookUrl);

                        openFacebookProducer(facebookUrl);

                    } catch (Exception e) {
                        hideLoading();

                        setStatus("Invalid server response");
                        Log.e("FACEBOOK_API", "JSON parsing error", e);

                        Toast.makeText(
                                this,
                                "Invalid server response",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                },
                error -> {
                    hideLoading();

                    String message;

                    // A networkResponse exists when the server answered with an error status, for
                    // example 500, which gives "Server error: 500". The body is only logged.
                    if (error.networkResponse != null) {
                        message = "Server error: " + error.networkResponse.statusCode;

                        if (error.networkResponse.data != null) {
                            try {
                                String serverResponse = new String(
                                        error.networkResponse.data,
                                        StandardCharsets.UTF_8
                                );

                                Log.e(
                                        "FACEBOOK_API",
                                        "Server response: " + serverResponse
                                );
                            } catch (Exception ignored) {
                            }
                        }
                    } else if (error.getMessage() != null) {
                        // Without a response, such as on a timeout, Volley's own error text is
                        // used when it has one.
                        message = "Network error: " + error.getMessage();
                    } else {
                        message = "Unable to connect to server";
                    }

                    Log.e("FACEBOOK_API", "Request failed", error);

                    setStatus(message);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
        );

        // Disables Volley's cache, so each lookup reaches the server.
        request.setShouldCache(false);

        // Sets a 15000 ms first timeout with up to 2 retries. A backoff multiplier of 1 adds the
        // current timeout to itself on each retry: 15 s, then 30 s, then 60 s.
        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                2,
                1f
        ));

        // Volley delivers the listeners on the main thread, which lets them update views directly.
        requestQueue.add(request);
    }

    /**
     * The URL is handed to another app through ACTION_VIEW, not to the WebView, and the loading
     * screen ends. When no app can handle it, startActivity throws, and the catch turns that into
     * the status line and a toast.
     */
    private void openFacebookProducer(String facebookProducerUrl) {
        // This path shows only a toast and leaves the loading indicator as it was.
        if (facebookProducerUrl == null || facebookProducerUrl.trim().isEmpty()) {
            Toast.makeText(this, "Facebook Live URL is empty", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(facebookProducerUrl.trim())
            );

            // Loading is hidden here only when startActivity returns normally; a throw skips to
            // the catch.
            startActivity(intent);
            hideLoading();
            setStatus("");

        } catch (Exception e) {
            hideLoading();
            setStatus("No browser is available to open Facebook");
            Toast.makeText(
                    this,
                    "No browser is available to open Facebook",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Enables scripts, DOM and database storage, autoplay, pop-up windows, and file and content
     * access. It also fixes the user agent and hooks navigation, progress and errors to the shared
     * loading and status UI.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupFacebookWebView() {
        WebSettings settings = facebookWebView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        // Lets media start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);

        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        // Replaces the WebView's default user agent with this fixed mobile Chrome string.
        settings.setUserAgentString(
                "Mozilla/5.0 (Linux; Android 13; Mobile) "
                        + "AppleWebKit/537.36 "
                        + "(KHTML, like Gecko) "
                        + "Chrome/131.0.0.0 Mobile Safari/537.36"
        );

        // Lets an https page load some http content instead of blocking all of it.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        facebookWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        facebookWebView.setBackgroundColor(Color.BLACK);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies must be enabled on each WebView; setAcceptCookie alone does not
        // cover them.
        cookieManager.setAcceptThirdPartyCookies(facebookWebView, true);

        facebookWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view,
                    String url
            ) {
                // Returning true cancels the navigation, so a blank URL loads nothing.
                if (url == null || url.trim().isEmpty()) {
                    return true;
                }

                String lowerUrl = url.toLowerCase();

                // Web URLs are loaded into this same WebView. Returning true drops the original
                // navigation so the page is not loaded twice.
                if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                }

                // App and store schemes are not opened; every non-web URL is blocked
                if (lowerUrl.startsWith("fb://")
                        || lowerUrl.startsWith("fbauth2://")
                        || lowerUrl.startsWith("fb-messenger://")
                        || lowerUrl.startsWith("intent://")
                        || lowerUrl.startsWith("market://")) {
                    return true;
                }

                return true;
            }

            @Override
            public void onPageStarted(
                    WebView view,
                    String url,
                    Bitmap favicon
            ) {
                super.onPageStarted(view, url, favicon);

                // Every page start, including redirects, shows loading again and resets the status
                // text.
                showLoading();
                setStatus("Opening Facebook Live...");
                Log.d("FACEBOOK_WEBVIEW", "Page started: " + url);
            }

            @Override
            public void onPageFinished(
                    WebView view,
                    String url
            ) {
                super.onPageFinished(view, url);

                hideLoading();
                // An empty string hides the status line through setStatus.
                setStatus("");
                Log.d("FACEBOOK_WEBVIEW", "Page finished: " + url);
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error
            ) {
                super.onReceivedError(view, request, error);

                // Only main-frame failures are reported; a failing image or script does not
                // replace the status or show a toast.
                if (request.isForMainFrame()) {
                    hideLoading();

                    String message = "Unable to load Facebook page";

                    // Falls back to the default text when the description is null or empty.
                    if (error != null
                            && error.getDescription() != null
                            && error.getDescription().length() > 0) {
                        message = error.getDescription().toString();
                    }

                    setStatus(message);
                    Toast.makeText(
                            FacebookStreamingActivity.this,
                            message,
                            Toast.LENGTH_LONG
                    ).show();

                    Log.e("FACEBOOK_WEBVIEW", message);
                }
            }
        });

        facebookWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(
                    WebView view,
                    int newProgress
            ) {
                super.onProgressChanged(view, newProgress);

                // Hides the spinner at 90 percent, which can be earlier than onPageFinished, while
                // the status text stays until the page finishes.
                if (newProgress >= 90) {
                    hideLoading();
                }
            }
        });
    }

    /**
     * Null or blank text hides the status line instead of showing an empty one. The null check
     * makes calls that come before the views are found do nothing.
     */
    private void setStatus(String message) {
        if (txtStatus == null) {
            return;
        }

        if (message != null && !message.trim().isEmpty()) {
            txtStatus.setText(message);
            txtStatus.setVisibility(TextView.VISIBLE);
        } else {
            txtStatus.setVisibility(TextView.GONE);
        }
    }

    private void showLoading() {
        if (progressLoading != null) {
            progressLoading.setVisibility(ProgressBar.VISIBLE);
        }

        if (txtLoading != null) {
            txtLoading.setVisibility(TextView.VISIBLE);
        }
    }

    private void hideLoading() {
        if (progressLoading != null) {
            progressLoading.setVisibility(ProgressBar.GONE);
        }

        if (txtLoading != null) {
            txtLoading.setVisibility(TextView.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history and leaves the activity only when there is no
        // page to go back to.
        if (facebookWebView != null && facebookWebView.canGoBack()) {
            facebookWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            // The predicate matches every request, and cancelled Volley requests do not deliver,
            // so no callback reaches views after destruction.
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }

        if (facebookWebView != null) {
            facebookWebView.stopLoading();
            // Loading about:blank stops the current page's content before the history is cleared
            // and the WebView is destroyed.
            facebookWebView.loadUrl("about:blank");

            facebookWebView.clearHistory();
            facebookWebView.removeAllViews();
            facebookWebView.destroy();
        }

        // super.onDestroy runs last, after the queue and the WebView are released.
        super.onDestroy();
    }
}
