/*
 * Holds the app's temporary and output directory paths under the external cache directory. Both
 * are null until init runs, and init also creates both folders.
 */
package com.x7890.textspeaker.utils;

import android.content.Context;

import java.io.File;

public class CacheDirs {
    public static String tmpDir = null;
    public static String cacheRoot = null;
    public static String outDir = null;

    public static void init(Context context) {
        cacheRoot = context.getExternalCacheDir().toString();

        tmpDir = cacheRoot + "/tmp";
        new File(tmpDir).mkdirs();

        outDir = cacheRoot + "/out";
        new File(outDir).mkdirs();
    }
}
