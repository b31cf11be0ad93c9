package com.quavevik.components.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.lanlaza.kminternal.nexvideoeditor.ContentPathResolve;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * MediaStore helpers for the engine: turns picked items into paths it can open and creates the
 * pending entries that exports and transcodes are written to.
 */
public class SdkConfig {
    /** Exports land here; the gallery lists entries whose _data contains "/Movies/nsreverse". */
    private static final String EXPORT_DIR = Environment.DIRECTORY_MOVIES + "/nsreverse";
    private static final String TRANSCODE_DIR = Environment.DIRECTORY_MOVIES + "/nstranscode";

    /**
     * From Q on the content Uri string itself is handed on; before Q the item's file path, or
     * the Uri string when it has none.
     */
    public static String getUriFromGallery(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) return uri.getPath();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return uri.toString();
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String path = c.getString(0);
                if (path != null) return path;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri.toString();
    }

    /** A name stem of the time and the size, e.g. "20210914_021825_1280x720". */
    public static String exportFileName(int width, int height) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_" + width + "x" + height;
    }

    public static Uri getExportVideoUri(Context context, String displayName) {
        return createVideoUri(context, EXPORT_DIR, displayName);
    }

    public static void endExportVideoUri(Context context, Uri uri) {
        endVideoUri(context, uri);
    }

    public static Uri getTranscodingUri(Context context) {
        return createVideoUri(context, TRANSCODE_DIR, "NS_trans_" + exportFileName(720, 720) + ".mp4");
    }

    public static void endTranscodingUri(Context context, Uri uri) {
        endVideoUri(context, uri);
    }

    /**
     * From Q a pending video entry under the given relative path (ContentPathResolve inserts it);
     * before Q one with a file path under that directory.
     */
    private static Uri createVideoUri(Context context, String relativePath, String displayName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri;
            try (ContentPathResolve cpr = ContentPathResolve.getCreateContentPath(context, ContentPathResolve.ContentType.Video,
                    "video/mp4", displayName, relativePath, null)) {
                uri = cpr.getUri();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            context.getContentResolver().update(uri, values, null, null);
            return uri;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        File dir = new File(Environment.getExternalStorageDirectory(), relativePath);
        dir.mkdirs();
        values.put(MediaStore.MediaColumns.DATA, new File(dir, displayName).getAbsolutePath());
        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static void endVideoUri(Context context, Uri uri) {
        if (uri == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        context.getContentResolver().update(uri, values, null, null);
    }
}
