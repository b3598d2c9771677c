/*
 * Robolectric tests of banner ads, run against the stub server that is started before each test.
 * The first test launches the app, waits for the banner frame to fill with a WebView showing the
 * default zone's markup, then moves to a display that hides ads and checks the frame stays empty.
 * The other two tests skip the UI. They build an AdResolver from a cached or inline ad strategy,
 * then call each network's retrieveAd and read back its content. Verve's request runs on a thread
 * of its own while the test polls for the result.
 */
package com.norlezo.kwch;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.garrotor.advert.AdView;
import com.norlezo.common.R;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.manifest.ads.AdNetwork;
import com.norlezo.common.feed.manifest.ads.AdResolver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Banner ads (J28): the ad strategy from the server replacement names the networks; the banner
 * area under a display shows the first network's ad, a HideAd display shows none.
 * MainActivity is never destroyed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsJobTest {

    @Before
    public void startServer() {
        // Called before every test. The launch, the strategy caching and the ad requests below all
        // go to this server.
        StubServer.start();
    }

    @Test
    public void bannerShowsTheMOceanAdAndAHideAdDisplayShowsNone() throws Exception {
        // setup() runs the activity through create, start and resume, so the launch and its
        // manifest load begin here.
        final LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        final LinearLayout adFrame = (LinearLayout) activity.findViewById(R.id.main_ad);
        // The banner fills asynchronously. The frame must be visible and hold non-empty HTML
        // before its contents are read, or the assertions below would see an empty frame.
        JobSupport.waitFor("a banner", new Callable<Boolean>() {
            public Boolean call() {
                return adFrame.getVisibility() == View.VISIBLE && !JobSupport.html(adFrame).isEmpty();
            }
        });
        // The News display has no zone of its own: the manifest's default mOcean zone, 50 px high.
        String zone = ((NorleZoApp) activity.getApplication()).getAppManifest().getAdStrategy().get(0).getZoneID();
        // The ad link sits in a page whose style zeroes margin and padding on every element.
        String banner = JobSupport.html(adFrame);
        assertTrue(banner.startsWith("<html><head><style>* {margin:0;padding:0;}</style></head><body><a href="));
        // The trailing space stops a zone that is only a prefix of a longer zone ID from matching.
        assertTrue(banner.contains("mOcean zone " + zone + " "));
        assertTrue(adFrame.getChildAt(0) instanceof WebView);
        assertEquals(50, adFrame.getChildAt(0).getLayoutParams().height);

        // Election 2030 is reached through the More grid and is the display that hides ads.
        JobSupport.tapIcon(activity, "More");
        JobSupport.tapIcon(activity, "Election 2030");
        // Two conditions are checked. The root display's DisplayID shows the navigation finished,
        // and GONE shows the frame was hidden for it.
        JobSupport.waitFor("Election 2030 without a banner", new Callable<Boolean>() {
            public Boolean call() {
                return "election".equals(StartExample.rootDisplay(activity).getArguments().getString("DisplayID"))
                        && adFrame.getVisibility() == View.GONE;
            }
        });
        // A further second of idling gives a late ad load time to show the frame again or add a
        // child. After it, the frame must still be gone and have no children.
        JobSupport.idleFor(1000);
        assertEquals(View.GONE, adFrame.getVisibility());
        assertEquals(0, adFrame.getChildCount());
    }

    @Test
    public void eachStrategyNetworkFetchesItsBannerAndAnErrorAnswerIsNoAd() throws Exception {
        // Works on the application alone, with no activity, so no display asks for ads on its own.
        NorleZoApp app = (NorleZoApp) RuntimeEnvironment.getApplication();
        app.initialize("63", null);
        app.getHTTPUserAgent();
        // The returned string is a file path, opened below with FileInputStream.
        String strategy = app.getDataCache().cacheAdStrategyResult(app.getDeviceInfo().getDeviceId(), "63", null);
        AdResolver resolver = new AdResolver(app, app);
        resolver.parse(new FileInputStream(strategy));
        // The networks are then checked by index in strategy order: mOcean, Mojiva, Verve.
        assertEquals(3, resolver.getAdNetworkCount());

        AdNetwork mOcean = resolver.getAdNetwork(0);
        assertEquals("mOcean", mOcean.getNetworkName());
        // retrieveAd returns whether an ad was fetched. The fetched ad is then read with
        // getAdContent as an HTML string.
        assertTrue(mOcean.retrieveAd(null, null, false));
        String mOceanBanner = (String) mOcean.getAdContent();
        assertTrue(mOceanBanner.contains("<img src=\"http://ads.mocean.mobi/img/banner.png?"));
        // Without a zone the ad server answers "invalid params": no ad.
        assertFalse(mOcean.retrieveAd("", null, true));

        AdNetwork mojiva = resolver.getAdNetwork(1);
        assertEquals("Mojiva", mojiva.getNetworkName());
        assertTrue(mojiva.retrieveAd(null, null, false));
        assertTrue(((String) mojiva.getAdContent()).contains("<img src=\"http://ads.mocean.mobi/img/banner.png?"));
        // Both ads use the same image host, so only the inequality shows the two networks fetched
        // different ads.
        assertFalse(mOceanBanner.equals(mojiva.getAdContent()));

        // Verve's view answers on the UI thread, so the request waits on a thread of its own.
        final AdNetwork verve = resolver.getAdNetwork(2);
        assertEquals("Verve", verve.getNetworkName());
        verve.initFromUI(app);
        // The one-element array lets the anonymous thread hand back its result. Null means no
        // answer has arrived yet.
        final Boolean[] result = new Boolean[1];
        new Thread(new Runnable() {
            public void run() {
                result[0] = verve.retrieveAd(null, null, false);
            }
        }).start();
        // The result is polled rather than joined, so the test thread stays free while the request
        // thread waits.
        JobSupport.waitFor("the Verve answer", new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != null;
            }
        });
        assertTrue(result[0]);
        // the banner shows the XML ad's alternate text
        View verveBanner = verve.renderAdContent(app, verve.getAdContent());
        assertTrue(verveBanner instanceof AdView);
        assertEquals("Verve news12 97", verveBanner.getContentDescription());
    }

    @Test
    public void aNetworkThatReplacesOthersLeavesThemOut() throws Exception {
        NorleZoApp app = (NorleZoApp) RuntimeEnvironment.getApplication();
        app.initialize("63", null);
        // Verve is listed first and names mOcean and Mojiva in Replaces. Parsing therefore drops
        // both, leaving a count of one.
        String strategy = "<AdStrategy>"
                + "<Network CodeName=\"Verve\" ID=\"3\" Replaces=\"mOcean,Mojiva\"><Key Name=\"AndroidPartnerKeyword\">k</Key></Network>"
                + "<Network CodeName=\"mOcean\" ID=\"1\"><Key Name=\"AndroidSiteID\">1</Key></Network>"
                + "<Network CodeName=\"Mojiva\" ID=\"2\"><Key Name=\"AndroidSiteID\">1</Key></Network>"
                + "</AdStrategy>";
        AdResolver resolver = new AdResolver(app, app);
        resolver.parse(new ByteArrayInputStream(strategy.getBytes("UTF-8")));
        assertEquals(1, resolver.getAdNetworkCount());
        assertEquals("Verve", resolver.getAdNetwork(0).getNetworkName());
    }
}
