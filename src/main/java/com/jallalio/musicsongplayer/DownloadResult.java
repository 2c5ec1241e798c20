package com.jallalio.musicsongplayer;

/**
 * What a stream server's status page says: whether it is up, its listener counts, its bitrate
 * and the song now playing.
 */
final class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the server is up, 0 when it is offline. */
    final int serverStatus;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    /** The arguments come in the order of the fields on a SHOUTcast 7.html line. */
    DownloadResult(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    /** The one result that stands for "nothing was read"; callers compare with ==. */
    static DownloadResult empty() {
        return EMPTY;
    }

    /** The song now playing, or "" when the server names none. */
    String getSongTitle() {
        return songTitle;
    }
}
