// Stand-in for Crashlytics NDK: native crash reporting is a remote service, so this kit reports nothing.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
