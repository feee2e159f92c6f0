// Stand-in for Fabric: takes its kits and sends nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private static final Fabric SINGLETON = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return SINGLETON;
    }
}
