// Stand-in for the SDK's font registry: the stand-in engine loads no font packages, so no font id is loaded.
package com.lanlaza.nexeditorsdk;

public class nexFont {
    public static boolean isLoadedFont(String fontId) {
        return false;
    }
}
