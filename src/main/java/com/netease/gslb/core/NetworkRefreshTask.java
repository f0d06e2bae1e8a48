/*
 * Executor job that re-runs one request after a network change. It reads the manager's current
 * network when it runs, not the one in effect when it was scheduled.
 */
package com.netease.gslb.core;

public class NetworkRefreshTask implements Runnable {
    public final NetworkChangeTask owner;
    public final GslbManager.GslbRequest request;

    public NetworkRefreshTask(NetworkChangeTask owner, GslbManager.GslbRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void run() {
        GslbManager manager = owner.manager;
        manager.requestSync(request, manager.currentNetworkType);
    }
}
