// Stand-in for the engine's media prober: facts by MediaMetadataRetriever, thumbnails by its frames.
package com.lanlaza.kminternal.kinemaster.mediainfo;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.lanlaza.app.common.task.Task;

public class MediaInfo {
    private final String path;
    private final int width;
    private final int height;
    private final int duration;

    private MediaInfo(String path, int width, int height, int duration) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.duration = duration;
    }

    public static MediaInfo getInfo(String path) {
        return getInfo(path, true);
    }

    /**
     * null when the file cannot be read as media.
     */
    public static MediaInfo getInfo(String path, boolean useCache) {
        // useCache is ignored, so every call opens and reads the file again.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            int width = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rotation = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            int duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            if (rotation == 90 || rotation == 270)
                return new MediaInfo(path, height, width, duration);
            return new MediaInfo(path, width, height, duration);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to release
            }
        }
    }

    private static int parse(String value) {
        if (value == null)
            return 0;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Takes count frames evenly from startTime to endTime (ms), scaled to width x height, and hands
     * each to the callback; the task completes after the last one, or fails when the file gives no
     * frame.
     */
    public Task getDetailThumbnails(int width, int height, int startTime, int endTime, int count, int flags, int[] timestamps, ThumbnailCallbackBitmap callback) {
        Task task = new Task();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // flags and timestamps are ignored and the times are always evenly spaced; for
            // example, a count of 5 from 0 to 1000 ms gives 0, 250, 500, 750 and 1000.
            for (int i = 0; i < count; i++) {
                int time = count > 1 ? startTime + (endTime - startTime) * i / (count - 1) : startTime;
                // OPTION_CLOSEST_SYNC gives the nearest key frame, not the frame at the exact
                // time.
                Bitmap frame = retriever.getFrameAtTime(time * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame == null) {
                    task.sendFailure(new Error("no frame at " + time + " ms in " + path));
                    return task;
                }
                if (width > 0 && height > 0)
                    frame = Bitmap.createScaledBitmap(frame, width, height, true);
                callback.processThumbnail(frame, i, count, time);
            }
            // Every frame and callback is handled on the calling thread, so the task has ended
            // before it is returned.
            task.signalEvent(Task.Event.COMPLETE);
        } catch (RuntimeException e) {
            task.sendFailure(new Error(String.valueOf(e.getMessage())));
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to release
            }
        }
        return task;
    }

    private static class Error implements Task.TaskError {
        private final String message;

        Error(String message) {
            this.message = message;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }
}
