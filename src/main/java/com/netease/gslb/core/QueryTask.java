/*
 * Resolves one URL into a ranked copy of its addresses on the network chosen at query time,
 * registering the URL first if it is unknown. It runs on the worker thread, waits up to three
 * seconds for the request to finish, and posts the list to the main thread through
 * QueryResultTask.
 */
package com.netease.gslb.core;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class QueryTask implements Runnable {
    public final GslbManager manager;
    public final String url;
    public final GslbManager.NetworkType networkType;
    public final QueryListener listener;

    public QueryTask(GslbManager manager, String url, GslbManager.NetworkType networkType, QueryListener listener) {
        this.manager = manager;
        this.url = url;
        this.networkType = networkType;
        this.listener = listener;
    }

    @Override
    public void run() {
        GslbManager.GslbRequest request;
        // Held across the add and the lookup, so a concurrent removal can't slip in between;
        // addPullUrl takes the same monitor again.
        synchronized (manager.requestMap) {
            if(!manager.requestMap.containsKey(url)) {
                manager.addPullUrls(Collections.singletonList(url));
            }
            // addPullUrl ignores invalid URLs and calls made without a usable network, so the key
            // can still be absent.
            if(!manager.requestMap.containsKey(url)) {
                // the network was lost before the url could be added: answer null, as on no network
                manager.mainHandler.post(new QueryResultTask(this, null));
                return;
            }
            // Index 0 is the wifi slot and 1 the cellular slot.
            request = manager.requestMap.get(url).get(networkType.value);
        }
        // gslb failed, may have not yet requested, re-request it
        if (request.getState() == GslbManager.kGslbStateFailed) {
            // requestAsync sets Pending first, so the wait below does not end at once on the stale
            // Failed state.
            manager.requestAsync(request, networkType);
        }

        // Reentrant lock; the await inside awaitState releases it while waiting. Holding it
        // afterwards keeps the copy clear of the locked completion step in requestSync.
        request.lock.lock();
        // 等待结果
        final int flags = (GslbManager.kGslbStateFailed | GslbManager.kGslbStateCanceled | GslbManager.kGslbStateCompleted);
        // On a 3000 ms timeout this can still be Pending or Running, which leads to the fallback.
        int result = request.awaitState(flags, 3000);
        GslbManager.logger.info(request.toString());
        final List<UrlEntry> copyList = new LinkedList<>();
        // 结果如果是completed时，复制结果
        if(result==GslbManager.kGslbStateCompleted && request.getUrlEntries().size()>0) {
            for(UrlEntry entry : request.getUrlEntries().values()) {
                try {
                    copyList.add(entry.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            // Failure, cancellation, timeout or no entries all yield just the original URL.
            copyList.add(new UrlEntry(url));
        }

        GslbManager.logger.info("queryResult:"+request);
        request.lock.unlock();

        manager.mainHandler.post(new QueryResultTask(this, copyList));
    }
}
