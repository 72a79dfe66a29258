/*
 * Shows the ticker messages of all channels in a list, newest first. onCreate sets up an inline
 * adapter over the news field and calls loadNews. loadNews fetches the rows through
 * FeedSearchActivity.fetchRows on one background thread, sorts them, and posts them back to the UI
 * thread. The news list only changes on the UI thread, in the same step that notifies the adapter,
 * so the adapter never sees a count that differs from the list. onDestroy shuts the background
 * thread down.
 */
package com.example.pstvcm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The news the channels publish: every channel's ticker messages (scrollss.php without a
 * channel), newest first, each with its company and message.
 */
public class ActivityNewsFeed extends AppCompatActivity {

    /**
     * Rows as the server sends them. The adapter reads company, message and created_at from each
     * one, and shows "" for a missing key.
     */
    private final List<JSONObject> news = new ArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private RecyclerView.Adapter<NewsHolder> adapter;
    private View progressBar;
    private TextView txtEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_feed);

        progressBar = findViewById(R.id.progressBar);
        txtEmpty = findViewById(R.id.txtEmpty);
        ImageButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        RecyclerView newsRecycler = findViewById(R.id.newsRecycler);
        adapter = new RecyclerView.Adapter<NewsHolder>() {
            @NonNull
            @Override
            public NewsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new NewsHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_news, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull NewsHolder holder, int position) {
                JSONObject item = news.get(position);
                holder.txtCompany.setText(item.optString("company", ""));
                holder.txtMessage.setText(item.optString("message", ""));
                holder.txtDate.setText(item.optString("created_at", ""));
            }

            @Override
            public int getItemCount() {
                return news.size();
            }
        };
        newsRecycler.setLayoutManager(new LinearLayoutManager(this));
        newsRecycler.setAdapter(adapter);

        loadNews();
    }

    private void loadNews() {
        executor.execute(() -> {
            try {
                // A failed connection or a reply that is not a JSON array goes to the catch below.
                // A row without created_at compares as "", which is less than any date text, so
                // with b compared to a such rows end at the bottom.
                List<JSONObject> loaded = FeedSearchActivity.fetchRows(
                        "https://media-host.example/scrollss.php?tvchannel=");
                // created_at is "yyyy-MM-dd HH:mm:ss", so the text order is the time order.
                loaded.sort((a, b) -> b.optString("created_at", "")
                        .compareTo(a.optString("created_at", "")));

                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    news.clear();
                    news.addAll(loaded);
                    adapter.notifyDataSetChanged();
                    // An empty reply is not an error: the list stays empty and the empty text
                    // shows in its place.
                    txtEmpty.setVisibility(news.isEmpty() ? View.VISIBLE : View.GONE);
                });
            } catch (Exception e) {
                // On failure the spinner goes and a toast shows the cause. The empty text stays
                // hidden, and the list keeps what it held, which on a first load is nothing.
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "Unable to load news: " + e.getLocalizedMessage(),
                            Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a fetch that is still running, so the thread does not outlive the
        // screen.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Holds the three text views of one item_news row. They are looked up once, when the row is
     * created, not on each bind.
     */
    static class NewsHolder extends RecyclerView.ViewHolder {

        final TextView txtCompany;
        final TextView txtMessage;
        final TextView txtDate;

        NewsHolder(@NonNull View itemView) {
            super(itemView);
            txtCompany = itemView.findViewById(R.id.txtMessageCompany);
            txtMessage = itemView.findViewById(R.id.txtMessage);
            txtDate = itemView.findViewById(R.id.txtMessageDate);
        }
    }
}
