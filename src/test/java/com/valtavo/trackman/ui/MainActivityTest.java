/*
 * Drives MainActivity under Robolectric against Host's local API server and a local ServerSocket
 * used as the VPN endpoint. The served list points both profiles at that socket's port, so
 * VpnManager's TCP connection to it counts as connected, and closing an accepted socket ends the
 * connection. Each test builds the activity through start, with or without a cached list. tearDown
 * destroys the activity, stops the VPN, waits until the singleton reports disconnected and closes
 * the endpoint, so no connection carries into the next test.
 */
package com.valtavo.trackman.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.quick.vpn2.R;
import com.valtavo.trackman.App;
import com.valtavo.trackman.Host;
import com.valtavo.trackman.data.Saver;
import com.valtavo.trackman.util.FileUtils;
import com.valtavo.vpnlib.VpnManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private App app;
    private ServerSocket endpoint;
    private String list;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        Host.prepare(app);
        // Port 0 takes a free port, and the backlog of 50 lets the VPN's connect complete before
        // any accept.
        endpoint = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        list = Host.list(endpoint.getLocalPort(), "us", "de");
        Host.serve(list);
        // A null prepare result means VPN permission is already granted, which most tests need.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // getInstance(null) returns the singleton already made; the argument is used only when
        // none exists yet.
        VpnManager.getInstance(null).stopVpn(app);
        // stopVpn only closes the socket, and the background thread clears the connected flag
        // later, hence the wait.
        Host.waitFor(() -> !VpnManager.getInstance(null).isConnected());
        endpoint.close();
    }

    private void start(boolean cached) {
        if (cached) {
            // Saving before setup means the list is present when the activity starts; without it
            // the list must come from a sync.
            FileUtils.save(app, "a", list);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void click(View view) {
        view.performClick();
        // Idling the main looper runs what the click posted, such as a dialog, before the test
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog(String title) {
        // Only the most recent dialog is checked, so call this right after the click that should
        // open it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    private void connect() throws Exception {
        click(activity.ivConnect);
        waitConnected();
    }

    private void waitConnected() throws Exception {
        // The elapsed-time clock becoming visible is these tests' sign of the connected state.
        Host.waitFor(() -> activity.tvCount.getVisibility() == View.VISIBLE);
    }

    private void assertDisconnected() {
        assertEquals(View.INVISIBLE, activity.tvCount.getVisibility());
        // Red is the disconnected status bar; the tests below expect blue while connecting and
        // green once connected.
        assertEquals(color(R.color.red_dark_color), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void startsOnTheMainScreenAndSyncs() throws Exception {
        start(false);
        assertSame(app, App.getInstance());
        assertNotNull(activity.ivConnect);
        assertNotNull(activity.choose_current);
        assertNotNull(activity.tvCount);
        assertEquals(color(R.color.red_dark_color), activity.getWindow().getStatusBarColor());
        // The test expects the activity's country to be set once the first sync's list arrives,
        // after exactly one request.
        Host.waitFor(() -> activity.country != null);
        assertEquals(1, Host.queries.size());
    }

    @Test
    public void choosingGermanySavesItAndShowsItsFlag() {
        start(true);
        // Tapping the current flag shows both choices. Picking Germany is expected to save "de",
        // show its name in upper case, hide that choice and swap the current flag.
        activity.choose_current.performClick();
        assertEquals(View.VISIBLE, activity.choose_germany.getVisibility());
        assertEquals(View.VISIBLE, activity.choose_usa.getVisibility());
        activity.choose_germany.performClick();
        assertEquals("de", Saver.readString(app, "current_country", null));
        assertEquals("GERMANY", activity.tvAppName.getText().toString());
        assertEquals(View.INVISIBLE, activity.choose_germany.getVisibility());
        assertEquals(R.drawable.germany, shadowOf(activity.choose_current.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void privacyOpensThePage() {
        start(true);
        activity.privacy.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://vpn-api.example", intent.getDataString());
    }

    @Test
    public void clockCountsFromTheSavedStart() throws Exception {
        start(true);
        // 3661000 ms is 1 h 1 min 1 s; the test expects the pause and resume to pick up this saved
        // start.
        Saver.write(app, "timeStartVpn", System.currentTimeMillis() - 3661000);
        controller.pause().resume();
        assertEquals("01:01:01", activity.tvCount.getText().toString());
        // The real sleep moves the wall clock that ClockView reads on by a second; idleFor then
        // runs the tick posted a second after the last one.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("01:01:02", activity.tvCount.getText().toString());
    }

    @Test
    public void withoutNetworkTheErrorDialogLeadsToWifiSettings() {
        start(true);
        // With no active network, the click is expected to open the error dialog instead of
        // connecting.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(activity.ivConnect);
        click(dialog("Network Error!").getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutPermissionTheRequestIsMadeAndTheVpnStartsOnceGranted() throws Exception {
        // A non-null prepare result means permission is missing, so the click is expected to start
        // the system request with code 70.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        start(true);
        click(activity.ivConnect);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(70, request.requestCode);
        // Clearing the prepare result before delivering RESULT_OK makes the permission count as
        // granted; the pause and resume around it match the activity being covered by the request
        // screen.
        ShadowVpnService.setPrepareResult(null);
        controller.pause();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        controller.resume();
        waitConnected();
    }

    @Test
    public void connectShowsConnectingThenConnected() throws Exception {
        start(true);
        click(activity.ivConnect);
        assertTrue(((AnimationDrawable) activity.ivConnect.getBackground()).isRunning());
        assertEquals(color(R.color.blue_dark_color), activity.getWindow().getStatusBarColor());
        waitConnected();
        assertEquals(color(R.color.green_dark_color), activity.getWindow().getStatusBarColor());
        assertEquals(View.VISIBLE, activity.tvYouAre.getVisibility());
        assertEquals(View.VISIBLE, activity.tvAppName.getVisibility());
        assertTrue(VpnManager.getInstance(null).isConnected());
    }

    @Test
    public void disconnectAsksFirst() throws Exception {
        start(true);
        connect();
        click(activity.ivConnect);
        // The negative answer must leave the VPN up. Only the positive one disconnects. The UI
        // turns red before isConnected changes, since the socket closes on another thread, hence
        // the final wait.
        click(dialog("Disconnect VPN").getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(View.VISIBLE, activity.tvCount.getVisibility());
        assertTrue(VpnManager.getInstance(null).isConnected());
        click(activity.ivConnect);
        click(dialog("Disconnect VPN").getButton(AlertDialog.BUTTON_POSITIVE));
        assertDisconnected();
        Host.waitFor(() -> !VpnManager.getInstance(null).isConnected());
    }

    @Test
    public void aReportedDisconnectShowsTheRateDialogButAResumeDoesNot() throws Exception {
        start(true);
        connect();
        // Accepting and at once closing the pending connection ends the VPN's read loop, which is
        // posted as a ConnectEvent with onResume false while the activity is resumed.
        endpoint.accept().close();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertDisconnected();
        AlertDialog rate = dialog("Rate this app");
        click(rate.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.quick.vpn2", store.getDataString());
        // Rereading the state on resume must not open another dialog, so the latest dialog stays
        // the rate one.
        controller.pause().resume();
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutAListTheClickSyncsAndThenConnects() throws Exception {
        // A fresh sync time would hold back a sync. With no cached list, the click is still
        // expected to sync, show syncDataStatus until the list arrives, then connect.
        Saver.write(app, "timeSync", System.currentTimeMillis());
        start(false);
        click(activity.ivConnect);
        assertEquals(View.VISIBLE, activity.syncDataStatus.getVisibility());
        waitConnected();
        assertEquals(View.INVISIBLE, activity.syncDataStatus.getVisibility());
        assertEquals(1, Host.queries.size());
    }
}
