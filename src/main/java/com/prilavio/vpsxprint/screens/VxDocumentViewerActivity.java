package com.prilavio.vpsxprint.screens;

import android.os.Bundle;
import android.webkit.WebView;


import com.prilavio.vpsxprint.Message;
import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxInitialize;
import com.prilavio.vpsxprint.screens.views.VxInterface;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

public class VxDocumentViewerActivity extends MAMAppCompatActivity {

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        VxInitialize.initializeActivity(this);

        setContentView(R.layout.activity_document_viewer);

        VxInitialize.initializeLayout(this);

        VxInterface.setupToolbar(this,true);

        try {
            String url = "file://";

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                url = url + extras.getString("file");
            }

            WebView webView = findViewById(R.id.document_viewer);
            // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

            webView.loadUrl(url);

            // The title is the text after the last '/'. For "file:///docs/a.pdf" it is "a.pdf",
            // and with no extra it is empty.
            setTitle(url.substring(url.lastIndexOf("/") + 1));
        } catch (Exception e) {
            Message.logException("VxDocumentViewerActivity","",e);
        }
    }
}
