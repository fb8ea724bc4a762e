/*
 * Stand-in for OkGo's FileConvert: writes a response body to folder/fileName and reports the
 * progress to its callback.
 */
package com.lzy.okgo.convert;

import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class FileConvert {

    private final String folder;
    private final String fileName;
    private FileCallback callback;

    public FileConvert(String folder, String fileName) {
        this.folder = folder;
        this.fileName = fileName;
    }

    public void setCallback(FileCallback callback) {
        this.callback = callback;
    }

    public File convertResponse(Response response) throws IOException {
        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("empty body");
        }
        File file = new File(folder, fileName);
        IOUtils.createFile(file);
        Progress progress = new Progress();
        progress.totalSize = body.contentLength();
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                progress.currentSize += len;
                if (callback != null) {
                    // This stub reports after every 8 KB chunk, on the thread that reads the body;
                    // OkGo throttles progress updates and delivers them on the main thread.
                    callback.downloadProgress(progress);
                }
            }
        }
        return file;
    }
}
