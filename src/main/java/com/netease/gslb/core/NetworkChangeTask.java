/*
 * Runs on the worker thread after each network-change callback. It records the new network type
 * and, when that type is wifi or cellular, re-queues lookups for it.
 */
package com.netease.gslb.core;

import java.util.List;

public class NetworkChangeTask implements  Runnable {
    public final GslbManager manager;

    public NetworkChangeTask(GslbManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        GslbManager.NetworkType newNetwork = GslbManager.detectNetworkType();
        GslbManager.logger.info("network is form "+manager.currentNetworkType+" changed to " + newNetwork);
        // currentNetworkType changes only here, so this compares against the last type handled,
        // not against the last callback.
        if (manager.currentNetworkType == newNetwork) {
            // same network
            return;
        }
        // Updated even when the new type is invalid, so a later return to a usable network counts
        // as a change.
        manager.currentNetworkType = newNetwork;
        // network changed to invalid
        if (GslbManager.isInvalidNetwork(newNetwork)) {
            return;
        }
        // 主动更新所有的url解析结果
        {
            synchronized (manager.requestMap) {
                for (List<GslbManager.GslbRequest> list : manager.requestMap.values()) {
                    // Only the slot for the new network is touched; the other slot keeps its
                    // state.
                    final GslbManager.GslbRequest request = list.get(manager.currentNetworkType.value);
                    // Held across the check and setState, so requestSync can't change the state in
                    // between.
                    request.lock.lock();
                    // wifi 下无条件刷新; 其他网络下只刷新状态为未请求或失败的
                    if (newNetwork == GslbManager.NetworkType.kNetWorkTypeWifi ||
                            request.getState() == GslbManager.kGslbStateNone ||
                            request.getState() == GslbManager.kGslbStateFailed ){
                        request.setState(GslbManager.kGslbStatePending);
                        manager.executor.submit(new NetworkRefreshTask(this, request));
                    }
                    request.lock.unlock();
                }
            }
        }
    }
}
