package com.lanrodex.ngtstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class SplashActivityTest extends AppTestCase {

    /**
     * setup() takes the activity through create, start and resume, so views and click listeners
     * exist before the test taps anything.
     */
    private SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /**
     * performClick only runs the listener; any request it starts completes later, which is why
     * callers wait afterwards.
     */
    private static void tap(SplashActivity splash, int id) {
        splash.findViewById(id).performClick();
    }

    @Test
    public void launchShowsSplashAndPlaysOpeningBgmUntilStopped() throws Exception {
        writeTrack("openingbgm");
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();

        assertEquals("Version:1.0(1)", ((TextView) splash.findViewById(R.id.version)).getText().toString());
        // With no platform_id stored yet, the splash shows a dash in place of the ID.
        assertEquals("ID:-", ((TextView) splash.findViewById(R.id.platform_id)).getText().toString());
        assertTrue(((AnimationDrawable) ((ImageView) splash.findViewById(R.id.start)).getDrawable()).isRunning());
        assertNotNull(((ImageView) splash.findViewById(R.id.transfer)).getDrawable());
        assertEquals(View.GONE, splash.findViewById(R.id.download_progress_text).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.download_progress_bar).getVisibility());
        assertTrue(splash.findViewById(R.id.tapLayout).hasOnClickListeners());

        // Exactly one media player is expected, and it must already be playing the opening track
        // written above.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        // Pausing and stopping the activity must end playback.
        controller.pause().stop();
        waitFor(() -> !players.get(0).isPlaying(), Duration.ZERO);
    }

    @Test
    public void firstStartRegistersAndLaterStartLogsIn() {
        tap(launch(), R.id.start);
        waitForStart(MainActivity.class);
        // The pattern accepts opening1 to opening28: 1-9, 10-19, then 20-28, so opening28 matches
        // while opening0 and opening29 do not.
        waitFor(() -> ShadowLog.getLogsForTag("ngtstory").stream().anyMatch(log -> log.msg.matches("タイトルコール鳴らす opening([1-9]|1[0-9]|2[0-8])")));
        String platformId = prefs().getString("platform_id", "");
        assertFalse(platformId.isEmpty());
        assertTrue(prefs().getBoolean("voice", false));
        assertEquals("bgm01", prefs().getString("bgm_track", ""));

        // A second launch reads the stored ID, so the label must show it.
        SplashActivity splash = launch();
        assertEquals("ID:" + platformId, ((TextView) splash.findViewById(R.id.platform_id)).getText().toString());
        // Clearing the log means the "call login" check below sees only this second start.
        ShadowLog.clear();
        tap(splash, R.id.start);
        waitForStart(MainActivity.class);
        assertTrue(splash.isFinishing());
        assertEquals(platformId, prefs().getString("platform_id", ""));
        assertTrue(ShadowLog.getLogsForTag("ngtstory").stream().anyMatch(log -> log.msg.equals("call login")));
    }

    @Test
    public void unknownOrDisabledIdIsReplacedByNewAccount() {
        prefs().edit().putString("platform_id", "nobody").commit();
        tap(launch(), R.id.start);
        waitForStart(MainActivity.class);
        String platformId = prefs().getString("platform_id", "");
        assertNotEquals("nobody", platformId);

        server.disable(platformId);
        tap(launch(), R.id.start);
        waitForStart(MainActivity.class);
        assertNotEquals(platformId, prefs().getString("platform_id", ""));
    }

    @Test
    public void maintenanceShowsMaintenanceDialog() {
        server.setMaintenance(true);
        SplashActivity splash = launch();
        tap(splash, R.id.start);
        AlertDialog dialog = waitForDialog("メンテナンス中");
        assertTrue(shadowOf(dialog).getMessage().toString().contains("12:00〜15:00"));
        assertTrue(splash.getSupportFragmentManager().findFragmentByTag("dialog") instanceof MaintenanceDialog);
        // No activity may start while maintenance blocks the way.
        assertNull(nextStarted());
    }

    @Test
    public void noServerShowsConnectionFailureWhoseRetryTriesAgain() throws Exception {
        server.close();
        SplashActivity splash = launch();
        // The second tap must not start another request: the check below expects one asset-list
        // call for both taps.
        tap(splash, R.id.start);
        tap(splash, R.id.start);
        AlertDialog dialog = waitForDialog("接続失敗");
        assertEquals(1, ShadowLog.getLogsForTag("ngtstory").stream().filter(log -> log.msg.equals("call asset list")).count());

        server = new stub.GameServer(18080, assets);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForStart(MainActivity.class);
    }

    @Test
    public void menuRegistersOpensTransferAndGameEndReturnsToSplash() {
        // The transfer button must register an account before it opens TransferActivity.
        tap(launch(), R.id.transfer);
        waitForStart(TransferActivity.class);
        assertFalse(prefs().getString("platform_id", "").isEmpty());

        // Robolectric only records a started activity, so the test builds TransferActivity itself.
        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class).setup().get();
        // The WebView is expected as the content view's only child.
        WebView webView = (WebView) ((ViewGroup) transfer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://localhost:18080/transfer", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "native://gameEnd/"));
        waitForStart(SplashActivity.class);
        assertTrue(transfer.isFinishing());
    }
}
