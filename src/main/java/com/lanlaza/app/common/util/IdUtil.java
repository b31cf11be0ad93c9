package com.lanlaza.app.common.util;

import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class IdUtil {
    private IdUtil() {
    }

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(0xA00000);

    public static int generateRuntimeResourceId() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
            return View.generateViewId();
        return generateViewId();
    }

    /**
     * A lock-free compare-and-set loop that retries when another thread moves the counter first.
     * It returns the current value, then wraps to 1 after 0xFFFFFF.
     */
    private static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0xFFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
