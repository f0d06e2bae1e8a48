/*
 * Resolves stream URLs through a remote lookup service into ranked lists of alternate addresses,
 * keeping one request record per URL and network. Registering a URL queues an HTTP POST on a
 * two-thread executor; requestSync sends it and parseResponse probes and sorts the returned
 * addresses. Each record moves through Pending, Running and then Completed or Failed, and waiters
 * are woken through its condition. A worker HandlerThread runs queries, network-change handling
 * and a ten-second refresh tick, while listeners are called on the main thread. Removing URLs
 * marks records Canceled, so waiters wake and in-flight lookups stop at their next check.
 */
package com.netease.gslb.core;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.netease.gslb.core.network.NetworkUtils;
import com.netease.gslb.core.util.DeviceIds;
import com.netease.gslb.core.util.Logger;
import com.netease.gslb.sdk.NELPGslbState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GslbManager {
    public static final Logger logger = Logger.create("GslbService");
    /**
     * Written and read across threads; setResultValidity changes it. The periodic refresh fetches
     * again any result older than this.
     */
    public static volatile int resultValidityMs = 30*60*1000;// default is 30 minutes

    // request states, usable as bit flags when waiting
    static final int kGslbStateNone = 0;
    static final int kGslbStatePending = 1;
    static final int kGslbStateRunning = 2;
    static final int kGslbStateCompleted = 4;
    static final int kGslbStateCanceled = 8;
    /**
     * The query tasks wait with Failed|Canceled|Completed, which is 16|8|4 = 28. None is 0, so it
     * never matches a mask.
     */
    static final int kGslbStateFailed = 16;

    // -----------------------------------------------
    public enum NetworkType {
        /**
         * None and Max are bounds only. isInvalidNetwork accepts just wifi (0) and cellular (1),
         * which are also the indexes into each URL's request list.
         */
        kNetWorkTypeNone(-1),
        kNetWorkTypeWifi(0),
        kNetWorkTypeCellular(1),
        kNetWorkTypeMax(2);

        public final int value;

        NetworkType(int value) {
            this.value = value;
        }

    }

    /**
     * One lookup for one URL on one network. The executor thread running requestSync writes state,
     * the entries and the timing fields, and the query tasks read them on the worker thread, with
     * lock and stateChanged coordinating the two.
     */
    public static class GslbRequest {
        public final String originalUrl;
        public final NetworkType networkType;
        /**
         * Insertion-ordered, so iteration gives the ranking parseResponse built, with the original
         * URL last.
         */
        public final Map<String, UrlEntry> urlEntries = new LinkedHashMap<>();
        public volatile int state;
        public final ReentrantLock lock = new ReentrantLock();
        public final Condition stateChanged = lock.newCondition();
        // 以下为详细结果内容
        public long createdTime = 0;
        public long startTime = 0;
        public long endTime = 0;
        public long connectStartTime = 0;
        public long responseTime = 0;
        public int responseCode = 0;
        public boolean probed = false;
        public long probeStartTime = 0;
        public long probeEndTime = 0;
        public Exception exception = null;
        public JSONObject responseJson = null;
        /**
         * Monotonic clock, starting at creation, so refreshUrls measures age from here until the
         * first success.
         */
        public long lastUpdateTime = SystemClock.elapsedRealtime();

        public GslbRequest(String originalUrl, NetworkType networkType) {
            this.originalUrl = originalUrl;
            this.networkType = networkType;
            state = kGslbStateNone;
        }

        public Map<String, UrlEntry> getUrlEntries() {
            return urlEntries;
        }

        public String getOriginalUrl() {
            return originalUrl;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("originalUrl:").append(originalUrl).append("\n");
            sb.append("networkType:").append(networkType).append("\n");

            int index = 0;
            for(UrlEntry entry : urlEntries.values()) {
                sb.append("[").append(index).append("]") .append(entry.toString()).append("\n");
                ++index;
            }
            return sb.toString();
        }

        /**
         * The lock is reentrant, so callers that already hold it, such as refreshUrls and
         * NetworkChangeTask, can call this.
         */
        public final int getState() {
            lock.lock();
            int state = this.state;
            lock.unlock();
            return state;
        }

        public final void setState(int state) {

            lock.lock();
            this.state = state;
            // Wakes every awaitState caller; each one rechecks its own mask.
            stateChanged.signalAll();
            lock.unlock();
        }

        /**
         * Waits until state has one of the flag bits or timeoutMillis passes. It returns the state
         * it then sees, which after a timeout may match none of the flags.
         */
        public final int awaitState(int flags, long timeoutMillis) {
            long endTime = SystemClock.elapsedRealtime() + timeoutMillis;
            lock.lock();
            try {
                while ((state & flags)==0 && timeoutMillis > 0) {
                    stateChanged.await(timeoutMillis, TimeUnit.MILLISECONDS);
                    // The remaining time comes from a fixed deadline, so unrelated wakeups don't
                    // stretch the total wait. With 3000 ms and a wakeup after 1200 ms, the next
                    // await gets about 1800.
                    timeoutMillis = endTime - SystemClock.elapsedRealtime();
                }
            }
            catch (InterruptedException e) {
                // An interrupt ends the wait early; the current state is still returned.
                logger.warning("interruptedException:" + e);
                e.printStackTrace();
            }
            int state = this.state;
            lock.unlock();
            return state;
        }
    }

    // -----------------------------------------------
    public static volatile GslbManager instance = null;

    /**
     * Double-checked lazy creation; because instance is volatile, another thread never sees a
     * partly built manager.
     */
    public static GslbManager getInstance() {
        if (instance == null) {
            synchronized (GslbManager.class) {
                if (instance == null) {
                    instance = new GslbManager();
                }
            }
        }
        return instance;
    }

    // -----------------------------------------------
    // queue of results indexed by url
    public final Map<String, List<GslbRequest>> requestMap = new LinkedHashMap<>();
    public final Handler mainHandler;
    public final Handler workHandler;
    public final ExecutorService executor;
    /**
     * Last network type handled. Only NetworkChangeTask updates it, and NetworkRefreshTask passes
     * it to requestSync.
     */
    public NetworkType currentNetworkType = detectNetworkType();

    // -----------------------------------------------
    public String gslbRequestUrl = null;
    private static final String kGslbRequestUrlForVod = "https://gslb.live.cdn-vendor.example/getvodpullurl";

    // -----------------------------------------------
    public GslbManager() {
        mainHandler = new Handler(Looper.getMainLooper());

        // Worker thread for queries, network handling and the refresh tick; nothing in this class
        // quits it.
        HandlerThread workThread = new HandlerThread("NEGslb");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        // Self-rescheduling tick that calls refreshUrls(false) every 10 s, first 10 s after
        // construction, so only results older than resultValidityMs are fetched again.
        workHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshUrls(false);
                workHandler.postDelayed(this, 10000);
            }
        }, 10000);

        // No core threads and at most two, with idle ones ending after 60 s; extra jobs wait in
        // the StackBlockingQueue.
        executor = new ThreadPoolExecutor(0, 2, 60, TimeUnit.SECONDS, new StackBlockingQueue<Runnable>());

        // The callback only posts NetworkChangeTask, so the comparison and re-queuing run on the
        // worker thread.
        NetworkUtils.registerListener(new NetworkUtils.NetworkChangeListener() {
            @Override
            public void onNetworkChanged() {
                scheduleNetworkCheck();
            }
        });
    }

    public static String readStream(InputStream is) {
        // The \A delimiter matches only at the start of input, so the whole stream becomes one
        // token and an empty stream gives "". Scanner decodes with the platform default charset.
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Fills the request's entries from the response body. It sets Failed on bad JSON or a lost
     * network and otherwise leaves the state for requestSync to complete.
     */
    public static void parseResponse(GslbRequest request, String jsonString) {
        // An empty body returns before the clear below, so the previous entries stay and
        // requestSync still marks the request Completed.
        if (TextUtils.isEmpty(jsonString)) {
            return;
        }

        NetworkType networkType = detectNetworkType();
        // Checked before the clear, so a network drop keeps the old entries.
        if (isInvalidNetwork(networkType)) {
            request.setState(kGslbStateFailed);
            return;
        }

        // Cleared before parsing, so invalid JSON leaves the request Failed with no entries.
        request.getUrlEntries().clear();

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
            request.responseJson = jsonObject;
        } catch (JSONException e) {
            logger.warning("jsonException:" + e);
            e.printStackTrace();
            request.setState(kGslbStateFailed);
            return;
        }

        JSONArray pullUrls = jsonObject.optJSONArray("pullUrls");
        // Without pullUrls the original URL is the only entry, and requestSync still completes the
        // request.
        if (pullUrls==null) {
            // 返回的结果没有cdn信息
            request.getUrlEntries().put(request.getOriginalUrl(), new UrlEntry(request.getOriginalUrl()));

            logger.warning("no pull urls");
            return;
        }

        List<String> urlList = new ArrayList<>();
        boolean needCompute = false;
        List<UrlEntry> entryList = new LinkedList<>();

        UrlEntry originalEntry = new UrlEntry(request.getOriginalUrl());
        // Default priority, used when pullUrls does not list the original URL.
        originalEntry.priority = 1;

        for(int i=0; i<pullUrls.length(); ++i) {
            JSONObject object = pullUrls.optJSONObject(i);
            String url = object.optString("url", "");
            if ( !url.isEmpty() ) {

                // The original URL is never probed or sorted; a matching item only sets its
                // priority and cdnType.
                if (url.equals(request.getOriginalUrl())) {
                    originalEntry.priority = object.optInt("priority", 1);
                    originalEntry.cdnType = object.optString("cdnType", "Unknown");
                }
                else {
                    UrlEntry entry = new UrlEntry(object.optString("url", ""));
                    urlList.add(entry.url);
                    entry.priority = object.optInt("priority", 1);
                    // A single alternative with positive priority is enough to allow probing.
                    if ( !needCompute && entry.priority>0 ) {
                        needCompute = true;
                    }
                    entry.cdnType = object.optString("cdnType", "Unknown");
                    entryList.add(entry);
                }
            }
        }

        // 测量链接质量
        if ( needCompute && entryList.size()>1 ) {
            // Probing runs only when there are at least two alternatives to rank; otherwise probed
            // stays false.
            request.probeStartTime = System.currentTimeMillis();
            int timeoutMs = 5000;
            // Blocks this executor thread for up to 5000 ms. The loop below unboxes the latency
            // for each entry's URL, so every URL in urlList needs a value.
            Map<String, Integer> latencyMap = LatencyProber.getInstance().probe(urlList, timeoutMs);
            for(final UrlEntry entry : entryList) {
                int latency = latencyMap.get(entry.url);
                // Integer math, left to right: priority 2 and latency 100 ms give 2*5000/100 =
                // 100. A latency of 0 is treated as 1, and priority 0 gives weight 0.
                entry.weight = entry.priority * timeoutMs/Math.max(latency, 1);
            }
            request.probed = true;
            request.probeEndTime = System.currentTimeMillis();
        }
        else {
            request.probed = false;
        }
        // 按照优先级和链接质量降序排列
        Collections.sort(entryList, new Comparator<UrlEntry>() {
            @Override
            public int compare(UrlEntry o1, UrlEntry o2) {
                // Sorts by descending weight and breaks ties by descending priority. Weights 100
                // and 50 put the 100 first; equal weights with priorities 3 and 1 put priority 3
                // first.
                int result = o2.weight - o1.weight;
                if (result==0) {
                    result = o2.priority - o1.priority;
                }
                return result;
            }
        });
        for(UrlEntry entry : entryList) {
            request.getUrlEntries().put(entry.url, entry);
        }
        // always put the original url last
        request.getUrlEntries().put(originalEntry.url, originalEntry);
    }

    public static boolean isValidUrl(String url) {
        // Accepts only non-null, non-empty strings with one of the listed scheme prefixes.
        if(url!=null && !url.isEmpty()) {
            if (url.startsWith("http")
                    || url.startsWith("https")
                    || url.startsWith("rtmp")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Code 1 maps to wifi and 0 to none; 2, 3 and every other code map to cellular.
     */
    public static NetworkType detectNetworkType() {
        int netType = NetworkUtils.getNetworkType();
        switch (netType) {
            case 1:
                return NetworkType.kNetWorkTypeWifi;
            case 2:
            case 3:
                return NetworkType.kNetWorkTypeCellular;
            case 0:
                return NetworkType.kNetWorkTypeNone;
            default:
                return NetworkType.kNetWorkTypeCellular;
        }
    }

    /**
     * True only for None and Max; wifi and cellular pass, and their values stay inside the
     * two-slot request lists.
     */
    public static boolean isInvalidNetwork(NetworkType networkType) {
        return networkType.value <= NetworkType.kNetWorkTypeNone.value
                || networkType.value >= NetworkType.kNetWorkTypeMax.value;
    }

    /**
     * 转换结果状态到NELPGslbState
     */
    public static NELPGslbState stateFromCode(int code) {
        // Pending, None, Canceled and Failed all report as WAITING.
        switch (code) {
            case kGslbStateRunning:
                return NELPGslbState.RUNNING;
            case kGslbStateCompleted:
                return NELPGslbState.COMPLETED;
            default:
                return NELPGslbState.WAITING;
        }
    }

    /**
     * 刷新所有url的地址，比如定时刷新或者强制刷新
     */
    public final void refreshUrls(boolean force) {
        // The slot is chosen from the freshly detected type, not from currentNetworkType.
        final NetworkType networkType = detectNetworkType();
        if (isInvalidNetwork(networkType)) {
            return;
        }

        synchronized (requestMap) {
            for (List<GslbRequest> list : requestMap.values()) {
                final GslbRequest request = list.get(networkType.value);
                // Held across the state check and setState, so a concurrent requestSync can't
                // change the state in between; getState and setState take the same lock again.
                request.lock.lock();
                // Requests already queued as Pending are not queued twice, and Canceled ones are
                // left as they are.
                if (request.getState() == kGslbStatePending
                        || request.getState() == kGslbStateCanceled) {
                    request.lock.unlock();
                    continue;
                }
                long now = SystemClock.elapsedRealtime();
                // Age on the monotonic clock, counted from creation until the first success. Any
                // request that is not skipped above is resubmitted once this passes
                // resultValidityMs, or on every call when force is set.
                long elapsed = now - request.lastUpdateTime;
                if ( force || elapsed>resultValidityMs ) {
                    logger.info("refresh, url:"+request.getOriginalUrl());
                    request.setState(kGslbStatePending);
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            requestSync(request, networkType);
                        }
                    });
                }
                request.lock.unlock();
            }
        }
    }

    /**
     * 请求gslb结果
     */
    public final void requestAsync(final GslbRequest request, final NetworkType networkType) {
        // Set to Pending before submission, so refreshUrls skips the request and waiters don't act
        // on an old Failed state.
        request.setState(kGslbStatePending);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                requestSync(request, networkType);
            }
        });
    }

    /**
     * Runs one lookup on the calling thread. A Canceled request returns at once, and a network
     * other than networkType resets the request to None, which NetworkChangeTask re-queues on the
     * next change. Otherwise the request ends Completed or Failed.
     */
    public final void requestSync(GslbRequest request, NetworkType networkType) {
        logger.info("gslb start, originalUrl:" + request.getOriginalUrl() + " networkType:" + networkType);
        request.startTime = System.currentTimeMillis();
        // task is canceled
        if (request.getState() == kGslbStateCanceled) {
            logger.info("canceled url:" + request.getOriginalUrl());
            return;
        }
        // network changed
        NetworkType currentNetworkType = detectNetworkType();
        // For example, queued on wifi while the device is now on cellular: the stale lookup is
        // dropped.
        if (currentNetworkType != networkType) {
            logger.info("current network is not invalid" + currentNetworkType
                    + ", request network:" + networkType);
            request.setState(kGslbStateNone);
            return;
        }
        // real request
        request.setState( kGslbStateRunning );

        JSONObject jsonObject = buildRequestJson(request.getOriginalUrl(), networkType);

        String strUrl;
        // The endpoint is the configured override if set, otherwise the live endpoint for URLs on
        // the two live domains checked below, otherwise the VOD endpoint.
        if(gslbRequestUrl!=null && !gslbRequestUrl.isEmpty()) {
            strUrl = gslbRequestUrl;
        }
        else {
            if ( request.getOriginalUrl().contains(".live.cdn-vendor.example")
                    || request.getOriginalUrl().contains(".live.media-vendor.example")) {
                strUrl = "https://gslb.live.cdn-vendor.example/getpullurl";
            } else {
                strUrl = kGslbRequestUrlForVod;
            }
        }

        HttpURLConnection urlConnection = null;
        try {
            request.connectStartTime = System.currentTimeMillis();
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Encoded once, so the fixed-length streaming mode below matches the body size.
            byte[] dataBytes = jsonObject.toString().getBytes("UTF-8");

            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(8000);
            urlConnection.setReadTimeout(8000);
            urlConnection.addRequestProperty("origin", "https://appr.tc");
            urlConnection.setDoOutput(true);
            urlConnection.setFixedLengthStreamingMode(dataBytes.length);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // The original URL's host goes in the domain header. An unparsable URL throws
            // URISyntaxException, which the general handler turns into Failed.
            String host = new URI(request.getOriginalUrl()).getHost();
            urlConnection.setRequestProperty("domain", host);
            urlConnection.setRequestProperty("deviceid", DeviceIds.getDeviceId());

            OutputStream os = urlConnection.getOutputStream();
            os.write(dataBytes);
            os.close();

            int responseCode = urlConnection.getResponseCode();
            request.responseTime = System.currentTimeMillis();
            request.responseCode = responseCode;

            // Any status other than 200 is Failed; the finally block still sets endTime and
            // disconnects.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                logger.warning("connection response code is " + responseCode);
                urlConnection.disconnect();
                request.setState(kGslbStateFailed);
                request.endTime = System.currentTimeMillis();
                return;
            }

            InputStream inputStream = urlConnection.getInputStream();
            String response = readStream(inputStream);
            inputStream.close();
            urlConnection.disconnect();

            // removePullUrls may have run during the network call. Checking again means a removed
            // URL is not parsed and stays Canceled.
            if (request.getState() == kGslbStateCanceled) {
                logger.info("canceled url:" + request.getOriginalUrl());
                request.endTime = System.currentTimeMillis();
                return;
            }

            logger.info("response:" + response);
            parseResponse(request, response);
            // Keeps the Failed outcome that parseResponse sets on bad JSON or a lost network.
            if (request.getState() == kGslbStateFailed) {
                return;
            }

            // Completion happens under the lock that the query tasks hold while they copy entries.
            request.lock.lock();
            // Resets the age that refreshUrls compares with resultValidityMs.
            request.lastUpdateTime = SystemClock.elapsedRealtime();
            request.setState(kGslbStateCompleted);
            logger.info("gslb succeeded:"+request);
            request.lock.unlock();
        } catch (MalformedURLException e) {
            // Unlike the other handlers, this one does not store the exception in the request.
            logger.warning("malformedURLException:" + e);
            e.printStackTrace();
            request.setState(kGslbStateFailed);
        } catch (SocketTimeoutException e) {
            logger.warning("socketTimeoutException:" + e);
            e.printStackTrace();
            request.setState(kGslbStateFailed);
            request.exception = e;
        } catch (IOException e) {
            logger.warning("ioException:" + e);
            e.printStackTrace();
            request.setState(kGslbStateFailed);
            request.exception = e;
        } catch (IllegalArgumentException e) {
            logger.warning("illegalArgumentException:"+e);
            e.printStackTrace();
            request.setState(kGslbStateFailed);
            request.exception = e;
        } catch (Exception e) {
            logger.warning("exception:" + e);
            e.printStackTrace();
            request.setState( kGslbStateFailed );
            request.exception = e;
        }
        finally {
            // Runs on every path once the try has started, including the early returns, so endTime
            // marks the last attempt.
            request.endTime = System.currentTimeMillis();
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Wraps the device and network details in sdkParas inside an outer object that also carries
     * the pull URL. A JSONException is logged and leaves the object partly filled.
     */
    public final JSONObject buildRequestJson(String originalUrl, NetworkType networkType) {
        JSONObject jsonObject;
        jsonObject = new JSONObject();
        try {
            jsonObject.put("domainUrl", originalUrl);
            jsonObject.put("sdk_type", 1);
            jsonObject.put("sdk_version", "gslb-1.0.0");
            // The network codes sent here differ from NetworkType.value.
            if (networkType == NetworkType.kNetWorkTypeWifi) {
                jsonObject.put("network", 1);
            } else if (networkType == NetworkType.kNetWorkTypeCellular) {
                jsonObject.put("network", 4);
            } else {
                jsonObject.put("network", 0);
            }
            jsonObject.put("platform", 2);
            jsonObject.put("sys_version", Build.VERSION.SDK_INT);

            jsonObject.put("device_id", DeviceIds.getDeviceId());
        } catch (JSONException e) {
            logger.warning("jsonException:" + e);
            e.printStackTrace();
        }

        JSONObject jsonMessage;
        jsonMessage = new JSONObject();
        try {
            jsonMessage.put("pullUrl", originalUrl);
            jsonMessage.put("version", "1.0.0-android");
            jsonMessage.put("sdkParas", jsonObject);
        } catch (JSONException e) {
            logger.warning("jsonException:" + e);
            e.printStackTrace();
        }

        return jsonMessage;
    }

    // =======================================================================================

    public final void scheduleNetworkCheck() {
        // Posted so that network handling runs on the worker thread, in order with queries and
        // refresh ticks.
        workHandler.post(new NetworkChangeTask(this));
    }

    // =======================================================================================
    // public APIs
    //
    /**
     * 添加待请求gslb结果的url
     * <p>
     *     添加之后，会马上请求gslb结果，并且在某些情况下刷新gslb结果。GSLB请求都是异步操作，因此不会阻塞调用线程。
     * </p>
     * @param urlList 待请求url的列表
     */
    public synchronized void addPullUrls(List<String> urlList) {
        // A null list is logged and ignored. The method is synchronized on the manager, so batches
        // from different threads don't interleave, and each URL still takes the map lock in
        // addPullUrl.
        if(urlList==null) {
            logger.warning("addPullUrls null urls");
            return;
        }

        for(String url : urlList) {
            addPullUrl(url);
        }
    }

    /**
     * Registers the URL with one request slot per network and starts a lookup only for the current
     * network; the other slot stays None until NetworkChangeTask picks it up. Invalid URLs, having
     * no network and URLs already known are all ignored.
     */
    public void addPullUrl(final String url) {
        logger.info("addPullUrl:"+url);
        if(!isValidUrl(url)) {
            logger.warning("ignore invalid url:"+url);
            return;
        }
        final NetworkType networkType = detectNetworkType();
        if(isInvalidNetwork(networkType)) {
            logger.warning("ignore invalid network type:"+networkType);
            return;
        }

        ArrayList<GslbRequest> requestList = null;

        synchronized (requestMap) {
            // A duplicate add keeps the existing state and results.
            if (requestMap.containsKey(url)) {
                return;
            }
            // Slots are added in NetworkType.value order, so list.get(value) returns the matching
            // request.
            requestList = new ArrayList<>(NetworkType.kNetWorkTypeMax.value);
            requestList.add(new GslbRequest(url, NetworkType.kNetWorkTypeWifi));
            requestList.add(new GslbRequest(url, NetworkType.kNetWorkTypeCellular));

            requestMap.put(url, requestList);

            final GslbRequest request = requestList.get(networkType.value);
            request.createdTime = System.currentTimeMillis();
            requestAsync(request, networkType);

            // 顺带预先解析一下
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String host = new URI(url).getHost();
                        InetAddress address = InetAddress.getByName(host);
                        address.getHostAddress();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            });
        }
    }

    /**
     * 移除待请求的url
     * <p>
     *     如果想清空所有的url，请调用removeAllPullUrls()
     * </p>
     * @param urlList 待移除url列表
     */
    public void removePullUrls(List<String> urlList) {
        if(urlList==null) {
            logger.warning("removePullUrls, urls is null");
            return;
        }

        for(String url : urlList) {
            logger.info("remove pull url:"+url);
            List<GslbRequest> requestList = null;
            synchronized (requestMap) {
                requestList = requestMap.remove(url);
                if (requestList != null) {
                    for(GslbRequest request : requestList) {
                        // Canceled wakes any waiting query and makes requestSync stop at its next
                        // check; the removed list is no longer reachable from the map.
                        request.setState(kGslbStateCanceled);
                    }
                    logger.info("removed pull url:" + url);
                } else {
                    logger.info("no such url in the queue:" + url);
                }
            }
        }
    }

    /**
     * 移除所有已添加的url
     */
    public void removeAllPullUrls() {
        logger.info("removeAllPullUrls");
        synchronized (requestMap) {
            for(List<GslbRequest> requestList : requestMap.values()) {
                for(GslbRequest request : requestList) {
                    // The same cancellation as removePullUrls, applied to every URL before the map
                    // is emptied.
                    request.setState(kGslbStateCanceled);
                }
            }
            requestMap.clear();
        }
    }

    /**
     * 查询gslb结果
     * <p>
     *     获取url对应的gslb结果。查询一般可以马上返回无需等待。
     * </p>
     * @param url 待查询url
     * @param listener 查询结果回调
     * @return 查询任务对象，用于取消查询
     *
     * @see #cancelQuery(Object)
     */
    public Object queryResult(final String url, final QueryListener listener) {
        logger.info("queryResult, url:"+url);
        // An invalid URL or a null listener returns null and never calls the listener. Having no
        // network also returns null, but calls the listener with null on the main thread.
        if(isValidUrl(url) && listener!=null) {
            final NetworkType networkType = detectNetworkType();
            if(isInvalidNetwork(networkType)) {
                logger.warning("invalid network type");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(url, null);
                    }
                });
                return null;
            }

            Object token = new Object();
            // The token is the Handler token, so cancelQuery can drop the task before it starts.
            // Posting at the current uptime queues it behind work already waiting on the worker.
            workHandler.postAtTime(new QueryTask(this, url, networkType, listener), token, SystemClock.uptimeMillis());
            return token;
        }
        logger.warning("illegal argument url:" + url + ", listener:" + listener);
        return null;
    }

    /**
     * Same flow as queryResult, but the listener gets a DetailResult that carries timing and
     * response data.
     */
    public Object queryDetailResult(final String url, final DetailQueryListener listener) {
        logger.info("queryDetailResult, url:"+url);
        if(isValidUrl(url) && listener!=null) {
            final NetworkType networkType = detectNetworkType();
            if(isInvalidNetwork(networkType)) {
                logger.warning("invalid network type");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(url, null);
                    }
                });
                return null;
            }

            Object token = new Object();
            workHandler.postAtTime(new DetailQueryTask(this, url, networkType, listener), token, SystemClock.uptimeMillis());
            return token;
        }
        logger.warning("illegal argument url:" + url + ", listener:" + listener);
        return null;
    }

    public void cancelQuery(Object token) {
        if(token!=null) {
            // Removes only tasks still queued on the worker; a task that is already running still
            // posts its result.
            workHandler.removeCallbacksAndMessages(token);
        }
    }

    /**
     * 强制刷新已添加的所有url的gslb结果
     */
    public void refresh() {
        logger.info("refresh");
        refreshUrls(true);
    }

    /**
     * Reads the volatile state without the request lock. Returns an empty map when there is no
     * usable network.
     */
    public Map<String, NELPGslbState> getResultStates() {
        Map<String, NELPGslbState> resultMap = new LinkedHashMap<>();
        final NetworkType networkType = detectNetworkType();
        if(isInvalidNetwork(networkType)) {
            return resultMap;
        }
        synchronized (requestMap) {
            for(Map.Entry<String, List<GslbRequest>> entry : requestMap.entrySet()) {
                resultMap.put(entry.getKey(), stateFromCode(
                        entry.getValue().get(networkType.value).state));
            }
            return resultMap;
        }
    }

    /**
     * 设置结果有效时间
     * 在超过有效期间再访问url时会重新请求gslb地址
     * @param seconds 秒为单位
     */
    public void setResultValidity(int seconds) {
        logger.info("setResultValidity:"+seconds);
        // Zero or negative values are ignored; 600, for example, sets 600000 ms.
        if (seconds > 0) {
            resultValidityMs = seconds*1000;
        }
    }

    /**
     * 设置gslb请求地址，默认已设置为当前SDK的请求地址
     * 开发者一般无需配置
     */
    public void setGslbRequestUrl(String url) {
        logger.info("setGslbRequestUrl:"+url);
        // Null or empty brings back the built-in endpoint choice in requestSync.
        gslbRequestUrl = url;
    }

}
