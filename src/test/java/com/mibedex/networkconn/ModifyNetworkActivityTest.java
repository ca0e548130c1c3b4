/*
 * Robolectric tests that drive the network editor through Host. A row or the new-network button on
 * NetworkConn opens the editor, the test types and chooses values and presses a button, and Host
 * hands the result back to NetworkConn. Each test then checks what WifiManager holds, meaning its
 * configured networks and its connection, rather than the editor's own state.
 */
package com.mibedex.networkconn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.mibedex.networkconn.dao.NetworkBrief;
import com.mibedex.networkconn.page.ModifyNetworkActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ModifyNetworkActivityTest {
    @After
    public void close() {
        // Ends the NetworkConn this test started, so its receivers do not carry over into the next
        // test.
        Host.close();
    }

    private static void type(ModifyNetworkActivity editor, int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    /**
     * Selects by ordinal, which matches the spinner position because the editor fills its spinners
     * from values(). Idling lets the selection listener update the visible fields before the next
     * step.
     */
    private static void choose(ModifyNetworkActivity editor, int id, Enum<?> value) {
        ((Spinner) editor.findViewById(id)).setSelection(value.ordinal());
        Host.idle();
    }

    /** Job 4: the password of a scanned WPA2 network; the connect follows 3 s later. */
    @Test
    public void connectsToAScannedNetworkWithItsPassword() throws Exception {
        Host host = new Host(true);
        host.start(null);
        ModifyNetworkActivity editor = host.open(ModifyNetworkActivity.class, "HomeNet", 0);
        assertEquals("Connect to HomeNet", editor.getTitle().toString());
        // A scanned network hides SSID and security, and HomeNet's non-EAP security keeps the
        // enterprise fields hidden too.
        assertEquals(View.GONE, editor.findViewById(R.id.wifiSsid).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.wifiSecurity).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.wifiEapMethod).getVisibility());
        type(editor, R.id.wifiPassword, "secret123");
        host.press(editor, R.id.actionConnect);

        WifiConfiguration config = host.wifi.getConfiguredNetworks().get(0);
        // SSID and key both come back wrapped in quotes, as WifiConfiguration stores them.
        assertEquals("\"HomeNet\"", config.SSID);
        assertEquals("\"secret123\"", config.preSharedKey);
        // The network is saved at once but not yet joined; the connection switches to it only
        // after three seconds of main-looper time.
        assertNotEquals(config.networkId, host.wifi.getConnectionInfo().getNetworkId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(config.networkId, host.wifi.getConnectionInfo().getNetworkId());
        assertEquals("HomeNet: Connected", host.rows().get(0));
    }

    @Test
    public void addsAnEapNetworkWithItsEnterpriseSettings() throws Exception {
        Host host = new Host(true);
        host.start(null);
        ModifyNetworkActivity editor = host.open(ModifyNetworkActivity.class, "Office", 0);
        // Office is scanned with EAP security, so the enterprise fields show without the user
        // choosing anything.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.wifiEapMethod).getVisibility());
        choose(editor, R.id.wifiEapMethod, NetworkBrief.WifiEap.PEAP);
        choose(editor, R.id.wifiPhrase2, NetworkBrief.WifiPhase2Auth.MSCHAPV2);
        type(editor, R.id.wifiIdentity, "alice");
        type(editor, R.id.wifiPassword, "secret");
        host.press(editor, R.id.actionConnect);

        WifiEnterpriseConfig eap = host.wifi.getConfiguredNetworks().get(0).enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Eap.PEAP, eap.getEapMethod());
        assertEquals(WifiEnterpriseConfig.Phase2.MSCHAPV2, eap.getPhase2Method());
        assertEquals("alice", eap.getIdentity());
    }

    @Test
    public void emptyPasswordOrBackAddsNothing() throws Exception {
        Host host = new Host(true);
        host.start(null);
        // HomeNet is pressed with its password left empty and Bistro is closed with Back; after
        // the same three seconds the phone still has no configured network.
        host.press(host.open(ModifyNetworkActivity.class, "HomeNet", 0), R.id.actionConnect);
        host.press(host.open(ModifyNetworkActivity.class, "Bistro", 0), R.id.actionBack);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(host.wifi.getConfiguredNetworks().isEmpty());
    }

    /** Job 5: SSID and security typed; the password goes with security NONE. */
    @Test
    public void addsAndConnectsANewNetwork() throws Exception {
        Host host = new Host(true);
        host.start(null);
        ModifyNetworkActivity editor = host.open(ModifyNetworkActivity.class, null, R.id.actionNewNetwork);
        type(editor, R.id.wifiSsid, "Guest");
        choose(editor, R.id.wifiSecurity, NetworkBrief.WifiSecurity.PSK);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.wifiPassword).getVisibility());
        // Going back to NONE hides the password again, and the network is then saved with the NONE
        // key management bit set.
        choose(editor, R.id.wifiSecurity, NetworkBrief.WifiSecurity.NONE);
        assertEquals(View.GONE, editor.findViewById(R.id.wifiPassword).getVisibility());
        host.press(editor, R.id.actionConnect);
        // Waits out the same three-second delay, so the connection check below sees the new
        // network joined.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        WifiConfiguration config = host.wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Guest\"", config.SSID);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals(config.networkId, host.wifi.getConnectionInfo().getNetworkId());
    }
}
