/*
 * Stand-in for OkGo's file download callback.
 */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;

import java.io.File;

public abstract class FileCallback {

    public abstract void onSuccess(Response<File> response);

    public void downloadProgress(Progress progress) {
    }
}
