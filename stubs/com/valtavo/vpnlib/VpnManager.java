// Part of the replacement of the VPN library com.valtavo.vpnlib. The tunnel itself (an OpenVPN
// engine and the phone's TUN device) is a plain stand-in: a TCP connection to the profile's
// "remote HOST PORT", held open while the VPN is connected.
package com.valtavo.vpnlib;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class VpnManager {
    private static final int REQUEST_CODE = 70;
    private static final int NOTIFICATION_ID = 1;
    private static VpnManager instance;

    private final NotifyConfig notifyConfig;
    private volatile Socket socket;
    private volatile boolean connected;
    private volatile boolean resumed;

    private VpnManager(NotifyConfig notifyConfig) {
        this.notifyConfig = notifyConfig;
    }

    public static synchronized VpnManager getInstance(NotifyConfig notifyConfig) {
        if (instance == null) {
            instance = new VpnManager(notifyConfig);
        }
        return instance;
    }

    /**
     * True when the user has already allowed this app to run a VPN.
     */
    public boolean checkVpnAvailable(Activity activity) {
        return VpnService.prepare(activity) == null;
    }

    public void startRequestActivity(Activity activity) {
        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /**
     * Connects on a background thread; each change is posted as a ConnectEvent while resumed.
     */
    public void startVpn(Activity activity, String config) {
        final Context context = activity.getApplicationContext();
        new Thread(() -> {
            Socket connection = new Socket();
            socket = connection;
            try {
                connection.connect(remote(config), 10000);
                changeState(context, true);
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[1024];
                while (in.read(buffer) != -1) {
                    // The endpoint sends nothing the stand-in needs; reading shows when it closes.
                }
            } catch (IOException | RuntimeException e) {
                Log.v("VPN", "connection ended: " + e);
            }
            try {
                connection.close();
            } catch (IOException ignored) {
            }
            changeState(context, false);
        }).start();
    }

    public void stopVpn(Context context) {
        Socket connection = socket;
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void onResume(Activity activity) {
        resumed = true;
    }

    public void onPause(Activity activity) {
        resumed = false;
    }

    /**
     * The host and port of the profile's first "remote" line; the port defaults to OpenVPN's 1194.
     */
    private static InetSocketAddress remote(String config) {
        for (String line : config.split("\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts[0].equals("remote") && parts.length > 1) {
                return new InetSocketAddress(parts[1], parts.length > 2 ? Integer.parseInt(parts[2]) : 1194);
            }
        }
        throw new IllegalArgumentException("no remote line in the profile");
    }

    private void changeState(Context context, boolean connected) {
        this.connected = connected;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (connected) {
            manager.notify(NOTIFICATION_ID, notification(context, manager));
        } else {
            manager.cancel(NOTIFICATION_ID);
        }
        if (resumed) {
            EventBus.getDefault().post(new ConnectEvent(connected, false));
        }
    }

    private Notification notification(Context context, NotificationManager manager) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("vpn", context.getString(notifyConfig.title),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, "vpn");
        } else {
            builder = new Notification.Builder(context);
        }
        PendingIntent tap = PendingIntent.getActivity(context, 0, new Intent(context, notifyConfig.activity),
                PendingIntent.FLAG_IMMUTABLE);
        return builder.setContentTitle(context.getString(notifyConfig.title))
                .setContentText("Connected")
                .setSmallIcon(notifyConfig.smallIcon)
                .setOngoing(true)
                .setContentIntent(tap)
                .build();
    }
}
