/*
 * Wraps a content Uri with an open ParcelFileDescriptor, its MediaStore id, display name and media
 * type, and turns it into a descriptor-based path string for native code. The read-only factories
 * query the provider, open the Uri with "r", fall back to parseUri when the id is 0, and store the
 * result in a static map of weak references keyed by uri.toString(), so repeated calls return the
 * same live instance. When an instance becomes unreachable, CPRWeakRef.gc, which runs at the start
 * of each cached lookup, closes its descriptor. The getCreateContentPath factories open with "rw",
 * bypass the cache, and leave closing to close() or delete().
 */
package com.lanlaza.kminternal.kinemaster.editorwrapper;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Closeable only has effect for writable instances; a read-only instance keeps its descriptor
 * until its cache entry is reclaimed.
 */
public class ContentPathResolve implements Closeable {
    private final static String TAG = "ContentPathResolve";
    /**
     * MediaStore _ID, or the number parsed from a document id by parseUri; it stays 0 when neither
     * source yields one.
     */
    private long id;
    private ParcelFileDescriptor pfd;
    private Uri uri;
    private String displayName;
    private boolean writeAble = false;
    private ContentType ctype;
    /**
     * Maps uri.toString() to a weak reference, so the cache never keeps an instance alive; a
     * cleared entry is simply overwritten by the next put for the same key.
     */
    private static Map<String, WeakReference<ContentPathResolve>> contentPathCache = new HashMap<>();


    private ContentPathResolve(ParcelFileDescriptor pfd, Uri uri, String displayName,
                               ContentType ctype,
                               boolean writeAble) {
        this.pfd = pfd;
        this.uri = uri;
        this.writeAble = writeAble;
        this.displayName = displayName;
        this.ctype = ctype;
    }

    @Override
    public void close() throws IOException {
        // After close() nulls pfd, a later getNativePath call reopens the Uri.
        if (pfd == null) {
            return;
        }
        // Read-only descriptors stay open; they are closed when the cache entry is collected.
        if (writeAble == true) {
            pfd.close();
            pfd = null;
        }

    }

    public enum ContentType {
        UnKnown,
        Video,
        Image,
        Audio
    }

    /**
     * This method is to verify whether the device is able to work with the SAF storage.
     *
     * @return true: if sdk API version >= the configured content resolver level, or >= 29
     */
    public static boolean useContentResolver() {
        // With the default level of O (26), this is true on API 26 and above; the Q clause keeps
        // it true on 29+ even if the level is set higher.
        return Build.VERSION.SDK_INT >= contentResolverSdkLevel || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * This method is to verify whether the targeted device is able to work with the SAF storage.
     * This method will check the targeted application API version to ensure that whether the targeted or deployed app's target API is able for SAF storage.
     *
     * @param context: Application context of the target app
     * @return : true: if targeted app's sdk API target is >= the configured content resolver level, or >= 29
     */
    public static boolean useContentResolver(Context context) {
        try {
            // Uses the app's targetSdkVersion rather than the device's SDK_INT. Any exception,
            // such as a missing package, gives false.
            ApplicationInfo appInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo;
            int apiLevel = appInfo.targetSdkVersion;
            if( apiLevel >= contentResolverSdkLevel || apiLevel >= Build.VERSION_CODES.Q) return true;
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static void setSDKLevelForContentResolver(int level) {
        Log.d(TAG, "device sdk levle is " + Build.VERSION.SDK_INT + ", set level=" + level);
        // Static setting shared by both useContentResolver overloads; it takes effect on their
        // next call.
        contentResolverSdkLevel = level;
    }

    private static int contentResolverSdkLevel = Build.VERSION_CODES.O;

    private ContentPathResolve() {
    }

    /**
     * Matches by prefix only, e.g. "image/jpeg" gives Image. parseUri also feeds it the type part
     * of a document id, such as "video" from "video:42"; anything else gives UnKnown.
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

    /**
     * Cache first, then a strict provider query: a null cursor or an empty result throws inside
     * the try, and that is rethrown as FileNotFoundException.
     */
    public static ContentPathResolve getContentPath(Context context, Uri uri) throws FileNotFoundException {
        ContentPathResolve ret = null;
        // Draining collected entries first releases the descriptors of dead instances before a new
        // one is opened.
        CPRWeakRef.gc();
        WeakReference<ContentPathResolve> cprRef = contentPathCache.get(uri.toString());
        if (cprRef != null) {
            ret = cprRef.get();
            if (ret != null) {
                return ret;
            }
        }
        ContentType ctype;
        String displayName = "None";
        String mimeType = "video/*";
        long id = 0;
        String[] proj = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};
        try (Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null)) {
            // The return value is ignored; on an empty cursor the following getString throws,
            // which the catch turns into FileNotFoundException.
            cursor.moveToFirst();
            displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
            mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
            id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
        } catch (Exception e) {
            e.printStackTrace();
            throw new FileNotFoundException("uri=" + uri.toString() + " exeption.");
        }

        Log.d(TAG, "uri=" + uri.toString());
        Log.d(TAG, "id=" + id);
        Log.d(TAG, "displayname=" + displayName);
        Log.d(TAG, "mimeType=" + mimeType);

        ctype = getType(mimeType);
        // A failure to open propagates as FileNotFoundException, and nothing is cached.
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        ret = new ContentPathResolve(pfd, uri, displayName, ctype, false);
        // An id of 0 means the provider gave none, so parseUri tries to recover the id and type
        // from the document id.
        if (id == 0) {
            parseUri(context, ret);
        } else {
            ret.id = id;
        }
        contentPathCache.put(uri.toString(), new CPRWeakRef(ret));

        return ret;
    }

    public static ContentPathResolve getContentPath2(Context context, Uri uri) throws FileNotFoundException {
        ContentPathResolve ret = null;
        CPRWeakRef.gc();
        WeakReference<ContentPathResolve> cprRef = contentPathCache.get(uri.toString());
        if (cprRef != null) {
            ret = cprRef.get();
            if (ret != null) {
                return ret;
            }
        }
        ContentType ctype;
        String displayName = "None";
        String mimeType = "video/*";
        long id = 0;
        String[] proj = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    displayName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                    mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
                    id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                }
            }
            cursor.close();
        }

        Log.d(TAG, "uri=" + uri.toString());
        Log.d(TAG, "id=" + id);
        Log.d(TAG, "displayname=" + displayName);
        Log.d(TAG, "mimeType=" + mimeType);

        ctype = getType(mimeType);
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        ret = new ContentPathResolve(pfd, uri, displayName, ctype, false);
        if (id == 0) {
            parseUri(context, ret);
        } else {
            ret.id = id;
        }
        contentPathCache.put(uri.toString(), new CPRWeakRef(ret));

        return ret;
    }

    /**
     * Finds the first row whose DISPLAY_NAME equals name in the external Video, Images or Audio
     * collection. UnKnown falls back to the Video collection, and the cache key is the id-based
     * Uri built from that row.
     */
    public static ContentPathResolve getContentPath(Context context, ContentType ctype, String name) throws FileNotFoundException {
        final String[] CONTENT_PROJECTION = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME};
        final String DISPLAY_NAME_SELECTION = MediaStore.MediaColumns.DISPLAY_NAME + "= ?";
        final String[] selectionArgs = {name};

        Uri base_uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        if (ctype == ContentType.Image) {
            base_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (ctype == ContentType.Audio) {
            base_uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        Cursor cursor = context.getContentResolver().query(base_uri, CONTENT_PROJECTION, DISPLAY_NAME_SELECTION, selectionArgs, null);
        if (cursor == null) {
            throw new FileNotFoundException("Cursor is null," + name);
        }
        if (cursor.getCount() < 1) {
            cursor.close();
            throw new FileNotFoundException("Cursor count zero," + name);
        }
        if (!cursor.moveToNext()) {
            throw new FileNotFoundException("Cursor is error," + name);
        }

        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
        // The Uri is rebuilt from the collection and row id, e.g. id 42 under the video collection
        // gives that collection's Uri with "/42" appended.
        Uri uri = ContentUris.withAppendedId(base_uri, id);
        cursor.close();

        ContentPathResolve ret = null;
        CPRWeakRef.gc();
        // The cache is checked only after the query, because the key depends on the id found.
        WeakReference<ContentPathResolve> cprRef = contentPathCache.get(uri.toString());
        if (cprRef != null) {
            ret = cprRef.get();
            if (ret != null) {
                return ret;
            }
        }
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        ret = new ContentPathResolve(pfd, uri, name, ctype, false);
        if (id == 0) {
            parseUri(context, ret);
        } else {
            ret.id = id;
        }
        contentPathCache.put(uri.toString(), new CPRWeakRef(ret));
        return ret;
    }


    public String getNativePath(Context context) {
        if (pfd == null) {
            try {
                String open_mode = "r";
                if (writeAble) {
                    open_mode = "rw";
                }
                pfd = context.getContentResolver().openFileDescriptor(uri, open_mode);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (pfd == null) {
            return null;
        }
        if (writeAble) {
            return String.format("writefd://%d", pfd.getFd());
        }
        return String.format("sharedfd://%d:%d:%d", pfd.getFd(), 0, pfd.getStatSize());
    }

    public boolean isValid(Context context) {
        int perm = -1;
        // Checks whether this process and uid hold read permission on the Uri; any other result is
        // logged with its code.
        perm = context.checkUriPermission(uri, Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (perm == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        Log.e(TAG, "isValid fail " + uri.toString() + "=" + perm);
        return false;
    }

    /**
     * Opens an existing Uri for writing. The display name defaults to the Uri's last path segment
     * and the type to UnKnown when the provider returns no row. The result is not cached, so each
     * call opens a new "rw" descriptor.
     */
    public static ContentPathResolve getCreateContentPath(Context context, Uri uri) throws FileNotFoundException {
        String displayName = uri.getLastPathSegment();
        ContentType ctype = ContentType.UnKnown;
        String[] proj = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    displayName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                    String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
                    ctype = getType(mimeType);
                    Log.i(TAG, "createFile db displayName=" + displayName);
                }
            }
            cursor.close();
        }
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
        return new ContentPathResolve(pfd, uri, displayName, ctype, true);
    }

    /**
     * Inserts a new row into the external collection for ctype, then opens it "rw". A description
     * is stored only for Video and Image, UnKnown throws before any insert, and a null insert
     * result also throws.
     */
    public static ContentPathResolve getCreateContentPath(Context context, ContentType ctype, String mimeType, String fileName, String title, String description) throws FileNotFoundException {
        Uri base_uri = null;
        String displayName = fileName;
        ContentValues values = new ContentValues();
        if (ctype == ContentType.Video) {
            base_uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            if (description != null) values.put("description", description);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        } else if (ctype == ContentType.Image) {
            base_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            if (description != null) values.put("description", description);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        } else if (ctype == ContentType.Audio) {
            base_uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        } else {
            throw new FileNotFoundException("No type");
        }
        Uri uri = context.getContentResolver().insert(base_uri, values);
        if (uri == null) {
            throw new FileNotFoundException("createFile insert failed name=" + displayName);
        }
        Log.i(TAG, "createFile Uri=" + uri.toString());
        String[] proj = {MediaStore.MediaColumns.DISPLAY_NAME};
        // The name is read back from the provider, which may store a different display name than
        // the requested fileName.
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    displayName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                    Log.i(TAG, "createFile db displayName=" + displayName);
                }
            }
            cursor.close();
        }
        Log.i(TAG, "createFile displayName=" + displayName);

        // This descriptor is separate from the provider row; close() releases it, while delete()
        // also removes the row.
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
        return new ContentPathResolve(pfd, uri, displayName, ctype, true);
    }

    public boolean isWriteAble() {
        return writeAble;
    }

    /**
     * Only acts on writable instances: it closes the descriptor, then deletes the row, and returns
     * true whatever the provider reports. Read-only instances are left untouched and give false.
     */
    public boolean delete(Context context) {
        if (isWriteAble()) {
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
        return false;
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
     * Builds a create-document request with a suggested file name, for use with the system
     * document picker.
     */
    public static Intent  commonCreateDocumentIntent(String mime, String filename) {
        return new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE, filename);
    }


    public static Intent performFileSearch(String filesType) {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(filesType);
    }


    /**
     * Reads the id and type from a document id of the form "type:number". For example,
     * "video:1234" from the media documents authority sets id 1234 and, if the type is still
     * UnKnown, Video. From external storage, an id like "primary:DCIM/a.mp4" fails the number
     * parse, so id stays 0, and getType("primary") leaves the type UnKnown. Non-document Uris and
     * other authorities change nothing.
     */
    private static void parseUri(Context context, /*[NotNull]*/ ContentPathResolve resolve) {
        // DocumentProvider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (DocumentsContract.isDocumentUri(context, resolve.uri)) {
                String docId = DocumentsContract.getDocumentId(resolve.uri);
                if ("com.android.externalstorage.documents".equals(resolve.uri.getAuthority())) {
                    // ExternalStorageProvider
                    String[] split = docId.split(":");
                    String type = split[0];
                    if (resolve.ctype == ContentType.UnKnown) {
                        resolve.ctype = getType(type);
                    }
                    try {
                        resolve.id = Long.parseLong(split[1]);
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        // The document id holds a path rather than a number; id stays 0.
                        Log.d(TAG, "no numeric id in " + docId);
                    }
                } else if ("com.android.providers.downloads.documents".equals(resolve.uri.getAuthority())) {
                    //DownloadsProvider: nothing is resolved
                } else if ("com.android.providers.media.documents".equals(resolve.uri.getAuthority())) {
                    //MediaProvider
                    String[] split = docId.split(":");
                    String type = split[0];
                    if (resolve.ctype == ContentType.UnKnown) {
                        resolve.ctype = getType(type);
                    }
                    resolve.id = Long.parseLong(split[1]);
                }
            }
        }
    }

    /**
     * Cache entry that also holds a copy of the instance's descriptor, so the descriptor can still
     * be closed after the referent is cleared. It is registered with collectedReaders so that it
     * is queued when that happens.
     */
    private static class CPRWeakRef extends WeakReference<ContentPathResolve> {
        // Reference queue used to close and cleanup
        private static ReferenceQueue<ContentPathResolve> collectedReaders = new ReferenceQueue<>();

        // IMPORTANT: Do not store any reference back to ContentPathResolve!
        private ParcelFileDescriptor pfd;

        public CPRWeakRef(ContentPathResolve resolve) {
            super(resolve, collectedReaders);
            this.pfd = resolve.pfd;
        }

        // Closes the descriptors of collected entries
        private static void gc() {
            CPRWeakRef referrer;
            // poll does not block; the loop closes every entry queued so far and returns once the
            // queue is empty.
            while ((referrer = (CPRWeakRef) collectedReaders.poll()) != null) {
                if (referrer.pfd != null) {
                    try {
                        referrer.pfd.close();
                        Log.d(TAG, "Closed cached pfd");
                    } catch (IOException e) {
                        Log.d(TAG, "Error closing pfd", e);
                    }
                    // Clearing the field makes a second pass over the same entry skip the close.
                    referrer.pfd = null;
                }
            }
        }
    }
}
