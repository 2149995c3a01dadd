/*
 * Shared fixture for the player tests. It starts the local platform server, points the player at
 * it through the mediastream.host system property, and builds a player in a Robolectric activity
 * with a proxy callback that records each call, which tests then poll with waitFor.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;

import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import platform.PlatformServer;

/** Starts the platform stand-in, builds players as an app does and records their events. */
class TestSupport {
    /**
     * Callback method names in call order, duplicates kept.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * First argument of the latest call to each method, stored only when non-null, so a later null
     * leaves the older value.
     */
    final Map<String, Object> lastArgument = new ConcurrentHashMap<>();
    /**
     * A dynamic proxy answers every MediastreamPlayerCallback method by recording it and returning
     * null.
     */
    final MediastreamPlayerCallback callback = (MediastreamPlayerCallback) Proxy.newProxyInstance(
            MediastreamPlayerCallback.class.getClassLoader(), new Class<?>[]{MediastreamPlayerCallback.class},
            (proxy, method, args) -> {
                events.add(method.getName());
                if (args != null && args[0] != null) {
                    lastArgument.put(method.getName(), args[0]);
                }
                return null;
            });
    final String host;
    Activity activity;
    FrameLayout container;
    PlayerView playerView;

    TestSupport() throws Exception {
        host = PlatformServer.start();
        System.setProperty("mediastream.host", host);
        // The static log is shared by every TestSupport, so later checks see only requests made
        // from here on.
        PlatformServer.requests.clear();
    }

    static MediastreamPlayerConfig config(String id) {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.id = id;
        return config;
    }

    /** An Activity holding a 400 px high container with a PlayerView, as an app lays it out. */
    void layout() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        playerView = new PlayerView(activity);
        container.addView(playerView);
        activity.setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
    }

    MediastreamPlayer player(MediastreamPlayerConfig config) {
        layout();
        MediastreamPlayer player = new MediastreamPlayer(activity, config, container, playerView);
        player.addPlayerCallback(callback);
        return player;
    }

    /** The title that the control bar shows. */
    String title() {
        return ((TextView) playerView.findViewById(R.id.txt_title)).getText().toString();
    }

    /** Runs the main looper and lets time pass until the condition holds, for 10 s at the most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 25 ms make the 10 s limit; each round advances the main looper's clock and
        // sleeps 25 ms of real time so HTTP work on other threads can finish.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }
}
