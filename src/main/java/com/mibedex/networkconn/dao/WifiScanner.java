/*
 * Starts Wi-Fi scans through WifiManager with a Handler that retries failed requests, and gathers
 * scan results by BSSID across fetches. awake queues a scan unless one is already pending and
 * resets the gathered results. sleep cancels a pending request. fetchScanResults merges the latest
 * results and drops BSSIDs missing from recent fetches. The handler comes from the no-argument
 * Handler constructor, so it runs on the Looper of the thread that builds the scanner.
 */
package com.mibedex.networkconn.dao;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mibedex.networkconn.NetworkConn;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class WifiScanner {
  private WifiManager mWifiManager = null;
  private WifiScanHandler mScanHandler = null;

  /**
   * Latest result per BSSID. mBssidLastSeenCache records the fetch number at which each BSSID was
   * last reported, and mScanIndex counts fetches since the last reset.
   */
  private HashMap<String, ScanResult> mScanResultCache = new HashMap<String, ScanResult>();
  private HashMap<String, Integer> mBssidLastSeenCache = new HashMap<String, Integer>();
  private int mScanIndex = 0;

  private class WifiScanHandler extends Handler {
    private static final int MSG_START_SCAN = 0;

    private static final int SCAN_MAX_RETRY = 3;
    private static final int SCAN_RETRY_DELAY = 2000;

    private int mRetryCount = 0;

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_START_SCAN:
          // Gives up after three failed startScan attempts spaced two seconds apart; giving up or
          // a success resets the counter.
          if (++mRetryCount > SCAN_MAX_RETRY) {
            Log.i(NetworkConn.TAG, "max retry count reached");
            mRetryCount = 0;
          } else {
            if (!mWifiManager.startScan()) {
              Log.d(NetworkConn.TAG, "start wifi scan: retry in delay");
              sendEmptyMessageDelayed(MSG_START_SCAN, SCAN_RETRY_DELAY);
            } else {
              Log.d(NetworkConn.TAG, "start wifi scan: ok");
              mRetryCount = 0;
            }
          }
          break;
      }
    }
  }
  
  public WifiScanner(Context context) {
    assert context != null;
    mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    mScanHandler = new WifiScanHandler();
  }
  
  public void awake() {
    // While a scan request or retry is queued, nothing is reset or queued again.
    if (!mScanHandler.hasMessages(WifiScanHandler.MSG_START_SCAN)) {
      if (!mScanResultCache.isEmpty()) {
        mScanResultCache.clear();
        mBssidLastSeenCache.clear();
        mScanIndex = 0;
      }
      mScanHandler.sendEmptyMessage(WifiScanHandler.MSG_START_SCAN);
    }
  }
  
  public Collection<ScanResult> fetchScanResults() {
    // Incremented before merging, so entries reported now carry the new fetch number.
    mScanIndex++;
    List<ScanResult> scanResults = mWifiManager.getScanResults();
    if (scanResults != null) {
      for (ScanResult scanResult : scanResults) {
        mScanResultCache.put(scanResult.BSSID, scanResult);
        mBssidLastSeenCache.put(scanResult.BSSID, mScanIndex);
      }
    }
    removeAbsentBssid();
    Log.d(NetworkConn.TAG, "filtered scan results: " + (scanResults == null ? 0 : scanResults.size()));
    // The returned collection is a live view of the cache, so the next fetch or awake changes what
    // the caller sees.
    return mScanResultCache.values();
  }
  
  // Drops BSSIDs not seen in the last few scans.
  private void removeAbsentBssid() {
    // Example: at fetch 5 the threshold is 2, so a BSSID last seen at fetch 1 is removed while one
    // seen at fetch 2 stays. During the first two fetches the threshold is negative and nothing is
    // removed.
    int threshold = mScanIndex - 3;
    if (threshold >= 0) {
      Iterator<Map.Entry<String, Integer>> it = mBssidLastSeenCache.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, Integer> entry = it.next();
        int lastSeen = entry.getValue();
        if (lastSeen < threshold) {
          mScanResultCache.remove(entry.getKey());
          it.remove();
        }
      }
    }
  }

  public void sleep() {
    // Cancels only queued scan requests; cached results and the retry counter are kept.
    mScanHandler.removeMessages(WifiScanHandler.MSG_START_SCAN);
  }
}
