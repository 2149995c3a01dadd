/*
 * Supplies the Cast framework's settings: sessions go to the default media receiver, and the
 * expanded controller screen is MediastreamExpandedControlsActivity. No extra session providers
 * are offered.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

import java.util.List;

public class MediastreamCastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {

        return new CastOptions.Builder()
                .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .setCastMediaOptions(new CastMediaOptions.Builder()
                        .setExpandedControllerActivityClassName(MediastreamExpandedControlsActivity.class.getName())
                        .build())
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // A null list means the default Cast session provider is the only one.
        return null;
    }

}
