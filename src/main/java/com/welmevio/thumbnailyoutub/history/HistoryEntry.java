package com.welmevio.thumbnailyoutub.history;

/**
 * One looked-up video: when it was looked up (epoch milliseconds), the link that was entered and
 * the thumbnail URL that answered.
 */
public class HistoryEntry {

    private final long timestamp;
    private final String videoUrl, thumbnailUrl;

    public HistoryEntry(long timestamp, String videoUrl, String thumbnailUrl){
        this.timestamp = timestamp;
        this.videoUrl = videoUrl;
        this.thumbnailUrl = thumbnailUrl;
    }

    public long getTimestamp() {return timestamp;}

    public String getVideoUrl() {return videoUrl;}

    public String getThumbnailUrl() {return thumbnailUrl;}
}
