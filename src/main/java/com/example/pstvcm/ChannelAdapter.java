/*
 * Binds a list of ChannelModel rows to item_channel views, showing each channel's name and logo,
 * and passes a tapped row's channel to the listener. The adapter works on the very list it was
 * given, so later changes must go through updateList for the view to be notified.
 */
package com.example.pstvcm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Rows of TV channels (logo and name). A tap hands the row's ChannelModel to the listener.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {

    public interface OnChannelClickListener {
        void onChannelClick(ChannelModel channel);
    }

    /**
     * The caller's list, held by reference and refilled in place by updateList.
     */
    private final ArrayList<ChannelModel> channels;
    private final OnChannelClickListener listener;

    public ChannelAdapter(ArrayList<ChannelModel> channels, OnChannelClickListener listener) {
        this.channels = channels;
        this.listener = listener;
    }

    /**
     * Shows the given channels. The callers may pass the list this adapter holds, so the copy
     * is taken before the own list is cleared.
     */
    public void updateList(ArrayList<ChannelModel> newChannels) {
        ArrayList<ChannelModel> copy = new ArrayList<>(newChannels);
        channels.clear();
        channels.addAll(copy);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_channel, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChannelModel channel = channels.get(position);

        holder.txtChannelName.setText(channel.getName());

        String image = channel.getImage();
        // Only values that start with "http" go to Glide. Null, empty or other values show the pm
        // drawable directly, and Glide also shows pm while loading and on failure.
        if (image != null && image.startsWith("http")) {
            Glide.with(holder.imgChannel.getContext())
                    .load(image)
                    .placeholder(R.drawable.pm)
                    .error(R.drawable.pm)
                    .into(holder.imgChannel);
        } else {
            holder.imgChannel.setImageResource(R.drawable.pm);
        }

        // The listener is set again on every bind because rows are recycled. The lambda captures
        // the channel of this position.
        holder.itemView.setOnClickListener(v -> {
            // With a null listener, taps do nothing.
            if (listener != null) {
                listener.onChannelClick(channel);
            }
        });
    }

    @Override
    public int getItemCount() {
        return channels == null ? 0 : channels.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imgChannel;
        TextView txtChannelName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imgChannel = itemView.findViewById(R.id.imgChannel);
            txtChannelName = itemView.findViewById(R.id.txtChannelName);
        }
    }
}
