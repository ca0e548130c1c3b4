/*
 * Defines the Wi-Fi control operations that a concrete implementation supplies, plus shared
 * helpers. get returns the API 23 implementation, or null on older platforms, so callers must
 * check for null before use. Events reach the app only through the Callback passed to setCallback,
 * and refresh relies on the subclass's own stopScan and startScan.
 */
package com.mibedex.networkconn.dao;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * {@link WifiDao} provide interface to manage wifi devices.
 * {@link #get(Context)} returns an instance on Android 6.0 (API 23) and above,
 * otherwise null. Call {@link #setCallback(Callback)} if needed to set
 * callback for events.
 * </pre>
 */
public abstract class WifiDao {
    public interface Callback {
        public void updateNetworks(ArrayList<NetworkBrief> networks);

        public void updateNetwork(NetworkBrief network);

        public void updateWifiState(int state);
    }

    public static WifiConfiguration findWifiConfig(WifiManager wifiManager,
            WifiInfo wifiConnInfo) {
        // If there is no connection, or the connection has no saved network id, the method returns
        // null before reading the configured list.
        if (wifiConnInfo == null || wifiConnInfo.getNetworkId() < 0) {
            return null;
        }

        // A linear search by network id; a null list or no matching entry also returns null.
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (wifiConnInfo.getNetworkId() == config.networkId) {
                    return config;
                }
            }
        }

        return null;
    }

    public static WifiDao get(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return WifiDao601.getInstance(context);
        }
        return null;
    }

    public abstract int addWifi(NetworkBrief networkBrief);

    public abstract boolean connectToWifi(int networkId);

    public abstract void forget(int networkId);

    public abstract int getActiveNetworkId();

    public abstract boolean isWifiEnabled();

    public abstract void setCallback(Callback callback);

    public abstract void setWifiEnabled(boolean enabled);

    public abstract void startScan();

    public abstract void stopScan();

    public void refresh() {
        // The scan is always stopped before it is started, so implementations see stopScan and
        // then startScan on each refresh.
        stopScan();
        startScan();
    }
}
