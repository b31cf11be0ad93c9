// Stand-in for the SDK's overlay image: the base the engine pulls an overlay's bitmap from.
package com.lanlaza.nexeditorsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class nexOverlayImage {
    private final String mId;
    private String mPath;
    private Context mContext;
    private int mResourceId;
    private Bitmap mBitmap;
    /** Set by a subclass when its bitmap must be made again. */
    protected boolean mUpdate = true;

    public nexOverlayImage(String id) {
        mId = id;
    }

    /**
     * An image shown from a file.
     */
    public nexOverlayImage(String id, String path) {
        mId = id;
        mPath = path;
    }

    /**
     * An image shown from a drawable resource.
     */
    public nexOverlayImage(String id, Context context, int resourceId) {
        mId = id;
        mContext = context;
        mResourceId = resourceId;
    }

    public String getId() {
        return mId;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * How long an item of this image is shown when no time is given, in ms.
     */
    public int getDefaultDuration() {
        return 6000;
    }

    public int getWidth() {
        Bitmap b = getBitmap();
        return b == null ? 0 : b.getWidth();
    }

    public int getHeight() {
        Bitmap b = getBitmap();
        return b == null ? 0 : b.getHeight();
    }

    protected Bitmap getUserBitmap() {
        if (mContext != null)
            return BitmapFactory.decodeResource(mContext.getResources(), mResourceId);
        return mPath == null ? null : BitmapFactory.decodeFile(mPath);
    }

    protected Bitmap getUserBitmap(float scale) {
        return getUserBitmap();
    }

    protected String getUserBitmapID() {
        return mId;
    }

    /**
     * The image's bitmap, made again after mUpdate was set.
     */
    Bitmap getBitmap() {
        if (mBitmap == null || mUpdate) {
            mUpdate = false;
            mBitmap = getUserBitmap();
        }
        return mBitmap;
    }
}
