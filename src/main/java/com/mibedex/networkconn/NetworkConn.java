/*
 * Shows the nearby Wi-Fi networks with an on/off switch and lets the user open a network to view,
 * edit, connect or forget it. A WifiDao, set up in onCreate before the views, pushes network
 * lists, per-network updates and Wi-Fi states through a callback into NetworkBriefAdapter and the
 * switch. Clicks, list picks, switch toggles and callback states all go through onAction. Child
 * screens report back through onActivityResult, which connects or forgets through the DAO. When
 * launched with the setup wizard action, the screen swaps theme and layout, hides some controls,
 * animates transitions, sets wizard result codes and leaves forward once a connection it started
 * is up.
 */
package com.mibedex.networkconn;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.mibedex.networkconn.dao.NetworkBrief;
import com.mibedex.networkconn.dao.WifiDao;
import com.mibedex.networkconn.page.ModifyNetworkActivity;
import com.mibedex.networkconn.page.ViewNetworkActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NetworkConn extends Activity
{
    public static final String TAG = NetworkConn.class.getPackage().getName();
    /**
     * Put on every intent this screen starts while in setup wizard mode, see
     * startActivityForResult.
     */
    public static final String EXTRA_KEY_FOR_SETUP_WIZARD  = "for_setup_wizard";
    public static final String EXTRA_KEY_NETWORK  = "network";
    public static final String EXTRA_KEY_SETUP_WIZARD_IMMERSIVE = "setup_wizard_immersive";

    private static final int REQCODE_LOCATION  = 100;
    /**
     * Wizard result for a forward exit through Skip; a forward exit without skipping gives
     * RESULT_OK instead.
     */
    private static final int RESULT_SKIP = 1024;
    /**
     * Launch action that turns on setup wizard mode in onCreate; onNewIntent answers it by exiting
     * if already connected.
     */
    public static final String INTENT_FROM_SETUP_WIZARD = "com.mibedex.intent.action.SETUP_WIZARD_SETUP_WIFI";

    /**
     * Icons for signal levels 0 to 4, weakest first; the array length sets how many levels
     * calculateSignalLevel returns.
     */
    private static final int[] SIGNAL_LEVEL = new int[] {
            R.drawable.ic_qs_wifi_full_0,
            R.drawable.ic_qs_wifi_full_1,
            R.drawable.ic_qs_wifi_full_2,
            R.drawable.ic_qs_wifi_full_3,
            R.drawable.ic_qs_wifi_full_4
    };

    /**
     * Buckets the RSSI into as many levels as there are icons, so the weakest signals give index 0
     * and the strongest give index 4. A negative level is clamped to 0 before indexing.
     */
    public static final int getSignalRes(int rssi) {
        int level = WifiManager.calculateSignalLevel(rssi, SIGNAL_LEVEL.length);
        return SIGNAL_LEVEL[level >= 0 ? level : 0];
    }

    private boolean mForSetupWizard = false;
    private boolean mSetupWizardImmersive = false;
    /**
     * Created during construction on the UI thread, so posted runnables run on the main thread and
     * may touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * Built on the first More click and reused after that.
     */
    private PopupWindow mPopup;

    private View mMainContent;

    private ListView mWifiList;
    private NetworkBriefAdapter mAdapter;

    private Switch mWifiSwitch;
    private TextView mWifiSwitchLabel;
    /**
     * True while code sets the switch to mirror the Wi-Fi state, so the listener below does not
     * treat the change as a user toggle and call setWifiEnabled again.
     */
    private boolean mWifiSwitchByCallback = false;
    private CompoundButton.OnCheckedChangeListener mWifiSwitchOnCheck = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
            if (!mWifiSwitchByCallback) {
                onAction(isChecked ? R.id.userWifiSwitchOn : R.id.userWifiSwitchOff, view);
            }
        }
    };

    private WifiDao mDao;

    /**
     * A network with a negative id is not saved yet, so it is added through the DAO first and the
     * connect waits 3000 ms. A saved network connects with no delay. Both paths post to the
     * handler, so the connect runs only after this method returns.
     */
    private void connectToAp(NetworkBrief network) {
        long delay = 0;
        // save to connect later
        if (network.getNetworkId() < 0) {
            network.setNetworkId(mDao.addWifi(network));
            delay = 3000;
        }

        final int networkId = network.getNetworkId();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isSent = mDao.connectToWifi(networkId);
                // In wizard mode, a sent request starts connectivity polling so the wizard can
                // move on.
                if (isSent && mForSetupWizard) {
                    exitIfConnected();
                }
            }
        }, delay);
    }

    /**
     * Inflates the More menu and clears the click listener of each direct child. Being protected,
     * it can be overridden to supply a different view.
     */
    protected View createActionPopupView() {
        ViewGroup view = (ViewGroup) View.inflate(this, R.layout.popup, null);
        for (int i = 0; i < view.getChildCount(); i++) {
            View v = view.getChildAt(i);
            v.setOnClickListener(null);
        }
        return view;
    }

    private PopupWindow createPopup() {
        View contentView = createActionPopupView();

        // Focusable, with a transparent background and outside touches enabled, so a touch outside
        // the popup dismisses it.
        PopupWindow popup = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        return popup;
    }

    private void exit(boolean forward) {
        exit(forward, false);
    }

    /**
     * Outside wizard mode this only finishes. In wizard mode it also picks the window animation
     * and result: forward gives RESULT_SKIP when skipping and RESULT_OK otherwise, and backward
     * gives RESULT_CANCELED.
     */
    private void exit(boolean forward, boolean skip) {
        if (mForSetupWizard) {
            if (forward) {
                getWindow().setWindowAnimations(R.style.theme_SetupWizard_WindowAnim_Forward);
                setResult(skip ? RESULT_SKIP : RESULT_OK);
            } else {
                getWindow().setWindowAnimations(R.style.theme_SetupWizard_WindowAnim_Backward);
                setResult(RESULT_CANCELED);
            }
        }
        finish();
    }

    /**
     * Checks now, then every 1500 ms until a connection is up; it exits forward once the wizard
     * animation duration has passed. The polling runs until connected or the screen finishes.
     */
    private void exitIfConnected() {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (isNetworkConnected()) {
                    int dura = getResources()
                            .getInteger(R.integer.setup_wizard_activity_anim_duration);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            exit(true);
                        }
                    }, dura);
                } else if (!isFinishing()) {
                    // Re-posts this same runnable, so each later check runs from the handler.
                    mHandler.postDelayed(this, 1500);
                }
            }
        };
        // The first check runs at once, on the caller's thread.
        runnable.run();
    }

    /**
     * Package-private so the adapter can read the active network id.
     */
    WifiDao getDao() { return mDao; }

    /**
     * Maps a detailed connection state to its label through a -1 sentinel id. A null state, or a
     * state not listed, such as CAPTIVE_PORTAL_CHECK, returns null.
     */
    public static String getWifiConnStateString(Context context, NetworkInfo.DetailedState state) {
        if (state != null) {
            int id = -1;
            switch (state) {
                case IDLE:
                    id = R.string.wifi_conn_state_idle;
                    break;
                case SCANNING:
                    id = R.string.wifi_conn_state_scanning;
                    break;
                case CONNECTING:
                    id = R.string.wifi_conn_state_connecting;
                    break;
                case AUTHENTICATING:
                    id = R.string.wifi_conn_state_authenticating;
                    break;
                case OBTAINING_IPADDR:
                    id = R.string.wifi_conn_state_obtaining_ip;
                    break;
                case CONNECTED:
                    id = R.string.wifi_conn_state_connected;
                    break;
                case SUSPENDED:
                    id = R.string.wifi_conn_state_suspended;
                    break;
                case DISCONNECTING:
                    id = R.string.wifi_conn_state_disconnecting;
                    break;
                case DISCONNECTED:
                    id = R.string.wifi_conn_state_disconnected;
                    break;
                case FAILED:
                    id = R.string.wifi_conn_state_failed;
                    break;
                case BLOCKED:
                    id = R.string.wifi_conn_state_blocked;
                    break;
                case VERIFYING_POOR_LINK:
                    id = R.string.wifi_conn_state_verifying_poor_link;
                    break;
            }
            if(id != -1) {
                return context.getString(id);
            }
        }
        return null;
    }

    /**
     * True only when the connectivity service exists and reports an active network that is
     * connected; any transport counts, not only Wi-Fi.
     */
    private boolean isNetworkConnected() {
        boolean ret = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)
                this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Central dispatcher for nav clicks, list picks, user switch toggles and DAO Wi-Fi-state
     * callbacks. extra is read only for a pick, where it must be the NetworkBrief.
     */
    private void onAction(int action, Object extra) {
        switch (action) {
            case R.id.actionPickNetwork:
                NetworkBrief network = (NetworkBrief) extra;
                // The active network and any saved network open the view screen, and an unsaved
                // one opens the edit screen. All three use actionPickNetwork as the request code.
                int activeNetworkId = mDao.getActiveNetworkId();
                if (activeNetworkId != WifiConfiguration.INVALID_NETWORK_ID
                        && activeNetworkId == network.getNetworkId()) {
                    Intent intent = new Intent(this, ViewNetworkActivity.class);
                    intent.putExtra(EXTRA_KEY_NETWORK, network);
                    startActivityForResult(intent, R.id.actionPickNetwork);
                } else {
                    if (network.isConfigured()) {
                        final Intent intent = new Intent(this, ViewNetworkActivity.class);
                        intent.putExtra(EXTRA_KEY_NETWORK, network);
                        startActivityForResult(intent, R.id.actionPickNetwork);
                    } else {
                        final Intent intent = new Intent(this, ModifyNetworkActivity.class);
                        intent.putExtra(EXTRA_KEY_NETWORK, network);
                        startActivityForResult(intent, R.id.actionPickNetwork);
                    }
                }
                break;
            case R.id.userWifiSwitchOn:
                // Switch and label stay disabled until the DAO reports ENABLED or DISABLED, which
                // re-enables them through the callback actions below.
                mWifiSwitch.setEnabled(false);
                mWifiSwitchLabel.setEnabled(false);
                mWifiSwitchLabel.setText(R.string.wifi_switch_on);
                mDao.setWifiEnabled(true);
                break;
            case R.id.userWifiSwitchOff:
                mWifiSwitch.setEnabled(false);
                mWifiSwitchLabel.setEnabled(false);
                mWifiSwitchLabel.setText(R.string.wifi_switch_off);
                mDao.setWifiEnabled(false);
                break;
            case R.id.callbackWifiSwitchOn:
                // The flag brackets setChecked so the listener does not send a user action back to
                // the DAO.
                mWifiSwitchByCallback = true;
                mWifiSwitch.setChecked(true);
                mWifiSwitchByCallback = false;
                mWifiSwitch.setEnabled(true);
                mWifiSwitchLabel.setText(R.string.wifi_switch_on);
                mWifiSwitchLabel.setEnabled(true);
                break;
            case R.id.callbackWifiSwitchOff:
                mWifiSwitchByCallback = true;
                mWifiSwitch.setChecked(false);
                mWifiSwitchByCallback = false;
                mWifiSwitch.setEnabled(true);
                mWifiSwitchLabel.setText(R.string.wifi_switch_off);
                mWifiSwitchLabel.setEnabled(true);
                break;
            case R.id.actionRefresh:
                mDao.refresh();
                break;
            case R.id.actionBack:
                exit(false);
                break;
            case R.id.actionNewNetwork:
                final Intent intent = new Intent(this, ModifyNetworkActivity.class);
                intent.putExtra(EXTRA_KEY_NETWORK, new NetworkBrief());
                startActivityForResult(intent, R.id.actionPickNetwork);
                break;
            case R.id.actionMore:
                // Measuring the content first gives the popup width, so the x offset right-aligns
                // it with the button. For example, with a 48 px button and a 200 px popup, 48 -
                // 200 = -152 shifts the popup left.
                View viewMore = findViewById(R.id.actionMore);
                if (mPopup == null) {
                    mPopup = createPopup();
                }

                View contentView = mPopup.getContentView();
                contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                mPopup.showAsDropDown(viewMore,
                        viewMore.getWidth() - contentView.getMeasuredWidth(),
                        getResources().getDimensionPixelOffset(R.dimen.popup_offset));
                break;
            case R.id.actionSkip:
                exit(true, true);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case R.id.actionConnect:
                NetworkBrief network = (NetworkBrief) data.getSerializableExtra(EXTRA_KEY_NETWORK);
                // Saved networks and open networks connect directly. A secured unsaved network
                // connects only when a non-empty password came back; otherwise nothing happens.
                if (network.getNetworkId() >= 0) {
                    connectToAp(network);
                } else {
                    if (network.getSecurity() == NetworkBrief.WifiSecurity.NONE) {
                        connectToAp(network);
                    } else {
                        if (!network.getPass().isEmpty()) {
                            connectToAp(network);
                        }
                    }
                }
                break;
            case R.id.actionForgetNetwork:
                network = (NetworkBrief) data.getSerializableExtra(EXTRA_KEY_NETWORK);
                mDao.forget(network.getNetworkId());
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
        // startActivityForResult hid the content in wizard mode; it is shown again after the
        // wizard animation duration.
        if (mForSetupWizard) {
            int dura = getResources()
                    .getInteger(R.integer.setup_wizard_activity_anim_duration);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mMainContent.setVisibility(View.VISIBLE);
                }
            }, dura);
        }
    }

    @Override
    public void onBackPressed() {
        exit(false);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wizard mode must be known before super.onCreate so the theme and window animation are in
        // place before the window content is built.
        String intentAction = getIntent().getAction();
        if (intentAction != null && intentAction.equals(INTENT_FROM_SETUP_WIZARD)) {
            mForSetupWizard = true;
        }
        if (mForSetupWizard &&
                getIntent().getBooleanExtra(EXTRA_KEY_SETUP_WIZARD_IMMERSIVE, false)) {
            mSetupWizardImmersive = true;
        }

        if (mForSetupWizard) {
            getApplicationContext().setTheme(R.style.AppThemeForSetupWizard);
            setTheme(R.style.AppThemeForSetupWizard);
            getWindow().setWindowAnimations(R.style.theme_SetupWizard_WindowAnim_Forward);
        } else {
            setTheme(R.style.AppTheme);
        }

        super.onCreate(savedInstanceState);
        if (mForSetupWizard) {
            setContentView(R.layout.main_setup_wizard);
        } else {
            setContentView(R.layout.main);
        }

        mMainContent = findViewById(R.id.main_content);
        if (mForSetupWizard) {
            mMainContent.setBackgroundResource(android.R.color.transparent);
        }
        // The DAO must exist before setupViews, which reads the current Wi-Fi state from it.
        setupDao();
        setupViews();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String intentAction = intent.getAction();
        // A repeated wizard launch leaves at once if a network is already up; otherwise the screen
        // stays as it is.
        if (INTENT_FROM_SETUP_WIZARD.equals(intentAction)) {
            if (isNetworkConnected()) {
                exit(true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning runs only while the screen is in the foreground; onResume restarts it.
        mDao.stopScan();
    }


    @Override
    protected void onResume() {
        super.onResume();
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        // Without fine location permission, the request is raised but the scan still starts
        // meanwhile. A denial closes the screen in onRequestPermissionsResult.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ permission }, REQCODE_LOCATION);
        }
        mDao.startScan();
        mWifiList.requestFocus();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQCODE_LOCATION) {
            // An empty result, as when the request is interrupted, counts as a denial.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish();
            }
        }
    }


    /**
     * Registers the callback through which the DAO pushes lists, single-network updates and Wi-Fi
     * states. List and network updates that arrive before the adapter exists are dropped.
     */
    private void setupDao() {
        WifiDao.Callback wifiDaoCallback = new WifiDao.Callback() {
            @Override
            public void updateNetwork(NetworkBrief network) {
                if (mAdapter != null) {
                    mAdapter.updateNetworkInterfaceInfo(network);
                }
            }

            @Override
            public void updateNetworks(ArrayList<NetworkBrief> list) {
                if (mAdapter != null) {
                    if (list != null) {
                        // Sorting takes the active network id so the connected network can go
                        // first. A null list skips sorting and is passed on, which clears the
                        // rows.
                        sortNetworks(list, mDao.getActiveNetworkId());
                    }
                    mAdapter.setData(list);
                }
            }

            @Override
            public void updateWifiState(int state) {
                switch (state) {
                    case WifiManager.WIFI_STATE_ENABLED:
                        onAction(R.id.callbackWifiSwitchOn, null);
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        onAction(R.id.callbackWifiSwitchOff, null);
                        break;
                    // During a transition the switch is only locked; its checked state waits for
                    // ENABLED or DISABLED.
                    case WifiManager.WIFI_STATE_ENABLING:
                        mWifiSwitch.setEnabled(false);
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        mWifiSwitch.setEnabled(false);
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                    default:
                        // Unknown states show as off but stay usable.
                        mWifiSwitchByCallback = true;
                        mWifiSwitch.setChecked(false);
                        mWifiSwitchByCallback = false;
                        mWifiSwitch.setEnabled(true);
                }
            }
        };
        mDao = WifiDao.get(this);
        mDao.setCallback(wifiDaoCallback);
    }

    private void setupNavViews(View navView) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction(v.getId(), v);
            }
        };

        TextView viewBack = navView.findViewById(R.id.actionBack);
        View viewRefresh = navView.findViewById(R.id.actionRefresh);
        View viewAddNetwork = navView.findViewById(R.id.actionNewNetwork);
        View viewMore = navView.findViewById(R.id.actionMore);
        View viewSkip = navView.findViewById(R.id.actionSkip);
        viewBack.setOnClickListener(listener);
        viewRefresh.setOnClickListener(listener);
        viewAddNetwork.setOnClickListener(listener);
        viewMore.setOnClickListener(listener);
        viewSkip.setOnClickListener(listener);

        // In wizard mode, Back shows only its icon with symmetric padding. Outside it, Back and
        // Skip are hidden.
        if (mForSetupWizard) {
            viewBack.setText("");
            viewBack.setCompoundDrawablePadding(0);
            // Use the start padding on the end side as well.
            viewBack.setPaddingRelative(viewBack.getPaddingStart(), viewBack.getPaddingTop(),
                    viewBack.getPaddingStart(), viewBack.getPaddingBottom());
        } else {
            viewBack.setVisibility(View.GONE);
            viewSkip.setVisibility(View.GONE);
        }
    }

    private void setupViews() {
        setupNavViews(findViewById(R.id.wifiNav));

        ListView.OnItemClickListener listItemOnClick = new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the tag that the adapter's getView set on the row.
                NetworkBrief item = (NetworkBrief) view.getTag();
                assert item != null;
                onAction(R.id.actionPickNetwork, item);
            }
        };
        mAdapter = new NetworkBriefAdapter(this);
        mWifiList = findViewById(android.R.id.list);
        mWifiList.setAdapter(mAdapter);
        mWifiList.setOnItemClickListener(listItemOnClick);

        mWifiSwitch = findViewById(R.id.wifiSwitch);
        mWifiSwitchLabel = findViewById(R.id.wifiSwitchText);
        mWifiSwitch.setOnCheckedChangeListener(mWifiSwitchOnCheck);
        // Initialises the switch through the callback actions, so the listener is suppressed and
        // no Wi-Fi change is requested.
        if (mDao.isWifiEnabled()) {
            onAction(R.id.callbackWifiSwitchOn, null);
        } else {
            onAction(R.id.callbackWifiSwitchOff, null);
        }

        if (mForSetupWizard) {
            findViewById(R.id.groupWifiSwitch).setVisibility(View.GONE);
        }
    }

    /**
     * Sort order is: the active network first, then saved before unsaved, then stronger RSSI, then
     * name ascending. For example, unsaved networks at -50 and -70 compare as -70 - (-50) = -20,
     * so the -50 one comes first. A negative active id skips the first rule.
     */
    private void sortNetworks(List<NetworkBrief> list, final int activeNetworkId) {
        Collections.sort(list, new Comparator<NetworkBrief>() {
            public int compare(NetworkBrief o1, NetworkBrief o2) {
                if (activeNetworkId >= 0) {
                    if (o1.getNetworkId() == activeNetworkId) {
                        return -1;
                    }

                    if (o2.getNetworkId() == activeNetworkId) {
                        return 1;
                    }
                }

                if (o1.isConfigured() != o2.isConfigured()) {
                    return o1.isConfigured() ? -1 : 1;
                }

                if (o1.getRssi() != o2.getRssi()) {
                    return o2.getRssi() - o1.getRssi();
                }

                return o1.getName().compareTo(o2.getName());
            }
        });
    }

    /**
     * Every child screen is launched through here. In wizard mode, each launch gets a fade
     * transition, hidden main content and the wizard extras, and onActivityResult shows the
     * content again.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (mForSetupWizard) {
            getWindow().setWindowAnimations(R.style.theme_SetupWizard_WindowAnim_Fade);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            mMainContent.setVisibility(View.INVISIBLE);
            intent.putExtra(EXTRA_KEY_FOR_SETUP_WIZARD, true);
            intent.putExtra(EXTRA_KEY_SETUP_WIZARD_IMMERSIVE, mSetupWizardImmersive);
        }
        super.startActivityForResult(intent, requestCode);
    }
}
