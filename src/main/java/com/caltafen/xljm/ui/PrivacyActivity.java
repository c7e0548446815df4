/*
 * Shows a server-hosted static page in a WebView with JavaScript enabled. The URL is serverUrl,
 * then "static/", then pageName() and "_xljm.html". Links stay inside the WebView, and the back
 * button steps back through its history before closing the screen.
 */
package com.caltafen.xljm.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.caltafen.xljm.R;

import config.AppChannel;

public class PrivacyActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        WebView webView = findViewById(R.id.privacy_page);
        webView.setWebChromeClient(new WebChromeClient());
        //支持javaScript
        webView.getSettings().setJavaScriptEnabled(true);
        // With pageName "privacy" this loads serverUrl followed directly by
        // "static/privacy_xljm.html".
        webView.loadUrl(AppChannel.serverUrl+"static/"+pageName()+"_xljm.html");
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                //点击网页里面的链接还是在当前的webView里跳转，不跳到浏览器那边
                view.loadUrl(url);
                // Returning true after loading the link tells the WebView it has been handled, so
                // the system browser is not opened.
                return true;
            }
        });

        ImageView backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back walks the WebView history first; the activity finishes only when there is
                // no page to go back to.
                if (webView.canGoBack()) {
                    // webview返回上一页
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

    }

    /** The static page this screen shows; the other page screens name their own. */
    protected String pageName() {
        return "privacy";
    }

}
