package com.netease.gslb;

import static com.netease.gslb.LocalGslbServer.await;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.gslb.sdk.NELPGslb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

/** In a class of its own: the 10 s check is posted when the manager is made, in its first test. */
@RunWith(RobolectricTestRunner.class)
public class ResultValidityTest {
    @Test
    public void expiredResultIsAskedAgainByThePeriodicCheck() throws Exception {
        LocalGslbServer server = new LocalGslbServer();
        try {
            String url = "http://127.0.0.1/live/validity.flv";
            NELPGslb.init(RuntimeEnvironment.getApplication());
            NELPGslb.setGslbRequestUrl(server.url());
            NELPGslb.setResultValidity(1);
            NELPGslb.addPullUrls(Collections.singletonList(url));
            await(() -> server.count(url) == 1);

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            await(() -> server.count(url) == 2);
        } finally {
            server.stop();
        }
    }
}
