// Stand-in for the Intune MAM SDK: Application base whose onCreate hands on to onMAMCreate.
package com.microsoft.intune.mam.client.app;

import android.app.Application;

public class MAMApplication extends Application {
    @Override
    public void onCreate() {
        onMAMCreate();
    }

    public void onMAMCreate() {
        super.onCreate();
    }
}
