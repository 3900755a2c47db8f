/*
 * Plays voice clips one at a time through AudioPlayer, using a shared instance that createInstance
 * builds and getInstance returns. playFromJson reads the id and fadeDuration and hands them to
 * playVoice. Each player is removed from the list through onPlayerStateChanged when its single
 * play ends, which frees the slot.
 */
package com.lanrodex.ngtstory;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VoicePlayerManager implements PlayerListener {

    private Context context = null;
    private Boolean enabled;
    private List<AudioPlayer> players;

    private static VoicePlayerManager instance = null;
    public static VoicePlayerManager getInstance() {
        return instance;
    }
    public static VoicePlayerManager createInstance(Context context) {
        instance = new VoicePlayerManager(context);
        instance.players = new ArrayList<AudioPlayer>();
        return instance;
    }
    private VoicePlayerManager(Context context) {
        this.context = context;
        this.enabled = true;
    }
    @Override
    public void onPlayerStateChanged(AudioPlayer player) {
        players.remove(player);
        return;
    }

    public void playVoice(String trackId, int duration) {

        if (trackId.equals("") == true) {
            return;
        }

        Logger.log("" + players.size());
        // A request that arrives while a clip is still in the list is dropped, not queued, so the
        // next voice plays only after the current one has finished.
        if (players.size() < 1) {
            Logger.log("再生リストに追加するよ");
            AudioPlayer player = new AudioPlayer(context, this);
            players.add(player);
            player.startPlayback(trackId, 0);
            player.resumeWithFade(duration);
        } else {
            Logger.log("今再生中のものがあるからまって");
        }
    }

    public void playFromJson(JSONObject json) {
        String    trackId  = json.optString("id");
        int       duration = json.optInt("fadeDuration", 0);
        playVoice(trackId, duration);
    }

}
