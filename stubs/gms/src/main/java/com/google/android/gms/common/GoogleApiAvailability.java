// Stand-in for Play services' GoogleApiAvailability: Play services are always reported available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public String getErrorString(int errorCode) {
        // Every non-zero code gets the unknown-code text here; the library names each known code.
        return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "UNKNOWN_ERROR_CODE(" + errorCode + ")";
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return errorCode == ConnectionResult.SUCCESS ? null
                : new AlertDialog.Builder(activity).setMessage(getErrorString(errorCode)).create();
    }
}
