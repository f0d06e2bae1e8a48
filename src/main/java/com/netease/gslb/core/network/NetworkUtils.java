/*
 * Reports the kind of the active network as a small integer and fans connectivity changes out to
 * listeners. getNetworkType queries ConnectivityManager each time, reading capabilities on API 23+
 * and the legacy NetworkInfo type before that. registerListener adds listeners to a shared static
 * set and, on its first call, installs one system hook that calls every listener's
 * onNetworkChanged. Listeners get no payload and must call getNetworkType themselves to learn the
 * new state. AppContext.getContext() must return a usable context before either method runs.
 */
package com.netease.gslb.core.network;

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

import com.netease.gslb.core.util.AppContext;
import com.netease.gslb.core.util.Logger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class NetworkUtils {

    public static final Logger LOGGER = Logger.create("NetworkUtils");

    /**
     * Copy-on-write iteration lets the system callbacks loop over a snapshot while other threads
     * add listeners, and set semantics mean a listener added twice is notified once.
     */
    public static final Set<NetworkChangeListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Set on the first registerListener call so only one system hook is installed per process;
     * nothing here resets it or unregisters the hook.
     */
    public static volatile boolean registered = false;

    public interface NetworkChangeListener{
        void onNetworkChanged();
    }

    // 1 = Wi-Fi or Ethernet, 2 = mobile, 3 = other validated network, 0 = none or unknown
    public static int getNetworkType(){
        ConnectivityManager manager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Network network = manager.getActiveNetwork();
            if(network == null){
                return 0;
            }
            NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(network);
            if(networkCapabilities == null){
                return 0;
            }
            // Wi-Fi is tested before cellular, so a network with both transports reports 1;
            // Ethernet has no branch here, so a wired network yields 3 if validated, else 0,
            // unlike the pre-M path.
            if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){
                return 1;
            }
            if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)){
                return 2;
            }
            if(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)){
                return 3;
            }
            return 0;
        }else{
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if(networkInfo == null){
                return 0;
            }
            // Any type not listed, such as Bluetooth or VPN, falls to the default and reports 0.
            switch (networkInfo.getType()){
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_ETHERNET:
                    return 1;
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_WIMAX:
                    return 2;
                default:
                    return 0;
            }
        }
    }

    /**
     * A null listener is skipped, but the call still performs the one-time hook installation.
     */
    public static void registerListener(final NetworkChangeListener listener){
        if(listener != null){
            listeners.add(listener);
        }
        if(registered){
            return;
        }
        registered = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // Transport types combine as alternatives, so the request matches a network on any of
            // Wi-Fi, cellular or Ethernet.
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23+ only validated networks match, so listeners hear about those networks
                // only.
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
            connectivityManager.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback(){
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities);
                    LOGGER.info("onCapabilitiesChanged networkCapabilities:" + networkCapabilities);
                    for (NetworkChangeListener listener : listeners) {
                        if (listener != null) {
                            listener.onNetworkChanged();
                        }
                    }
                }
            });
        } else {
            BroadcastReceiver receiver = new BroadcastReceiver(){

                @Override
                public void onReceive(Context context, Intent intent) {
                    for (NetworkChangeListener listener : listeners) {
                        if (listener != null) {
                            listener.onNetworkChanged();
                        }
                    }
                }
            };
            // CONNECTIVITY_ACTION is broadcast on any connectivity change, and this receiver
            // notifies all listeners for each one, whatever the change.
            AppContext.getContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

}
