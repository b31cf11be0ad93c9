/*
 * Decodes an installed item's icon: it opens the item's package folder from its package URI, reads
 * the icon path inside it and returns BitmapFactory's result, which is null when the data cannot
 * be decoded.
 */
package com.lanlaza.app.common.nexasset.assetpackage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanlaza.app.common.util.CloseUtil;

import java.io.IOException;
import java.io.InputStream;

public class IconHelper {
    private IconHelper() {
    }

    /**
     * Decodes the item's icon from its package, or returns null if the item has none.
     */
    public static Bitmap getAssetItemBitmap(Context context, ItemInfo item) throws IOException {
        // An item without an icon returns before any reader is opened.
        if (item.getIconPath() == null) return null;
        AssetPackageReader reader = AssetPackageReader.readerForPackageURI(context, item.getPackageURI(), item.getAssetPackage().getAssetId());
        InputStream in = null;
        try {
            in = reader.openFile(item.getIconPath());
            return BitmapFactory.decodeStream(in);
        } finally {
            CloseUtil.closeSilently(in);
            CloseUtil.closeSilently(reader);
        }
    }
}
