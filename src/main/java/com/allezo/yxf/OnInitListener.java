package com.allezo.yxf;

public interface OnInitListener {

    /**
     * Called when initialisation succeeds. Errors arrive through onFailed instead.
     */
    void onSuccess();

    /**
     * Yxf内部错误回调
     *
     * @param errorCode        错误码
     * @param errorDescription 错误描述
     */
    void onFailed(int errorCode, String errorDescription);
}
