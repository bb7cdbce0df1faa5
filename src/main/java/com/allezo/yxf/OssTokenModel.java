/*
 * Temporary object-storage credentials: access key id, secret, security token, bucket and region.
 * With no constructor or setters, the private fields can only be filled by writing them directly,
 * as field-level JSON deserialisation does.
 */
package com.allezo.yxf;

/**
 * OSS临时凭证
 */
public class OssTokenModel {
    private String accesskeyid;
    private String accesskeysecret;
    private String securitytoken;
    private String bucket;
    private String region;

    public String getAccesskeyid() {
        return accesskeyid;
    }

    public String getAccesskeysecret() {
        return accesskeysecret;
    }

    public String getSecuritytoken() {
        return securitytoken;
    }

    public String getBucket() {
        return bucket;
    }

    public String getRegion() {
        return region;
    }
}
