/*
 * Expanded Cast controller screen named by the options provider; it adds nothing to the framework
 * activity and only forwards onCreate.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.os.Bundle;
import android.os.PersistableBundle;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

public class MediastreamExpandedControlsActivity extends ExpandedControllerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }
}
