/*
 * Turns a player config into local ExoPlayer playback. The constructor wires the listeners, then
 * load either uses config.src directly or fetches the media info JSON on a worker thread. show
 * then builds the media source, applies the config's playback settings and has
 * MediastreamPlayerCustomizer dress the controls. mediaInfo and src keep the last shown item, and
 * playNext, playPrev and castMedia read them later. Player, ad and Cast events are fanned out to
 * the registered callbacks. Callbacks are added after construction, so they hear only events that
 * arrive later or that were posted to the main looper.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.images.WebImage;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the media named by a config from the platform (or takes config.src as it is), plays it with
 * ExoPlayer in the given PlayerView, dresses the control bar and tells every callback what happens.
 */
public class MediastreamPlayer {
    // Content types sent to a Cast receiver, in the order of AudioVideoFormat's constants
    private static final String[] CAST_CONTENT_TYPES = {MimeTypes.APPLICATION_MPD, MimeTypes.VIDEO_MP4,
            MimeTypes.AUDIO_MP4, MimeTypes.AUDIO_MPEG, MimeTypes.APPLICATION_M3U8};
    /**
     * Public so that tests and the example can read the ExoPlayer directly. play, pause and
     * isPlaying below just forward to it.
     */
    public SimpleExoPlayer msPlayer;
    /**
     * Set by enterFullscreen and cleared by exitFullscreen. No other method of this class changes
     * it.
     */
    public boolean isOnFullscreen = false;
    private final Context context;
    private final FrameLayout container;
    private final PlayerView playerView;
    private final DefaultTrackSelector trackSelector;
    /**
     * Copy-on-write, so a callback can be added while an event is being fanned out without a
     * ConcurrentModificationException.
     */
    private final List<MediastreamPlayerCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * The loading thread's results and the Cast failure are posted through this main-looper
     * handler, so callbacks run on the UI thread and after the constructor has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * reloadPlayer replaces this config, while playItem writes a new id into the current one.
     */
    private MediastreamPlayerConfig config;
    /**
     * Starts empty, so playItem and castMedia find no prev, next, title or poster before the first
     * show.
     */
    private JSONObject mediaInfo = new JSONObject();
    /**
     * The URI last handed to ExoPlayer. castMedia sends the same one to the Cast receiver.
     */
    private String src;
    /**
     * Created on the first show that has an ad URL and reused for every later item.
     */
    private ImaAdsLoader adsLoader;
    /**
     * normalWidth, normalHeight and normalOrientation hold what enterFullscreen replaced, for
     * exitFullscreen to restore.
     */
    private int normalWidth;
    private int normalHeight;
    private int normalOrientation;

    public MediastreamPlayer(Context context, MediastreamPlayerConfig config, FrameLayout container, PlayerView playerView) {
        this.context = context;
        this.config = config;
        this.container = container;
        this.playerView = playerView;
        trackSelector = new DefaultTrackSelector(context);
        msPlayer = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
        // Turns ExoPlayer's state changes and errors into callback events.
        msPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    callbacks.forEach(MediastreamPlayerCallback::onReady);
                } else if (state == Player.STATE_ENDED) {
                    callbacks.forEach(MediastreamPlayerCallback::onEnd);
                    // Reads the current config through the outer instance, so a config swapped in
                    // by reloadPlayer decides whether the next item follows. playNext does nothing
                    // when the info has no next id.
                    if (MediastreamPlayer.this.config.loadNextAutomatically) {
                        playNext();
                    }
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // isPlaying true maps to onPlay and false to onPause, so a buffering stall also
                // reports onPause.
                callbacks.forEach(isPlaying ? MediastreamPlayerCallback::onPlay : MediastreamPlayerCallback::onPause);
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                callbacks.forEach(callback -> callback.onError(error.getMessage()));
            }
        });
        playerView.setPlayer(msPlayer);
        if (config.castAvailable) {
            setupCast();
        }
        if (config.initPlayerOnFullScreenMode) {
            enterFullscreen();
        }
        // newItem is false here, so the first item raises no onConfigChange. Only items reached
        // through playNext or playPrev do.
        load(false);
    }

    /**
     * Plays config.src as it is, or asks the platform for the media info at {host}/{type}/{id}.json
     * and plays the source that it names for config.videoFormat. The host is the mediastream.host
     * system property when it is set, else the config's environment.
     */
    private void load(boolean newItem) {
        // The thread reads this local reference, so a later reloadPlayer that swaps this.config
        // doesn't change which config the request is built from. show, however, reads the current
        // this.config for its settings.
        MediastreamPlayerConfig loading = config;
        if (loading.src != null) {
            // A local source has no media info, so the controls see no prev or next and castMedia
            // sends an empty title.
            show(new JSONObject(), loading.src, newItem);
            // Posted, unlike show, so a callback added right after the constructor returns still
            // receives it.
            handler.post(() -> callbacks.forEach(MediastreamPlayerCallback::onLocalSourceAdded));
            return;
        }
        // The request runs off the main thread, and both outcomes come back through the handler.
        new Thread(() -> {
            try {
                // The access token, when it is set, is appended as the only query parameter.
                String url = System.getProperty("mediastream.host", loading.environment.toString())
                        + "/" + loading.type + "/" + loading.id + ".json"
                        + (loading.accessToken != null ? "?access_token=" + loading.accessToken : "");
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Any status other than 200, including the other 2xx codes, counts as a failure
                // and reaches the callbacks as onError with this message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("The platform answered " + connection.getResponseCode() + " for " + url);
                }
                // Reads the whole body as UTF-8 before parsing it. A body that isn't a JSON object
                // throws into the same catch.
                JSONObject info = new JSONObject(Util.fromUtf8Bytes(Util.toByteArray(connection.getInputStream())));
                // The source is chosen by the format's string form inside the src object. A
                // missing src object or a missing key throws a JSONException and ends in onError.
                String source = info.getJSONObject("src").getString(loading.videoFormat.toString());
                handler.post(() -> show(info, source, newItem));
            } catch (Exception e) {
                // A failure in the fetch, the status check or the parse arrives as onError on the
                // main thread. msPlayer is left as it was.
                handler.post(() -> callbacks.forEach(callback -> callback.onError(e.getMessage())));
            }
        }).start();
    }

    /**
     * Moves the player onto a new source and reapplies every playback setting from the current
     * config, so a reload doesn't keep the previous item's settings.
     */
    private void show(JSONObject info, String source, boolean newItem) {
        // Kept for playItem and castMedia, which read the last shown item.
        mediaInfo = info;
        src = source;
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        // When the config names a Referer, it is sent as a default header on this source's media
        // requests.
        if (config.referer != null) {
            dataSourceFactory.setDefaultRequestProperties(Collections.singletonMap("Referer", config.referer));
        }
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        MediaItem.Builder mediaItem = new MediaItem.Builder().setUri(source);
        if (config.adURL != null) {
            // Built only once. Later items reuse the same loader, whose listeners already fan out
            // to the callbacks.
            if (adsLoader == null) {
                adsLoader = new ImaAdsLoader.Builder(context)
                        .setAdEventListener(this::onAdEvent)
                        .setAdErrorListener(event -> callbacks.forEach(MediastreamPlayerCallback::onAdError))
                        .build();
                adsLoader.setPlayer(msPlayer);
            }
            // The provider returns the same loader for any ad tag, and the PlayerView hosts the ad
            // overlay.
            mediaSourceFactory.setAdsLoaderProvider(adTag -> adsLoader).setAdViewProvider(playerView);
            // The ad tag is the base URL followed by getAdQueryString. For example, one custom
            // attribute a = 1 gives .../vast.xml?mobile=true&custom.a=1.
            mediaItem.setAdTagUri(config.adURL + config.getAdQueryString());
        }
        // Set on every show, so turning denyAdaptativeMode off in a reload turns the forced
        // highest bitrate off again.
        trackSelector.setParameters(trackSelector.buildUponParameters().setForceHighestSupportedBitrate(config.denyAdaptativeMode));
        // startAt is in seconds and ExoPlayer expects milliseconds. The long multiplier keeps
        // large values from overflowing int. For example, 90 becomes 90000 ms.
        msPlayer.setMediaSource(mediaSourceFactory.createMediaSource(mediaItem.build()), config.startAt * 1000L);
        msPlayer.setRepeatMode(config.loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        // Mute takes precedence over volume, and with no volume set the player plays at 1. For
        // example, volume 0.5 with mute false gives 0.5.
        msPlayer.setVolume(config.mute ? 0 : config.volume != null ? config.volume : 1);
        // Set before prepare, so with autoplay off the item loads and then waits in the ready
        // state.
        msPlayer.setPlayWhenReady(config.autoplay);
        msPlayer.prepare();
        playerView.setUseController(config.showControls);

        // The presence of a prev or next key, whatever its value, decides the controls' and the
        // notification config's prev and next states.
        boolean havePrev = info.has("prev");
        boolean haveNext = info.has("next");
        // DVR matters only for live items. Any non-live config gets the on-demand layout even when
        // dvr is set.
        if (config.type == MediastreamPlayerConfig.VideoTypes.LIVE && config.dvr) {
            MediastreamPlayerCustomizer.customizeForDvr(playerView, this, info, havePrev, haveNext);
        } else if (config.type == MediastreamPlayerConfig.VideoTypes.LIVE) {
            MediastreamPlayerCustomizer.customizeForLive(playerView, this, info, havePrev, haveNext);
        } else {
            MediastreamPlayerCustomizer.customizeForVodAod(playerView, this, info, havePrev, haveNext);
        }
        // Only playItem passes true, so the notification config changes for linked items and not
        // for the first load or a reload.
        if (newItem) {
            MediastreamMiniPlayerConfig miniPlayerConfig = new MediastreamMiniPlayerConfig();
            // optString gives an empty string for an absent key, so a missing title still yields a
            // non-null songName.
            miniPlayerConfig.songName = info.optString("title");
            miniPlayerConfig.description = info.optString("description");
            miniPlayerConfig.imageUrl = info.optString("poster");
            miniPlayerConfig.imageIconUrl = R.drawable.ic_play_notification;
            miniPlayerConfig.setStatePrev = havePrev;
            miniPlayerConfig.setStateNext = haveNext;
            callbacks.forEach(callback -> callback.onConfigChange(miniPlayerConfig));
        }
    }

    private void onAdEvent(AdEvent event) {
        // Only these five ad event types reach the callbacks, and every other IMA event is
        // dropped.
        switch (event.getType()) {
            case LOADED:
                callbacks.forEach(MediastreamPlayerCallback::onAdLoaded);
                break;
            case STARTED:
                callbacks.forEach(MediastreamPlayerCallback::onAdPlay);
                break;
            case PAUSED:
                callbacks.forEach(MediastreamPlayerCallback::onAdPause);
                break;
            case RESUMED:
                callbacks.forEach(MediastreamPlayerCallback::onAdResume);
                break;
            case COMPLETED:
                callbacks.forEach(MediastreamPlayerCallback::onAdEnded);
                break;
            default:
                break;
        }
    }

    /**
     * Without Google Play services CastContext can't be had: callbacks then hear
     * onCastAvailable(false), after they have been added, and playback stays local.
     */
    private void setupCast() {
        try {
            CastContext castContext = CastContext.getSharedInstance(context);
            // Any state other than NO_DEVICES_AVAILABLE, including not connected, counts as
            // available.
            castContext.addCastStateListener(state ->
                    callbacks.forEach(callback -> callback.onCastAvailable(state != CastState.NO_DEVICES_AVAILABLE)));
            castContext.getSessionManager().addSessionManagerListener(new SessionManagerListener<CastSession>() {
                @Override
                public void onSessionStarting(CastSession session) {
                    callbacks.forEach(MediastreamPlayerCallback::onCastSessionStarting);
                }

                @Override
                public void onSessionStarted(CastSession session, String sessionId) {
                    callbacks.forEach(MediastreamPlayerCallback::onCastSessionStarted);
                    // A session that has just started or resumed gets the current item loaded on
                    // the receiver.
                    castMedia(session);
                }

                @Override
                public void onSessionStartFailed(CastSession session, int error) {
                    callbacks.forEach(MediastreamPlayerCallback::onCastSessionStartFailed);
                }

                @Override
                public void onSessionEnding(CastSession session) {
                    callbacks.forEach(MediastreamPlayerCallback::onCastSessionEnding);
                }

                @Override
                public void onSessionEnded(CastSession session, int error) {
                    callbacks.forEach(MediastreamPlayerCallback::onCastSessionEnded);
                }

                @Override
                public void onSessionResuming(CastSession session, String sessionId) {
                    callbacks.forEach(MediastreamPlayerCallback::onCastSessionResuming);
                }

                @Override
                public void onSessionResumed(CastSession session, boolean wasSuspended) {
                    callbacks.forEach(MediastreamPlayerCallback::onCastSessionResumed);
                    castMedia(session);
                }

                @Override
                public void onSessionResumeFailed(CastSession session, int error) {
                    callbacks.forEach(MediastreamPlayerCallback::onCastSessionResumeFailed);
                }

                @Override
                public void onSessionSuspended(CastSession session, int reason) {
                    callbacks.forEach(MediastreamPlayerCallback::onCastSessionSuspended);
                }
            }, CastSession.class);
        } catch (Exception e) {
            handler.post(() -> callbacks.forEach(callback -> callback.onCastAvailable(false)));
        }
    }

    private void castMedia(CastSession session) {
        // The receiver's metadata comes from the last shown media info. A local src leaves the
        // title empty and adds no image.
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, mediaInfo.optString("title"));
        if (mediaInfo.has("poster")) {
            metadata.addImage(new WebImage(Uri.parse(mediaInfo.optString("poster"))));
        }
        // CAST_CONTENT_TYPES is indexed by the format's ordinal, so the array must match the enum
        // in both order and length.
        session.getRemoteMediaClient().load(new MediaInfo.Builder(src)
                .setContentType(CAST_CONTENT_TYPES[config.videoFormat.ordinal()])
                .setStreamType(config.type == MediastreamPlayerConfig.VideoTypes.LIVE
                        ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata)
                .build());
        // Local playback pauses once the receiver has been asked to load, so the item doesn't play
        // in two places.
        msPlayer.pause();
    }

    public void play() {
        msPlayer.play();
    }

    public void pause() {
        msPlayer.pause();
    }

    public boolean isPlaying() {
        return msPlayer.isPlaying();
    }

    /**
     * Installs a whole new config and loads it with newItem false, so no onConfigChange is raised.
     * onNewSourceAdded fires right away, before a platform fetch has finished.
     */
    public void reloadPlayer(MediastreamPlayerConfig config) {
        this.config = config;
        load(false);
        callbacks.forEach(MediastreamPlayerCallback::onNewSourceAdded);
    }

    public MediastreamPlayerConfig getCurrentMediaConfig() {
        return config;
    }

    public Context getPlayerContext() {
        return context;
    }

    /**
     * There is no way to remove a callback, and one added twice hears every event twice.
     */
    public void addPlayerCallback(MediastreamPlayerCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Loads the item that the media info names as next, of the same type.
     */
    public void playNext() {
        playItem("next");
    }

    public void playPrev() {
        playItem("prev");
    }

    /**
     * Does nothing when the last media info lacks the key. Otherwise it writes the linked id into
     * the current config, so getCurrentMediaConfig reports the id now playing, and loads that id
     * with newItem true.
     */
    private void playItem(String which) {
        if (mediaInfo.has(which)) {
            config.id = mediaInfo.optString(which);
            load(true);
        }
    }

    /**
     * Only notifies the callbacks. Unlike playNext, it loads nothing.
     */
    public void next() {
        callbacks.forEach(MediastreamPlayerCallback::onNext);
    }

    public void previous() {
        callbacks.forEach(MediastreamPlayerCallback::onPrevious);
    }

    public void enterFullscreen() {
        // The size is saved and changed only if the container already has layout params.
        ViewGroup.LayoutParams params = container.getLayoutParams();
        if (params != null) {
            normalWidth = params.width;
            normalHeight = params.height;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            container.setLayoutParams(params);
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Saved so that exitFullscreen can restore the orientation the activity had, such as
            // SCREEN_ORIENTATION_UNSPECIFIED.
            normalOrientation = activity.getRequestedOrientation();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            // Hides the status and navigation bars. Sticky immersive mode lets a swipe show them
            // briefly without leaving the mode.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        isOnFullscreen = true;
        callbacks.forEach(MediastreamPlayerCallback::onFullscreen);
    }

    public void exitFullscreen() {
        ViewGroup.LayoutParams params = container.getLayoutParams();
        if (params != null) {
            // Restores what the last enterFullscreen saved.
            params.width = normalWidth;
            params.height = normalHeight;
            container.setLayoutParams(params);
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.setRequestedOrientation(normalOrientation);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        isOnFullscreen = false;
        callbacks.forEach(MediastreamPlayerCallback::offFullscreen);
    }

    /**
     * Opens ExoPlayer's track selection dialog for the video renderer, or for the first renderer
     * with tracks where the stream has no video, so that the quality can be chosen.
     */
    public void showSettingsMenu() {
        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        // Null before any tracks have been mapped, for example while the source is still loading,
        // and then no menu opens.
        if (trackInfo == null) {
            return;
        }
        // The first renderer with tracks is taken, and any video renderer with tracks replaces it.
        // For example, [video empty, audio, text] gives 1 and [video, audio] gives 0. With no
        // tracks at all, nothing opens.
        int renderer = -1;
        for (int i = 0; i < trackInfo.getRendererCount(); i++) {
            if (trackInfo.getTrackGroups(i).length > 0 && (renderer < 0 || trackInfo.getRendererType(i) == C.TRACK_TYPE_VIDEO)) {
                renderer = i;
            }
        }
        if (renderer >= 0) {
            // ExoPlayer builds an AppCompat dialog where AppCompat is present, so it gets an AppCompat theme
            new TrackSelectionDialogBuilder(context, "Quality", trackSelector, renderer)
                    .setTheme(R.style.Theme_AppCompat_Dialog_Alert).build().show();
        }
    }
}
