// Stand-in for the video-engine SDK's nexEngine (a native renderer and encoder): holds the project, view,
// listener and play position it is given; it renders nothing, and encoding requests fail with CODEC_INIT.
package com.lanlaza.nexeditorsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class nexEngine {
    public interface OnCompletionListener {
        void onComplete(int result);
    }

    public enum nexErrorCode {
        NONE(0), CODEC_INIT(1), FILEREADER_CREATE_FAIL(2), TRANSCODING_USER_CANCEL(3);

        private final int value;

        nexErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** An export format the engine offers; the stand-in offers none. */
    public static class ExportProfile {
    }

    private static boolean loadListAsync;

    private final Context context;
    private nexProject project;
    private nexEngineView view;
    private nexEngineListener listener;
    private final Map<String, String> properties = new HashMap<>();
    private int currentTime;
    private boolean cacheSeekMode;

    public nexEngine(Context context) {
        this.context = context;
    }

    public static void setLoadListAsync(boolean async) {
        loadListAsync = async;
    }

    public static ExportProfile[] getExportProfile() {
        return new ExportProfile[0];
    }

    public void setProject(nexProject project) {
        this.project = project;
    }

    public nexProject getProject() {
        return project;
    }

    public void updateProject() {
    }

    public void setEventHandler(nexEngineListener listener) {
        this.listener = listener;
    }

    public void setView(nexEngineView view) {
        this.view = view;
    }

    public void updateScreenMode() {
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public void stop() {
    }

    public void stop(OnCompletionListener l) {
        l.onComplete(0);
    }

    /** No renderer: playback does not advance. */
    public void resume() {
    }

    public void seek(int ms) {
        currentTime = ms;
    }

    public void seekIDRorI(int ms) {
        currentTime = ms;
    }

    public int getCurrentPlayTimeTime() {
        return currentTime;
    }

    public boolean isCacheSeekMode() {
        return cacheSeekMode;
    }

    public void startCollectCache(int ms, OnCompletionListener l) {
        currentTime = ms;
        cacheSeekMode = true;
        l.onComplete(0);
    }

    public void stopCollectCache(int ms) {
        cacheSeekMode = false;
        currentTime = ms;
    }

    public void seekFromCache(int ms) {
        currentTime = ms;
    }

    public Bitmap getThumbnailCache(int ms, int rotateDegree) {
        return null;
    }

    public int export(String path, int width, int height, int bitrate, long maxFileSize, int a, int samplingRate) {
        return nexErrorCode.CODEC_INIT.getValue();
    }

    public int export(Uri out, int width, int height, int bitrate, long maxFileSize, int a, int samplingRate,
                      int profile, int level, int fps, int codec, int b) {
        return nexErrorCode.CODEC_INIT.getValue();
    }

    public int reverseStart(String srcPath, String dstPath, int width, int height, int bitrate, long maxFileSize,
                            int startTrimMs, int endTrimMs, int a) {
        return nexErrorCode.CODEC_INIT.getValue();
    }

    public void reverseStop() {
    }
}
