/*
 * Tests how WifiDao601 turns a NetworkBrief into a saved WifiConfiguration, covering the WEP key
 * form, the PSK form and the EAP enterprise settings. It also tests how forget treats the active
 * network, and how WifiScanner keeps access points missing from recent scans. Other cases cover
 * scanning starting again once Wi-Fi returns, and getInstance with a new context unregistering the
 * earlier scan receiver. Each test builds its brief through add, which reads the saved
 * configuration back from the shadow by the returned network id.
 */
package com.mibedex.networkconn.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;

import com.mibedex.networkconn.dao.NetworkBrief.WifiEap;
import com.mibedex.networkconn.dao.NetworkBrief.WifiPhase2Auth;
import com.mibedex.networkconn.dao.NetworkBrief.WifiSecurity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WifiDao601Test {
    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    /**
     * The DAO is fetched with the application context; anotherContextStopsTheOldScan then passes a
     * different context.
     */
    private final WifiDao601 dao = WifiDao601.getInstance(context);

    private WifiConfiguration add(WifiSecurity security, String pass, WifiEap eap,
            WifiPhase2Auth phase2) {
        // Every brief is named Net and has the anonymous identity "anonymous", so only security,
        // password, EAP method and phase 2 vary.
        NetworkBrief network = new NetworkBrief();
        network.setSsid("Net");
        network.setSecurity(security);
        network.setPass(pass);
        network.setWifiEap(eap);
        network.setWifiEapPhase2Auth(phase2);
        network.setWifiEapAnonymousIdentity("anonymous");
        return shadowOf(wifi).getWifiConfiguration(dao.addWifi(network));
    }

    @Test
    public void wepKeyIsTakenAsHexOnlyAtAKeyLength() {
        // Ten hex digits is a WEP-40 key length, so the key is stored raw. Nine digits is no key
        // length, so it is quoted as text, like any non-hex password.
        assertEquals("0123456789", add(WifiSecurity.WEP, "0123456789", null, null).wepKeys[0]);
        assertEquals("\"012345678\"", add(WifiSecurity.WEP, "012345678", null, null).wepKeys[0]);
        assertEquals("\"pass-word!\"", add(WifiSecurity.WEP, "pass-word!", null, null).wepKeys[0]);
    }

    @Test
    public void pskOf64HexDigitsIsRawElseAPassphrase() {
        String hex = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        assertEquals(hex, add(WifiSecurity.PSK, hex, null, null).preSharedKey);
        // Dropping the first digit and appending "g" keeps 64 characters but breaks the hex, so
        // the key is stored as a quoted passphrase.
        String text = hex.substring(1) + "g";
        assertEquals("\"" + text + "\"", add(WifiSecurity.PSK, text, null, null).preSharedKey);
    }

    @Test
    public void eapTakesItsPhase2AndPwdNoAnonymousIdentity() {
        WifiEnterpriseConfig ttls = add(WifiSecurity.EAP, "pw", WifiEap.TTLS, WifiPhase2Auth.GTC).enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Eap.TTLS, ttls.getEapMethod());
        assertEquals(WifiEnterpriseConfig.Phase2.GTC, ttls.getPhase2Method());
        // TTLS keeps both its GTC phase 2 and the brief's anonymous identity.
        assertEquals("anonymous", ttls.getAnonymousIdentity());
        WifiEnterpriseConfig pwd = add(WifiSecurity.EAP, "pw", WifiEap.PWD, WifiPhase2Auth.NONE).enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Eap.PWD, pwd.getEapMethod());
        // PWD gets an empty anonymous identity although the brief carries "anonymous".
        assertEquals("", pwd.getAnonymousIdentity());
        // A null password still yields a configuration with the chosen PEAP method.
        WifiEnterpriseConfig unset = add(WifiSecurity.EAP, null, WifiEap.PEAP, WifiPhase2Auth.NONE).enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Eap.PEAP, unset.getEapMethod());
    }

    @Test
    public void forgetDisconnectsOnlyTheActiveNetwork() {
        int active = add(WifiSecurity.NONE, "", null, null).networkId;
        int other = add(WifiSecurity.NONE, "", null, null).networkId;
        // enableNetwork with disableOthers true, then reconnect, makes the first network the
        // connection.
        wifi.enableNetwork(active, true);
        wifi.reconnect();

        // Forgetting a network that is not connected removes its configuration but leaves the
        // connection on the active one.
        dao.forget(other);
        assertNull(shadowOf(wifi).getWifiConfiguration(other));
        assertEquals(active, wifi.getConnectionInfo().getNetworkId());
        dao.forget(active);
        assertEquals(-1, wifi.getConnectionInfo().getNetworkId());
    }

    @Test
    public void scannerDropsAnAccessPointOnlyAfterItMissedFourScans() {
        WifiScanner scanner = new WifiScanner(context);
        ScanResult accessPoint = ShadowScanResult.newInstance("Net", "00:00:00:00:00:01", "[ESS]", -60, 2412);
        shadowOf(wifi).setScanResults(Collections.singletonList(accessPoint));
        scanner.fetchScanResults();
        shadowOf(wifi).setScanResults(Collections.<ScanResult>emptyList());
        // After the access point vanishes from scans, the scanner still reports it for three
        // fetches; the fourth miss drops it.
        for (int missed = 1; missed <= 3; missed++) {
            assertEquals(1, scanner.fetchScanResults().size());
        }
        assertEquals(0, scanner.fetchScanResults().size());
    }

    @Test
    public void scannerStartsAgainAfterGivingUp() {
        WifiScanner scanner = new WifiScanner(context);
        // With Wi-Fi off, the shadow's startScan returns false and sends nothing; ten seconds of
        // main-looper time run any delayed work the scanner posted.
        wifi.setWifiEnabled(false);
        scanner.awake();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // With Wi-Fi back on, waking the scanner must start a scan, whose finish the shadow
        // reports as the last broadcast sent.
        wifi.setWifiEnabled(true);
        scanner.awake();
        ShadowLooper.idleMainLooper();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void anotherContextStopsTheOldScan() {
        // startScan registers a receiver on the application context, and getInstance with a
        // wrapper context must unregister it, leaving none.
        dao.startScan();
        WifiDao601.getInstance(new ContextWrapper(context));
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }
}
