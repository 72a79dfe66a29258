/*
 * Filters the loaded feed by the text in the search box and lists the matches with
 * VideoListAdapter. A tap hands the video's id to MainActivity through showInFeed. The filter runs
 * on every text change and once more when the feed arrives, both on the UI thread, and refills the
 * results list the adapter holds. Subclasses change the layout with layoutId and narrow the test
 * with matches, as SearchDriveActivity does.
 */
package com.example.pstvcm;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Search over the feed's videos: the typed words are looked for in each video's description and
 * channel name. A tap shows that video in MainActivity (IS_FROM_SEARCH, TARGET_VIDEO_ID).
 */
public class SearchVideoActivity extends FeedSearchActivity {

    private final List<JSONObject> results = new ArrayList<>();
    private VideoListAdapter adapter;
    private EditText edtSearch;
    private ProgressBar searchProgressBar;
    private TextView txtEmpty;

    /**
     * Any layout returned must hold the views onCreate looks up: edtSearch, searchProgressBar,
     * txtEmpty, btnBack and searchRecyclerView.
     */
    protected int layoutId() {
        return R.layout.activity_search_video;
    }

    /** Whether a video is offered for the (lower-case, trimmed) query. */
    protected boolean matches(JSONObject video, String query) {
        // An empty query matches every video, since contains("") is true, so the whole feed shows
        // before anything is typed.
        return video.optString("description", "").toLowerCase(Locale.ROOT).contains(query)
                || video.optString("channel_name", "").toLowerCase(Locale.ROOT).contains(query);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId());

        edtSearch = findViewById(R.id.edtSearch);
        searchProgressBar = findViewById(R.id.searchProgressBar);
        txtEmpty = findViewById(R.id.txtEmpty);
        ImageButton btnBack = findViewById(R.id.btnBack);
        RecyclerView searchRecyclerView = findViewById(R.id.searchRecyclerView);

        btnBack.setOnClickListener(v -> finish());

        adapter = new VideoListAdapter(results, video -> {
            Intent extras = new Intent();
            extras.putExtra("IS_FROM_SEARCH", true);
            // A video without an id sends an empty TARGET_VIDEO_ID.
            extras.putExtra("TARGET_VIDEO_ID", video.optString("id", ""));
            showInFeed(extras);
        });
        searchRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        searchRecyclerView.setAdapter(adapter);

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showMatches();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        loadFeed();
    }

    @Override
    protected void onFeedLoaded() {
        searchProgressBar.setVisibility(View.GONE);
        showMatches();
    }

    private void showMatches() {
        // Lower-cased with Locale.ROOT, as matches does with the fields, so "TV" finds "tv news".
        String query = edtSearch.getText().toString().trim().toLowerCase(Locale.ROOT);
        results.clear();
        for (JSONObject video : feed) {
            if (matches(video, query)) {
                results.add(video);
            }
        }
        adapter.notifyDataSetChanged();
        // While the feed is still loading, the spinner is visible and the empty text stays hidden,
        // so typing early never shows an empty result as final.
        txtEmpty.setVisibility(results.isEmpty() && searchProgressBar.getVisibility() == View.GONE
                ? View.VISIBLE : View.GONE);
    }
}
