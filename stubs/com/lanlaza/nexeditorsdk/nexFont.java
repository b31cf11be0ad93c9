// Stand-in for the SDK's font registry: the stand-in engine loads no font packages, so no font id is loaded.
package com.lanlaza.nexeditorsdk;

import android.content.Context;
import android.graphics.Typeface;

public class nexFont {
    public static boolean isLoadedFont(String fontId) {
        return false;
    }

    /** null: no font package is loaded, so the caller keeps its default typeface. */
    public static Typeface getTypeface(Context context, String fontId) {
        return null;
    }
}
