package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.content.Intent;

/**
 * The third playlist screen: Audio460457's screen with its own playlist (the Audio460434 track
 * arrays and assets, loaded, expanded and saved by Audio460434_PlaylistManager in
 * Audio460434_playlist.json) and its own track info callbacks, Audio460434$16 to $19.
 */
public class Audio460434 extends Audio460457
{
    public Audio460434()
    {
        titleId = R.string.Audio460434_activity_title;
        rowLayoutId = R.layout.audio_list_row_audio460434;
        filesId = R.array.Audio460434_track_files;
        titlesId = R.array.Audio460434_track_titles;
        descriptionsId = R.array.Audio460434_track_descriptions;
        typesId = R.array.Audio460434_track_types;
        screenName = "Audio460434";
        playlistPath = "Audio460434/playlist_2";
    }

    @Override
    protected Class<?> getManagerClass()
    {
        return Audio460434_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist()
    {
        return Audio460434_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist)
    {
        Audio460434_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Intent createManagerLoadIntent(String filename)
    {
        return Audio460434_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readManagerStatus()
    {
        return Audio460434_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isManagerLoading()
    {
        return Audio460434_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding()
    {
        return Audio460434_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving()
    {
        return Audio460434_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected LiveInfoTask.FetchListener newLiveInfoListener(AudioItem audioItem)
    {
        return new Audio460434$16(this, audioItem);
    }

    @Override
    protected TrackInfoListener newTrackInfoListener(AudioItem audioItem)
    {
        return new Audio460434$17(this, audioItem);
    }

    @Override
    protected Runnable newNoTrackInfoRunnable(AudioItem audioItem)
    {
        return new Audio460434$18(this, audioItem);
    }

    @Override
    protected Runnable newTrackInfoFailedRunnable()
    {
        return new Audio460434$19(this);
    }
}
