/*
 * Keeps a process-wide registry of color lookup tables for collage filters, laid out as 512x512
 * bitmaps of 8x8 tiles of 64x64 pixels. Creating the single instance lists installed, non-hidden
 * filter items of type lut. The resister methods append tables read from app assets as bitmaps,
 * cube files or LG tables, each getting a new integer id. Bitmaps load lazily in getBitmap, which
 * first consults an LRU cache keyed by that id. simulateLut previews a table on the CPU by
 * sampling it for every pixel of a bitmap.
 */
package com.lanlaza.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import com.lanlaza.app.common.nexasset.assetpackage.AssetPackageManager;
import com.lanlaza.app.common.nexasset.assetpackage.AssetPackageReader;
import com.lanlaza.app.common.nexasset.assetpackage.ItemCategory;
import com.lanlaza.app.common.nexasset.assetpackage.ItemInfo;
import com.lanlaza.app.common.nexasset.assetpackage.ItemType;
import com.lanlaza.app.common.util.CloseUtil;
import com.lanlaza.kminternal.kinemaster.config.EditorGlobal;
import com.lanlaza.kminternal.kinemaster.config.KineMasterSingleTon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LUTFilterManager {
    private static final String LOG_TAG = "LUTFilterManager";

    /**
     * Guards only the creation of the cache; reads and writes go through LruCache's own locking.
     */
    private Object m_cacheLock = new Object();
    private LruCache<Integer, Bitmap> mLUTBmpCache;

    private Context context;
    /**
     * With LruCache's default size of one per entry, this caps the cache at ten bitmaps, dropping
     * the least recently used first.
     */
    private static int max_lut_entry = 10;
    /**
     * Static counter shared by all LUT objects; each construction takes the next value, starting
     * at 1.
     */
    private static int ids = 1;
    private List<CollageLUT> collageLUTList = new ArrayList<CollageLUT>();
    private LUTFilterManager(Context context) {
        this.context = context;
        initLUTCache();
        resolve();
    }
     private void initLUTCache() {
         synchronized (m_cacheLock) {
             if (mLUTBmpCache == null)
                mLUTBmpCache = new LruCache<Integer, Bitmap>(max_lut_entry) {
                    @Override
                    protected void entryRemoved (boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {
                        // LruCache calls this on eviction and also when a put replaces an entry or
                        // remove drops one; it only logs.
                        Log.d(LOG_TAG, "The entry is being removed / key:" + key);
                    }
                };
         }
     }

    public abstract class CollageLUT {
        /**
         * Ids follow registration order: with three installed lut items, resolve gives them 1, 2
         * and 3, and the first resister call returns 4, if no LUT was created before.
         */
        int intId = ids++;
        protected String name;
        protected CollageLUT() {

        }
        public int getId() {
            return intId;
        }

        public String getName() {
            return name;
        }

        public abstract Bitmap getBitmap();

        // Rearranges a 64x64x64 table (read from its end) into the 512x512 layout of 8x8 tiles.
        protected Bitmap dimensionConvertedBitmap(int[] lutGlLwTable) {

            // 512 * 512 = 262144 = 64 * 64 * 64, so every table entry fills exactly one pixel.
            IntBuffer intBufferArray = IntBuffer.allocate(512 * 512);
            int[] converted = intBufferArray.array();
            int a, r, g, b;
            for (r = 0; r < 8; r++) {
                for (g = 0; g < 8; g++) {
                    for (b = 0; b < 64; b++) {
                        for (a = 0; a < 64; a++) {
                            // Tile column r and tile row g take the 4096-entry block 63 - (8r +
                            // g), starting at its last 64-entry row; a walks up that block row by
                            // row while b runs along it. Example: r = 1, g = 0, a = 0, b = 0
                            // writes pixel (64, 0) from index 262080 - 32768 = 229312.
                            converted[r * 64 + g * 512 * 64 + b + a * 512] =
                                    lutGlLwTable[262080 - r * 512 * 64 - g * 64 * 64 + b - a * 64];
                        }
                    }
                }
            }
            int w = 512, h = 512;
            return Bitmap.createBitmap(converted, w, h, Bitmap.Config.ARGB_8888);
        }
        // Rearranges a 64x4096 strip into the 512x512 layout of 8x8 tiles.
        protected Bitmap getLutBitmap512X512(Bitmap lutBmp) {


            int w = 512, h = 512;
            IntBuffer lutArray = IntBuffer.allocate(512 * 512);
            IntBuffer intBufferArray = IntBuffer.allocate(512 * 512);

            int a, r, g, b;
            // The bitmap must hold at most 262144 pixels; a 64x4096 strip fills the array exactly,
            // in row order.
            lutBmp.getPixels(lutArray.array(), 0, lutBmp.getWidth(), 0, 0, lutBmp.getWidth(), lutBmp.getHeight());
            int lutGlLwTable[] = lutArray.array();
            int[] converted = intBufferArray.array();
            for (r = 0; r < 8; r++) {
                for (g = 0; g < 8; g++) {
                    for (b = 0; b < 64; b++) {
                        for (a = 0; a < 64; a++) {
                            converted[r * 64 + g * 512 * 64 + b + a * 512] =
                                    lutGlLwTable[262080 - r * 512 * 64 - g * 64 * 64 + b - a * 64];
                        }
                    }
                }
            }
            return Bitmap.createBitmap(converted, w, h, lutBmp.getConfig());
        }
        protected void setBitmapCache(Bitmap bmp) {
            // Keyed by this LUT's id in the manager's shared cache; an entry can be evicted later,
            // after which getBitmap loads it again.
            mLUTBmpCache.put(intId, bmp);
        }
        protected Bitmap getBitmapCache() {
            return mLUTBmpCache.get(intId);
        }

        /**
         * CPU preview of the LUT. getBitmap must return null or a bitmap of at least 512x512; with
         * null, src is returned unchanged. The output is always fully opaque.
         */
        public Bitmap simulateLut(Bitmap src) {
            IntBuffer lutArray0 = IntBuffer.allocate(512 * 512);
            Bitmap lutBmp0 = getBitmap();
            if (lutBmp0 == null)
                return src;
            // Reads only the top-left 512x512 pixels, with stride 512.
            lutBmp0.getPixels(lutArray0.array(), 0, 512, 0, 0, 512, 512);
            int[] lutGlLwTable0 = lutArray0.array();

            IntBuffer array = IntBuffer.allocate(src.getWidth() * src.getHeight());
            src.getPixels(array.array(), 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());


            int pixels[] = array.array();

            int len = pixels.length;
            int color, r1, r2, g1, g2, b1, b2, b_y1, b_y2;
            float r, g, b;
            int r_y1, r_y2, g_y2;
            int upper1, upper2, upper3;
            for (int i = 0; i < len; i++) {
                color = pixels[i];
                // Channels are scaled by 63/256, so 255 maps to 62.75 and the ceiling never passes
                // 63; 128 maps to 31.5, giving floor 31 and ceiling 32.
                r = ((color >> 16) & 0xff) / 256.0f * 63.0f;
                g = ((color >> 8) & 0xff) / 256.0f * 63.0f;
                b = (color & 0xff) / 256.0f * 63.0f;

                b1 = (int) Math.floor(b);
                b2 = (int) Math.ceil(b);
                // Blue picks the tile: blue % 8 sets the tile row and blue / 8 the tile column,
                // each times 64. For blue 31, b1 becomes 7 * 64 = 448 and b_y1 becomes 3 * 64 =
                // 192.
                b_y1 = (b1 % 8);
                b_y1 = (b1 - b_y1) / 8;
                b_y2 = (b2 % 8);
                b_y2 = (b2 - b_y2) / 8;
                b_y1 *= 64;
                b1 = b1 % 8;
                b1 *= 64;
                b_y2 *= 64;
                b2 = b2 % 8;
                b2 *= 64;
                r1 = (int) Math.floor(r);
                g1 = (int) Math.floor(g);
                r2 = (int) Math.ceil(r);
                g2 = (int) Math.ceil(g);

                // Index is (tile row offset + red) * 512 + tile column offset + green, so red
                // selects the row and green the column within the tile. For all channels at 128
                // this is 479 * 512 + 223 = 245471.
                r_y1 = lutGlLwTable0[(b1 + r1) * 512 + b_y1 + g1];
                r_y2 = lutGlLwTable0[(b1 + r2) * 512 + b_y1 + g1];
                g_y2 = lutGlLwTable0[(b1 + r1) * 512 + b_y1 + g2];

                Math.floor(b);
                // samples of the upper blue slice; they are not blended into the result
                upper1 = lutGlLwTable0[(r1 + b2) * 512 + b_y2 + g1];
                upper2 = lutGlLwTable0[(b2 + r2) * 512 + b_y2 + g1];
                upper3 = lutGlLwTable0[(r1 + b2) * 512 + b_y2 + g2];

                // Red blends r_y1 and r_y2 by the fractional red, green blends r_y1 and g_y2 by
                // the fractional green, and blue comes straight from r_y1. With red at 31.5, both
                // red samples weigh 0.5.
                array.put(i, 0xff000000
                        | (int) (((r_y1 >> 16) & 0xff) * (1.0f - (r - r1)) + ((r_y2 >> 16) & 0xff) * (r - r1)) << 16
                        | (int) (((r_y1 >> 8) & 0xff) * (1.0f - (g - g1)) + ((g_y2 >> 8) & 0xff) * (g - g1)) << 8
                        | r_y1 & 0xff);
            }

            // Bitmap.getConfig can return null, and ARGB_8888 is used then.
            if (src.getConfig() != null)
                return Bitmap.createBitmap(array.array(), src.getWidth(), src.getHeight(), src.getConfig());
            else
                return Bitmap.createBitmap(array.array(), src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        }
    }
    private class nexAssetPackageLut extends CollageLUT {

        private String itemId;
        public nexAssetPackageLut(String itemId) {
            this.itemId = itemId;
        }

        public Bitmap getBitmap() {
            Bitmap bmp = getBitmapCache();
            if(bmp != null)
                return bmp;
            // An id that is not installed skips loading and returns null.
            ItemInfo item = AssetPackageManager.getInstance(context).getInstalledItemById(itemId);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Keeps decoded pixels at their stored size so the exact size checks below can match.
            options.inScaled = false;
            if (item != null) {
                AssetPackageReader reader = null;
                try {
                    reader = AssetPackageReader.readerForPackageURI(KineMasterSingleTon.getApplicationInstance().getApplicationContext(), item.getPackageURI(), item.getAssetPackage().getAssetId());
                    if (reader != null) {
                        InputStream inpuStream = reader.openFile(item.getFilePath());
                        bmp = BitmapFactory.decodeStream(inpuStream, null, options);
                        inpuStream.close();
                        if (bmp != null) {

                            // Only 512x512 and 64x4096 images are cached; any other size is
                            // returned uncached, so the next call decodes it again.
                            if (bmp.getWidth() == 512 && bmp.getHeight() == 512) {
                                setBitmapCache(bmp);

                            } else if (bmp.getWidth() == 64 && bmp.getHeight() == 4096) {
                                bmp = getLutBitmap512X512(bmp);
                                setBitmapCache(bmp);
                            }

                        } else {
                            Log.d(LOG_TAG, "itemId=" + itemId + ", bmp fail!");
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    CloseUtil.closeSilently(reader);
                }

            }
            return bmp;
        }
    }
    private class androidAssetLGLut extends  CollageLUT {
        private String path;
        public androidAssetLGLut(String path) {
            this.path = path;
        }

        public Bitmap getBitmap() {
            Bitmap bmp = getBitmapCache();
            if(bmp != null)
                return bmp;

            InputStream inputStream;
            try {
                inputStream = context.getAssets().open(path);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                try {

                    copy(inputStream, os);

                    byte[] lut = os.toByteArray();
                    // The returned table must have 262144 entries, since the conversion reads
                    // indexes up to 262080 + 63 = 262143.
                    int[] values = EditorGlobal.getEditor().makeLGLUT(lut, 0, os.size());
                    if (values != null) {
                        bmp = dimensionConvertedBitmap(values);
                    }
                    // The result is not put into the cache, so each call reads and converts the
                    // asset again; the finally block closes the stream before returning.
                    return bmp;
                }finally {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return bmp;
        }

    }
    private class androidAssetCubeLut extends  CollageLUT {
        private String path;
        public androidAssetCubeLut(String path) {
            this.path = path;
        }
        public Bitmap getBitmap() {
            Bitmap bmp = getBitmapCache();
            if(bmp != null)
                return bmp;

            InputStream inputStream;
            try {
                inputStream = context.getAssets().open(path);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                try {

                    copy(inputStream, os);

                    byte[] wLut = os.toByteArray();
                    int[] lgLut;
                    // Same path as the LG table, with the bytes handed to makeCubeLUT instead; it
                    // also bypasses the cache.
                    lgLut = EditorGlobal.getEditor().makeCubeLUT(wLut, 0, os.size());
                    if (lgLut != null) {
                        bmp = dimensionConvertedBitmap(lgLut);
                    }
                    return bmp;
                }finally {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return bmp;
        }

    }
    private class androidAssetBitmapLut extends  CollageLUT {
        private String path;
        public androidAssetBitmapLut(String path) {
            this.path = path;
        }

        public Bitmap getBitmap() {
            Bitmap bmp = getBitmapCache();
            if(bmp != null)
                return bmp;

            InputStream inputStream;
            try {
                inputStream = context.getAssets().open(path);

                // Decoded with default options, unlike the package variant, which turns off
                // density scaling.
                bmp=BitmapFactory.decodeStream(inputStream);

                inputStream.close();

                if(bmp != null && bmp.getWidth() == 512 && bmp.getHeight() == 512) {
                    setBitmapCache(bmp);

                }else if(bmp != null && bmp.getWidth() == 64 && bmp.getHeight() == 4096) {
                    bmp = getLutBitmap512X512(bmp);
                    setBitmapCache(bmp);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return bmp;
        }

    }
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 4096-byte chunks until read reports end of stream; a read of zero bytes just
        // loops again.
        byte[] buffer = new byte[0x1000];
        for (;;) {
            int rc = in.read(buffer);
            if (-1 == rc)
                break;
            out.write(buffer, 0, rc);
        }
    }
    static LUTFilterManager inst;

    /**
     * The first caller's context is kept for the process; contexts passed later are ignored.
     */
    public static LUTFilterManager getInstance(Context context) {
        if(inst == null) {
            inst = new LUTFilterManager(context);
        }

        return inst;
    }

    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static LUTFilterManager getInstance() {
        return inst;
    }

    /**
     * Each call appends every installed, visible lut item again with new ids, so calling it a
     * second time leaves duplicates.
     */
    public void resolve() {
        List<ItemInfo> listItem = AssetPackageManager.getInstance().getInstalledItemsByCategory(ItemCategory.filter);
        for(ItemInfo item: listItem) {
            ItemType type = item.getType();
            if(type == ItemType.lut && !item.isHidden()) {
                collageLUTList.add(new nexAssetPackageLut(item.getId()));
            }
        }
    }

    /**
     * Only records the path; the asset is opened on the first getBitmap call. The returned id is
     * what getLutBitmap and getLutFilter take.
     */
    public int resisterBitmapLutFromAsset(String path) {
        CollageLUT lut = new androidAssetBitmapLut(path);
        collageLUTList.add(lut);
        return lut.getId();
    }

    public int resisterCubeLutFromAsset(String path) {
        CollageLUT lut = new androidAssetCubeLut(path);
        collageLUTList.add(lut);
        return lut.getId();
    }

    public int resisterLGLutFromAsset(String path) {
        CollageLUT lut = new androidAssetLGLut(path);
        collageLUTList.add(lut);
        return lut.getId();
    }
    /**
     * Returns the manager's own list, so changes made through it alter the registry.
     */
    public List<CollageLUT> getLutFilters() {
        return collageLUTList;
    }

    /**
     * Linear scan by id; returns null both for an unknown id and when loading that LUT fails.
     */
    public Bitmap getLutBitmap(int lutId) {
       Iterator<CollageLUT> iter = collageLUTList.iterator();
       CollageLUT lut;
        while(iter.hasNext()) {
            lut = iter.next();
            if(lut.intId == lutId) {
                return lut.getBitmap();
            }
        }

        return null;
    }

    public CollageLUT getLutFilter(int lutId) {
        Iterator<CollageLUT> iter = collageLUTList.iterator();
        CollageLUT lut;
        while(iter.hasNext()) {
            lut = iter.next();
            if(lut.intId == lutId) {
                return lut;
            }
        }

        return null;
    }
}
