package com.lanrodex.ngtstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stub.GameServer;

/** Starts the stand-in game server on the port of game_server_url, with an empty S3 store. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected GameServer server;
    protected File store;
    protected File assets;
    /** Every MediaPlayer the app creates, in order. */
    protected final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Each test gets a fresh temporary store, so no files carry over between tests.
        store = Files.createTempDirectory("store").toFile();
        assets = new File(store, "assets.example");
        assets.mkdirs();
        // Set before the server starts, so the store path is known when the server reads it.
        System.setProperty("stub.store", store.getPath());
        server = new GameServer(18080, assets);
        // Registered before any activity is built, so players catches every MediaPlayer from the
        // first one.
        playLikeADevice(players);
    }

    @After
    public void stopServer() throws IOException {
        // Closing frees port 18080 for the next test's server.
        server.close();
    }

    /**
     * Gives every MediaPlayer one second of media and, like a device, an error instead of going on
     * for a call in a wrong state; created collects them in order.
     */
    static void playLikeADevice(List<MediaPlayer> created) {
        // Every source reports 1000 ms of media with no preparation delay, whatever the file
        // holds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // EMULATE sends a call made in a wrong state to the error state instead of letting it
            // pass.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            created.add(player);
        });
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    protected static Intent nextStarted() {
        return shadowOf(app()).peekNextStartedActivity();
    }

    protected static void writeTrack(String trackId) throws IOException {
        // Three bytes are enough because the media length comes from the info provider, not from
        // the file.
        Files.write(new File(app().getFilesDir(), trackId + ".mp3").toPath(), new byte[] {1, 2, 3});
    }

    protected static void waitForStart(Class<?> activity) {
        waitFor(() -> nextStarted() != null);
        // getNextStartedActivity removes the intent, so the next wait sees only later starts.
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(activity.getName(), started.getComponent().getClassName());
    }

    protected static AlertDialog waitForDialog(String title) {
        // The title check stops an older dialog, still the latest until it is replaced, from
        // matching.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void waitFor(BooleanSupplier condition) {
        waitFor(condition, Duration.ofMillis(100));
    }

    /**
     * Runs the main looper, advancing its clock by step each time, until condition holds; fails
     * after 20 s. A zero step keeps the media from playing on while a fade timer runs.
     */
    protected static void waitFor(BooleanSupplier condition, Duration step) {
        // The deadline uses the wall clock because idleFor moves only the looper's own clock.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(step);
            try {
                // The real sleep lets background work such as HTTP requests and downloads make
                // progress between steps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
