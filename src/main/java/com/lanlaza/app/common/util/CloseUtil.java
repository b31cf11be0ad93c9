package com.lanlaza.app.common.util;

import java.io.Closeable;
import java.io.IOException;

public class CloseUtil {
    private CloseUtil() {
    }

    /**
     * Closes c, ignoring null and any IOException.
     */
    public static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            // nothing to do: the stream is finished with either way
        }
    }
}
