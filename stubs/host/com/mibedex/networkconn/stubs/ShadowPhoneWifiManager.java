/*
 * Stand-in for the phone's Wi-Fi service, under Robolectric. Robolectric's ShadowWifiManager keeps
 * the state but sends nothing and cannot disconnect; this shadow answers as a phone does and sends
 * the broadcasts a phone sends, so the app's receiver sees Wi-Fi go on and off, scans finish,
 * networks get saved or removed, and connections come and go. robolectric.properties names it.
 */
package com.mibedex.networkconn.stubs;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@Implements(WifiManager.class)
public class ShadowPhoneWifiManager extends ShadowWifiManager {
    private static final String CONFIGURED_NETWORKS_CHANGED_ACTION =
            "android.net.wifi.CONFIGURED_NETWORKS_CHANGE";

    /**
     * The phone's scale: -100 dBm and below is the lowest level, -55 dBm and above the highest.
     */
    @Implementation
    protected static int calculateSignalLevel(int rssi, int numLevels) {
        int level = (rssi + 100) * (numLevels - 1) / 45;
        return Math.max(0, Math.min(numLevels - 1, level));
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowConnectivityManager connectivity() {
        return Shadow.extract(context().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * Network and Wi-Fi state broadcasts are sticky on a phone: a receiver gets the last one when
     * it registers.
     */
    private void sendNetworkState(NetworkInfo info) {
        connectivity().setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        context().sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    /**
     * Reports the access points of a file of tab-separated lines: SSID, BSSID, capabilities,
     * level (dBm) and frequency (MHz); lines starting with # are comments.
     */
    public void loadAccessPoints(String path) throws IOException {
        List<ScanResult> accessPoints = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(path))) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] field = line.split("\t", -1);
                accessPoints.add(ShadowScanResult.newInstance(field[0], field[1], field[2],
                        Integer.parseInt(field[3]), Integer.parseInt(field[4])));
            }
        }
        setScanResults(accessPoints);
    }

    @Implementation
    protected boolean setWifiEnabled(boolean enabled) {
        int previous = getWifiState();
        boolean sent = super.setWifiEnabled(enabled);
        context().sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, getWifiState())
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, previous));
        return sent;
    }

    /**
     * A scan needs Wi-Fi on; its results are the access points set or loaded.
     */
    @Implementation
    protected boolean startScan() {
        if (!isWifiEnabled()) {
            return false;
        }
        // This broadcast goes out before startScan returns, always marked as updated. On a phone
        // it comes later, once the scan finishes.
        context().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        return true;
    }

    @Implementation
    protected int addNetwork(WifiConfiguration config) {
        int networkId = super.addNetwork(config);
        context().sendBroadcast(new Intent(CONFIGURED_NETWORKS_CHANGED_ACTION));
        return networkId;
    }

    @Implementation
    protected boolean removeNetwork(int networkId) {
        boolean removed = super.removeNetwork(networkId);
        context().sendBroadcast(new Intent(CONFIGURED_NETWORKS_CHANGED_ACTION));
        return removed;
    }

    @Implementation
    protected boolean disconnect() {
        setConnectionInfo(ShadowWifiInfo.newInstance());
        connectivity().setActiveNetworkInfo(null);
        sendNetworkState(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        return true;
    }

    /**
     * Connects to the network last enabled, through its strongest access point in range; the link
     * speed falls with the signal.
     */
    @Implementation
    protected boolean reconnect() {
        if (!super.reconnect()) {
            return false;
        }
        WifiInfo info = getConnectionInfo();
        ShadowWifiInfo shadowInfo = Shadow.extract(info);
        String ssid = getWifiConfiguration(info.getNetworkId()).SSID;
        ScanResult strongest = null;
        for (ScanResult accessPoint : getScanResults() != null ? getScanResults()
                : new ArrayList<ScanResult>()) {
            if (ssid.equals("\"" + accessPoint.SSID + "\"")
                    && (strongest == null || accessPoint.level > strongest.level)) {
                strongest = accessPoint;
            }
        }
        if (strongest != null) {
            shadowInfo.setBSSID(strongest.BSSID);
            shadowInfo.setRssi(strongest.level);
            shadowInfo.setFrequency(strongest.frequency);
            // The link speed here is 2 Mbps per dB above -100 dBm, at least 1, so -45 dBm gives
            // 110 Mbps. A phone reports its driver's rate instead.
            shadowInfo.setLinkSpeed(Math.max(1, 2 * (strongest.level + 100)));
        }
        sendNetworkState(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return true;
    }
}
