package com.netease.gslb;

import static com.netease.gslb.LocalGslbServer.await;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.gslb.sdk.NELPGslb;
import com.netease.gslb.sdk.NELPGslbResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts the library the way an app does, against the server in -Dgslb.server, for the urls in
 * -Dgslb.urls (comma separated): mvn -q test -Dtest=GslbExample -Dgslb.server=... -Dgslb.urls=...
 */
@RunWith(RobolectricTestRunner.class)
public class GslbExample {
    private static void print(List<NELPGslbResult> results) {
        if (results == null) {
            System.out.println("  (no result)");
            return;
        }
        for (NELPGslbResult result : results) {
            System.out.println("  " + result.url + " cdnType=" + result.cdnType + " priority=" + result.priority
                    + " weight=" + result.weight);
        }
    }

    @Test
    public void run() throws Exception {
        NELPGslb.init(RuntimeEnvironment.getApplication());
        NELPGslb.setGslbRequestUrl(System.getProperty("gslb.server"));
        List<String> urls = Arrays.asList(System.getProperty("gslb.urls").split(","));
        NELPGslb.addPullUrls(urls);

        for (String url : urls) {
            AtomicBoolean answered = new AtomicBoolean();
            NELPGslb.queryResult(url, (u, results) -> {
                System.out.println("queryResult " + u + ":");
                print(results);
                answered.set(true);
            });
            await(answered::get);

            AtomicBoolean detailed = new AtomicBoolean();
            NELPGslb.queryDetailResult(url, (u, detail) -> {
                System.out.println("queryDetailResult " + u + ":");
                if (detail != null) {
                    System.out.println("  httpResponseCode=" + detail.httpResponseCode + " urlSorted=" + detail.urlSorted
                            + " exception=" + detail.exception);
                    print(detail.gslbResults);
                }
                detailed.set(true);
            });
            await(detailed::get);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("queryState: " + NELPGslb.queryState());
    }
}
