/*
 * Checks how a Playlist moves between its tracks under each repeat and shuffle mode, and how
 * PlaylistFile saves and reloads one. The static helper builds playlists through Playlist.Builder.
 * The movement tests then drive next, previous and setCurrentIndex and read getCurrentIndex. The
 * file test writes with one PlaylistFile and reads back with another, calling readHeader before
 * readPlaylist. It also covers the failure states: a missing file, a file cut after its header,
 * and a PlaylistFile whose state is CANCELLED.
 */
package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rules the playlist jobs rest on: moving through a playlist, and its file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * PlaylistFile reads and writes in this context's files directory, which is also where the
     * cut-file step looks for chimes.json.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A playlist of asset tracks "0", "1", ... */
    private static Playlist playlist(int size, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        // Track i gets the string of i as its file, title and description, because the same array
        // is passed three times to addTracks, and every track has the type "asset".
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = String.valueOf(i);
            types[i] = "asset";
        }
        // The id and title given to the builder play no part in the movement checks.
        Playlist.Builder builder = new Playlist.Builder("Audio460304/playlist_1", "Tones");
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void theEndsOfTheListFollowTheRepeatMode() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // With no current track yet, a MANUAL next returns true and lands on index 0.
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals("without a current track, next starts at the first", 0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // With OFF at the last of 3 tracks, a COMPLETED next returns false and leaves the index at
        // 2, and previous at index 0 stays at 0.
        assertFalse(off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
        assertTrue(all.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        // Only the AdvanceReason separates the two ONE_TRACK outcomes: COMPLETED keeps index 1,
        // MANUAL moves to 2.
        assertTrue(one.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals("a track that ended plays again", 1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals("a user's step moves on", 2, one.getCurrentIndex());
    }

    @Test
    public void shuffledOrderPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist shuffled = playlist(12, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        // The index is set before shuffle(), so the shuffled order starts from track 5, which is
        // why played starts with 5.
        shuffled.setCurrentIndex(5);
        shuffled.shuffle();
        List<Integer> played = new ArrayList<>(List.of(5));
        // With repeat OFF, next returns false after the last shuffled track. The loop therefore
        // collects the 11 other indexes, and sorting all 12 must give 0 to 11, each once.
        while (shuffled.next(Playlist.AdvanceReason.MANUAL))
            played.add(shuffled.getCurrentIndex());
        List<Integer> sorted = new ArrayList<>(played);
        Collections.sort(sorted);
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), sorted);
        // played holds 12 entries and the current track is played[11], so previous must step back
        // through the shuffled order to played[10], not to the numeric neighbour.
        shuffled.previous();
        assertEquals(played.get(10), Integer.valueOf(shuffled.getCurrentIndex()));
    }

    @Test
    public void playlistFileRoundTripsAndReportsMissingAndBrokenFiles() throws Exception {
        Playlist.Builder builder = new Playlist.Builder("Audio460457/playlist_3", "Chimes");
        // Every builder field set here is checked again after the reload.
        builder.startTrack = 1;
        builder.volume = 0.5f;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist saved = builder.addTracks(new String[] {"track1.mp3", "http://localhost:8000/stream"},
                new String[] {"Low Chime", "Live Radio"}, new String[] {"A low chime", "A live stream"},
                new String[] {"asset", "live"}).build();
        new Playlist.PlaylistFile(saved).write(context, "chimes.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // readHeader alone fills timestamp; it must fall within a minute of now, so the write
        // stamps its own time.
        file.readHeader(context, "chimes.json");
        assertTrue(Math.abs(System.currentTimeMillis() - file.timestamp) < 60000);
        Playlist read = file.readPlaylist(context);
        assertTrue(read.isEqualTo(saved));
        assertEquals("Chimes", read.title);
        assertEquals(1, read.startTrack);
        assertEquals(0.5f, read.volume, 0f);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals("A live stream", read.getItem(1).description);
        // The "live" type given to the second track is what makes its source report isLive.
        assertTrue(read.getItem(1).source.isLive());

        Playlist.PlaylistFile missing = new Playlist.PlaylistFile();
        // A missing file throws FileNotFoundException from readHeader and leaves the PlaylistFile
        // marked as failed.
        assertThrows(FileNotFoundException.class, () -> missing.readHeader(context, "none.json"));
        assertTrue(missing.hasFailed());

        // A file cut after its header
        File cut = new File(context.getFilesDir(), "cut.json");
        // Only the first line of chimes.json is kept, so readHeader still succeeds while
        // readPlaylist finds no body and throws IOException.
        Files.write(cut.toPath(), Files.readAllLines(new File(context.getFilesDir(), "chimes.json").toPath()).subList(0, 1));
        Playlist.PlaylistFile broken = new Playlist.PlaylistFile();
        broken.readHeader(context, "cut.json");
        assertThrows(IOException.class, () -> broken.readPlaylist(context));
        assertTrue(broken.hasFailed());

        // A cancelled file reads and writes nothing
        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile(saved);
        // CANCELLED is set directly on the state field: readHeader then leaves timestamp at 0,
        // readPlaylist returns null, and write throws without creating the file.
        cancelled.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        cancelled.readHeader(context, "chimes.json");
        assertEquals(0, cancelled.timestamp);
        assertNull(cancelled.readPlaylist(context));
        assertThrows(IOException.class, () -> cancelled.write(context, "other.json"));
        assertFalse(new File(context.getFilesDir(), "other.json").exists());
    }
}
