/*
 * Tests the server-list sync against Host's local HTTP server, which serves a two-entry list. Each
 * test registers on the default EventBus, so onSync opens a one-shot latch when an EventSync
 * arrives. Awaiting that latch is the sign that a sync finished.
 */
package com.valtavo.trackman.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valtavo.trackman.Host;
import com.valtavo.trackman.data.Saver;
import com.valtavo.trackman.event.EventSync;
import com.valtavo.trackman.util.FileUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServerDataTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String list = Host.list(1194, "us", "de");
    private final CountDownLatch synced = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        Host.prepare(app);
        Host.serve(list);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering keeps this instance from receiving events posted during later tests.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onSync(EventSync event) {
        synced.countDown();
    }

    @Test
    public void syncFetchesWithTheKeyHashCachesAndPostsOncePerFiveMinutes() throws Exception {
        Saver.write(app, "current_country", "de");
        ServerData.syncData(app);
        assertTrue(synced.await(10, TimeUnit.SECONDS));
        // The expected key is computed separately with java.util.Base64, whose default encoder
        // adds no line breaks, matching NO_WRAP.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(Host.SIGNATURE.toByteArray());
        assertEquals("key=" + URLEncoder.encode(Base64.getEncoder().encodeToString(sha1), "UTF-8"), Host.queries.get(0));
        assertEquals(list, FileUtils.read(app, "a"));
        assertEquals("de", ServerData.getCountry(app).getCountryShort());

        // A second sync straight after the first must not reach the server; the 300 ms wait gives
        // a stray request time to appear in queries.
        ServerData.syncData(app);
        Thread.sleep(300);
        assertEquals(1, Host.queries.size());
    }

    @Test
    public void anEmptyAnswerKeepsTheCache() throws Exception {
        Host.serve(null);
        // The cache is written after serve(null); the test expects a manual sync to query anyway
        // and leave that cache untouched.
        FileUtils.save(app, "a", list);
        ServerData.manualSyncData(app);
        assertTrue(synced.await(10, TimeUnit.SECONDS));
        assertEquals(1, Host.queries.size());
        assertEquals(list, FileUtils.read(app, "a"));
    }

    @Test
    public void anErrorAnswerKeepsTheCache() throws Exception {
        Host.serve("Internal Server Error");
        Host.status = 500;
        FileUtils.save(app, "a", list);
        ServerData.manualSyncData(app);
        assertTrue(synced.await(10, TimeUnit.SECONDS));
        assertEquals(list, FileUtils.read(app, "a"));
    }

    @Test
    public void getCountryFallsBackToTheFirstEntryAndIsNullWithoutCache() {
        // Nothing is cached yet, so no list exists.
        assertNull(ServerData.getCountry(app));
        FileUtils.save(app, "a", list);
        // "jp" is not in the list, so the lookup is expected to fall back to the first entry,
        // "us".
        Saver.write(app, "current_country", "jp");
        assertEquals("us", ServerData.getCountry(app).getCountryShort());
    }
}
