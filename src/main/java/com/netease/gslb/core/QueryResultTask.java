/*
 * Hands a query's URL and its copied entry list, or null when the URL could not be registered, to
 * the listener on the main thread.
 */
package com.netease.gslb.core;

import java.util.List;

public class QueryResultTask implements Runnable {
    public final QueryTask owner;
    public final List<UrlEntry> results;

    public QueryResultTask(QueryTask owner, List<UrlEntry> results) {
        this.owner = owner;
        this.results = results;
    }

    @Override
    public void run() {
        owner.listener.onResult(owner.url, results);
    }
}
