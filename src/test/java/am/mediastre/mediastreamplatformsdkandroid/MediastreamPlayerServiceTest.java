/*
 * Runs MediastreamPlayerService under Robolectric. setupService passes the activity, views, config
 * and notification settings, then the service is created and sent a startforeground command. The
 * tests read the last foreground notification and check its text, its large image and its three
 * actions. Play, pause and next commands sent as intents must change playback and the shown item,
 * and stopforeground must leave the foreground. They also check the fallbacks for an image that
 * fails to load and for items without neighbours.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerServiceTest {

    /**
     * neighbours sets both setStatePrev and setStateNext, which decide whether the two outer
     * actions carry intents.
     */
    private static MediastreamPlayerService start(TestSupport t, MediastreamPlayerConfig config, String imageUrl, boolean neighbours) {
        t.layout();
        MediastreamMiniPlayerConfig mini = new MediastreamMiniPlayerConfig();
        mini.songName = "Song";
        mini.description = "Played in the background";
        mini.imageUrl = imageUrl;
        mini.imageIconUrl = R.drawable.ic_play_notification;
        mini.setStatePrev = neighbours;
        mini.setStateNext = neighbours;
        MediastreamPlayerService.setupService(t.activity, config, t.container, t.playerView, mini, false, "account", t.callback);
        MediastreamPlayerService service = Robolectric.buildService(MediastreamPlayerService.class).create().get();
        send(service, "startforeground");
        return service;
    }

    private static void send(MediastreamPlayerService service, String action) {
        // The action is the package name followed by .action. and the command, so pause becomes
        // <package>.action.pause. The flags 0 and the start id 1 are fixed.
        service.onStartCommand(new Intent(service.getPackageName() + ".action." + action), 0, 1);
    }

    private static Notification notification(MediastreamPlayerService service) {
        return shadowOf(service).getLastForegroundNotification();
    }

    /** Waits for the notification that follows the one shown. */
    private static Notification nextNotification(MediastreamPlayerService service, Notification shown) throws InterruptedException {
        // Compares references, so it relies on each update posting a new Notification object.
        TestSupport.waitFor(() -> notification(service) != shown);
        return notification(service);
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String intentAction(Notification notification, int index) {
        return shadowOf(notification.actions[index].actionIntent).getSavedIntent().getAction();
    }

    /** The large image's centre: red for the stand-in's poster, blue for default_audio_01. */
    private static int largeImageColour(MediastreamPlayerService service) {
        // The large icon's drawable is loaded as a bitmap, and only its centre pixel is compared.
        Bitmap image = ((BitmapDrawable) notification(service).getLargeIcon().loadDrawable(service)).getBitmap();
        return image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
    }

    @Test
    public void playsInTheForegroundWithAMediaNotificationThatItsActionsDrive() throws Exception {
        TestSupport t = new TestSupport();
        MediastreamPlayerConfig config = TestSupport.config("a1");
        config.nextPrevAutomatically = true;
        MediastreamPlayerService service = start(t, config, t.host + "/media/poster.png", true);
        MediastreamPlayer player = MediastreamPlayerService.getMsPlayer();
        TestSupport.waitFor(() -> notification(service) != null && player.isPlaying());
        Notification shown = notification(service);
        assertEquals("Song", title(shown));
        assertEquals("Played in the background", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Color.rgb(229, 57, 53), largeImageColour(service));
        // Action 0 is previous, action 1 is play or pause, and action 2 is next.
        assertTrue(intentAction(shown, 0).endsWith(".previous"));
        assertTrue(intentAction(shown, 2).endsWith(".next"));

        send(service, "pause");
        shown = nextNotification(service, shown);
        assertFalse(player.isPlaying());
        // Once paused, the middle action offers play, and once playing again it offers pause.
        assertTrue(intentAction(shown, 1).endsWith(".play"));
        send(service, "play");
        shown = nextNotification(service, shown);
        assertTrue(player.isPlaying());
        assertTrue(intentAction(shown, 1).endsWith(".pause"));

        send(service, "next");
        shown = nextNotification(service, shown);
        // The title follows the loaded item rather than the Song set at start, and onNext reaches
        // the callback passed to setupService.
        assertEquals("Second item", title(shown));
        assertTrue(t.events.contains("onNext"));

        send(service, "stopforeground");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void showsTheDefaultImageAndGreyActionsWithNoIntent() throws Exception {
        TestSupport t = new TestSupport();
        MediastreamPlayerService service = start(t, TestSupport.config("a1"), t.host + "/media/missing.png", false);
        TestSupport.waitFor(() -> notification(service) != null);
        // The image URL fails to load, so the notification shows the default image.
        assertEquals(Color.rgb(63, 81, 181), largeImageColour(service));
        Notification notification = notification(service);
        // Without neighbours, the previous and next actions are still present but have no intent
        // and show grey icons.
        assertNull(notification.actions[0].actionIntent);
        assertNull(notification.actions[2].actionIntent);
        assertEquals(R.drawable.ic_previous_notification_gray, notification.actions[0].getIcon().getResId());
        assertEquals(R.drawable.ic_next_notification_gray, notification.actions[2].getIcon().getResId());
    }
}
