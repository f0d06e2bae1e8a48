/*
 * Static entry points of the SDK, each forwarding to the GslbManager singleton. The two query
 * methods wrap the caller's listener so that core UrlEntry and DetailResult objects are copied
 * into the SDK's NELPGslbResult and NELPGslbDetailResult types before delivery. The object they
 * return comes from GslbManager unchanged, and cancelQuery passes its argument straight back to
 * GslbManager.
 */
package com.netease.gslb.sdk;

import android.content.Context;

import com.netease.gslb.core.DetailQueryListener;
import com.netease.gslb.core.DetailResult;
import com.netease.gslb.core.GslbManager;
import com.netease.gslb.core.QueryListener;
import com.netease.gslb.core.UrlEntry;
import com.netease.gslb.core.util.AppContext;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NELPGslb {

    public static void init(Context context) {
        // The context stored here is what DeviceIds.getDeviceId later reads.
        AppContext.setContext(context);
    }

    public static void setResultValidity(int validity){
        GslbManager.getInstance().setResultValidity(validity);
    }

    public static void setGslbRequestUrl(String gslbRequestUrl){
        GslbManager.getInstance().setGslbRequestUrl(gslbRequestUrl);
    }

    public static void addPullUrls(List<String> urls){
        GslbManager.getInstance().addPullUrls(urls);
    }

    public static void removePullUrls(List<String> urls){
        GslbManager.getInstance().removePullUrls(urls);
    }

    public static void removeAllPullUrls() {
        GslbManager.getInstance().removeAllPullUrls();
    }

    public static Object queryResult(String url, final NELPGslbQueryResultListener listener) {
        return GslbManager.getInstance().queryResult(url, new QueryListener() {
            @Override
            public void onResult(String url, List<UrlEntry> gslbResults) {
                // A null or an empty list is reported to the listener as null, never as an empty
                // list.
                if (gslbResults != null && !gslbResults.isEmpty()) {
                    List<NELPGslbResult> resultList = new LinkedList<>();
                    for (UrlEntry result : gslbResults) {
                        // Only url and cdnType are copied; priority and weight are left unset
                        // here, while queryDetailResult copies all four.
                        NELPGslbResult jResult = new NELPGslbResult();
                        jResult.url = result.url;
                        jResult.cdnType = result.cdnType;
                        resultList.add(jResult);
                    }
                    listener.onResult(url, resultList);
                } else {
                    listener.onResult(url, null);
                }
            }
        });
    }

    public static Object queryDetailResult(String url, final NELPGslbQueryDetailResultListener listener) {
        return GslbManager.getInstance().queryDetailResult(url, new DetailQueryListener() {
            @Override
            public void onResult(String url, DetailResult result) {
                // Unlike queryResult, an empty list still yields a detail object with an empty
                // gslbResults; only a null result or a null list gives null.
                if (result != null && result.gslbResults != null) {
                    NELPGslbDetailResult jResult = new NELPGslbDetailResult();
                    jResult.gslbResults = new LinkedList<>();
                    for(UrlEntry entry : result.gslbResults) {
                        NELPGslbResult nelpEntry = new NELPGslbResult();
                        nelpEntry.url = entry.url;
                        nelpEntry.cdnType = entry.cdnType;
                        nelpEntry.priority = entry.priority;
                        nelpEntry.weight = entry.weight;
                        jResult.gslbResults.add(nelpEntry);
                    }
                    jResult.originalUrl = result.originalUrl;
                    jResult.httpResponseCode = result.httpResponseCode;
                    jResult.taskAddTime = result.taskAddTime;
                    jResult.taskStartTime = result.taskStartTime;
                    jResult.taskEndTime = result.taskEndTime;
                    jResult.gslbHttpStartTime = result.gslbHttpStartTime;
                    jResult.gslbHttpEndTime = result.gslbHttpEndTime;
                    jResult.urlSorted = result.urlSorted;
                    jResult.urlSortStartTime = result.urlSortStartTime;
                    jResult.urlSortEndTime = result.urlSortEndTime;
                    // exception and responseJson are the same objects the core result holds, not
                    // copies.
                    jResult.exception = result.exception;
                    jResult.responseJson = result.responseJson;
                    listener.onResult(url, jResult);
                } else {
                    listener.onResult(url, null);
                }
            }
        });
    }

    public static void cancelQuery(Object token) {
        GslbManager.getInstance().cancelQuery(token);
    }

    public static Map<String, NELPGslbState> queryState() {
        return GslbManager.getInstance().getResultStates();
    }

    public static void refresh(){
        GslbManager.getInstance().refresh();
    }
}
