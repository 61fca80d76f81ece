package com.garlenix.abdurrahmanalussi;

import android.media.MediaPlayer;

/**
 * Wraps the MediaPlayer of the current track and tells which controls its state allows.
 */
class PlayerControls
{
    enum Action
    {
        PAUSE, SEEK_TO
    }

    final MediaPlayer player;
    /** Set once the player has been prepared; nothing is allowed before. */
    boolean prepared;

    PlayerControls(MediaPlayer player)
    {
        this.player = player;
    }

    /**
     * Pausing needs a prepared player; seeking also needs a known duration, which a live stream
     * lacks.
     */
    boolean supports(Action action)
    {
        return prepared && (action != Action.SEEK_TO || player.getDuration() > 0);
    }

    void seekTo(int ms)
    {
        if (supports(Action.SEEK_TO))
        {
            player.seekTo(ms);
        }
    }
}
