package com.lanlaza.kminternal.nexvideoeditor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ContentPathResolve  implements Closeable {

    /**
     * Media kind that getType derives from the MIME prefix; UnKnown covers a null or unmatched
     * MIME type.
     */
    public enum ContentType {
        UnKnown,
        Video,
        Image,
        Audio
    }

    private static String TAG = "ContentPathResolve";
    /**
     * Keyed by uri.toString(); the weak values let cached instances be collected, and a cleared
     * entry is simply overwritten on the next miss for that URI.
     */
    private static Map<String, WeakReference<ContentPathResolve>> contentPathCache = new HashMap<String, WeakReference<ContentPathResolve>>();

    /**
     * For read-only instances this descriptor is not closed by close(); the CPRWeakRef holding the
     * same descriptor closes it after the instance is collected.
     */
    private ParcelFileDescriptor pfd;

    private Uri uri;
    private String displayName;
    private boolean writeAble;
    private long id;
    private ContentType ctype;
    /**
     * Threshold used by both useContentResolver overloads; defaults to Q and is changed by
     * setSDKLevelForContentResolver.
     */
    private static int contentResolverSdkLevel = Build.VERSION_CODES.Q;

    public static String CONTENT_URI_PREFIX = "content://";

    private ContentPathResolve() {
    }

    private ContentPathResolve(ParcelFileDescriptor pfd, Uri uri, String displayName, ContentType ctype, boolean writeAble) {
        this.pfd = pfd;
        this.uri = uri;
        this.writeAble = writeAble;
        this.displayName = displayName;
        this.ctype = ctype;
    }


    /**
     * True when the device SDK reaches the configured level or reaches Q, so a level below Q
     * widens the range to older devices while a level above Q does not turn it off on Q and later.
     */
    public static boolean useContentResolver() {
        if (Build.VERSION.SDK_INT >= contentResolverSdkLevel) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Both branches require a device at Q or later; the app's target SDK must then reach the
     * configured level or Q. Any exception from the package lookup leaves the result false.
     */
    public static boolean useContentResolver(Context context) {
        boolean use = false;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int targetSDK = info.applicationInfo.targetSdkVersion;
            if (targetSDK >= contentResolverSdkLevel && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                use = true;
            } else if (targetSDK >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                use = true;
            }
        } catch (Exception e) {

        }
        return use;
    }

    public static boolean isContentURI(String uri) {
        if (uri.toLowerCase().startsWith(CONTENT_URI_PREFIX)) {
            return true;
        }
        return false;
    }

    /**
     * Only affects later useContentResolver calls.
     */
    public static void setSDKLevelForContentResolver(int level) {
        Log.d(TAG, "device sdk levle is " + Build.VERSION.SDK_INT + ", set level=" + level);
        contentResolverSdkLevel = level;
    }

    /**
     * Prefix match on the MIME string, e.g. "video/mp4" gives Video and "application/ogg" gives
     * UnKnown.
     */
    private static ContentType getType(String mimeType) {
        ContentType ctype = ContentType.UnKnown;
        if (mimeType == null) {
            return ctype;
        }
        if (mimeType.startsWith("image")) {
            ctype = ContentType.Image;
        } else if (mimeType.startsWith("video")) {
            ctype = ContentType.Video;
        } else if (mimeType.startsWith("audio")) {
            ctype = ContentType.Audio;
        }
        return ctype;
    }
    public static ContentPathResolve getContentPath(Context context, Uri uri) throws FileNotFoundException {
        // Drains the reference queue first, so descriptors of collected instances are closed
        // before another one is opened.
        CPRWeakRef.gc();
        // A live cache hit returns the same shared instance, so callers share one descriptor per
        // URI.
        WeakReference<ContentPathResolve> weakRef = contentPathCache.get(uri.toString());
        if (weakRef != null) {
            ContentPathResolve cpr = weakRef.get();
            if (cpr != null) {
                return cpr;
            }
        }
        String disPlayName = "None";
        String mimeType = "video/*";
        ContentType ctype = ContentType.UnKnown;
        long id = 0;
        String[] projection = {MediaStore.MediaColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.MIME_TYPE};

        // Any failure here (null cursor, empty result, missing column) is only printed; if it
        // happens before the id is read, id stays 0 and the check below throws.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            cursor.moveToFirst();
            id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
            mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
            disPlayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A zero id is treated as not found, which also covers a failed query.
        if (id == 0) {
            throw new FileNotFoundException("getContentPath uri=" + uri.toString() + " id is zero.");
        }
        ctype = getType(mimeType);
        // Opened read-only; if this throws, nothing is cached.
        ParcelFileDescriptor pfd = context.getContentResolver().
                openFileDescriptor(uri, "r");
        ContentPathResolve cpr = new ContentPathResolve(pfd, uri, disPlayName, ctype, false);
        cpr.id = id;
        Log.d(TAG, String.format("URI=[%s], Name=[%s], MimeType=[%s]", uri.toString(), disPlayName, mimeType) + ", type=" + cpr.ctype + ", id=" + cpr.id + ", fd=" + cpr.pfd.getFd());
        // Cached only after the descriptor opened; the CPRWeakRef copies the descriptor so it can
        // still be closed after the instance is gone.
        contentPathCache.put(uri.toString(), new CPRWeakRef(cpr));
        return cpr;
    }

    /**
     * Opens an existing URI for writing; the result is not cached and its id stays 0, and the
     * display name falls back to the URI's last path segment if the query fails.
     */
    public static ContentPathResolve getCreateContentPath(Context context, Uri uri) throws FileNotFoundException {
        String disPlayName = uri.getLastPathSegment();
        String mimeType = "video/*";
        ContentType ctype = ContentType.UnKnown;
        String[] projection =
                {
                        MediaStore.Files.FileColumns.DISPLAY_NAME,
                        MediaStore.Files.FileColumns.MIME_TYPE
                };

        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            cursor.moveToFirst();
            mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
            disPlayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ctype = getType(mimeType);
        ParcelFileDescriptor pfd = context.getContentResolver().
                openFileDescriptor(uri, "rw");
        return new ContentPathResolve(pfd, uri, disPlayName, ctype, true);
    }

    /**
     * Picks the collection from ctype and inserts a new row; UnKnown throws FileNotFoundException
     * before anything is inserted.
     */
    public static ContentPathResolve getCreateContentPath(Context context, ContentType ctype, String type, String fileName, String relative_path, String description) throws FileNotFoundException {
        ContentValues values = new ContentValues();
        Uri collection = null;
        String descriptColumName = "description";
        if (ctype == ContentType.Video) {
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (ctype == ContentType.Image) {
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (ctype == ContentType.Audio) {
            collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // audio rows get no description column
            description = null;
            descriptColumName = null;
        } else {
            throw new FileNotFoundException("No type");
        }

        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, type);
        if (description != null) {
            values.put(descriptColumName, description);
        }
        // RELATIVE_PATH is only set on Q and later; below that the path argument is ignored.
        if (relative_path != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relative_path);
            }
        }
        Uri insertedUri = context.getContentResolver().insert(collection, values);
        if (insertedUri == null) {
            throw new FileNotFoundException("createFile insert failed name=" + fileName);
        }
        Log.i(TAG, "createFile Uri=" + insertedUri.toString());

        String[] projection =
                {
                        MediaStore.Files.FileColumns.DISPLAY_NAME
                };

        // Reads back the name the provider stored so the instance reports it; if the query fails,
        // the requested fileName is kept.
        try (Cursor cursor = context.getContentResolver().query(insertedUri, projection, null, null, null)) {
            cursor.moveToFirst();
            fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));
            Log.i(TAG, "createFile db displayName=" + fileName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.i(TAG, "createFile displayName=" + fileName);
        // Opened read-write; the id of a created instance stays 0.
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(insertedUri, "rw");
        return new ContentPathResolve(pfd, insertedUri, fileName, ctype, true);
    }

    @Override
    public void close() throws IOException {
        // Only writable descriptors are closed here; nulling it makes a later getNativePath reopen
        // the URI.
        if (pfd == null) {
            return;
        }
        if (writeAble) {
            pfd.close();
            pfd = null;
        }
    }

    public String getNativePath(Context context) {
        if (pfd == null) {
            try {
                String mode = (writeAble == true) ? "rw" : "r";
                pfd = context.getContentResolver().openFileDescriptor(uri, mode);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (pfd == null) {
            return null;
        }
        String path;
        if (writeAble) {
            path = String.format("writefd://%d", pfd.getFd());
        } else {
            path = String.format("sharedfd://%d:%d:%d", pfd.getFd(), 0, pfd.getStatSize());
        }
        return path;
    }

    /**
     * Checks only the read grant for this process and uid, logging the returned code when it is
     * not granted.
     */
    public boolean isValid(Context context) {
        int access = context.checkUriPermission(uri, android.os.Process.myPid(), android.os.Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (access == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            Log.e(TAG, "isValid fail " + uri.toString() + "=" + access);
        }
        return false;
    }

    public boolean isWriteAble() {
        return writeAble;
    }

    /**
     * Read-only instances are refused with false; writable ones close their descriptor before the
     * row is deleted, and true is returned whatever the delete call reports.
     */
    public boolean delete(Context context) {
        if (!isWriteAble()) {
            return false;
        }
        try {
            if (pfd != null) {
                pfd.close();
            }
            pfd = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        context.getContentResolver().delete(uri, null, null);
        return true;
    }

    public Uri getUri() {
        return uri;
    }

    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ContentType getContentType() {
        return ctype;
    }

    /**
     * Weak reference registered on a static queue that keeps its own copy of the descriptor, so
     * the descriptor stays reachable after the referent is collected.
     */
    private static class CPRWeakRef extends WeakReference<ContentPathResolve> {
        static private ReferenceQueue<ContentPathResolve> collectedReaders = new ReferenceQueue<ContentPathResolve>();
        private ParcelFileDescriptor pfd;

        private CPRWeakRef(ContentPathResolve referent) {
            super(referent, collectedReaders);
            this.pfd = referent.pfd;
        }

        /**
         * Polls without blocking until the queue is empty, nulling each closed descriptor so it is
         * closed only once.
         */
        @SuppressWarnings("unchecked")
        static private void gc() {
            while (true) {
                CPRWeakRef ref = (CPRWeakRef) collectedReaders.poll();
                if (ref == null) {
                    return;
                }
                if (ref.pfd != null) {
                    //
                    // The associated ContentPathResolve has been garbage collected, so go
                    // ahead and close the fd.
                    //
                    try {
                        Log.d(TAG, "Close cached pfd : " + ref.pfd.getFd());
                        ref.pfd.close();
                    } catch (IOException e) {
                        Log.d(TAG, "Error closing pfd", e);
                    }
                    ref.pfd = null;
                }
            }
        }
    }
}
