/*
 * Describes one collage media item (an image, video or audio) reached through a file path, a
 * content URI, a raw resource id or an installed asset item. A factory picks a constructor, and
 * the constructor probes the content type, the pixel size, the duration and sometimes the rotation
 * without decoding pixels. Decoded bitmaps go into one static map shared by every instance, keyed
 * by path and requested size and guarded by one lock. That map holds weak references, and dead
 * entries are swept on every 31st lookup. Trim, face and video-thumbnail state is kept per
 * instance, and getSaveData together with the SourceOf constructor carries the persisted fields
 * across a save and restore.
 */
package com.lanlaza.collage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;

import com.lanlaza.app.common.nexasset.assetpackage.AssetPackageManager;
import com.lanlaza.app.common.nexasset.assetpackage.AssetPackageReader;
import com.lanlaza.app.common.nexasset.assetpackage.ItemInfo;
import com.lanlaza.app.common.task.Task;
import com.lanlaza.app.common.util.CopyUtil;
import com.lanlaza.app.common.util.FileType;
import com.lanlaza.collage.impl.SaveDataFormat;
import com.lanlaza.kminternal.kinemaster.config.KineMasterSingleTon;
import com.lanlaza.kminternal.kinemaster.editorwrapper.ContentPathResolve;
import com.lanlaza.kminternal.kinemaster.mediainfo.MediaInfo;
import com.lanlaza.kminternal.kinemaster.mediainfo.ThumbnailCallbackBitmap;
import com.lanlaza.kminternal.kinemaster.utils.facedetect.FaceInfo;
import com.lanlaza.nexeditorsdk.nexAssetPackageManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Source {
    private static final String LOG_TAG = "UriSource";

    /**
     * Set only for URI sources, either by the URI constructor or by restoring saved data whose
     * sourceType is URI.
     */
    ContentResolver cr;
    Uri uri;
    /**
     * Pixel size, taken from a bounds-only decode, from media metadata or from saved data. It
     * stays 0 when probing returns early, and isValidSource then reports the source as invalid.
     */
    int originalWidth;
    int originalHeight;
    /**
     * Holds TypeOfVideo, TypeOfImage or TypeOfAudio, or 0 when no type could be determined.
     */
    int contentType;
    /**
     * For FILE this is the file path. For ASSET_ITEM it is either "itemId" or "itemId@file". When
     * restored from saved data it is the getPath string with its "asset:" or "raw:" prefix
     * removed.
     */
    String path;
    Resources res;
    int resId;
    int sourceType;
    /**
     * Rotation in degrees. It comes from the MediaStore orientation column, from video metadata,
     * from EXIF inside rotate(), or from saved data.
     */
    int rotate;
    int videoLayerId;
    /**
     * Once true, rotate() returns the cached value without querying anything. The URI constructor
     * sets it for videos because it has already read the rotation from the container.
     */
    boolean rotateResolved = false;
    /**
     * completeFaceDetect records that detection has run, whether or not it found a face. faceRect
     * stays null when no face was found or before detection has run.
     */
    RectF faceRect = null;
    boolean completeFaceDetect = false;
    /**
     * Use the same time unit as duration. A value of 0 in either trim field makes applyTrim a
     * no-op.
     */
    int trimStartTime = 0;
    int trimDuration = 0;
    int playStartTime = 0;
    int duration;

    /**
     * These codes are written by getSaveData and read back by the restoring constructor, so their
     * values must stay stable.
     */
    static final int SourceType_FILE = 1;
    static final int SourceType_URI = 2;
    static final int SourceType_RESOURCE_RAW = 3;
    static final int SourceType_ASSET_ITEM = 4;

    /**
     * Also persisted through SaveDataFormat. contentType 0 means the type is unknown.
     */
    public final static int TypeOfVideo = 1;
    public final static int TypeOfImage = 2;
    public final static int TypeOfAudio = 3;

    /**
     * Shared by all Source instances and touched only while holding sBitmapCacheLock. Values are
     * weak references, so a cached bitmap survives only while some caller still holds it strongly.
     */
    private static Map<CachedBitmapInfo,WeakReference<Bitmap>> sBitmapCache = new HashMap<CachedBitmapInfo, WeakReference<Bitmap>>();
    /**
     * Counts lookups across both getImage overloads. When it passes 30 it is reset and entries
     * whose bitmap has been collected are removed.
     */
    private static int sCleanCacheCount = 0;
    private static final Object sBitmapCacheLock = new Object();
    /**
     * Per-instance weak handle on the thumbnail used by getMiniImage, so repeated calls reuse it
     * until it is collected.
     */
    private WeakReference<Bitmap> refThumbnailBitmap;
    /**
     * A single thread, so face detections from every instance run one at a time in submission
     * order.
     */
    private final static ExecutorService sfaceDetectThreadExcutor = Executors.newSingleThreadExecutor();


    /**
     * Cache key. The width-only getImage passes 1 as maxSize and the other overload passes
     * maxPixels, so the same width and height normally map to separate entries for the two
     * overloads.
     */
    private static class CachedBitmapInfo {
        final String path;
        final int maxWidth;
        final int maxHeight;
        final int maxSize;

        private CachedBitmapInfo(String path, int maxWidth, int maxHeight, int maxSize) {
            // A null path becomes the empty string so that equals and hashCode never dereference
            // null.
            this.path = path == null ? "" : path;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.maxSize = maxSize;
        }

        /**
         * Two keys are equal only when the path and all three size fields match.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (!(o instanceof CachedBitmapInfo)) {
                return false;
            }
            if (o == this) {
                return true;
            }
            CachedBitmapInfo info = (CachedBitmapInfo)o;
            return this.maxSize == info.maxSize
                    && this.maxHeight == info.maxHeight
                    && this.maxWidth == info.maxWidth
                    && this.path.equals(info.path);
        }

        @Override
        public int hashCode() {
            // Agrees with equals because it combines the same four fields. For example, 320, 240
            // and 1 add 61120 + 14640 + 199 = 75959 to the path's hash.
            return path.hashCode() + maxWidth * 191 + maxHeight * 61 + maxSize * 199;
        }

    }

    /**
     * Reads MediaStore columns first, then refines by content type. Images and unknown types have
     * their size re-measured from the file descriptor, and videos have their rotation read from
     * the container.
     */
    private Source(ContentResolver cr, Uri uri) {
        this.cr = cr;
        this.uri = uri;
        sourceType = SourceType_URI;
        // "duration" is given as a raw column name rather than a MediaColumns constant.
        String[] projection = {
                MediaColumns.MIME_TYPE,
                MediaColumns.WIDTH,
                MediaColumns.HEIGHT,
                "duration",
                MediaColumns.ORIENTATION,
        };
        Cursor c = cr.query(uri, projection, null, null, null);
        String mimeType = null;
        if (c != null && c.getCount() > 0) {
            // When the query returns several rows, the values from the last row are the ones kept.
            while (c.moveToNext()) {
                mimeType = c.getString(c.getColumnIndex(MediaColumns.MIME_TYPE));
                originalWidth = c.getInt(c.getColumnIndex(MediaColumns.WIDTH));
                originalHeight = c.getInt(c.getColumnIndex(MediaColumns.HEIGHT));
                duration = c.getInt(c.getColumnIndex("duration"));
                rotate = c.getInt(c.getColumnIndex(MediaColumns.ORIENTATION));
            }
        }
        if (c != null) {
            c.close();
        }
        // The MIME prefix chooses the type. Any other prefix, or a missing MIME type, leaves
        // contentType at 0.
        if(mimeType != null){
            if(mimeType.startsWith("video"))
                contentType = TypeOfVideo;
            else if (mimeType.startsWith("image"))
                contentType = TypeOfImage;
            else if (mimeType.startsWith("audio"))
                contentType = TypeOfAudio;
        }
        // Unknown types get a bounds decode too, so a readable image without a MIME type still
        // gets its size while contentType stays 0. This size overrides the WIDTH and HEIGHT read
        // from the cursor.
        if(contentType == TypeOfImage || contentType == 0)
        {
            try {
                ParcelFileDescriptor parcelFileDescriptor = cr.openFileDescriptor(uri, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                // bitmap만을 위해서 사용됨. 실제로 image가 load되지 않음.
                Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                int imageHeight = options.outHeight;
                int imageWidth = options.outWidth;

                // If the bounds decode fails, BitmapFactory leaves outWidth and outHeight at -1,
                // and those values become the size.
                originalWidth = imageWidth;
                originalHeight = imageHeight;
                parcelFileDescriptor.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else if(contentType == TypeOfVideo)
        {
            // Latched here so that a later orient() keeps the container rotation instead of
            // querying the MediaStore orientation column.
            rotateResolved = true;
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(KineMasterSingleTon.getApplicationInstance().getApplicationContext(),uri);
            String rotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (rotation != null) {
                // The metadata is a decimal string such as "90". A non-numeric value would throw
                // NumberFormatException out of the constructor.
                rotate = Integer.valueOf(rotation);
            }
            try {
                mmr.close();
            } catch (IOException e) {
                // The constructor declares no checked exceptions, so the IOException from close is
                // rethrown unchecked.
                throw sneakyThrow(e);
            }
        }
        Log.d(LOG_TAG,"Source() uri="+uri.toString()+", width="+originalWidth+", height="+originalHeight+", duration="+duration+", orient="+rotate+", contentType="+contentType);
    }

    Source(Context context, SaveDataFormat.SourceOf sourceOf) {
        this.path = sourceOf.path;
        if (sourceOf.path.startsWith("asset:")) {
            this.path = sourceOf.path.substring(6);
        } else if (sourceOf.path.startsWith("raw:")) {
            this.path = sourceOf.path.substring(4);
        }
        this.resId = sourceOf.resId;
        this.originalWidth = sourceOf.originalWidth;
        this.originalHeight = sourceOf.originalHeight;
        this.contentType = sourceOf.contentType;
        this.sourceType = sourceOf.sourceType;
        this.rotate = sourceOf.rotate;
        this.duration = sourceOf.duration;
        this.trimStartTime = sourceOf.trimStartTime;
        this.trimDuration = sourceOf.trimDuration;
        if (this.sourceType == SourceType_URI) {
            // For URI sources the saved path is the uri.toString() that getPath wrote, so parsing
            // it gives back an equivalent Uri.
            this.uri = Uri.parse(this.path);
            this.cr = context.getContentResolver();
        } else if (this.sourceType == SourceType_RESOURCE_RAW) {
            this.res = context.getResources();
        }
    }

    /**
     * Raw resources are always treated as images. Their size comes from a bounds-only decode of
     * the resource stream.
     */
    private Source(Resources res, int resId) {
        this.resId = resId;
        this.res = res;
        sourceType = SourceType_RESOURCE_RAW;

        InputStream ims = res.openRawResource(resId);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // bitmap만을 위해서 사용됨. 실제로 image가 load되지 않음.
        Bitmap image = BitmapFactory.decodeStream(ims, null, options);
        try {
            // Closed right after the bounds decode. A close failure is only logged and does not
            // change the measured size.
            ims.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        originalWidth = imageWidth;
        originalHeight = imageHeight;
        contentType = TypeOfImage;
    }


    /**
     * Handles both FILE and ASSET_ITEM. Either branch can return early with contentType and size
     * still 0, which makes isValidSource false.
     */
    private Source(String path, int sourceType) {
        this.path = path;
        this.sourceType = sourceType;
        if (sourceType == SourceType_FILE) {
            // FileType decides between image and video. A file that is neither keeps contentType 0
            // and size 0 without returning early.
            FileType fileType = FileType.fromFile(KineMasterSingleTon.getApplicationInstance().getApplicationContext().getContentResolver(), path);
            if (fileType == null) {
                Log.d(LOG_TAG, "Source type fail!=" + path + ", type=" + sourceType);
                return;
            } else {
                if (fileType.isImage()) {
                    contentType = TypeOfImage;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;

                    // bitmap만을 위해서 사용됨. 실제로 image가 load되지 않음.
                    Bitmap image = BitmapFactory.decodeFile(path, options);
                    int imageHeight = options.outHeight;
                    int imageWidth = options.outWidth;

                    originalWidth = imageWidth;
                    originalHeight = imageHeight;
                } else if (fileType.isVideo()) {
                    contentType = TypeOfVideo;
                    // If MediaInfo returns null, the video keeps size 0 and duration 0.
                    MediaInfo info = MediaInfo.getInfo(path);
                    if (info != null) {
                        originalWidth = info.getWidth();
                        originalHeight = info.getHeight();
                        duration = info.getDuration();
                    }
                }
            }
        } else if (sourceType == SourceType_ASSET_ITEM) {
            this.path = path;
            int posJoint = path.indexOf('@');
            String itemId = null;
            String itemPath = null;
            // The split needs '@' after position 0. For example, "pkg.item@img/a.png" gives itemId
            // "pkg.item" and itemPath "img/a.png". A leading '@', or no '@' at all, makes the
            // whole string the itemId.
            if (posJoint > 0) {
                itemId = path.substring(0, posJoint);
                itemPath = path.substring(posJoint+1);
            } else {
                itemId = path;
            }
            ItemInfo item = AssetPackageManager.getInstance().getInstalledItemById(itemId);
            if (item == null) {
                Log.d(LOG_TAG, "Source asset fail!=" + path + ", type=" + sourceType);
                return;
            } else {
                try {
                    AssetPackageReader reader = AssetPackageReader.readerForPackageURI(
                            KineMasterSingleTon.getApplicationInstance().getApplicationContext(),
                            item.getPackageURI(),
                            item.getAssetPackage().getAssetId()
                            );
                    String assetPath = item.getFilePath();
                    if (itemPath != null) {
                        // The file is resolved against the directory of the item's own file path,
                        // and relativePath rejects parent references.
                        assetPath = relativePath(assetPath, itemPath);
                    }
                    InputStream is = reader.openFile(assetPath);
                    // Asset items are always treated as images, whatever the file holds.
                    contentType = TypeOfImage;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;

                    // bitmap만을 위해서 사용됨. 실제로 image가 load되지 않음.
                    Bitmap image = BitmapFactory.decodeStream(is, null, options);
                    int imageHeight = options.outHeight;
                    int imageWidth = options.outWidth;

                    originalWidth = imageWidth;
                    originalHeight = imageHeight;

                    is.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Resolves relative against the directory of path. "a/b/item.xml" with "img.png" gives
     * "a/b/img.png", and "a/b/" with "img.png" gives "a/b/img.png". A path without any '/' returns
     * relative unchanged. A relative that starts with ".." or contains "/.." throws
     * SecurityException, which is unchecked and so propagates through the constructor or the
     * decoders.
     */
    private static String relativePath(String path, String relative) {
        if (relative.startsWith("..") || relative.contains("/..")) {
            throw new SecurityException("Parent Path References Not Allowed");
        }
        if (path.endsWith("/")) {
            return path+relative;
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            return relative;
        }
        return path.substring(0,pos+1)+relative;
    }

    public static Source createSourceUri(ContentResolver cr, Uri uri) {
        return new Source(cr, uri);
    }
    public static Source createSourceFile(String path) {
        return new Source(path, SourceType_FILE);
    }
    public static Source createSourceRaw(Resources res, int resid) {
        return new Source(res, resid);
    }
    public static Source createSourceAssetItem(String itemId) {
        return new Source(itemId, SourceType_ASSET_ITEM);
    }
    /**
     * Joins the two parts with '@', the separator that the constructor and the decoders split on
     * again.
     */
    public static Source createSourceAssetItem(String itemId, String file) {
        return new Source(itemId+"@"+file, SourceType_ASSET_ITEM);
    }


    /**
     * Dispatches on the same prefixes that getPath produces, so a getPath string can be fed back
     * in. For example, "raw:2131" becomes a raw resource with id 2131. A non-numeric raw suffix
     * throws NumberFormatException, and anything without a known prefix is treated as a file path.
     */
    public static Source createSourceFactory(String path) {
        if (path.startsWith("content://")) {
            return Source.createSourceUri(KineMasterSingleTon.getApplicationInstance().getApplicationContext().getContentResolver(), Uri.parse(path));
        } else if (path.startsWith("asset:")) {
            String assetPath = path.substring(6);
            return Source.createSourceAssetItem(assetPath);
        } else if (path.startsWith("raw:")) {
            int resId = Integer.parseInt(path.substring(4));
            return Source.createSourceRaw(KineMasterSingleTon.getApplicationInstance().getApplicationContext().getResources(), resId);
        } else {
            return Source.createSourceFile(path);
        }
    }

    /**
     * Copies a raw resource to <cacheDir>/media/<resId> so that it can be passed around as a plain
     * path. An existing regular file at that name is reused without being copied again.
     */
    private String copyResource2Cache(Context context) {
        String cachePath = context.getCacheDir().getAbsolutePath() + File.separator + "media";
        File dirMedia = new File(cachePath);
        // Creates the media directory on first use. Its result is not checked, and a failed copy
        // is caught below.
        if (!dirMedia.exists()) dirMedia.mkdirs();

        File targetFile = new File(cachePath, "" + resId);
        if (targetFile.isFile()) {
            return targetFile.getAbsolutePath();
        }

        try {
            InputStream isResourceFile = this.res.openRawResource(resId);

            if (isResourceFile != null) {
                CopyUtil.in2sdcard(isResourceFile, targetFile);

                isResourceFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A partially copied file is deleted. The same path is still returned, so it may name
            // a file that does not exist.
            if (targetFile != null) {
                targetFile.delete();
            }

            return targetFile.getAbsolutePath();
        }

        return targetFile.getAbsolutePath();
    }

	public String getPath() {
        if (sourceType == SourceType_FILE) {
            return path;
        } else if (sourceType == SourceType_URI) {
            return uri.toString();
        } else if (sourceType == SourceType_RESOURCE_RAW) {
            return "raw:"+resId;
        } else if (sourceType == SourceType_ASSET_ITEM) {
            return "asset:"+path;
        } else {
            return "none";
        }
    }

    String getNativePath(Context context) {
        if (sourceType == SourceType_FILE) {
            return path;
        } else if (sourceType == SourceType_URI) {
            if(contentType == TypeOfVideo) {
                try {
                    return ContentPathResolve.getContentPath(context,uri).getNativePath(context);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else if(contentType == TypeOfImage) {
                return uri.toString();
            }
        } else if (sourceType == SourceType_RESOURCE_RAW) {
            if(contentType == TypeOfVideo)
            {
                // The span, given by resource id, byte offset and byte length inside the package,
                // is read before the descriptor is closed. The returned string carries only those
                // numbers and not the open descriptor.
                AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
                FileDescriptor fd = afd.getFileDescriptor();
                long offset = afd.getStartOffset();
                long length = afd.getLength();
                try {
                    afd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return "nexasset://"+resId+":"+offset+":"+length;
            }
            else
            {
                return copyResource2Cache(context);
            }
        } else if (sourceType == SourceType_ASSET_ITEM) {
            return "@assetItem:"+path;
        }
        return null;
    }

    /**
     * Decodes at full resolution on every call without touching the bitmap cache, then stretches
     * the imgRect region of the bitmap over the whole canvas. Videos draw their saved or
     * MediaStore thumbnail instead.
     */
    public void drawImage(Canvas canvas, Rect imgRect) {
        if (contentType == TypeOfVideo) {
            Bitmap videoThumbnail = getVideoThumb();
            if (videoThumbnail != null) {
                canvas.drawBitmap(videoThumbnail, imgRect, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            int sampleSize = 1;
            options.inSampleSize = sampleSize;
            Bitmap bitmap = null;
            try {
                if (sourceType == SourceType_URI) {
                    ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r");
                    FileDescriptor fd = pfd.getFileDescriptor();
                    bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
                    pfd.close();
                } else if (sourceType == SourceType_FILE) {
                    bitmap = BitmapFactory.decodeFile(path, options);
                } else if (sourceType == SourceType_RESOURCE_RAW) {
                    InputStream is = res.openRawResource(resId);
                    bitmap = BitmapFactory.decodeStream(is, null, options);
                    is.close();
                } else if (sourceType == SourceType_ASSET_ITEM) {
                    // Same asset-item split and path resolution as the constructor. An item that
                    // is no longer installed leaves bitmap null, so nothing is drawn.
                    int posJoint = path.indexOf('@');
                    String itemId = null;
                    String itemPath = null;
                    if (posJoint > 0) {
                        itemId = path.substring(0, posJoint);
                        itemPath = path.substring(posJoint+1);
                    } else {
                        itemId = path;
                    }
                    ItemInfo item = AssetPackageManager.getInstance().getInstalledItemById(itemId);
                    if (item != null) {
                        try {
                            AssetPackageReader reader = AssetPackageReader.readerForPackageURI(
                                    KineMasterSingleTon.getApplicationInstance().getApplicationContext(),
                                    item.getPackageURI(),
                                    item.getAssetPackage().getAssetId()
                            );
                            String assetPath = item.getFilePath();
                            if (itemPath != null) {
                                assetPath = relativePath(assetPath, itemPath);
                            }
                            InputStream is = reader.openFile(assetPath);
                            bitmap = BitmapFactory.decodeStream(is, null, options);
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (bitmap != null) {
                // save and restore bracket the draw so that any canvas state changed here does not
                // leak to the caller.
                canvas.save();
                canvas.drawBitmap(bitmap, imgRect, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                canvas.restore();
            }
        }
    }

    /**
     * Returns a bitmap exactly fixedWidth wide, with the height taken from the source aspect
     * ratio. For example, 4000x3000 at fixedWidth 1000 gives a scale of 0.25 and a height of 750.
     * The cache key leaves out allowMaxSize, so both settings share one entry.
     */
    public Bitmap getImage(int fixedWidth, boolean allowMaxSize) {
        float scale = fixedWidth / (float) originalWidth;
        int fixedHeight = (int)(originalHeight * scale);
        CachedBitmapInfo info = new CachedBitmapInfo(getPath(), fixedWidth, fixedHeight,1);
        synchronized (sBitmapCacheLock) {
            WeakReference<Bitmap> refCache = sBitmapCache.get(info);
            Bitmap bmCache;
            if (refCache != null) {
                bmCache = refCache.get();
            } else {
                bmCache = null;
            }
            // Sweeps entries whose weak referent has been collected. The removals are gathered
            // first and applied after the loop, because removing while iterating the entry set
            // would throw ConcurrentModificationException.
            sCleanCacheCount++;
            if (sCleanCacheCount > 30) {
                sCleanCacheCount = 0;
                List<CachedBitmapInfo> remove = null;
                for (Map.Entry<CachedBitmapInfo, WeakReference<Bitmap>> entry : sBitmapCache.entrySet()) {
                    if (entry.getValue().get() == null) {
                        if (remove == null) remove = new ArrayList<CachedBitmapInfo>();
                        remove.add(entry.getKey());
                    }
                }
                if (remove != null) {
                    for (CachedBitmapInfo x: remove) {
                        sBitmapCache.remove(x);
                    }
                }
            }
            // A hit returns the same Bitmap object to every caller that requests this key.
            if (bmCache != null) {
                Log.d(LOG_TAG, "getImage hit");
                return bmCache;
            }
        }
        Log.d(LOG_TAG, "getImage new image");
        Bitmap bitmap = null;
        if (contentType == TypeOfVideo) {
            // The video thumbnail is then scaled to the size computed from the original video
            // dimensions.
            bitmap = getVideoThumb();
        } else {
            int sampleSize = 1;

            // adjust sampleSize
            while (sampleSize < 8 && (originalWidth / sampleSize) > fixedWidth && (originalHeight / sampleSize) > fixedHeight) {
                sampleSize *= 2;
            }
            // Without allowMaxSize, one doubling is undone whenever the result is above 2. The 4
            // from the example becomes 2, which decodes at 2000x1500 and scales down from there.
            if (!allowMaxSize && sampleSize > 2) {
                sampleSize /= 2;
            }
            Log.d(LOG_TAG, "getImage fixedWidth=" + fixedWidth + ", sampleSize=" + sampleSize);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            // The decode branches repeat those in drawImage but use the computed sample size.
            try {
                if (sourceType == SourceType_URI) {
                    ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r");
                    FileDescriptor fd = pfd.getFileDescriptor();
                    bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
                    pfd.close();
                } else if (sourceType == SourceType_FILE) {
                    bitmap = BitmapFactory.decodeFile(path, options);
                } else if (sourceType == SourceType_RESOURCE_RAW) {
                    InputStream is = res.openRawResource(resId);
                    bitmap = BitmapFactory.decodeStream(is, null, options);
                    is.close();
                } else if (sourceType == SourceType_ASSET_ITEM) {
                    int posJoint = path.indexOf('@');
                    String itemId = null;
                    String itemPath = null;
                    if (posJoint > 0) {
                        itemId = path.substring(0, posJoint);
                        itemPath = path.substring(posJoint+1);
                    } else {
                        itemId = path;
                    }
                    ItemInfo item = AssetPackageManager.getInstance().getInstalledItemById(itemId);
                    if (item != null) {
                        try {
                            AssetPackageReader reader = AssetPackageReader.readerForPackageURI(
                                    KineMasterSingleTon.getApplicationInstance().getApplicationContext(),
                                    item.getPackageURI(),
                                    item.getAssetPackage().getAssetId()
                            );
                            String assetPath = item.getFilePath();
                            if (itemPath != null) {
                                assetPath = relativePath(assetPath, itemPath);
                            }
                            InputStream is = reader.openFile(assetPath);
                            bitmap = BitmapFactory.decodeStream(is, null, options);
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (bitmap != null) {
            // Scaling to the exact target size happens outside the lock. Only the scaled copy is
            // cached, and the decoded bitmap is not kept.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, fixedWidth, fixedHeight, false);
            synchronized (sBitmapCacheLock) {
                sBitmapCache.put(info,new WeakReference<Bitmap>(scaledBitmap));
            }
            return scaledBitmap;
        }

        return null;
    }


    /**
     * Unlike the other overload, this one returns the power-of-two-sampled decode without scaling
     * it to fixedWidth by fixedHeight. It shares the same cache, the same lock and the same sweep
     * counter.
     */
    public Bitmap getImage(int fixedWidth, int fixedHeight, int maxPixels) {
        CachedBitmapInfo info = new CachedBitmapInfo(getPath(), fixedWidth, fixedHeight, maxPixels);
        synchronized (sBitmapCacheLock) {
            WeakReference<Bitmap> refCache = sBitmapCache.get(info);
            Bitmap bmCache;
            if (refCache != null) {
                bmCache = refCache.get();
            } else {
                bmCache = null;
            }
            sCleanCacheCount++;
            if (sCleanCacheCount > 30) {
                sCleanCacheCount = 0;
                List<CachedBitmapInfo> remove = null;
                for (Map.Entry<CachedBitmapInfo, WeakReference<Bitmap>> entry : sBitmapCache.entrySet()) {
                    if (entry.getValue().get() == null) {
                        if (remove == null) remove = new ArrayList<CachedBitmapInfo>();
                        remove.add(entry.getKey());
                    }
                }
                if (remove != null) {
                    for (CachedBitmapInfo x: remove) {
                        sBitmapCache.remove(x);
                    }
                }
            }
            if (bmCache != null) {
                Log.d(LOG_TAG, "getImage hit");
                return bmCache;
            }
        }
        Log.d(LOG_TAG, "getImage new image");
        Bitmap bitmap = null;
        if(contentType == TypeOfVideo)
        {
            bitmap = getVideoThumb();
        }
        else
        {
            int sampleSize = 1;

            // adjust sampleSize
            while (sampleSize < 8) {
                if ((originalWidth / sampleSize) > fixedWidth && (originalHeight / sampleSize) > fixedHeight) {
                    // OK, keep going
                } else if (originalWidth / sampleSize * originalHeight / sampleSize > (maxPixels > 0 ? maxPixels : 1500000)) {
                    // Still too big, keep going
                } else {
                    break;
                }
                sampleSize *= 2;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            try {
                if (sourceType == SourceType_URI) {
                    ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r");
                    FileDescriptor fd = pfd.getFileDescriptor();
                    bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
                    pfd.close();
                } else if (sourceType == SourceType_FILE) {
                    bitmap = BitmapFactory.decodeFile(path, options);
                } else if (sourceType == SourceType_RESOURCE_RAW) {
                    InputStream is = res.openRawResource(resId);
                    bitmap = BitmapFactory.decodeStream(is, null, options);
                    is.close();
                } else if (sourceType == SourceType_ASSET_ITEM) {
                    int posJoint = path.indexOf('@');
                    String itemId = null;
                    String itemPath = null;
                    if (posJoint > 0) {
                        itemId = path.substring(0, posJoint);
                        itemPath = path.substring(posJoint+1);
                    } else {
                        itemId = path;
                    }
                    ItemInfo item = AssetPackageManager.getInstance().getInstalledItemById(itemId);
                    if (item != null) {
                        try {
                            AssetPackageReader reader = AssetPackageReader.readerForPackageURI(
                                    KineMasterSingleTon.getApplicationInstance().getApplicationContext(),
                                    item.getPackageURI(),
                                    item.getAssetPackage().getAssetId()
                            );
                            String assetPath = item.getFilePath();
                            if (itemPath != null) {
                                assetPath = relativePath(assetPath, itemPath);
                            }
                            InputStream is = reader.openFile(assetPath);
                            bitmap = BitmapFactory.decodeStream(is, null, options);
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (bitmap != null) {
            synchronized (sBitmapCacheLock) {
                // The decoded bitmap itself is cached, at whatever size the sampling produced.
                sBitmapCache.put(info,new WeakReference<Bitmap>(bitmap));
            }
            return bitmap;
        }
        return null;
    }

    public int originalWidth() {
        return originalWidth;
    }

    public int originalHeight() {
        return originalHeight;
    }

    /**
     * Rotation is looked up once and then latched by rotateResolved. Only file and URI sources are
     * looked up. Other types keep whatever rotate already holds and are not latched.
     */
    private void rotate() {

        if(rotateResolved)
        {
            Log.d(LOG_TAG,"rotate cache "+rotate);
            return;
        }

        int mOrient = 0;
        if(sourceType == SourceType_FILE) {
            rotateResolved = true;
            // Only the .jpeg, .jpg and .heic extensions are checked, case-insensitively. Any other
            // file keeps mOrient 0 and gets rotate 0.
            String pathLower = getPath().toLowerCase(Locale.US);

            if (pathLower.endsWith(".jpeg")
                    || pathLower.endsWith(".jpg") || pathLower.endsWith(".heic")){
                try {
                    ExifInterface exif = new ExifInterface(getPath());
                    mOrient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                } catch (IOException e) {
                    // unreadable EXIF: treat as no rotation
                }
            }

            // EXIF orientation codes become degrees. Mirrored, transposed and undefined codes all
            // become 0.
            switch (mOrient) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;  break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270; break;
                default:
                    rotate = 0;
            }
        }
        else if(sourceType == SourceType_URI) {
            rotateResolved = true;
            Cursor c = null;
            String[] projection = {
                    MediaColumns.ORIENTATION
            };
            // For document URIs on KitKat and later, the document id is split at ':' and the part
            // after the colon is looked up as an _ID in the external images table.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(KineMasterSingleTon.getApplicationInstance().getApplicationContext(), uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                if (docId != null) {
                    String[] docIdParts = docId.split(":");
                    if (docIdParts.length > 1) {
                        String id = docIdParts[1];
                        c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media._ID + "=?", new String[]{id}, null);
                    }
                }
            }
            // Falls back to querying the URI itself when it is not a document URI, or when its
            // document id has no second part.
            if (null == c) {
                c = cr.query(uri, projection, null, null, null);
            }

            if(null == c) {
                rotate = 0;
            } else {
                // An empty cursor leaves rotate at whatever value it already held, but the
                // rotation stays latched as resolved.
                if (c.moveToFirst()) {
                    rotate  = c.getInt(c.getColumnIndex(MediaColumns.ORIENTATION));
                }
                c.close();
            }
        }
    }

    /**
     * Resolves the rotation lazily on the first call. Later calls return the latched value for
     * FILE and URI sources.
     */
    public int orient() {
        rotate();
        return rotate;
    }

    public int getContentType(){
        return contentType;
    }

    /**
     * Tries the MediaStore mini thumbnail first. File sources are looked up by their DATA path in
     * the video table when contentType is video, else in the images table. Images with no
     * thumbnail fall back to a 320x320 decode capped at 409,600 pixels.
     */
    public Bitmap getThumbnail(Context context) {
        Bitmap bitmap = null;
        if (sourceType == SourceType_URI) {
            Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns._ID}, null, null, null);
            if (c != null && c.moveToFirst()) {
                // The _ID of the first row picks the thumbnail. The cursor is closed before the
                // thumbnail lookup.
                int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
                c.close();
                if (contentType == TypeOfImage) {
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                } else {
                    // Every non-image URI, audio included, is looked up in the video thumbnail
                    // table.
                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                }
            } else if (c != null) {
                c.close();
            }
        } else if (sourceType == SourceType_FILE) {
            // The path is matched against the DATA column of the video or images table. A path
            // that is not indexed leaves bitmap null.
            Cursor c = context.getContentResolver().query(contentType == TypeOfVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns._ID}, MediaStore.Images.Media.DATA + "=?", new String[]{path}, null);
            if (c != null && c.moveToFirst()) {
                int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
                c.close();
                if (contentType == TypeOfImage) {
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                } else {
                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                }
            } else if (c != null) {
                c.close();
            }
        } else if (sourceType == SourceType_ASSET_ITEM) {
            nexAssetPackageManager mgr = nexAssetPackageManager.getAssetPackageManager(context);
            // The whole path, including any "@file" suffix, is used as the item id here.
            nexAssetPackageManager.Item item = mgr.getInstalledAssetItemById(this.path);
            if (item != null) {
                bitmap = item.thumbnail();
            }
        }
        if (bitmap == null && contentType == TypeOfImage) {
            // Goes through the shared cache under the key (path, 320, 320, 409600).
            bitmap = getImage(320, 320, 1024 * 400);
        }
        return bitmap;
    }

    /**
     * Thumbnail scaled to width w, with the height recomputed from the thumbnail's own aspect
     * ratio, so the h argument is overwritten. For example, a 512x384 thumbnail at w=128 gives a
     * ratio of 4 and a height of 96. Each call returns a new scaled bitmap.
     */
    public Bitmap getMiniImage(Context context, int w, int h) {
        Bitmap bitmap = refThumbnailBitmap != null ? refThumbnailBitmap.get() : null;
        if (bitmap == null) {
            bitmap = getThumbnail(context);
            if (bitmap == null) {
                // When no thumbnail exists, a blank 16x16 bitmap is returned so that callers never
                // get null. It is not stored in refThumbnailBitmap.
                return Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            }
            refThumbnailBitmap = new WeakReference<>(bitmap);
        }
        float widthRatio = (float) bitmap.getWidth() / w;
        h = (int) (bitmap.getHeight() / widthRatio);
        bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);

        return bitmap;
    }

    /**
     * path is written through getPath, so it carries the prefix that the restoring constructor
     * strips.
     */
    public SaveDataFormat.SourceOf getSaveData() {
        SaveDataFormat.SourceOf so = new SaveDataFormat.SourceOf();
        so.contentType = this.contentType;
        so.duration = this.duration;
        so.originalHeight = this.originalHeight;
        so.originalWidth = this.originalWidth;
        so.path = this.getPath();
        so.resId = this.resId;
        so.sourceType = this.sourceType;
        so.trimStartTime = this.trimStartTime;
        so.trimDuration = this.trimDuration;
        return so;
    }

    /**
     * A size of 0 means that probing returned early or that no size was found.
     */
    public boolean isValidSource() {
        if (originalHeight == 0 || originalWidth == 0) {
            return false;
        }
        return true;
    }

    void setVideoLayerId(int videoLayerId) {
        this.videoLayerId = videoLayerId;
    }

    /**
     * Clamps the trim range into the content duration. If trimStartTime or trimDuration is 0, or
     * the source is not a video, nothing changes.
     */
    void applyTrim() {
        if (trimStartTime == 0 || trimDuration == 0 || contentType != TypeOfVideo) {
            return;
        }
        // Pulls the start back so that at least 1000 units remain, but never below 0. With
        // duration 5000 and start 4500, the start becomes 4000.
        if (trimStartTime + 1000 > duration) {
            trimStartTime = duration - 1000;
            if (trimStartTime < 0) {
                trimStartTime = 0;
            }
        }
        // Caps the length at what is left after the start. Continuing the example, a trimDuration
        // of 3000 becomes 1000.
        if (trimDuration > duration - trimStartTime) {
            trimDuration = duration - trimStartTime;
        }
    }

    public int getVideoLayerId() {
        return videoLayerId;
    }

    /**
     * Stores both values and then clamps them immediately through applyTrim.
     */
    public void setTrimNDuration(int startTrimTime, int duration) {
        this.trimStartTime = startTrimTime;
        this.trimDuration = duration;
        applyTrim();
    }

    public int getStartTrimDuration() {
        return this.trimStartTime;
    }

    /**
     * Time left after the trimmed range ends. For example, duration 10000, start 2000 and length
     * 5000 give 3000. Returns 0 when untrimmed or when the range runs past the end.
     */
    public int getEndTrimDuration() {
        if (trimDuration == 0) return 0;
        int diff = duration - (trimStartTime+trimDuration);
        return diff >= 0 ? diff : 0;
    }

    public int getContentDuration() {
        return duration;
    }

    /**
     * Clamps before returning. Returns 0 when no trim length has been set.
     */
    public int getPlayDuration() {
        applyTrim();
        return trimDuration;
    }

    public int getPlayStartTime() {
        return this.playStartTime;
    }

    /**
     * Cache file holding the captured video frame. It is set by saveVideoThumbnail and cleared
     * again when a capture or a write fails.
     */
    private File videoThumbPath = null;
    /**
     * True while a capture is in flight, so that getVideoThumb does not read a file that may still
     * be being written.
     */
    private boolean processThumb = false;

    /**
     * Prefers the captured frame file when no capture is in progress. Otherwise, or when decoding
     * that file fails, it uses the MediaStore thumbnail.
     */
    private Bitmap getVideoThumb() {
        Bitmap bitmap = null;
        if (processThumb == false && videoThumbPath != null && videoThumbPath.exists()) {
            bitmap = BitmapFactory.decodeFile(videoThumbPath.getAbsolutePath());
        }
        if (bitmap == null) {
            bitmap = getThumbnail(KineMasterSingleTon.getApplicationInstance().getApplicationContext());
        }

        return bitmap;
    }

    public File getVideoThumbFile() {
        return videoThumbPath;
    }

    /**
     * Captures one frame at the trim start and stores it as a JPEG in the cache directory. The
     * listener gets 0 for done, for an existing file or for a non-video source, 1 for a task
     * failure and 2 when no MediaInfo is available.
     */
    public void saveVideoThumbnail(final CollageView.OnCaptureListener listener) {
        if (contentType != TypeOfVideo) {
            if (listener != null) listener.onCapture(0,null);
            return;
        }

        processThumb = true;
        // The name combines the path hash and the trim start, so changing the trim start leads to
        // a different file. An existing file with the same name is reused without capturing again.
        String videoThumbName = "svt_"+getPath().hashCode()+"_"+trimStartTime+".cac";
        videoThumbPath = new File(KineMasterSingleTon.getApplicationInstance().getApplicationContext().getCacheDir(), videoThumbName);
        if (videoThumbPath.exists()) {
            processThumb = false;
            if (listener != null) listener.onCapture(0, null);
            return;
        }

        MediaInfo info;
        info = null;
        // Only URI and FILE sources get MediaInfo. Raw and asset videos therefore end with code 2.
        if (sourceType == SourceType_URI) {
            info = MediaInfo.getInfo(getNativePath(KineMasterSingleTon.getApplicationInstance().getApplicationContext()), false);
        } else if (sourceType == SourceType_FILE) {
            info = MediaInfo.getInfo(path, false);
        }

        if (info == null) {
            videoThumbPath = null;
            processThumb = false;
            Log.d(LOG_TAG, "saveVideoThumbnail info is null");
            if (listener != null) listener.onCapture(2, null);
            return;
        }

        // Requests a single frame at a quarter of the original size, taken from trimStartTime to
        // trimStartTime plus 1000. For example, 1920x1080 gives 480x270.
        info.getDetailThumbnails(originalWidth/4, originalHeight/4, trimStartTime, trimStartTime+1000, 1, 0, null,new ThumbnailCallbackBitmap() {
            @Override
            public void processThumbnail(Bitmap bitmap, int index, int totalCount, int timestamp) {

                if (bitmap == null) {
                    Log.d(LOG_TAG, "saveVideoThumbnail processThumbnail : bm=null index=" + index + " totalCount=" + totalCount + " timestamp=" + timestamp);
                } else {
                    Log.d(LOG_TAG, "saveVideoThumbnail processThumbnail : bm=[" + bitmap.getWidth() + "x" + bitmap.getHeight() + " cfg=" + bitmap.getConfig().name() + "] index=" + index + " totalCount=" + totalCount + " timestamp=" + timestamp);
                    try {
                        // JPEG at quality 80. A write error clears videoThumbPath, so
                        // getVideoThumb falls back to the MediaStore thumbnail.
                        java.io.FileOutputStream fos = new FileOutputStream(videoThumbPath);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        videoThumbPath = null;
                    }
                }
            }
        }).onFailure(new Task.OnFailListener() {
            @Override
            public void onFail(Task task, Task.Event event, Task.TaskError taskError) {
                Log.d(LOG_TAG, "saveVideoThumbnail onFail : " + taskError.getMessage());
                videoThumbPath = null;
                processThumb = false;
                if (listener != null) listener.onCapture(1, null);
            }
        }).onComplete(new Task.OnTaskEventListener() {
            @Override
            public void onTaskEvent(Task task, Task.Event event) {
                Log.d(LOG_TAG, "saveVideoThumbnail onComplete");
                processThumb = false;
                if (listener != null) listener.onCapture(0, null);
            }
        });
    }

    /**
     * A null rect marks detection as done with no face. A non-null rect also marks it done and
     * allocates faceRect, but copies the rect only when its width and height are non-zero. An
     * empty rect therefore leaves faceRect at (0,0,0,0) or at its earlier value.
     */
    public void setFaceRect(RectF faceRect){

        if(null == faceRect){
            completeFaceDetect = true;
            this.faceRect = null;
            return;
        }

        if(null == this.faceRect){
            this.faceRect = new RectF();
        }

        Log.d(LOG_TAG, "setFaceRect faceRect=" + faceRect.toShortString());
        completeFaceDetect = true;
        if(0 != faceRect.width() && 0 != faceRect.height()){
            this.faceRect.set(faceRect);
        }
    }

    /**
     * Copies into the caller's rect, or zeroes it when there is no face. The caller's rect must
     * not be null.
     */
    public void getFaceRect(RectF faceRect){
        if(null != this.faceRect){
            faceRect.set(this.faceRect);
        }else{
            faceRect.set( 0,0,0,0);
        }
    }

    /**
     * True only after detection has completed with a face rect of positive width and height.
     */
    public boolean existFace(){
        //볼수 있는 값은 1. 얼굴이 없다. 2. face detection을 아직 수행하지 않았다.
        if ( completeFaceDetect && null != faceRect) {
            if (0 < faceRect.width() && 0 < faceRect.height()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs detection once and later returns the cached outcome. true means faceRect is non-null,
     * which can include an empty rect, so existFace is the stricter check. Sources other than FILE
     * and URI return false without marking detection as complete.
     */
    public boolean faceDetect(){
        if(completeFaceDetect) {
            return null != faceRect;
        }

        if(sourceType == SourceType_FILE || sourceType == SourceType_URI) {
            // Looks for an existing FaceInfo for this path first, and creates a new one with the
            // filter flag only when none is found.
            FaceInfo faceInfo = FaceInfo.getFaceInfo(getPath());

            if (faceInfo == null) {
                Log.d(LOG_TAG, "Second face detection with use filter");
                faceInfo = new FaceInfo(getPath(), true, KineMasterSingleTon.getApplicationInstance().getApplicationContext());
            }

            if (faceInfo != null) {
                RectF faceRect = new RectF();
                faceInfo.getBounds(faceRect);
                setFaceRect(faceRect);

                return true;
            }

            Log.d(LOG_TAG, "face detection fail!");
            setFaceRect(null);
        }

        return false;
    }

    /**
     * Runs faceDetect on the shared single-thread executor. Per AsyncTask, onCompleted runs on the
     * main thread after detection, and a null onCompleted is skipped.
     */
    public void asyncFaceDetect(final Runnable onCompleted){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                faceDetect();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if(null != onCompleted){
                    onCompleted.run();
                }
            }
        }.executeOnExecutor(sfaceDetectThreadExcutor);
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check happens and the original checked exception
        // propagates unchanged. The RuntimeException return type lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }

}
