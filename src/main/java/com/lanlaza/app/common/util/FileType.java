/*
 * Matches a path or content Uri to one of the image and video formats listed below, so callers can
 * tell images from videos before loading them. Content Uris are matched by the MIME type the
 * ContentResolver reports, and any other path by the text after its last dot. Each constant
 * carries one MIME type and one or more extensions, and isImage and isVideo read only the MIME
 * prefix.
 */
package com.lanlaza.app.common.util;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.Locale;

/**
 * Image and video types the editor takes, known by file extension or, for content Uris, by MIME
 * type.
 */
public enum FileType {
    JPEG("image/jpeg", "jpg", "jpeg"),
    PNG("image/png", "png"),
    GIF("image/gif", "gif"),
    WEBP("image/webp", "webp"),
    BMP("image/bmp", "bmp"),
    MP4("video/mp4", "mp4", "m4v"),
    THREE_GP("video/3gpp", "3gp", "3gpp"),
    MOV("video/quicktime", "mov"),
    MKV("video/x-matroska", "mkv"),
    WEBM("video/webm", "webm");

    private final String mimeType;
    private final String[] extensions;

    FileType(String mimeType, String... extensions) {
        this.mimeType = mimeType;
        this.extensions = extensions;
    }

    public boolean isImage() {
        return mimeType.startsWith("image/");
    }

    public boolean isVideo() {
        return mimeType.startsWith("video/");
    }

    /**
     * Returns null when the type is unknown.
     */
    public static FileType fromFile(ContentResolver resolver, String path) {
        if (path == null) return null;
        // Only content Uris go to the resolver; a null or unlisted MIME type gives null, with no
        // fallback to the extension.
        if (path.startsWith(ContentResolver.SCHEME_CONTENT + ":")) {
            String mime = resolver.getType(Uri.parse(path));
            for (FileType t : values()) {
                if (t.mimeType.equals(mime)) return t;
            }
            return null;
        }
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a folder name, as in /a.b/file, so that path has
        // no extension; "photo." yields an empty extension, which matches nothing.
        if (dot < 0 || dot < path.lastIndexOf('/')) return null;
        // Locale.ROOT keeps lowercasing the same on every device, so "IMG.JPG" becomes "jpg" and
        // maps to JPEG.
        String ext = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (FileType t : values()) {
            for (String e : t.extensions) {
                if (e.equals(ext)) return t;
            }
        }
        return null;
    }
}
