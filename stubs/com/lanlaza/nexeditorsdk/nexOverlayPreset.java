// Stand-in for the SDK's sticker catalogue: images of the installed asset items, by item id.
package com.lanlaza.nexeditorsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanlaza.app.common.nexasset.assetpackage.AssetPackageManager;
import com.lanlaza.app.common.nexasset.assetpackage.AssetPackageReader;
import com.lanlaza.app.common.nexasset.assetpackage.ItemInfo;
import com.lanlaza.app.common.util.CloseUtil;

import java.io.IOException;
import java.io.InputStream;

public class nexOverlayPreset {
    private static nexOverlayPreset sInstance;
    private final Context context;

    private nexOverlayPreset(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized nexOverlayPreset getOverlayPreset(Context context) {
        if (sInstance == null)
            sInstance = new nexOverlayPreset(context);
        return sInstance;
    }

    /**
     * null when no installed item has the id.
     */
    public nexOverlayImage getOverlayImage(final String id) {
        final ItemInfo item = AssetPackageManager.getInstance(context).getInstalledItemById(id);
        if (item == null)
            return null;
        return new nexOverlayImage(id) {
            @Override
            protected Bitmap getUserBitmap() {
                AssetPackageReader reader = null;
                try {
                    reader = AssetPackageReader.readerForPackageURI(context, item.getPackageURI(), item.getAssetPackage().getAssetId());
                    InputStream in = reader.openFile(item.getFilePath());
                    try {
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    return null;
                } finally {
                    CloseUtil.closeSilently(reader);
                }
            }
        };
    }
}
