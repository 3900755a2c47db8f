/*
 * Plays short sound effects, each on its own AudioPlayer so that several can overlap.
 * createInstance builds the shared instance and its players list, and getInstance returns that
 * instance, or null before the first call. handleRequest and playFromJson turn a JSON command into
 * playSe, and each player removes itself from the list through onPlayerStateChanged when its
 * single play ends.
 */
package com.lanrodex.ngtstory;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SoundEffectManager implements PlayerListener {

    private Context context = null;
    private Boolean enabled;
    private List<AudioPlayer> players;

    private static SoundEffectManager instance = null;
    public static SoundEffectManager getInstance() {
        return instance;
    }
    public static SoundEffectManager createInstance(Context context) {
        instance = new SoundEffectManager(context);
        instance.players = new ArrayList<AudioPlayer>();
        return instance;
    }
    private SoundEffectManager(Context context) {
        this.context = context;
        this.enabled = true;
    }
    @Override
    public void onPlayerStateChanged(AudioPlayer player) {
        players.remove(player);
        return;
    }
    public void setEnabled(Boolean enabled) {
        return;
    }

    /**
     * An empty id is ignored. Otherwise the effect plays once (loopCount 0), and resumeWithFade
     * starts it, fading in over duration milliseconds or starting at full volume when duration is
     * 0 or less.
     */
    public void playSe(String trackId, int duration) {

        if (trackId.equals("") == true) {
            return;
        }

        Logger.log("再生リストに追加するよ");
        AudioPlayer player = new AudioPlayer(context, this);
        players.add(player);
        player.startPlayback(trackId, 0);
        player.resumeWithFade(duration);
    }

    public void handleRequest(JSONObject data) {
        String method = data.optString("method");
        Logger.log(method);
        if (method.equals("play")) {
            playFromJson(data);
        }
    }

    public void playFromJson(JSONObject json) {
        String    trackId  = json.optString("id");
        int       duration = json.optInt("fadeDuration", 0);
        playSe(trackId, duration);
    }
}
