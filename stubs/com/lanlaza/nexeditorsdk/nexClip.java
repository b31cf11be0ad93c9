// Stand-in for the video-engine SDK's nexClip: holds a clip's path and the settings the app gives it; reads no media.
package com.lanlaza.nexeditorsdk;

import android.graphics.Bitmap;

public class nexClip {
    static final int CLIP_TYPE_IMAGE = 1;
    static final int CLIP_TYPE_VIDEO = 4;

    public interface OnLoadVideoClipThumbnailListener {
        void onLoadThumbnailResult(int result);
    }

    private final String path;
    private final int clipType;
    private int totalTime;
    private int width;
    private int height;
    private int rotateInMeta;
    private int rotateDegree;
    private int fps;
    private int seekPointInterval;
    private int videoBitrate;
    private String videoCodecType;
    private int solidColor;
    private boolean audioOn = true;
    private int projectStartTime;
    private int projectEndTime;
    private final nexCrop crop = new nexCrop();
    private final nexVideoClipEdit videoClipEdit = new nexVideoClipEdit(this);
    private OnLoadVideoClipThumbnailListener thumbnailListener;

    public nexClip(String path) {
        this(path, CLIP_TYPE_VIDEO);
    }

    public nexClip(String path, boolean probe) {
        this(path, CLIP_TYPE_VIDEO);
    }

    private nexClip(String path, int clipType) {
        this.path = path;
        this.clipType = clipType;
    }

    public static nexClip getSupportedClip(String path) {
        return getSupportedClip(path, false);
    }

    /** Null for no path; the stand-in has no decoder to refuse anything else. */
    public static nexClip getSupportedClip(String path, boolean probe) {
        return path == null ? null : new nexClip(path, probe);
    }

    public static nexClip getSolidClip(int argb) {
        nexClip c = new nexClip(null, CLIP_TYPE_IMAGE);
        c.solidColor = argb;
        return c;
    }

    public void setImageClipDuration(int ms) {
        totalTime = ms;
    }

    public int getClipType() {
        return clipType;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDisplayWidth() {
        return rotateInMeta == 90 || rotateInMeta == 270 ? height : width;
    }

    public int getDisplayHeight() {
        return rotateInMeta == 90 || rotateInMeta == 270 ? width : height;
    }

    public int getRotateInMeta() {
        return rotateInMeta;
    }

    public void setRotateDegree(int degree) {
        rotateDegree = degree;
    }

    public int getRotateDegree() {
        return rotateDegree;
    }

    public nexCrop getCrop() {
        return crop;
    }

    public void setAudioOnOff(boolean on) {
        audioOn = on;
    }

    public boolean getAudioOnOff() {
        return audioOn;
    }

    public nexVideoClipEdit getVideoClipEdit() {
        return videoClipEdit;
    }

    /** Holds the listener; the stand-in has no decoder to make thumbnails with. */
    public void loadVideoClipThumbnails(OnLoadVideoClipThumbnailListener listener) {
        thumbnailListener = listener;
    }

    public Bitmap getVideoClipTimeLineThumbnail(int rotateDegree, int clipTimeMs, boolean a, boolean b) {
        return null;
    }

    public int getFramesPerSecond() {
        return fps;
    }

    public int getSeekPointInterval() {
        return seekPointInterval;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public int getProjectStartTime() {
        return projectStartTime;
    }

    public int getProjectEndTime() {
        return projectEndTime;
    }

    void setProjectTime(int start, int end) {
        projectStartTime = start;
        projectEndTime = end;
    }

    public String getPath() {
        return path;
    }

    public String getVideoCodecType() {
        return videoCodecType;
    }
}
