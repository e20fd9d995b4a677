package com.mivorio.dev844351.app978841;

/** Artist, album and year from a file's tag ("" where the tag has none). */
final class TrackInfo {

    /**
     * Values are stored as given. readTag passes "" for frames it did not find.
     */
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
