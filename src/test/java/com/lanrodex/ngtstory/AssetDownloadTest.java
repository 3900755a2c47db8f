/*
 * Checks SplashActivity's asset download against zips placed in the test server's assets folder.
 * The cases are the confirm dialog with the estimated size, unpacking into the files directory,
 * the saved version, the cancel path, the low-space retry, the refusal of a path that leaves the
 * folder, and byte-size formatting.
 */
package com.lanrodex.ngtstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

public class AssetDownloadTest extends AppTestCase {

    /** A zip in the store holding a top folder named like it, with the given tracks. */
    private long zip(String name, long version, String... tracks) throws IOException {
        File zip = new File(assets, name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String track : tracks) {
                // Entries sit under a folder named after the zip, such as voice1/v1.mp3, yet the
                // download test expects v1.mp3 directly in the files directory.
                out.putNextEntry(new ZipEntry(name + "/" + track + ".mp3"));
                out.write(new byte[3000]);
                out.closeEntry();
            }
        }
        // The version is the file's modification time in seconds, scaled here to milliseconds; of
        // 1700000000 and 1700000100, the test expects the larger one to be saved.
        zip.setLastModified(version * 1000);
        // This on-disk size is the value the confirm and retry messages are checked against.
        return zip.length();
    }

    private static SplashActivity tapStart(boolean enoughSpace) {
        if (enoughSpace) {
            // Registered stats give the data directory plenty of free space; without them, the
            // low-space test expects the whole zip size to be missing.
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.start).performClick();
        return splash;
    }

    @Test
    public void downloadUnpacksAssetsSavesVersionAndSignsIn() throws IOException {
        // The confirm message must end with "およそ " plus this sum of both zip sizes as
        // formatByteSize prints it.
        long total = zip("voice1", 1700000000L, "v1", "v2") + zip("voice2", 1700000100L, "v3");
        SplashActivity splash = tapStart(true);
        AlertDialog confirm = waitForDialog("データダウンロード");
        assertTrue(shadowOf(confirm).getMessage().toString().endsWith("およそ " + splash.formatByteSize(total)));

        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForStart(MainActivity.class);
        File files = app().getFilesDir();
        for (String name : new String[] {"v1.mp3", "v2.mp3", "v3.mp3"}) {
            assertTrue(name, new File(files, name).isFile());
        }
        assertFalse(new File(files, "voice1.zip").exists());
        assertFalse(new File(files, "voice2.zip").exists());
        assertEquals("1700000100", prefs().getString("got_asset_version", ""));
        assertEquals("ファイル(2/2) ダウンロード中...100%",
                ((TextView) splash.findViewById(R.id.download_progress_text)).getText().toString());

        // Once the version is saved, a second start goes to MainActivity without a new confirm, so
        // the latest dialog is still the first one.
        tapStart(true);
        waitForStart(MainActivity.class);
        assertEquals(confirm, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cancelShowsContinueDialogWhoseOkGoesOn() throws IOException {
        zip("voice1", 1700000000L, "v1");
        tapStart(true);
        // Cancelling leads to a notice whose OK still opens MainActivity, and no track is
        // unpacked.
        waitForDialog("データダウンロード").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForDialog("追加データダイアログをキャンセルしました。").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForStart(MainActivity.class);
        assertFalse(new File(app().getFilesDir(), "v1.mp3").exists());
    }

    @Test
    public void tooLittleSpaceShowsRetryWithSize() throws IOException {
        long size = zip("voice1", 1700000000L, "v1");
        SplashActivity splash = tapStart(false);
        AlertDialog retry = waitForDialog("データダウンロード失敗");
        assertTrue(shadowOf(retry).getMessage().toString().contains("あと " + splash.formatByteSize(size) + " 必要です。"));
    }

    @Test
    public void failedFileIsRefusedShownAndNotCounted() throws IOException {
        // evil.zip sits in the store root, one level above the assets folder, which the name
        // ../evil.zip would reach.
        Files.write(new File(store, "evil.zip").toPath(), new byte[] {1, 2, 3});
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The fields are set directly, so downloadAsset runs without an asset-list request and is
        // passed a name that leaves the assets folder.
        splash.totalFileCount = 1;
        splash.latestAssetVersion = "1700000000";
        splash.downloadAsset("../evil.zip", "3");
        // The refused file ends in the connection dialog: it is not counted, no version is saved
        // and nothing is written next to the files directory.
        waitForDialog("接続失敗");
        assertEquals(0, splash.downloadedCount);
        assertEquals("0", prefs().getString("got_asset_version", "0"));
        assertFalse(new File(app().getFilesDir().getParentFile(), "evil.zip").exists());
    }

    @Test
    public void byteSizesAreShownInBinaryUnitsWithOneDecimal() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
        // 1023 stays in bytes; 1536 / 1024 = 1.5 KB; 5452595 / 1048576 is about 5.2 MB; exactly 2
        // × 1024³ bytes prints as 2.0 GB.
        assertEquals("1023 B", splash.formatByteSize(1023));
        assertEquals("1.5 KB", splash.formatByteSize(1536));
        assertEquals("5.2 MB", splash.formatByteSize(5452595));
        assertEquals("2.0 GB", splash.formatByteSize(2L * 1024 * 1024 * 1024));
    }
}
