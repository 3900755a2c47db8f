/*
 * Callback through which an AudioPlayer tells its owner that its state changed.
 */
package com.lanrodex.ngtstory;

public interface PlayerListener {
    void onPlayerStateChanged(AudioPlayer player);
}
