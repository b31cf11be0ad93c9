/*
 * Writes a collage asset package to disk, zips it and deletes it. makeSingleCollagePackage creates
 * the folder with its two JSON descriptors, the template and a PNG icon. copyResource adds further
 * PNGs to the same collage folder when given the same rootDir and an id equal to packageId.
 * makeSingleZipPackage archives the folder through ZipUtil, and removeInternalPackage deletes a
 * folder tree. The methods share no state, and the boolean ones catch failures, print the stack
 * trace and return false.
 */
package com.lanlaza.collage.utils;

import android.graphics.Bitmap;

import com.lanlaza.app.common.util.ZipUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Builds the asset folder rootDir/packageId, with packageinfo.json at its root and _info.json,
 * collage.json and collage.png under overlay/collage.
 */
public class MakeAssetPackage {
    public MakeAssetPackage() {

    }

    public static boolean makeSingleCollagePackage(final String rootDir, final String name, final String packageId, final Bitmap thumbnail, final String template) {
        File asset = new File(rootDir + File.separator + packageId);
        File collage = new File(asset.getAbsolutePath() + File.separator + "overlay" + File.separator + "collage");
        // The mkdirs results are ignored. If creation fails, the writes below fail with
        // FileNotFoundException and the method returns false.
        asset.mkdirs();
        collage.mkdirs();
        // name and packageId are inserted without escaping, so they must not contain quotes, backslashes
        // or line breaks. itemRoots must match the collage directory.
        String packageInfo = "{\n" +
        "    \"minVersionCode\": 4,\n" +
        "    \"assetName\": {\n" + "        \"en\": \"" + name + "\"\n    },\n" +
        "    \"itemRoots\": [\n"+
        "        \"overlay/collage\"\n"+
        "    ],\n" +
        "    \"format\": \"com.kinemaster.assetpackage\",\n" +
                "    \"targetVersionCode\": 4,\n" +
                "    \"SDKLevel\": 4,\n" +
                "    \"packageContentVersion\": 1\n" +
                "}";

        // The label repeats the package name, and filename and icon must match the files written
        // below into the collage folder.
        String collageInfo = "{\n" +
        "    \"id\": \"" + packageId + "\",\n" +
                        "    \"filename\": \"collage.json\",\n" +
                        "    \"icon\": \"collage.png\",\n" +
                        "    \"label\": {\n" +
                        "        \"en\": \"" + name + "\"\n" +
                        "    },\n" +
                        "    \"hidden\": \"False\",\n" +
                        "    \"type\": \"nex.collage\"\n" +
                        "}";

        // One stream variable is reused for all four writes. Each block closes it and then closes
        // it again in finally, which has no further effect on a FileOutputStream, and a failure in
        // one block does not stop the later ones.
        FileOutputStream stream = null;
        // Stays true only if all four writes succeed. When it becomes false, a partly written
        // package remains on disk.
        boolean ret = true;

        try {
            stream = new FileOutputStream(asset.getAbsolutePath() + File.separator + "packageinfo.json");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            stream.write(packageInfo.getBytes());
            stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ret = false;
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        } finally {
            closeQuietly(stream);
        }

        try {
            stream = new FileOutputStream(collage.getAbsolutePath() + File.separator + "_info.json");
            stream.write(collageInfo.getBytes());
            stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ret = false;
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        } finally {
            closeQuietly(stream);
        }

        try {
            stream = new FileOutputStream(collage.getAbsolutePath() + File.separator + "collage.json");
            stream.write(template.getBytes());
            stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ret = false;
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        } finally {
            closeQuietly(stream);
        }

        try {
            File thumbnailFile = new File(collage.getAbsolutePath() + File.separator + "collage.png");
            // createNewFile returns false if the file exists, and FileOutputStream truncates it
            // anyway, so an existing icon is overwritten.
            thumbnailFile.createNewFile();
            stream = new FileOutputStream(thumbnailFile);
            // PNG is lossless, so the quality value 100 has no effect, and compress's own boolean
            // result is ignored.
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ret = false;
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        } finally {
            closeQuietly(stream);
        }
        return ret;
    }

    public static boolean copyResource(final String rootDir, final String uuid, final Bitmap resource, final String resourceName) {
        // Mirrors the folder layout of makeSingleCollagePackage, so passing its packageId as uuid
        // places resourceName next to collage.png. A resourceName of collage.png replaces the
        // icon.
        File asset = new File(rootDir + File.separator + uuid);
        File collage = new File(asset.getAbsolutePath() + File.separator + "overlay" + File.separator + "collage");
        asset.mkdirs();
        collage.mkdirs();

        boolean ret = true;
        FileOutputStream stream = null;
        try {
            File thumbnailFile = new File(collage.getAbsolutePath() + File.separator + resourceName);
            thumbnailFile.createNewFile();
            stream = new FileOutputStream(thumbnailFile);
            resource.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ret = false;
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        } finally {
            closeQuietly(stream);
        }
        return ret;
    }

    public static boolean makeSingleZipPackage(File dir, File zip) {
        try {
            // Any exception from ZipUtil.zip, not only I/O errors, is printed and turned into
            // false.
            ZipUtil.zip(dir.getAbsolutePath(), zip.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean makeSingleZipPackage(String rootDir, String uuid, File outFile) {
        // Zips the same rootDir/uuid folder that the two writers above fill.
        File file = new File(rootDir + File.separator + uuid);
        try {
            ZipUtil.zip(file.getAbsolutePath(), outFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * packageDir is used directly as a path and is not joined with any root directory.
     */
    public static void removeInternalPackage(final String packageDir) {
        File file = new File(packageDir);
        deleteDir(file);
    }

    private static void closeQuietly(FileOutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void deleteDir(File dir) {
        // listFiles returns null for a plain file or an unreadable folder, which ends the
        // recursion. Children are deleted first because File.delete fails on a non-empty
        // directory, and its results are ignored, so anything left behind goes unreported.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
        dir.delete();
    }
}
