// Stand-in for the video-engine SDK's nexTranscode: holds the job; with no encoder, run() ends it with FAIL.
package com.lanlaza.nexeditorsdk;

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
    private Option option;

    public static void init(nexEngine e) {
        engine = e;
    }

    public nexTranscode(String srcPath, boolean a) {
        this.srcPath = srcPath;
    }

    public void setTransCoderListener(OnTransCoderListener listener) {
        this.listener = listener;
    }

    public void run(Option option) {
        this.option = option;
        if (listener != null) listener.onTransCodeDone(Error.FAIL, nexEngine.nexErrorCode.CODEC_INIT.getValue());
    }

    /** run() has already ended the job, so there is nothing left to cancel. */
    public void cancel() {
    }
}
