/*
 * Runs AdManager against a fresh AdServer on the configured port in each test, using a Robolectric
 * activity whose files folder holds the ad cache. Tests act through a Handler that records each
 * callback as a short name, then wait with waitFor, which pumps the main looper until a condition
 * holds or fails after ten seconds. Shown pages are read back from the activity's content view as
 * AdViewHelper adds them. restartServer swaps in a server built from other data. Configuration is
 * one shared instance, so a test that changes its settings must restore them.
 */
package io.presage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.presage.helper.AdViewHelper;
import io.presage.sdk.Configuration;
import io.presage.util.EventTracker;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * Server data for tests that need no ads on offer.
     */
    private static final String NO_CAMPAIGNS = "{\"campaigns\": []}";
    /**
     * Taken from the configured server_url, so the library's requests reach the server that setUp
     * starts.
     */
    private final int port = URI.create(Configuration.getInstance().getRequester().getEndpoint("")).getPort();
    private AdServer server;
    private Activity activity;
    private File cacheRoot;
    /**
     * JUnit makes a new test instance for each test, so calls starts empty every time.
     */
    private final Handler handler = new Handler();

    /**
     * Records every callback, in the order the app sees them.
     */
    static class Handler implements IADHandler, IEulaHandler {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        public void onAdAvailable() { calls.add("available"); }
        public void onAdNotAvailable() { calls.add("notAvailable"); }
        public void onAdLoaded() { calls.add("loaded"); }
        public void onAdDisplayed() { calls.add("displayed"); }
        public void onAdClosed() { calls.add("closed"); }
        public void onAdError(int error) { calls.add("error" + error); }
        public void onEulaFound() { calls.add("eulaFound"); }
        public void onEulaNotFound() { calls.add("eulaNotFound"); }
        public void onEulaClosed() { calls.add("eulaClosed"); }
    }

    @Before
    public void setUp() throws Exception {
        server = new AdServer(port);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same root AdCache uses, so tests can check the downloaded files.
        cacheRoot = new File(activity.getFilesDir(), "ad_cache");
    }

    @After
    public void tearDown() {
        // Frees the port for the next test's server.
        server.stop();
    }

    private AdManager newAdManager() {
        return new AdManager(activity, new AdViewHelper(activity));
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at the most.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // 10_000_000_000 ns is ten seconds; nanoTime measures only elapsed time, so clock changes
        // do not affect it.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.call()) {
            // The message lists the callbacks seen so far, to show where the flow stopped.
            assertTrue("timed out; callbacks: " + handler.calls, System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void waitForCall(final String call) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return handler.calls.contains(call);
            }
        });
    }

    /**
     * Loads and waits until the load is tracked, which AdManager does after indexing the cache.
     */
    private void load(final AdManager adManager, int ads) throws Exception {
        adManager.loadAds(ads, handler);
        waitForCall("loaded");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Two events are AD_SYNC and then LOAD, the order
                // getEventTrackerReadsBackTheTrackedEvents checks.
                return adManager.getEventTracker().getEvents().size() == 2;
            }
        });
    }

    private ViewGroup shownView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    private String shownUrl() {
        return shadowOf((WebView) shownView().getChildAt(0)).getLastLoadedUrl();
    }

    private void restartServer(String data) throws Exception {
        // Stopped first because the new server binds the same port.
        server.stop();
        server = new AdServer(port, data);
    }

    @Test
    public void loadAdsCachesTheCampaignsAndTheNextSyncSendsThemAsCached() throws Exception {
        load(newAdManager(), 2);
        assertTrue(new File(cacheRoot, "c1/index.html").isFile());
        assertTrue(new File(cacheRoot, "c2/banner.svg").isFile());

        handler.calls.clear();
        newAdManager().loadAdsDefault(handler);
        // With both campaigns already cached, a default load expects nothing new to be available.
        waitForCall("notAvailable");

        handler.calls.clear();
        newAdManager().loadAds(0, handler);
        shadowOf(Looper.getMainLooper()).idle();
        // A count of 0 gets no callback at all, even after the looper has run.
        assertEquals(0, handler.calls.size());
    }

    @Test
    public void loadAdsIsClampedToTheMaximumAndLimitedByTheLoadQuota() throws Exception {
        AdManager adManager = newAdManager();
        load(adManager, 8);
        assertTrue(new File(cacheRoot, "c3/index.html").isFile());
        // c3 exists but c4 does not, which shows the request for 8 was cut to the configured
        // maximum.
        assertFalse(new File(cacheRoot, "c4").exists());

        adManager.loadAds(1, handler);
        adManager.loadAds(1, handler);
        handler.calls.clear();
        adManager.loadAds(1, handler);
        // Loads at 8, 1 and 1 pass; the fourth within the window is refused at once with error 3,
        // with no wait.
        assertEquals("[error3]", handler.calls.toString());
    }

    @Test
    public void loadAdsReportsAFailedSync() throws Exception {
        server.stop();
        // With no server, the sync fails and loadAds reports error 0.
        newAdManager().loadAds(1, handler);
        waitForCall("error0");
    }

    @Test
    public void aDisabledLibraryAnswersNotAvailable() throws Exception {
        // Reflection reaches the private settings of the shared instance. The getters read them on
        // each call, so the change takes effect at once. The finally block restores it for later
        // tests.
        Field field = Configuration.class.getDeclaredField("settings");
        field.setAccessible(true);
        Properties settings = (Properties) field.get(Configuration.getInstance());
        settings.setProperty("enabled", "false");
        try {
            AdManager adManager = newAdManager();
            adManager.loadAds(1, handler);
            adManager.showAd(handler);
            assertFalse(adManager.canShow());
            // Both answers come synchronously, and canShow adds no callback.
            assertEquals("[notAvailable, notAvailable]", handler.calls.toString());
        } finally {
            settings.setProperty("enabled", "true");
        }
    }

    @Test
    public void canShowOnceTheAdsAreCachedAndConnected() throws Exception {
        AdManager adManager = newAdManager();
        // A manager that has not loaded cannot show.
        assertFalse(newAdManager().canShow());
        load(adManager, 2);
        assertTrue(adManager.canShow());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkHelper.isConnected gives false, so canShow turns false
        // even with ads cached.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(adManager.canShow());
    }

    @Test
    public void showAdShowsTheLocalCopyOfTheAdUntilTheUserClosesIt() throws Exception {
        AdManager adManager = newAdManager();
        load(adManager, 2);
        handler.calls.clear();
        // The fresh sync of the load is reused: the server isn't asked again.
        server.stop();

        adManager.showAd(handler);
        waitForCall("displayed");
        // The page is the cached file under cacheRoot, loaded as a file URL.
        assertEquals("file://" + new File(cacheRoot, "c1/index.html").getPath(), shownUrl());

        // Child 1 is the close button.
        shownView().getChildAt(1).performClick();
        waitForCall("closed");
        assertEquals("[available, displayed, closed]", handler.calls.toString());

        // A new sync offers the cached ads with nothing left to cache.
        server = new AdServer(port);
        handler.calls.clear();
        newAdManager().showAd(handler);
        waitForCall("displayed");
        // No closed here, because this page is left open.
        assertEquals("[available, displayed]", handler.calls.toString());
    }

    @Test
    public void showAdWithoutAdsIsNotAvailableAndLimitedByTheShowQuota() throws Exception {
        restartServer(NO_CAMPAIGNS);
        AdManager adManager = newAdManager();
        adManager.showAd(handler);
        waitForCall("notAvailable");
        adManager.showAd(handler);
        handler.calls.clear();
        adManager.showAd(handler);
        // The first two shows count against the quota, so the third is refused at once with error
        // 3.
        assertEquals("[error3]", handler.calls.toString());
    }

    @Test
    public void serveInterstitialShowsTheServedAd() throws Exception {
        newAdManager().serveInterstitial(handler);
        waitForCall("displayed");
        // A served interstitial loads from the server's files URL, not from the cache.
        assertEquals("http://localhost:" + port + "/files/c1/index.html", shownUrl());

        restartServer(NO_CAMPAIGNS);
        handler.calls.clear();
        newAdManager().serveInterstitial(handler);
        waitForCall("notAvailable");
    }

    @Test
    public void loadEulaShowsTheEulaUntilClosed() throws Exception {
        newAdManager().loadEula(handler);
        waitForCall("eulaFound");
        assertEquals("http://localhost:" + port + "/eula.html", shownUrl());
        shownView().getChildAt(1).performClick();
        waitForCall("eulaClosed");

        server.stop();
        newAdManager().loadEula(handler);
        // With the server stopped, loadEula answers eulaNotFound rather than an error.
        waitForCall("eulaNotFound");
    }

    @Test
    public void reportLaunchPostsTheSessionPayload() throws Exception {
        newAdManager().reportLaunch();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.getLaunches().size() == 1;
            }
        });
        JSONObject launch = server.getLaunches().get(0);
        // Session ids belong to the shared Configuration's session, so a freshly built payload
        // carries the same id as the posted one.
        JSONObject payload = Configuration.getInstance().getRequester().getSession().getPayload();
        assertEquals(payload.getString("session_id"), launch.getString("session_id"));
        assertEquals("example-app", launch.getString("account"));
        // The launch is sent with an empty content object.
        assertEquals(0, launch.getJSONObject("content").length());
    }

    @Test
    public void getEventTrackerReadsBackTheTrackedEvents() throws Exception {
        AdManager adManager = newAdManager();
        load(adManager, 2);
        adManager.canShow();
        List<EventTracker.Event> events = adManager.getEventTracker().getEvents();
        // canShow adds a third event, CAN_SHOW, carrying its true answer.
        assertEquals(3, events.size());
        assertEquals(EventTracker.EventType.AD_SYNC, events.get(0).type);
        assertEquals(EventTracker.EventType.LOAD, events.get(1).type);
        assertEquals(EventTracker.EventType.CAN_SHOW, events.get(2).type);
        assertTrue(events.get(2).canShow);
    }
}
