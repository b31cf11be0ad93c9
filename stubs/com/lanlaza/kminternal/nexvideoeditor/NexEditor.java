// Stand-in for the native video engine wrapper: renders the installed LayerRenderCallback onto a Canvas for preview, capture and export; no decoder or encoder.
package com.lanlaza.kminternal.nexvideoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.lanlaza.app.common.task.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class NexEditor {

    public interface LayerRenderCallback {
        void renderLayers(LayerRenderer renderer);
    }

    public interface OnSetTimeDoneListener {
        void onSetTimeDone(int currentTime, int iFrameTime);
        void onSetTimeFail(ErrorCode err);
        String getSetTimeLabel();
    }

    public interface OnExportListener {
        void onExportFail(ErrorCode err);
        void onExportProgress(int currentTime);
        void onExportDone();
    }

    public interface OnCaptureListener {
        void onCapture(Bitmap bitmap);
        void onCaptureFail(ErrorCode err);
    }

    public enum ErrorCode {
        NONE(0), GENERAL(1), FILE_IO_FAILED(22);
        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum PlayState { IDLE, RUN, RECORD }

    public enum FastPreviewOption { normal, cts }

    private static int sLayerWidth = 1280;
    private static int sLayerHeight = 720;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private NexEditorListener eventHandler;
    private LayerRenderCallback customRenderCallback;
    private OnExportListener exportListener;
    private Surface surface;
    private NexVisualClip[] clips;
    private int currentTime;
    private int pendingSeeks;
    private PlayState playState = PlayState.IDLE;

    /**
     * The layer's size; the stand-in has one overlay coordinate mode, so mode is not kept.
     */
    public static void setLayerScreen(int width, int height, int mode) {
        sLayerWidth = width;
        sLayerHeight = height;
    }

    public static int getLayerWidth() {
        return sLayerWidth;
    }

    public static int getLayerHeight() {
        return sLayerHeight;
    }

    public void setEventHandler(NexEditorListener listener) {
        eventHandler = listener;
    }

    public NexEditorListener getEventHandler() {
        return eventHandler;
    }

    public void setCustomRenderCallback(LayerRenderCallback callback) {
        customRenderCallback = callback;
    }

    public LayerRenderCallback getCustomRenderCallback() {
        return customRenderCallback;
    }

    /**
     * The stand-in shows every mode the same way.
     */
    public void setScreenMode(int mode) {
    }

    /**
     * 1: the SDK runs without a licence, so the watermark is on.
     */
    public int getSDKInfo_WM() {
        return 1;
    }

    /**
     * The stand-in draws no watermark.
     */
    public void setWatermark(boolean on) {
    }

    /**
     * audioClips are ignored and nothing is decoded; the array only feeds getDuration and
     * drawBackground.
     */
    public void loadClipsAsync(NexVisualClip[] visualClips, Object audioClips) {
        clips = visualClips;
    }

    public void asyncDrawInfoList(Object drawInfos, Object extra) {
    }

    public void clearScreen() {
        clips = null;
    }

    public void prepareSurfaceForView(Surface surface) {
        this.surface = surface;
    }

    public void notifySurfaceChanged() {
        drawToSurface();
    }

    /**
     * This is always 0 because there is no video texture, and LayerRenderer.drawDirect draws
     * nothing anyway.
     */
    public int getTexNameForVideoLayer(int renderMode, int videoLayerId) {
        return 0;
    }

    /**
     * The end of the clip list, the longest clip end.
     */
    public int getDuration() {
        int end = 0;
        if (clips != null)
            for (NexVisualClip c : clips)
                if (c != null)
                    end = Math.max(end, c.mEndTime);
        return end;
    }

    /**
     * Renders the clip list's background and then the render callback into a w x h bitmap, with
     * the layer scaled to fit.
     */
    private Bitmap render(int width, int height, int time, LayerRenderer.RenderMode mode) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale((float) width / sLayerWidth, (float) height / sLayerHeight);
        drawBackground(canvas);
        LayerRenderCallback callback = customRenderCallback;
        if (callback != null)
            callback.renderLayers(new LayerRenderer(canvas, time, mode));
        return bitmap;
    }

    /**
     * Only the first clip shows, as a still over the whole layer: either a solid colour from the
     * eight hex digits after the prefix, or the image at its path.
     */
    private void drawBackground(Canvas canvas) {
        if (clips == null || clips.length == 0 || clips[0] == null || clips[0].mClipPath == null)
            return;
        NexVisualClip bg = clips[0];
        if (bg.mClipPath.startsWith("@solid:")) {
            canvas.drawColor((int) Long.parseLong(bg.mClipPath.substring(7, 15), 16));
            return;
        }
        Bitmap image = BitmapFactory.decodeFile(bg.mClipPath);
        if (image == null)
            return;
        Rect src = new Rect(0, 0, image.getWidth(), image.getHeight());
        if (bg.mStartRect != null) {
            // Only the start crop is used, so the crop never moves; values are in 1/100000 of the
            // image, so a left of 25000 on a 2000-pixel-wide image gives 500.
            src.set(bg.mStartRect.left * image.getWidth() / 100000, bg.mStartRect.top * image.getHeight() / 100000,
                    bg.mStartRect.right * image.getWidth() / 100000, bg.mStartRect.bottom * image.getHeight() / 100000);
        }
        canvas.drawBitmap(image, src, new RectF(0, 0, sLayerWidth, sLayerHeight), null);
    }

    private void drawToSurface() {
        if (surface == null || !surface.isValid())
            return;
        try {
            Canvas canvas = surface.lockCanvas(null);
            Bitmap frame = render(canvas.getWidth(), canvas.getHeight(), currentTime, LayerRenderer.RenderMode.Preview);
            canvas.drawBitmap(frame, 0, 0, null);
            surface.unlockCanvasAndPost(canvas);
        } catch (RuntimeException e) {
            // A surface that cannot be locked shows nothing.
        }
    }

    private void renderOnce() {
        drawToSurface();
        // With no valid surface the frame is still rendered and then dropped, so the render
        // callback runs on every seek, preview and play tick.
        if (surface == null || !surface.isValid())
            render(sLayerWidth, sLayerHeight, currentTime, LayerRenderer.RenderMode.Preview);
    }

    public void seek(int time) {
        seek(time, null);
    }

    /**
     * Nothing is decoded here: the time is set at once, the render and callbacks follow later on
     * the main thread, and iFrameTime is reported as equal to the time.
     */
    public void seek(final int time, final OnSetTimeDoneListener listener) {
        currentTime = time;
        pendingSeeks++;
        handler.post(new Runnable() {
            @Override
            public void run() {
                pendingSeeks--;
                renderOnce();
                if (listener != null)
                    listener.onSetTimeDone(time, time);
                if (eventHandler != null)
                    eventHandler.onSetTimeDone(time);
            }
        });
    }

    public boolean isSeeking() {
        return pendingSeeks > 0;
    }

    /**
     * Calls back once no seek is pending.
     */
    public void waitForSeekDone(final OnSetTimeDoneListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (pendingSeeks > 0) {
                    // Re-posting queues this behind any seek posted since, so the callback fires
                    // only once pendingSeeks has drained to zero.
                    handler.post(this);
                    return;
                }
                if (listener != null)
                    listener.onSetTimeDone(currentTime, currentTime);
            }
        });
    }

    public void fastPreview(FastPreviewOption option, int time) {
        if (option == FastPreviewOption.cts)
            currentTime = time;
        handler.post(new Runnable() {
            @Override
            public void run() {
                renderOnce();
                if (eventHandler != null)
                    eventHandler.onFastPreviewTimeDone(ErrorCode.NONE);
            }
        });
    }

    /**
     * Play is simulated at 33 ms a tick with no audio; from 0 with a duration of 100, ticks show
     * 33, 66 and 99, and the tick at 132 ends play, leaving currentTime past the end.
     */
    private final Runnable playTick = new Runnable() {
        @Override
        public void run() {
            if (playState != PlayState.RUN)
                return;
            currentTime += 33;
            if (currentTime >= getDuration()) {
                setPlayState(PlayState.IDLE);
                if (eventHandler != null)
                    eventHandler.onPlayEnd();
                return;
            }
            renderOnce();
            if (eventHandler != null)
                eventHandler.onTimeChange(currentTime);
            handler.postDelayed(this, 33);
        }
    };

    private void setPlayState(PlayState state) {
        PlayState old = playState;
        playState = state;
        if (eventHandler != null && old != state)
            eventHandler.onStateChange(old, state);
    }

    public void startPlay() {
        if (playState == PlayState.RUN)
            return;
        setPlayState(PlayState.RUN);
        if (eventHandler != null)
            eventHandler.onPlayStart();
        handler.postDelayed(playTick, 33);
    }

    public void stop() {
        handler.removeCallbacks(playTick);
        if (playState != PlayState.IDLE)
            setPlayState(PlayState.IDLE);
    }

    public void capture(int flag, final OnCaptureListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCapture(render(sLayerWidth, sLayerHeight, currentTime, LayerRenderer.RenderMode.Preview));
            }
        });
    }

    public void exportJpeg(final int width, final int height, int flag, final OnCaptureListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (width <= 0 || height <= 0) {
                    listener.onCaptureFail(ErrorCode.GENERAL);
                    return;
                }
                listener.onCapture(render(width, height, currentTime, LayerRenderer.RenderMode.Export));
            }
        });
    }

    public Task detectAndSetEditorColorFormat(Context context) {
        Task task = new Task();
        task.signalEvent(Task.Event.COMPLETE);
        return task;
    }

    public void setExportListener(OnExportListener listener) {
        exportListener = listener;
    }

    public void setExportVideoTrackUUID(int index, byte[] uuid) {
    }

    /**
     * Only width, height and duration are used; bitrate, the size limit, cutEnd, sampling rate,
     * frame rate, codec and flags are ignored, and one JPEG is written instead of a video.
     */
    public ErrorCode export(final Uri uri, int width, int height, int bitrate, long maxFileSize, int duration, boolean cutEnd, int samplingRate, int frameRate, int codec, int flags) {
        // KineMasterSingleTon.create must have run first, or getApplicationInstance gives null
        // here.
        Context context = com.lanlaza.kminternal.kinemaster.config.KineMasterSingleTon.getApplicationInstance().getApplicationContext();
        try {
            return export(context.getContentResolver().openOutputStream(uri), width, height, duration);
        } catch (IOException e) {
            return failExport();
        }
    }

    public ErrorCode export(String path, int width, int height, int bitrate, long maxFileSize, int duration, boolean cutEnd, int samplingRate, int frameRate, int codec, int flags) {
        try {
            File file = new File(path);
            if (file.getParentFile() != null)
                file.getParentFile().mkdirs();
            return export(new FileOutputStream(file), width, height, duration);
        } catch (IOException e) {
            return failExport();
        }
    }

    private ErrorCode failExport() {
        final OnExportListener listener = exportListener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onExportFail(ErrorCode.FILE_IO_FAILED);
            }
        });
        return ErrorCode.FILE_IO_FAILED;
    }

    /**
     * With no encoder here, the output holds one JPEG frame of the composition; progress is
     * reported in quarters of the duration, to the listener set when the frame is written.
     */
    private ErrorCode export(final OutputStream out, final int width, final int height, final int duration) {
        // NONE is returned before anything is written; the frame, always taken at time 0, is made
        // later on the main thread.
        setPlayState(PlayState.RECORD);
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnExportListener listener = exportListener;
                boolean ok;
                try {
                    ok = render(width, height, 0, LayerRenderer.RenderMode.Export).compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                } catch (IOException e) {
                    ok = false;
                }
                setPlayState(PlayState.IDLE);
                if (listener == null)
                    return;
                if (!ok) {
                    listener.onExportFail(ErrorCode.FILE_IO_FAILED);
                    return;
                }
                // For example, a duration of 10000 reports 2500, 5000, 7500 and 10000 all at once,
                // after the file is already closed.
                for (int i = 1; i <= 4; i++)
                    listener.onExportProgress(duration * i / 4);
                listener.onExportDone();
            }
        });
        return ErrorCode.NONE;
    }

    /**
     * A cube file ("LUT_3D_SIZE n", then n^3 lines of r g b in 0..1, red fastest) resampled to
     * the 64^3 table the collage expects, or null when the data is no cube LUT.
     */
    public int[] makeCubeLUT(byte[] data, int offset, int length) {
        String[] lines = new String(data, offset, length).split("\n");
        int size = 0;
        float[] values = null;
        int count = 0;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            if (line.startsWith("LUT_3D_SIZE")) {
                size = Integer.parseInt(line.substring(11).trim());
                values = new float[size * size * size * 3];
                continue;
            }
            if (values == null || !(Character.isDigit(line.charAt(0)) || line.charAt(0) == '-' || line.charAt(0) == '.'))
                continue;
            String[] rgb = line.split("\\s+");
            if (rgb.length < 3 || count >= size * size * size)
                return null;
            for (int i = 0; i < 3; i++)
                values[count * 3 + i] = Float.parseFloat(rgb[i]);
            count++;
        }
        if (values == null || size < 2 || count != size * size * size)
            return null;
        return resample(values, size);
    }

    /**
     * A raw table of n^3 entries (n from the length), 3 bytes (r, g, b) each, red fastest,
     * resampled to 64^3, or null when the length is no such table.
     */
    public int[] makeLGLUT(byte[] data, int offset, int length) {
        int size = (int) Math.round(Math.cbrt(length / 3));
        if (size < 2 || size * size * size * 3 != length)
            return null;
        float[] values = new float[length];
        for (int i = 0; i < length; i++)
            values[i] = (data[offset + i] & 0xff) / 255f;
        return resample(values, size);
    }

    /** Trilinear resampling of an n^3 lattice of r, g, b values (red fastest) to the 64^3 table. */
    private static int[] resample(float[] values, int size) {
        int[] table = new int[64 * 64 * 64];
        float[] rgb = new float[3];
        for (int b = 0; b < 64; b++)
            for (int g = 0; g < 64; g++)
                for (int r = 0; r < 64; r++) {
                    float fr = r * (size - 1) / 63f, fg = g * (size - 1) / 63f, fb = b * (size - 1) / 63f;
                    int r0 = Math.min((int) fr, size - 2), g0 = Math.min((int) fg, size - 2), b0 = Math.min((int) fb, size - 2);
                    fr -= r0;
                    fg -= g0;
                    fb -= b0;
                    rgb[0] = rgb[1] = rgb[2] = 0;
                    for (int corner = 0; corner < 8; corner++) {
                        int dr = corner & 1, dg = corner >> 1 & 1, db = corner >> 2;
                        float w = (dr == 1 ? fr : 1 - fr) * (dg == 1 ? fg : 1 - fg) * (db == 1 ? fb : 1 - fb);
                        int src = (((b0 + db) * size + g0 + dg) * size + r0 + dr) * 3;
                        for (int c = 0; c < 3; c++)
                            rgb[c] += w * values[src + c];
                    }
                    table[tableIndex(r, g, b)] = 0xff000000 | channel(rgb[0]) << 16 | channel(rgb[1]) << 8 | channel(rgb[2]);
                }
        return table;
    }

    /**
     * The collage reads the table as a 64-wide strip, bottom row first: row blue*64+red, column
     * green.
     */
    private static int tableIndex(int r, int g, int b) {
        return (4095 - (b * 64 + r)) * 64 + g;
    }

    private static int channel(float v) {
        return Math.max(0, Math.min(255, Math.round(v * 255f)));
    }
}
