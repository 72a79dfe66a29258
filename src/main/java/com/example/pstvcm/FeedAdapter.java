/*
 * Binds the video rows and passes user actions to a FeedListener. originalItems holds the full
 * list given to setItems, and items holds the subset currently shown. filter rebuilds items from
 * originalItems, and setItems resets both lists. Each bind fills the texts, detaches and
 * re-attaches the three switch listeners, and sets the delete button. A switch change updates the
 * FeedItems object before calling the listener, and a delete runs only after a confirmation
 * dialog.
 */
package com.example.pstvcm;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter
        extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {

    private static final String TAG =
            "PSTV_ADAPTER";

    private final Context context;

    private final FeedListener listener;

    /**
     * The rows on screen. RecyclerView positions index into this list.
     */
    private final ArrayList<FeedItems> items =
            new ArrayList<>();

    /**
     * The full list that filter searches. Only the constructor and setItems change it.
     */
    private final ArrayList<FeedItems> originalItems =
            new ArrayList<>();

    /**
     * onStatusChanged receives type "x" from the checked switch and "sponsor" from the sponsor
     * switch. Live Show has its own callback, which gets only the new state.
     */
    public interface FeedListener {

        void onStatusChanged(
                FeedItems item,
                String type,
                boolean state
        );

        void onLiveShowChanged(
                FeedItems item,
                boolean state
        );

        void onDelete(
                FeedItems item
        );
    }

    /**
     * Copies the list's contents, so later changes to the caller's list are not seen until
     * setItems. Unlike setItems, this copies null entries as they are.
     */
    public FeedAdapter(
            Context context,
            ArrayList<FeedItems> list,
            FeedListener listener
    ) {

        this.context = context;
        this.listener = listener;

        if (list != null) {

            items.addAll(list);
            originalItems.addAll(list);
        }

        Log.d(
                TAG,
                "Adapter created. Items = " + items.size()
        );
    }

    /**
     * Null entries are dropped. Both lists get the same contents, so every item shows until filter
     * runs again.
     */
    public void setItems(List<FeedItems> list) {

        items.clear();
        originalItems.clear();

        if (list != null) {

            for (FeedItems item : list) {

                if (item != null) {

                    items.add(item);
                    originalItems.add(item);
                }
            }
        }

        Log.d(
                TAG,
                "setItems() received = " + items.size()
        );

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType
    ) {

        View view = LayoutInflater.from(
                        parent.getContext()
                )
                .inflate(
                        R.layout.item_feeds,
                        parent,
                        false
                );

        Log.d(
                TAG,
                "onCreateViewHolder()"
        );

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(
            @NonNull ViewHolder holder,
            int position
    ) {

        // Guards against a position outside items.
        if (position < 0 || position >= items.size()) {

            return;
        }

        FeedItems item = items.get(position);

        if (item == null) {

            return;
        }

        // --------------------------------------------------
        // TOP
        // --------------------------------------------------

        if (holder.txtVideoId != null) {

            // A blank or missing id is shown as "#0".
            String id =
                    safe(item.getId());

            if (id.isEmpty()) {

                id = "0";
            }

            holder.txtVideoId.setText(
                    "#" + id
            );
        }

        // Each view is null-checked because findViewById returns null when the row layout lacks
        // that id.
        if (holder.txtFilename != null) {

            String filename =
                    safe(item.getFilename());

            if (filename.isEmpty()) {

                filename =
                        "Unnamed video";
            }

            holder.txtFilename.setText(
                    filename
            );
        }

        if (holder.txtFileStatus != null) {

            holder.txtFileStatus.setText(
                    item.isChecked()
                            ? "Checked"
                            : "Ready"
            );
        }

        // --------------------------------------------------
        // CLEAR LISTENERS FIRST
        // --------------------------------------------------

        if (holder.switchChecked != null) {

            // Listeners are cleared before setChecked. A recycled holder still carries the
            // previous item's listener, and setChecked would fire it and report a change for the
            // wrong video.
            holder.switchChecked.setOnCheckedChangeListener(
                    null
            );
        }

        if (holder.switchLive != null) {

            holder.switchLive.setOnCheckedChangeListener(
                    null
            );
        }

        if (holder.switchSponsor != null) {

            holder.switchSponsor.setOnCheckedChangeListener(
                    null
            );
        }

        // --------------------------------------------------
        // CHECKED
        // --------------------------------------------------

        if (holder.switchChecked != null) {

            holder.switchChecked.setChecked(
                    item.isChecked()
            );

            // A user change updates the item and the status text locally, then reports type "x",
            // which the activity posts as the checked column.
            holder.switchChecked.setOnCheckedChangeListener(
                    (
                            buttonView,
                            isChecked
                    ) -> {

                        item.setChecked(
                                isChecked
                        );

                        if (holder.txtFileStatus != null) {

                            holder.txtFileStatus.setText(
                                    isChecked
                                            ? "Checked"
                                            : "Ready"
                            );
                        }

                        if (listener != null) {

                            listener.onStatusChanged(
                                    item,
                                    "x",
                                    isChecked
                            );
                        }
                    }
            );
        }

        // --------------------------------------------------
        // LIVE SHOW
        // --------------------------------------------------

        if (holder.switchLive != null) {

            holder.switchLive.setChecked(
                    item.isLiveShow()
            );

            holder.switchLive.setOnCheckedChangeListener(
                    (
                            buttonView,
                            isChecked
                    ) -> {

                        // The flag is set before the callback, so the row keeps the new state even
                        // when the host sends nothing.
                        item.setLiveShow(
                                isChecked
                        );

                        if (listener != null) {

                            listener.onLiveShowChanged(
                                    item,
                                    isChecked
                            );
                        }
                    }
            );
        }

        // --------------------------------------------------
        // SPONSOR
        // --------------------------------------------------

        if (holder.switchSponsor != null) {

            holder.switchSponsor.setChecked(
                    item.isSponsor()
            );

            holder.switchSponsor.setOnCheckedChangeListener(
                    (
                            buttonView,
                            isChecked
                    ) -> {

                        // Set locally first, then reported as type "sponsor" for the server
                        // update.
                        item.setSponsor(
                                isChecked
                        );

                        if (listener != null) {

                            listener.onStatusChanged(
                                    item,
                                    "sponsor",
                                    isChecked
                            );
                        }
                    }
            );
        }

        // --------------------------------------------------
        // LIVE SCHEDULE
        // --------------------------------------------------

        if (holder.txtLiveSchedule != null) {

            // For example start "10:00" and end "11:00" show "10:00 → 11:00". Only a start time
            // shows just that time. Only an end time, or no times, shows "Not scheduled".
            String start =
                    safe(item.getStartTime());

            String end =
                    safe(item.getEndTime());

            if (!start.isEmpty() &&
                    !end.isEmpty()) {

                holder.txtLiveSchedule.setText(
                        start + " → " + end
                );

            } else if (!start.isEmpty()) {

                holder.txtLiveSchedule.setText(
                        start
                );

            } else {

                holder.txtLiveSchedule.setText(
                        "Not scheduled"
                );
            }
        }

        // --------------------------------------------------
        // DELETE
        // --------------------------------------------------

        if (holder.btnDelete != null) {

            // Set again on each bind so the click acts on the item now in this row. onDelete runs
            // only from the Delete button, and Cancel just closes the dialog.
            holder.btnDelete.setOnClickListener(
                    v -> {

                        String filename =
                                safe(item.getFilename());

                        if (filename.isEmpty()) {

                            filename =
                                    "this video";
                        }

                        new AlertDialog.Builder(
                                context
                        )
                                .setTitle(
                                        "Remove File"
                                )
                                .setMessage(
                                        "Are you sure you want to permanently remove:"
                                                + "\n\n"
                                                + filename
                                )
                                .setNegativeButton(
                                        "Cancel",
                                        null
                                )
                                .setPositiveButton(
                                        "Delete",
                                        (
                                                dialog,
                                                which
                                        ) -> {

                                            if (listener != null) {

                                                listener.onDelete(
                                                        item
                                                );
                                            }
                                        }
                                )
                                .show();
                    }
            );
        }
    }

    @Override
    public int getItemCount() {

        // Counts only the shown rows, so the list shrinks while a filter is active.
        int count =
                items.size();

        Log.d(
                TAG,
                "getItemCount() = " + count
        );

        return count;
    }

    public void filter(String text) {

        String query;

        if (text == null) {

            query = "";

        } else {

            // Matching is a case-insensitive substring test on filename or id. For example " EP"
            // becomes "ep", which matches "Episode2.mp4" but not id "12". A null or blank query
            // restores every item.
            query =
                    text.toLowerCase()
                            .trim();
        }

        items.clear();

        if (query.isEmpty()) {

            items.addAll(originalItems);

        } else {

            for (FeedItems item : originalItems) {

                if (item == null) {

                    continue;
                }

                String filename =
                        safe(item.getFilename())
                                .toLowerCase();

                String id =
                        safe(item.getId())
                                .toLowerCase();

                if (filename.contains(query) ||
                        id.contains(query)) {

                    items.add(item);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Used wherever text is shown or compared, so a null field behaves like empty text.
     */
    private String safe(String value) {

        if (value == null) {

            return "";
        }

        return value.trim();
    }

    /**
     * Holds the row's views, looked up once when the row is inflated, so later binds reuse them.
     */
    public static class ViewHolder
            extends RecyclerView.ViewHolder {

        TextView txtVideoId;
        TextView txtFilename;
        TextView txtFileStatus;
        TextView txtLiveSchedule;

        SwitchCompat switchChecked;
        SwitchCompat switchLive;
        SwitchCompat switchSponsor;

        Button btnDelete;

        public ViewHolder(
                @NonNull View itemView
        ) {

            super(itemView);

            txtVideoId =
                    itemView.findViewById(
                            R.id.txtVideoId
                    );

            txtFilename =
                    itemView.findViewById(
                            R.id.txtFilename
                    );

            txtFileStatus =
                    itemView.findViewById(
                            R.id.txtFileStatus
                    );

            txtLiveSchedule =
                    itemView.findViewById(
                            R.id.txtLiveSchedule
                    );

            switchChecked =
                    itemView.findViewById(
                            R.id.switchChecked
                    );

            switchLive =
                    itemView.findViewById(
                            R.id.switchLive
                    );

            switchSponsor =
                    itemView.findViewById(
                            R.id.switchSponsor
                    );

            btnDelete =
                    itemView.findViewById(
                            R.id.btnDelete
                    );
        }
    }
}
