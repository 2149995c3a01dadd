/*
 * Checks the Cast wiring. The manifest's options provider must name the expected receiver and the
 * expanded controls activity. A player with Cast enabled must still play locally when no
 * CastContext can be obtained.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediastreamCastTest {

    @Test
    public void theManifestsOptionsProviderNamesTheReceiverAndTheExpandedControls() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Reads the provider class name from the application's manifest meta-data, which is where
        // the Cast framework looks for it.
        String provider = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
        // Instantiated through its no-argument constructor, then asked for its options.
        CastOptions options = ((OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance())
                .getCastOptions(context);
        assertEquals("CC1AD845", options.getReceiverApplicationId());
        assertEquals(MediastreamExpandedControlsActivity.class.getName(),
                options.getCastMediaOptions().getExpandedControllerActivityClassName());
    }

    @Test
    public void withoutCastTheCastEnabledPlayerPlaysLocally() throws Exception {
        TestSupport t = new TestSupport();
        MediastreamPlayerConfig config = TestSupport.config("a1");
        config.castAvailable = true;
        t.player(config);
        // onCastAvailable comes from setupCast's catch path, posted to the main looper, while
        // onReady shows that local playback went ahead.
        TestSupport.waitFor(() -> t.events.contains("onCastAvailable") && t.events.contains("onReady"));
        assertEquals(false, t.lastArgument.get("onCastAvailable"));
    }
}
