/*
 * Packs a folder tree into a zip file, walking it depth first. zip checks the source and owns the
 * ZipOutputStream, closing it even when adding fails; add recurses into each subfolder with a
 * growing "/"-separated prefix and streams each file's bytes through AssetLocalInstallTask.copy.
 */
package com.lanlaza.app.common.util;

import com.lanlaza.app.common.nexasset.store.AssetLocalInstallTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    private ZipUtil() {
    }

    /**
     * Zips the contents of srcDirPath, with names relative to it. Each folder gets its own entry
     * before its files, so an extractor can create it first.
     */
    public static void zip(String srcDirPath, String zipFilePath) throws Exception {
        File src = new File(srcDirPath);
        if (!src.isDirectory()) throw new IOException("Not a folder: " + srcDirPath);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFilePath));
        try {
            // The empty prefix keeps the source folder's own name out of the entries, so
            // src/a/b.txt is stored as a/b.txt.
            add(out, src, "");
        } finally {
            out.close();
        }
    }

    private static void add(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error, and that folder then adds nothing, without
        // failing the whole zip.
        if (files == null) return;
        for (File f : files) {
            String name = prefix + f.getName();
            if (f.isDirectory()) {
                // The trailing slash is what marks a zip entry as a directory; the entry has no
                // data, so it is closed at once.
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                add(out, f, name + "/");
            } else {
                out.putNextEntry(new ZipEntry(name));
                // Each input stream is closed before the next entry starts, so a large tree never
                // holds more than one file open.
                InputStream in = new FileInputStream(f);
                try {
                    AssetLocalInstallTask.copy(in, out);
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
        }
    }
}
