/*
 * Drives the control bar that MediastreamPlayerCustomizer builds on the PlayerView by clicking its
 * buttons. Each click is checked against the ExoPlayer, the activity and the callback events. The
 * tests cover seeking, mute, fullscreen and the settings dialog on an on-demand item, walking the
 * prev and next links, and the live and DVR layouts.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerControlsTest {

    /**
     * Looks views up inside the PlayerView, where the control bar lives.
     */
    private static View view(TestSupport t, int id) {
        return t.playerView.findViewById(id);
    }

    @Test
    public void barButtonsSeekMuteGoFullscreenAndOpenTheSettings() throws Exception {
        TestSupport t = new TestSupport();
        MediastreamPlayerConfig config = TestSupport.config("a1");
        // A volume other than 1 shows that unmuting returns to the configured volume.
        config.volume = 0.5f;
        MediastreamPlayer player = t.player(config);
        TestSupport.waitFor(player::isPlaying);

        player.msPlayer.seekTo(3000);
        view(t, R.id.btn_back_ten).performClick();
        // Seeking back from 3000 ms stops at the start instead of going negative.
        assertEquals(0, player.msPlayer.getCurrentPosition());

        view(t, R.id.btn_volume_on).performClick();
        assertEquals(0f, player.msPlayer.getVolume(), 0);
        // The mute button swaps places with its unmute counterpart.
        assertEquals(View.VISIBLE, view(t, R.id.btn_volume_off).getVisibility());
        view(t, R.id.btn_volume_off).performClick();
        assertEquals(0.5f, player.msPlayer.getVolume(), 0);

        view(t, R.id.btn_fullscreen_on).performClick();
        assertTrue(player.isOnFullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, t.activity.getRequestedOrientation());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, t.container.getLayoutParams().height);
        view(t, R.id.btn_fullscreen_off).performClick();
        assertFalse(player.isOnFullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, t.activity.getRequestedOrientation());
        // 400 is the container's height before fullscreen, restored from what enterFullscreen
        // saved.
        assertEquals(400, t.container.getLayoutParams().height);
        assertTrue(t.events.containsAll(Arrays.asList("onFullscreen", "offFullscreen")));

        view(t, R.id.btn_settings).performClick();
        // The settings button opens the track selection dialog through showSettingsMenu.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void nextAndPreviousWalkTheLinkedItems() throws Exception {
        TestSupport t = new TestSupport();
        MediastreamPlayerConfig config = TestSupport.config("a1");
        // Also lets the final wait see the player move to the next item on its own when the first
        // one ends.
        config.loadNextAutomatically = true;
        MediastreamPlayer player = t.player(config);
        TestSupport.waitFor(() -> "First item".equals(t.title()));
        ImageButton prev = (ImageButton) view(t, R.id.prev_btn);
        assertEquals(View.VISIBLE, prev.getVisibility());
        // On the first item the previous button is visible but tinted grey. The second item, which
        // links both ways, tints it white.
        assertEquals(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP), prev.getColorFilter());

        view(t, R.id.next_btn).performClick();
        TestSupport.waitFor(() -> "Second item".equals(t.title()));
        // Only items reached through a link raise onConfigChange, so this is the second item's
        // notification config.
        MediastreamMiniPlayerConfig mini = (MediastreamMiniPlayerConfig) t.lastArgument.get("onConfigChange");
        assertEquals("Second item", mini.songName);
        assertTrue(mini.setStatePrev && mini.setStateNext);
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP), prev.getColorFilter());

        prev.performClick();
        TestSupport.waitFor(() -> "First item".equals(t.title()));
        // playItem writes the linked id into the current config, so going back leaves the id as
        // a1.
        assertEquals("a1", player.getCurrentMediaConfig().id);
        // loadNextAutomatically: the next item loads when this one ends
        TestSupport.waitFor(() -> t.events.contains("onEnd") && "Second item".equals(t.title()));

        // next and previous only emit events and load nothing.
        player.next();
        player.previous();
        assertTrue(t.events.containsAll(Arrays.asList("onNext", "onPrevious")));
    }

    @Test
    public void liveHidesTheSeekBarAndDvrShowsTheLiveButton() throws Exception {
        TestSupport t = new TestSupport();
        MediastreamPlayerConfig live = TestSupport.config("l1");
        live.type = MediastreamPlayerConfig.VideoTypes.LIVE;
        t.player(live);
        TestSupport.waitFor(() -> "Live channel".equals(t.title()));
        assertEquals(View.GONE, view(t, R.id.btn_back_ten).getVisibility());
        assertEquals(View.GONE, view(t, R.id.seek_bar_layout).getVisibility());
        // Plain live hides seeking and the live button.
        assertEquals(View.GONE, view(t, R.id.ic_live).getVisibility());

        // A separate TestSupport gives the DVR player its own views and event list.
        TestSupport d = new TestSupport();
        MediastreamPlayerConfig dvr = TestSupport.config("l1");
        dvr.type = MediastreamPlayerConfig.VideoTypes.LIVE;
        dvr.dvr = true;
        MediastreamPlayer player = d.player(dvr);
        TestSupport.waitFor(() -> d.events.contains("onReady"));
        assertEquals(View.VISIBLE, view(d, R.id.btn_back_ten).getVisibility());
        view(d, R.id.ic_live).performClick();
        // The live button seeks to the current duration, the end of the window.
        assertEquals(player.msPlayer.getDuration(), player.msPlayer.getCurrentPosition());
    }
}
