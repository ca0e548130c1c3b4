/*
 * Drives the network details screen through Host. It saves two networks, joins one, and opens each
 * network's page by SSID. It then checks the status, signal, link speed, frequency and security
 * shown. Finally it presses Back, Forget and Connect, and checks the Wi-Fi manager's saved
 * networks and active network id after each press.
 */
package com.mibedex.networkconn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.view.View;
import android.widget.TextView;

import com.mibedex.networkconn.page.ViewNetworkActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ViewNetworkActivityTest {
    @After
    public void close() {
        Host.close();
    }

    private static String text(ViewNetworkActivity details, int id) {
        // Casts the view to TextView, so an id of any other kind of view fails with
        // ClassCastException.
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    /** Job 6: two saved networks in range, HomeNet connected. */
    @Test
    public void showsForgetsAndConnectsSavedNetworks() throws Exception {
        Host host = new Host(true);
        int home = host.save("HomeNet", KeyMgmt.WPA_PSK);
        int office = host.save("Office", KeyMgmt.WPA_EAP);
        host.join(home);
        host.start(null);

        ViewNetworkActivity details = host.open(ViewNetworkActivity.class, "HomeNet", 0);
        assertEquals("HomeNet", details.getTitle().toString());
        assertEquals("Connected", text(details, R.id.wifiStatus));
        assertEquals(R.drawable.ic_qs_wifi_full_4,
                NetworkConnTest.icon(details.findViewById(R.id.wifiSignalStrength)));
        // Under the phone Wi-Fi shadow's rule, link speed is 2 × (level + 100), so 110 Mbps means
        // HomeNet's strongest access point reports -45 dBm.
        assertEquals("110 Mbps", text(details, R.id.wifiLinkSpeed));
        assertEquals("5180 MHz", text(details, R.id.wifiFrequency));
        assertEquals("PSK", text(details, R.id.wifiSecurity));
        // Connect is hidden because HomeNet is already the active network.
        assertEquals(View.GONE, details.findViewById(R.id.actionConnect).getVisibility());
        host.press(details, R.id.actionBack);
        // Back leaves both saved networks and the current connection as they were.
        assertEquals(2, host.wifi.getConfiguredNetworks().size());
        assertEquals(home, host.wifi.getConnectionInfo().getNetworkId());

        host.press(host.open(ViewNetworkActivity.class, "HomeNet", 0), R.id.actionForgetNetwork);
        // Forgetting the active network also drops the connection, so the network id falls to -1.
        assertEquals(-1, host.wifi.getConnectionInfo().getNetworkId());
        assertNull(Shadows.shadowOf(host.wifi).getWifiConfiguration(home));
        // The forgotten network still appears among the list rows, as "HomeNet: ".
        assertTrue(host.rows().contains("HomeNet: "));

        details = host.open(ViewNetworkActivity.class, "Office", 0);
        assertEquals("Saved", text(details, R.id.wifiStatus));
        // Office is saved but not connected, so the link speed group is hidden.
        assertEquals(View.GONE, details.findViewById(R.id.wifiGroupLinkSpeed).getVisibility());
        host.press(details, R.id.actionConnect);
        assertEquals(office, host.wifi.getConnectionInfo().getNetworkId());
    }
}
