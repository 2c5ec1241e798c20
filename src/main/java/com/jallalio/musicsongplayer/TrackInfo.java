package com.jallalio.musicsongplayer;

/**
 * The tags read from a track file: artist, album and year ("" for a tag the file lacks).
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
