/*
 * Runs MediaStore queries for the app. It lists audio tracks and saved videos as nsMedia objects,
 * counts audio, loads a video thumbnail by path, reads durations with MediaMetadataRetriever and
 * crops bitmaps to a circle. It is a lazily created singleton that holds the application context,
 * and only the call that creates the instance stores a context. getInstance(Context) must
 * therefore come first, before any query and before a media object asks for its duration through
 * getInstance(). Every query closes its cursor before returning.
 */
package com.quavevik.components.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;

public class MediaInfoList {
    /**
     * Columns for video rows; NsReverseSavedVideo reads _id, _data, _display_name, title, width,
     * height, date_modified and date_added from them.
     */
    private static final String[] Projection = {"_id", "_data", "_display_name", "title", "latitude", "longitude", "height", "width",  "date_modified", "date_added", "mime_type"};
    /**
     * Audio rows leave out the size and location columns; NsMusic reads its fields from these.
     */
    private static final String[] AudioProjection = {"_id", "_data", "_display_name", "title", "date_modified", "date_added", "mime_type"};
    private static MediaInfoList inst = null;
    private Context appContext;

    private final String DEFAULT_AUDIO_SELECTION = "mime_type != 'audio/ogg' and not _data";
    private final String DEFAULT_VIDEO_SELECTION = "mime_type != 'video/webm' and mime_type != 'video/ogg' and not _data";
    MediaInfoList() {
    }
    /**
     * Once the instance exists, the context passed on later calls is ignored.
     */
    static public MediaInfoList getInstance(Context appContext) {
        if (inst == null) {
            inst = new MediaInfoList();
            inst.appContext = appContext;
        }
        return inst;
    }
    /**
     * If this call creates the instance, it has no context, and a later getInstance(Context) will
     * not add one, because that call only sets the context when it creates the instance.
     */
    static public MediaInfoList getInstance() {
        if (inst == null) {
            inst = new MediaInfoList();
        }
        return inst;
    }

    public void resolveVideo() {
        final String[] myProjection = {"_id"};
        ContentResolver cr = appContext.getContentResolver();
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String selection = DEFAULT_VIDEO_SELECTION;
        String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";

        Cursor cursor = cr.query(uri, myProjection, selection, null, sortOrder);
        if( cursor == null) {
            return;
        } else {
            while(cursor.moveToNext()){
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }
    }

    /**
     * Appends one NsMusic per row to list, newest modified first, and returns the row count; with
     * a null list it only counts. Returns 0 when the query gives a null cursor or finds no rows.
     */
    public int resolveMusic(List<nsMedia> list) {
        ContentResolver cr = appContext.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = DEFAULT_AUDIO_SELECTION;
        String sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";

        Cursor cursor = cr.query(uri, AudioProjection, selection, null, sortOrder);
        if( cursor == null) {
            return 0;
        } else {
            int count = cursor.getCount();
            if (count == 0) {
                cursor.close();
                return 0;
            }
            if (list != null) {
                while (cursor.moveToNext()) {
                    nsMedia music = new NsMusic(cursor);
                    list.add(music);
                }
            }
            cursor.close();
            return count;
        }
    }

    /**
     * path is matched with LIKE as a substring of the stored file path; for example
     * "/Movies/nsreverse" matches "/storage/emulated/0/Movies/nsreverse/a.mp4". A % or _ inside
     * path acts as a LIKE wildcard.
     */
    public int resolveVideo(List<nsMedia> list, String path) {
        ContentResolver cr = appContext.getContentResolver();
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Video.Media.DATA + " like ? ";
        String[] selectionArgs = {"%" + path + "%"};

        String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";

        Cursor cursor = cr.query(uri, Projection, selection, selectionArgs, sortOrder);
        if( cursor == null) {
            return 0;
        } else {
            int count = cursor.getCount();
            if (count == 0) {
                cursor.close();
                return 0;
            }
            if (list != null) {
                while (cursor.moveToNext()) {
                    nsMedia video = new NsReverseSavedVideo(cursor);
                    list.add(video);
                }
            }
            cursor.close();
            return count;
        }
    }
    /**
     * Uses the same filter as resolveMusic but no sort order, since only the count is read.
     */
    public int getAudioCount() {
        final String[] myProjection = {"_id"};
        ContentResolver cr = appContext.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = DEFAULT_AUDIO_SELECTION;
        String sortOrder = null;

        Cursor cursor = cr.query(uri, AudioProjection, selection, null, sortOrder);
        if( cursor == null) {
            return 0;
        } else {
            int count = cursor.getCount();
            cursor.close();
            return count;
        }
    }

    /**
     * Returns the thumbnail of the newest-modified video whose path contains path, or null when
     * the query fails or finds nothing.
     */
    public Bitmap getMainThumbnail(String path) {
        ContentResolver cr = appContext.getContentResolver();
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String selection =  MediaStore.Video.Media.DATA + " like ? ";
        String[] selectionArgs = {"%"+path+"%"};

        String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";

        Cursor cursor = cr.query(uri, Projection, selection, selectionArgs, sortOrder);
        if( cursor == null) {
            return null;
        } else {
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            Bitmap thumb = null;
            if (cursor.moveToFirst()) {
                NsReverseSavedVideo m = new NsReverseSavedVideo(cursor);
                thumb = m.getThumbnail(appContext);
            }
            cursor.close();
            return thumb;
        }

    }
    /**
     * Returns the duration in milliseconds from the file's metadata. Any failure, including
     * missing metadata (parseInt of null throws), gives 0, which the media objects treat as
     * unknown.
     */
    public int getDuration(Uri uri) {
        MediaMetadataRetriever m = new MediaMetadataRetriever();
        try {
            m.setDataSource(appContext, uri);
            String duration = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return Integer.parseInt(duration);
        } catch (Exception exception) {
            return  0;
        } finally {
            try {
                // release can itself throw; that exception is swallowed so the value already
                // chosen is still returned.
                m.release();
            } catch (Exception ignored) {
            }
        }
    }
    public Bitmap convertRoundedBitmap(Bitmap bitmap1){
        // The output has the source's size and uses ARGB_8888, so pixels outside the circle stay
        // transparent.
        Bitmap output = Bitmap.createBitmap(bitmap1.getWidth(), bitmap1.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap1.getWidth(), bitmap1.getHeight());

        // Start from a fully transparent canvas and draw the circular mask
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // Centre and radius both come from the width; for example, 200x200 gives a circle at (100,
        // 100) with radius 100 that touches all four edges.
        canvas.drawCircle(bitmap1.getWidth()/2, bitmap1.getWidth()/2, bitmap1.getWidth()/2, paint);

        // Keep only the source pixels that fall inside the circle
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap1, rect, rect, paint);
        return output;
    }
}
