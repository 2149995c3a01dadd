/*
 * Keeps a MediastreamPlayer running in a background service and mirrors it in a media-style
 * notification. The host calls the static setupService first, which stores context, config, views
 * and callback in static fields; onCreate reads them to take a partial wake lock and build the
 * player. Intents whose actions are the package name plus a suffix drive onStartCommand:
 * startforeground posts the notification and registers a listener, stopforeground ends the
 * service, and play, pause, next and previous act on the player. buildNotification aims its
 * buttons back at this same service with those actions, which closes the loop.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.google.android.exoplayer2.ui.PlayerView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class MediastreamPlayerService extends Service {
    private static final String TAG = "MSPlayerService";
    /**
     * Returned by onBind; clients in the same process cast it to MediastreamPlayerBinder and call
     * getService to reach this instance.
     */
    private final IBinder mBinder = new MediastreamPlayerBinder();
    /**
     * The static fields are filled by setupService before the service exists and are read by
     * onCreate and the intent handlers; they outlive any single service instance.
     */
    private static Context msContext;
    private static MediastreamPlayerConfig msConfig;
    private static FrameLayout msContainer;
    private static PlayerView msPlayerView;
    private static MediastreamMiniPlayerConfig msMiniPlayerConfig;
    private static MediastreamPlayer msPlayer;
    private static ImageLoader imageLoader;
    private static RemoteViews miniPlayerView;
    private static NotificationManager notificationManager;
    private static NotificationCompat.Builder mBuilder;
    private static Boolean msTrackEnable = false;
    private static String msAccountId = "";
    private static MediastreamPlayerCallback msPlayerCallback;
    private MediaSessionCompat mediaSessionCompat;
    /**
     * Held from onCreate until onDestroy, so the CPU keeps running during background playback
     * while the screen is off.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Set on the first startforeground intent; each new service instance starts with null and
     * registers its own listener.
     */
    private MediastreamPlayerCallback notificationCallback;

    public class MediastreamPlayerBinder extends Binder {
        MediastreamPlayerService getService() {
            return MediastreamPlayerService.this;
        }
    }

    /**
     * Used both to create the channel on Android O and later and to build each notification; the
     * two must match for the notification to post to that channel.
     */
    String channelId = "miniplayer-channel-01";
    String channelName = "miniplayer channel";

    /**************************************************************************************************************
     * Functions to set service in background mode
     **************************************************************************************************************/
    public static void setupService(Context context,
                                    MediastreamPlayerConfig playerConfig,
                                    FrameLayout container,
                                    PlayerView playerView,
                                    MediastreamMiniPlayerConfig miniPlayerConfig,
                                    Boolean trackEnable,
                                    String accountId,
                                    MediastreamPlayerCallback playerCallback) {
        // Only stores references and starts nothing; onCreate reads them later, and if msConfig is
        // still null there it fails and the service stops itself.
        MediastreamPlayerService.msContext = context;
        MediastreamPlayerService.msConfig = playerConfig;
        MediastreamPlayerService.msContainer = container;
        MediastreamPlayerService.msPlayerView = playerView;
        MediastreamPlayerService.msMiniPlayerConfig = miniPlayerConfig;
        MediastreamPlayerService.msTrackEnable = trackEnable;
        MediastreamPlayerService.msAccountId = accountId;
        MediastreamPlayerService.msPlayerCallback = playerCallback;
    }


    /**************************************************************************************************************
     * Function to update sources of media and change it
     **************************************************************************************************************/
    public static void updatePlayerData(MediastreamPlayerConfig playerConfig,
                                        MediastreamMiniPlayerConfig miniPlayerConfig) {
        // Stored first, so that a service not yet created starts from them.
        MediastreamPlayerService.msConfig = playerConfig;
        msMiniPlayerConfig = miniPlayerConfig;
        try {
            // If no service has built the player yet, msPlayer is null; the exception is swallowed
            // and only the stored configs remain.
            msPlayer.reloadPlayer(playerConfig);
        } catch (Exception e) {
            return;
        }
    }


    /**************************************************************************************************************
     * Function to get instance of player for control playback
     **************************************************************************************************************/
    public static MediastreamPlayer getMsPlayer() {
        // Null until an onCreate builds the player.
        return MediastreamPlayerService.msPlayer;
    }

    public void onCreate() {
        try {
            Log.d(MediastreamPlayerService.TAG, "onCreate");
            super.onCreate();

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // A partial wake lock with no timeout; it is released only in onDestroy.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MSPlayerService:Wakelock");
            wakeLock.acquire();
            Log.d(MediastreamPlayerService.TAG, "Wakelock acquire");

            Log.d(MediastreamPlayerService.TAG, "Init Player");
            // Initialises the library-wide image loader singleton with the host context;
            // showControlNotification uses it to fetch artwork.
            ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(MediastreamPlayerService.msContext);
            ImageLoader.getInstance().init(config.build());
            imageLoader = ImageLoader.getInstance();
            // The account id passed to setupService overwrites whatever accountID the config
            // carried.
            MediastreamPlayerService.msConfig.accountID = MediastreamPlayerService.msAccountId;
            // Each creation of the service builds a new player on the stored container and
            // PlayerView and replaces any earlier one in the static field.
            MediastreamPlayerService.msPlayer = new MediastreamPlayer(MediastreamPlayerService.msContext,
                    MediastreamPlayerService.msConfig,
                    MediastreamPlayerService.msContainer,
                    MediastreamPlayerService.msPlayerView);
            // If any step fails, the service logs it and stops itself; later fields, including
            // msPlayer, may stay null.
            mediaSessionCompat = new MediaSessionCompat(MediastreamPlayerService.msPlayer.getPlayerContext() , "MSPlayerService");
            // The host callback is optional; a null one is simply not registered.
            if (MediastreamPlayerService.msPlayerCallback != null) {
                MediastreamPlayerService.msPlayer.addPlayerCallback(MediastreamPlayerService.msPlayerCallback);
            }
        } catch (Exception e) {
            Log.e(MediastreamPlayerService.TAG, "Player not created", e);
            stopSelf();
        }
    }


    public void onDestroy() {
        super.onDestroy();
        Log.d(MediastreamPlayerService.TAG, "onDestroy");
        // Releases the lock taken in onCreate; the media session is released only if onCreate got
        // far enough to create it.
        wakeLock.release();
        Log.d(MediastreamPlayerService.TAG, "Wakelock released");
        if (mediaSessionCompat != null) {
            mediaSessionCompat.release();
        }
    }


    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(MediastreamPlayerService.TAG, "onStartCommand" + (intent != null ? intent.getAction() : null));
        // Any exception during dispatch, including one from a null intent, action or player, is
        // caught and returns START_NOT_STICKY.
        try {
            // Only intents carrying this app's package prefix match, such as those that
            // buildNotification creates.
            if (intent.getAction().equals(getPackageName() + ".action.startforeground")) {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Notification channels exist only from Android O; creating an existing channel id
                // again does not add a second channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Low importance and a null sound keep each notification refresh silent.
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.setSound(null, null);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                // Posts the notification through startForeground, which moves the service to the
                // foreground.
                showControlNotification(msMiniPlayerConfig);
                // The listener is added on the first start-foreground intent only.
                if (notificationCallback == null) MediastreamPlayerService.msPlayer.addPlayerCallback(notificationCallback = new MediastreamPlayerCallback() {
                    @Override
                    public void onPlay() {

                    }

                    @Override
                    public void onPause() {

                    }

                    @Override
                    public void onReady() {

                    }

                    @Override
                    public void onEnd() {

                    }

                    @Override
                    public void onError(String message) {

                    }

                    @Override
                    public void onNext() {

                    }

                    @Override
                    public void onPrevious() {

                    }

                    @Override
                    public void onFullscreen() {

                    }

                    @Override
                    public void offFullscreen() {

                    }

                    @Override
                    public void onNewSourceAdded() {

                    }

                    @Override
                    public void onLocalSourceAdded() {

                    }

                    @Override
                    public void onAdPlay() {

                    }

                    @Override
                    public void onAdPause() {

                    }

                    @Override
                    public void onAdLoaded() {

                    }

                    @Override
                    public void onAdResume() {

                    }

                    @Override
                    public void onAdEnded() {

                    }

                    @Override
                    public void onAdError() {

                    }

                    @Override
                    public void onConfigChange(MediastreamMiniPlayerConfig miniPlayerConfig) {
                        // With nextPrevAutomatically off, the stored mini-player config is kept
                        // and the notification is rebuilt from it, so only the play/pause state
                        // can change.
                        if (MediastreamPlayerService.msConfig.nextPrevAutomatically) {
                            MediastreamPlayerService.msMiniPlayerConfig = miniPlayerConfig;
                        }
                        showControlNotification(msMiniPlayerConfig);
                    }

                    @Override
                    public void onCastAvailable(Boolean isAvailable) {

                    }

                    @Override
                    public void onCastSessionStarting() {

                    }

                    @Override
                    public void onCastSessionStarted() {

                    }

                    @Override
                    public void onCastSessionStartFailed() {

                    }

                    @Override
                    public void onCastSessionEnding() {

                    }

                    @Override
                    public void onCastSessionEnded() {

                    }

                    @Override
                    public void onCastSessionResuming() {

                    }

                    @Override
                    public void onCastSessionResumed() {

                    }

                    @Override
                    public void onCastSessionResumeFailed() {

                    }

                    @Override
                    public void onCastSessionSuspended() {

                    }
                });
            } else if (intent.getAction().equals(getPackageName() + ".action.stopforeground")) {
                // Removes the notification (true), then stops the service, which leads to
                // onDestroy releasing the wake lock.
                stopForeground(true);
                stopSelf();
            } else if (intent.getAction().equals(getPackageName() + ".action.play")) {
                MediastreamPlayerService.msPlayer.play();
                // Rebuilt so the middle button reflects the player's isPlaying state at this
                // moment; the pause branch below does the same.
                showControlNotification(msMiniPlayerConfig);
            } else if (intent.getAction().equals(getPackageName() + ".action.pause")) {
                MediastreamPlayerService.msPlayer.pause();
                showControlNotification(msMiniPlayerConfig);
            } else if (intent.getAction().equals(getPackageName() + ".action.next")) {
                // next() runs in every case and playNext follows only when nextPrevAutomatically
                // is on; the notification is not rebuilt here, and previous works the same way.
                MediastreamPlayerService.msPlayer.next();
                if (MediastreamPlayerService.msConfig.nextPrevAutomatically) {
                    MediastreamPlayerService.msPlayer.playNext();
                }
            } else if (intent.getAction().equals(getPackageName() + ".action.previous")) {
                MediastreamPlayerService.msPlayer.previous();
                if (MediastreamPlayerService.msConfig.nextPrevAutomatically) {
                    MediastreamPlayerService.msPlayer.playPrev();
                }
            }
            // START_STICKY asks the system to recreate the service after it is killed; the intent
            // it then receives may be null.
            return START_STICKY;
        } catch (Exception e) {
            return START_NOT_STICKY;
        }
    }

    /**
     * The image loads asynchronously; startForeground runs in the callback, using a bundled
     * default image if loading fails; if it can't start, startForeground runs at once with that
     * image. The id is always 1, so each call replaces the same notification.
     */
    public void showControlNotification(MediastreamMiniPlayerConfig miniPlayerConfig) {
        try {
            imageLoader
                    .loadImage(miniPlayerConfig.imageUrl,
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    startForeground(1,
                                            buildNotification(miniPlayerConfig, BitmapFactory.decodeResource(getResources(), R.drawable.default_audio_01)));
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    startForeground(1, buildNotification(miniPlayerConfig, loadedImage));
                                }
                            });
        } catch (Exception e) {
            startForeground(1, buildNotification(miniPlayerConfig, BitmapFactory.decodeResource(getResources(), R.drawable.default_audio_01)));
        }
    }

    /**
     * Builds the notification from the mini-player config and the player state; every button's
     * PendingIntent targets this service, so a tap arrives in onStartCommand with the matching
     * action.
     */
    private Notification buildNotification(MediastreamMiniPlayerConfig miniPlayerConfig, Bitmap largeImage) {
        Intent notificationIntent = null;
        Intent previousIntent = null;
        Intent nextIntent = null;

        PendingIntent pnotificationIntent = null;
        PendingIntent ppreviousIntent = null;
        PendingIntent pplayPauseIntent = null;
        PendingIntent pnextIntent = null;

        // Defaults kept when miniPlayerConfig is null: gray prev/next with no intents, and the
        // pause icon in the middle.
        int playPressedImage = R.drawable.ic_play_notification;
        int pausePressedImage = R.drawable.ic_pause_notification;
        int pressedImage = pausePressedImage;
        int nextImage = R.drawable.ic_next_notification_gray;
        int previousImage = R.drawable.ic_previous_notification_gray;
        if (miniPlayerConfig != null) {
            if (miniPlayerConfig.setStatePrev) {
                previousImage = R.drawable.ic_previous_notification;
                previousIntent = new Intent(this, MediastreamPlayerService.class);
                previousIntent.setAction(getPackageName() + ".action.previous");
                // Every PendingIntent here uses request code 0 and no flags; they stay distinct
                // because their actions differ, and Intent matching compares actions.
                ppreviousIntent = PendingIntent.getService(this, 0, previousIntent, 0);
            } else {
                previousImage = R.drawable.ic_previous_notification_gray;
            }
            if (miniPlayerConfig.setStateNext) {
                nextImage = R.drawable.ic_next_notification;
                nextIntent = new Intent(this, MediastreamPlayerService.class);
                nextIntent.setAction(getPackageName() + ".action.next");
                pnextIntent = PendingIntent.getService(this, 0, nextIntent, 0);
            } else {
                nextImage = R.drawable.ic_next_notification_gray;
            }
            // With no player there is no content intent and no play/pause intent, so tapping the
            // notification body or the middle button sends nothing.
            if (MediastreamPlayerService.msPlayer != null) {
                // Targets the runtime class of the stored context, so tapping the notification
                // reopens the host component when that context is an Activity.
                notificationIntent = new Intent(this, msContext.getClass());
                notificationIntent.setAction(getPackageName() + ".action.main");
                pnotificationIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                // While playing, the button shows pause and sends the pause action; otherwise it
                // shows play and sends play. Its label stays "Pause" in both cases.
                if (MediastreamPlayerService.msPlayer.isPlaying()) {
                    pressedImage = pausePressedImage;
                    Intent pausePlayIntent = new Intent(this, MediastreamPlayerService.class);
                    pausePlayIntent.setAction(getPackageName() + ".action.pause");
                    pplayPauseIntent = PendingIntent.getService(this, 0, pausePlayIntent, 0);
                } else {
                    pressedImage = playPressedImage;
                    Intent playPauseIntent = new Intent(this, MediastreamPlayerService.class);
                    playPauseIntent.setAction(getPackageName() + ".action.play");
                    pplayPauseIntent = PendingIntent.getService(this, 0, playPauseIntent, 0);
                }
            }
        }

        // A null miniPlayerConfig gets the play icon and no title. The three actions line up with
        // compact view indices 0, 1 and 2.
        return new NotificationCompat.Builder(msContext, channelId)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setColorized(true)
                .setContentIntent(pnotificationIntent)
                .setSmallIcon(miniPlayerConfig != null ? miniPlayerConfig.imageIconUrl : playPressedImage)
                .addAction(previousImage, "Previous", ppreviousIntent)
                .setColor(miniPlayerConfig != null ? miniPlayerConfig.color : 0)
                .addAction(pressedImage, "Pause", pplayPauseIntent)
                .addAction(nextImage, "Next", pnextIntent)
                .setStyle(
                        new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                .setShowActionsInCompactView(0, 1, 2)
                )
                .setContentTitle(miniPlayerConfig != null && miniPlayerConfig.songName != null ? miniPlayerConfig.songName : "")
                .setContentText(miniPlayerConfig != null && miniPlayerConfig.description != null ? miniPlayerConfig.description : "")
                .setLargeIcon(largeImage)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Always returns the single binder created with this instance.
        return mBinder;
    }
}
