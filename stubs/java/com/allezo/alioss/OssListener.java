/*
 * Stand-in for the maker's OSS helper (alioss), which no registry serves: the end of one upload.
 */
package com.allezo.alioss;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;

public interface OssListener {
    void onSuccess(ResumableUploadRequest request, ResumableUploadResult result);

    void onFailure(ResumableUploadRequest request, ClientException clientException, ServiceException serviceException);
}
