package com.cynorix.msdk.core.network;

/**
 * NetworkManager 请求的结果
 */
public interface Callback {
    // 服务器应答 {"code":retcode,"message":...,"data":result,"ver":ver}
    void onSuccess(int retcode, String message, String result, String reqid, int ver, String requestBody);

    // HTTP 错误、网络错误或应答无法解析
    void onFailed(int http_status, String error, String reqid, String requestBody);
}
