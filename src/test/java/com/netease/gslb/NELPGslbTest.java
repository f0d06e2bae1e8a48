package com.netease.gslb;

import static com.netease.gslb.LocalGslbServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.netease.gslb.core.GslbManager;
import com.netease.gslb.core.StackBlockingQueue;
import com.netease.gslb.core.util.NetworkMonitor;
import com.netease.gslb.sdk.NELPGslb;
import com.netease.gslb.sdk.NELPGslbDetailResult;
import com.netease.gslb.sdk.NELPGslbResult;
import com.netease.gslb.sdk.NELPGslbState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NELPGslbTest {
    private LocalGslbServer server;

    @Before
    public void setUp() throws Exception {
        NELPGslb.init(RuntimeEnvironment.getApplication());
        server = new LocalGslbServer();
        NELPGslb.setGslbRequestUrl(server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static List<String> urlsOf(List<NELPGslbResult> results) {
        List<String> urls = new ArrayList<>();
        for (NELPGslbResult result : results) {
            urls.add(result.url);
        }
        return urls;
    }

    private static NELPGslbDetailResult detailOf(String url) throws InterruptedException {
        AtomicReference<NELPGslbDetailResult> detail = new AtomicReference<>();
        assertNotNull(NELPGslb.queryDetailResult(url, (u, result) -> detail.set(result)));
        await(() -> detail.get() != null);
        return detail.get();
    }

    /** Holds the work thread until the returned latch is counted down. */
    private static CountDownLatch holdWorkThread() {
        CountDownLatch release = new CountDownLatch(1);
        GslbManager.getInstance().workHandler.post(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        return release;
    }

    @Test
    public void queryResultRanksTheCdnUrlsAndPutsTheOriginalLast() throws Exception {
        String url = "http://127.0.0.1/live/rank.flv";
        NELPGslb.addPullUrls(Collections.singletonList(url));
        AtomicReference<List<NELPGslbResult>> results = new AtomicReference<>();
        AtomicReference<Looper> looper = new AtomicReference<>();
        assertNotNull(NELPGslb.queryResult(url, (u, list) -> {
            looper.set(Looper.myLooper());
            results.set(list);
        }));
        await(() -> results.get() != null);

        assertEquals(Looper.getMainLooper(), looper.get());
        assertEquals(Arrays.asList("http://127.0.0.3/live/rank.flv", "http://127.0.0.2/live/rank.flv", url),
                urlsOf(results.get()));
        assertEquals("high", results.get().get(0).cdnType);
        LocalGslbServer.Request request = server.last(url);
        JSONObject sdkParas = request.body.getJSONObject("sdkParas");
        assertEquals(4, sdkParas.getInt("network"));
        assertEquals(request.headers.getFirst("deviceid"), sdkParas.getString("device_id"));
        assertTrue(sdkParas.getString("device_id").endsWith("sino"));
        assertEquals("127.0.0.1", request.headers.getFirst("domain"));
    }

    @Test
    public void queryDetailResultCarriesTheAnswerAndTheSortTimes() throws Exception {
        String url = "http://127.0.0.1/live/detail.flv";
        NELPGslbDetailResult detail = detailOf(url);

        assertEquals(200, detail.httpResponseCode);
        assertEquals(url, detail.originalUrl);
        assertTrue(detail.urlSorted);
        assertTrue(detail.urlSortStartTime > 0 && detail.urlSortEndTime >= detail.urlSortStartTime);
        assertEquals(2, detail.responseJson.getJSONArray("pullUrls").length());
        assertEquals(3, detail.gslbResults.size());
        assertEquals(5, detail.gslbResults.get(0).priority);
        assertNull(detail.exception);
    }

    @Test
    public void queryDetailResultOfAFailedRequestHoldsOnlyTheOriginalUrl() throws Exception {
        String url = "http://127.0.0.1/fail/detail.flv";
        NELPGslbDetailResult detail = detailOf(url);

        assertEquals(500, detail.httpResponseCode);
        assertEquals(Collections.singletonList(url), urlsOf(detail.gslbResults));
        assertFalse(detail.urlSorted);

        // a 200 whose body is not JSON fails too, and is not shown as completed
        String bad = "http://127.0.0.1/bad/detail.flv";
        assertEquals(Collections.singletonList(bad), urlsOf(detailOf(bad).gslbResults));
        assertEquals(NELPGslbState.WAITING, NELPGslb.queryState().get(bad));
    }

    @Test
    public void cancelledQueryNeverCallsItsListener() throws Exception {
        String url = "http://127.0.0.1/live/cancel.flv";
        CountDownLatch release = holdWorkThread();
        AtomicReference<String> called = new AtomicReference<>();
        Object token = NELPGslb.queryResult(url, (u, list) -> called.set(u));
        NELPGslb.cancelQuery(token);
        release.countDown();
        CountDownLatch drained = new CountDownLatch(1);
        GslbManager.getInstance().workHandler.post(drained::countDown);
        drained.await();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(called.get());
        assertFalse(NELPGslb.queryState().containsKey(url));
    }

    @Test
    public void removedUrlsLeaveTheState() {
        String first = "http://127.0.0.1/live/remove-1.flv";
        String second = "http://127.0.0.1/live/remove-2.flv";
        NELPGslb.addPullUrls(Arrays.asList(first, second));

        NELPGslb.removePullUrls(Collections.singletonList(first));
        assertFalse(NELPGslb.queryState().containsKey(first));
        assertTrue(NELPGslb.queryState().containsKey(second));

        NELPGslb.removeAllPullUrls();
        assertTrue(NELPGslb.queryState().isEmpty());
    }

    @Test
    public void queryStateIsCompletedOnceAnswered() throws Exception {
        String url = "http://127.0.0.1/live/state.flv";
        NELPGslb.addPullUrls(Collections.singletonList(url));
        AtomicReference<List<NELPGslbResult>> results = new AtomicReference<>();
        NELPGslb.queryResult(url, (u, list) -> results.set(list));
        await(() -> results.get() != null);

        assertEquals(NELPGslbState.COMPLETED, NELPGslb.queryState().get(url));
    }

    @Test
    public void refreshAsksAgainForEveryUrl() throws Exception {
        String first = "http://127.0.0.1/live/refresh-1.flv";
        String second = "http://127.0.0.1/live/refresh-2.flv";
        NELPGslb.addPullUrls(Arrays.asList(first, second));
        await(() -> NELPGslb.queryState().get(first) == NELPGslbState.COMPLETED
                && NELPGslb.queryState().get(second) == NELPGslbState.COMPLETED);

        NELPGslb.refresh();
        await(() -> server.count(first) == 2 && server.count(second) == 2);
    }

    @Test
    public void invalidUrlsGiveANullTokenAndNoRequest() {
        String ftp = "ftp://127.0.0.1/live/invalid.flv";
        assertNull(NELPGslb.queryResult("", (u, list) -> fail()));
        assertNull(NELPGslb.queryDetailResult(ftp, (u, result) -> fail()));
        NELPGslb.addPullUrls(Collections.singletonList(ftp));

        assertFalse(NELPGslb.queryState().containsKey(ftp));
        assertEquals(0, server.count(ftp));
    }

    @Test
    public void noUsableNetworkAnswersNull() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        String url = "http://127.0.0.1/live/offline.flv";
        List<Object> answers = new ArrayList<>();

        // the network goes while a query waits for the work thread
        String late = "http://127.0.0.1/live/late.flv";
        CountDownLatch release = holdWorkThread();
        assertNotNull(NELPGslb.queryResult(late, (u, list) -> answers.add(list)));
        shadowOf(manager).setActiveNetworkInfo(null);
        release.countDown();
        await(() -> answers.size() == 1);

        assertNull(NELPGslb.queryResult(url, (u, list) -> answers.add(list)));
        // an active network whose capabilities are unknown counts as none too
        NetworkInfo ethernet = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(manager).addNetwork(ShadowNetwork.newInstance(ConnectivityManager.TYPE_ETHERNET), ethernet);
        shadowOf(manager).setActiveNetworkInfo(ethernet);
        assertNull(NELPGslb.queryResult(url, (u, list) -> answers.add(list)));
        assertEquals(0, NetworkMonitor.getNetworkType());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(null, null, null), answers);
        assertEquals(0, server.count(url) + server.count(late));
    }

    @Test
    public void stackBlockingQueueServesTheNewestFirst() throws Exception {
        StackBlockingQueue<String> queue = new StackBlockingQueue<>();
        queue.offer("a");
        queue.add("b");
        queue.put("c");

        assertEquals("c", queue.take());
        assertEquals("b", queue.poll());
        assertEquals("a", queue.take());
    }
}
