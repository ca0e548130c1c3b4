/*
 * Shows one network's details read-only. setupPage supplies the theme and the network. onCreate
 * compares the network's id with the active id from WifiDao to choose the status text and to
 * decide whether Connect stays visible, then fills in the signal icon, link speed, frequency and
 * security. Forget and Connect end through finishWith; Back finishes without setting a result.
 */
package com.mibedex.networkconn.page;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibedex.networkconn.NetworkConn;
import com.mibedex.networkconn.R;
import com.mibedex.networkconn.dao.NetworkBrief;
import com.mibedex.networkconn.dao.WifiDao;

/**
 * Details of a saved or the active network. Forget and Connect return the network with their
 * action id as the result code.
 */
public class ViewNetworkActivity extends Activity implements View.OnClickListener {
    /**
     * Set in onCreate from the intent and returned unchanged by Forget or Connect.
     */
    private NetworkBrief mNetwork;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionBack:
                finish();
                break;
            case R.id.actionForgetNetwork:
            case R.id.actionConnect:
                // The tapped view's id becomes the result code, so one call serves both buttons.
                ModifyNetworkActivity.finishWith(this, v.getId(), mNetwork);
                break;
        }
    }

    /**
     * Shows the value in its row, or removes the row when the value is unknown (negative).
     */
    private void showValue(int groupId, int viewId, int value, String units) {
        // Example: a link speed of 54 shows "54 Mbps" and 0 shows "0 Mbps", while -1 hides the
        // whole row, label included.
        if (value >= 0) {
            ((TextView) findViewById(viewId)).setText(value + " " + units);
        } else {
            findViewById(groupId).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mNetwork = ModifyNetworkActivity.setupPage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_network);
        setTitle(mNetwork.getName());

        int activeNetworkId = WifiDao.get(this).getActiveNetworkId();
        // Without the invalid-id test, a network that has no id would match when nothing is active
        // either, and would be shown as connected.
        boolean active = activeNetworkId != WifiConfiguration.INVALID_NETWORK_ID
                && activeNetworkId == mNetwork.getNetworkId();
        TextView status = findViewById(R.id.wifiStatus);
        if (active) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // When there is no Wi-Fi NetworkInfo, null is passed as the detailed state.
            status.setText(NetworkConn.getWifiConnStateString(this,
                    info != null ? info.getDetailedState() : null));
            // An active network is not offered Connect again.
            findViewById(R.id.actionConnect).setVisibility(View.GONE);
        } else {
            // Any network that is not the active one is labelled as saved.
            status.setText(R.string.wifi_state_saved);
        }
        ((ImageView) findViewById(R.id.wifiSignalStrength))
                .setImageResource(NetworkConn.getSignalRes(mNetwork.getRssi()));
        showValue(R.id.wifiGroupLinkSpeed, R.id.wifiLinkSpeed, mNetwork.getLinkSpeed(),
                WifiInfo.LINK_SPEED_UNITS);
        showValue(R.id.wifiGroupFrequency, R.id.wifiFrequency, mNetwork.getFrequency(),
                WifiInfo.FREQUENCY_UNITS);
        ((TextView) findViewById(R.id.wifiSecurity)).setText(String.valueOf(mNetwork.getSecurity()));

        findViewById(R.id.actionBack).setOnClickListener(this);
        findViewById(R.id.actionForgetNetwork).setOnClickListener(this);
        findViewById(R.id.actionConnect).setOnClickListener(this);
    }
}
