/*
 * Runs playlist work one intent at a time on an IntentService worker thread: it loads a playlist
 * file, expands the in-memory playlist with tracks from resource string arrays, and saves it back
 * to a file. Each phase goes through setStatus into a private SharedPreferences entry, so
 * readStatus and the is… helpers can report progress from any context without a service reference.
 * Results reach listeners as local broadcasts whose actions start with the action prefix plus
 * "broadcast.". The loaded or expanded playlist lives in a static field shared with callers. A
 * CANCEL intent is seen in onStartCommand on the main thread, where it flags the loader and
 * expander so the running handler stops and reports cancellation.
 */
package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460457_PlaylistManager extends IntentService {
	
	// Defines active intent:
	private static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";

	/**
	 * Reader or writer for the current load or save, replaced by each one. It is volatile because
	 * onStartCommand and onDestroy mark it cancelled on the main thread while onHandleIntent uses
	 * it on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Static, so the playlist outlives this service instance. It is set after a successful load or
	 * expand and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Builder for the most recent EXPAND. It stays set after that expand ends, so its cancelled
	 * state is still seen by later LOAD handling in this instance.
	 */
	private volatile Playlist.Builder expander;
	private LocalBroadcastManager
			broadcastManager;

	// Indication that service really shouldn't be running:
	private volatile boolean cancelled;

	private volatile PlaylistStatus status =
			PlaylistStatus.UNKNOWN;

	/**
	 * The max-age extra is 0, and loadPlaylist checks age only when it is above 0, so loads
	 * started from this intent never end STALE. The one-day default in onHandleIntent applies only
	 * when the extra is absent.
	 */
	static @Nullable Intent createLoadIntent(
			@NonNull final Context context,
			@NonNull final String filename) {
		final Intent loadIntent = new Intent(
				getActionPrefix() + "action.LOAD", null,
				context, Audio460457_PlaylistManager.class);
		loadIntent.putExtra(
				"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME",
				filename);
		loadIntent.putExtra(
				"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so it reflects the last status written, not whether the service
	 * is running.
	 */
	static boolean isExpanding(
			@NonNull final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(
			@NonNull final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts, which matches an EXPAND intent that may end by calling savePlaylist.
	 */
	static boolean isSaving(
			@NonNull final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Passing null clears the shared playlist, after which EXPAND and SAVE end with errors.
	 */
	static void setCurrentPlaylist(
			@Nullable final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Adds the current status name so receivers can tell which phase failed. The filename and
	 * playlist ID extras are added only when non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(
			@Nullable final String filename,
			@Nullable final String playlistID) {

		final String playlistManagerBroadcastPrefix =
				getActionPrefix() + "broadcast.";

		final Intent broadcastErrorIntent = new Intent();
		broadcastErrorIntent.setAction(
				playlistManagerBroadcastPrefix + "ERROR");
		broadcastErrorIntent.addCategory(
				Intent.CATEGORY_DEFAULT);
		broadcastErrorIntent.putExtra(
				"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastErrorIntent.putExtra(
					"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistID != null) {
			broadcastErrorIntent.putExtra(
					"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.PLAYLIST_ID",
					playlistID);
		}
		broadcastManager.sendBroadcast(broadcastErrorIntent);
	}

	private void broadcastPlaylistSaved(
			@NonNull final String filename) {

		final String playlistManagerBroadcastPrefix =
				getActionPrefix() + "broadcast.";

		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				playlistManagerBroadcastPrefix + "PLAYLIST_SAVED");
		broadcastIntent.addCategory(
				Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public Audio460457_PlaylistManager() {

		// The name is passed to IntentService for its worker thread.
		super("Audio460457_PlaylistManager");
	}

	/**
	 * The LOAD, EXPAND and SAVE literals in onHandleIntent equal this prefix plus "action." and
	 * the verb.
	 */
	public static String getActionPrefix() {
		return
				"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460457.PlaylistManager.";
	}

	/**
	 * Reads the header first and reads the body only if the header was neither cancelled nor
	 * failed and the age check passes. Example: maxAgeMillis 86,400,000 with a header two days old
	 * gives elapsed 172,800,000, which is above the limit, so the status becomes STALE and null is
	 * returned. A future timestamp (elapsed < 0) is also STALE. If the header fails or is
	 * cancelled without an exception, the status stays LOADING.
	 */
	private Playlist loadPlaylist(
			@NonNull final String filename,
			final long maxAgeMillis) {

		loader = new Playlist.PlaylistFile();
		Playlist playlist = null;

		try {
			// Taken before the header read, so the age is measured from when the load started.
			final long now = System.currentTimeMillis();
			// Loads header of the file:
			loader.readHeader(this, filename);
			if (!loader.isCancelled()
					&& !loader.hasFailed())
			{
				// date check:
				final long elapsed = now - loader.timestamp;
				if (maxAgeMillis > 0
						&& (elapsed < 0
						|| elapsed > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist =
							loader
						.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller stores the static field and
					// broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (final FileNotFoundException e) {
			// This catch comes before the IOException catch because FileNotFoundException is a
			// subclass; it gives a distinct NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void persistStatus(
			@NonNull final String key,
			@NonNull final PlaylistStatus value) {

		// This preferences name must match the one in readStatus, or the status could not be read
		// back.
		final SharedPreferences preferences = getSharedPreferences(
				"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460457.PlaylistManager",
				Context.MODE_PRIVATE);

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before any broadcast sent
				// after setStatus.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(
			@NonNull final ContextWrapper context) {

		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
				"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460457.PlaylistManager",
				Context.MODE_PRIVATE);

		if (preferences != null
				&& preferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(
					preferences.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. If either check fails, or the write
	 * throws, the status ends as ERROR_SAVING and an ERROR broadcast is sent. Success returns
	 * early, so the error lines are skipped.
	 */
	private void savePlaylist(
			@Nullable final Playlist playlist,
			@Nullable final String filename) {

		if (playlist != null
				&& filename != null
				&& !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The writer replaces loader, so onDestroy sees it. While the status is SAVING,
			// onDestroy leaves it alone.
			loader =
					new Playlist.PlaylistFile(playlist);
			try {
				// Save to disk:
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(
						filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change in this class goes through here, so the field and the stored value
	 * agree.
	 */
	private void setStatus(
			@NonNull final PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every handler can use this, because onHandleIntent runs only after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancels loading or expanding still in progress:
		if (status != PlaylistStatus.SAVING) {
			// While the status is SAVING, the writer is not flagged, so a write in progress can
			// finish. Otherwise a running or pending read is marked CANCELLED by setting its state
			// directly.
			if (loader != null) {
				if (loader.isRunning()
						|| loader.isPending())
				{
					loader.state =
							Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status is.
		if (expander != null) {
			if (expander.isRunning()
					|| expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(
			final Intent intent,
			final int flags, final int startID)
	{
		// Runs on the main thread before the intent is queued. That is what lets CANCEL take
		// effect while onHandleIntent is still busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// Cancels loading and expanding still in progress:
				if (loader != null) {
					loader.state =
							Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// super queues the intent, CANCEL included, for the worker thread.
		return super.onStartCommand(intent, flags, startID);
	}

	@Override
	protected void onHandleIntent(
			@Nullable final Intent actionIntent)
	{
		if (actionIntent != null) {

			// Dispatches on intent actions:
			final String action = actionIntent.getAction();
			// If LOAD action, loads saved playlist, if possible:
			if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460457.PlaylistManager.action.LOAD".equals(
					action))
			{
				// Stored before reading, so isLoading is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = actionIntent.getStringExtra(
						"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME");
				// By default, expires after 1 day:
				final long maxAgeMillis = actionIntent.getLongExtra(
						"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails at once, without touching the loader.
				if (filename == null
						|| "".equals(filename))
				{
					// Can fail loading:
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns because loadPlaylist does
					// not test the cancelled flag itself. A cancelled expander left over from an
					// earlier EXPAND also turns this load into CANCELLED_LOADING.
					if (cancelled
							|| (loader != null
									&& loader.isCancelled())
							|| (expander != null
									&& expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {

						// If succeeded, broadcasts loaded currentPlaylist:
						if (playlist != null) {
							final String playlistManagerBroadcastPrefix =
									getActionPrefix() + "broadcast.";
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									playlistManagerBroadcastPrefix + "PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers calling getCurrentPlaylist
							// get the new playlist.
							Audio460457_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(
									"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME",
									filename);
							broadcastIntent.putExtra(
									"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.PLAYLIST_ID",
									playlist.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							// The status extra can be STALE, NOT_FOUND or ERROR_LOADING, or still
							// LOADING when the header failed without an exception.
							final String playlistManagerBroadcastPrefix =
									getActionPrefix() + "broadcast.";
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									playlistManagerBroadcastPrefix + "PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.STATUS",
									status.name());
							broadcastIntent.putExtra(
									"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME",
									filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}

			// If EXPAND action, expands current playlist, if any,
			// with the tracks from the given resource arrays:
			else if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460457.PlaylistManager.action.EXPAND".equals(
					action))
			{
				// Stored first, so isLoading, isSaving and isExpanding all report true during the
				// expand.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist currentPlaylist =
						Audio460457_PlaylistManager.currentPlaylist
				;
				if (currentPlaylist != null) {
					final String playlistID = currentPlaylist.playlistId;
					final int filesResID = actionIntent.getIntExtra(
							"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILES_RES_ID",
							0);
					final int titlesResID = actionIntent.getIntExtra(
							"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.TITLES_RES_ID",
							0);
					final int descriptionsResID = actionIntent.getIntExtra(
							"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					final int trackTypesResID = actionIntent.getIntExtra(
							"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					final String saveFilename = actionIntent.getStringExtra(
							"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME");
					// The save runs only if the flag is true and the filename is not empty. A null
					// filename passes this test, but savePlaylist then ends with ERROR_SAVING.
					final boolean save =
							!"".equals(saveFilename)
									&& actionIntent.getBooleanExtra(
									"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false)
					;
					// Returns early, leaving the status at CANCELLED_EXPANDING, before any
					// resources are read.
					if (cancelled) {
						setStatus(
								PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder is stored in expander before the arrays are read, so a
							// CANCEL arriving during the build can reach it. It starts with the
							// current ID and title, and the current playback settings are copied
							// onto it below.
							expander = new Playlist.Builder(
									currentPlaylist.playlistId,
									currentPlaylist.title);

							final String[] files =
									resources.getStringArray(filesResID);
							final String[] titles =
									resources.getStringArray(titlesResID);
							final String[] descriptions =
									resources.getStringArray(descriptionsResID);
							final String[] trackTypes =
									resources.getStringArray(trackTypesResID);

							final Playlist.Builder builder = expander;
							builder.startTrack =
									currentPlaylist.startTrack;
							builder.shuffleMode =
									currentPlaylist.shuffleMode;
							builder.repeatMode =
									currentPlaylist.repeatMode;
							builder.volume =
									currentPlaylist.volume;
							builder.className =
									currentPlaylist.className;
							playlist =
									builder.addTracks(
											files, titles,
											descriptions, trackTypes)
							.build();
						}
					}

					// Checked before the result, so a cancelled build is reported as cancelled
					// even if build returned a playlist.
					if (expander != null
							&& expander.isCancelled())
					{
						setStatus(
								PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist; the static field is replaced
						// below.
						AudioService.onPlaylistExpanded(playlist);
						final String playlistManagerBroadcastPrefix =
								getActionPrefix() + "broadcast.";
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								playlistManagerBroadcastPrefix + "PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers see the expanded playlist.
						Audio460457_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(
								"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.PLAYLIST_ID",
								playlist.playlistId);
						broadcastManager.sendBroadcast(broadcastIntent);
						// Saves only after broadcasting the expanded playlist:
						if (save) {
							// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
							// stored status ends with the save outcome rather than EXPANDED.
							savePlaylist(playlist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// With no current playlist, there is no ID to include in the error broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			// If SAVE action, saves current playlist, if any:
			else if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460457.PlaylistManager.action.SAVE".equals(
					action))
			{
				// Set before savePlaylist, which sets SAVING again only when its checks pass.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio460457_PlaylistManager.currentPlaylist,
						actionIntent.getStringExtra(
								"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME"));
			}

			// If CANCEL action, nothing is left to do here:
			else if (ACTION_CANCEL.equals(action))
			{
				// Works via cancelled flag set in onStartCommand.
			}
		}
	}

}
