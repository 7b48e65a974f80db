/*
 * Builds a two-button AlertDialog on the given activity. RATE sends an ACTION_VIEW intent for the
 * store page of the activity's own package. LATER, having no listener, only dismisses the dialog.
 */
package com.valtavo.trackman.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Asks the user to rate the app; the rate button opens the app's store page.
 */
public class RateDialog {

    public static void show(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Rate this app")
                .setMessage("Enjoying the VPN? Please rate us on the store.")
                .setPositiveButton("RATE",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The package name is read at click time, so the link follows the
                                // package id the app is built with; startActivity throws
                                // ActivityNotFoundException when no installed app handles that
                                // scheme.
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + activity.getPackageName())));
                            }
                        })
                .setNegativeButton("LATER", null);
        builder.create().show();
    }
}
