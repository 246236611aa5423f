/*
 * Small file-deletion helpers that report failure as false or ignore it, rather than throwing.
 */
package com.x7890.textspeaker.utils;

import java.io.File;

public class FileUtil {
    /**
     * Empties a directory tree depth-first but keeps the given directory itself. A plain file
     * gives null children, so nothing happens.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File file : children) {
                if (file.isDirectory() || file.exists()) {
                    deleteRecursively(file);
                    try {
                        file.delete();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Returns false when the path does not exist or the delete fails.
     */
    public static boolean deletePath(String path) {
        File file = new File(path);
        return file.exists() && file.delete();
    }

    public static boolean deleteFile(File file) {
        return file.exists() && file.delete();
    }
}
