/*
 * Supplies the rows of the network list, each showing a signal icon derived from the RSSI, the
 * network name and, for the active or a saved network, a status line. The list stays empty until
 * setData hands in a list. updateNetworkInterfaceInfo patches one entry in place, and both methods
 * trigger a redraw. Each row view carries its NetworkBrief as its tag, which the owning screen's
 * item click handler reads back.
 */
package com.mibedex.networkconn;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibedex.networkconn.dao.NetworkBrief;
import com.mibedex.networkconn.dao.WifiDao;

import java.util.ArrayList;

public class NetworkBriefAdapter extends BaseAdapter {
    private NetworkConn mContext;
    /**
     * Null until setData is called; getCount then reports 0, so the list draws no rows and getItem
     * returns null.
     */
    private ArrayList<NetworkBrief> mData = null;

    public NetworkBriefAdapter(NetworkConn context) {
        assert context != null;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return this.mData != null ? this.mData.size() : 0;
    }

    @Override
    public NetworkBrief getItem(int position) {
        return position >= 0 && position < getCount() ? this.mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only inflated when there is no recycled row to reuse; a recycled row is refilled
            // below, so every field must be set on each call.
            convertView = View.inflate(this.mContext, R.layout.network, null);
        }

        NetworkBrief item = getItem(position);
        assert item != null;
        // The screen's list click handler reads the item back from this tag rather than by
        // position.
        convertView.setTag(item);

        ImageView icon = convertView.findViewById(android.R.id.icon);
        icon.setImageResource(NetworkConn.getSignalRes(item.getRssi()));

        TextView title = convertView.findViewById(android.R.id.title);
        title.setText(item.getName());

        TextView summary = convertView.findViewById(android.R.id.summary);
        WifiDao dao = this.mContext.getDao();
        int activeNetworkId = dao.getActiveNetworkId();
        // A negative id means no network is active, so no row gets the live state. Otherwise a
        // saved network shows a fixed label, and other rows clear and hide the line so a recycled
        // row keeps no old text.
        if (activeNetworkId >= 0 && activeNetworkId == item.getNetworkId()) {
            summary.setText(NetworkConn.getWifiConnStateString(this.mContext, item.getConnState()));
            summary.setVisibility(View.VISIBLE);
        } else if (item.isConfigured()) {
            summary.setText(R.string.wifi_state_saved);
            summary.setVisibility(View.VISIBLE);
        } else {
            summary.setText(null);
            summary.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void setData(ArrayList<NetworkBrief> data) {
        this.mData = data;
        notifyDataSetChanged();
    }

    public void updateNetworkInterfaceInfo(NetworkBrief network) {
        if (this.mData != null) {
            for (NetworkBrief nw : this.mData) {
                // Only the first equal entry is updated, with one redraw.
                if (nw.equals(network)) {
                    nw.update(network.getNetworkInterfaceInfo());
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }
}
