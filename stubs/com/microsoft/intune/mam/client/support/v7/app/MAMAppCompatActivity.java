// Stand-in for the Intune MAM SDK: AppCompatActivity base handing the lifecycle calls to their onMAM* forms.
package com.microsoft.intune.mam.client.support.v7.app;

import androidx.appcompat.app.AppCompatActivity;
import android.content.Intent;
import android.os.Bundle;

public class MAMAppCompatActivity extends AppCompatActivity {
    /**
     * These overrides are not final here, but the Intune SDK marks these lifecycle methods final,
     * so subclasses can override only the onMAM forms.
     */
    @Override protected void onCreate(Bundle savedInstanceState) { onMAMCreate(savedInstanceState); }
    public void onMAMCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }
    @Override protected void onResume() { onMAMResume(); }
    public void onMAMResume() { super.onResume(); }
    @Override protected void onPause() { onMAMPause(); }
    public void onMAMPause() { super.onPause(); }
    @Override protected void onDestroy() { onMAMDestroy(); }
    public void onMAMDestroy() { super.onDestroy(); }
    @SuppressWarnings("deprecation") @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { onMAMActivityResult(requestCode, resultCode, data); }
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); }
}
