// Part of the replacement of the VPN library com.valtavo.vpnlib: what the VPN's ongoing
// notification shows.
package com.valtavo.vpnlib;

import android.app.Activity;

public class NotifyConfig {
    public final int title;
    public final int smallIcon;
    /**
     * Opened by a tap on the notification.
     */
    public final Class<? extends Activity> activity;

    public NotifyConfig(int title, int smallIcon, Class<? extends Activity> activity) {
        this.title = title;
        this.smallIcon = smallIcon;
        this.activity = activity;
    }
}
