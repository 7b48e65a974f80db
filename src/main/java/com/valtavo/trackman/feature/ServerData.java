/*
 * Fetches the VPN server list over HTTP, caches the raw body in a local file and parses that cache
 * into Country objects. Both sync methods run the fetch on a new thread, save a non-empty body
 * under the same file name, then post EventSync so subscribers re-read the list. getListCountry
 * and getCountry read only the cache, on the caller's thread. syncData is throttled through the
 * timeSync preference, while manualSyncData always fetches.
 */
package com.valtavo.trackman.feature;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.valtavo.trackman.data.Saver;
import com.valtavo.trackman.event.EventSync;
import com.valtavo.trackman.model.Country;
import com.valtavo.trackman.util.FileUtils;
import com.valtavo.trackman.util.KeyHash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

public class ServerData {
    /**
     * A trackman.api system property replaces the built-in base address. The sync methods append
     * the KeyHash value after key=.
     */
    private static final String BASE_URL = System.getProperty("trackman.api", "https://vpn-api.example/");
    private static final String URL_DATA = BASE_URL + "api/vpn/server?key=";

    /**
     * synchronized covers only the throttle check and the thread start. The fetch itself runs
     * outside the lock, so it can overlap with a manual sync.
     */
    public synchronized static void syncData(Context context) {
        long lastTimeSync = Saver.readLong(context, "timeSync", 0);
        // Skips when the last sync started less than five minutes ago. With timeSync at 1,000,000
        // and now at 1,200,000, 1,000,000 + 300,000 is later than now, so nothing is fetched.
        if ((lastTimeSync + 5 * 60000) > System.currentTimeMillis())
            return;
        // The timestamp is stored before the fetch, so a failed fetch still holds off the next
        // automatic sync for the full five minutes.
        Saver.write(context, "timeSync", System.currentTimeMillis());
        new Thread(() -> {
            try {
                String response = get(URL_DATA + KeyHash.GetKeyHashEscapeUrl(context));
                // A null body (error status) or an empty one leaves the previous cache in place.
                if (response != null && !response.isEmpty()) {
                    FileUtils.save(context, "a", response);
                }
                // Posted even when nothing was saved, but not when the fetch threw, since the
                // catch skips it.
                EventBus.getDefault().post(new EventSync());
                Log.d("EX", "syncData: complete");
            } catch (Exception e) {
                Log.v("EX",e.getMessage());
            }

        }).start();
    }

    /**
     * Same fetch, without the throttle check and without updating timeSync.
     */
    public synchronized static void manualSyncData(Context context) {
        new Thread(() -> {
            try {
                String response = get(URL_DATA + KeyHash.GetKeyHashEscapeUrl(context));
                if (response != null && !response.isEmpty()) {
                    FileUtils.save(context, "a", response);
                }
                EventBus.getDefault().post(new EventSync());
                Log.d("EX", "manual syncData: complete");
            } catch (Exception e) {
                Log.v("EX",e.getMessage());
            }

        }).start();
    }

    private static String post(String url, String json) throws IOException {
        MediaType JSON = MediaType.get("application/json; charset=utf-8");

        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }

    /**
     * A fresh client per call, with 30 second connect, write and read limits. An error status gives
     * null, so its body never reaches the cache.
     */
    private static String get(String url) throws IOException {
        OkHttpClient client =
                new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS).build();
        Request request = new Request.Builder()
                .url(url)
                .build();
        // try-with-resources closes the response once the body has been read into a string.
        try (Response response = client.newCall(request).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        }
    }

    /**
     * Parses the cached server list, or returns null if there is none.
     */
    public static List<Country> getListCountry(Context context) {
        String json = FileUtils.read(context, "a");
        if (json == null || json.isEmpty())
            return null;
        try {
            // Each array element is read as text with getString and mapped by Gson onto a new
            // Country.
            JSONArray array = new JSONArray(json);
            List<Country> countries = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                countries.add(new Gson().fromJson(array.getString(i), Country.class));
            }
            Log.d("EX", "getListCountry: sync data success");
            return countries;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Country getCountry(Context context) {
        List<Country> countries = getListCountry(context);
        if (countries == null || countries.isEmpty())
            return null;
        // Defaults to us when no country has been picked. The saved codes are lowercase, which
        // matches getCountryShort.
        String currentShortName = Saver.readString(context, "current_country", "us");
        Log.v("TEX", "Get Country " + currentShortName);
        for (Country country : countries) {
            if (country.getCountryShort().toLowerCase().equals(currentShortName)) {
                return country;
            }
        }
        // When no code matches, falls back to the first server in the list.
        return countries.get(0);
    }
}
