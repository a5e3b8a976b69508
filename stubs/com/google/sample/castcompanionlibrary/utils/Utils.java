/*
 * Stand-in for the Cast Companion Library's utils.Utils (CCL 1.x, not served by any registry),
 * part of the cast-device stand-in: only fromMediaInfo and toMediaInfo, which the app uses to pass
 * a video's MediaInfo in an Intent extra (GalleryFragment to VideoLocalPlayerActivity).
 */
package com.google.sample.castcompanionlibrary.utils;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Utils {

    /** Bundle key of the content id (the media url). */
    public static final String KEY_URL = "movie-urls";
    /** Bundle key of the content (mime) type. */
    public static final String KEY_CONTENT_TYPE = "content-type";
    /** Bundle key of the stream type, a MediaInfo.STREAM_TYPE_* value. */
    public static final String KEY_STREAM_TYPE = "stream-type";
    /** Bundle key of the image urls of the metadata. */
    public static final String KEY_IMAGES = "images";
    /** Bundle key of the custom data, as a JSON string. */
    public static final String KEY_CUSTOM_DATA = "custom-data";

    /**
     * Builds a Bundle from a MediaInfo: title, subtitle and studio under the MediaMetadata keys,
     * the rest under the KEY_* keys above. Returns null for null.
     */
    public static Bundle fromMediaInfo(MediaInfo info) {
        if (info == null) {
            return null;
        }

        Bundle wrapper = new Bundle();
        MediaMetadata md = info.getMetadata();
        if (md != null) {
            wrapper.putString(MediaMetadata.KEY_TITLE, md.getString(MediaMetadata.KEY_TITLE));
            wrapper.putString(MediaMetadata.KEY_SUBTITLE, md.getString(MediaMetadata.KEY_SUBTITLE));
            wrapper.putString(MediaMetadata.KEY_STUDIO, md.getString(MediaMetadata.KEY_STUDIO));
            if (md.hasImages()) {
                ArrayList<String> urls = new ArrayList<String>();
                for (WebImage img : md.getImages()) {
                    urls.add(img.getUrl().toString());
                }
                wrapper.putStringArrayList(KEY_IMAGES, urls);
            }
        }
        wrapper.putString(KEY_URL, info.getContentId());
        wrapper.putString(KEY_CONTENT_TYPE, info.getContentType());
        wrapper.putInt(KEY_STREAM_TYPE, info.getStreamType());
        JSONObject customData = info.getCustomData();
        if (customData != null) {
            wrapper.putString(KEY_CUSTOM_DATA, customData.toString());
        }
        return wrapper;
    }

    /**
     * Builds a MediaInfo from a Bundle made by fromMediaInfo. Returns null for null.
     */
    public static MediaInfo toMediaInfo(Bundle wrapper) {
        if (wrapper == null) {
            return null;
        }

        // The metadata gets MediaMetadata's default type, MEDIA_TYPE_GENERIC, where the library's
        // toMediaInfo builds it as MEDIA_TYPE_MOVIE.
        MediaMetadata metaData = new MediaMetadata();
        metaData.putString(MediaMetadata.KEY_TITLE, wrapper.getString(MediaMetadata.KEY_TITLE));
        metaData.putString(MediaMetadata.KEY_SUBTITLE,
                wrapper.getString(MediaMetadata.KEY_SUBTITLE));
        metaData.putString(MediaMetadata.KEY_STUDIO, wrapper.getString(MediaMetadata.KEY_STUDIO));
        ArrayList<String> images = wrapper.getStringArrayList(KEY_IMAGES);
        if (images != null) {
            for (String url : images) {
                metaData.addImage(new WebImage(Uri.parse(url)));
            }
        }

        JSONObject customData = null;
        String customDataStr = wrapper.getString(KEY_CUSTOM_DATA);
        if (customDataStr != null) {
            try {
                customData = new JSONObject(customDataStr);
            } catch (JSONException e) {
                customData = null;
            }
        }

        return new MediaInfo.Builder(wrapper.getString(KEY_URL))
                .setStreamType(wrapper.getInt(KEY_STREAM_TYPE))
                .setContentType(wrapper.getString(KEY_CONTENT_TYPE))
                .setMetadata(metaData)
                .setCustomData(customData)
                .build();
    }
}
