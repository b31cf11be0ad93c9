package com.lanlaza.kminternal.kinemaster.fonts;

public class Font {
    /**
     * Thrown when a typeface file cannot be loaded.
     */
    public static class TypefaceLoadException extends Exception {
    }
}
