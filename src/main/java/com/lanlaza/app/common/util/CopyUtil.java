package com.lanlaza.app.common.util;

import com.lanlaza.app.common.nexasset.store.AssetLocalInstallTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CopyUtil {
    private CopyUtil() {
    }

    /**
     * Writes everything left in the stream to target, replacing it. The stream stays open.
     */
    public static void in2sdcard(InputStream in, File target) throws IOException {
        FileOutputStream out = new FileOutputStream(target);
        try {
            AssetLocalInstallTask.copy(in, out);
        } finally {
            out.close();
        }
    }
}
