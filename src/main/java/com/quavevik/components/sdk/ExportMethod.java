/*
 * Holds the settings for exporting the engine's current project to a new video and starts that
 * export, either forward or reversed. setOutPutResolution derives the output size and bitrate from
 * the source size and rotation. runExport starts a pass, and endExport must follow once the engine
 * reports that pass done; endExport also clears the software-decoder property. A reverse whose
 * first clip has a speed other than 100 or audio off takes two passes, tracked by
 * reverseTranscodingMode: the clip is reversed into a temp file, then that file is exported
 * forward while the original project is set aside and restored at the end. Static helpers report
 * external storage space.
 */
package com.quavevik.components.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.lanlaza.nexeditorsdk.nexApplicationConfig;
import com.lanlaza.nexeditorsdk.nexClip;
import com.lanlaza.nexeditorsdk.nexEngine;
import com.lanlaza.nexeditorsdk.nexEngineListener;
import com.lanlaza.nexeditorsdk.nexProject;

import java.io.File;

import lombok.SneakyThrows;

public class ExportMethod {
    private static final String LOG_TAG = "ExportMethod";

    private int outputWidth;
    private int outputHeight;
    private int outputBitrate;
    private int samplingRate = 44100;
    private int codec_value = 268501760;
    private int profile_value = 1;
    private int level_value = 512;
    private int fps = 3000;
    private boolean reverse = false;
    private boolean useSWCodec = false;
    private Uri outputUrl;
    private int srcWidth;
    private int srctHeight;
    private int srcBitrate;
    private Uri reverseUri;

    /**
     * Logs every encoding result. User cancel, codec init and file reader creation failures get an
     * extra stop message; every other event is ignored.
     */
    nexEngineListener mEditorListener = new nexEngineListener() {

        @Override
        public void onTimeChange(int arg0) {

        }

        @Override
        public void onStateChange(int arg0, int arg1) {

        }

        @Override
        public void onSetTimeIgnored() {

        }

        @Override
        public void onSetTimeFail(int arg0) {

        }

        @Override
        public void onSetTimeDone(int arg0) {

        }

        @Override
        public void onSeekStateChanged(boolean arg0) {

        }

        @Override
        public void onPreviewPeakMeter(int arg0, int arg1, int arg2) {

        }

        @Override
        public void onPlayStart() {

        }

        @Override
        public void onPlayFail(int arg0, int arg1) {

        }

        @Override
        public void onPlayEnd() {

        }

        @Override
        public void onFastPreviewTimeDone(int arg0) {

        }

        @Override
        public void onFastPreviewStopDone(int arg0) {

        }

        @Override
        public void onFastPreviewStartDone(int arg0, int arg1, int arg2) {

        }

        @Override
        public void onExportingThumbnailFail(int arg0) {

        }

        @Override
        public void onExportingThumbnail(Object arg0) {

        }

        @Override
        public void onEncodingProgress(int arg0) {

        }

        @Override
        public void onEncodingDone(boolean iserror, int result) {
            Log.d(LOG_TAG, "iserror: " + iserror + ", result: " + result);

            if (result == nexEngine.nexErrorCode.TRANSCODING_USER_CANCEL.getValue() ||
                    result == nexEngine.nexErrorCode.CODEC_INIT.getValue() ||
                    result == nexEngine.nexErrorCode.FILEREADER_CREATE_FAIL.getValue()) {
                Log.d(LOG_TAG, "Transcoding Stop");
            }

        }

        @Override
        public void onCheckDirectExport(int arg0) {

        }

        @Override
        public void onClipInfoDone() {

        }

        @Override
        public void onProgressThumbnailCaching(int arg0, int arg1) {

        }

    };

    public enum PreDefineResolution {
        ORG,
        HD,
        FHD,
        QHD
    }

    /**
     * srcRotate must be set before setOutPutResolution runs, because that method reads it. Each
     * new instance starts at HD output.
     */
    ExportMethod(int srcWidth, int srcHeight, int rotate, int bitrate) {
        this.srctHeight = srcHeight;
        this.srcWidth = srcWidth;
        this.srcBitrate = bitrate;
        this.srcRotate = rotate;
        setOutPutResolution(PreDefineResolution.HD);
    }

    private int srcRotate;

    /**
     * Public factory. It logs the inputs and the global aspect profile, neither of which changes
     * the result.
     */
    public static ExportMethod getExportConfig(int width, int height, int rotate, int bitrate) {
        Log.d(LOG_TAG, "getExportConfig() rotate=" + rotate + ", w=" + width + ", h=" + height);

        Log.d(LOG_TAG, "getExportConfig() aspect w=" + nexApplicationConfig.getAspectProfile().getWidth() + ", aspect h=" + nexApplicationConfig.getAspectProfile().getHeight());

        return new ExportMethod(width, height, rotate, bitrate);
    }


    /**
     * Works in displayed orientation, so for 90 or 270 degrees the source sides are swapped first.
     * The shorter side becomes 720, or 1080 for FHD, and the longer side follows the aspect ratio,
     * truncated. Example: 1920×1080 rotated 90 becomes 1080×1920, giving width 720 and height
     * 720×1920/1080 = 1280. Only FHD differs; ORG, HD and QHD all give the 720 base at
     * 6×1024×1024, and a square source takes the second branch.
     */
    public void setOutPutResolution(PreDefineResolution type) {
        outputBitrate = 6 * 1024 * 1024;

        int calculatedWidth = srcWidth;
        int calculatedHeight = srctHeight;
        if (srcRotate == 90 || srcRotate == 270) {
            calculatedHeight = srcWidth;
            calculatedWidth = srctHeight;
        }

        if (calculatedWidth > calculatedHeight) {
            outputHeight = 720;
            if (type == PreDefineResolution.FHD) {
                outputHeight = 1080;
            }
            outputWidth = (int) (outputHeight * (float) calculatedWidth / (float) calculatedHeight);
        } else {
            outputWidth = 720;
            if (type == PreDefineResolution.FHD) {
                outputWidth = 1080;
            }
            outputHeight = (int) (outputWidth * (float) calculatedHeight / (float) calculatedWidth);
        }

        if (type == PreDefineResolution.FHD) {
            // Double the default bitrate for the 1080 base.
            outputBitrate = 12 * 1024 * 1024;
        }
    }


    public void setOutputUrl(Uri url) {
        outputUrl = url;
    }


    public Uri getOutputUrl() {
        return outputUrl;
    }


    /**
     * Names the file after the output size and stores the new Uri in outputUrl, which getThumbnail
     * and endForwardExport then use. Returns the engine's export status.
     */
    public int runForwardExport(nexEngine engine, Context context) {
        String fileName = SdkConfig.exportFileName(outputWidth, outputHeight);
        outputUrl = SdkConfig.getExportVideoUri(context, "NS_" + fileName + ".mp4");

        return engine.export(outputUrl, outputWidth, outputHeight,
                outputBitrate,
                Long.MAX_VALUE, 0, samplingRate, profile_value, level_value, fps, codec_value, 2000);    //export call

    }

    /**
     * Passes outputUrl to endExportVideoUri, the counterpart of the getExportVideoUri call in
     * runForwardExport.
     */
    public void endForwardExport(nexEngine engine, Context context) {
        SdkConfig.endExportVideoUri(context, outputUrl);
    }

    /**
     * Only an H.264 first clip switches the engine to the software decoder. The property stays set
     * until endExport resets it, so each run must be paired with endExport.
     */
    public int runExport(nexEngine engine, Context context) {
        if (useSWCodec) {
            nexClip c = engine.getProject().getClip(0, true);
            String videoCodecType = c.getVideoCodecType();
            Log.d(LOG_TAG, "useSWCodec=" + videoCodecType);
            if (videoCodecType != null && videoCodecType.equals("video/h264")) {
                engine.setProperty("useH264DecoderSW", "1");
            }
        }
        if (reverse) {
            return runReverseExport(engine, context);
        } else {
            // A forward export uses no temp file, so any Uri left over from an earlier reverse run
            // is dropped.
            reverseUri = null;
            return runForwardExport(engine, context);
        }
    }

    /**
     * Chooses the cleanup path from the current reverse flag. setReverse must not change between
     * runExport and endExport, or the wrong path runs.
     */
    public void endExport(nexEngine engine, Context context) {
        engine.setProperty("useH264DecoderSW", "0");
        if (reverse) {
            endReverseExport(engine, context);
        } else {
            endForwardExport(engine, context);
        }
    }

    nexProject backupProject = null;
    /**
     * 0 means a single pass or nothing pending. 2 means the reverse pass into the temp file is
     * running, and 1 means the follow-up forward pass is running. endReverseExport steps the value
     * down.
     */
    int reverseTranscodingMode = 0;

    /**
     * Swaps width and height back for a 90 or 270 degree source, undoing the swap in
     * setOutPutResolution; for example, 720×1280 becomes 1280×720. Both branches reverse only the
     * first clip's trimmed range, between its start and end trim times.
     */
    public int runReverseExport(nexEngine engine, Context context) {
        int exportWidth = outputWidth;
        int exportHeight = outputHeight;
        if (srcRotate == 90 || srcRotate == 270) {
            exportHeight = outputWidth;
            exportWidth = outputHeight;
        }

        // A clip at speed 100 with audio on is reversed straight into the final output in one
        // pass, leaving mode 0. Anything else takes the two-pass path.
        if (engine.getProject().getClip(0, true).getVideoClipEdit().getSpeedControl() == 100
                && engine.getProject().getClip(0, true).getAudioOnOff()) {
            reverseUri = null;
            reverseTranscodingMode = 0;
            String fileName = SdkConfig.exportFileName(exportWidth, exportHeight);
            outputUrl = SdkConfig.getExportVideoUri(context, "NS_" + "reverse_" + fileName + ".mp4");
            int startTime = engine.getProject().getClip(0, true).getVideoClipEdit().getStartTrimTime();
            int endTime = engine.getProject().getClip(0, true).getVideoClipEdit().getEndTrimTime();

            engine.reverseStart(engine.getProject().getClip(0, true).getPath(),
                    outputUrl.toString(), exportWidth, exportHeight,
                    outputBitrate, Long.MAX_VALUE, startTime, endTime, 1);
        } else {
            // reverse into a temp file first, then export it forward in endReverseExport
            reverseTranscodingMode = 2;
            reverseUri = SdkConfig.getExportVideoUri(context, "NS_" + "temp_" + SdkConfig.exportFileName(exportWidth, exportHeight) + ".mp4");
            int startTime = engine.getProject().getClip(0, true).getVideoClipEdit().getStartTrimTime();
            int endTime = engine.getProject().getClip(0, true).getVideoClipEdit().getEndTrimTime();

            engine.reverseStart(engine.getProject().getClip(0, true).getPath(),
                    reverseUri.toString(), exportWidth, exportHeight,
                    outputBitrate, Long.MAX_VALUE, startTime, endTime, 1);
        }

        Log.d(LOG_TAG, "runReverseExport : reverseTranscodingMode=" + reverseTranscodingMode);

        return 0;
    }

    /**
     * Mode 2 means the reverse pass into the temp file is running. Every other mode, including a
     * one-pass reverse, uses stop().
     */
    public void cancelExport(nexEngine engine) {
        if (reverseTranscodingMode == 2) {
            engine.reverseStop();
        } else {
            engine.stop();
        }
    }

    /**
     * Abandons a two-pass reverse after its first pass. It finishes and deletes the temp file and
     * returns the mode to 0 without starting the forward pass. In any other mode it does nothing.
     */
    public void endReverseClear(Context context) {
        if (reverseTranscodingMode == 2) {
            if (reverseUri != null) {
                SdkConfig.endExportVideoUri(context, reverseUri);
                context.getContentResolver().delete(reverseUri, null, null);
            }
            reverseTranscodingMode = 0;
        }
    }

    /**
     * Called after each engine pass of a reverse export, and advances the mode. After the reverse
     * pass (mode 2), it loads the temp file as the only clip of a new project, copies audio on/off
     * and speed from the original first clip, and starts the forward export. After that pass (mode
     * 1), it restores the original project and deletes the temp file. In mode 0 it finishes the
     * one-pass output.
     */
    public void endReverseExport(nexEngine engine, Context context) {
        Log.d(LOG_TAG, "endReverseExport : reverseTranscodingMode=" + reverseTranscodingMode);

        if (reverseTranscodingMode == 2) {
            if (reverseUri != null) {
                SdkConfig.endExportVideoUri(context, reverseUri);
            }
            // The mode is 1 here; a failed re-import below sets it back to 0.
            reverseTranscodingMode--;
            nexClip newClip = nexClip.getSupportedClip(reverseUri.toString());
            // If the temp file cannot be opened, the two-pass export ends here. The temp file is
            // deleted and no forward pass starts.
            if (newClip == null) {
                reverseTranscodingMode = 0;
                context.getContentResolver().delete(reverseUri, null, null);
                return;
            }

            // The original project is kept so that the mode-1 branch can restore it once the
            // forward pass ends.
            backupProject = engine.getProject();
            nexProject p = new nexProject();
            newClip.setAudioOnOff(backupProject.getClip(0, true).getAudioOnOff());
            // The rotation comes from the temp file's own metadata, not from the original clip.
            newClip.setRotateDegree(newClip.getRotateInMeta());
            p.add(newClip);

            newClip.getVideoClipEdit().setSpeedControl(backupProject.getClip(0, true).getVideoClipEdit().getSpeedControl());

            engine.setProject(p);
            runForwardExport(engine, context);
        } else if (reverseTranscodingMode == 1) {
            reverseTranscodingMode--;

            engine.setProject(backupProject);

            if (outputUrl != null) {
                SdkConfig.endExportVideoUri(context, outputUrl);
            }

            if (reverseUri != null) {
                Log.d(LOG_TAG, "endReverseExport delete1 :" + reverseUri.toString());
                context.getContentResolver().delete(reverseUri, null, null);
            }


        } else {
            if (outputUrl != null) {
                SdkConfig.endExportVideoUri(context, outputUrl);
            }

            if (reverseUri != null) {
                Log.d(LOG_TAG, "endReverseExport delete1 :" + reverseUri.toString());
                context.getContentResolver().delete(reverseUri, null, null);
            }
        }
    }

    public void setReverse(boolean reverse) {
        Log.d(LOG_TAG, "setReverse=" + reverse);
        this.reverse = reverse;
    }

    public boolean isReverse() {
        return reverse;
    }

    /**
     * True while a two-pass reverse is in mode 1 or 2, meaning a pass or its cleanup is still
     * pending.
     */
    public boolean isRemain() {
        return reverseTranscodingMode > 0;
    }

    @SneakyThrows
    public Bitmap getThumbnail(Context context) {
        MediaMetadataRetriever m = new MediaMetadataRetriever();
        Bitmap b;
        try {
            m.setDataSource(context, outputUrl);
            b = m.getFrameAtTime();
        } finally {
            m.release();
        }

        return b;
    }

    public void setUseSWCodec(boolean use) {
        useSWCodec = use;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public boolean isUseSWCodec() {
        return useSWCodec;
    }

    public static boolean externalMemoryAvailable() {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns free bytes on external storage, or -1 when it is not mounted. The product is
     * computed as a long: 4096-byte blocks × 1,000,000 gives 4,096,000,000, which is beyond int
     * range.
     */
    public static long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize;
            long availableBlocks;
            // The long getters exist only from API 18, so older releases use the int versions.
            if (android.os.Build.VERSION.SDK_INT < 18) {
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
            } else {
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
            }
            return availableBlocks * blockSize;
        } else {
            return -1;
        }
    }

    /**
     * Works like the free-space helper but uses the total block count, and also returns -1 when
     * storage is not mounted.
     */
    public static long getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize;
            long totalBlocks;
            if (android.os.Build.VERSION.SDK_INT < 18) {
                blockSize = stat.getBlockSize();
                totalBlocks = stat.getBlockCount();
            } else {
                blockSize = stat.getBlockSizeLong();
                totalBlocks = stat.getBlockCountLong();
            }
            return totalBlocks * blockSize;
        } else {
            return -1;
        }
    }

}
