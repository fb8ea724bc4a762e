/*
 * Finds the app's web-file and temp folders and moves bytes into files: from assets, from other
 * files or whole folders, and out of zip archives. Every write goes through write, which streams
 * in 8 KB chunks into a FileOutputStream and so overwrites any existing target file. copy and
 * copyAssets pass IOExceptions on to the caller, while unZip logs them and turns them into false.
 */
package com.zalrevio.core.utils;

import android.content.Context;

import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import timber.log.Timber;

/**
 * The app's folders and file moves. files/www holds the web apps, one folder per identifier.
 */
public class FileManager {

    public static File getWwwDir(Context context) {
        // Only builds the path; unlike getTempDir, it does not create the folder.
        return new File(context.getFilesDir(), "www");
    }

    public static File getTempDir(Context context) {
        File dir = new File(context.getCacheDir(), "temp");
        // The result of mkdirs is ignored; it is false when the folder already exists, which is
        // the usual case.
        dir.mkdirs();
        return dir;
    }

    public static void copyAssets(Context context, String assetName, File dest) throws IOException {
        // try-with-resources closes the asset stream even if writing fails; a missing asset throws
        // IOException.
        try (InputStream in = context.getAssets().open(assetName)) {
            write(in, dest);
        }
    }

    /**
     * Copies a file, or a folder with all it holds.
     */
    public static void copy(File src, File dest) throws IOException {
        // A folder recurses child by child, a plain file is streamed, and a path that is neither
        // is skipped without error.
        if (src.isDirectory()) {
            dest.mkdirs();
            // listFiles returns null on an I/O error; the destination folder is then created but
            // left empty.
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(dest, child.getName()));
                }
            }
        } else if (src.exists()) {
            try (InputStream in = new FileInputStream(src)) {
                write(in, dest);
            }
        }
    }

    /**
     * Unpacks the zip into destDir; false when the zip is missing or cannot be read.
     */
    public static boolean unZip(File zipFile, File destDir) {
        if (!zipFile.isFile()) {
            return false;
        }
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Passes the zip stream itself: read returns -1 at the end of the current
                    // entry, so write copies only that entry. write does not close its input,
                    // which keeps the stream open for the next getNextEntry.
                    write(zip, out);
                }
            }
            // Reached only after every entry is written; an IOException midway leaves the files
            // already written in place and returns false.
            return true;
        } catch (IOException e) {
            Timber.e(e);
            return false;
        }
    }

    private static void write(InputStream in, File dest) throws IOException {
        IOUtils.createFile(dest);
        try (OutputStream out = new FileOutputStream(dest)) {
            // Each pass writes only the len bytes just read, because the last read of a file is
            // usually shorter than the 8 KB buffer.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }
}
