/*
 * Holds one saved video read from a MediaStore cursor row and exposes it through nsMedia,
 * including a thumbnail loader. The constructor copies the id, names, path, size and dates from
 * MediaInfoList's video projection, and sets orientation, bucket name and taken date to fixed
 * defaults. getThumbnail tries several sources in turn and keeps the first non-null bitmap. The
 * duration is read lazily through the MediaInfoList singleton and then cached.
 */
package com.quavevik.components.media;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;

class NsReverseSavedVideo implements nsMedia {
    int   id;
    String path;
    String   displayName;
    String   title;
    String bucketName;
    long takenDate;
    int orientation;
    int width;
    int height;
    long   modifiedDate;
    long   addedDate;
    int duration;

    /**
     * Requested size for the loadThumbnail path on Android 10 and later; the platform may return a
     * bitmap of a different size.
     */
    private static final Size thumbSize = new Size(256, 256);

    /**
     * The cursor must sit on a row that has all of these columns.
     */
    NsReverseSavedVideo(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("_id"));
        displayName = cursor.getString(cursor.getColumnIndex("_display_name"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        path = cursor.getString(cursor.getColumnIndex("_data"));
        orientation = 0;
        bucketName = "";
        takenDate = 0;
        duration = 0;
        width = cursor.getInt(cursor.getColumnIndex("width"));
        height = cursor.getInt(cursor.getColumnIndex("height"));
        modifiedDate = cursor.getLong(cursor.getColumnIndex("date_modified"));
        addedDate = cursor.getLong(cursor.getColumnIndex("date_added"));
    }

    @Override
    public long getId() {
        return id;
    }
    @Override
    public String getBucketName() {
        return bucketName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public Uri getUri() {
        return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
    }

    /**
     * Tries the platform thumbnail first: loadThumbnail from API 29, otherwise MINI_KIND by id.
     * Next comes a thumbnail built from the file path, then a frame from the retriever. Each step
     * catches its own exceptions, so a failure falls through to the next step, and null is
     * returned if all fail.
     */
    @Override
    public Bitmap getThumbnail(Context context) {
        Bitmap thumbnail = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                thumbnail = context.getContentResolver().loadThumbnail(getUri(), thumbSize, null);
            }catch (Exception exception) {
                exception.printStackTrace();
            }
        }  else {
            try {
                thumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), getId(), MediaStore.Video.Thumbnails.MINI_KIND, null);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

        if (thumbnail == null) {
            // Runs after either API branch whenever the first step gave nothing, and reads the
            // file directly from path.
            thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
        }

        if (thumbnail == null) {
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(context, getUri());
                // With no time argument, the platform picks a representative frame.
                thumbnail =  retriever.getFrameAtTime();
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
            if (thumbnail != null) {
                // Only the retriever's frame is scaled: its shorter side becomes 384 and the
                // aspect ratio is kept. For example, 1920x1080 gives a factor of 0.3556 and a
                // bitmap of 682x384. Smaller frames are scaled up the same way.
                float shortSide = 384;
                int w  = thumbnail.getWidth();
                int h = thumbnail.getHeight();
                float factor = shortSide / ((w > h) ? h : w);
                Bitmap resized = Bitmap.createScaledBitmap(thumbnail, (int) (w * factor), (int) (h * factor), false);
                if (resized != null) {
                    thumbnail = resized;
                }
            }
        }

        return thumbnail;
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long getModifiedDate() {
        return modifiedDate;
    }

    @Override
    public long getAddedDate() {
        return addedDate;
    }

    @Override
    public long getTakenDate() {
        return takenDate;
    }

    @Override
    public int duration() {
        // A cached 0 means unknown, so a failed lookup is tried again on every call.
        if (duration == 0) {
            duration = MediaInfoList.getInstance().getDuration(getUri());
        }
        return duration;
    }
    @Override
    public Location getLocation() {
        return null;
    }
    @Override
    public String toString() {
        return "NsReverseSavedVideo{" +
                "id=" + id +
                ", path='" + path + '\'' +
                ", displayName='" + displayName + '\'' +
                ", title='" + title + '\'' +
                ", bucketName='" + bucketName + '\'' +
                ", takenDate=" + takenDate +
                ", orientation=" + orientation +
                ", width=" + width +
                ", height=" + height +
                ", modifiedDate=" + modifiedDate +
                ", addedDate=" + addedDate +
                '}';
    }
}
