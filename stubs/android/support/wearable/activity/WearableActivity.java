// Stand-in for the Wear support library's WearableActivity (not served here): a plain Activity whose setAmbientEnabled() does nothing more.
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {

    /** There is no ambient mode here, so this only accepts the call. */
    public void setAmbientEnabled() {
    }
}
