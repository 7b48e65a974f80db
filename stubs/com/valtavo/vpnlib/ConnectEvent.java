// Part of the replacement of the VPN library com.valtavo.vpnlib: a change of the VPN's state.
package com.valtavo.vpnlib;

public class ConnectEvent {
    public final boolean isConnect;
    /**
     * True when the state is read again on resume rather than reported as it changes.
     */
    public final boolean onResume;

    public ConnectEvent(boolean isConnect, boolean onResume) {
        this.isConnect = isConnect;
        this.onResume = onResume;
    }
}
