/*
 * Process-wide application object that keeps its own instance and launch time, and creates the
 * background music, sound effect and voice player managers when the process starts. parseFlag
 * turns the server's string flags into booleans for callers such as applyServerSettings.
 */
package com.lanrodex.ngtstory;

import android.app.Application;

public class GameApplication extends Application {

    private static GameApplication instance = null;
    private long startTime;
    private boolean transferStarted = false;

    public static GameApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this assignment has run, so callers must not use it
        // before the application's onCreate.
        instance = this;
        startTime = System.currentTimeMillis();
        SoundManager.createInstance(this);
        SoundEffectManager.createInstance(this);
        VoicePlayerManager.createInstance(this);
    }

    public long getStartTime() {
        return startTime;
    }

    public void setTransferStarted(boolean transferStarted) {
        this.transferStarted = transferStarted;
    }

    /**
     * The server sends its on/off settings as "1" and "0".
     */
    public boolean parseFlag(String flag) {
        return "1".equals(flag);
    }
}
