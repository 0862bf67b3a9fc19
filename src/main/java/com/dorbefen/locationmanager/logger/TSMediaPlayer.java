/*
 * Plays short sounds from the app's raw resources, one MediaPlayer per call, each released when it
 * finishes.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the app's debug sounds.
 */
public class TSMediaPlayer {
    private static TSMediaPlayer instance;

    public static synchronized TSMediaPlayer getInstance() {
        if (instance == null) {
            instance = new TSMediaPlayer();
        }
        return instance;
    }

    /** Plays the app's raw sound resource of that name; does nothing when there is none. */
    public void debug(Context context, String sound) {
        int id = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        // getIdentifier returns 0 when no raw resource has that name.
        if (id == 0) {
            return;
        }
        MediaPlayer player = MediaPlayer.create(context, id);
        // MediaPlayer.create returns null when the resource can't be prepared, so this case is
        // skipped quietly too.
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Releasing frees the player's native resources; without it each call would hold
                // them until the player is collected.
                mp.release();
            }
        });
        player.start();
    }
}
