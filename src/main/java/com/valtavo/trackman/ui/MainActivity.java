/*
 * Main screen that connects and disconnects the VPN for the server resolved from the cached list.
 * It mirrors the VPN state in the connect button, status bar color, labels and a running clock.
 * ConnectEvent and EventSync arrive over the EventBus, which is registered only between onResume
 * and onPause, and onResume replays the current VPN state to cover events missed while paused. A
 * tap with no cached data starts a manual sync, and the tap is repeated once EventSync arrives. A
 * granted VPN permission flags the next onResume to start the tunnel.
 */
package com.valtavo.trackman.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jaeger.library.StatusBarUtil;
import com.quick.vpn2.R;
import com.valtavo.trackman.App;
import com.valtavo.trackman.Constant;
import com.valtavo.trackman.event.EventSync;
import com.valtavo.trackman.feature.ServerData;
import com.valtavo.trackman.model.Country;
import com.valtavo.trackman.ui.base.BaseActivity;
import com.valtavo.trackman.ui.custom.ClockView;
import com.valtavo.trackman.ui.dialog.RateDialog;
import com.valtavo.vpnlib.ConnectEvent;
import com.valtavo.trackman.data.Saver;
import com.valtavo.vpnlib.VpnManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {
    @BindView(R.id.menu)
    ImageView menu;
    @BindView(R.id.ivConnect)
    ImageView ivConnect;
    @BindView(R.id.synching)
    TextView syncDataStatus;
    @BindView(R.id.tvYouAre)
    TextView tvYouAre;
    @BindView(R.id.tvAppName)
    TextView tvAppName;
    @BindView(R.id.tvCount)
    ClockView tvCount;
    @BindView(R.id.privacy)
    TextView privacy;
    @BindView(R.id.choose_us)
    ImageView choose_usa;
    @BindView(R.id.choose_uk)
    ImageView choose_uk;
    @BindView(R.id.choose_japan)
    ImageView choose_japan;
    @BindView(R.id.choose_germany)
    ImageView choose_germany;
    @BindView(R.id.choose_current)
    ImageView choose_current;

    /**
     * Resolved server, re-read from the cache in onResume, HideCountryChooser and the EventSync
     * handler. Null sends a connect tap down the manual-sync path.
     */
    Country country;
    /**
     * Last known tunnel state. A tap uses it to choose between the disconnect dialog and startVpn.
     */
    boolean isConnected = false;
    /**
     * Whether VPN permission is granted, refreshed on every resume. False makes a tap open the
     * permission request.
     */
    boolean isAccept = true;
    /**
     * Set when the permission result arrives and cleared by the next onResume, which then starts
     * the VPN without another tap.
     */
    boolean isGetResult = false;
    /**
     * True while a manual sync started from a tap is outstanding. It blocks a second sync and
     * makes the EventSync handler repeat the tap.
     */
    boolean isTrySyncData = false;
    /**
     * Label shown upper-cased in tvAppName. Only the picker buttons change it.
     */
    String currentLocationName = "United States";
    private FirebaseAnalytics mFirebaseAnalytics;
    private PublisherInterstitialAd mPublisherInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading begins here. ShowInterstitialAd shows the ad only if loading has finished by the
        // time a connection succeeds.
        LoadInterstitialAd();
        Log.v("TEX","CREATE");
        // Falls back to now when no VPN start time has been stored yet.
        tvCount.setTimeStart(Saver.readLong(getApplicationContext(), "timeStartVpn", System.currentTimeMillis()));
        StatusBarUtil.setColor(this, getResources().getColor(R.color.red_dark_color));

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("open", "app");
        mFirebaseAnalytics.logEvent("vpn_event", bundle);

        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://vpn-api.example"));
                startActivity(intent);
            }
        });

        InitCountryButton();
    }

    /**
     * Applies the connected or disconnected look. It is called for each ConnectEvent and directly
     * after a confirmed disconnect.
     */
    private void connectChange(boolean connect) {
        isConnected = connect;
        // The picker stays locked while connected, so the server cannot change mid-session.
        choose_current.setClickable(!isConnected);
        ivConnect.clearAnimation();
        if (isConnected) {
            Bundle bundle = new Bundle();
            bundle.putString("connected", country.getCountryShort());
            mFirebaseAnalytics.logEvent("vpn_event", bundle);
            ShowInterstitialAd();
            tvYouAre.setVisibility(View.VISIBLE);
            tvAppName.setVisibility(View.VISIBLE);
            tvCount.setVisibility(View.VISIBLE);
            // Re-reads the start time that onMessageEvent stores just before calling this on a
            // fresh connect, so the clock counts from that moment. Replayed events reuse the
            // stored value.
            tvCount.setTimeStart(Saver.readLong(getApplicationContext(), "timeStartVpn", System.currentTimeMillis()));
            ivConnect.setBackgroundResource(R.drawable.btn_disconnect);
            ivConnect.setClickable(true);
            StatusBarUtil.setColor(this, getResources().getColor(R.color.green_dark_color));
        } else {
            choose_current.setClickable(true);

            tvYouAre.setVisibility(View.INVISIBLE);
            tvAppName.setVisibility(View.INVISIBLE);
            tvCount.setVisibility(View.INVISIBLE);
            ivConnect.setBackgroundResource(R.drawable.btn_connect);
            ivConnect.setClickable(true);
            StatusBarUtil.setColor(this, getResources().getColor(R.color.red_dark_color));
        }
    }

    /**
     * Shows the in-progress state and disables the button and the picker until a ConnectEvent
     * reaches connectChange.
     */
    private void setConnecting() {
        choose_current.setClickable(false);
        ivConnect.setBackgroundResource(R.drawable.btn_connecting);
        // The cast requires btn_connecting to be a frame animation. start runs its frames on the
        // button background.
        AnimationDrawable drawable = (AnimationDrawable) ivConnect.getBackground();
        drawable.start();
        ivConnect.setClickable(false);
        tvYouAre.setVisibility(View.INVISIBLE);
        tvAppName.setVisibility(View.INVISIBLE);
        tvCount.setVisibility(View.INVISIBLE);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.blue_dark_color));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every resume. ShowInterstitialAd sets it just before the ad takes the screen,
        // and onPause then skips only its log line.
        ignorePause=false;
        Log.v("TEX","RESUME");
        // Paired with unregister in onPause. EventBus throws if the same subscriber is registered
        // twice.
        EventBus.getDefault().register(this);
        VpnManager.getInstance(Constant.notifyConfig).onResume(this);
        isAccept = VpnManager.getInstance(Constant.notifyConfig).checkVpnAvailable(this);

        tvCount.setTimeStart(Saver.readLong(getApplicationContext(), "timeStartVpn", System.currentTimeMillis()));
        country = ServerData.getCountry(getApplicationContext());
        ivConnect.setClickable(true);
        HideCountryChooser();
        // With no server list nothing is restored, and the next tap starts a manual sync.
        if (country == null)
            return;
        // onActivityResult runs before onResume, so a permission that was just granted starts the
        // VPN here.
        if (isGetResult) {
            isGetResult = false;
            startVpn();
        } else if (isAccept) {
            // Replays the current tunnel state with onResume set. This updates the screen without
            // storing a new start time or showing the rate dialog.
            onMessageEvent(new ConnectEvent(VpnManager.getInstance(Constant.notifyConfig).isConnected(), true));
        }
    }
    private boolean ignorePause=false;
    @Override
    protected void onPause() {
        super.onPause();
        if(!ignorePause) {
            Log.v("TEX", "PAUSE");
        }
        EventBus.getDefault().unregister(this);
        VpnManager.getInstance(Constant.notifyConfig).onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Throttled sync on each start. onResume reads the cache either way, and a sync that
        // finishes later arrives as EventSync.
        ServerData.syncData(getApplicationContext());
    }

    @Override
    protected int setLayoutId() {
        return R.layout.activity_main;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConnectEvent event) {
        // Only a live connect records a new start time. The replay keeps the session's original
        // one.
        if (event.isConnect && !event.onResume) {
            Saver.write(getApplicationContext(), "timeStartVpn", System.currentTimeMillis());
        }
        connectChange(event.isConnect);
        if (!event.isConnect) {
            // A live disconnect offers the rate dialog. A replayed disconnected state does not.
            if (event.onResume) return;
            RateDialog.show(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventSync event) {
        country = ServerData.getCountry(getApplicationContext());
        Log.v("TEX","Event sync: "+ (country == null ? null : country.getCountryShort()));
        if (isTrySyncData) {
            Log.v("TEX","Sync "+(country==null));
            syncDataStatus.setVisibility(View.INVISIBLE);
            // Cleared before the tap is repeated, so if the list is still empty the repeated tap
            // can start another manual sync.
            isTrySyncData = false;
            onBtConnectClicked();
        }
    }

    @OnClick({R.id.ivConnect})
    public void onBtConnectClicked() {
        // Closes the picker and re-reads country from the cache before the checks below.
        HideCountryChooser();
        if (!isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Network Error!")
                    .setMessage("Please check your internet connection.")
                    .setNegativeButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                }
                            });
            builder.create().show();
        } else if (!isAccept) {
            // The result comes back through onActivityResult, which sets isGetResult for the next
            // onResume.
            VpnManager.getInstance(Constant.notifyConfig).startRequestActivity(this);
        } else if (country == null) {
            // A tap while a manual sync is pending does nothing.
            if (!isTrySyncData) {
                Log.d("EX", "Try sync");
                isTrySyncData = true;
                syncDataStatus.setVisibility(View.VISIBLE);
                ServerData.manualSyncData(getApplicationContext());
            }
        } else if (isConnected) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Disconnect VPN")
                    .setMessage("Are you sure you want to disconnect?")
                    .setPositiveButton("YES",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.d("EX", "onBtConnectClicked: disconnect");
                                    VpnManager.getInstance(Constant.notifyConfig).stopVpn(getApplicationContext());
                                    // The screen switches to disconnected right away, without
                                    // going through onMessageEvent, so this path shows no rate
                                    // dialog.
                                    isConnected = false;
                                    connectChange(isConnected);
                                }
                            })
                    .setNegativeButton("NO",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                    dialog.cancel();
                                }
                            });
            builder.create().show();
        } else {
            startVpn();
        }
    }

    /**
     * Passes only the first config string of the resolved server to VpnManager. The button stays
     * in the connecting state until a ConnectEvent arrives.
     */
    private void startVpn() {
        if (country == null)
            return;
        setConnecting();
        Log.d("EX", "onBtConnectClicked: connect");
        VpnManager.getInstance(Constant.notifyConfig).startVpn(this, country.getConfigDatas());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, including a refused request, leaves isAccept as the last resume set
        // it, so the next tap asks again.
        if (resultCode == RESULT_OK && requestCode == 70) {
            isAccept = true;
            isGetResult = true;
            Log.d("EX", "Permission granted");
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        // A missing ConnectivityManager counts as no network.
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * One listener serves all five picker views and branches on the clicked view's id.
     * choose_current opens the picker, and each flag saves its code and closes it.
     */
    private void InitCountryButton() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("TEX", "Choose COUNTRY " + getResources().getResourceEntryName(view.getId()));
                switch (view.getId()) {
                    case R.id.choose_current:
                        choose_current.setImageResource(R.drawable.choose);
                        choose_germany.setVisibility(View.VISIBLE);
                        choose_japan.setVisibility(View.VISIBLE);
                        choose_uk.setVisibility(View.VISIBLE);
                        choose_usa.setVisibility(View.VISIBLE);
                        break;
                    case R.id.choose_germany:
                        currentLocationName = "Germany";
                        Saver.write(getApplicationContext(), "current_country", "de");
                        HideCountryChooser();
                        break;
                    case R.id.choose_japan:
                        currentLocationName = "Japan";
                        // Saved codes are what getCountry later matches. Tapping Japan stores jp,
                        // and HideCountryChooser then resolves the server whose code is jp, or the
                        // first server if none has it.
                        Saver.write(getApplicationContext(), "current_country", "jp");
                        HideCountryChooser();
                        break;
                    case R.id.choose_uk:
                        currentLocationName = "United Kingdom";
                        Saver.write(getApplicationContext(), "current_country", "uk");
                        HideCountryChooser();
                        break;
                    case R.id.choose_us:
                        currentLocationName = "United States";
                        Saver.write(getApplicationContext(), "current_country", "us");
                        HideCountryChooser();
                        break;
                    default:
                        break;
                }
            }
        };

        choose_current.setOnClickListener(onClickListener);
        choose_germany.setOnClickListener(onClickListener);
        choose_japan.setOnClickListener(onClickListener);
        choose_uk.setOnClickListener(onClickListener);
        choose_usa.setOnClickListener(onClickListener);
    }

    /**
     * Besides hiding the four flags, it re-reads country, sets the current-server image and writes
     * the label.
     */
    private void HideCountryChooser() {
        country = ServerData.getCountry(getApplicationContext());
        if (country != null) {
            // The image follows the resolved server, not the picked label, so a fallback to the
            // first server shows that server's flag. Codes other than these four leave the image
            // unchanged.
            switch (country.getCountryShort()) {
                case "de":
                    choose_current.setImageResource(R.drawable.germany);
                    break;

                case "jp":
                    choose_current.setImageResource(R.drawable.japan);
                    break;

                case "uk":
                    choose_current.setImageResource(R.drawable.uk);
                    break;

                case "us":
                    choose_current.setImageResource(R.drawable.usa);
                    break;
            }
        }
        choose_germany.setVisibility(View.INVISIBLE);
        choose_japan.setVisibility(View.INVISIBLE);
        choose_uk.setVisibility(View.INVISIBLE);
        choose_usa.setVisibility(View.INVISIBLE);
        tvAppName.setText(currentLocationName.toUpperCase());
    }


    /**
     * Shows a loaded ad. Otherwise it starts a load, unless one is already running, so a later
     * connect can show the ad.
     */
    public void ShowInterstitialAd() {
        if (mPublisherInterstitialAd != null) {
            if (mPublisherInterstitialAd.isLoaded()) {
                ignorePause=true;
                mPublisherInterstitialAd.show();
            } else {
                if (!mPublisherInterstitialAd.isLoading())
                    LoadInterstitialAd();
            }
        } else
            LoadInterstitialAd();
    }

    /**
     * Replaces any previous ad object with a new one and starts loading it.
     */
    void LoadInterstitialAd() {
        mPublisherInterstitialAd = new PublisherInterstitialAd(this);
        mPublisherInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        mPublisherInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Closing an ad loads the next one, so a fresh ad can be ready for the next
                // connect.
                LoadInterstitialAd();
            }
        });

        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        mPublisherInterstitialAd.loadAd(adRequest);
    }


}
