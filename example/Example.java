/*
 * Drives one AdManager through loading, showing, an interstitial, the EULA, a launch report and
 * its event log, each step after the last, against an AdServer on the configured endpoint's port.
 * Each step prints its name and then waits in await for the callback it expects, pumping the main
 * looper where views and callbacks are posted. Shown pages are printed and closed through
 * closeShownPage. await clears the shared list on return, so each wait only sees callbacks
 * recorded since the previous one ended.
 */
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.presage.AdManager;
import io.presage.IADHandler;
import io.presage.IEulaHandler;
import io.presage.helper.AdViewHelper;
import io.presage.sdk.Configuration;
import io.presage.util.EventTracker;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's part, against the stand-in ad server: every call of AdManager once, printing each
 * callback and what was shown. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Filled by Handler, and read and cleared by await.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private Activity activity;

    /**
     * One object serves both handler interfaces, so ad and EULA callbacks land in the same list.
     */
    private class Handler implements IADHandler, IEulaHandler {
        private void call(String name) {
            System.out.println("  callback: " + name);
            calls.add(name);
        }

        public void onAdAvailable() { call("onAdAvailable"); }
        public void onAdNotAvailable() { call("onAdNotAvailable"); }
        public void onAdLoaded() { call("onAdLoaded"); }
        public void onAdDisplayed() { call("onAdDisplayed"); }
        public void onAdClosed() { call("onAdClosed"); }
        public void onAdError(int error) { call("onAdError(" + error + ")"); }
        public void onEulaFound() { call("onEulaFound"); }
        public void onEulaNotFound() { call("onEulaNotFound"); }
        public void onEulaClosed() { call("onEulaClosed"); }
    }

    /**
     * Runs the app's main looper until the callback comes, for ten seconds at the most.
     */
    private void await(String callback) throws InterruptedException {
        // 1000 rounds of a 10 ms sleep make the ten seconds; if the callback never comes, the loop
        // just ends and the run goes on without failing.
        for (int i = 0; i < 1000 && !calls.contains(callback); i++) {
            // Runs the tasks queued on the main looper, where the library posts its views and
            // callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        calls.clear();
    }

    /**
     * Prints the page shown over the activity, then closes it as the user would.
     */
    private void closeShownPage() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The last child of the content view is the frame that AdViewHelper.show added most
        // recently with addContentView.
        ViewGroup page = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        // Child 0 is the WebView and child 1 the close button, in the order AdViewHelper adds
        // them.
        System.out.println("  shown: " + shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl());
        // The click removes the frame and runs onClosed, which leads to onAdClosed or
        // onEulaClosed.
        page.getChildAt(1).performClick();
    }

    @Test
    public void run() throws Exception {
        // getEndpoint("") gives the bare server_url, so the server listens where the library sends
        // its requests.
        AdServer server = new AdServer(URI.create(Configuration.getInstance().getRequester().getEndpoint("")).getPort());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager adManager = new AdManager(activity, new AdViewHelper(activity));
        Handler handler = new Handler();

        System.out.println("loadAds(2)");
        adManager.loadAds(2, handler);
        await("onAdLoaded");
        System.out.println("canShow(): " + adManager.canShow());

        System.out.println("showAd()");
        adManager.showAd(handler);
        await("onAdDisplayed");
        closeShownPage();
        await("onAdClosed");

        System.out.println("serveInterstitial()");
        adManager.serveInterstitial(handler);
        await("onAdDisplayed");
        closeShownPage();
        await("onAdClosed");

        System.out.println("loadEula()");
        adManager.loadEula(handler);
        await("onEulaFound");
        closeShownPage();
        await("onEulaClosed");

        System.out.println("reportLaunch()");
        adManager.reportLaunch();
        // Polls the server for up to ten seconds, until it has recorded at least two launches.
        for (int i = 0; i < 1000 && server.getLaunches().size() < 2; i++) {
            Thread.sleep(10);
        }
        System.out.println("  launches the server received: " + server.getLaunches());

        System.out.println("getEventTracker()");
        for (EventTracker.Event event : adManager.getEventTracker().getEvents()) {
            // Only CAN_SHOW events carry a real answer; the rest hold false.
            System.out.println("  " + event.type + (event.type == EventTracker.EventType.CAN_SHOW ? " " + event.canShow : ""));
        }
        server.stop();
    }
}
