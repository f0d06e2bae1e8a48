/*
 * Runs on the main thread and hands the query's URL and its detail result, possibly null, to the
 * query's listener.
 */
package com.netease.gslb.core;

public class DetailResultTask implements Runnable {
    public final DetailQueryTask owner;
    public final DetailResult result;

    public DetailResultTask(DetailQueryTask owner, DetailResult result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        owner.listener.onResult(owner.url, result);
    }
}
