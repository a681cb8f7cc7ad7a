// Stand-in for the Crosswalk web runtime's XWalkActivity (not served by any registry).
package org.xwalk.core;

import android.app.Activity;

public abstract class XWalkActivity extends Activity {

    private boolean ready = false;

    /**
     * The runtime is bundled here, so it is ready as soon as the activity first resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!ready) {
            ready = true;
            onXWalkReady();
        }
    }

    protected abstract void onXWalkReady();
}
