// Stand-in for the video-engine SDK's nexClip: reads a video's facts with MediaMetadataRetriever (a picture's size with BitmapFactory) and holds the app's settings.
package com.lanlaza.nexeditorsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class nexClip {
    static final int CLIP_TYPE_IMAGE = 1;
    static final int CLIP_TYPE_VIDEO = 4;

    public interface OnLoadVideoClipThumbnailListener {
        void onLoadThumbnailResult(int result);
    }

    /** Facts (width, height, duration ms) of the files the stand-in itself wrote, by path or Uri string. */
    private static final Map<String, int[]> written = new HashMap<>();

    /** Records a file the stand-in wrote, so that a later nexClip of it reads these facts back. */
    static void recordWritten(String pathOrUri, int width, int height, int durationMs) {
        synchronized (written) {
            written.put(pathOrUri, new int[]{width, height, durationMs});
        }
    }

    private final String path;
    private boolean readable;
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
    private boolean solid;
    private int brightness;
    private int contrast;
    private int saturation;
    private boolean audioOn = true;
    private int projectStartTime;
    private int projectEndTime;
    private final nexCrop crop = new nexCrop();
    private final nexVideoClipEdit videoClipEdit = new nexVideoClipEdit(this);
    /** Height of the timeline thumbnails, in pixels. */
    private static final int THUMBNAIL_HEIGHT = 160;

    public nexClip(String path) {
        this(path, CLIP_TYPE_VIDEO);
    }

    public nexClip(String path, boolean probe) {
        this(path, CLIP_TYPE_VIDEO);
    }

    private nexClip(String path, int clipType) {
        this.path = path;
        this.clipType = clipType;
        if (clipType == CLIP_TYPE_VIDEO && path != null) readFacts();
    }

    public static nexClip getSupportedClip(String path) {
        return getSupportedClip(path, false);
    }

    /**
     * A video clip for what reads as a video (a file the stand-in wrote always does), else an image
     * clip for what decodes as a picture; null for anything else.
     */
    public static nexClip getSupportedClip(String path, boolean probe) {
        nexClip c = new nexClip(path, probe);
        return c.readable ? c : imageClip(path);
    }

    /** An image clip of the picture's size, or null if the path holds no picture. */
    private static nexClip imageClip(String path) {
        if (path == null) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = isUri(path)
                ? nexApplicationConfig.getContext().getContentResolver().openInputStream(Uri.parse(path))
                : new FileInputStream(path)) {
            BitmapFactory.decodeStream(in, null, o);
        } catch (IOException | RuntimeException e) {
            return null;
        }
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        nexClip c = new nexClip(path, CLIP_TYPE_IMAGE);
        c.width = o.outWidth;
        c.height = o.outHeight;
        return c;
    }

    /**
     * Reads the facts of a video: those of a file the stand-in wrote come from its record (the rest
     * from the file, or plain defaults), other files' from MediaMetadataRetriever and the container's
     * video track; what can't be read stays 0.
     */
    private void readFacts() {
        int[] rec;
        synchronized (written) {
            rec = written.get(path);
        }
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            if (isUri(path)) r.setDataSource(nexApplicationConfig.getContext(), Uri.parse(path));
            else r.setDataSource(path);
            width = number(r, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            height = number(r, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            totalTime = number(r, MediaMetadataRetriever.METADATA_KEY_DURATION);
            rotateInMeta = number(r, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            videoBitrate = number(r, MediaMetadataRetriever.METADATA_KEY_BITRATE);
            int frames = number(r, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
            fps = frames > 0 && totalTime > 0 ? Math.round(frames * 1000f / totalTime) : 30;
            audioOn = !"no".equals(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
            readable = width > 0 && height > 0 && totalTime > 0;
            readVideoTrack();
        } catch (RuntimeException e) {
            fps = 30;
        } finally {
            release(r);
        }
        if (rec != null) {
            readable = true;
            width = rec[0];
            height = rec[1];
            totalTime = rec[2];
            if (videoCodecType == null) videoCodecType = "video/h264";
        }
    }

    /** The codec of the container's video track, and the longest gap between its sync samples. */
    private void readVideoTrack() {
        MediaExtractor ex = new MediaExtractor();
        try {
            if (isUri(path)) ex.setDataSource(nexApplicationConfig.getContext(), Uri.parse(path), null);
            else ex.setDataSource(path);
            for (int i = 0; i < ex.getTrackCount(); i++) {
                String mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime == null || !mime.startsWith("video/")) continue;
                videoCodecType = "video/avc".equals(mime) ? "video/h264" : mime;
                ex.selectTrack(i);
                long last = -1, gap = 0;
                for (long t = 0; ; t = last + 1) {
                    ex.seekTo(t, MediaExtractor.SEEK_TO_NEXT_SYNC);
                    long s = ex.getSampleTime();
                    if (s < 0 || s <= last) break;
                    gap = Math.max(gap, s - Math.max(last, 0));
                    last = s;
                }
                if (last >= 0) seekPointInterval = (int) (Math.max(gap, totalTime * 1000L - last) / 1000);
                break;
            }
        } catch (Exception e) {
            // no readable track: codec and seek points stay unknown
        } finally {
            ex.release();
        }
    }

    private static boolean isUri(String path) {
        return path.startsWith("content:") || path.startsWith("file:");
    }

    private static int number(MediaMetadataRetriever r, int key) {
        String v = r.extractMetadata(key);
        try {
            return v == null ? 0 : (int) Float.parseFloat(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void release(MediaMetadataRetriever r) {
        try {
            r.release();
        } catch (Exception e) {
            // nothing held
        }
    }

    public static nexClip getSolidClip(int argb) {
        nexClip c = new nexClip(null, CLIP_TYPE_IMAGE);
        c.solidColor = argb;
        c.solid = true;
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

    /** Thumbnails are taken on demand, so they are ready at once: reports 0 on the main thread. */
    public void loadVideoClipThumbnails(final OnLoadVideoClipThumbnailListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onLoadThumbnailResult(0);
            }
        });
    }

    /** The frame nearest the clip time, scaled to thumbnail height and rotated; null if none. */
    public Bitmap getVideoClipTimeLineThumbnail(int rotateDegree, int clipTimeMs, boolean a, boolean b) {
        if (path == null) return null;
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            if (isUri(path)) r.setDataSource(nexApplicationConfig.getContext(), Uri.parse(path));
            else r.setDataSource(path);
            Bitmap f = r.getFrameAtTime(clipTimeMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (f == null || f.getHeight() <= 0) return null;
            float k = Math.min(1f, THUMBNAIL_HEIGHT / (float) f.getHeight());
            Matrix m = new Matrix();
            m.postScale(k, k);
            m.postRotate(rotateDegree);
            return Bitmap.createBitmap(f, 0, 0, f.getWidth(), f.getHeight(), m, true);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(r);
        }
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

    public boolean isSolid() {
        return solid;
    }

    public int getBrightness() {
        return brightness;
    }

    public boolean setBrightness(int value) {
        brightness = value;
        return true;
    }

    public int getContrast() {
        return contrast;
    }

    public boolean setContrast(int value) {
        contrast = value;
        return true;
    }

    public int getSaturation() {
        return saturation;
    }

    public boolean setSaturation(int value) {
        saturation = value;
        return true;
    }
}
