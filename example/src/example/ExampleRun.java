/*
 * Runs the example activity under Robolectric against a local platform server. It waits until the
 * player plays or reports an error, then prints the title, source URI and playback state. The main
 * looper and real time are advanced together, so both the posted UI work and the background HTTP
 * load can make progress.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import am.mediastre.mediastreamplatformsdkandroid.R;
import platform.PlatformServer;

/**
 * Not a test: runs ExampleActivity under Robolectric against the platform stand-in (stubs/platform)
 * and prints what the player shows. The README's example command runs it; -Dexample.id picks the id.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        // Must be set before the activity is built, because load reads mediastream.host when it
        // builds the request URL.
        System.setProperty("mediastream.host", PlatformServer.start());
        String id = System.getProperty("example.id", "a1");
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class,
                new Intent().putExtra("id", id)).setup().get();
        Player player = activity.player.msPlayer;
        // At most 400 rounds of 25 ms, about ten seconds, before it prints whatever state was
        // reached.
        for (int i = 0; i < 400 && activity.error == null && !player.isPlaying(); i++) {
            // Runs the tasks posted to the main looper, such as the show call that load posts from
            // its thread. Under Robolectric, sleeping alone would not run them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        if (activity.error != null) {
            System.out.println("id " + id + ": error: " + activity.error);
            return;
        }
        // Indexed by ExoPlayer's state constants, which run from STATE_IDLE = 1 to STATE_ENDED =
        // 4, so index 0 is unused. For example, state 3 prints ready.
        String[] states = {"", "idle", "buffering", "ready", "ended"};
        System.out.println("id " + id + ":");
        System.out.println("  title:  " + ((TextView) activity.findViewById(R.id.txt_title)).getText());
        System.out.println("  source: " + player.getCurrentMediaItem().playbackProperties.uri);
        System.out.println("  state:  " + states[player.getPlaybackState()] + (player.isPlaying() ? ", playing" : ""));
    }
}
