/*
 * Listener contract for playback, ad, fullscreen, mini-player and Cast session events; an
 * implementer must define every method, even with empty bodies, as the service's notification
 * listener does.
 */
package am.mediastre.mediastreamplatformsdkandroid;

public interface MediastreamPlayerCallback {
    void onPlay();
    void onPause();
    void onReady();
    void onEnd();
    void onError(String message);
    void onNext();
    void onPrevious();
    void onFullscreen();
    void offFullscreen();
    void onNewSourceAdded();
    void onLocalSourceAdded();
    void onAdPlay();
    void onAdPause();
    void onAdLoaded();
    void onAdResume();
    void onAdEnded();
    void onAdError();
    /**
     * Carries the new mini-player state; the service redraws its notification from it.
     */
    void onConfigChange(MediastreamMiniPlayerConfig miniPlayerConfig);
    void onCastAvailable(Boolean isAvailable);
    void onCastSessionStarting();
    void onCastSessionStarted();
    void onCastSessionStartFailed();
    void onCastSessionEnding();
    void onCastSessionEnded();
    void onCastSessionResuming();
    void onCastSessionResumed();
    void onCastSessionResumeFailed();
    void onCastSessionSuspended();
}
