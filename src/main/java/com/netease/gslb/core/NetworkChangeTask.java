package com.netease.gslb.core;

import java.util.List;

public class NetworkChangeTask implements  Runnable {
    public final GslbManager manager;

    public NetworkChangeTask(GslbManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        GslbManager.NetworkType newNetwork = GslbManager.getNetworkType();
        GslbManager.getLogger().info("network is form "+GslbManager.getCurrentNetwork(manager)+" changed to " + newNetwork);
        if (GslbManager.getCurrentNetwork(manager) == newNetwork) {
            // same network
            return;
        }
        GslbManager.setCurrentNetwork(manager, newNetwork);
        // network changed to invalid
        if (GslbManager.isInvalidNetworkType(newNetwork)) {
            return;
        }
        // 主动更新所有的url解析结果
        {
            synchronized (GslbManager.getRequestMap(manager)) {
                for (List<GslbManager.GslbRequest> list : GslbManager.getRequestMap(manager).values()) {
                    final GslbManager.GslbRequest request = list.get(GslbManager.NetworkType.getValue(GslbManager.getCurrentNetwork(manager)));
                    request.lock.lock();
                    // wifi 下无条件刷新; 其他网络下只刷新状态为未请求或失败的
                    if (newNetwork == GslbManager.NetworkType.kNetWorkTypeWifi ||
                            request.getState() == GslbManager.kGslbStateNone ||
                            request.getState() == GslbManager.kGslbStateFailed ){
                        request.setState(GslbManager.kGslbStatePending);
                        GslbManager.getExecutor(manager).submit(new NetworkRefreshTask(this, request));
                    }
                    request.lock.unlock();
                }
            }
        }
    }
}
