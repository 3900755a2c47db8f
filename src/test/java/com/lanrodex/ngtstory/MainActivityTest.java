/*
 * Opens MainActivity and drives its GameWebViewClient directly with URLs. A true result from
 * shouldOverrideUrlLoading marks a URL as handled natively. The tests check the loading spinner,
 * the error and retry dialogs, the browser hand-off, the payment answers, the share intents and
 * toasts, and the account and view calls that reach the activity's methods.
 */
package com.lanrodex.ngtstory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.BillingService;

public class MainActivityTest extends AppTestCase {

    private MainActivity main;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void openGame() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView is the only child of the content view, because MainActivity passes it to
        // setContentView.
        webView = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        client = shadowOf(webView).getWebViewClient();
    }

    private void call(String url) {
        // Each native call must be claimed by the client, meaning it returns true and the WebView
        // does not load the URL itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
    }

    private static Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Registering a package with this name lets the share calls find that app installed.
     */
    private static void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    @Test
    public void gamePageShowsSpinnerWhileLoadingAndRetriesAfterError() {
        assertTrue(client instanceof GameWebViewClient);
        assertEquals("http://localhost:18080/game", shadowOf(webView).getLastLoadedUrl());

        // An ordinary page on the game server is left to the WebView (false) and shows an animated
        // spinner until onPageFinished hides it.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:18080/news"));
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        assertTrue(((AnimationDrawable) spinner.findViewById(R.id.image).getBackground()).isRunning());
        client.onPageFinished(webView, "http://localhost:18080/news");
        assertFalse(spinner.isShowing());

        // A load error shows the "接続失敗" dialog, and its button reloads once the main looper has
        // run.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", "http://localhost:18080/news");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("接続失敗", shadowOf(error).getTitle().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // With no active network, even the news URL is claimed instead of loaded, and a fresh
        // dialog appears.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        call("http://localhost:18080/news");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != error);

        // The leading "browser" is removed and the rest of the URL is opened with ACTION_VIEW.
        call("browserhttps://localhost:18080/help?page=1");
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://localhost:18080/help?page=1", browser.getDataString());
    }

    @Test
    public void paymentAnswersUnpaidUnlessTheBillingStandInIsToldOtherwise() {
        // The JSON argument follows "?" in URL-encoded form.
        String payment = "native://payment/?" + Uri.encode("{\"productId\":\"gem100\"}");
        call(payment);
        assertEquals("購入が完了しませんでした", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(webView).getReloadInvocations());

        // The answer is reset in finally, so a failing call cannot leave later tests answering
        // paid.
        BillingService.answerPaidForTest(true);
        try {
            call(payment);
        } finally {
            BillingService.answerPaidForTest(false);
        }
        assertEquals("購入が完了しました", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void shareCallsStartTheirIntentsOrTellWhatIsMissing() {
        // /split/ separates the parts: address, subject and body.
        call("native://email/split/support@localhost/split/Hello/split/Body");
        Intent email = started();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {"support@localhost"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", email.getStringExtra(Intent.EXTRA_TEXT));

        call("native://twitter/split/hi");
        assertEquals("Twitterアプリがインストールされていません", ShadowToast.getTextOfLatestToast());
        call("native://line/split/hi");
        assertEquals("LINEアプリがインストールされていません", ShadowToast.getTextOfLatestToast());

        installApp("com.twitter.android");
        installApp("jp.naver.line.android");
        // Shared text is encoded again for the app's URL: & becomes %26, space %20 and # %23, and
        // for LINE / and ? become %2F and %3F.
        call("native://twitter/split/" + Uri.encode("A&B #1"));
        assertEquals("twitter://post?message=A%26B%20%231", started().getDataString());
        call("native://twitterfollow/someone");
        assertEquals("twitter://user?screen_name=someone", started().getDataString());
        call("native://line/split/" + Uri.encode("A/B?"));
        assertEquals("line://msg/text/A%2FB%3F", started().getDataString());

        call("native://market/com.lanrodex.other");
        assertEquals("market://details?id=com.lanrodex.other", started().getDataString());
        // With checkActivities on, starting an intent that no activity resolves fails, and the
        // market call turns that into a toast.
        shadowOf(app()).checkActivities(true);
        call("native://market/com.lanrodex.other");
        assertEquals("Google Playアプリが見つかりません", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountAndViewCallsReachTheActivity() {
        call("native://transfermail/?" + Uri.encode("{\"platform_id\":\"abc123\"}"));
        assertEquals("abc123", prefs().getString("platform_id", ""));

        // The client matches this path exactly as written, spelling included.
        call("native://changeWebViewHwight/");
        Rect visible = new Rect();
        main.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
        assertEquals(visible.height(), webView.getLayoutParams().height);

        call("native://cacheClear/");
        assertTrue(shadowOf(webView).wasClearCacheCalled());

        // Loading another page first shows that gameEnd loads the game URL again by itself.
        webView.loadUrl("about:blank");
        call("native://gameEnd/");
        assertEquals("http://localhost:18080/game", shadowOf(webView).getLastLoadedUrl());

        // resetuser stores an empty id rather than removing it, so the default "-" is not
        // returned.
        call("native://resetuser/");
        assertEquals("", prefs().getString("platform_id", "-"));
        assertEquals(SplashActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
