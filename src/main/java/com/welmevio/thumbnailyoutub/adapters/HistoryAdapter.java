/*
 * Binds HistoryEntry rows, showing each one's thumbnail, video URL and time, and reports row taps
 * to a HistoryClickListener. The adapter keeps the caller's list itself rather than a copy. Any
 * change the caller makes to that list has to be followed by a notify call before the rows update.
 */
package com.welmevio.thumbnailyoutub.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.welmevio.thumbnailyoutub.R;
import com.welmevio.thumbnailyoutub.history.HistoryEntry;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
    private HistoryClickListener listener;
    private List<HistoryEntry> entries;

    public class HistoryViewHolder extends RecyclerView.ViewHolder{
        private ImageView thumbnailView;
        private TextView urlText, dateText;

        public HistoryViewHolder(View v){
            super(v);
            thumbnailView = v.findViewById(R.id.history_image);
            urlText = v.findViewById(R.id.history_video_url);
            dateText = v.findViewById(R.id.history_date);
        }
    }

    public interface HistoryClickListener{
        void onEntryClicked(HistoryEntry entry);
    }

    public HistoryAdapter(HistoryClickListener listener, List<HistoryEntry> entries){
        this.listener = listener;
        this.entries = entries;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType){return inflateHistoryHolder(parent, viewType);}

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position){bindHistoryItem(holder, position);}

    @Override
    public int getItemCount() {return entries.size();}

    public void bindHistoryItem(final HistoryViewHolder holder, final int rank){
        // The entry is captured per bind, so a tap reports the entry that was bound to that row
        // when it was last bound.
        final HistoryEntry entry = entries.get(rank);
        // Picasso loads the stored thumbnail URL each time the row is bound, not just once.
        Picasso.with(holder.thumbnailView.getContext())
                .load(entry.getThumbnailUrl())
                .into(holder.thumbnailView);

        holder.urlText.setText(entry.getVideoUrl());
        Date date = new Date(entry.getTimestamp());
        // Formats the millisecond timestamp in the default date-time style, using the device's
        // locale and time zone.
        holder.dateText.setText(DateFormat.getDateTimeInstance().format(date));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEntryClicked(entry);
            }
        });
    }

    public HistoryViewHolder inflateHistoryHolder(ViewGroup v, int p){
        View viewToHold = LayoutInflater
                .from(v.getContext())
                .inflate(R.layout.history_item, v, false);
        return new HistoryViewHolder(viewToHold);
    }
}
