// Stand-in for the Intune MAM SDK: an app policy that allows saving and sharing.
package com.microsoft.intune.mam.policy;

import android.content.Intent;

public class AppPolicy {
    public boolean getIsSaveToLocationAllowed(SaveLocation location, String username) {
        return true;
    }

    public boolean areIntentActivitiesAllowed(Intent intent) {
        return true;
    }
}
