// Stand-in for the engine's thumbnail callback interface.
package com.lanlaza.kminternal.kinemaster.mediainfo;

import android.graphics.Bitmap;

public interface ThumbnailCallbackBitmap {
    void processThumbnail(Bitmap bitmap, int index, int totalCount, int timestamp);
}
