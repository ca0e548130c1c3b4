/*
 * Lets the user fill in a network before connecting to it. A scanned network has a non-empty name
 * and only needs its password, plus the enterprise fields when it uses EAP; a new network has an
 * empty name and also asks for an SSID and a security type. onCreate reads the network through
 * setupPage, builds the spinners, and wires the security spinner, the two checkboxes and the two
 * action buttons. showSecurityFields picks which fields to show from getSecurity, and onClick
 * copies the fields back into the same NetworkBrief before finishWith returns it.
 * ViewNetworkActivity reuses setupPage and finishWith, so both pages start and finish the same
 * way.
 */
package com.mibedex.networkconn.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.mibedex.networkconn.NetworkConn;
import com.mibedex.networkconn.R;
import com.mibedex.networkconn.dao.NetworkBrief;

/**
 * Editor for a network to connect to: the password of a scanned network, or the SSID and security
 * of a new one. Connect returns the filled network with result code R.id.actionConnect.
 */
public class ModifyNetworkActivity extends Activity implements View.OnClickListener {
    /**
     * The network received in the intent extras; onClick writes the typed values into this same
     * object and returns it.
     */
    private NetworkBrief mNetwork;
    /**
     * True when the network arrived with an empty name, meaning the user is creating it rather
     * than picking a scanned one; set once in onCreate.
     */
    private boolean mIsNew;

    private EditText mSsid;
    private Spinner mSecurity;
    private EditText mPassword;
    private Spinner mEapMethod;
    private Spinner mPhase2;
    private EditText mIdentity;
    private EditText mAnonymousIdentity;

    /**
     * Takes the wizard theme and immersive mode from NetworkConn's extras; call before
     * super.onCreate. Returns the network the page is opened for.
     */
    static NetworkBrief setupPage(Activity page) {
        Intent intent = page.getIntent();
        // A missing extra counts as false, so a normal launch gets AppTheme.
        if (intent.getBooleanExtra(NetworkConn.EXTRA_KEY_FOR_SETUP_WIZARD, false)) {
            page.setTheme(R.style.AppThemeForSetupWizard);
        } else {
            page.setTheme(R.style.AppTheme);
        }
        // The bars are hidden only when the caller asks for it; sticky immersive keeps them hidden
        // after the user reveals them briefly.
        if (intent.getBooleanExtra(NetworkConn.EXTRA_KEY_SETUP_WIZARD_IMMERSIVE, false)) {
            page.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        // Callers must put the network under EXTRA_KEY_NETWORK, because both onCreate methods use
        // the returned value at once.
        return (NetworkBrief) intent.getSerializableExtra(NetworkConn.EXTRA_KEY_NETWORK);
    }

    /**
     * Finishes the page with the action id as the result code and the network as extra.
     */
    static void finishWith(Activity page, int action, NetworkBrief network) {
        // The action's view id doubles as the result code, so the caller can tell Connect from
        // Forget by the result code alone. Back never reaches here and leaves the default
        // cancelled result.
        page.setResult(action, new Intent().putExtra(NetworkConn.EXTRA_KEY_NETWORK, network));
        page.finish();
    }

    /**
     * Binds an array to a spinner: each item is shown through its toString in the text1 view of
     * the given layout, with the platform drop-down row for the open list. Position i holds
     * values[i], so for an enum array the position equals the constant's ordinal.
     */
    private <T> Spinner setupSpinner(int id, int layout, T[] values) {
        ArrayAdapter<T> adapter = new ArrayAdapter<T>(this, layout, android.R.id.text1, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = findViewById(id);
        spinner.setAdapter(adapter);
        return spinner;
    }

    /**
     * For a new network the user's choice in the security spinner decides. For a scanned network
     * that spinner is hidden, and the network's own security is used instead.
     */
    private NetworkBrief.WifiSecurity getSecurity() {
        if (mIsNew) {
            return (NetworkBrief.WifiSecurity) mSecurity.getSelectedItem();
        }
        return mNetwork.getSecurity();
    }

    /**
     * The password shows for every security but NONE, the EAP fields for EAP alone.
     */
    private void showSecurityFields() {
        // Example: PSK shows the password and its toggle and hides the six EAP rows; EAP shows
        // both groups; NONE hides both.
        NetworkBrief.WifiSecurity security = getSecurity();
        int password = security != NetworkBrief.WifiSecurity.NONE ? View.VISIBLE : View.GONE;
        int eap = security == NetworkBrief.WifiSecurity.EAP ? View.VISIBLE : View.GONE;
        mPassword.setVisibility(password);
        findViewById(R.id.wifiShowPassword).setVisibility(password);
        for (int id : new int[] { R.id.wifiEapMethod, R.id.wifiPhrase2, R.id.wifiCaCert,
                R.id.wifiUserCert, R.id.wifiIdentity, R.id.wifiAnonymousIdentity }) {
            findViewById(id).setVisibility(eap);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionBack:
                finish();
                break;
            // The password is copied for every security type, including NONE, where the hidden
            // field keeps whatever text it already held.
            case R.id.actionConnect:
                if (mIsNew) {
                    mNetwork.setSsid(mSsid.getText().toString());
                    mNetwork.setSecurity(getSecurity());
                }
                mNetwork.setPass(mPassword.getText().toString());
                // EAP settings are copied only for EAP security; any other network keeps the EAP
                // values it arrived with.
                if (getSecurity() == NetworkBrief.WifiSecurity.EAP) {
                    // These casts hold because the spinners were filled from the enum values()
                    // arrays in onCreate.
                    mNetwork.setWifiEap((NetworkBrief.WifiEap) mEapMethod.getSelectedItem());
                    mNetwork.setWifiEapPhase2Auth(
                            (NetworkBrief.WifiPhase2Auth) mPhase2.getSelectedItem());
                    mNetwork.setWifiEapIdentity(mIdentity.getText().toString());
                    mNetwork.setWifiEapAnonymousIdentity(mAnonymousIdentity.getText().toString());
                }
                finishWith(this, R.id.actionConnect, mNetwork);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mNetwork and mIsNew are set before any view exists, because the title, the hidden rows
        // and showSecurityFields all depend on them.
        mNetwork = setupPage(this);
        mIsNew = mNetwork.getName().isEmpty();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_network);
        // The name is formatted into the title, for example "Connect to HomeNet".
        setTitle(getString(R.string.connect_to, mNetwork.getName()));

        mSsid = findViewById(R.id.wifiSsid);
        mPassword = findViewById(R.id.wifiPassword);
        mIdentity = findViewById(R.id.wifiIdentity);
        mAnonymousIdentity = findViewById(R.id.wifiAnonymousIdentity);
        mSecurity = setupSpinner(R.id.wifiSecurity, R.layout.spinner_security,
                NetworkBrief.WifiSecurity.values());
        mEapMethod = setupSpinner(R.id.wifiEapMethod, R.layout.spinner_eap_method,
                NetworkBrief.WifiEap.values());
        mPhase2 = setupSpinner(R.id.wifiPhrase2, R.layout.spinner_phase2,
                NetworkBrief.WifiPhase2Auth.values());
        // Each certificate spinner offers a single unspecified entry.
        String[] unspecified = new String[] { getString(R.string.wifi_hint_unspecified) };
        setupSpinner(R.id.wifiCaCert, R.layout.spinner_cacert, unspecified);
        setupSpinner(R.id.wifiUserCert, R.layout.spinner_usercert, unspecified);
        setupSpinner(R.id.wifiProxy, R.layout.spinner_proxy,
                getResources().getStringArray(R.array.wifi_proxy));
        setupSpinner(R.id.wifiIpSettings, R.layout.spinner_ip_settings,
                getResources().getStringArray(R.array.wifi_ip_settings));

        // A scanned network brings its SSID and security; only a new one asks for them.
        if (!mIsNew) {
            mSsid.setVisibility(View.GONE);
            mSecurity.setVisibility(View.GONE);
        }
        // Every selection re-runs showSecurityFields, so a new network's fields follow the user's
        // choice.
        mSecurity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showSecurityFields();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // This direct call sets the fields before any selection callback arrives, which matters
        // for a scanned network whose own security decides.
        showSecurityFields();

        ((CompoundButton) findViewById(R.id.wifiShowPassword)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                // Keeps the text class and swaps only the variation: checked shows the characters,
                // unchecked masks them.
                mPassword.setInputType(InputType.TYPE_CLASS_TEXT | (isChecked
                        ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        : InputType.TYPE_TEXT_VARIATION_PASSWORD));
            }
        });
        ((CompoundButton) findViewById(R.id.wifiShowAdvanced)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                // The advanced group starts as the layout declares it and follows the checkbox
                // from then on.
                findViewById(R.id.wifiGroupAdvanced)
                        .setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        // Both buttons go to onClick, which dispatches on the view id.
        findViewById(R.id.actionBack).setOnClickListener(this);
        findViewById(R.id.actionConnect).setOnClickListener(this);
    }
}
