package com.example.pstvcm;

import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the search screens share: they load the home feed (play.php, the rows MainActivity shows)
 * and hand the user's choice back to the MainActivity below them.
 */
public abstract class FeedSearchActivity extends AppCompatActivity {

    protected final List<JSONObject> feed = new ArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Called on the UI thread once the feed's rows are in {@link #feed}. */
    protected abstract void onFeedLoaded();

    protected void loadFeed() {
        executor.execute(() -> {
            try {
                List<JSONObject> loaded = fetchRows("https://videohub.example/play.php");

                runOnUiThread(() -> {
                    feed.clear();
                    feed.addAll(loaded);
                    onFeedLoaded();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this,
                        "Network Error: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }

    /** GETs a JSON array of objects (on a background thread). */
    static List<JSONObject> fetchRows(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);

        StringBuilder response = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        }

        JSONArray rows = new JSONArray(response.toString());
        List<JSONObject> loaded = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            loaded.add(rows.getJSONObject(i));
        }
        return loaded;
    }

    /**
     * Returns to the MainActivity below this screen with the given extras (delivered to its
     * onNewIntent), keeping this screen's DEVICE_ID.
     */
    protected void showInFeed(Intent extras) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(extras);
        String deviceId = getIntent().getStringExtra("DEVICE_ID");
        if (deviceId != null) {
            intent.putExtra("DEVICE_ID", deviceId);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }
}
