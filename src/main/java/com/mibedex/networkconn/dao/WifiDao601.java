/*
 * Adds, connects to and forgets Wi-Fi networks through WifiManager, and keeps a cache of
 * NetworkBrief entries keyed by name that merges saved configurations with scan results. startScan
 * registers a broadcast receiver and wakes the WifiScanner. Each relevant broadcast then either
 * rebuilds the whole cache (updateNetworks) or refreshes the single connected entry
 * (updateNetwork), and the result is pushed to the optional Callback. stopScan undoes both.
 * getInstance hands out one shared instance and replaces it whenever a different Context is
 * passed.
 */
package com.mibedex.networkconn.dao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.mibedex.networkconn.NetworkConn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class WifiDao601 extends WifiDao {
  private static final String LINK_CONFIGURATION_CHANGED_ACTION =
      "android.net.wifi.LINK_CONFIGURATION_CHANGED";
  private static final String WIFI_CONFIGURED_NETWORKS_CHANGED_ACTION =
      "android.net.wifi.CONFIGURED_NETWORKS_CHANGE";

  /**
   * True only when both sides are non-null Passpoint entries with the same non-empty BSSID and the
   * same security class from NetworkBrief.WifiSecurity.from; a missing or empty scan BSSID never
   * matches, even against an empty configuration BSSID.
   */
  public static boolean passpointMatches(ScanResult scanResult, WifiConfiguration wifiConfig) {
    return
        scanResult != null && wifiConfig != null &&
        scanResult.isPasspointNetwork() && wifiConfig.isPasspoint() &&
        scanResult.BSSID != null && !scanResult.BSSID.isEmpty() &&
        scanResult.BSSID.equals(wifiConfig.BSSID) &&
        NetworkBrief.WifiSecurity.from(scanResult) == NetworkBrief.WifiSecurity.from(wifiConfig);
  }

  /**
   * Shared instance; getInstance creates it on first use and rebuilds it for a new Context.
   */
  private static WifiDao601 sDao = null;

  /**
   * Passing a different context than last time stops the old instance's scan and replaces it, so
   * state held by the old one (cache, receiver registration, callback) is not carried over.
   */
  static WifiDao601 getInstance(Context context) {
    if (sDao == null) {
      sDao = new WifiDao601(context);
    } else if (sDao.mContext != context) {
      // Dirty hack!!!
      // The singleton instance is holding an reference of Context,
      // which can leads to memory leak.
      sDao.stopScan();
      sDao = new WifiDao601(context);
    }
    return sDao;
  }
  
  private Context mContext;
  private WifiManager mWifiManager;
  private WifiScanner mWifiScanner;
  private boolean mWifiReceiverRegistered = false;
  /**
   * Optional listener; every notification site checks it for null, so scanning works without one.
   */
  private Callback mCallback;

  private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Wi-Fi on/off changes carry the new state, and WIFI_STATE_UNKNOWN is used when the extra is
      // missing.
      if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
        updateWifiState(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
      } else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) ||
          action.equals(WIFI_CONFIGURED_NETWORKS_CHANGED_ACTION) ||
          action.equals(LINK_CONFIGURATION_CHANGED_ACTION)) {
        updateNetworks();
      } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
        NetworkInfo networkInterfaceInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // The cache is rebuilt first, so updateNetwork then searches the fresh entries when it
        // applies the NetworkInfo to the connected network.
        updateNetworks();
        updateNetwork(networkInterfaceInfo);
      } else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
        // Signal strength changes carry no NetworkInfo, so only the connection info and its saved
        // configuration are applied.
        updateNetwork(null);
      }
    }
  };

  /**
   * Keyed by network name; updateNetworks replaces it as a whole, and reads and clears lock on it.
   */
  private Multimap<String, NetworkBrief> mNetworkCache =
      new Multimap<String, NetworkBrief>();

  private WifiDao601(Context context) {
    assert context != null;
    mContext = context;
    mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    mWifiScanner = new WifiScanner(context);
  }
  
  @Override
  public int addWifi(NetworkBrief network) {
    int netid = WifiConfiguration.INVALID_NETWORK_ID;
    String wifiSsid = network.getSsid();
    String wifiPass = network.getPass();
    if (wifiSsid != null && !wifiSsid.isEmpty() &&
        network.getSecurity() != null) {
      WifiConfiguration config = new WifiConfiguration();
      config.SSID = "\"" + wifiSsid + "\"";
      switch (network.getSecurity()) {
        case NONE:
          config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
          break;

        case WEP:
          config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
          config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
          config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
          if (wifiPass != null && !wifiPass.isEmpty()) {
            int passLen = wifiPass.length();
            // Hex keys of valid WEP length are used as is, anything else is quoted.
            if ((passLen == 10 || passLen == 26 || passLen == 58) &&
                wifiPass.matches("[0-9A-Fa-f]*")) {
              // For example, the 10-digit hex key 0A1B2C3D4E is stored as is, while abcde becomes
              // the quoted ASCII key "abcde".
              config.wepKeys[0] = wifiPass;
            } else {
              config.wepKeys[0] = "\"" + wifiPass + "\"";
            }
          }
          break;

        case PSK:
          config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
          if (wifiPass != null && !wifiPass.isEmpty()) {
            // A 64-digit hex string is taken as the raw key; anything else, such as the passphrase
            // secret12, is quoted so that the framework treats it as a passphrase.
            if (wifiPass.length() == 64 && wifiPass.matches("[0-9A-Fa-f]*")) {
              config.preSharedKey = wifiPass;
            } else {
              config.preSharedKey = "\"" + wifiPass + "\"";
            }
          }
          break;

        case EAP: {
          addWifi8021xEap(network, config);
          break;
        }

        default:
          throw new UnsupportedOperationException();
      }
      // addNetwork returns -1 on failure, which equals INVALID_NETWORK_ID, so callers see the same
      // value as for rejected input.
      netid = mWifiManager.addNetwork(config);
    }
    return netid;
  }

  /**
   * Maps the brief's EAP method to WifiEnterpriseConfig.Eap constants; any method other than PEAP,
   * TLS, TTLS or PWD throws.
   */
  private int getWifiEapMethodIndex(NetworkBrief network) {
    int index;
    switch (network.getWifiEap()) {
      case PEAP:
        index = WifiEnterpriseConfig.Eap.PEAP;
        break;
      case TLS:
        index = WifiEnterpriseConfig.Eap.TLS;
        break;
      case TTLS:
        index = WifiEnterpriseConfig.Eap.TTLS;
        break;
      case PWD:
        index = WifiEnterpriseConfig.Eap.PWD;
        break;
      default:
        throw new UnsupportedOperationException();
    }
    return index;
  }

  /**
   * Maps the phase-2 method to WifiEnterpriseConfig.Phase2 constants; any value other than NONE,
   * MSCHAPV2 or GTC throws.
   */
  private int getWifiPhase2AuthMethodIndex(NetworkBrief network) {
    int index;
    switch (network.getWifiEapPhase2Auth()) {
      case NONE:
        index = WifiEnterpriseConfig.Phase2.NONE;
        break;
      case MSCHAPV2:
        index = WifiEnterpriseConfig.Phase2.MSCHAPV2;
        break;
      case GTC:
        index = WifiEnterpriseConfig.Phase2.GTC;
        break;
      default:
        throw new UnsupportedOperationException();
    }
    return index;
  }

  /**
   * Sets WPA-EAP plus 802.1X key management and fills a new enterprise config with the EAP method,
   * the phase-2 method, the identities and, when non-empty, the password. PEAP maps its phase-2
   * method inline and names the unsupported value in its exception. The other EAP methods go
   * through getWifiPhase2AuthMethodIndex.
   */
  private void addWifi8021xEap(NetworkBrief network, WifiConfiguration config) {
    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
    config.enterpriseConfig = new WifiEnterpriseConfig();
    config.enterpriseConfig.setEapMethod(getWifiEapMethodIndex(network));
    switch (network.getWifiEap()) {
      case PEAP: {
        switch (network.getWifiEapPhase2Auth()) {
          case NONE:
            config.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
            break;
          case MSCHAPV2:
            config.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
            break;
          case GTC:
            config.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.GTC);
            break;
          default:
            throw new UnsupportedOperationException("Unknown phase2 method " + network.getWifiEapPhase2Auth().name());
        }
        break;
      }
      default: {
        config.enterpriseConfig.setPhase2Method(getWifiPhase2AuthMethodIndex(network));
        break;
      }
    }
    // PWD gets an empty anonymous identity instead of the brief's value.
    if (network.getWifiEap() == NetworkBrief.WifiEap.PWD) {
      config.enterpriseConfig.setIdentity(network.getWifiEapIdentity());
      config.enterpriseConfig.setAnonymousIdentity("");
    } else {
      config.enterpriseConfig.setIdentity(network.getWifiEapIdentity());
      config.enterpriseConfig.setAnonymousIdentity(network.getWifiEapAnonymousIdentity());
    }
    if (network.getPass() != null && !network.getPass().isEmpty()) {
      config.enterpriseConfig.setPassword(network.getPass());
    }
  }

  @Override
  public boolean connectToWifi(int networkId) {
    boolean connected = false;
    if (networkId >= 0) {
      if (!mWifiManager.disconnect()) {
        Log.d(NetworkConn.TAG, "fail to disconnect");
      } else if (!mWifiManager.enableNetwork(networkId, true)) {
        Log.d(NetworkConn.TAG, "fail to enable " + networkId);
      } else {
        connected = mWifiManager.reconnect();
      }
    }
    return connected;
  }

  /**
   * Negative ids such as INVALID_NETWORK_ID return null, so no cached entry carrying that id is
   * ever matched.
   */
  private NetworkBrief findFromCached(List<NetworkBrief> cached, int networkId) {
    if (networkId >= 0) {
      for (NetworkBrief network : cached) {
        if (network.getNetworkId() == networkId) {
          return network;
        }
      }
    }
    return null;
  }
  /**
   * Returns the first entry whose matches accepts the scan result, so list order decides between
   * several candidates.
   */
  private NetworkBrief findFromCached(List<NetworkBrief> cached, ScanResult scanResult) {
    for (NetworkBrief network : cached) {
      if (network.matches(scanResult)) {
        return network;
      }
    }
    return null;
  }
  private NetworkBrief findFromCached(List<NetworkBrief> cached, WifiConfiguration wifiConfig) {
    for (NetworkBrief network : cached) {
      if (network.matches(wifiConfig)) {
        return network;
      }
    }
    return null;
  }

  @Override
  public void forget(int networkId) {
    if (networkId >= 0) {
      WifiInfo wifiConnInfo = mWifiManager.getConnectionInfo();
      if (wifiConnInfo != null && wifiConnInfo.getNetworkId() == networkId) {
        mWifiManager.disconnect();
      }
      // Beware, we might be disconnected from wifi after disconnect.
      mWifiManager.removeNetwork(networkId);
    }
  }
  
  @Override
  public int getActiveNetworkId() {
    WifiInfo wifiConnInfo = mWifiManager.getConnectionInfo();
    return wifiConnInfo == null ? WifiConfiguration.INVALID_NETWORK_ID : wifiConnInfo.getNetworkId();
  }
  
  /**
   * Copies the values under the cache lock, so callbacks get a list that later clears or swaps of
   * the cache do not change.
   */
  private ArrayList<NetworkBrief> getCachedNetworks() {
    synchronized (mNetworkCache) {
      return new ArrayList<NetworkBrief>(mNetworkCache.values());
    }
  }

  @Override
  public boolean isWifiEnabled() {
    return mWifiManager.isWifiEnabled();
  }
  
  /**
   * The flag keeps registration and unregistration one-to-one. Repeated startScan calls never add
   * the receiver twice, and stopScan before startScan never unregisters a receiver that was not
   * registered, which Context would reject.
   */
  private void registerWifiReceiver(boolean enable) {
    if (enable) {
      if (!mWifiReceiverRegistered) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        intentFilter.addAction(WIFI_CONFIGURED_NETWORKS_CHANGED_ACTION);
        intentFilter.addAction(LINK_CONFIGURATION_CHANGED_ACTION);
        mContext.registerReceiver(mWifiReceiver, intentFilter);
      }
      mWifiReceiverRegistered = true;
    } else {
      if (mWifiReceiverRegistered) {
        mContext.unregisterReceiver(mWifiReceiver);
      }
      mWifiReceiverRegistered = false;
    }
  }

  @Override
  public void setCallback(Callback callback) {
    mCallback = callback;
  }

  @Override
  public void setWifiEnabled(boolean enabled) {
    mWifiManager.setWifiEnabled(enabled);
  }
  
  @Override
  public void startScan() {
    // The receiver is registered before the scanner wakes, so the scan-results broadcast from the
    // scan it starts is caught.
    registerWifiReceiver(true);
    mWifiScanner.awake();
  }
  
  @Override
  public void stopScan() {
    registerWifiReceiver(false);
    mWifiScanner.sleep();
  }

  /**
   * With Wi-Fi off, this only cancels pending scan requests. Otherwise it finds the first cached
   * entry matching the current connection, either by WifiInfo or by that connection's saved
   * configuration. It applies whichever of connection info, configuration and NetworkInfo is
   * non-null, reports that one entry, and stops.
   */
  private void updateNetwork(NetworkInfo networkInterfaceInfo) {
    if (!mWifiManager.isWifiEnabled()) {
      mWifiScanner.sleep();
      return;
    }
    mWifiScanner.awake();
    WifiInfo wifiConnInfo = mWifiManager.getConnectionInfo();
    WifiConfiguration wifiConfig = WifiDao.findWifiConfig(mWifiManager, wifiConnInfo);
    Collection<NetworkBrief> networks;
    synchronized(mNetworkCache) {
      networks = mNetworkCache.values();
    }
    for (NetworkBrief network : networks) {
      if (network.matches(wifiConnInfo) || network.matches(wifiConfig)) {
        if (wifiConnInfo != null) network.update(wifiConnInfo);
        if (wifiConfig != null) network.update(wifiConfig);
        if (networkInterfaceInfo != null) network.update(networkInterfaceInfo);
        if (mCallback != null) mCallback.updateNetwork(network);
        return;
      }
    }
  }
  
  /**
   * Rebuilds the cache from saved configurations and the scanner's accumulated results, then
   * reports a snapshot; with Wi-Fi off the cache is emptied and an empty list is reported.
   */
  private void updateNetworks() {
    if (!isWifiEnabled()) {
      synchronized (mNetworkCache) {
        mNetworkCache.clear();
      }
      if (mCallback != null) mCallback.updateNetworks(getCachedNetworks());
      return;
    }
    Multimap<String, NetworkBrief> networks = new Multimap<String, NetworkBrief>();
    List<NetworkBrief> cachedNetworks = getCachedNetworks();
    NetworkBrief active = findFromCached(cachedNetworks, getActiveNetworkId());
    // Of the old entries, only the active one is kept as a seed so its state survives. Saved
    // configurations then update a matching seed or add a new brief, skipping briefs with an empty
    // name.
    cachedNetworks.clear();
    if (active != null) {
      cachedNetworks.add(active);
    }
    List<WifiConfiguration> wifiConfigs = mWifiManager.getConfiguredNetworks();
    if (wifiConfigs != null) {
      for (WifiConfiguration wifiConfig : wifiConfigs) {
        NetworkBrief network = findFromCached(cachedNetworks, wifiConfig);
        if (network != null) {
          network.update(wifiConfig);
        } else {
          network = NetworkBrief.from(wifiConfig);
          if (network != null && !network.getName().isEmpty()) {
            cachedNetworks.add(network);
          }
        }
      }
    }
    Collection<ScanResult> scanResults = mWifiScanner.fetchScanResults();
    for (ScanResult scanResult : scanResults) {
      // Results with no SSID and ad-hoc (IBSS) networks are left out.
      if (scanResult.SSID == null || scanResult.SSID.isEmpty() ||
          scanResult.capabilities.contains("[IBSS]")) {
        continue;
      }
      boolean updated = false;
      // Entries already placed in this pass under the same SSID are tried first, so several access
      // points of one network fold into one entry; two matching BSSIDs of one SSID leave a single
      // entry updated twice.
      Collection<NetworkBrief> found = networks.getAll(scanResult.SSID);
      if (found != null) {
        for (NetworkBrief network : found) {
          if (network.matches(scanResult)) {
            network.update(scanResult);
            updated = true;
            break;
          }
        }
      }
      // Otherwise a named seed that matches is reused; failing that, a fresh brief is built from
      // the scan result. Only entries reached through a scan result go into the new cache, so
      // seeds that no result matched are not kept.
      if (!updated) {
        NetworkBrief network = findFromCached(cachedNetworks, scanResult);
        if (network != null && !network.getName().isEmpty()) {
          network.update(scanResult);
        } else {
          network = NetworkBrief.from(scanResult);
        }
        networks.put(network.getName(), network);
      }
    }
    // The new map replaces the old one as a whole rather than being merged into it.
    mNetworkCache = networks;
    if (mCallback != null) mCallback.updateNetworks(getCachedNetworks());
  }
  
  private void updateWifiState(int state) {
    // Only WIFI_STATE_ENABLED wakes the scanner. Every other state, including enabling and
    // unknown, cancels pending scans and runs updateNetworks, which empties the cache whenever
    // isWifiEnabled reports false. The callback receives the raw state afterwards.
    if (state == WifiManager.WIFI_STATE_ENABLED) {
      mWifiScanner.awake();
    } else {
      mWifiScanner.sleep();
      updateNetworks();
    }
    if (mCallback != null) mCallback.updateWifiState(state);
  }

}
