package com.jallalio.musicsongplayer;

/**
 * How the player plays remote tracks: this app streams them.
 */
public enum PlayerType {
    STREAM
}
