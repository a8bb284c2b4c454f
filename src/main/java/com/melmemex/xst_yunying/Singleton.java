/*
 * Keeps one process-wide looping MediaPlayer for the call alarm. setRaw replaces any earlier
 * player, start plays the current one, and stop stops, releases and drops it, so start does
 * nothing after stop until setRaw runs again.
 */
package com.melmemex.xst_yunying;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the call alarm: it repeats until stopped.
 */
public class Singleton {
    private static Singleton instance;
    private MediaPlayer mediaPlayer;

    private Singleton() {
    }

    public static Singleton getInstance() {
        if (instance == null) {
            instance = new Singleton();
        }
        return instance;
    }

    /**
     * Prepares the raw sound, releasing one prepared before.
     */
    public void setRaw(Context context, int rawId) {
        stop();
        mediaPlayer = MediaPlayer.create(context, rawId);
        // MediaPlayer.create gives null when the sound can't be prepared; start and stop then do
        // nothing.
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(true);
        }
    }

    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
