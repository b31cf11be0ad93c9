/*
 * Declares how effect code gets resources by effect ID: an asset package reader, associated files
 * as File or stream, and typefaces from a path with an optional format, with failures raised as
 * IOException or Font.TypefaceLoadException.
 */
package com.lanlaza.kminternal.nexvideoeditor;

import android.graphics.Typeface;

import com.lanlaza.app.common.nexasset.assetpackage.AssetPackageReader;
import com.lanlaza.kminternal.kinemaster.fonts.Font;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface EffectResourceLoader {

    AssetPackageReader getReader(String effectID) throws IOException;

    File getAssociatedFile(String effectID, String fileName) throws IOException;

    InputStream openAssociatedFile(String effectID, String fileName) throws IOException;

    Typeface getTypeface( String path ) throws Font.TypefaceLoadException ;

    Typeface getTypeface( String path, String format ) throws Font.TypefaceLoadException, IOException ;
}
