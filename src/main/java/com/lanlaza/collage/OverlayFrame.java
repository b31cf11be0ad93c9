/*
 * Draws a list of overlay images, each loaded from an installed asset package, onto either a layer
 * renderer or an Android Canvas. Each saved resource becomes an Item holding its split path,
 * fractional position, scale and rotation. The two draw methods walk the list, position the target
 * for each item and ask the item for its bitmap. Item.getImage consults a process-wide cache of
 * weak bitmap references, shared by all instances and guarded by one lock. On a miss it decodes
 * through getOverlayResourceInAsset and caches the result.
 */
package com.lanlaza.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.lanlaza.app.common.nexasset.assetpackage.AssetPackageManager;
import com.lanlaza.app.common.nexasset.assetpackage.AssetPackageReader;
import com.lanlaza.app.common.nexasset.assetpackage.ItemInfo;
import com.lanlaza.app.common.nexasset.store.AssetLocalInstallDB;
import com.lanlaza.collage.impl.SaveDataFormat;
import com.lanlaza.kminternal.kinemaster.config.KineMasterSingleTon;
import com.lanlaza.kminternal.nexvideoeditor.LayerRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OverlayFrame {
    private static final String LOG_TAG = "OverlayFrame";
    /**
     * Weak values let bitmaps be collected once nothing draws them; getImage sweeps the dead
     * entries.
     */
    private static Map<CachedBitmapInfo, WeakReference<Bitmap>> sBitmapCache = new HashMap<CachedBitmapInfo, WeakReference<Bitmap>>();
    /**
     * Counts getImage calls since the last sweep and is only touched under sBitmapCacheLock.
     */
    private static int sCleanCacheCount = 0;
    private static final Object sBitmapCacheLock = new Object();

    static class Item {
        String path;
        String mainId;
        String subPath;
        int type;
        float scale;
        float x;
        float y;
        int sampleSize;
        float rotate;
        /**
         * Copies one saved resource. A path without '@' is a main id alone, so subPath is null and
         * the item's own file is loaded.
         */
        Item(SaveDataFormat.ResourceOf ro) {
            path = ro.path;
            // path has the form "mainId@subPath"
            int atPosition = ro.path.indexOf('@');
            if (atPosition >= 0) {
                mainId = ro.path.substring(0, atPosition);
                subPath = ro.path.substring(atPosition + 1);
            }
            else {
                mainId = ro.path;
                subPath = null;
            }
            type = ro.type;
            scale = ro.scale;
            x = ro.x;
            y = ro.y;
            sampleSize = 1;
            rotate = ro.rotateDegree;

            // Must run after scale and sampleSize are assigned, because it rewrites both.
            mini();
        }

        /**
         * Images shown below full size are decoded at half resolution (inSampleSize 2), and the
         * draw scale is doubled to compensate. For example, scale 0.4 becomes 0.8 applied to a
         * half-size bitmap, which still draws at 0.4 of the original.
         */
        void mini() {
            if (scale < 1.0f) {
                sampleSize = 2;
                scale /= (1.0f / 2.0f);
            }
        }

        Bitmap getImage() {
            Bitmap image = null;
            // The key includes sampleSize, so full- and half-resolution decodes of one path are
            // cached separately.
            CachedBitmapInfo cacheKey = new CachedBitmapInfo(path, sampleSize);
            synchronized (sBitmapCacheLock) {
                WeakReference<Bitmap> cached = sBitmapCache.get(cacheKey);
                if (cached != null) image = cached.get();
                sCleanCacheCount++;
                // The sweep runs on every 31st call, when the counter goes from 31 back to 0. Dead
                // keys are gathered first and removed after the loop, because removing entries
                // while iterating the entry set would fail.
                if (sCleanCacheCount > 30) {
                    sCleanCacheCount = 0;
                    List<CachedBitmapInfo> toClean = null;
                    for (Map.Entry<CachedBitmapInfo, WeakReference<Bitmap>> e : sBitmapCache.entrySet()) {
                        if (e.getValue().get() == null) {
                            if (toClean == null) toClean = new ArrayList<CachedBitmapInfo>();
                            toClean.add(e.getKey());
                        }
                    }
                    if (toClean != null) {
                        for (CachedBitmapInfo bi : toClean) {
                            sBitmapCache.remove(bi);
                        }
                    }
                }

                if (image != null) {
                    Log.d(LOG_TAG, "getImage hit");
                    return image;
                }
            }
            // Decoding happens outside the lock, so two threads that miss on the same key may both
            // decode, and the later put replaces the earlier entry. A null result is not cached,
            // so a missing asset is retried on each call.
            image = getOverlayResourceInAsset(KineMasterSingleTon.getApplicationInstance().getApplicationContext(), mainId, subPath, sampleSize);
            if (image != null) {
                synchronized (sBitmapCacheLock) {
                    sBitmapCache.put(cacheKey, new WeakReference<Bitmap>(image));
                }
            }
            return image;
        }
    }

    List<Item> mOverlayFrames;

    public OverlayFrame() {
        mOverlayFrames = new ArrayList<Item>();
    }

    public OverlayFrame(SaveDataFormat saveData) {
        mOverlayFrames = new ArrayList<Item>();
        if (saveData.overlayResources != null) {
            for (SaveDataFormat.ResourceOf ro : saveData.overlayResources) {
                Log.d(LOG_TAG, "OverlayFrame() ro= "+ro.path);
                mOverlayFrames.add(new Item(ro));
            }
        }
    }

    /**
     * Replaces the current items instead of appending to them, and returns how many were loaded,
     * which is the list size afterwards.
     */
    public int loadData(SaveDataFormat saveData) {
        int loadCount = 0;
        mOverlayFrames.clear();
        if (saveData.overlayResources != null) {
            for (SaveDataFormat.ResourceOf ro : saveData.overlayResources) {
                Log.d(LOG_TAG, "loadData() ro= "+ro.path);
                mOverlayFrames.add(new Item(ro));
                loadCount++;
            }
        }
        return loadCount;
    }

    /**
     * Resolves relative against the directory of base: 'a/b/frame.png' with 'x.png' gives
     * 'a/b/x.png'. A base ending in '/' is simply prefixed, and a base with no '/' leaves relative
     * unchanged. A leading '..' or any '/..' throws SecurityException, which nothing here catches.
     */
    private static String relativePath(String base, String relative) {
        if (relative.startsWith("..") || relative.contains("/.."))
            throw new SecurityException("Parent Path References Not Allowed");
        if (base.endsWith("/"))
            return base + relative;
        int lastSlash = base.lastIndexOf('/');
        if (lastSlash < 0)
            return relative;
        return base.substring(0, lastSlash + 1) + relative;
    }

    /**
     * Returns null when mainID is not an installed item, or when opening or decoding throws
     * IOException. With entryID null, the item's own file path is decoded.
     */
    public static Bitmap getOverlayResourceInAsset(Context context, String mainID, String entryID, int inSampleSize) {

        AssetLocalInstallDB.getInstance(context);
        ItemInfo mainItem;
        mainItem = AssetPackageManager.getInstance().getInstalledItemById(mainID); // Main itemID
        if (null != mainItem) {
            try {
                AssetPackageReader reader = AssetPackageReader.readerForPackageURI(
                    KineMasterSingleTon.getApplicationInstance().getApplicationContext(),
                    mainItem.getPackageURI(), mainItem.getAssetPackage().getAssetId());
                String imagePath;
                if (entryID == null)
                    imagePath = mainItem.getFilePath();
                else
                    imagePath = relativePath(mainItem.getFilePath(), entryID); // sub Item ID
                BitmapFactory.Options displayOption = new BitmapFactory.Options();
                displayOption.inSampleSize = inSampleSize;
                InputStream in = reader.openFile(imagePath);
                try {
                    return BitmapFactory.decodeStream(in, null, displayOption);
                } finally {
                    // Runs even when decoding throws, so the package stream is always released.
                    in.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public int OnLayerRendererOverlayResource(LayerRenderer renderer, float layerWidth,
            float layerHeight) {
        Log.d(LOG_TAG, "OnLayerRendererOverlayResource() size="+mOverlayFrames.size());
        if (mOverlayFrames != null) {
            for (Item i : mOverlayFrames) {
                Log.d(LOG_TAG, "OnLayerRendererOverlayResource() x="+i.x*layerWidth+", y="+i.y*layerHeight);
                // Wrapping each item's transform in save/restore keeps translations, scales and
                // rotations from accumulating across items.
                renderer.save();

                // x and y are fractions of the layer size, so x 0.5 on a 1280-wide layer
                // translates to 640. The rotation is then about that point, which is the image's
                // center.
                renderer.translate(i.x * layerWidth, i.y * layerHeight);
                renderer.scale(i.scale, i.scale);
                renderer.rotate(i.rotate, 0.0f, 0.0f);

                Bitmap b = i.getImage();
                if (b != null) {
                    // The bitmap spans from minus half to plus half of its size on each axis,
                    // centering it on the translated origin.
                    renderer.drawBitmap(b, -b.getWidth() / 2, -b.getHeight() / 2, b.getWidth() / 2,
                            b.getHeight() / 2);
                }
                renderer.restore();
            }
        }
        return 0;
    }

    /**
     * Uses the same placement as the renderer path, but positions come from the canvas size and
     * the item scale is multiplied by clipArtScaleWidth.
     */
    public int OnPreviewOverlayResource(Canvas canvas, Rect dstRect, float clipArtScaleWidth) {
        if (mOverlayFrames != null) {
            int w = canvas.getWidth();
            int h = canvas.getHeight();
            Log.d(LOG_TAG, "OnPreviewOverlayResource w="+w+", h="+h);
            for (Item i : mOverlayFrames) {
                Bitmap b = i.getImage();
                canvas.save();

                canvas.translate(i.x * w, i.y * h);
                canvas.scale(i.scale * clipArtScaleWidth, i.scale * clipArtScaleWidth);
                canvas.rotate(i.rotate);

                if (b != null) {
                    Log.d(LOG_TAG, "OnPreviewOverlayResource x="+i.x*w+", y="+i.y*h);
                    final Rect dest = new Rect(-b.getWidth() / 2, -b.getHeight() / 2, b.getWidth() / 2,
                            b.getHeight() / 2);
                    canvas.drawBitmap(b, null, dest, null);
                }

                canvas.restore();
            }
        }
        return 0;
    }

    private static class CachedBitmapInfo {
        final String path;
        final int sampleSize;

        private CachedBitmapInfo(String path, int sampleSize) {
            // A null path is stored as the empty string, so equals and hashCode never dereference
            // null.
            this.path = path == null ? "" : path;
            this.sampleSize = sampleSize;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof CachedBitmapInfo))
                return false;
            if (o == this)
                return true;
            CachedBitmapInfo bi = (CachedBitmapInfo) o;
            return sampleSize == bi.sampleSize && path.equals(bi.path);
        }

        @Override
        public int hashCode() {
            // Equal keys have equal path and sampleSize, so this sum stays consistent with equals.
            return path.hashCode() + sampleSize;
        }
    }
}
