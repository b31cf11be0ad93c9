// Stand-in for the video-engine SDK's nexEngine (a native renderer): keeps a play position, renders nothing, "encodes" by copying; an engine a collage is applied to exports through the editor.
package com.lanlaza.nexeditorsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.lanlaza.kminternal.nexvideoeditor.NexEditor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** How long each encoding job runs before it reports. */
    private static final long ENCODE_MS = 100;
    /** The encoding job waiting to report on the main thread, or null. */
    private Runnable encoding;
    /** The editor that draws the collage applied to this engine (nexCollageManager), or null, and the collage's length. */
    NexEditor collageEditor;
    int collageDuration;

    /** An engine on the application context that nexApplicationConfig.createApp was given. */
    public nexEngine() {
        this(com.lanlaza.kminternal.kinemaster.config.KineMasterSingleTon.getApplicationInstance().getApplicationContext());
    }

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

    /** Stops playback, and cancels a running export or reverse. */
    public void stop() {
        stopPlaying();
        cancelEncoding();
    }

    public void stop(final OnCompletionListener l) {
        stop();
        post(l);
    }

    /** Plays from the current position: the time moves on in real time until the project's end. */
    public void resume() {
        if (project == null) return;
        cacheSeekMode = false;
        mainHandler.removeCallbacks(playTick);
        mainHandler.postDelayed(playTick, FRAME_MS);
    }

    /** Each frame reports the new time; at the end playback stops and reports onPlayEnd. */
    private final Runnable playTick = new Runnable() {
        @Override
        public void run() {
            int total = project == null ? 0 : project.getTotalTime();
            currentTime = Math.min(currentTime + FRAME_MS, total);
            if (currentTime < total) mainHandler.postDelayed(this, FRAME_MS);
            if (listener == null) return;
            listener.onTimeChange(currentTime);
            if (currentTime >= total) listener.onPlayEnd();
        }
    };

    private static final int FRAME_MS = 33;

    private void stopPlaying() {
        mainHandler.removeCallbacks(playTick);
    }

    private void post(final OnCompletionListener l) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                l.onComplete(0);
            }
        });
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

    /** Stops playback and enters cache-seek mode at the time; reports 0 on the main thread. */
    public void startCollectCache(int ms, OnCompletionListener l) {
        stopPlaying();
        currentTime = ms;
        cacheSeekMode = true;
        post(l);
    }

    public void stopCollectCache(int ms) {
        cacheSeekMode = false;
        currentTime = ms;
    }

    public void seekFromCache(int ms) {
        currentTime = ms;
    }

    /** In cache-seek mode, the frame of the project time from its clip; otherwise null. */
    public Bitmap getThumbnailCache(int ms, int rotateDegree) {
        int idx = cacheSeekMode && project != null ? project.getClipPosition(ms) : -1;
        if (idx < 0) return null;
        return project.getClip(idx, true).getVideoClipTimeLineThumbnail(rotateDegree,
                project.getProjectTime2ClipTimePosition(idx, ms), false, false);
    }

    public int export(String path, int width, int height, int bitrate, long maxFileSize, int a, int samplingRate) {
        return encode(project.getClip(0, true).getPath(), path, width, height, project.getTotalTime());
    }

    public int export(String path, int width, int height, int bitrate, long maxFileSize, int a, int samplingRate,
                      int profile, int level, int fps, int codec) {
        if (collageEditor != null)
            return collageEditor.export(path, width, height, bitrate, maxFileSize, collageDuration, false, samplingRate, fps, codec, 0).getValue();
        return export(path, width, height, bitrate, maxFileSize, a, samplingRate);
    }

    public int export(Uri out, int width, int height, int bitrate, long maxFileSize, int a, int samplingRate,
                      int profile, int level, int fps, int codec, int b) {
        if (collageEditor != null)
            return collageEditor.export(out, width, height, bitrate, maxFileSize, collageDuration, false, samplingRate, fps, codec, 0).getValue();
        return encode(project.getClip(0, true).getPath(), out.toString(), width, height, project.getTotalTime());
    }

    /** Writes the trimmed range of the clip at srcPath; the stand-in copies the file as it is. */
    public int reverseStart(String srcPath, String dstPath, int width, int height, int bitrate, long maxFileSize,
                            int startTrimMs, int endTrimMs, int a) {
        return encode(srcPath, dstPath, width, height, endTrimMs - startTrimMs);
    }

    public void reverseStop() {
        cancelEncoding();
    }

    /**
     * Starts a job that copies the source file (a solid clip has none: the output is empty) to dst;
     * both are paths or content Uri strings. The job records what it wrote, then reports progress and
     * the end to the listener on the main thread.
     */
    private int encode(final String src, final String dst, final int width, final int height, final int durationMs) {
        if (encoding != null) return nexErrorCode.CODEC_INIT.getValue();
        encoding = new Runnable() {
            @Override
            public void run() {
                encoding = null;
                nexErrorCode err = nexErrorCode.NONE;
                try {
                    copy(src, dst);
                    nexClip.recordWritten(dst, width, height, durationMs);
                } catch (IOException e) {
                    err = nexErrorCode.FILEREADER_CREATE_FAIL;
                }
                if (listener == null) return;
                if (err == nexErrorCode.NONE) listener.onEncodingProgress(100);
                listener.onEncodingDone(err != nexErrorCode.NONE, err.getValue());
            }
        };
        mainHandler.postDelayed(encoding, ENCODE_MS);
        return nexErrorCode.NONE.getValue();
    }

    private void cancelEncoding() {
        if (encoding == null) return;
        mainHandler.removeCallbacks(encoding);
        encoding = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onEncodingDone(true, nexErrorCode.TRANSCODING_USER_CANCEL.getValue());
                }
            }
        });
    }

    void copy(String src, String dst) throws IOException {
        try (InputStream in = src == null ? null : openInput(src); OutputStream out = openOutput(dst)) {
            if (out == null) throw new IOException("cannot write " + dst);
            byte[] buf = new byte[64 * 1024];
            for (int n; in != null && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
    }

    private InputStream openInput(String pathOrUri) throws IOException {
        if (pathOrUri.startsWith("content://")) return context.getContentResolver().openInputStream(Uri.parse(pathOrUri));
        return new FileInputStream(pathOrUri);
    }

    private OutputStream openOutput(String pathOrUri) throws IOException {
        if (pathOrUri.startsWith("content://")) return context.getContentResolver().openOutputStream(Uri.parse(pathOrUri), "w");
        return new FileOutputStream(pathOrUri);
    }
}
