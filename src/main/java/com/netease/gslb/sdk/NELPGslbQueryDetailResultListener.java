package com.netease.gslb.sdk;

public interface NELPGslbQueryDetailResultListener {
    void onResult(String url, NELPGslbDetailResult result);
}
