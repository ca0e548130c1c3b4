package com.mibedex.networkconn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class array {
        public static final int wifi_ip_settings=0x7f050001;
        public static final int wifi_proxy=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int wifi_setup=0x7f070001;
        public static final int wifi_state_saved=0x7f070002;
        public static final int wifi_state_disabled=0x7f070003;
        public static final int wifi_state_disabling=0x7f070004;
        public static final int wifi_state_enabled=0x7f070005;
        public static final int wifi_state_enabling=0x7f070006;
        public static final int wifi_state_unknown=0x7f070007;
        public static final int wifi_conn_state_idle=0x7f070008;
        public static final int wifi_conn_state_scanning=0x7f070009;
        public static final int wifi_conn_state_connecting=0x7f07000a;
        public static final int wifi_conn_state_authenticating=0x7f07000b;
        public static final int wifi_conn_state_obtaining_ip=0x7f07000c;
        public static final int wifi_conn_state_connected=0x7f07000d;
        public static final int wifi_conn_state_suspended=0x7f07000e;
        public static final int wifi_conn_state_disconnecting=0x7f07000f;
        public static final int wifi_conn_state_disconnected=0x7f070010;
        public static final int wifi_conn_state_failed=0x7f070011;
        public static final int wifi_conn_state_blocked=0x7f070012;
        public static final int wifi_conn_state_verifying_poor_link=0x7f070013;
        public static final int wifi_switch_on=0x7f070014;
        public static final int wifi_switch_off=0x7f070015;
        public static final int connect_to=0x7f070016;
        public static final int connect=0x7f070017;
        public static final int forget=0x7f070018;
        public static final int wifi_hint_skip=0x7f070019;
        public static final int wifi_hint_ssid=0x7f07001a;
        public static final int wifi_hint_security=0x7f07001b;
        public static final int wifi_hint_eap_method=0x7f07001c;
        public static final int wifi_hint_phase_2_authentication=0x7f07001d;
        public static final int wifi_hint_ca_certificate=0x7f07001e;
        public static final int wifi_hint_user_certificate=0x7f07001f;
        public static final int wifi_hint_identity=0x7f070020;
        public static final int wifi_hint_anonymous_identity=0x7f070021;
        public static final int wifi_hint_password=0x7f070022;
        public static final int wifi_hint_show_password=0x7f070023;
        public static final int wifi_hint_show_advanced=0x7f070024;
        public static final int wifi_hint_proxy=0x7f070025;
        public static final int wifi_hint_ip_settings=0x7f070026;
        public static final int wifi_hint_status=0x7f070027;
        public static final int wifi_hint_signal_strength=0x7f070028;
        public static final int wifi_hint_link_speed=0x7f070029;
        public static final int wifi_hint_frequency=0x7f07002a;
        public static final int wifi_hint_saved_networks=0x7f07002b;
        public static final int wifi_hint_advanced=0x7f07002c;
        public static final int wifi_hint_unspecified=0x7f07002d;
    }
    public static final class drawable {
        public static final int ic_app=0x7f020000;
        public static final int ic_back=0x7f020001;
        public static final int ic_more=0x7f020002;
        public static final int ic_new=0x7f020003;
        public static final int ic_qs_wifi_full_0=0x7f020004;
        public static final int ic_qs_wifi_full_1=0x7f020005;
        public static final int ic_qs_wifi_full_2=0x7f020006;
        public static final int ic_qs_wifi_full_3=0x7f020007;
        public static final int ic_qs_wifi_full_4=0x7f020008;
        public static final int ic_refresh=0x7f020009;
        public static final int theme_button=0x7f02000a;
        public static final int theme_nav_button=0x7f02000b;
        public static final int theme_network=0x7f02000c;
        public static final int theme_spinner=0x7f02000d;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int main_setup_wizard=0x7f030001;
        public static final int modify_network=0x7f030002;
        public static final int nav=0x7f030003;
        public static final int network=0x7f030004;
        public static final int popup=0x7f030005;
        public static final int spinner_cacert=0x7f030006;
        public static final int spinner_eap_method=0x7f030007;
        public static final int spinner_ip_settings=0x7f030008;
        public static final int spinner_phase2=0x7f030009;
        public static final int spinner_proxy=0x7f03000a;
        public static final int spinner_security=0x7f03000b;
        public static final int spinner_usercert=0x7f03000c;
        public static final int view_network=0x7f03000d;
    }
    public static final class id {
        public static final int actionPickNetwork=0x7f060000;
        public static final int userWifiSwitchOn=0x7f060001;
        public static final int userWifiSwitchOff=0x7f060002;
        public static final int callbackWifiSwitchOn=0x7f060003;
        public static final int callbackWifiSwitchOff=0x7f060004;
        public static final int main_content=0x7f060005;
        public static final int wifiNav=0x7f060006;
        public static final int groupWifiSwitch=0x7f060007;
        public static final int wifiSwitchText=0x7f060008;
        public static final int wifiSwitch=0x7f060009;
        public static final int actionRefresh=0x7f06000a;
        public static final int wifiSsid=0x7f06000b;
        public static final int wifiSecurity=0x7f06000c;
        public static final int wifiIdentity=0x7f06000d;
        public static final int wifiPassword=0x7f06000e;
        public static final int wifiShowPassword=0x7f06000f;
        public static final int wifiShowAdvanced=0x7f060010;
        public static final int wifiGroupAdvanced=0x7f060011;
        public static final int wifiEapMethod=0x7f060012;
        public static final int wifiPhrase2=0x7f060013;
        public static final int wifiCaCert=0x7f060014;
        public static final int wifiUserCert=0x7f060015;
        public static final int wifiAnonymousIdentity=0x7f060016;
        public static final int wifiProxy=0x7f060017;
        public static final int wifiIpSettings=0x7f060018;
        public static final int wifiGroupNavAction=0x7f06001b;
        public static final int actionConnect=0x7f060019;
        public static final int actionBack=0x7f06001a;
        public static final int actionNewNetwork=0x7f06001c;
        public static final int actionMore=0x7f06001d;
        public static final int actionSkip=0x7f06001e;
        public static final int actionShowSavedNetwork=0x7f06001f;
        public static final int actionAdvanced=0x7f060020;
        public static final int wifiGroupStatus=0x7f060021;
        public static final int wifiStatus=0x7f060022;
        public static final int wifiGroupSignalStrength=0x7f060023;
        public static final int wifiSignalStrength=0x7f060024;
        public static final int wifiGroupLinkSpeed=0x7f060025;
        public static final int wifiLinkSpeed=0x7f060026;
        public static final int wifiGroupFrequency=0x7f060027;
        public static final int wifiFrequency=0x7f060028;
        public static final int wifiGroupSecurity=0x7f060029;
        public static final int actionForgetNetwork=0x7f06002a;
    }
    public static final class integer {
        public static final int setup_wizard_activity_anim_duration=0x7f0b0000;
    }
    public static final class dimen {
        public static final int popup_offset=0x7f080003;
        public static final int text_size_huge=0x7f080001;
        public static final int text_size_base=0x7f080002;
        public static final int alpha_disabled=0x7f080000;
    }
    public static final class color {
        public static final int color_primary=0x7f090000;
        public static final int color_primary_state_pressed=0x7f090001;
        public static final int popup_item_bg_state_pressed=0x7f090002;
        public static final int theme_text_fg=0x7f090009;
        public static final int theme_edit_fg=0x7f090006;
        public static final int theme_edit_hint_fg=0x7f090007;
        public static final int theme_button_bg=0x7f090003;
        public static final int theme_button_border=0x7f090004;
        public static final int theme_button_fg=0x7f090005;
        public static final int theme_popup_item_bg=0x7f090008;
    }
    public static final class attr {
        public static final int color_divider_fg=0x7f010000;
        public static final int color_primary_fg=0x7f010001;
    }
    public static final class style {
        public static final int theme_Text=0x7f0a0000;
        public static final int theme_Button=0x7f0a0001;
        public static final int theme_Edit=0x7f0a0002;
        public static final int theme_Spinner=0x7f0a0003;
        public static final int theme_Nav_Button=0x7f0a0004;
        public static final int AppTheme=0x7f0a0005;
        public static final int theme_SetupWizard_WindowAnim=0x7f0a0006;
        public static final int theme_SetupWizard_WindowAnim_Forward=0x7f0a0007;
        public static final int theme_SetupWizard_WindowAnim_Backward=0x7f0a0008;
        public static final int theme_SetupWizard_WindowAnim_Fade=0x7f0a0009;
        public static final int AppThemeForSetupWizard=0x7f0a000a;
    }
    public static final class anim {
        public static final int enter_left_to_right=0x7f040000;
        public static final int enter_right_to_left=0x7f040001;
        public static final int exit_left_to_right=0x7f040002;
        public static final int exit_right_to_left=0x7f040003;
        public static final int fade_in=0x7f040004;
        public static final int fade_out=0x7f040005;
    }
    public static final class styleable {
        public static final int[] ui = { R.attr.color_divider_fg, R.attr.color_primary_fg };
        public static final int ui_color_divider_fg = 0;
        public static final int ui_color_primary_fg = 1;
    }
}
