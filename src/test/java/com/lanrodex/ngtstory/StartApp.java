/*
 * A single test used as a launcher: it prints output, asserts nothing, and waits a bounded time
 * for the first visible result of the tap. Free space on the host is handed to the app through
 * ShadowStatFs before the splash is built. The loop advances the main looper in 100 ms steps until
 * an activity starts, a dialog shows or 30 seconds pass. A server is closed at the end only if
 * this run started it.
 */
package com.lanrodex.ngtstory;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import stub.GameServer;

/**
 * Starts the app as a user would, under Robolectric (the Android host here): the stand-in game
 * server from stubs/ (unless one already listens), then SplashActivity. Prints the app's log and
 * what the splash shows, saves it to target/splash.png, taps the start button and prints where
 * that leads. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        // Routes android.util.Log output to the console so the app's log is printed.
        ShadowLog.stream = System.out;
        GameServer server = null;
        try {
            server = new GameServer(18080, new File(System.getProperty("stub.store", "stubs/store"), "assets.example"));
        } catch (BindException e) {
            System.out.println("using the game server already on port 18080");
        }
        AppTestCase.playLikeADevice(new ArrayList<>());

        // Usable bytes become blocks of ShadowStatFs.BLOCK_SIZE; with a 4096-byte block, 10 GiB
        // gives 2,621,440 blocks. That count is registered as total, free and available for the
        // data directory.
        long freeBlocks = new File(".").getUsableSpace() / ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) freeBlocks, (int) freeBlocks, (int) freeBlocks);

        // The full lifecycle lays out the views, so tapLayout has a real width and height for the
        // bitmap below.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View root = splash.findViewById(R.id.tapLayout);
        System.out.println("splash: " + text(splash, R.id.version) + "  " + text(splash, R.id.platform_id)
                + "  start image: " + (((ImageView) splash.findViewById(R.id.start)).getDrawable() != null)
                + "  menu image: " + (((ImageView) splash.findViewById(R.id.transfer)).getDrawable() != null));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels, so the saved PNG shows the actual
        // screen.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/splash.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("tapping the start button");
        splash.findViewById(R.id.start).performClick();
        // The deadline uses wall-clock time, while each idleFor step advances the looper's own
        // clock.
        long end = System.currentTimeMillis() + 30000;
        Intent next = null;
        AlertDialog dialog = null;
        while (next == null && dialog == null && System.currentTimeMillis() < end) {
            // Idling runs work posted to the main thread, which is where the app's answers to the
            // server calls are handled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // peek leaves the intent queued rather than removing it.
            next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        // If the deadline passes with neither an activity nor a dialog, nothing is printed.
        if (next != null) {
            System.out.println("opened " + next.getComponent().getShortClassName());
        } else if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        if (server != null) {
            server.close();
        }
    }

    private static String text(SplashActivity splash, int id) {
        return ((TextView) splash.findViewById(id)).getText().toString();
    }
}
