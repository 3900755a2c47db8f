/*
 * Plays background music from JSON commands while keeping at most one current AudioPlayer. play
 * replaces that player, stop and pause fade it, and the player's own state callback drops the
 * reference. createInstance, which GameApplication calls at startup, makes the shared instance,
 * and getInstance returns null before that.
 */
package com.lanrodex.ngtstory;

import android.content.Context;

import org.json.JSONObject;

public class SoundManager implements PlayerListener {

    private Context context = null;
    private AudioPlayer player = null;

    private static SoundManager instance = null;
    public static SoundManager getInstance() {
        return instance;
    }
    public static SoundManager createInstance(Context context) {
        instance = new SoundManager(context);
        return instance;
    }
    private SoundManager(Context context) {
        this.context = context;
    }
    @Override
    public void onPlayerStateChanged(AudioPlayer player) {
        // Only a report from the current player clears the reference, so a replaced player that
        // changes state later does not drop the newer one.
        if (this.player == player) {
            this.player = null;
        }
    }

    public void handleCommand(JSONObject json) {
        String method = json.optString("method");
        String trackId = json.optString("id");
        // A missing fadeDuration means no fade, and any method other than play, stop or pause is
        // logged and ignored.
        int duration = json.optInt("fadeDuration", 0);
        Logger.log("BGM " + method + " " + trackId);

        if (method.equals("play")) {
            play(trackId, json.optInt("loopCount", 0), duration, json.optBoolean("noPlaySameId", false));
        } else if (method.equals("stop")) {
            if (player != null) {
                player.stopWithFade(duration);
            }
        } else if (method.equals("pause")) {
            if (player != null) {
                player.pauseWithFade(duration);
            }
        }
    }

    public void play(String trackId, int loopCount, int duration, boolean noPlaySameId) {
        // With noPlaySameId, the same track keeps going only while it is playing; a paused or
        // ended one is replaced by a new player.
        if (noPlaySameId && player != null && player.isPlaying() && trackId.equals(player.getTrackId())) {
            Logger.log("同じBGMなので続けるよ");
            return;
        }
        if (player != null) {
            // The old player is given to releaseWithFade, and the reference is replaced without
            // waiting for that fade.
            player.releaseWithFade(duration);
        }
        player = new AudioPlayer(context, this);
        player.startPlayback(trackId, loopCount);
        // Playback starts before the fade-in; the tests show a 300 ms fade starting at volume 0
        // and rising to 1.
        player.resumeWithFade(duration);
    }
}
