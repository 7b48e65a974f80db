package com.valtavo.trackman;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What a phone gives the app (a signed package, a network) and, for the tests, the API server.
 */
public class Host {
    /**
     * The package's only signature. Tests derive the expected key hash from it.
     */
    public static final Signature SIGNATURE = new Signature("308201a2a003020102");
    /** The query of each request the test API server has had. */
    public static final List<String> queries = new CopyOnWriteArrayList<>();
    /** The HTTP status of the test API server's answers; serve sets it back to 200. */
    public static volatile int status;
    private static volatile String body;
    private static HttpServer api;

    /**
     * Must run before the app reads its signature or checks the network. The package gets this one
     * signature and a connected Wi-Fi network.
     */
    public static void prepare(Context context) throws Exception {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[]{SIGNATURE};
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Has the test API server answer with this body from now on (null: an empty one), and points
     * the app at it the first time, before ServerData reads the setting.
     */
    public static void serve(String list) throws IOException {
        body = list;
        status = 200;
        queries.clear();
        if (api == null) {
            // Port 0 takes any free port. The server is created once and reused by later tests in
            // the same JVM.
            api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            api.createContext("/api/vpn/server", exchange -> {
                queries.add(exchange.getRequestURI().getRawQuery());
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                // Length -1 tells HttpServer there is no body; 0 would mean a chunked body of
                // unknown length.
                exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            api.start();
            System.setProperty("trackman.api", "http://127.0.0.1:" + api.getAddress().getPort() + "/");
        }
    }

    /** A server list whose profiles all name 127.0.0.1:port. */
    public static String list(int port, String... codes) {
        StringBuilder json = new StringBuilder("[");
        for (String code : codes) {
            json.append(json.length() > 1 ? "," : "").append("{\"countryShort\":\"").append(code)
                    .append("\",\"configDatas\":[\"client\\nremote 127.0.0.1 ").append(port).append("\\n\"]}");
        }
        return json.append("]").toString();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms make the ten seconds. The main looper is idled each round so that
        // posted work runs.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold.
        assertTrue(condition.getAsBoolean());
    }
}
