package com.lanlaza.app.common.nexasset.assetpackage;

import android.content.Context;
import android.net.Uri;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the files of one installed package, which is a folder named by a file: package URI.
 */
public class AssetPackageReader implements Closeable {
    private final File root;

    private AssetPackageReader(File root) {
        this.root = root;
    }

    public static AssetPackageReader readerForPackageURI(Context context, String packageURI, String assetId) throws IOException {
        Uri uri = Uri.parse(packageURI);
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null)
            throw new IOException("Unsupported package URI: " + packageURI);
        File root = new File(uri.getPath());
        if (!root.isDirectory())
            throw new FileNotFoundException("Package not found: " + packageURI);
        return new AssetPackageReader(root);
    }

    /**
     * Opens a file by its path inside the package; a path that leads outside it is not found.
     */
    public InputStream openFile(String pathInPackage) throws IOException {
        File f = new File(root, pathInPackage);
        if (!f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
            throw new FileNotFoundException("Outside the package: " + pathInPackage);
        return new FileInputStream(f);
    }

    /**
     * A folder reader keeps no file open, so a reader that is never closed leaks nothing.
     */
    @Override
    public void close() {
    }
}
