/*
 * Holds one video as parsed from the feed. id, filename, duration and the two times are fixed at
 * construction. The three flags change through setters, from row switches and from server update
 * replies.
 */
package com.example.pstvcm;

public class FeedItems {
    private String id;
    private String filename;
    private boolean checked;
    private boolean liveShow;
    private boolean sponsor;
    private String duration;
    private String startTime;
    private String endTime;

    public FeedItems(String id, String filename, boolean checked, boolean liveShow, boolean sponsor, String duration, String startTime, String endTime) {
        this.id = id;
        this.filename = filename;
        this.checked = checked;
        this.liveShow = liveShow;
        this.sponsor = sponsor;
        this.duration = duration;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getId() { return id; }
    public String getFilename() { return filename; }
    public boolean isChecked() { return checked; }
    public boolean isLiveShow() { return liveShow; }
    public boolean isSponsor() { return sponsor; }
    public String getStartTime() { return startTime; }
    public String getEndTime() { return endTime; }

    /**
     * These setters only change the field. The adapter must redraw before the new value shows in a
     * row.
     */
    public void setChecked(boolean checked) { this.checked = checked; }
    public void setLiveShow(boolean liveShow) { this.liveShow = liveShow; }
    public void setSponsor(boolean sponsor) { this.sponsor = sponsor; }
}
