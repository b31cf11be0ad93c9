// Stand-in for the device's media store (the "media" authority): one SQLite table of rows whose files live under external storage.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Uris are content://media/{volume}/{video|audio|images|file}/media[/id]; every volume is the same
 * store. Install with Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Passing a null name gives an in-memory database, so rows last only as long as this
        // provider instance; the device media store keeps them on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type TEXT,"
                        + " _data TEXT, _display_name TEXT, title TEXT, relative_path TEXT, mime_type TEXT,"
                        + " is_pending INTEGER DEFAULT 0, description TEXT, latitude REAL, longitude REAL,"
                        + " width INTEGER, height INTEGER, duration INTEGER, _size INTEGER,"
                        + " date_added INTEGER, date_modified INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** "video", "audio", "images" or "file" (all kinds). */
    private static String kind(Uri uri) {
        List<String> s = uri.getPathSegments();
        return s.size() > 1 ? s.get(1) : "file";
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() > 2 && uri.getLastPathSegment().matches("\\d+");
    }

    /** The kind and, for an item Uri, its id, joined to the caller's selection; whereArgs gives their values. */
    private static String where(Uri uri, String selection) {
        StringBuilder sb = new StringBuilder("1");
        if (!"file".equals(kind(uri))) sb.append(" AND media_type=?");
        if (isItem(uri)) sb.append(" AND _id=?");
        if (selection != null && !selection.isEmpty()) sb.append(" AND (").append(selection).append(")");
        return sb.toString();
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        if (!"file".equals(kind(uri))) args.add(kind(uri));
        if (isItem(uri)) args.add(Long.toString(ContentUris.parseId(uri)));
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    private static String defaultDir(String kind) {
        switch (kind) {
            case "audio": return Environment.DIRECTORY_MUSIC;
            case "images": return Environment.DIRECTORY_PICTURES;
            default: return Environment.DIRECTORY_MOVIES;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        String kind = kind(uri);
        // The kind word such as "video" is stored as media_type, while the platform store keeps an
        // integer constant in this column.
        v.put("media_type", kind);
        String name = v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (v.getAsString(MediaStore.MediaColumns.DATA) == null) {
            String rel = v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            if (rel == null) rel = defaultDir(kind);
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, rel);
            v.put(MediaStore.MediaColumns.DATA, new File(new File(Environment.getExternalStorageDirectory(), rel), name).getPath());
        } else if (name == null) {
            name = new File(v.getAsString(MediaStore.MediaColumns.DATA)).getName();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        }
        if (!v.containsKey(MediaStore.MediaColumns.TITLE) && name != null) {
            v.put(MediaStore.MediaColumns.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        }
        long now = System.currentTimeMillis() / 1000;
        if (!v.containsKey(MediaStore.MediaColumns.DATE_ADDED)) v.put(MediaStore.MediaColumns.DATE_ADDED, now);
        if (!v.containsKey(MediaStore.MediaColumns.DATE_MODIFIED)) v.put(MediaStore.MediaColumns.DATE_MODIFIED, now);
        long id = helper.getWritableDatabase().insert("files", null, v);
        if (id < 0) return null;
        Uri item = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Rows with is_pending set come back like any other, while the platform store leaves
        // pending items out of query results by default.
        return helper.getReadableDatabase().query("files", projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues v = new ContentValues(values);
        v.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        // Observers are not notified here or in delete, only on insert, while the platform store
        // notifies them for updates and deletes too.
        return helper.getWritableDatabase().update("files", v, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    /** Removes the rows and their files. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String w = where(uri, selection);
        String[] args = whereArgs(uri, selectionArgs);
        try (Cursor c = helper.getReadableDatabase().query("files", new String[]{"_data"}, w, args, null, null, null)) {
            while (c.moveToNext()) {
                if (c.getString(0) != null) new File(c.getString(0)).delete();
            }
        }
        return helper.getWritableDatabase().delete("files", w, args);
    }

    @Override
    public String getType(Uri uri) {
        if (isItem(uri)) {
            try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
                if (c.moveToFirst()) return c.getString(0);
            }
        }
        return null;
    }

    /** Opens the item's file; a write mode creates it and its folder. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        if (isItem(uri)) {
            try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
                if (c.moveToFirst()) path = c.getString(0);
            }
        }
        if (path == null) throw new FileNotFoundException(uri.toString());
        File f = new File(path);
        if (mode.contains("w")) f.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }
}
