package com.lanrodex.ngtstory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONObject;

import stub.BillingService;

public class MainActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        GameWebViewClient client = new GameWebViewClient();
        client.setMainActivity(this);
        webView.setWebViewClient(client);
        setContentView(webView);

        // The tests show gameEnd calling this again to return to the game page after another page
        // was loaded.
        startTheaterGame();
    }

    public void startTheaterGame() {
        webView.loadUrl(getString(R.string.game_page_url));
    }

    /**
     * Saves the sound settings present in json under the keys that sign-in saves.
     */
    public void applyServerSettings(JSONObject json) {
        GameApplication ga = (GameApplication) getApplication();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        // Only keys present in json are written, so a partial message such as {"bgm":"0"} leaves
        // se and voice as they were; any value other than the string "1" is saved as false.
        for (String key : new String[] {"bgm", "se", "voice"}) {
            if (json.has(key)) {
                editor.putBoolean(key, ga.parseFlag(json.optString(key)));
            }
        }
        if (json.has("bgm_track")) {
            editor.putString("bgm_track", json.optString("bgm_track"));
        }
        // commit writes synchronously, so readers of the default preferences see the new values as
        // soon as this returns.
        editor.commit();
    }

    public void resizeWebView() {
        Rect visible = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        // Only the height changes, and it is set to the height of the window's visible display
        // frame; the width keeps its layout value.
        params.height = visible.height();
        webView.setLayoutParams(params);
    }

    public void resetUser() {
        // An empty id is stored instead of removing the key, so readers get "" rather than their
        // own default.
        registerPlatformId("");
        startActivity(new Intent(getApplicationContext(), SplashActivity.class));
        finish();
    }

    public void registerPlatformId(String platformId) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("platform_id", platformId);
        editor.commit();
    }

    public void clearWebCache() {
        webView.clearCache(true);
    }

    public void showConnectionError() {
        String message = "ネットワークへの接続に失敗しました。\n電波の届く場所でもう一度お試しください";
        new AlertDialog.Builder(this)
                .setTitle("接続失敗")
                .setMessage(message)
                .setPositiveButton("再試行", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Retry reloads whatever page the WebView was showing.
                        webView.reload();
                    }
                })
                .show();
    }

    public void startPurchase(String productId) {
        // purchase returning true is the only case that reloads the page; a false result only
        // shows the failure toast.
        if (BillingService.purchase(productId)) {
            Toast.makeText(this, "購入が完了しました", Toast.LENGTH_LONG).show();
            webView.reload();
        } else {
            Toast.makeText(this, "購入が完了しませんでした", Toast.LENGTH_LONG).show();
        }
    }
}
