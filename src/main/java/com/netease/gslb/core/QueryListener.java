package com.netease.gslb.core;

import java.util.List;

public interface QueryListener {
    void onResult(String url, List<UrlEntry> gslbResults);
}
