/*
 * Gets the lookup result for one URL on the network chosen at query time, registering the URL
 * first if it is unknown. It waits up to three seconds for the request to finish, then copies its
 * entries and its timing and response fields into a DetailResult. It runs on the manager's worker
 * thread and passes the result to the main thread through DetailResultTask.
 */
package com.netease.gslb.core;

import java.util.Collections;
import java.util.LinkedList;

public class DetailQueryTask implements Runnable {
    public final GslbManager manager;
    public final String url;
    public final GslbManager.NetworkType networkType;
    public final DetailQueryListener listener;

    public DetailQueryTask(GslbManager manager, String url, GslbManager.NetworkType networkType, DetailQueryListener listener) {
        this.manager = manager;
        this.url = url;
        this.networkType = networkType;
        this.listener = listener;
    }

    @Override
    public void run() {
        GslbManager.GslbRequest request;
        // The map monitor is held across the add and the lookup, so a concurrent removal can't
        // take the URL out between them. addPullUrl takes the same monitor again, which Java
        // allows on one thread.
        synchronized (manager.requestMap) {
            if(!manager.requestMap.containsKey(url)) {
                manager.addPullUrls(Collections.singletonList(url));
            }
            // addPullUrl ignores the URL when there is no usable network or isValidUrl rejects it,
            // so the key can still be missing here.
            if(!manager.requestMap.containsKey(url)) {
                // the network was lost before the url could be added: answer null, as on no network
                manager.mainHandler.post(new DetailResultTask(this, null));
                return;
            }
            // Each URL's list holds one request per network, indexed by NetworkType.value: 0 for
            // wifi, 1 for cellular.
            request = manager.requestMap.get(url).get(networkType.value);
        }
        // gslb failed, may have not yet requested, re-request it
        if (request.getState() == GslbManager.kGslbStateFailed) {
            // requestAsync sets Pending before queuing, so the wait below does not end at once on
            // the old Failed state.
            manager.requestAsync(request, networkType);
        }

        final DetailResult detailResult = new DetailResult();

        // The lock is reentrant, so awaitState takes it again, and its await releases every hold
        // while waiting. Keeping it afterwards means the copy below can't overlap the locked
        // completion step in requestSync.
        request.lock.lock();
        // 等待结果
        final int flags = (GslbManager.kGslbStateFailed | GslbManager.kGslbStateCanceled | GslbManager.kGslbStateCompleted);
        // Returns whatever state holds at wakeup or after 3000 ms; a timed-out Pending or Running
        // request goes to the fallback below.
        int result = request.awaitState(flags, 3000);
        detailResult.gslbResults = new LinkedList<>();

        // 结果如果是completed时，复制结果
        if(result==GslbManager.kGslbStateCompleted && request.getUrlEntries().size()>0) {
            for(UrlEntry entry : request.getUrlEntries().values()) {
                try {
                    detailResult.gslbResults.add(entry.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            // On failure, cancellation or timeout the caller still gets the original URL as its
            // one address.
            detailResult.gslbResults.add(new UrlEntry(url));
        }

        detailResult.originalUrl = this.url;
        detailResult.httpResponseCode = request.responseCode;
        detailResult.taskAddTime = request.createdTime;
        detailResult.taskStartTime = request.startTime;
        detailResult.taskEndTime = request.endTime;
        detailResult.gslbHttpStartTime = request.connectStartTime;
        detailResult.gslbHttpEndTime = request.responseTime;
        detailResult.urlSorted = request.probed;
        detailResult.urlSortStartTime = request.probeStartTime;
        detailResult.urlSortEndTime = request.probeEndTime;
        detailResult.exception = request.exception;
        detailResult.responseJson = request.responseJson;

        GslbManager.logger.info("queryDetailResult:"+request);
        request.lock.unlock();

        manager.mainHandler.post(new DetailResultTask(this, detailResult));
    }
}
