/*
 * Lets the game's web page call into the app by navigating to special URLs, and reports page-load
 * and network problems to whichever activity hosts the WebView. shouldOverrideUrlLoading splits
 * each URL. The native scheme is dispatched by handleNativeCall, which uses the host as the
 * command name, the path as positional data and the query as a JSON message. browserhttp and
 * browserhttps are reopened as ordinary http or https intents, and any other URL shows a progress
 * dialog and loads only when the device is online. hostType selects the host activity (0 splash, 1
 * main, 2 transfer); the setter for that activity sets it, and it stays 0 otherwise.
 */
package com.lanrodex.ngtstory;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class GameWebViewClient extends WebViewClient {

    protected MainActivity mainActivity;
    protected SplashActivity splashActivity;
    protected TransferActivity transferActivity;
    protected int hostType; // 0:Splash 1:Main 2:Transfer
    private Dialog progressDialog;
    private AnimationDrawable spinnerAnimation;

    /**
     * Builds an ACTION_SEND intent with the message/rfc822 type, which the platform offers to
     * email apps; when no app can take it, a toast is shown instead of throwing.
     */
    private void sendEmail(final Context context, final String email, final String title, final String content) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        String[] array = {email};
        intent.putExtra(Intent.EXTRA_EMAIL, array);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        try {
            context.startActivity(intent);
        } catch (final ActivityNotFoundException ex) {
            Toast.makeText(context, "メールアプリが見つかりません", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses getPackageInfo as a presence test: it throws when the package is not installed, and any
     * exception is counted as not installed.
     */
    private boolean isAppInstalled(final Context context, final String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (final Exception ex) {
        }
        return false;
    }

    private void openTwitterProfile(final Context context, final String screenName) {
        Logger.log(screenName);

        // The activation message is preset and is shown only if the app is installed but starting
        // its intent throws; a successful start returns before the toast.
        String toast = "";
        if (isAppInstalled(context, "com.twitter.android")) {
            toast = "Twitterアプリのアクティベーションが行われていません";
            final String uri = "twitter://user?screen_name=" + screenName;
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uri));
                context.startActivity(intent);
                return; // 成功
            } catch (final Exception ex) {
            }
        } else {
            toast = "Twitterアプリがインストールされていません";
        }
        Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
    }
    /**
     * Passes the server settings to the main activity, then turns the user's bgm preference (on by
     * default) into a play or stop command for the stored bgm_track id. Both commands always use a
     * 1000 ms fade, loopCount 2 and noPlaySameId.
     */
    private void handleAudioSetting(JSONObject json) {

        mainActivity.applyServerSettings(json);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext());

        if (settings.getBoolean("bgm", true)) {
            // BGMをオン

            Logger.log("BGM鳴らす");
            try {
                JSONObject bgmJson = new JSONObject();
                bgmJson.put("method", "play");
                bgmJson.put("id", settings.getString("bgm_track", ""));
                bgmJson.put("fadeDuration", 1000);
                bgmJson.put("loopCount", 2);
                bgmJson.put("noPlaySameId", true);

                SoundManager.getInstance().handleCommand(bgmJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // BGMをオフ

            Logger.log("BGM鳴らさない");
            try {
                JSONObject bgmJson = new JSONObject();
                bgmJson.put("method", "stop");
                bgmJson.put("id", settings.getString("bgm_track", ""));
                bgmJson.put("fadeDuration", 1000);
                bgmJson.put("loopCount", 2);
                bgmJson.put("noPlaySameId", true);

                SoundManager.getInstance().handleCommand(bgmJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the spinner and dismisses the dialog; when no dialog was ever built, it does nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            spinnerAnimation.stop();
            progressDialog.dismiss();
        }
    }

    /**
     * Opens the store page for the given package id through the market scheme; the caller has
     * already removed the leading slash from the id.
     */
    private void openMarket(Context context, String data) {
        String uri = "market://details?id=" + data;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            context.startActivity(intent);
        } catch (final ActivityNotFoundException ex) {
            Toast.makeText(context, "Google Playアプリが見つかりません", Toast.LENGTH_LONG).show();
        }
    }

    private void shareLine(final Context context, final String text) {

        String toast = "";
        if (isAppInstalled(context, "jp.naver.line.android")) {
            toast = "LINEアプリのアクティベーションが行われていません";
            final String uri = "line://msg/text/" + Uri.encode(text);
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uri));
                context.startActivity(intent);
                return; // 成功
            } catch (final Exception ex) {
            }
        } else {
            toast = "LINEアプリがインストールされていません";
        }
        Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
    }

    private void shareTwitter(final Context context, final String message) {
        String toast = "";
        if (isAppInstalled(context, "com.twitter.android")) {
            toast = "Twitterアプリのアクティベーションが行われていません";
            final String uri = "twitter://post?message=" + Uri.encode(message);
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uri));
                context.startActivity(intent);
                return; // 成功
            } catch (final Exception ex) {
            }
        } else {
            toast = "Twitterアプリがインストールされていません";
        }
        Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
    }

    public void resizeWebView() {
        mainActivity.resizeWebView();
    }

    protected void openHttp(final Uri url) {
        openUri(url, "http");
    }

    /**
     * Rebuilds the URL with only the scheme changed, keeping host, path and query, so a
     * browserhttps URL becomes the same address under https. It then hands the URL to the host
     * activity to open in an external viewer.
     */
    protected void openUri(final Uri url, final String newScheme) {
        Uri.Builder builder = url.buildUpon();
        builder.scheme(newScheme);

        Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
        BaseActivity activity = (hostType == 0) ? this.splashActivity :
                (hostType == 1) ? this.mainActivity : this.transferActivity;
        activity.startActivity(intent);
    }

    public void setMainActivity(MainActivity activity) {
        this.mainActivity = activity;
        hostType = 1;
    }
    public void setTransferActivity(TransferActivity activity) {
        this.transferActivity = activity;
        hostType = 2;
    }

    /**
     * method is the URL host, data is its path (starting with a slash) and message is its query,
     * which is parsed as JSON. Methods that match no branch do nothing.
     */
    protected void handleNativeCall(String method, String data, String message) {
        if (message != null) {
            Logger.log(message);
        }
        SharedPreferences settings = null;
        BaseActivity activity = (hostType == 0) ? this.splashActivity :
                                (hostType == 1) ? this.mainActivity : this.transferActivity;
        settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        JSONObject json = null;
        // Malformed JSON abandons the whole call; a missing query takes the NullPointerException
        // branch and leaves json null for the handlers below.
        try {
            json = new JSONObject(message);
        } catch (final JSONException e) {
            return;
        } catch (final NullPointerException e) {
            json = null;
        }

        SoundEffectManager.getInstance().setEnabled(true);

        // bgm, se and voice commands are forwarded only while the matching preference is on; each
        // preference counts as true when it was never set.
        if (method.equals("bgm")) {
            Logger.log("BGM request");

            if (settings.getBoolean("bgm", true)) {
                SoundManager.getInstance().handleCommand(json);
            }

        } else if (method.equals("se")) {
            Logger.log("SE request");

            if (settings.getBoolean("se", true)) {
                SoundEffectManager.getInstance().handleRequest(json);
            }

        } else if (method.equals("scenarioStart")) {
            Logger.log("scenarioStart request");
        } else if (method.equals("scenarioEnd")) {
            Logger.log("scenarioEnd request");

        } else if (method.equals("voice")) {
            Logger.log("VOICE request");

            if (settings.getBoolean("voice", true)) {
                VoicePlayerManager.getInstance().playFromJson(json);
            }
        } else if (method.equals("audioSetting")) {
            Logger.log("Audio Setting request");

            handleAudioSetting(json);

        } else if (method.equals("payment")) {
            Logger.log("payment request");
            handlePurchase(json);
        } else if (method.equals("fb")) {
        } else if (method.equals("adjust")) {
        } else if (method.equals("email")) {
            Logger.log("email request");

            // Turns the two-character sequence backslash-n into a real newline before splitting.
            data = data.replace("\\n", "\n");
            // The path begins with the separator, so args[0] is empty:
            // /split/to/split/title/split/body yields address, subject and body in args 1 to 3.
            // The -1 limit keeps trailing empty fields, so an empty body still gives four entries.
            String[] args = data.split("/split/", -1);

            if (hostType == 0 || hostType == 1) {
                String toAddresses = args[1];
                String title = args[2];
                String body = args[3];

                if (hostType == 0) {
                    sendEmail(splashActivity, toAddresses, title, body);
                } else {
                    sendEmail(mainActivity, toAddresses, title, body);
                }
            }

        } else if (method.equals("twitter")) {
            Logger.log("twitter request");

            data = data.replace("\\n", "\n");
            String args[] = data.split("/split/", -1);

            if (hostType == 0) {
            } else if (hostType == 1) {
                String body = args[1];
                shareTwitter(mainActivity, body);
            }
        } else if (method.equals("twitterfollow")) {
            Logger.log("twitter follow request");

            data = data.replace("\\n", "\n");
            // Splits on single slashes, so a path of /name yields the screen name in args[1].
            String args[] = data.split("/", -1);

            if (hostType == 0) {
            } else if (hostType == 1) {
                String screenName = args[1];
                openTwitterProfile(mainActivity, screenName);
            }
        } else if (method.equals("line")) {
            Logger.log("line request");

            data = data.replace("\\n", "\n");
            String args[] = data.split("/split/", -1);

            if (hostType == 0) {
            } else if (hostType == 1) {
                String body = args[1];
                shareLine(mainActivity, body);
            }
        } else if (method.equals("market")) {
            Logger.log("market request");
            Logger.log(data);

            if (hostType == 0) {
            } else if (hostType == 1) {
                // substring(1) drops the leading slash of the path, turning /some.package into
                // some.package.
                openMarket(mainActivity, data.substring(1));
            }
        } else if (method.equals("resetuser")) {
            Logger.log("reset user request");

            if (hostType == 0) {
            } else if (hostType == 1) {
                mainActivity.resetUser();
            }
        } else if (method.equals("transfermail")) {
            Logger.log("update reset user request");
            // Reads json directly, so this command needs a query; platform_id defaults to an empty
            // string.
            Logger.log("platform_id:" + json.optString("platform_id", ""));

            String platform_id = json.optString("platform_id", "");

            if (hostType == 0) {
            } else if (hostType == 1) {
                mainActivity.registerPlatformId(platform_id);
            }
        } else if (method.equals("changeWebViewHwight")) {
            resizeWebView();
        } else if (method.equals("gameEnd")) {
                // In the main activity gameEnd starts the theater game; in the transfer activity
                // it schedules the splash screen.
                Logger.log("view close");
            if (hostType == 0) {
            } else if (hostType == 1) {
                mainActivity.startTheaterGame();
            } else if (hostType == 2) {
                transferActivity.scheduleSplash();
            }
        } else if (method.equals("cacheClear")) {
            Logger.log("cache delete");
            if (hostType == 0) {
            } else if (hostType == 1) {
                mainActivity.clearWebCache();
            }
        } else if (method.equals("changeMenuVisible")) {
            String status = json.optString("status", "");
        } else if (method.equals("changeMenuSelect")) {
            Logger.log("changeMenuSelect " + json.optInt("number", 0));
            int number = json.optInt("number", 0);
        } else if (method.equals("changeMenuEnable")) {
            Logger.log("changeMenuEnable " + json.optString("number", ""));
            int number = json.optInt("number", 0);
        } else if (method.equals("assetDownload")) {
            Logger.log("changeMenuEnable " + json.optString("number", ""));
            splashActivity.fetchAssetList();
        }
    }

    /**
     * Reads productId, which is empty when absent, and starts the purchase flow on the main
     * activity.
     */
    protected void handlePurchase(JSONObject json) {
        String productId = json.optString("productId");
        Logger.log(productId);

        mainActivity.startPurchase(productId);
    }

    /**
     * Builds a dialog only when the host is the main activity. A dialog that is already visible is
     * kept; otherwise any old one is dismissed and a fresh one is built.
     */
    public void showProgress() {

        if (progressDialog != null) {
            if (progressDialog.isShowing() == true) {
                return;
            }
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        final MainActivity activity = mainActivity;
        if (activity == null) {
            return;
        }

        progressDialog = new Dialog(activity, R.style.MyProgressTheme);
        progressDialog.setContentView(R.layout.my_progress_dialog);

        WindowManager.LayoutParams params = progressDialog.getWindow().getAttributes();

        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Sets the dialog width to 360 scaled pixels, so a scaledDensity of 2.0 gives 720 pixels.
        params.width = (int) (360 * metrics.scaledDensity);
        progressDialog.getWindow().setAttributes(params);
        progressDialog.show();

        // Start the spinner animation.
        ImageView spinnerImage = progressDialog.findViewById(R.id.image);

        spinnerImage.setBackgroundResource(R.drawable.ic_spinner);
        // The background drawable is cast to AnimationDrawable, so ic_spinner must be an
        // animation-list resource.
        spinnerAnimation = (AnimationDrawable) spinnerImage.getBackground();
        spinnerAnimation.start();
    }

    protected void openHttps(final Uri url) {
        openUri(url, "https");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Each finished page load hides the progress dialog that shouldOverrideUrlLoading opened.
        dismissProgress();

        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        // Only the splash and main activities react here; the transfer activity gets no error
        // screen.
        if (hostType == 0) {
            splashActivity.showNetworkError();
        } else if (hostType == 1) {
            mainActivity.showConnectionError();
        }

        return;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

        String BASIC_AUTH_ID = "";
        String BASIC_AUTH_PW = "";
        // Answers every HTTP authentication challenge with the two local credential strings
        // instead of prompting the user.
        handler.proceed(BASIC_AUTH_ID, BASIC_AUTH_PW);

        return;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

        Uri uri = Uri.parse(url);

        final String scheme = uri.getScheme();
        final String method = uri.getHost();
        final String data = uri.getPath();
        final String message = uri.getQuery();

        // Returning true stops the WebView from loading the URL itself; the native and browser
        // schemes are both handled outside it.
        if (scheme.equals("native")) {
            handleNativeCall(method, data, message);
            return true;
        } else if (scheme.equals("browserhttp")) {
            openHttp(uri);
            return true;
        } else if (scheme.equals("browserhttps")) {
            openHttps(uri);
            return true;
        } else {

            // onPageFinished dismisses the dialog shown here once the load ends.
            showProgress();

            if (hostType == 0) {

                if (NetworkChecker.isConnected(splashActivity.getApplicationContext())) {
                    // Returning the result of super lets the WebView load the page normally.
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    splashActivity.showNetworkError();
                    return true;
                }


            } else if (hostType == 1) {

                if (NetworkChecker.isConnected(mainActivity.getApplicationContext())) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    dismissProgress();
                    mainActivity.showConnectionError();
                    return true;
                }


            } else {
                // The transfer activity only blocks the load when offline, without showing any
                // error.
                if (NetworkChecker.isConnected(transferActivity.getApplicationContext())) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    return true;
                }
            }
        }
    }
}
