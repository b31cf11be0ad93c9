/*
 * Installs an asset package delivered as a zip at a content Uri, in stages that share this
 * object's fields. prepare (or prepare2) extracts the outer zip into a numbered scratch folder
 * under the app files directory and parses its JSON metadata with Gson into sai. It also locates
 * the inner package zip and a jpg/png thumbnail. installPackage then unzips the inner zip into a
 * folder named by sai.idx, reporting progress, and installThumbnail writes a downscaled PNG copy
 * of the thumbnail. installDB registers both with AssetPackageManager, so these calls need that
 * order, with prepare first. getInfo and getThumbnail read the outer zip directly without
 * extracting, and clean removes the scratch folder and resets the staging fields.
 */
package com.lanlaza.app.common.nexasset.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.lanlaza.app.common.nexasset.assetpackage.AssetPackageManager;
import com.lanlaza.app.common.nexasset.store.json.AssetStoreAPIData;
import com.lanlaza.app.common.task.Task;
import com.lanlaza.app.common.util.CloseUtil;
import com.lanlaza.kminternal.kinemaster.config.KineMasterSingleTon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetLocalInstallTask extends Task {
    private static final String TAG = "ALITask";
    /**
     * When true, prepare2 also copies the raw JSON text to a file on external storage; prepare
     * never reads this flag.
     */
    private static boolean dumpJson = false;

    private Uri packageUri;
    /**
     * Metadata parsed from the package JSON; its idx names the install folder, the thumbnail file
     * and the registered entry.
     */
    private AssetStoreAPIData.AssetInfo sai = null;
    /**
     * Inner package zip and thumbnail image found in the scratch folder, and that scratch folder
     * itself; all are reset by clean.
     */
    private File packageFile, thumbFile, internalPath;
    /**
     * Set only after installThumbnail has written the PNG; installDB passes it to the package
     * manager.
     */
    private String installedThumbPath;
    /**
     * Stage-specific failure code: 1/2 opening or reading the outer zip, 3 JSON missing or
     * unopenable, 4 JSON unreadable, 5 no inner zip, 6 no image, 8/9 package extraction, 10
     * thumbnail, 11 registration; only the constructor, set and setErrorNo clear it.
     */
    private int errorNo;
    /**
     * Counter shared by every instance that picks the scratch folder name; prepare reads its value
     * at call time, not the value it had when this object was built.
     */
    private static int scratchDirNumber = 1;

    public AssetLocalInstallTask(Uri packageUri) {
        this.packageUri = packageUri;
        // Starting from 1, the first instance moves it to 2; once it would reach 10001 it wraps
        // back to 1.
        scratchDirNumber++;
        if (scratchDirNumber > 10000) scratchDirNumber = 1;
        errorNo = 0;
    }

    public int getErrorNo() {
        return errorNo;
    }

    public void setErrorNo(int errorNo) {
        this.errorNo = errorNo;
    }

    public AssetStoreAPIData.AssetInfo getInfo() {
        // Parses lazily without decoding images; if parsing fails sai stays null and every later
        // call rescans the zip.
        if (sai == null)
            parserInfo(false);

        return sai;
    }

    public Bitmap getThumbnail() {
        // Rescans the whole zip on every call; as a side effect it also fills sai when that is
        // still null.
        return parserInfo(true);
    }

    public void set (Uri packageUri) {
        // Deletes the previous package's scratch folder and staging state before switching to the
        // new Uri.
        clean();
        this.packageUri = packageUri;
        scratchDirNumber++;
        if (scratchDirNumber > 10000) scratchDirNumber = 1;
        errorNo = 0;
    }

    public Uri getPackageUri() {
        return packageUri;
    }

    /**
     * Streams the outer zip entry by entry without writing anything to disk; returns the decoded
     * image only when loadThumbnail is true, else null.
     */
    private Bitmap parserInfo (boolean loadThumbnail) {
        Bitmap bitmapThumb = null;
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(KineMasterSingleTon.getApplicationInstance().getApplicationContext().getContentResolver().openInputStream(packageUri));
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String name = entry.getName();
                if (name.contains(".."))
                    continue;
                if (!entry.isDirectory()) {
                    int lastIndex = name.lastIndexOf('.');
                    Log.d(TAG, "  - unzip: unzipping file '" + name + "' "
                            + entry.getCompressedSize() + "->" + entry.getSize() + " ("
                            + entry.getMethod() + ")");
                    if (lastIndex >= 0) {
                        String ext = entry.getName().substring(lastIndex + 1);
                        if ("json".equalsIgnoreCase(ext)) {
                            // Only the first JSON entry that parses is kept; later JSON entries
                            // are skipped while sai is non-null.
                            if (sai == null) {
                                try {
                                    // The reader wraps the shared zip stream and is left open
                                    // here, so the loop can still advance to the next entry.
                                    sai = new Gson().fromJson(new InputStreamReader(zipInputStream), AssetStoreAPIData.AssetInfo.class);
                                } catch (RuntimeException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        else if (("jpg".equalsIgnoreCase(ext) || "png".equalsIgnoreCase(ext)) && loadThumbnail){
                            // Each matching image entry is decoded in turn, so the last jpg or png
                            // in the archive is the one returned.
                            bitmapThumb = BitmapFactory.decodeStream(zipInputStream);
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Failures here are recorded in errorNo like prepare's, and the method still returns
            // whatever image was decoded before the error.
            errorNo = 1;
        } catch (IOException e) {
            e.printStackTrace();
            errorNo = 2;
        } finally {
            CloseUtil.closeSilently(zipInputStream);
        }
        return bitmapThumb;
    }

    private void writeToDump(Context context, String fname, String data) {
        try {
            // Writes into the app-private files area, replacing any earlier file of the same name.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fname, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    private void writeToExternalDump(String fname, String data) {
        // Writes into the "nexdemo" folder on external storage
        File dir = new File (Environment.getExternalStorageDirectory()+File.separator+"nexdemo");
        // The mkdirs result is not checked; a write failure surfaces only as the logged
        // IOException.
        dir.mkdirs();
        File file = new File(dir, fname);
        FileOutputStream f = null;
        try {
            f = new FileOutputStream(file);
            f.write(data.getBytes());
            f.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Variant of prepare that extracts every entry whatever its extension, then classifies only
     * the top-level files of the scratch folder.
     */
    public boolean prepare2() {
        ZipInputStream zipInputStream = null;

        try {
            zipInputStream = new ZipInputStream(KineMasterSingleTon.getApplicationInstance().getApplicationContext().getContentResolver().openInputStream(packageUri));
            // The folder name comes from the shared counter, e.g. files/2 for the first instance
            // created.
            internalPath = new File(KineMasterSingleTon.getApplicationInstance().getApplicationContext().getFilesDir().getAbsolutePath()+ File.separator + scratchDirNumber);
            // Removes files left by an earlier run that used the same counter value before
            // extracting.
            deleteDirectoryRecursion(internalPath);
            internalPath.mkdir();
            Log.d(TAG, "prepare  - internalPath: "+internalPath.getAbsolutePath());
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String name = entry.getName();
                if (name.contains(".."))
                    continue;
                File outFile = new File(internalPath.getAbsolutePath(), name);
                // Second guard after the ".." filter: the canonical path must stay under the
                // scratch folder, otherwise the entry is skipped.
                if (!isInside(internalPath, outFile))
                    continue;
                if (entry.isDirectory()) {
                    if (!outFile.mkdirs()) {
                        if (!outFile.exists()) {
                        }
                    }
                    Log.d(TAG, "prepare  - unzip: made folder '" + name + "' tag="+scratchDirNumber);
                    continue;
                }
                Log.d(TAG, "prepare  - unzip: unzipping file '" + name + "' "
                        + entry.getCompressedSize() + "->" + entry.getSize() + " ("
                        + entry.getMethod() + ") tag=" + scratchDirNumber);
                // If an earlier directory entry has not created this entry's parent folder,
                // opening fails with FileNotFoundException and the method ends with errorNo 1.
                FileOutputStream _out = new FileOutputStream(outFile);
                try {
                    copy(zipInputStream, _out);
                } finally {
                    CloseUtil.closeSilently(_out);
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            errorNo = 1;
        } catch (IOException e) {
            e.printStackTrace();
            errorNo = 2;
        } finally {
            CloseUtil.closeSilently(zipInputStream);
        }

        // Any extraction error stops here, before files are scanned or sai is touched.
        if(errorNo != 0) return false;

        // listFiles only sees the top level, and its order is unspecified, so with several JSON,
        // zip or image files the one kept depends on listing order.
        File[] listOfFiles = internalPath.listFiles();
        if (listOfFiles != null) {
            for (File file : listOfFiles) {
                if (file.isFile()) {
                    String name = file.getName();
                    int lastIndex = name.lastIndexOf('.');
                    if (lastIndex >= 0) {
                        String ext = file.getName().substring(lastIndex + 1);
                        if ("json".equalsIgnoreCase(ext)) {
                            try {
                                InputStream inputStream = new FileInputStream(file);

                                StringBuilder stringBuilder = new StringBuilder();

                                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                                String line;

                                // readLine drops the line breaks, which only changes whitespace
                                // between JSON tokens.
                                while ((line = bufferedReader.readLine()) != null) {
                                    stringBuilder.append(line);
                                }
                                bufferedReader.close();

                                String json = stringBuilder.toString();

                                Log.d(TAG, "prepare entry path=" + file.getAbsolutePath());

                                Log.d(TAG, "prepare json=" + json);
                                if(dumpJson) writeToExternalDump("json.dump", json);

                                try {
                                    // A later JSON file replaces sai, and one that fails to parse
                                    // resets it to null.
                                    sai = new Gson().fromJson(json, AssetStoreAPIData.AssetInfo.class);
                                } catch (RuntimeException e) {
                                    e.printStackTrace();
                                    sai = null;
                                }
                                finally {
                                    inputStream.close();
                                }
                                if (sai == null)
                                    errorNo = 4;
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                errorNo = 3;

                            } catch (IOException e) {
                                e.printStackTrace();
                                errorNo = 4;
                            }

                        } else if ("zip".equalsIgnoreCase(ext)) {
                            packageFile = file;
                        } else if ("jpg".equalsIgnoreCase(ext) || "png".equalsIgnoreCase(ext)) {
                            thumbFile = file;
                        }
                    }
                }
            }
        }

        // When both files are missing the second check wins, so errorNo ends as 6, not 5.
        if (packageFile == null)
            errorNo = 5;
        if (thumbFile == null)
            errorNo = 6;

        return errorNo == 0;
    }

    /**
     * Extracts only entries that have an extension and remembers, per kind, the last extracted
     * JSON, zip and image paths; the JSON is then parsed from disk.
     */
    public boolean prepare() {
        ZipInputStream zipInputStream = null;
        String jsonEntryPath = null, zipEntryPath = null, thumbEntryPath = null;
        try {
            zipInputStream = new ZipInputStream(KineMasterSingleTon.getApplicationInstance().getApplicationContext().getContentResolver().openInputStream(packageUri));
            internalPath = new File(KineMasterSingleTon.getApplicationInstance().getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + scratchDirNumber);
            // This clears files left by an earlier install that used the same scratchDirNumber before
            // extracting.
            deleteDirectoryRecursion(internalPath);
            internalPath.mkdir();
            Log.d(TAG, "prepare  - internalPath: " + internalPath.getAbsolutePath());
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String name = entry.getName();
                if (name.contains(".."))
                    continue;
                File outFile = new File(internalPath.getAbsolutePath(), name);
                if (!isInside(internalPath, outFile))
                    continue;
                if (entry.isDirectory()) {
                    if (!outFile.mkdirs()) {
                        if (!outFile.exists()) {
                        }
                    }
                    Log.d(TAG, "prepare  - unzip: made folder '" + name + "' tag=" + scratchDirNumber);
                    continue;
                }
                Log.d(TAG, "prepare  - unzip: unzipping file '" + name + "' "
                        + entry.getCompressedSize() + "->" + entry.getSize() + " ("
                        + entry.getMethod() + ") tag=" + scratchDirNumber);

                // Only entries with a file extension are extracted
                int lastIndex = name.lastIndexOf('.');
                if (lastIndex >= 0) {
                    String ext = name.substring(lastIndex + 1);
                    if ("json".equalsIgnoreCase(ext)) {
                        // Later entries of the same kind overwrite the path, so the last one in
                        // archive order is used.
                        jsonEntryPath = outFile.getAbsolutePath();
                    } else if ("zip".equalsIgnoreCase(ext)) {
                        zipEntryPath = outFile.getAbsolutePath();
                    } else if ("jpg".equalsIgnoreCase(ext) || "png".equalsIgnoreCase(ext)) {
                        thumbEntryPath = outFile.getAbsolutePath();
                    }

                    // Non-matching extensions are written too; only files with no extension at all
                    // are skipped.
                    FileOutputStream _out = new FileOutputStream(outFile);
                    try {
                        copy(zipInputStream, _out);
                    } finally {
                        CloseUtil.closeSilently(_out);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            errorNo = 1;
        } catch (IOException e) {
            e.printStackTrace();
            errorNo = 2;
        } finally {
            CloseUtil.closeSilently(zipInputStream);
        }

        if (errorNo != 0) return false;

        // An archive with no JSON entry fails with 3 before any parsing.
        if (jsonEntryPath == null) {
            errorNo = 3;
            return false;
        }
        try {
            InputStream inputStream = new FileInputStream(jsonEntryPath);

            StringBuilder stringBuilder = new StringBuilder();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line;

            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();

            String json = stringBuilder.toString();

            Log.d(TAG, "prepare2 entry path=" + jsonEntryPath);

            Log.d(TAG, "prepare2 json=" + json);

            try {
                sai = new Gson().fromJson(json, AssetStoreAPIData.AssetInfo.class);
            } catch (RuntimeException e) {
                e.printStackTrace();
                sai = null;
            }
            finally {
                inputStream.close();
            }
            if (sai == null)
                errorNo = 4;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            errorNo = 3;

        } catch (IOException e) {
            e.printStackTrace();
            errorNo = 4;
        }

        // As in prepare2, a missing image overrides a missing zip, leaving errorNo 6.
        if (zipEntryPath == null)
            errorNo = 5;
        if (thumbEntryPath == null)
            errorNo = 6;

        if (errorNo != 0) return false;

        // The File fields are assigned only when JSON, zip and image were all found, so both are
        // non-null after a true return.
        packageFile = new File(zipEntryPath);
        thumbFile = new File(thumbEntryPath);

        return true;
    }

    public boolean installPackage() {
        // Rejects an idx that could leave the install root, such as "..", or one holding a
        // separator; prepare must have filled sai.
        if (!isPlainName(String.valueOf(sai.idx))) {
            errorNo = 9;
            return false;
        }
        String extractPath = AssetLocalInstallDB.getInstalledAssetPath() + File.separator + sai.idx;
        File path = new File(extractPath);
        path.mkdirs();
        // The inner zip's length on disk is the progress denominator, and the sum of compressed
        // entry sizes is compared against it.
        long zipSize = packageFile.length();
        setProgress(0, 100);
        ZipInputStream zipInputStream = null;

        try {
            zipInputStream = new ZipInputStream(new FileInputStream(packageFile));
            ZipEntry entry;
            long totalSize = 0;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String name = entry.getName();
                if (name.contains(".."))
                    continue;
                File outFile = new File(extractPath, name);
                if (!isInside(path, outFile))
                    continue;
                // Directory entries create the folder and add nothing to progress.
                if (entry.isDirectory()) {
                    if (!outFile.mkdirs()) {
                        // A folder that can neither be created nor already exist aborts the whole
                        // extraction with errorNo 9.
                        if (!outFile.exists()) throw new IOException("Failed to create directory: " + outFile);
                    }
                    Log.d(TAG, "  - unzip: made folder '"+name+"'");
                    continue;
                }
                Log.d(TAG, "  - unzip: unzipping file '"+name+"' "
                        +entry.getCompressedSize()+"->"+entry.getSize()+" ("
                        +entry.getMethod()+")");

                FileOutputStream _out = new FileOutputStream(outFile);
                try {
                    copy(zipInputStream, _out);
                } finally {
                    CloseUtil.closeSilently(_out);
                }
                totalSize += entry.getCompressedSize();
                // For example, 500000 of 2000000 compressed bytes gives 25; the cap below keeps
                // this loop from ever reporting 100.
                int progress = (int) (totalSize*100L/zipSize);
                if (progress >= 100) progress = 99;
                Log.d(TAG, "  - unzip: progress '"+totalSize+"/"+zipSize+","+progress);
                setProgress(progress, 100);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Opening the inner zip or an output file fails with 8, while other I/O errors give 9.
            errorNo = 8;
        } catch (IOException e) {
            e.printStackTrace();
            errorNo = 9;
        } finally {
            CloseUtil.closeSilently(zipInputStream);
        }

        return errorNo == 0;
    }

    public boolean installThumbnail() {
        String path = AssetLocalInstallDB.getInstalledAssetPath();
        // When the install root is inside the app files directory, thumbnails go to files/thumb
        // instead of beside the asset folders.
        if (path.startsWith(KineMasterSingleTon.getApplicationInstance().getApplicationContext().getFilesDir().getAbsolutePath()))
            path = KineMasterSingleTon.getApplicationInstance().getApplicationContext().getFilesDir().getAbsolutePath()+ File.separator + "thumb";
        if (!isPlainName(String.valueOf(sai.idx))) {
            errorNo = 10;
            return false;
        }
        File thumbDir = new File(path);
        if (!thumbDir.exists())
            thumbDir.mkdirs();

        // The PNG is named after idx, e.g. 123.png.
        path += File.separator + sai.idx + ".png";

        File thumbPngFile = new File(path);
        // When no image file exists this block is skipped, and success then depends on
        // installedThumbPath already being set.
        if (thumbFile.isFile()) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the dimensions into outWidth and outHeight.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), options);
            options.inJustDecodeBounds = false;
            int scale = 1;
            // Doubles the sample size while both halved dimensions stay above 320x180, up to 8: a
            // 1920x1080 image gets 8 (240x135) and a 640x360 image gets 2 (320x180).
            do {
                if (options.outWidth/scale > 320
                        && options.outHeight/scale > 180) {
                    scale = scale * 2;
                } else {
                    break;
                }
            } while (scale < 8);
            Bitmap bitmap = null;
            options.inSampleSize = scale;
            bitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), options);
            if (bitmap == null) {
                errorNo = 10;
                return false;
            }
            FileOutputStream out = null;

            try {
                // If the file already exists, the stream below truncates and rewrites it.
                thumbPngFile.createNewFile();
                out = new FileOutputStream(thumbPngFile);
                // PNG is lossless, so the quality value 100 does not change the output.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    errorNo = 10;
                    return false;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                errorNo = 10;
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                errorNo = 10;
                return false;
            } finally {
                // A failed close is ignored and does not change the result.
                try{
                    if (out != null) {
                        out.close();
                    }
                } catch(IOException eio) {
                }
            }
            // Recorded only after the PNG has been fully written.
            installedThumbPath = path;
        }

        if (installedThumbPath == null) {
            errorNo = 10;
            return false;
        }
        return true;
    }

    /**
     * Copies data from one stream to another (non-memory cache version)
     * @param in the input stream
     * @param out the output stream
     * @throws java.io.IOException
     */
    public static void copy(final InputStream in, final OutputStream out) throws IOException {
        // Reads in 4096-byte chunks until read returns -1, which for a ZipInputStream is the end
        // of the current entry; neither stream is closed here.
        final byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1) {
            out.write(b, 0, n);
        }

    }

    /**
     * For example "123" passes, while "", ".", ".." and "a/b" all fail.
     */
    private static boolean isPlainName(String name) {
        return name.length() > 0 && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    /**
     * Canonical paths resolve "." segments and symlinks before comparing. Base /files/2 accepts
     * /files/2/a.json, but the appended separator rejects /files/20/x.
     */
    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Deletes files only and leaves the directories themselves in place; children whose names
     * start with "." are skipped, and a path that does not exist is a no-op.
     */
    public static void deleteDirectoryRecursion(File file) throws IOException {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    if (!child.getName().startsWith(".")) {
                        deleteDirectoryRecursion(child);
                    }
                }
            }
        } else if (file.isFile()) {
            if (!file.delete()) {
                // One undeletable file aborts the walk, leaving the remaining files in place.
                throw new IOException("Failed to delete " + file);
            }
        }
    }

    /**
     * Deletion errors are only logged; errorNo and installedThumbPath keep their values.
     */
    public void clean() {
        if (internalPath != null) {
            try {
                Log.d(TAG, "clean internalPath="+internalPath.getAbsolutePath());
                deleteDirectoryRecursion(internalPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        internalPath = null;
        thumbFile = packageFile = null;
        sai = null;
    }

    /**
     * Registers the folder installPackage filled, together with the PNG from installThumbnail, so
     * both must have succeeded first.
     */
    public boolean installDB() {
        if (!isPlainName(String.valueOf(sai.idx))) {
            errorNo = 11;
            return false;
        }
        File packagePath = new File(AssetLocalInstallDB.getInstalledAssetPath() + File.separator + sai.idx);
        try {
            AssetPackageManager.getInstance(KineMasterSingleTon.getApplicationInstance().getApplicationContext()).installStorePackage(packagePath, new File(installedThumbPath), new AssetLocalInstallDB.internalStoreAssetInfo(sai));
        } catch (IOException e) {
            e.printStackTrace();
            // A registration failure is reported as 11, and the result also fails if an earlier
            // stage left errorNo non-zero.
            errorNo = 11;
        }
        return errorNo == 0;
    }
}
