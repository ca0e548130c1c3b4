package com.mibedex.networkconn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mibedex.networkconn.dao.NetworkBrief;
import com.mibedex.networkconn.stubs.ShadowPhoneWifiManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the phone and the user around NetworkConn: the access points of stubs/ in range, the
 * location permission granted unless asked otherwise, child screens started and their results
 * handed back as the system does.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * The shadow behind the app's WifiManager, so the app and the test see the same phone.
     */
    final ShadowPhoneWifiManager phone = Shadow.extract(wifi);
    ActivityController<NetworkConn> controller;
    NetworkConn main;
    private Intent mChildIntent;

    Host(boolean grantLocation) throws IOException {
        if (grantLocation) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        phone.loadAccessPoints("stubs/access_points.tsv");
    }

    private static ActivityController<NetworkConn> sStarted;

    /** Ends the last NetworkConn before Robolectric forgets the receivers that it registered. */
    static void close() {
        if (sStarted != null) {
            sStarted.close();
            sStarted = null;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    NetworkConn start(String action) {
        sStarted = controller = Robolectric.buildActivity(NetworkConn.class,
                new Intent(app, NetworkConn.class).setAction(action)).setup();
        main = controller.get();
        idle();
        return main;
    }

    /** Saves a network on the phone, as another app or an earlier session would have. */
    int save(String ssid, int keyManagement) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects a plain-text SSID in double quotes.
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(keyManagement);
        // The new network id, or -1 if the phone refused it.
        return wifi.addNetwork(config);
    }

    /** The phone joins a saved network by itself. */
    void join(int networkId) {
        // True disables every other saved network, so only this one can be joined.
        wifi.enableNetwork(networkId, true);
        wifi.reconnect();
    }

    ListView list() {
        return main.findViewById(android.R.id.list);
    }

    /** Each row as "name: summary", in the list's order. */
    List<String> rows() {
        ListAdapter adapter = list().getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView builds a fresh row each call, so no row is recycled between
            // reads.
            View row = adapter.getView(i, null, list());
            rows.add(((TextView) row.findViewById(android.R.id.title)).getText() + ": "
                    + ((TextView) row.findViewById(android.R.id.summary)).getText());
        }
        return rows;
    }

    View row(String name) {
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((NetworkBrief) adapter.getItem(i)).getName().equals(name)) {
                return adapter.getView(i, null, list());
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** Taps the row of the named network, or the view, and opens the child screen it starts. */
    <T extends Activity> T open(Class<T> page, String name, int viewId) {
        if (name != null) {
            View row = row(name);
            // Position and id are passed as 0, so only the row view identifies the network.
            list().performItemClick(row, 0, 0);
        } else {
            main.findViewById(viewId).performClick();
        }
        // Throws if the tap started no child for a result.
        mChildIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(page.getName(), mChildIntent.getComponent().getClassName());
        // NetworkConn is paused while the child is in front, as it would be on a phone.
        controller.pause();
        return Robolectric.buildActivity(page, mChildIntent).setup().get();
    }

    /** Presses a button of the child screen and hands its result back to NetworkConn. */
    void press(Activity page, int viewId) {
        page.findViewById(viewId).performClick();
        // The result is delivered before resume, the order the system uses for onActivityResult.
        shadowOf(main).receiveResult(mChildIntent, shadowOf(page).getResultCode(),
                shadowOf(page).getResultIntent());
        controller.resume();
        idle();
    }
}
