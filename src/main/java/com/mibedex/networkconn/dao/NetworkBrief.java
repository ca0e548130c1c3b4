/*
 * Holds one Wi-Fi network's details, filled from a scan result, a saved WifiConfiguration or the
 * live WifiInfo connection through the update overloads; the package-level from factories create
 * an empty brief and apply one update. equals and the matches overloads decide whether two sources
 * describe the same network: by domain name or BSSID for Passpoint, and by SSID plus security
 * otherwise. The stored configuration and NetworkInfo are transient, so after deserialization they
 * are null, and isConfigured, isPasspoint and the Passpoint getters report as if no configuration
 * was ever set.
 */
package com.mibedex.networkconn.dao;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * <pre>
 * {@link NetworkBrief} represent basic information of a WiFi network, it could
 * come from either scan result {@link android.net.wifi.ScanResult}, or
 * configured network {@link android.net.wifi.WifiConfiguration}.
 * </pre>
 */
public class NetworkBrief implements Serializable {
	private static final long serialVersionUID = -1841764747974777159L;
	private String bssid; // BSSID
	private String ssid; // SSID
	private int rssi; // rssi [-200, 0]
	private int linkSpeed = -1; // link speed
	private int frequency = -1; // frequency [mhz]

	/**
	 * Set from a configuration, a live connection or setNetworkId; clear resets it to
	 * WifiConfiguration.INVALID_NETWORK_ID, and isConfigured and matches(WifiInfo) treat that
	 * value as absent because both require a non-negative id.
	 */
	private int networkId;
	private WifiSecurity security;
	private WifiEap wifiEap = null;
	private WifiPhase2Auth wifiPhase2Auth = null;

	/**
	 * Only setPass writes this; neither clear nor any update overload touches it or the EAP fields
	 * below.
	 */
	private String pass;
	private String wifiEapIdentity = "";
	private String wifiEapAnonymousIdentity = "";
	private String wifiEapCaCert = "";
	private String wifiEapUserCert = "";

	private transient WifiConfiguration mWifiConfig = null;
	private transient NetworkInfo mNetworkInterfaceInfo = null;

	static NetworkBrief from(ScanResult wifiScanResult) {
		assert wifiScanResult != null;
		NetworkBrief network = new NetworkBrief();
		network.update(wifiScanResult);
		return network;
	}

	static NetworkBrief from(WifiConfiguration wifiConfig) {
		assert wifiConfig != null;
		NetworkBrief network = new NetworkBrief();
		network.update(wifiConfig);
		return network;
	}

	public static enum WifiSecurity {
		NONE, //
		WEP, //
		PSK, //
		EAP;

		public static WifiSecurity from(ScanResult result) {
			// The checks run in a fixed order, so a capability string naming both PSK and EAP
			// returns PSK, and any mention of WEP wins over both; for example
			// "[WPA2-PSK-CCMP][ESS]" gives PSK and "[ESS]" gives NONE.
			if (result.capabilities.contains("WEP")) {
				return WEP;
			}

			if (result.capabilities.contains("PSK")) {
				return PSK;
			}

			if (result.capabilities.contains("EAP")) {
				return EAP;
			}

			return NONE;
		}

		/**
		 * Exact, case-sensitive match on the constant name: "PSK" gives PSK, while "psk", any
		 * unknown string or null gives null.
		 */
		public static WifiSecurity from(String security) {
			for (WifiSecurity e : WifiSecurity.values()) {
				if (e.name().equals(security)) {
					return e;
				}
			}
			return null;
		}

		public static WifiSecurity from(WifiConfiguration config) {
			// Key management bits decide first; a configuration with neither PSK nor EAP-style
			// bits counts as WEP only when its first WEP key slot holds a value.
			if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
				return PSK;
			}
			if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP)
					|| config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
				return EAP;
			}
			return config.wepKeys[0] != null ? WEP : NONE;
		}
	}

	public enum WifiPsk {
		PSK_UNKNOWN,
		PSK_WPA,
		PSK_WPA2,
		PSK_WPA_WPA2;

		public static WifiPsk from(ScanResult result) {
            return result != null ? from(result.capabilities) : PSK_UNKNOWN;
		}

        private static WifiPsk from(String capabilities) {
            if (capabilities != null) {
                // "WPA2-PSK" does not contain "WPA-PSK", so each flag is set only by its own
                // token; "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" sets both and yields PSK_WPA_WPA2, while
                // a string with neither gives PSK_UNKNOWN.
                boolean wpa = capabilities.contains("WPA-PSK");
                boolean wpa2 = capabilities.contains("WPA2-PSK");

                if (wpa && wpa2) {
                    return PSK_WPA_WPA2;
                } else if (wpa) {
                    return PSK_WPA;
                } else if (wpa2) {
                    return PSK_WPA2;
                }
            }

            return PSK_UNKNOWN;
        }
	}

	public static enum WifiEap {
		PEAP, //
		TLS, //
		TTLS, //
		PWD;

		/**
		 * Same exact-name lookup as WifiSecurity.from(String): "TTLS" gives TTLS, and anything
		 * else, including null, gives null.
		 */
		public static WifiEap from(String eap) {
			for (WifiEap e : WifiEap.values()) {
				if (e.name().equals(eap)) {
					return e;
				}
			}
			return null;
		}
	}

	public static enum WifiPhase2Auth {
		NONE, //
		MSCHAPV2, //
		GTC;

		/**
		 * Matches against WifiPhase2Auth names.
		 */
		public static WifiPhase2Auth from(String auth) {
			for (WifiPhase2Auth e : WifiPhase2Auth.values()) {
				if (e.name().equals(auth)) {
					return e;
				}
			}
			return null;
		}
	}

	/**
	 * Strips one pair of surrounding double quotes: the stored SSID "\"Home\"" becomes Home, while
	 * a lone quote character or an unquoted name comes back unchanged; null or empty input returns
	 * an empty string, never null.
	 */
	public static String removeQuote(String string) {
		if (TextUtils.isEmpty(string)) {
			return "";
		}
		final int length = string.length();
		if ((length > 1) && (string.charAt(0) == '"')
				&& (string.charAt(length - 1) == '"')) {
			return string.substring(1, length - 1);
		}
		return string;
	}

	private static boolean stringEquals(String a, String b) {
		return (a == null && b == null) || (a != null && b != null && a.equals(b));
	}

	public NetworkBrief() {
		clear();
	}

	/**
	 * Resets identity, signal and link fields and drops the stored configuration and connection
	 * info; rssi goes to -200, the bottom of its range.
	 */
	public void clear() {
		networkId = WifiConfiguration.INVALID_NETWORK_ID;
		bssid = null;
		ssid = null;
		rssi = -200;
		security = null;
		linkSpeed = -1;
		frequency = -1;

		mWifiConfig = null;
		mNetworkInterfaceInfo = null;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		// Two Passpoint networks compare their domain names; a Passpoint and a plain
		// network never match. Otherwise SSID plus security decides.
		if (obj instanceof NetworkBrief) {
			NetworkBrief network = (NetworkBrief) obj;
			final boolean isPasspoint = isPasspoint();
			final boolean isPasspointOther = network.isPasspoint();
			if (isPasspoint && isPasspointOther) {
                return TextUtils.equals(getFullQualifiedDomainName(),
                        network.getFullQualifiedDomainName());
			} else if (isPasspoint || isPasspointOther) {
				return false;
			}

			// Non-Passpoint networks with the same SSID but different security, such as a PSK and
			// an open network both named Home, stay distinct.
			return TextUtils.equals(ssid, network.ssid) && security == network.security;
		}

		// The identity case already returned above, so this line runs only for an object that is
		// not a NetworkBrief, and it yields false.
		return super.equals(obj);
	}

	public NetworkInfo.DetailedState getConnState() {
		return mNetworkInterfaceInfo != null ? mNetworkInterfaceInfo
				.getDetailedState() : null;
	}

	public int getFrequency() {
		return frequency;
	}

	public String getFullQualifiedDomainName() {
		return mWifiConfig != null ? mWifiConfig.FQDN : null;
	}

	public int getLinkSpeed() {
		return linkSpeed;
	}

    public String getName() {
    	String name;
    	// Passpoint entries show the provider's friendly name instead of the SSID; a null from
    	// either source becomes an empty string.
    	if (isPasspoint()) {
    		name = getPasspointProvider();
    	} else {
    		name = ssid;
    	}
        return name != null ? name : "";
    }

	public int getNetworkId() {
		return networkId;
	}

	public NetworkInfo getNetworkInterfaceInfo() {
		return mNetworkInterfaceInfo;
	}

	public String getPass() {
		return pass;
	}

    public String getPasspointProvider() {
        return mWifiConfig != null ? mWifiConfig.providerFriendlyName : null;
    }

	public int getRssi() {
		return rssi;
	}

	public WifiSecurity getSecurity() {
		return security;
	}

	public String getSsid() {
		return ssid;
	}

	public WifiEap getWifiEap() {
		return wifiEap;
	}

	public String getWifiEapAnonymousIdentity() {
		return wifiEapAnonymousIdentity;
	}

	public String getWifiEapCaCert() {
		return wifiEapCaCert;
	}

	public String getWifiEapIdentity() {
		return wifiEapIdentity;
	}

	public WifiPhase2Auth getWifiEapPhase2Auth() {
		return wifiPhase2Auth;
	}

	public String getWifiEapUserCert() {
		return wifiEapUserCert;
	}

	public boolean isConfigured() {
		// Both parts are needed: a brief given an id through setNetworkId but never updated from a
		// configuration still reports false.
		return this.mWifiConfig != null && networkId >= 0;
	}

    public boolean isPasspoint() {
        return mWifiConfig != null && mWifiConfig.isPasspoint();
    }

	public boolean matches(ScanResult wifiScanResult) {
		if (wifiScanResult != null) {
			final boolean isPasspoint = isPasspoint();
			final boolean isPasspointOther = wifiScanResult.isPasspointNetwork();
			// Passpoint pairs match on BSSID plus security here, not on domain name as in equals;
			// a Passpoint network and a plain one never match.
			if (isPasspoint && isPasspointOther) {
				return !TextUtils.isEmpty(bssid)
						&& bssid.equals(wifiScanResult.BSSID)
						&& security == WifiSecurity.from(wifiScanResult);
			} else if (isPasspoint || isPasspointOther) {
				return false;
			}

			// The unquoted SSID kept after removeQuote is compared directly with the scan result's
			// SSID, and an empty or unset SSID never matches.
			return !TextUtils.isEmpty(ssid)
					&& ssid.equals(wifiScanResult.SSID)
					&& security == WifiSecurity.from(wifiScanResult);
		}

		return false;
	}

	public boolean matches(WifiConfiguration wifiConfig) {
		if (wifiConfig != null) {
			final boolean isPasspoint = isPasspoint();
			final boolean isPasspointOther = wifiConfig.isPasspoint();

			if (isPasspoint && isPasspointOther) {
				return wifiConfig.FQDN.equals(getFullQualifiedDomainName());
			} else if (isPasspoint || isPasspointOther) {
				return false;
			}

			// configured SSIDs are stored in quotes
			if (!TextUtils.isEmpty(ssid)
					&& ("\"" + ssid + "\"").equals(wifiConfig.SSID)
					&& security == WifiSecurity.from(wifiConfig)) {
				return true;
			}
		}

		return false;
	}

	public boolean matches(WifiInfo wifiConnInfo) {
		// Only the network id is compared, and a negative id never matches, so a brief built from
		// a scan result alone, still at the invalid id, matches no connection.
		return wifiConnInfo != null && networkId >= 0
				&& networkId == wifiConnInfo.getNetworkId();
	}

	public void setNetworkId(int networkId) {
		this.networkId = networkId;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public void setSecurity(WifiSecurity security) {
		this.security = security;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void setWifiEap(WifiEap eap) {
		wifiEap = eap;
	}

	public void setWifiEapAnonymousIdentity(String anonIdentity) {
		this.wifiEapAnonymousIdentity = anonIdentity;
	}

	public void setWifiEapCaCert(String cert) {
		this.wifiEapCaCert = cert;
	}

	public void setWifiEapIdentity(String identity) {
		wifiEapIdentity = identity;
	}

	public void setWifiEapPhase2Auth(WifiPhase2Auth auth) {
		wifiPhase2Auth = auth;
	}

	public void setWifiEapUserCert(String cert) {
		this.wifiEapUserCert = cert;
	}

	public void update(NetworkInfo networkInterfaceInfo) {
		mNetworkInterfaceInfo = networkInterfaceInfo;
	}

	void update(ScanResult wifiScanResult) {
		// Leaves networkId, the stored configuration, link speed and frequency untouched, so a
		// brief built from a configuration can take a scan result's signal level and BSSID without
		// losing its saved identity.
		bssid = wifiScanResult.BSSID;
		ssid = wifiScanResult.SSID;
		rssi = wifiScanResult.level;
		security = WifiSecurity.from(wifiScanResult);
	}

	void update(WifiConfiguration wifiConfig) {
		assert wifiConfig != null;
		// Does not touch rssi, link speed or frequency; storing the configuration is what lets
		// isConfigured and the Passpoint checks return true.
		networkId = wifiConfig.networkId;
		bssid = wifiConfig.BSSID;
		ssid = removeQuote(wifiConfig.SSID);
		security = WifiSecurity.from(wifiConfig);

		mWifiConfig = wifiConfig;
	}

	void update(WifiInfo wifiConnInfo) {
		// Fills the live link details, including frequency and link speed, which no other update
		// sets; security and the stored configuration keep whatever values they had.
		networkId = wifiConnInfo.getNetworkId();
		bssid = wifiConnInfo.getBSSID();
		// The connection's SSID carries quotes too, as in update(WifiConfiguration).
		ssid = removeQuote(wifiConnInfo.getSSID());
		rssi = wifiConnInfo.getRssi();
		frequency = wifiConnInfo.getFrequency();
		linkSpeed = wifiConnInfo.getLinkSpeed();
	}
}
