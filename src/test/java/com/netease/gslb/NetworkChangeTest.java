package com.netease.gslb;

import static com.netease.gslb.LocalGslbServer.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.netease.gslb.sdk.NELPGslb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** In a class of its own: the network callback is registered once, in the first test. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {
    @Test
    public void switchToWifiAsksAgainWithWifiNetwork() throws Exception {
        LocalGslbServer server = new LocalGslbServer();
        try {
            String url = "http://127.0.0.1/live/network.flv";
            NELPGslb.init(RuntimeEnvironment.getApplication());
            NELPGslb.setGslbRequestUrl(server.url());
            NELPGslb.addPullUrls(Collections.singletonList(url));
            await(() -> server.count(url) == 1);
            assertEquals(4, server.last(url).body.getJSONObject("sdkParas").getInt("network"));

            ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(manager).setActiveNetworkInfo(manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
            Network wifi = manager.getActiveNetwork();
            for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
                callback.onCapabilitiesChanged(wifi, manager.getNetworkCapabilities(wifi));
            }

            await(() -> server.count(url) == 2);
            assertEquals(1, server.last(url).body.getJSONObject("sdkParas").getInt("network"));
        } finally {
            server.stop();
        }
    }
}
