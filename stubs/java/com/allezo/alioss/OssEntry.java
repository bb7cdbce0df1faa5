/*
 * Stand-in for the maker's OSS helper (alioss), which no registry serves: a resumable upload with
 * the Aliyun OSS Android SDK and STS token credentials, to https://<region>.aliyuncs.com (through
 * NetRequestImp.redirect, so the yxf.http.host setting points it at this machine).
 */
package com.allezo.alioss;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.allezo.component_common.net.NetRequestImp;

public final class OssEntry {
    private OssEntry() {
    }

    /** Blocks until the upload ends, then tells the listener. */
    public static void uploadFile(Context context, String accessKeyId, String accessKeySecret, String securityToken,
                                  String bucket, String objectKey, String localPath, String recordDirectory,
                                  String region, OssListener listener) {
        String endpoint = NetRequestImp.redirect("https://" + region + ".aliyuncs.com");
        OSSClient client = new OSSClient(context, endpoint,
                new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken), new ClientConfiguration());
        ResumableUploadRequest request = new ResumableUploadRequest(bucket, objectKey, localPath, recordDirectory);
        try {
            listener.onSuccess(request, client.resumableUpload(request));
        } catch (ClientException e) {
            listener.onFailure(request, e, null);
        } catch (ServiceException e) {
            listener.onFailure(request, null, e);
        }
    }
}
