package com.zalrevio.core.util;

import com.zalrevio.core.APPContext;

import java.io.File;

/**
 * The older file calls: paths from the page, file: URLs or relative to the app's files folder.
 */
public class FileUtils {

    public static String getAbsolutePath(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        if (path.startsWith("file://")) {
            return path.substring("file://".length());
        }
        return path.startsWith("/") ? path : new File(APPContext.get().getFilesDir(), path).getPath();
    }

    public static boolean isExistFile(String path) {
        return new File(path).isFile();
    }
}
