/*
 * Drives the sound commands through the game page's client and watches the MediaPlayers that
 * AppTestCase collects. It covers background-music replace, keep, pause and stop, volume fades and
 * repeats, AudioPlayer calls after the media ends, sound effects and voices under their settings,
 * the audioSetting message, and track ids that do not name a file inside the files directory.
 */
package com.lanrodex.ngtstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer.State;

public class SoundTest extends AppTestCase {

    private WebView webView;

    @Before
    public void openGame() throws IOException {
        // Each track is written into the files directory as its id plus ".mp3", which is where
        // playback finds it.
        for (String track : new String[] {"bgm01", "bgm02", "se01", "voice01", "voice02"}) {
            writeTrack(track);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void call(String method, String json) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "native://" + method + "/?" + Uri.encode(json));
    }

    private void bgm(String method, String id, int fade, int loopCount) {
        // noPlaySameId is always true here, so a matching track that is still playing is kept.
        call("bgm", "{\"method\":\"" + method + "\",\"id\":\"" + id + "\",\"fadeDuration\":" + fade
                + ",\"loopCount\":" + loopCount + ",\"noPlaySameId\":true}");
    }

    /**
     * Index 0 is the first MediaPlayer the app made, in the order AppTestCase records them.
     */
    private MediaPlayer player(int index) {
        return players.get(index);
    }

    @Test
    public void bgmPlaysKeepsSameIdReplacesOtherAndStopsOrPauses() {
        bgm("play", "bgm01", 0, 1);
        assertEquals(1, players.size());
        assertTrue(player(0).isPlaying());

        // The same id while it is playing adds no new player.
        bgm("play", "bgm01", 0, 1);
        assertEquals(1, players.size());

        bgm("play", "bgm02", 0, 1);
        // A different id releases the old player, which reaches END at once with no fade.
        assertEquals(State.END, shadowOf(player(0)).getState());
        assertTrue(player(1).isPlaying());

        bgm("pause", "bgm02", 0, 1);
        assertEquals(State.PAUSED, shadowOf(player(1)).getState());
        // A paused player is replaced, so this play makes player 2, which the stop then stops.
        bgm("play", "bgm01", 0, 1);
        bgm("stop", "bgm01", 0, 1);
        assertEquals(State.STOPPED, shadowOf(player(2)).getState());
    }

    @Test
    public void fadesStepTheVolumeAndLoopCountSetsTheRepeats() {
        // A loopCount of -1 sets MediaPlayer looping, and a 300 ms fade starts at volume 0 and
        // rises to 1.
        bgm("play", "bgm01", 300, -1);
        assertEquals(0f, shadowOf(player(0)).getLeftVolume(), 0f);
        assertTrue(player(0).isLooping());
        waitFor(() -> shadowOf(player(0)).getLeftVolume() == 1f);

        bgm("stop", "bgm01", 300, 0);
        waitFor(() -> shadowOf(player(0)).getState() == State.STOPPED);
        assertEquals(0f, shadowOf(player(0)).getLeftVolume(), 0f);

        // A loopCount of 1 does not set looping, yet the one-second track is still playing after
        // 1.5 s and only then reaches END.
        bgm("play", "bgm02", 0, 1);
        assertFalse(player(1).isLooping());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(player(1).isPlaying());
        waitFor(() -> shadowOf(player(1)).getState() == State.END);
        // Once the track has ended, the same id makes a third player despite noPlaySameId.
        bgm("play", "bgm02", 0, 0);
        assertEquals(3, players.size());
    }

    @Test
    public void playerReleasesItsOldTrackCancelsOldFadesAndIgnoresCallsAfterItEnds() throws InterruptedException {
        // AudioPlayer is used directly here, with a listener that ignores its state changes.
        AudioPlayer audio = new AudioPlayer(app(), ended -> { });
        audio.startPlayback("bgm01", -1);
        // The 300 ms pause fade is overtaken at once by a resume; still playing 600 ms later shows
        // that the old fade no longer ran.
        audio.pauseWithFade(300);
        audio.resumeWithFade(0);
        Thread.sleep(600);
        assertTrue(player(0).isPlaying());

        // Starting a new track on the same AudioPlayer releases its first MediaPlayer.
        audio.startPlayback("bgm02", 0);
        assertEquals(State.END, shadowOf(player(0)).getState());
        audio.resumeWithFade(0);
        waitFor(() -> shadowOf(player(1)).getState() == State.END);
        // After the media has ended, each of these calls must pass without failing the test, even
        // though AppTestCase makes wrong-state calls behave as on a device.
        audio.pauseWithFade(0);
        audio.resumeWithFade(0);
        audio.stopWithFade(0);
        audio.releaseWithFade(0);
    }

    @Test
    public void seAndOneVoiceAtATimePlayWhileTheirSettingsAreOn() {
        // With no saved settings, a sound effect and a voice both play.
        call("se", "{\"method\":\"play\",\"id\":\"se01\"}");
        call("voice", "{\"id\":\"voice01\"}");
        // The second voice adds no third MediaPlayer while the first voice is playing.
        call("voice", "{\"id\":\"voice02\"}");
        assertEquals(2, players.size());
        assertTrue(player(0).isPlaying());
        assertTrue(player(1).isPlaying());

        // With all three settings off, background music, a sound effect and a voice started after
        // the first voice has ended make no new player.
        prefs().edit().putBoolean("bgm", false).putBoolean("se", false).putBoolean("voice", false).commit();
        bgm("play", "bgm01", 0, 1);
        call("se", "{\"method\":\"play\",\"id\":\"se01\"}");
        waitFor(() -> shadowOf(player(1)).getState() == State.END);
        call("voice", "{\"id\":\"voice02\"}");
        assertEquals(2, players.size());
    }

    @Test
    public void audioSettingSavesSettingsAndPlaysOrStopsTheTrack() {
        // "1" and "0" are saved as booleans and bgm_track is stored, and with bgm on the saved
        // track starts playing.
        call("audioSetting", "{\"bgm\":\"1\",\"se\":\"0\",\"voice\":\"1\",\"bgm_track\":\"bgm02\"}");
        assertTrue(prefs().getBoolean("bgm", false));
        assertFalse(prefs().getBoolean("se", true));
        assertEquals("bgm02", prefs().getString("bgm_track", ""));
        assertTrue(player(0).isPlaying());

        // A message with only bgm changes just that key, and turning bgm off stops the playing
        // track.
        call("audioSetting", "{\"bgm\":\"0\"}");
        assertFalse(prefs().getBoolean("bgm", true));
        assertTrue(prefs().getBoolean("voice", false));
        // A zero step keeps the media clock still, so the stop has to come from the fade alone.
        waitFor(() -> shadowOf(player(0)).getState() == State.STOPPED, Duration.ZERO);
    }

    @Test
    public void trackOutsideFilesDirectoryOrMissingPlaysNothing() throws IOException {
        // A real file one level above the files directory, which the id "../outside" would point
        // at.
        Files.write(new File(app().getFilesDir().getParentFile(), "outside.mp3").toPath(), new byte[] {1});
        bgm("play", "../outside", 0, 1);
        // Neither the id that leaves the directory nor a missing one starts its player, and the
        // first one is logged as not found.
        assertNotEquals(State.STARTED, shadowOf(player(0)).getState());
        bgm("play", "missing", 0, 1);
        assertNotEquals(State.STARTED, shadowOf(player(1)).getState());
        assertTrue(ShadowLog.getLogsForTag("ngtstory").stream().anyMatch(log -> log.msg.equals("track not found: ../outside")));
    }
}
