// Stand-in for the support RenderScript library's context (not served here): the blur runs on the
// Java side, so there is nothing to hold.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /**
     * Does nothing; the library's destroy tears down the native context.
     */
    public void destroy() {
    }
}
