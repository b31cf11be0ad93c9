// Stand-in for the video-engine SDK's nexTranscode: "transcodes" by copying the source file to the output.
package com.lanlaza.nexeditorsdk;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class nexTranscode {
    public enum Error { NONE, FAIL }

    public enum Rotate { BYPASS, CW_0 }

    public interface OnTransCoderListener {
        void onProgress(int current, int total);

        void onTransCodeDone(Error error, int errorCode);
    }

    public static class Option {
        final String outputPath;
        final int width;
        final int height;
        final int videoBitrate;
        final int audioSampleRate;
        final boolean a;
        final Rotate rotate;
        final Rotate rotateMeta;

        public Option(String outputPath, int width, int height, int videoBitrate, int audioSampleRate, boolean a,
                      Rotate rotate, Rotate rotateMeta) {
            this.outputPath = outputPath;
            this.width = width;
            this.height = height;
            this.videoBitrate = videoBitrate;
            this.audioSampleRate = audioSampleRate;
            this.a = a;
            this.rotate = rotate;
            this.rotateMeta = rotateMeta;
        }
    }

    private static nexEngine engine;

    private final String srcPath;
    private OnTransCoderListener listener;

    public static void init(nexEngine e) {
        engine = e;
    }

    public nexTranscode(String srcPath, boolean a) {
        this.srcPath = srcPath;
    }

    public void setTransCoderListener(OnTransCoderListener listener) {
        this.listener = listener;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The job waiting to run on the main thread, or null. */
    private Runnable job;

    /**
     * Copies the source to the option's output path or Uri, records the output's facts (the size
     * asked for, the source's duration), then reports progress and the end on the main thread.
     */
    public void run(final Option option) {
        job = new Runnable() {
            @Override
            public void run() {
                job = null;
                try {
                    engine.copy(srcPath, option.outputPath);
                } catch (IOException | RuntimeException e) {
                    done(Error.FAIL, nexEngine.nexErrorCode.FILEREADER_CREATE_FAIL.getValue());
                    return;
                }
                nexClip.recordWritten(option.outputPath, option.width, option.height, new nexClip(srcPath).getTotalTime());
                if (listener != null) listener.onProgress(100, 100);
                done(Error.NONE, nexEngine.nexErrorCode.NONE.getValue());
            }
        };
        mainHandler.post(job);
    }

    /** A job that has not ended yet ends with an error. */
    public void cancel() {
        if (job == null) return;
        mainHandler.removeCallbacks(job);
        job = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                done(Error.FAIL, nexEngine.nexErrorCode.TRANSCODING_USER_CANCEL.getValue());
            }
        });
    }

    private void done(Error error, int errorCode) {
        if (listener != null) listener.onTransCodeDone(error, errorCode);
    }
}
