/*
 * Adapts a list of JSON video records into RecyclerView rows and reads each record from that list
 * at bind time. The list is kept by reference, so the owner must notify the adapter after changing
 * it.
 */
package com.example.pstvcm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.util.List;

/**
 * Rows of video records (title, channel and description). A tap hands the row's JSONObject
 * to the listener.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.ViewHolder> {

    public interface OnVideoClickListener {
        void onVideoClick(JSONObject video);
    }

    /**
     * Held by reference, not copied. Null is allowed and counts as no rows.
     */
    private final List<JSONObject> videos;
    /**
     * May be null, and then taps are ignored.
     */
    private final OnVideoClickListener listener;

    public VideoListAdapter(List<JSONObject> videos, OnVideoClickListener listener) {
        this.videos = videos;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_video_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        JSONObject video = videos.get(position);

        // The records name their title differently depending on the server call.
        String title = video.optString("title", "");
        // optString returns the default for a missing key, so an absent or empty title falls back
        // to name. A record with neither shows a blank title.
        if (title.isEmpty()) {
            title = video.optString("name", "");
        }
        holder.txtVideoTitle.setText(title);
        holder.txtVideoChannel.setText(video.optString("channel_name", ""));
        holder.txtDescription.setText(video.optString("description", ""));

        // Set anew on each bind, so a recycled row reports the record it now shows.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onVideoClick(video);
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos == null ? 0 : videos.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtVideoTitle;
        TextView txtVideoChannel;
        TextView txtDescription;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtVideoTitle = itemView.findViewById(R.id.txtVideoTitle);
            txtVideoChannel = itemView.findViewById(R.id.txtVideoChannel);
            txtDescription = itemView.findViewById(R.id.txtDescription);
        }
    }
}
