/*
 * Plays one MP3 from the app's private files directory through a MediaPlayer and fades its volume
 * in or out on a background Timer. startPlayback must run first: it replaces any earlier
 * MediaPlayer, prepares the new one and sets how many extra times it repeats, and the pause,
 * resume, stop and release methods then act on that same player. Every fade shares the volume
 * field (0 to 100) and the single fadeTimer, and each fade method cancels the running fade before
 * starting its own. When playback runs out, or a faded release finishes, the PlayerListener is
 * told before the player is released.
 */
package com.lanrodex.ngtstory;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer {

    private Context context = null;
    private PlayerListener listener = null;

    private MediaPlayer player = null;
    private String trackId = null;
    /**
     * Logical level from 0 to 100, moved by one point per timer tick; adjustVolume maps it to the
     * MediaPlayer gain.
     */
    private int volume;
    /**
     * Timer of the most recent fade, kept so that the next fade call can cancel it.
     */
    private Timer fadeTimer = null;

    public AudioPlayer(Context context, PlayerListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Converts a fade length in milliseconds into the timer period, since a full fade is 100
     * one-point ticks: 1000 ms gives a 10 ms period, while anything under 100 ms gives 0 and is
     * raised to 1 ms, because Timer.schedule rejects a period that is not positive.
     */
    protected int calcFadeStep(int fadeDuration) {
        int step = fadeDuration / 100;
        if (step == 0) {
            step = 1;
        }
        return step;
    }

    /**
     * This only cancels the timer; fadeTimer still points at it until the next fade replaces it.
     */
    private void cancelFade() {
        if (fadeTimer != null) {
            fadeTimer.cancel();
        }
    }

    public String getTrackId() {
        return this.trackId;
    }

    /**
     * loopCount 0 plays the file once, a count n above 0 plays it n extra times, and a negative
     * count sets MediaPlayer looping.
     */
    public void startPlayback(final String trackId, final int loopCount) {

        this.trackId = trackId;
        // Releasing the old player first keeps at most one native player per AudioPlayer.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();

        FileInputStream fileInputStream = null;
        try {

            try {

                File baseDir = context.getFilesDir();
                File file = new File(baseDir, trackId + ".mp3");
                // Rejects ids that resolve outside the files directory, such as ones containing
                // ../, by comparing canonical paths; the separator suffix stops a sibling
                // directory whose name merely starts with the same prefix from passing.
                if (!file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                    throw new FileNotFoundException("track not found: " + trackId);
                }
                fileInputStream = new FileInputStream(file);
                // MediaPlayer lets the caller close the descriptor once setDataSource returns,
                // which is why the stream is closed in the finally block.
                player.setDataSource(fileInputStream.getFD());

                if (loopCount >= 0) {
                    player.setLooping(false);
                } else {
                    player.setLooping(true);
                }
                player.setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build()
                );
                player.prepare();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    // Counts down the remaining repeats. For example, loopCount 2 gives three
                    // plays: the completions seen with 2 and with 1 replay the file, and the one
                    // seen with 0 ends playback.
                    private int leftCount = loopCount;
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {

                        Logger.log("onComplettion");
                        if (leftCount < 0) {
                            // 無限ループ
                            player.seekTo(0);
                        } else if (leftCount == 0) {
                            // ループ終了
                            cancelFade();
                            // The listener runs before release so that the owning manager can drop
                            // this AudioPlayer from its list; player is then nulled so that later
                            // calls return early.
                            listener.onPlayerStateChanged(AudioPlayer.this);
                            player.stop();
                            player.release();
                            player = null;
                        } else {
                            // あと n 回ループ
                            player.seekTo(0);
                            player.start();
                            leftCount--;
                        }
                    }
                });

            } catch (IllegalArgumentException e) {
                // On any setup failure the error is only logged; player stays as the new,
                // unprepared MediaPlayer and trackId keeps the requested id.
                Logger.log(e.getMessage());
            } catch (SecurityException e) {
                Logger.log(e.getMessage());
            } catch (IllegalStateException e) {
                Logger.log(e.getMessage());
            } catch (IOException e) {
                Logger.log(e.getMessage());
            }
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                Logger.log(e.getMessage());
            }
        }
    }

    /**
     * Fades volume from 100 to 0 and then pauses; with fadeDuration 0 or less it mutes and pauses
     * at once. volume is left at 0, and resumeWithFade sets it again.
     */
    public void pauseWithFade(int fadeDuration) {

        cancelFade();
        if (player == null) {
            return;
        }
        if (fadeDuration > 0) {
            volume = 100;
        } else {
            volume = 0;
        }
        // Applies the start level right away: adding zero only re-clamps it and pushes the gain to
        // the player.
        adjustVolume(0);

        if (fadeDuration <= 0) {
            if (player.isPlaying()) {
                player.pause();
            }
            return;
        }

        // This is a daemon timer, and the task runs on the timer's own thread, not on the
        // caller's.
        Timer timer = new Timer(true);
        fadeTimer = timer;
        TimerTask task = new TimerTask() {

            @Override
            public void run() {

                adjustVolume(-1);
                if (volume == 0) {

                    if (player.isPlaying()) {
                        player.pause();
                    }

                    timer.cancel();
                    timer.purge();
                }
            }
        };

        int step = calcFadeStep(fadeDuration);
        timer.schedule(task, step, step);
    }

    public boolean isPlaying(){
        if (player != null) {
            return player.isPlaying();
        }
        return false;
    }

    /**
     * Starts the player if it is not playing and raises volume from 0 to 100; with no positive
     * duration it jumps straight to full volume.
     */
    public void resumeWithFade(int fadeDuration) {

        cancelFade();
        if (player == null) {
            return;
        }
        if (fadeDuration > 0) {
            volume = 0;
        } else {
            volume = 100;
        }
        adjustVolume(0);

        if (player.isPlaying() == false) {
            player.start();
        }

        if (fadeDuration <= 0) {
            return;
        }

        Timer timer = new Timer(true);
        fadeTimer = timer;
        TimerTask task = new TimerTask() {

            @Override
            public void run() {

                adjustVolume(1);
                if (volume == 100) {

                    timer.cancel();
                    timer.purge();
                }
            }
        };

        int step = calcFadeStep(fadeDuration);
        timer.schedule(task, step, step);
    }

    /**
     * Works like pauseWithFade but ends with stop, after which a MediaPlayer needs prepare before
     * it can start again.
     */
    public void stopWithFade(int fadeDuration) {

        cancelFade();
        if (player == null) {
            return;
        }
        if (fadeDuration > 0) {
            volume = 100;
        } else {
            volume = 0;
        }
        adjustVolume(0);

        if (fadeDuration <= 0) {
            player.stop();
            return;
        }

        Timer timer = new Timer(true);
        fadeTimer = timer;
        TimerTask task = new TimerTask() {

            @Override
            public void run() {

                adjustVolume(-1);
                if (volume == 0) {

                    player.stop();
                    timer.cancel();
                    timer.purge();
                }
            }
        };

        int step = calcFadeStep(fadeDuration);
        timer.schedule(task, step, step);
    }

    /**
     * Fades out, then stops, releases and nulls the player, so later calls return early until
     * startPlayback runs again.
     */
    public void releaseWithFade(int fadeDuration) {

        cancelFade();
        if (player == null) {
            return;
        }
        if (fadeDuration > 0) {
            volume = 100;
        } else {
            volume = 0;
        }
        adjustVolume(0);

        if (fadeDuration <= 0) {
            player.stop();
            player.release();
            player = null;
            return;
        }

        Timer timer = new Timer(true);
        fadeTimer = timer;
        TimerTask task = new TimerTask() {

            @Override
            public void run() {

                adjustVolume(-1);
                if (volume == 0) {

                    listener.onPlayerStateChanged(AudioPlayer.this);
                    player.stop();
                    player.release();
                    player = null;
                    timer.cancel();
                    timer.purge();
                }
            }
        };

        int step = calcFadeStep(fadeDuration);
        timer.schedule(task, step, step);
    }

    /**
     * Moves volume by change, clamps it to 0..100, and converts it to a gain on a log curve, gain
     * = 1 - ln(100 - volume) / ln(100).
     */
    public void adjustVolume(int change) {
        if (player == null) {
            return;
        }

        volume += change;

        if (volume < 0) {
            volume = 0;
        } else if (volume > 100) {
            volume = 100;
        }

        // 音量調整
        {
            // Worked values: volume 0 gives 1 - 1 = 0; volume 50 gives 1 - ln 50 / ln 100, about
            // 0.15; volume 99 gives ln 1 = 0 and so a gain of 1; volume 100 takes the log of 0,
            // which is negative infinity, and the clamp below turns the result into 1.
            float gain = 1f - (float) Math.log(100 - volume) / (float) Math.log(100);

            if (gain < 0f) {
                gain = 0f;
            } else if (gain > 1f) {
                gain = 1f;
            }

            if (player != null) {
                try {
                    player.setVolume(gain, gain);
                } catch (Exception ex) {
                    Logger.log("serVolumeエラー");
                }
            }
        }
    }
}
