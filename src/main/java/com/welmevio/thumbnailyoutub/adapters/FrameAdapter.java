/*
 * Shows exactly three frame previews for the video set through setVideoId, whatever that id is.
 * Each item's URL comes from the frame_url format, filled with the id and the item's 1-based
 * number. Picasso loads the image into the card, and the card's taps and buttons are passed on to
 * the hosting activity through FrameActionListener. Save and share use the bitmap already on
 * screen, while a tap on the image sends the URL so it can be downloaded.
 */
package com.welmevio.thumbnailyoutub.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.welmevio.thumbnailyoutub.R;

public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.FrameViewHolder>{

    private FrameActionListener listener;
    /**
     * frameUrl is only a scratch value for the item currently being bound; videoId is shared by
     * all three items.
     */
    private String videoId, frameUrl;

    public class FrameViewHolder extends RecyclerView.ViewHolder{
        private CardView cardView;
        private ProgressBar progressBar;
        private ImageView frameImage;
        private Button saveButton, shareButton;

        public FrameViewHolder(View v){
            super(v);
            cardView = v.findViewById(R.id.cv_with_frame);
            progressBar = v.findViewById(R.id.pb_frame_loading);
            frameImage = v.findViewById(R.id.iv_frame);
            saveButton = v.findViewById(R.id.btn_frame_save);
            shareButton = v.findViewById(R.id.btn_frame_share);
        }
    }

    public interface FrameActionListener{
        void downloadFrame(String url, String name);
        void saveFrame(String path, Bitmap bitmap);
        void shareFrame(String path, Bitmap bitmap);
    }

    public FrameAdapter(Activity activity){
        // The hosting activity must implement FrameActionListener, or this cast throws
        // ClassCastException.
        listener = (FrameActionListener) activity;
    }

    @Override
    public FrameViewHolder onCreateViewHolder(ViewGroup parent, int viewType){return inflateFrameHolder(parent, viewType);}

    @Override
    public void onBindViewHolder(FrameViewHolder holder, int position){bindFrame(holder, position);}

    @Override
    public int getItemCount(){return 3;}

    public void bindFrame(final FrameViewHolder holder, final int rank){
        final Context context = holder.frameImage.getContext();
        // rank is 0-based and frame numbers are 1-based. For example, rank 2 of videoId "abc"
        // uses frame 3 and the file name "abc_3.jpeg".
        frameUrl = context.getString(R.string.frame_url, videoId, rank + 1);
        // the field is overwritten by every bound item, so each item keeps its own url
        final String holderFrameUrl = frameUrl;

        Picasso.with(context)
                .load(frameUrl)
                .into(holder.frameImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Card and spinner visibility change only here; onError() leaves both as they
                        // are.
                        holder.cardView.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onError() {

                    }
                });
        holder.frameImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file name matches the one used by save and share, for example "abc_2.jpeg"
                // for rank 1.
                listener.downloadFrame(holderFrameUrl, videoId + "_" + (rank + 1) + ".jpeg");
            }
        });
        holder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the bitmap the ImageView is currently showing instead of fetching the
                // frame again.
                Bitmap image = ((BitmapDrawable)holder.frameImage.getDrawable()).getBitmap();
                listener.saveFrame(videoId + "_" + (rank + 1) + ".jpeg", image);
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap image = ((BitmapDrawable)holder.frameImage.getDrawable()).getBitmap();
                listener.shareFrame(videoId + "_" + (rank + 1) + ".jpeg", image);
            }
        });
    }

    public void setVideoId(String id){
        videoId = id;
        // Rebinding every item makes each one build its URL from the new id and start a new
        // Picasso load.
        notifyDataSetChanged();
    }

    public FrameViewHolder inflateFrameHolder(ViewGroup v, int p){
        View viewToHold = LayoutInflater
                .from(v.getContext())
                .inflate(R.layout.frame_item, v, false);
        return new FrameViewHolder(viewToHold);
    }
}
