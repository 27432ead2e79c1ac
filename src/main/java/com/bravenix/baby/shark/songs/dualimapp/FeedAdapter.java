/*
 * Binds rows of a video cursor into RecyclerView rows. swapCursor replaces the data and redraws
 * the list. Each ViewHolder keeps the video id of the row last bound to it, and its click handler
 * opens that video's watch page. The cursor must have video_id, title, pubdate and description
 * columns, because getColumnIndexOrThrow throws when one is missing.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * Lists the videos of a cursor (title, date, description); a tap opens the video's watch page.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {
    /**
     * Not owned here, so this class never closes it. While it is null the list is empty.
     */
    private Cursor cursor;

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView date;
        final TextView description;
        /**
         * Rewritten on every bind, so a recycled holder always opens the row currently shown.
         */
        String videoId;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            date = (TextView) itemView.findViewById(R.id.date);
            description = (TextView) itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Uri watch = Uri.parse("https://www.youtube.com/watch?v=" + videoId);
            // A plain VIEW intent, so any app that handles the link may open it.
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, watch));
        }
    }

    /** Shows the rows of newCursor (null shows none); the loader that made the old one closes it. */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        // Redraws every row, since nothing here tracks which rows changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The shared cursor is moved to the row being bound before any column is read.
        cursor.moveToPosition(position);
        holder.videoId = cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        String pubdate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
        // A null pubdate skips parsing. Text that does not match the stored layout parses to null.
        Date date = pubdate == null ? null : DateUtils.parseDate(pubdate);
        // A parsed date is shown in the device's default date style. Otherwise the raw text is
        // shown, and a null pubdate leaves the field empty.
        holder.date.setText(date != null ? DateFormat.getDateInstance().format(date) : pubdate);
        holder.description.setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
    }
}
