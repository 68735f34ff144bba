// Stand-in for the Fabric SDK (an outside service), not the real SDK.
// It has only the member the app uses and does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
