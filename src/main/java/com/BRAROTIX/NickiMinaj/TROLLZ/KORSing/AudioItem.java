package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri of an asset track is a file name inside the playlist's asset
 * folder; the uri of a remote or live track is its http address.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from, named after the track types of the <screen>_track_types arrays.
     */
    public enum Source
    {
        ASSET, REMOTE, LIVE;

        /**
         * A live stream has no end, so it can be neither downloaded nor set as a sound.
         */
        public boolean isLive()
        {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", Source.ASSET);

    public final String title;
    public final String uri;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final Source source;

    public AudioItem(String title, String uri, String description, String album, String artist, String year, Source source)
    {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.source = source;
    }

    /**
     * The item that matches no track.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * True when both are null or both are the same track.
     */
    public static boolean tracksMatch(AudioItem a, AudioItem b)
    {
        return (a == null) ? (b == null) : a.isSameTrack(b);
    }

    public boolean isSameTrack(AudioItem other)
    {
        return (other != null) && uri.equals(other.uri) && title.equals(other.title);
    }

    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /**
     * True for a track fetched over the network, live or not.
     */
    public boolean isRemote()
    {
        return source != Source.ASSET;
    }

    /**
     * An asset's file name means nothing outside the app; an http address can be shared.
     */
    public boolean hasShareableUri()
    {
        return isRemote();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Source.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
