package com.example.pstvcm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Comment rows (name, text, date), newest at the top. It holds the owner's list by reference.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<CommentModel> comments;

    public CommentAdapter(Context context, ArrayList<CommentModel> comments) {
        this.context = context;
        this.comments = comments;
    }

    /** Puts a new comment at the top. */
    public void addComment(CommentModel comment) {
        comments.add(0, comment);
        notifyItemInserted(0);
    }

    /**
     * Shows the given comments. The owners pass the list this adapter already holds, refilled, so
     * the copy is taken before the own list is cleared.
     */
    public void updateComments(List<CommentModel> newComments) {
        ArrayList<CommentModel> copy = new ArrayList<>(newComments);
        comments.clear();
        comments.addAll(copy);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_comment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CommentModel comment = comments.get(position);
        holder.txtName.setText(comment.getName());
        holder.txtComment.setText(comment.getMessage());
        holder.txtDate.setText(comment.getDate());
    }

    @Override
    public int getItemCount() {
        return comments == null ? 0 : comments.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtName;
        TextView txtComment;
        TextView txtDate;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txtName);
            txtComment = itemView.findViewById(R.id.txtComment);
            txtDate = itemView.findViewById(R.id.txtDate);
        }
    }
}
