package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of a screen, in order, with a current track, a shuffle mode and a repeat mode. The
 * screen, its playlist manager and the AudioService share Playlist objects; they are changed on the
 * main thread only.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * How the playlist gets its tracks: AUTOMATIC builds or loads them when the screen opens.
     */
    public enum LoadMode
    {
        AUTOMATIC
    }

    /**
     * Why the playlist moves to the next track: a user's step, or the end of the current track.
     */
    public enum AdvanceReason
    {
        MANUAL, COMPLETED
    }

    /** Track type of a remote .m3u list: its entries become the tracks in its place. */
    private static final String TYPE_PLAYLIST = "playlist";

    /** "<asset folder>/<name>", e.g. "Audio460304/playlist_1". */
    public final String playlistId;
    public final String title;
    /** Folder of the asset tracks under the app's assets, taken from the id; "" for none. */
    public final String folder;
    /** The screen showing this playlist. */
    public final String className;
    public final LoadMode loadMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Index of the track playback starts at. */
    public final int startTrack;
    /** Playback volume, 0 to 1. */
    public final float volume;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** Track indexes in shuffled play order; null until shuffled. */
    private int[] shuffleOrder;

    private Playlist(Builder builder)
    {
        playlistId = builder.playlistId;
        title = builder.title;
        className = builder.className;
        loadMode = builder.loadMode;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        startTrack = builder.startTrack;
        volume = builder.volume;
        items = new ArrayList<>(builder.items);
        int slash = playlistId.lastIndexOf('/');
        folder = (slash < 0) ? "" : playlistId.substring(0, slash);
    }

    /**
     * True when a track of the screen's arrays is a remote list, which must be fetched and expanded
     * (by the playlist manager) before the playlist can be shown.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        for (int i = 0; i < types.length; i++)
        {
            if (TYPE_PLAYLIST.equals(types[i]) && (files[i].length() > 0))
                return true;
        }
        return false;
    }

    /**
     * Playlists are shared with the AudioService and the playlist manager, so they may only be
     * changed on the main thread.
     */
    public static void checkState()
    {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Playlists are changed on the main thread only");
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return (index >= 0) && (index < items.size());
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The cache keeps a track under its uri.
     */
    public String getItemKey(int index)
    {
        return items.get(index).uri;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameTrack(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /**
     * The same playlist of the same screen, whatever its tracks.
     */
    public boolean isSameAs(Playlist other)
    {
        return (other != null) && playlistId.equals(other.playlistId);
    }

    /**
     * The same playlist with the same tracks and the same current track.
     */
    public boolean isEqualTo(Playlist other)
    {
        return (other == this) || (isSameAs(other) && (currentIndex == other.currentIndex) && hasSameTracks(other, false));
    }

    /**
     * The same tracks in the same play order.
     */
    public boolean hasSameOrder(Playlist other)
    {
        return (other != null) && hasSameTracks(other, true);
    }

    private boolean hasSameTracks(Playlist other, boolean inPlayOrder)
    {
        if (other.size() != size())
            return false;
        for (int position = 0; position < size(); position++)
        {
            AudioItem item = items.get(inPlayOrder ? trackAt(position) : position);
            if (!item.isSameTrack(other.items.get(inPlayOrder ? other.trackAt(position) : position)))
                return false;
        }
        return true;
    }

    /**
     * Draws a new shuffled play order. The current track comes first, so all the others follow it.
     */
    public void shuffle()
    {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
        {
            if (i != currentIndex)
                order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex))
            order.add(0, currentIndex);
        shuffleOrder = new int[order.size()];
        for (int position = 0; position < shuffleOrder.length; position++)
            shuffleOrder[position] = order.get(position);
    }

    /**
     * Moves to the next track in play order; without a current track, to the first. A track that
     * played to its end stays current with repeat one. After the last track comes the first, unless
     * repeat is off: then the current track is kept and false is returned.
     */
    public boolean next(AdvanceReason reason)
    {
        if (items.isEmpty())
            return false;
        if ((repeatMode == RepeatMode.ONE_TRACK) && (reason == AdvanceReason.COMPLETED) && isValidIndex(currentIndex))
            return true;
        int position = playPosition() + 1;
        if (position == items.size())
        {
            if (repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; without a current track, to the first. Before the
     * first track comes the last, unless repeat is off.
     */
    public void previous()
    {
        if (items.isEmpty())
            return;
        int position = playPosition() - 1;
        if (!isValidIndex(currentIndex))
            position = 0;
        else if (position < 0)
            position = (repeatMode == RepeatMode.OFF) ? 0 : items.size() - 1;
        currentIndex = trackAt(position);
    }

    /**
     * Position of the current track in play order, or -1.
     */
    private int playPosition()
    {
        if (!isValidIndex(currentIndex))
            return -1;
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            if (shuffleOrder == null)
                shuffle();
            for (int position = 0; position < shuffleOrder.length; position++)
            {
                if (shuffleOrder[position] == currentIndex)
                    return position;
            }
        }
        return currentIndex;
    }

    /**
     * Index of the track at a position of the play order.
     */
    private int trackAt(int position)
    {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return position;
        if (shuffleOrder == null)
            shuffle();
        return shuffleOrder[position];
    }

    /**
     * Builds a playlist: a screen's from its resource arrays, or the playlist manager's expansion of
     * one. Expanding fetches remote lists, so it runs off the main thread and can be cancelled.
     */
    public static class Builder
    {
        public String playlistId;
        public String title;
        public String className;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int startTrack;
        public float volume = 1f;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;
        private volatile boolean cancelled;
        /** The remote list being fetched, so that cancel() can break off its read. */
        private volatile HttpURLConnection connection;

        /**
         * A screen's playlist; the screen sets its id and modes.
         */
        public Builder(Context context)
        {
            className = context.getClass().getName();
        }

        public Builder(String playlistId, String title)
        {
            this.playlistId = playlistId;
            this.title = title;
        }

        /**
         * Adds the tracks of a screen's four parallel string arrays.
         */
        public Builder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
        {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * Adds one track per entry of the parallel arrays. The types are asset, remote, live or
         * playlist; a playlist entry is the address of a remote .m3u list, which is fetched and whose
         * entries are added in its place. When a fetch fails, build() returns null.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            state = PlaylistFile.LoadState.RUNNING;
            try
            {
                for (int i = 0; (i < files.length) && !cancelled; i++)
                {
                    if (TYPE_PLAYLIST.equals(types[i]))
                        addList(files[i], descriptions[i]);
                    else
                        items.add(new AudioItem(titles[i], files[i], descriptions[i], "", "", "",
                                AudioItem.Source.valueOf(types[i].toUpperCase(Locale.ROOT))));
                }
                state = PlaylistFile.LoadState.DONE;
            }
            catch (IOException e)
            {
                // A read broken off by cancel() is no failure
                if (!cancelled)
                    e.printStackTrace();
                state = cancelled ? PlaylistFile.LoadState.DONE : PlaylistFile.LoadState.FAILED;
            }
            catch (RuntimeException e)
            {
                // cancel() disconnects from another thread; a connection still being set up can
                // then fail with a RuntimeException, which is no failure either
                if (!cancelled)
                    throw e;
                state = PlaylistFile.LoadState.DONE;
            }
            return this;
        }

        /**
         * Adds the entries of a remote .m3u list. "#EXTINF:<seconds>,<title>" before an entry gives
         * its title (else its file name); -1 seconds marks a live stream. Entries may be relative to
         * the list's address.
         */
        private void addList(String address, String description) throws IOException
        {
            URL listUrl = new URL(address);
            connection = (HttpURLConnection)listUrl.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                boolean live = false;
                String line;
                while (!cancelled && ((line = reader.readLine()) != null))
                {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:"))
                    {
                        int comma = line.indexOf(',');
                        live = line.substring(8, (comma < 0) ? line.length() : comma).trim().equals("-1");
                        title = (comma < 0) ? null : line.substring(comma + 1).trim();
                    }
                    else if ((line.length() > 0) && !line.startsWith("#"))
                    {
                        URL entry = new URL(listUrl, line);
                        if (title == null)
                            title = entry.getPath().substring(entry.getPath().lastIndexOf('/') + 1);
                        items.add(new AudioItem(title, entry.toString(), description, "", "", "",
                                live ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE));
                        title = null;
                        live = false;
                    }
                }
            }
            finally
            {
                connection.disconnect();
            }
        }

        /**
         * Stops adding tracks, breaking off a fetch in progress.
         */
        public void cancel()
        {
            cancelled = true;
            HttpURLConnection running = connection;
            if (running != null)
                running.disconnect();
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isPending()
        {
            return state == PlaylistFile.LoadState.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistFile.LoadState.RUNNING;
        }

        /**
         * Null when a remote list could not be fetched.
         */
        public Playlist build()
        {
            return (state == PlaylistFile.LoadState.FAILED) ? null : new Playlist(this);
        }
    }

    /**
     * A playlist saved in the app's internal storage. The file holds two lines of JSON: a header with
     * the time it was written, then the playlist. It is read in two steps, so that a stale file is
     * told by its header alone. Setting state to CANCELLED stops a read or a write at its next step.
     */
    public static class PlaylistFile
    {
        public enum LoadState
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private String filename;

        /**
         * For reading a file.
         */
        public PlaylistFile()
        {
        }

        /**
         * For writing the playlist.
         */
        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isPending()
        {
            return state == LoadState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoadState.FAILED;
        }

        /**
         * Reads the time the file was written into timestamp.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read
         */
        public void readHeader(Context context, String filename) throws IOException
        {
            if (isCancelled())
                return;
            state = LoadState.RUNNING;
            this.filename = filename;
            try (BufferedReader reader = open(context))
            {
                timestamp = readObject(reader).getLong("timestamp");
            }
            catch (JSONException e)
            {
                throw failed(new IOException(e));
            }
            catch (IOException e)
            {
                throw failed(e);
            }
            finish();
        }

        /**
         * Reads the playlist of the file whose header was read; null when cancelled.
         */
        public Playlist readPlaylist(Context context) throws IOException
        {
            if (isCancelled())
                return null;
            state = LoadState.RUNNING;
            try (BufferedReader reader = open(context))
            {
                reader.readLine();
                JSONObject json = readObject(reader);
                Builder builder = new Builder(json.getString("playlistId"), json.optString("title", null));
                builder.startTrack = json.getInt("startTrack");
                builder.volume = (float)json.getDouble("volume");
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.className = json.optString("className", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    builder.items.add(new AudioItem(track.getString("title"), track.getString("uri"),
                            track.getString("description"), track.getString("album"), track.getString("artist"),
                            track.getString("year"), AudioItem.Source.valueOf(track.getString("source"))));
                }
                finish();
                return builder.build();
            }
            catch (JSONException | IllegalArgumentException e)
            {
                throw failed(new IOException(e));
            }
            catch (IOException e)
            {
                throw failed(e);
            }
        }

        /**
         * Writes the playlist, stamped with the current time. A write cancelled before it starts
         * throws InterruptedIOException.
         */
        public void write(Context context, String filename) throws IOException
        {
            if (isCancelled())
                throw new InterruptedIOException("Saving " + filename + " was cancelled");
            state = LoadState.RUNNING;
            timestamp = System.currentTimeMillis();
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8"))
            {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("source", item.source.name()));
                }
                writer.write(new JSONObject().put("timestamp", timestamp) + "\n");
                writer.write(new JSONObject().put("playlistId", playlist.playlistId).put("title", playlist.title)
                        .put("startTrack", playlist.startTrack).put("volume", playlist.volume)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("className", playlist.className).put("tracks", tracks) + "\n");
            }
            catch (JSONException e)
            {
                throw failed(new IOException(e));
            }
            catch (IOException e)
            {
                throw failed(e);
            }
            finish();
        }

        private BufferedReader open(Context context) throws IOException
        {
            return new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        }

        private static JSONObject readObject(BufferedReader reader) throws IOException, JSONException
        {
            String line = reader.readLine();
            if (line == null)
                throw new EOFException("Playlist file ends early");
            return new JSONObject(line);
        }

        /**
         * Marks the file failed, unless it was cancelled, and returns the exception to throw.
         */
        private IOException failed(IOException e)
        {
            if (!isCancelled())
                state = LoadState.FAILED;
            return e;
        }

        private void finish()
        {
            if (!isCancelled())
                state = LoadState.DONE;
        }
    }
}
