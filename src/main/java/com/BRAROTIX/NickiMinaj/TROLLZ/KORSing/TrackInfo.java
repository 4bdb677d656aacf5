package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import java.nio.charset.Charset;

/**
 * A track's artist, album and year, as the ID3v1 tag in the last 128 bytes of its MP3 file holds
 * them: "TAG", then title (30 bytes), artist (30), album (30) and year (4).
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    private TrackInfo(byte[] data, int tag) {
        artist = text(data, tag + 33, 30);
        album = text(data, tag + 63, 30);
        year = text(data, tag + 93, 4);
    }

    /** The info in the tag that ends the data, or null when the data ends in no tag. */
    static TrackInfo fromTag(byte[] data) {
        int tag = data.length - 128;
        return tag >= 0 && text(data, tag, 3).equals("TAG") ? new TrackInfo(data, tag) : null;
    }

    /** A tag field: Latin-1 text padded with NULs or spaces. */
    static String text(byte[] data, int offset, int length) {
        String text = new String(data, offset, length, Charset.forName("ISO-8859-1"));
        int end = text.indexOf('\0');
        return (end < 0 ? text : text.substring(0, end)).trim();
    }
}
