// Stand-in for the Intune MAM SDK: plain Activity base handing onCreate to onMAMCreate.
package com.microsoft.intune.mam.client.app;

import android.app.Activity;
import android.os.Bundle;

public class MAMActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) { onMAMCreate(savedInstanceState); }
    public void onMAMCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }
}
