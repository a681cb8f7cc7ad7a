// Stand-in for the Crosswalk web runtime's bitmap callback (not served by any registry).
package org.xwalk.core;

import android.graphics.Bitmap;

public abstract class XWalkGetBitmapCallback {
    public abstract void onFinishGetBitmap(Bitmap bitmap, int response);
}
