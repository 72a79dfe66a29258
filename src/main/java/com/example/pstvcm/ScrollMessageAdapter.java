/*
 * Binds the screen's message list to rows of item_scroll_message, showing each message's number,
 * sender, text, date, channel and status. The adapter reads the very list the activity refills, so
 * it shows new data once the activity calls notifyDataSetChanged. A row's delete button hands its
 * item to the MessageDeleteListener, which the activity implements with its confirm-and-delete
 * flow.
 */
package com.example.pstvcm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ScrollMessageAdapter extends RecyclerView.Adapter<ScrollMessageAdapter.ViewHolder> {

    public interface MessageDeleteListener {
        void onDeleteMessage(ScrollMessageItem item);
    }

    /**
     * The caller's list, not a copy; changes made to it become visible only after the owner
     * notifies the adapter.
     */
    private final ArrayList<ScrollMessageItem> messages;
    private final MessageDeleteListener deleteListener;

    public ScrollMessageAdapter(ArrayList<ScrollMessageItem> messages,
                                MessageDeleteListener deleteListener) {
        this.messages = messages;
        this.deleteListener = deleteListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_scroll_message, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A position outside the list leaves the holder as it was, without throwing.
        if (position < 0 || position >= messages.size()) {
            return;
        }

        ScrollMessageItem item = messages.get(position);

        if (item == null) {
            return;
        }

        // Each view is null-checked, so a row layout that lacks one of these IDs still binds its
        // other fields.
        if (holder.txtNumber != null) {
            String id = item.getId();

            if (id == null) {
                id = "";
            }

            // The server ID is shown with a "#" prefix; an item with ID "7" shows "#7".
            holder.txtNumber.setText("#" + id);
        }

        if (holder.txtCompany != null) {
            String company = item.getCompany();

            if (company == null) {
                company = "";
            }

            holder.txtCompany.setText(company);
        }

        if (holder.txtMessage != null) {
            String message = item.getMessage();

            if (message == null) {
                message = "";
            }

            holder.txtMessage.setText(message);
        }

        if (holder.txtDate != null) {
            String createdAt = item.getCreatedAt();

            if (createdAt == null) {
                createdAt = "";
            }

            holder.txtDate.setText(createdAt);
        }

        if (holder.txtChannel != null) {
            String tvChannel = item.getTvChannel();

            if (tvChannel == null) {
                tvChannel = "";
            }

            holder.txtChannel.setText(
                    "TV Channel: " + tvChannel
            );
        }

        if (holder.txtStatus != null) {
            // Only status 1 counts as active; every other value, including the default 0, shows
            // INACTIVE, each with its own ARGB text color.
            if (item.getStatus() == 1) {
                holder.txtStatus.setText("ACTIVE");
                holder.txtStatus.setTextColor(0xFF20C878);
            } else {
                holder.txtStatus.setText("INACTIVE");
                holder.txtStatus.setTextColor(0xFFFF6670);
            }
        }

        if (holder.btnDeleteMessage != null) {
            // The listener is set again on every bind because holders are recycled; the lambda
            // captures the item bound at that time, so a tap deletes the row currently shown.
            holder.btnDeleteMessage.setOnClickListener(v -> {
                if (deleteListener != null) {
                    deleteListener.onDeleteMessage(item);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null list.
        return messages == null ? 0 : messages.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtNumber;
        TextView txtCompany;
        TextView txtMessage;
        TextView txtDate;
        TextView txtStatus;
        TextView txtChannel;
        Button btnDeleteMessage;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            txtNumber =
                    itemView.findViewById(R.id.txtMessageNumber);

            txtCompany =
                    itemView.findViewById(R.id.txtMessageCompany);

            txtMessage =
                    itemView.findViewById(R.id.txtMessage);

            txtDate =
                    itemView.findViewById(R.id.txtMessageDate);

            txtStatus =
                    itemView.findViewById(R.id.txtMessageStatus);

            txtChannel =
                    itemView.findViewById(R.id.txtMessageChannel);

            btnDeleteMessage =
                    itemView.findViewById(R.id.btnDeleteMessage);
        }
    }
}
