/*
 * Downloads by URL, returning a ResultTask that yields the resulting File or Files.
 */
package com.lanlaza.app.common.nexasset.assetpackage;

import com.lanlaza.app.common.task.ResultTask;

import java.io.File;
import java.util.List;

public interface HTTPDownloader {

    public ResultTask<File> download(String url);

    /**
     * Varargs, so callers may pass zero, one or many URLs.
     */
    public ResultTask<List<File>> downloadSeveral(String... urls);
}
