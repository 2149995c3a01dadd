/*
 * Robolectric tests that run MediastreamPlayer against the local platform HTTP server and check
 * what the player does with its config. Each case builds a fresh TestSupport, which lays out an
 * activity, creates the player and records every callback. It then waits with TestSupport.waitFor
 * for an event or player state. Results are read from ExoPlayer through player.msPlayer, from the
 * player view and from the server's static request log, which each TestSupport constructor clears.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerTest {

    @Test
    public void loadsTheMediaByIdAndPlaysItsSource() throws Exception {
        TestSupport t = new TestSupport();
        MediastreamPlayer player = t.player(TestSupport.config("a1"));
        // Waits for onPlay rather than onReady, since the default config is expected to start
        // playback on its own.
        TestSupport.waitFor(() -> t.events.contains("onPlay"));

        assertEquals(Player.STATE_READY, player.msPlayer.getPlaybackState());
        assertTrue(player.isPlaying());
        assertTrue(t.events.contains("onReady"));
        assertTrue(PlatformServer.requests.contains("/video/a1.json"));
        // The server replaces {host} in the JSON with its own base URL, so the expected source URI
        // is built from t.host.
        assertEquals(t.host + "/media/audio.m3u8", player.msPlayer.getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals("First item", t.title());
    }

    @Test
    public void platformFailuresReachOnErrorAndTheTokenOpensLockedMedia() throws Exception {
        TestSupport t = new TestSupport();
        t.player(TestSupport.config("unknown"));
        // An id with no data file gets a 404 from the server, and the onError argument's text must
        // name that status.
        TestSupport.waitFor(() -> t.lastArgument.containsKey("onError"));
        assertTrue(t.lastArgument.get("onError").toString().contains("404"));

        TestSupport locked = new TestSupport();
        locked.player(TestSupport.config("locked"));
        TestSupport.waitFor(() -> locked.lastArgument.containsKey("onError"));
        // The locked media info names an access_token and this request sends no query, so the
        // server answers 403.
        assertTrue(locked.lastArgument.get("onError").toString().contains("403"));

        MediastreamPlayerConfig dash = TestSupport.config("a1");
        dash.videoFormat = MediastreamPlayerConfig.AudioVideoFormat.DASH;
        TestSupport noSource = new TestSupport();
        noSource.player(dash);
        TestSupport.waitFor(() -> noSource.lastArgument.containsKey("onError"));
        // The test expects a1's info to offer no DASH source, so asking for DASH must fail with an
        // error naming mpd.
        assertTrue(noSource.lastArgument.get("onError").toString().contains("mpd"));

        MediastreamPlayerConfig withToken = TestSupport.config("locked");
        withToken.accessToken = "secret";
        // Built last, so its constructor clears the request log and the check below sees only this
        // player's requests.
        TestSupport opened = new TestSupport();
        opened.player(withToken);
        TestSupport.waitFor(() -> opened.events.contains("onReady"));
        // The server accepts only a query equal to access_token= plus the token from the info.
        assertTrue(PlatformServer.requests.contains("/video/locked.json?access_token=secret"));
        assertFalse(opened.events.contains("onError"));
    }

    @Test
    public void playsAGivenSourceWithNoPlatformRequest() throws Exception {
        TestSupport t = new TestSupport();
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.src = t.host + "/media/audio.m3u8";
        t.player(config);
        TestSupport.waitFor(() -> t.events.contains("onReady"));

        // A config with src and no id skips the platform: the source is fetched directly and no
        // .json request appears.
        assertTrue(t.events.contains("onLocalSourceAdded"));
        assertTrue(PlatformServer.requests.contains("/media/audio.m3u8"));
        assertTrue(PlatformServer.requests.stream().noneMatch(r -> r.contains(".json")));
    }

    @Test
    public void controlsThePlaybackAndTellsEveryCallback() throws Exception {
        TestSupport t = new TestSupport();
        MediastreamPlayer player = t.player(TestSupport.config("a1"));
        TestSupport second = new TestSupport();
        // Added after the player was built; the final event comparison shows nothing fired in
        // between and both listeners got every later event in the same order.
        player.addPlayerCallback(second.callback);
        TestSupport.waitFor(player::isPlaying);
        assertSame(t.activity, player.getPlayerContext());

        player.pause();
        TestSupport.waitFor(() -> t.events.contains("onPause"));
        assertFalse(player.isPlaying());
        player.play();
        TestSupport.waitFor(player::isPlaying);

        MediastreamPlayerConfig next = TestSupport.config("a2");
        player.reloadPlayer(next);
        TestSupport.waitFor(() -> "Second item".equals(t.title()));
        assertSame(next, player.getCurrentMediaConfig());
        assertTrue(t.events.contains("onNewSourceAdded"));
        assertEquals(t.events, second.events);
    }

    @Test
    public void appliesTheConfigToThePlayer() throws Exception {
        TestSupport t = new TestSupport();
        MediastreamPlayerConfig config = TestSupport.config("a1");
        config.autoplay = false;
        config.mute = true;
        config.loop = true;
        config.startAt = 1;
        config.showControls = false;
        config.referer = "https://example.test/";
        MediastreamPlayer player = t.player(config);
        TestSupport.waitFor(() -> t.events.contains("onReady"));

        assertFalse(player.isPlaying());
        // mute gives volume 0, loop gives REPEAT_MODE_ONE, and startAt counts seconds: 1 becomes
        // 1000 ms, which stays put because autoplay is off.
        assertEquals(0f, player.msPlayer.getVolume(), 0);
        assertEquals(Player.REPEAT_MODE_ONE, player.msPlayer.getRepeatMode());
        assertEquals(1000, player.msPlayer.getCurrentPosition());
        assertFalse(t.playerView.getUseController());
        // The server logs a Referer as " referer=" plus the header, so this shows the configured
        // referer reached the fetch of /media/audio.aac.
        assertTrue(PlatformServer.requests.contains("/media/audio.aac referer=https://example.test/"));
    }
}
