// Stand-in for the video-engine SDK's nexOverlayImage: an id and the bitmap it shows (a resource the app names, or a subclass's own).
package com.lanlaza.nexeditorsdk;

import android.content.Context;
import android.graphics.Bitmap;

public class nexOverlayImage {
    private final String mId;
    private Context context;
    private int resourceId;
    /** Set by a subclass when its bitmap must be made again. */
    protected boolean mUpdate = true;

    public nexOverlayImage(String id) {
        mId = id;
    }

    public nexOverlayImage(String id, Context context, int resourceId) {
        this(id);
        this.context = context;
        this.resourceId = resourceId;
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    protected Bitmap getUserBitmap() {
        return null;
    }

    protected String getUserBitmapID() {
        return mId;
    }
}
