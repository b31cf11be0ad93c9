/*
 * Common view of an audio track or a saved video from the media store, giving ids, names, content
 * URI, thumbnail, size, dates and a millisecond duration that is 0 when unknown.
 */
package com.quavevik.components.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;

public interface nsMedia {
    int THUMBNAIL_SIZE = 200;

    long getId();
    String getBucketName();

    String getDisplayName();

    String getTitle();

    String getPath();
    Uri getUri();
    Bitmap getThumbnail(Context context);

    int getOrientation();
    int getWidth();
    int getHeight();

    long getModifiedDate();
    long getAddedDate();
    long getTakenDate();

    int duration();

    Location getLocation();

    String toString();
}
