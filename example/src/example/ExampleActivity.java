/*
 * Builds a screen that holds a PlayerView inside a FrameLayout and hands both to a
 * MediastreamPlayer set up for on-demand playback of the id in the launching intent. The activity
 * registers itself as the player's only callback. onError keeps the latest message in a public
 * field that ExampleRun polls, and every other event is ignored.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ui.PlayerView;

import am.mediastre.mediastreamplatformsdkandroid.MediastreamMiniPlayerConfig;
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayer;
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerCallback;
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig;

/**
 * Example app screen: plays the platform's video whose id comes in the intent's "id" extra.
 */
public class ExampleActivity extends Activity implements MediastreamPlayerCallback {
    /**
     * Public so that ExampleRun can reach the underlying ExoPlayer through player.msPlayer.
     */
    public MediastreamPlayer player;
    /**
     * Stays null until the player reports an error, and ExampleRun stops waiting as soon as it is
     * set.
     */
    public String error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MediastreamPlayer resizes the container, not the PlayerView, when it enters and leaves
        // fullscreen, so the view must sit inside it.
        FrameLayout container = new FrameLayout(this);
        PlayerView playerView = new PlayerView(this);
        container.addView(playerView);
        // The container gets a fixed height of 600 px here. enterFullscreen saves that height and
        // exitFullscreen puts it back.
        setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));

        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        // Without an "id" extra this is null, and load concatenates it into the request URL as the
        // text null.
        config.id = getIntent().getStringExtra("id");
        config.type = MediastreamPlayerConfig.VideoTypes.VOD;
        player = new MediastreamPlayer(this, config, container, playerView);
        // Registered after construction. The player posts its load results to the main looper, so
        // this callback still hears them.
        player.addPlayerCallback(this);
    }

    @Override
    public void onError(String message) {
        error = message;
    }

    // The other events are not shown here
    @Override public void onPlay() {}
    @Override public void onPause() {}
    @Override public void onReady() {}
    @Override public void onEnd() {}
    @Override public void onNext() {}
    @Override public void onPrevious() {}
    @Override public void onFullscreen() {}
    @Override public void offFullscreen() {}
    @Override public void onNewSourceAdded() {}
    @Override public void onLocalSourceAdded() {}
    @Override public void onAdPlay() {}
    @Override public void onAdPause() {}
    @Override public void onAdLoaded() {}
    @Override public void onAdResume() {}
    @Override public void onAdEnded() {}
    @Override public void onAdError() {}
    @Override public void onConfigChange(MediastreamMiniPlayerConfig miniPlayerConfig) {}
    @Override public void onCastAvailable(Boolean isAvailable) {}
    @Override public void onCastSessionStarting() {}
    @Override public void onCastSessionStarted() {}
    @Override public void onCastSessionStartFailed() {}
    @Override public void onCastSessionEnding() {}
    @Override public void onCastSessionEnded() {}
    @Override public void onCastSessionResuming() {}
    @Override public void onCastSessionResumed() {}
    @Override public void onCastSessionResumeFailed() {}
    @Override public void onCastSessionSuspended() {}
}
