/*
 * Shared notification settings for the VPN library: the app name as title, the launcher icon, and
 * MainActivity.
 */
package com.valtavo.trackman;

import com.quick.vpn2.R;
import com.valtavo.trackman.ui.MainActivity;
import com.valtavo.vpnlib.NotifyConfig;

public class Constant {
    public static NotifyConfig notifyConfig = new NotifyConfig(R.string.app_name, R.mipmap.ic_launcher, MainActivity.class);
}
