package com.netease.gslb.sdk;

import java.util.List;

public interface NELPGslbQueryResultListener {
    void onResult(String url, List<NELPGslbResult> results);
}
