/*
 * Robolectric tests of the NetworkConn list screen. Each test starts from a fresh Host with the
 * stub access points, and all but the permission test have location granted. They cover row order
 * and icons, the Wi-Fi switch and state broadcasts, refresh, the overflow popup, the permission
 * request, the setup-wizard step and live updates from broadcasts. icon reads back which drawable
 * resource an ImageView was built from, so icons can be compared by R.drawable id.
 */
package com.mibedex.networkconn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.mibedex.networkconn.page.ModifyNetworkActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnTest {
    @After
    public void close() {
        // Closes the last NetworkConn, so receivers registered by one test do not outlive it.
        Host.close();
    }

    static int icon(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** Job 1: active, then saved, then stronger; hidden and ad-hoc networks left out, one row an SSID. */
    @Test
    public void listsScannedNetworksInOrder() throws Exception {
        Host host = new Host(true);
        // Office is only saved, while Cafe is saved and joined, both before the screen starts, so
        // the first list already knows them.
        host.save("Office", KeyMgmt.WPA_EAP);
        host.join(host.save("Cafe", KeyMgmt.NONE));
        NetworkConn main = host.start(null);

        // The connected Cafe comes first, then the saved Office, then the unsaved HomeNet and
        // Bistro with the strongest first; unsaved rows have an empty summary.
        assertEquals(Arrays.asList("Cafe: Connected", "Office: Saved", "HomeNet: ", "Bistro: "),
                host.rows());
        // HomeNet gets the fullest icon and Bistro a middle one, following their levels in the
        // stub scan.
        assertEquals(R.drawable.ic_qs_wifi_full_4, icon(host.row("HomeNet").findViewById(android.R.id.icon)));
        assertEquals(R.drawable.ic_qs_wifi_full_2, icon(host.row("Bistro").findViewById(android.R.id.icon)));
        // No request is made because Host granted the location permission.
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertEquals(View.GONE, main.findViewById(R.id.actionBack).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.actionSkip).getVisibility());
    }

    /** Job 2: greyed until the state broadcast confirms; off empties the list, on refills it. */
    @Test
    public void switchTurnsWifiOffAndOn() throws Exception {
        Host host = new Host(true);
        NetworkConn main = host.start(null);
        Switch wifiSwitch = main.findViewById(R.id.wifiSwitch);
        TextView label = main.findViewById(R.id.wifiSwitchText);

        // The switch greys out as soon as it is clicked and is usable again only when idling
        // delivers the Wi-Fi state broadcast.
        wifiSwitch.performClick();
        assertFalse(wifiSwitch.isEnabled());
        Host.idle();
        assertFalse(host.wifi.isWifiEnabled());
        assertTrue(wifiSwitch.isEnabled());
        assertEquals("Wi-Fi off", label.getText().toString());
        assertTrue(host.rows().isEmpty());

        wifiSwitch.performClick();
        Host.idle();
        assertTrue(host.wifi.isWifiEnabled());
        assertTrue(wifiSwitch.isChecked());
        assertEquals("Wi-Fi on", label.getText().toString());
        // Turning Wi-Fi on again brings back the four rows of the stub scan.
        assertEquals(4, host.rows().size());
    }

    @Test
    public void unknownStateShowsOffAndLeavesWifiOn() throws Exception {
        Host host = new Host(true);
        NetworkConn main = host.start(null);
        // An UNKNOWN state is sent by hand. The switch must show off yet stay usable, and the
        // screen must not turn Wi-Fi off in response.
        host.app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
        Host.idle();

        Switch wifiSwitch = main.findViewById(R.id.wifiSwitch);
        assertFalse(wifiSwitch.isChecked());
        assertTrue(wifiSwitch.isEnabled());
        assertTrue(host.wifi.isWifiEnabled());
    }

    /** Job 3; equal signals sort by name. */
    @Test
    public void refreshShowsANewScan() throws Exception {
        Host host = new Host(true);
        NetworkConn main = host.start(null);
        // Replaces the stub scan with two open networks of equal level and frequency, so only
        // their names can order them.
        host.phone.setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Zeta", "00:00:00:00:00:01", "[ESS]", -60, 2412),
                ShadowScanResult.newInstance("Alpha", "00:00:00:00:00:02", "[ESS]", -60, 2412)));
        main.findViewById(R.id.actionRefresh).performClick();
        Host.idle();
        // Only the two new rows remain after the refresh, Alpha before Zeta.
        assertEquals(Arrays.asList("Alpha: ", "Zeta: "), host.rows());
    }

    /** Job 7. */
    @Test
    public void moreShowsItsPopup() throws Exception {
        Host host = new Host(true);
        NetworkConn main = host.start(null);
        main.findViewById(R.id.actionMore).performClick();

        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The test expects both popup entries to exist without click listeners.
        assertFalse(popup.getContentView().findViewById(R.id.actionShowSavedNetwork).hasOnClickListeners());
        assertFalse(popup.getContentView().findViewById(R.id.actionAdvanced).hasOnClickListeners());
    }

    /** Job 8. */
    @Test
    public void asksForLocationAndClosesOnDenial() throws Exception {
        NetworkConn main = new Host(false).start(null);
        // Without the permission the screen asks for fine location at start and stays open while
        // it waits for the answer.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        assertFalse(main.isFinishing());

        // Delivers a denial for the same request code, after which the screen must be finishing.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(main.isFinishing());
    }

    /** Job 9: no switch; Back shows its icon alone and cancels, Skip returns 1024. */
    @Test
    public void wizardStepSkipsOrGoesBack() throws Exception {
        Host host = new Host(true);
        // Started with the wizard action, the screen hides the switch group and shows Back as an
        // icon with empty text.
        NetworkConn main = host.start(NetworkConn.INTENT_FROM_SETUP_WIZARD);
        assertEquals(View.GONE, main.findViewById(R.id.groupWifiSwitch).getVisibility());
        TextView back = main.findViewById(R.id.actionBack);
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals("", back.getText().toString());
        main.findViewById(R.id.actionSkip).performClick();
        assertTrue(main.isFinishing());
        assertEquals(1024, shadowOf(main).getResultCode());

        // A second start is needed because Skip already finished the first one; this time Back
        // must end with RESULT_CANCELED.
        main = host.start(NetworkConn.INTENT_FROM_SETUP_WIZARD);
        main.findViewById(R.id.actionBack).performClick();
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
    }

    /** Job 9: the editor gets the wizard extras and theme; the step ends once connected. */
    @Test
    public void wizardStepFinishesOnceConnected() throws Exception {
        Host host = new Host(true);
        NetworkConn main = host.start(NetworkConn.INTENT_FROM_SETUP_WIZARD);
        ModifyNetworkActivity editor = host.open(ModifyNetworkActivity.class, "Cafe", 0);
        // The wizard extra is forwarded to the editor, and the wizard theme leaves it without an
        // action bar.
        assertTrue(editor.getIntent().getBooleanExtra(NetworkConn.EXTRA_KEY_FOR_SETUP_WIZARD, false));
        assertNull(editor.getActionBar());

        host.press(editor, R.id.actionConnect);
        assertFalse(main.isFinishing());
        // Right after Connect the step is still open. Four seconds of main-looper time cover the
        // three-second connect delay, after which the step ends with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
    }

    /** Job 10: configured-network, network-state and RSSI broadcasts update the rows. */
    @Test
    public void followsLiveBroadcasts() throws Exception {
        Host host = new Host(true);
        host.start(null);
        // A network saved after start must reach the list through the configured-networks
        // broadcast, which idling delivers.
        int cafe = host.save("Cafe", KeyMgmt.NONE);
        Host.idle();
        assertEquals("Cafe: Saved", host.rows().get(0));

        // Joining then turns the same row to Connected through the network-state broadcast.
        host.join(cafe);
        Host.idle();
        assertEquals("Cafe: Connected", host.rows().get(0));

        // Lowers Cafe to -95 in both the scan results and the connection info before sending the
        // RSSI broadcast; the row must then redraw with the weakest icon.
        for (ScanResult accessPoint : host.wifi.getScanResults()) {
            accessPoint.level = accessPoint.SSID.equals("Cafe") ? -95 : accessPoint.level;
        }
        shadowOf(host.wifi.getConnectionInfo()).setRssi(-95);
        host.app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        Host.idle();
        assertEquals(R.drawable.ic_qs_wifi_full_0, icon(host.row("Cafe").findViewById(android.R.id.icon)));
    }
}
