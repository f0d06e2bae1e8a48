package com.netease.gslb.core;

import java.util.List;

import org.json.JSONObject;

public class DetailResult {
    public List<UrlEntry> gslbResults;
    public String originalUrl = null;
    public int httpResponseCode = 0;
    public long taskAddTime = 0;
    public long taskStartTime = 0;
    public long taskEndTime = 0;
    public long gslbHttpStartTime = 0;
    public long gslbHttpEndTime = 0;
    public boolean urlSorted = false;
    public long urlSortStartTime = 0;
    public long urlSortEndTime = 0;
    public Exception exception = null;
    public JSONObject responseJson = null;
}
