package com.zalrevio.core.util;

import java.io.File;

public class FileUtils {

    public static boolean isExistFile(String path) {
        return new File(path).isFile();
    }
}
