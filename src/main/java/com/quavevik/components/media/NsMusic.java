/*
 * Holds one audio track read from a MediaStore cursor row and exposes it through nsMedia. The
 * fields are copied once from the columns of MediaInfoList's audio projection. The content URI is
 * rebuilt from the id, and the duration is looked up lazily on first request. The thumbnail, size,
 * orientation and location queries return empty values for audio.
 */
package com.quavevik.components.media;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;

public class NsMusic implements  nsMedia {
    int   id;
    String path;
    String   displayName;
    String   title;
    String bucketName;
    long takenDate;
    long   modifiedDate;
    long   addedDate;
    int duration;

    /**
     * The cursor must sit on a row that has every column read here, or getColumnIndex returns -1
     * and the read fails. bucketName stays null and takenDate stays 0.
     */
    NsMusic(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("_id"));
        displayName = cursor.getString(cursor.getColumnIndex("_display_name"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        path = cursor.getString(cursor.getColumnIndex("_data"));
        modifiedDate = cursor.getLong(cursor.getColumnIndex("date_modified"));
        addedDate = cursor.getLong(cursor.getColumnIndex("date_added"));
        duration = 0;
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
        // For example, id 42 gives the external audio content URI with "/42" appended;
        // MusicListAdaptor compares this string with its saved selection.
        return Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
    }

    @Override
    public Bitmap getThumbnail(Context context) {
        return null;
    }

    @Override
    public int getOrientation() {
        return 0;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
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
        // 0 means not yet known, so a failed lookup, which returns 0, is tried again on the next
        // call. The singleton must already hold a context.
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
        return "NsMusic{" +
                "id=" + id +
                ", path='" + path + '\'' +
                ", displayName='" + displayName + '\'' +
                ", title='" + title + '\'' +
                ", bucketName='" + bucketName + '\'' +
                ", takenDate=" + takenDate +
                ", modifiedDate=" + modifiedDate +
                ", addedDate=" + addedDate +
                '}';
    }
}
