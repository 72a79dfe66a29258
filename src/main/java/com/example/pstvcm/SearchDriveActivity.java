package com.example.pstvcm;

import org.json.JSONObject;

/**
 * The video search limited to the feed's Google Drive videos (the links MainActivity's
 * convertGoogleDriveUrl recognises).
 */
public class SearchDriveActivity extends SearchVideoActivity {

    @Override
    protected int layoutId() {
        return R.layout.activity_search_drive;
    }

    @Override
    protected boolean matches(JSONObject video, String query) {
        return video.optString("video_url", "").contains("://google.com")
                && super.matches(video, query);
    }
}
