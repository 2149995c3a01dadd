/*
 * Stand-in for ExoPlayer's IMA extension, which no registry serves; the ad service is not rebuilt.
 * Only the members the player calls are here. It fetches the ad tag over HTTP, reports a LOADED
 * AdEvent for a 200 answer and an AdErrorEvent otherwise, and hands ExoPlayer an ad playback state
 * with no ad groups so that the content plays. It plays no ad.
 */
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class ImaAdsLoader implements AdsLoader {

    public static final class Builder {
        private AdEvent.AdEventListener adEventListener;
        private AdErrorEvent.AdErrorListener adErrorListener;

        public Builder(Context context) {
        }

        public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
            this.adEventListener = adEventListener;
            return this;
        }

        public Builder setAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener) {
            this.adErrorListener = adErrorListener;
            return this;
        }

        public ImaAdsLoader build() {
            return new ImaAdsLoader(adEventListener, adErrorListener);
        }
    }

    private final AdEvent.AdEventListener adEventListener;
    private final AdErrorEvent.AdErrorListener adErrorListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ImaAdsLoader(AdEvent.AdEventListener adEventListener, AdErrorEvent.AdErrorListener adErrorListener) {
        this.adEventListener = adEventListener;
        this.adErrorListener = adErrorListener;
    }

    /**
     * Keeps nothing, and start needs no player, unlike ExoPlayer's ImaAdsLoader, which requires
     * setPlayer before the player is prepared.
     */
    @Override
    public void setPlayer(Player player) {
    }

    @Override
    public void release() {
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
                      AdViewProvider adViewProvider, EventListener eventListener) {
        // Unlike ExoPlayer's ImaAdsLoader, which requests ads through the IMA SDK, this makes one
        // plain GET with no timeout set; an I/O failure counts as status -1 and gives the error
        // event.
        new Thread(() -> {
            int status;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(adTagDataSpec.uri.toString()).openConnection();
                status = connection.getResponseCode();
                connection.disconnect();
            } catch (IOException e) {
                status = -1;
            }
            int answer = status;
            handler.post(() -> {
                if (answer == 200 && adEventListener != null) {
                    adEventListener.onAdEvent(new AdEvent() {
                        public AdEventType getType() { return AdEventType.LOADED; }
                        public Ad getAd() { return null; }
                        public Map<String, String> getAdData() { return null; }
                    });
                } else if (answer != 200 && adErrorListener != null) {
                    AdError error = new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.FAILED_TO_REQUEST_ADS,
                            "The ad tag answered " + answer);
                    adErrorListener.onAdError(new AdErrorEvent() {
                        public AdError getError() { return error; }
                        public Object getUserRequestContext() { return null; }
                    });
                }
                eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
            });
        }).start();
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup, IOException exception) {
    }
}
