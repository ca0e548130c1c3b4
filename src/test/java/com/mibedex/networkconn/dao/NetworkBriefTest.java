/*
 * Checks NetworkBrief's rules. These cover reading a security type from a scan's capabilities
 * string or from a saved configuration, and stripping one pair of quotes from an SSID. They also
 * cover matching a brief against scans and configurations by SSID and security, matching Passpoint
 * configurations, and refreshing a brief from connection info. Two helpers build the scans and
 * configurations, so each case varies only the fields it tests.
 */
package com.mibedex.networkconn.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;

import com.mibedex.networkconn.dao.NetworkBrief.WifiSecurity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkBriefTest {
    private static ScanResult scan(String ssid, String capabilities) {
        // Every scan shares one BSSID, -60 dBm and 2412 MHz, so only SSID and capabilities differ
        // between cases.
        return ShadowScanResult.newInstance(ssid, "00:00:00:00:00:01", capabilities, -60, 2412);
    }

    private static WifiConfiguration config(String ssid, int keyManagement) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        // Only one key management bit is set, and the SSID is stored exactly as passed, so a
        // caller chooses whether it is quoted.
        config.allowedKeyManagement.set(keyManagement);
        return config;
    }

    @Test
    public void securityFromScanCapabilitiesPrefersWepThenPskThenEap() {
        // When several tokens appear, WEP wins over PSK and PSK over EAP; "[ESS]" carries none of
        // them and gives NONE.
        assertEquals(WifiSecurity.WEP, WifiSecurity.from(scan("a", "[WEP][WPA-PSK]")));
        assertEquals(WifiSecurity.PSK, WifiSecurity.from(scan("a", "[WPA2-PSK-CCMP][WPA2-EAP]")));
        assertEquals(WifiSecurity.EAP, WifiSecurity.from(scan("a", "[WPA2-EAP-CCMP]")));
        assertEquals(WifiSecurity.NONE, WifiSecurity.from(scan("a", "[ESS]")));
    }

    @Test
    public void securityFromConfigurationKeyManagementThenWepKey() {
        assertEquals(WifiSecurity.PSK, WifiSecurity.from(config("\"a\"", KeyMgmt.WPA_PSK)));
        assertEquals(WifiSecurity.EAP, WifiSecurity.from(config("\"a\"", KeyMgmt.IEEE8021X)));
        // A configuration with KeyMgmt.NONE counts as open until slot 0 holds a WEP key, after
        // which it counts as WEP.
        WifiConfiguration wep = config("\"a\"", KeyMgmt.NONE);
        assertEquals(WifiSecurity.NONE, WifiSecurity.from(wep));
        wep.wepKeys[0] = "\"key\"";
        assertEquals(WifiSecurity.WEP, WifiSecurity.from(wep));
    }

    @Test
    public void removeQuoteStripsOnePairOnly() {
        assertEquals("Home", NetworkBrief.removeQuote("\"Home\""));
        // A lone quote is not a pair, so it is kept; null gives an empty string rather than null.
        assertEquals("\"", NetworkBrief.removeQuote("\""));
        assertEquals("Home", NetworkBrief.removeQuote("Home"));
        assertEquals("", NetworkBrief.removeQuote(null));
    }

    @Test
    public void matchesSsidAndSecurity() {
        NetworkBrief home = NetworkBrief.from(scan("Home", "[WPA2-PSK-CCMP]"));
        assertTrue(home.matches(scan("Home", "[WPA2-PSK-CCMP]")));
        assertFalse(home.matches(scan("Home", "[ESS]")));
        assertTrue(home.matches(config("\"Home\"", KeyMgmt.WPA_PSK)));
        // The configuration's SSID lacks the quotes a saved SSID carries, so it does not match the
        // bare scan SSID.
        assertFalse(home.matches(config("Home", KeyMgmt.WPA_PSK)));
        // Two briefs with an empty SSID never match, even when every other field is equal.
        assertFalse(NetworkBrief.from(scan("", "[ESS]")).matches(scan("", "[ESS]")));
    }

    @Test
    public void passpointMatchesByDomainName() {
        WifiConfiguration config = config("\"Hotspot\"", KeyMgmt.WPA_EAP);
        // FQDN, provider name, EAP method and unique id mark this configuration as Passpoint; it
        // must match itself and equal a second brief built from it.
        config.FQDN = "hotspot.example.com";
        config.providerFriendlyName = "Hotspot Provider";
        config.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
        config.setPasspointUniqueId("hotspot");
        NetworkBrief passpoint = NetworkBrief.from(config);
        assertTrue(passpoint.matches(config));
        assertTrue(passpoint.equals(NetworkBrief.from(config)));
    }

    @Test
    public void connectionInfoSsidLosesItsQuotes() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is set bare, and WifiInfo.getSSID reports a UTF-8 SSID wrapped in double
        // quotes, so update must strip them.
        shadowOf(info).setSSID("Home");
        NetworkBrief home = NetworkBrief.from(scan("Home", "[ESS]"));
        home.update(info);
        assertEquals("Home", home.getSsid());
    }
}
