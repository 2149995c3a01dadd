package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MediastreamPlayerConfigTest {

    @Test
    public void defaultsPointAtProductionHlsVod() {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        assertEquals("https://mdstrm.com", config.environment.toString());
        assertEquals("video", config.type.toString());
        assertEquals("hls", config.videoFormat.toString());
        assertTrue(config.autoplay);
        assertTrue(config.showControls);
        assertFalse(config.mute);
        assertEquals(0, config.startAt);
    }

    @Test
    public void adQueryStringCarriesEachAttributeInOrder() {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        assertEquals("?mobile=true", config.getAdQueryString());
        config.addAdCustomAttribute("a", "1");
        config.addAdCustomAttribute("b", "2");
        config.addAdCustomAttribute("a", "3");
        assertEquals("?mobile=true&custom.a=1&custom.b=2&custom.a=3", config.getAdQueryString());
    }
}
