/*
 * Shows the transfer page in a WebView whose GameWebViewClient holds this activity. When
 * scheduleSplash is called, it returns to SplashActivity after a short delay and finishes itself,
 * so the transfer screen is not left behind.
 */
package com.lanrodex.ngtstory;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

public class TransferActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        GameWebViewClient client = new GameWebViewClient();
        client.setTransferActivity(this);
        webView.setWebViewClient(client);
        setContentView(webView);

        webView.loadUrl(getString(R.string.transfer_page_url));
    }

    /**
     * Returns to the splash screen once the page's own call has finished.
     */
    public void scheduleSplash() {
        // new Handler() binds to the calling thread's looper, so this must be called on a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(getApplicationContext(), SplashActivity.class));
                finish();
            }
        }, 500);
    }
}
