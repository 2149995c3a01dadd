/*
 * Checks how getAdQueryString builds the ad query. It starts with mobile=true and appends each
 * custom attribute in the order added, keeping duplicate keys rather than replacing them.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MediastreamPlayerConfigTest {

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
