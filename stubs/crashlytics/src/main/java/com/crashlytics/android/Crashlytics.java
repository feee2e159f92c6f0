// Stand-in for Crashlytics: crash reporting is a remote service, so this kit reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
