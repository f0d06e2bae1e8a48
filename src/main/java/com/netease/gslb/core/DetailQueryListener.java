package com.netease.gslb.core;

public interface DetailQueryListener {
    void onResult(String url, DetailResult result);
}
