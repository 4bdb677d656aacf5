/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, with
 * the intent's action string choosing the path in onHandleIntent. The current playlist lives in a
 * static field that other code reaches through getLoadedPlaylist and setLoadedPlaylist. A
 * successful load or expand replaces that playlist, and a save writes it out. Each step records a
 * status both in a volatile field and in private shared preferences, so other components can poll
 * it through readStatus and the is-helpers. Results go out as local broadcasts carrying the file
 * name, playlist id or status name. A cancel request is caught in onStartCommand on the main
 * thread and marks the running tasks cancelled, and onHandleIntent checks this after the work
 * returns.
 */
package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1593577155_1d74b00bd9_PlaylistManager
  extends IntentService
{
  /**
   * Process-wide current playlist, read by expand and save and replaced only after a load or
   * expand that was not cancelled; being static, it outlives this service instance.
   */
  private static Playlist loadedPlaylist;
  /**
   * Builder for the expand step in progress; volatile because onStartCommand and onDestroy cancel
   * it from the main thread while the worker thread is using it.
   */
  private volatile Playlist.Builder expandTask;
  /**
   * File task of the latest load or save, shared by both; the main thread signals cancellation by
   * setting its state.
   */
  private volatile Playlist.PlaylistFile loadTask;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set when a cancel intent arrives and never cleared by this class, so any load or expand this
   * instance handles afterwards reports a cancelled status.
   */
  private volatile boolean cancelRequested;
  /**
   * Latest status set through updateStatus; error broadcasts copy its name, so it must be updated
   * before broadcasting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1593577155_1d74b00bd9_PlaylistManager()
  {
    // The name labels the worker thread that IntentService creates.
    super("Audioplayer_1593577155_1d74b00bd9_PlaylistManager");
  }
  

  /**
   * Builds a LOAD request for filename with a max age of 0, which turns off the age check in
   * loadPlaylist, so even an old file loads.
   */
  static Intent loadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audioplayer_1593577155_1d74b00bd9.PlaylistManager.action.LOAD", null, context, Audioplayer_1593577155_1d74b00bd9_PlaylistManager.class);
    intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Reads the file header first, and reads the full playlist only if the header read was neither
   * cancelled nor failed and the age check passes; every other case returns null and leaves the
   * reason in status. Example: a maxAge of 86400000 and a header timestamp 90000000 ms old give
   * STALE and null.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    // Stored in the field before reading, so onStartCommand or onDestroy can cancel it mid-read.
    this.loadTask = new Playlist.PlaylistFile();
    Playlist playlist = null;
    try
    {
      long now = System.currentTimeMillis();
      this.loadTask.readHeader(this, fileName);
      // A cancelled or failed header leaves status at LOADING and the result null; onHandleIntent
      // then chooses between reporting cancelled and not loaded.
      if (!this.loadTask.isCancelled()) {
        if (!this.loadTask.hasFailed())
        {
          // A positive maxAge rejects files older than that (or dated in the future).
          long playlistAge = now - this.loadTask.timestamp;
          if ((maxAge > 0L) && ((playlistAge < 0L) || (playlistAge > maxAge))) {
            updateStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.loadTask.readPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
    } catch (FileNotFoundException e) {
      // Caught before IOException, which it extends, so a missing file gets its own status instead
      // of ERROR_LOADING.
      updateStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      updateStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  
  /**
   * Reads the status last persisted by any instance, so callers need no service instance; returns
   * UNKNOWN when nothing has been saved. valueOf throws if the stored string is not the name of a
   * PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audioplayer_1593577155_1d74b00bd9.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Matches the start of the action and broadcast strings used here; the extra keys do not start
   * with it.
   */
  public static String getPrefix()
  {
    return "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audioplayer_1593577155_1d74b00bd9.PlaylistManager.";
  }
  
  /**
   * Lets other code install the playlist that EXPAND and SAVE then work on.
   */
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  /**
   * A null playlist, or a null or empty name, gets ERROR_SAVING and an error broadcast before any
   * file is touched; otherwise the status goes SAVING, then SAVED or ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
    else
    {
      updateStatus(PlaylistStatus.SAVING);
      // Reuses loadTask, so onDestroy can see the save; it skips cancelling while status is
      // SAVING.
      this.loadTask = new Playlist.PlaylistFile(playlist);
      try {
        this.loadTask.write(this, fileName);
        updateStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
      } catch (IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
      }
    }
  }
  
  /**
   * Sets the field first so broadcasts sent afterwards on this thread carry the new name, then
   * persists the status for readStatus.
   */
  private void updateStatus(PlaylistStatus statusValue)
  {
    this.status = statusValue;
    
    saveStatus("STATUS", statusValue);
  }
  
  private void broadcastSaved(String fileName)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audioplayer_1593577155_1d74b00bd9.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(broadcast);
  }
  
  /**
   * commit writes synchronously, so readStatus sees the new value as soon as this returns.
   */
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audioplayer_1593577155_1d74b00bd9.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(key, status.name());
        prefsEditor.commit();
      }
    }
  }
  
  /**
   * Sends the current status name and adds the file name and playlist id only when given, so
   * receivers must allow for either extra to be missing.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audioplayer_1593577155_1d74b00bd9.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      broadcast.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcast);
  }
  
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING also counts as loading here.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Needed before any request is handled, because every broadcast goes through this manager.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  

  @Override
  public void onDestroy()
  {
    // Abort unfinished work, but never interrupt a save in progress.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.loadTask != null) && (
        (this.loadTask.isPending()) || (this.loadTask.isRunning()))) {
        // Setting the state directly is how the reader is told to stop; loadPlaylist then sees
        // isCancelled after readHeader.
        this.loadTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
    }
    if ((this.expandTask != null) && (
      (this.expandTask.isPending()) || (this.expandTask.isRunning()))) {
      this.expandTask.cancel();
    }
    

    super.onDestroy();
  }
  
  /**
   * Runs on the worker thread, one intent at a time; the action picks LOAD, EXPAND or SAVE.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      
      if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audioplayer_1593577155_1d74b00bd9.PlaylistManager.action.LOAD".equals(action)) {
        updateStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME");
        

        // A missing extra means a one-day limit; loadIntent always sends 0, which turns the check
        // off.
        long maxAge = intent.getLongExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // Checked after LOADING is stored, so a bad name shows as ERROR_LOADING.
        if ((fileName == null) || ("".equals(fileName))) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          

          return;
        }
        
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // Cancellation takes priority over a result: a playlist that was read is dropped and
        // CANCELLED_LOADING is reported.
        if ((this.cancelRequested) || ((this.loadTask != null) && (this.loadTask.isCancelled())) || ((this.expandTask != null) && (this.expandTask.isCancelled())))
        {
          updateStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
        }
        else if (playlist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audioplayer_1593577155_1d74b00bd9.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          loadedPlaylist = playlist;
          broadcast.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME", fileName);
          broadcast.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
          
          this.broadcastManager.sendBroadcast(broadcast);
        } else {
          Intent broadcast = new Intent();
          broadcast.setAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audioplayer_1593577155_1d74b00bd9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when
          // the header read reported failure without throwing.
          broadcast.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.STATUS", this.status.name());
          broadcast.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(broadcast);
        } } else { String playlistId;
        boolean saveAfterExpanding;
        if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audioplayer_1593577155_1d74b00bd9.PlaylistManager.action.EXPAND".equals(action)) {
          updateStatus(PlaylistStatus.EXPANDING);
          

          // Expands the current static playlist, so a load or setLoadedPlaylist must come first;
          // otherwise the result is ERROR_EXPANDING.
          Playlist inputPlaylist = loadedPlaylist;
          if (inputPlaylist == null) {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
          else {
            playlistId = inputPlaylist != null ? inputPlaylist.playlistId : null;
            

            Playlist expanded = null;
            // Each of the four extras must name a string-array resource; 0, the default for a
            // missing extra, is not a valid resource id.
            int filesResId = intent.getIntExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            

            String fileName = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME");
            // Saving needs the flag and a non-empty name; a null name still passes here, and
            // savePlaylist then reports ERROR_SAVING.
            saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            // A cancel that arrived before the builder exists ends the request here.
            if (this.cancelRequested) {
              updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, inputPlaylist.playlistId);
              return;
            } else if (inputPlaylist != null) {
              Resources res = getResources();
              if (res != null) {
                // Stored in the field before building, so a cancel can reach it while addTracks
                // runs.
                this.expandTask = new Playlist.Builder(inputPlaylist.playlistId, inputPlaylist.title);
                
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                
                // Only the track list comes from resources; the playback settings and the class
                // name are copied from the input playlist.
                this.expandTask.startTrack = inputPlaylist.startTrack;
                this.expandTask.shuffleMode = inputPlaylist.shuffleMode;
                this.expandTask.repeatMode = inputPlaylist.repeatMode;
                this.expandTask.volume = inputPlaylist.volume;
                this.expandTask.className = inputPlaylist.className;
                expanded = this.expandTask.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
            
            // Checked before the result, so a cancel during building throws away the expanded
            // playlist.
            if ((this.expandTask != null) && (this.expandTask.isCancelled()))
            {
              updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
            }
            else if (expanded != null) {
              updateStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(expanded);
              Intent broadcast = new Intent();
              broadcast.setAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audioplayer_1593577155_1d74b00bd9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = expanded;
              broadcast.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
              
              this.broadcastManager.sendBroadcast(broadcast);
              // The save comes after the expanded broadcast, so listeners see the expansion before
              // any saved or error broadcast.
              if (saveAfterExpanding) {
                savePlaylist(expanded, fileName);
              }
            } else {
              updateStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audioplayer_1593577155_1d74b00bd9.PlaylistManager.action.SAVE".equals(action)) {
          // Saves the current static playlist; savePlaylist sets SAVING again and reports an error
          // for a null playlist or name.
          updateStatus(PlaylistStatus.SAVING);
          
          savePlaylist(loadedPlaylist, intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME"));
        } else {
          if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audioplayer_1593577155_1d74b00bd9.PlaylistManager.action.CANCEL".equals(action)) {}
        } }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel is handled here, on the main thread, so it reaches work already running in onHandleIntent.
    if (intent != null) {
      String action = intent.getAction();
      if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audioplayer_1593577155_1d74b00bd9.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelRequested = true;
        if (this.loadTask != null) {
          this.loadTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (this.expandTask != null) {
          this.expandTask.cancel();
        }
        // stopSelf leads to onDestroy, which runs its own cancel pass.
        stopSelf();
      }
    }
    // Every intent, a cancel included, is passed on so that IntentService queues it for
    // onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
