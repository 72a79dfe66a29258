/*
 * Builds a list of the distinct categories found in the home feed and, on a tap, returns the
 * chosen category to MainActivity through showInFeed. onCreate sets up an inline adapter over
 * categories and starts loadFeed. onFeedLoaded, called on the UI thread, rebuilds categories from
 * feed and notifies the adapter.
 */
package com.example.pstvcm;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the categories of the feed's videos. A tap returns to MainActivity with CATEGORY, and
 * its feed becomes that category's videos (onApplyCategoryFilter).
 */
public class SearchCategoryVideoActivity extends FeedSearchActivity {

    /**
     * Distinct, trimmed, non-empty category names, in the order they first appear in the feed.
     */
    private final List<String> categories = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_category_video);

        ImageButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        RecyclerView categoryRecyclerView = findViewById(R.id.categoryRecyclerView);
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View row = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_category, parent, false);
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough.
                // The root of item_category must be a TextView for the cast below to work.
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                String category = categories.get(position);
                ((TextView) holder.itemView).setText(category);
                holder.itemView.setOnClickListener(v -> {
                    Intent extras = new Intent();
                    extras.putExtra("CATEGORY", category);
                    showInFeed(extras);
                });
            }

            @Override
            public int getItemCount() {
                return categories.size();
            }
        };
        categoryRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        categoryRecyclerView.setAdapter(adapter);

        loadFeed();
    }

    @Override
    protected void onFeedLoaded() {
        // The spinner is hidden only here. If loading fails, loadFeed shows a toast and the
        // spinner stays.
        findViewById(R.id.searchProgressBar).setVisibility(View.GONE);
        categories.clear();
        for (JSONObject video : feed) {
            String category = video.optString("category", "").trim();
            // Matching is exact after trimming, so " News " joins "News" but "news" is listed
            // separately. For example, News, " News ", "" and Sport give News and Sport.
            if (!category.isEmpty() && !categories.contains(category)) {
                categories.add(category);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
