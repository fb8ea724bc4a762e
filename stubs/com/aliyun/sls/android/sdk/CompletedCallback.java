/*
 * Stand-in for the Aliyun SLS Android SDK: told how a post ended (error null on success).
 */
package com.aliyun.sls.android.sdk;

import com.aliyun.sls.android.sdk.request.PostLogRequest;

public interface CompletedCallback {

    void onResult(PostLogRequest request, LogException error);
}
