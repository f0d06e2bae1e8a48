/*
 * Reports the current connection as a small integer code and passes connectivity changes on to
 * registered listeners. getNetworkType asks the system service on every call and caches nothing.
 * addListener keeps listeners in one static set shared by all threads. Its first call registers a
 * single system hook, which walks the live set on each change, so listeners added later are
 * reached too. Both methods need AppContext to already hold a context.
 */
package com.netease.gslb.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/*
* 这个类用来检测网络
* networkType: 0 为 无网络，1 为 WIFI， 2 为 MOBILE， 3 为 其他已验证的网络
* */
public class NetworkMonitor {
    public static final Logger LOG = Logger.create("NetworkUtils");

    public interface NetworkChangeListener{
        void onNetworkChanged();
    }

    /**
     * Copy-on-write lets a callback iterate while another thread adds. A listener added
     * mid-notification is missed by that pass, and an equal listener added twice is kept only
     * once.
     */
    public final static Set<NetworkChangeListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Becomes true on the first addListener call and is never reset.
     */
    public static volatile boolean registered = false;

    public static int getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The two paths disagree on some links. On 23+, ethernet and WiMAX fall through to 3 if
        // validated and 0 otherwise; on older releases ethernet is 1 and WiMAX is 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Network network = manager.getActiveNetwork();
            // With no active network, such as in airplane mode, the result is 0 before any
            // capabilities are read.
            if (network == null){
                return 0;
            }
            NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(network);
            if (networkCapabilities == null){
                return 0;
            }
            // The order of checks decides the code. A network with both wifi and cellular
            // transport reports 1, and the validated check runs only when neither transport is
            // present, so a validated ethernet link gives 3.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){
                return 1;
            }else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)){
                return 2;
            }else if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)){
                return 3;
            }else{
                return 0;
            }
        }else{
            NetworkInfo info = manager
                    .getActiveNetworkInfo();
            if (info == null) {
                return 0;
            }
            // Any legacy type not listed, such as bluetooth tethering, falls to the default and
            // reports 0.
            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_WIMAX:{
                    return 2;
                }
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_ETHERNET:{
                    return 1;
                }
                default:{
                    return 0;
                }
            }
        }
    }

    /**
     * A null listener is skipped but still triggers registration. The system hook is registered
     * once per process, and listeners are never removed.
     */
    public static void addListener(NetworkChangeListener listener){
        if(null != listener) {
            listeners.add(listener);
        }
        if (registered) {
            return;
        } else {
            // The flag is set before the system hook is registered, so if registration throws,
            // later calls return early and do not retry.
            registered = true;
        }

        // Only networks with wifi, cellular or ethernet transport are watched, and from M onward
        // only validated ones.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
            requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
            connectivityManager.registerNetworkCallback(requestBuilder.build(),
                    new ConnectivityManager.NetworkCallback(){
                        @Override
                        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                            // This can fire several times for one network while its capabilities
                            // shift, so listeners may be called with no change in getNetworkType.
                            // Listeners get no argument and must query the type themselves.
                            super.onCapabilitiesChanged(network, networkCapabilities);
                            LOG.info("onCapabilitiesChanged networkCapabilities:" + networkCapabilities);
                            // Listeners run one after another on the thread that delivers the
                            // callback, so a slow listener delays the rest and a throwing one
                            // stops the loop.
                            for(NetworkChangeListener l : listeners){
                                if(null != l){
                                    l.onNetworkChanged();
                                }
                            }
                        }
                    });

        }else {
            // Before Lollipop the connectivity broadcast is used instead. It is registered on the
            // application context, so it lasts as long as the process.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Every connectivity broadcast notifies all listeners, whatever the new state
                    // is, including a loss of connection.
                    for(NetworkChangeListener l : listeners){
                        if(null != l){
                            l.onNetworkChanged();
                        }
                    }
                }
            };
            AppContext.getContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        }
    }
}
