/*
 * Stand-in for OkGo's download progress, in bytes.
 */
package com.lzy.okgo.model;

public class Progress {

    public long currentSize;
    public long totalSize;
}
