/*
 * Measures how long a TCP connect takes to each URL's host, so candidate servers can be compared.
 * probe hands one ProbeTask per URL to a shared four-thread pool, then blocks on each result in
 * turn and collects latencies in milliseconds keyed by URL. One instance, and so one pool, is
 * shared through getInstance.
 */
package com.netease.gslb.core;

import android.os.SystemClock;

import com.netease.gslb.core.util.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.Lombok;

public class LatencyProber {

    public final static Logger LOG = Logger.create("NetworkSpeedTester");
    /**
     * Set through double-checked locking in getInstance; volatile makes the fully built instance
     * visible to threads that skip the lock.
     */
    public static volatile LatencyProber instance = null;

    public ExecutorService executor = null;

    public LatencyProber(){
        LOG.info("constructor");
        // Four threads cap concurrent connects; extra URLs wait in the pool's queue, so one probe
        // call can last several timeout periods.
        executor = Executors.newFixedThreadPool(4);
    }

    public static LatencyProber getInstance(){
        if(null == instance) {
            synchronized (GslbManager.class) {
                if(null == instance) {
                    instance = new LatencyProber();
                }
            }
        }
        return instance;
    }

    // a url whose test fails or takes longer than the timeout maps to the timeout
    public Map<String, Integer> probe(List<String> urls, final int timeout){
        // A URL listed twice keeps only its later Future here, though both tasks still run.
        Map<String, Future<Integer>> futures = new HashMap<>();
        for(String url : urls){
            Future<Integer> f = executor.submit(new ProbeTask(url, timeout));
            futures.put(url, f);
        }

        Map<String, Integer> latencyMap = new HashMap<>();
        for(Map.Entry<String, Future<Integer>> entry : futures.entrySet()) {
            int latency = timeout;
            try {
                // get has no limit of its own; the wait is bounded by the connect timeout inside
                // the task. Example: timeout 3000 with a connect in 120 ms gives 120, while a
                // refused connect gives 3000.
                latency = entry.getValue().get();
            }catch (Exception e){
                LOG.error("exception:" + e);
                e.printStackTrace();
            }
            latencyMap.put(entry.getKey(), latency);
        }
        return latencyMap;
    }

    public static class ProbeTask implements Callable<Integer> {
        public final String url;
        public final int timeoutMs;

        public ProbeTask(String url, int timeoutMs){
            this.url = url;
            this.timeoutMs = timeoutMs;
        }

        @Override
        public Integer call() {
            try {
                LOG.info("(" + Integer.toHexString(this.hashCode()) + ") network speed test:" + this.url);
                URL target = new URL(url);
                InetSocketAddress remoteAddr = null;
                // Only the host is used: rtmp URLs are probed on port 1935 and every other scheme
                // on 80, whatever port the URL names.
                if("rtmp".equals(target.getProtocol())) {
                    remoteAddr = new InetSocketAddress(target.getHost(), 1935);
                } else {
                    remoteAddr = new InetSocketAddress(target.getHost(), 80);
                }
                Socket s = new Socket();
                int rtt = timeoutMs;
                try {
                    long begin = SystemClock.elapsedRealtime();
                    s.connect(remoteAddr, timeoutMs);
                    if(s.isConnected()) {
                        long end = SystemClock.elapsedRealtime();
                        rtt = (int)(end - begin);
                    }
                } finally {
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                }
                // Scheduling delay can push the measured time past the connect timeout; clamping
                // keeps every result within 0..timeoutMs.
                if(rtt > timeoutMs){
                    rtt = timeoutMs;
                }
                LOG.info("(" + Integer.toHexString(this.hashCode()) + ") result:" + rtt);
                return rtt;
            } catch (Throwable tr) {
                // URL and connect failures propagate unchecked; the Future wraps them and
                // probe then records the timeout.
                throw Lombok.sneakyThrow(tr);
            }
        }
    }
}
