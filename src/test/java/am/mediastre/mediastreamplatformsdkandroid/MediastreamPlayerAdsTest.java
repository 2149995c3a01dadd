/*
 * Plays an item with an ad tag on the local server. It checks the ad request that results and that
 * the content still plays when the tag fails.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerAdsTest {

    private static TestSupport playWithAds(String adPath) throws Exception {
        TestSupport t = new TestSupport();
        MediastreamPlayerConfig config = TestSupport.config("a1");
        // The ad URL points at the test server, so the request it receives can be checked.
        config.adURL = t.host + adPath;
        config.addAdCustomAttribute("a", "1");
        config.addAdCustomAttribute("b", "2");
        t.player(config);
        return t;
    }

    @Test
    public void asksForAdsWithTheCustomAttributesAndPlaysTheContent() throws Exception {
        TestSupport t = playWithAds("/ads/vast.xml");
        TestSupport.waitFor(() -> t.events.contains("onAdLoaded") && t.events.contains("onReady"));
        // The recorded path shows that show appended getAdQueryString to the ad URL, with the
        // attributes in the order they were added.
        assertTrue(PlatformServer.requests.contains("/ads/vast.xml?mobile=true&custom.a=1&custom.b=2"));
    }

    @Test
    public void aFailingAdTagGivesOnAdErrorAndTheContentPlays() throws Exception {
        TestSupport t = playWithAds("/ads/missing.xml");
        TestSupport.waitFor(() -> t.events.contains("onAdError") && t.events.contains("onReady"));
    }
}
