package com.garlenix.abdurrahmanalussi;

/**
 * How an episode is played: streamed, or downloaded first and then played.
 */
public enum PlayMode
{
    STREAM,
    DOWNLOAD
}
