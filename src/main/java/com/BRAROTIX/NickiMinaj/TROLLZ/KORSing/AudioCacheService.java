/*
 * Runs an Android service that tracks audio download entries for one named cache at a time, starts
 * downloads through FileDownloader and saves, loads or updates cache files through
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Those services report back by local
 * broadcast to four inner receivers. The receivers update currentCache, rebroadcast AudioCache
 * events and clear the in-flight markers savingFileName, loadingFileName and pendingUrls. Maps are
 * also kept in a static registry keyed by cache file name. Starting a download moves the service
 * to the foreground; when the last tracked download ends, the cache is saved if it changed and the
 * foreground notification is removed.
 */
package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {
	/**
	 * One id serves both startForeground and the progress updates posted by
	 * FileDownloaderReceiver, so each progress notify replaces the foreground notification instead
	 * of adding a second one.
	 */
	static final int foreground_notification = R.id.audio_download_notification;
	/**
	 * Channel id that onCreate creates on Android O and later and that the single notification
	 * builder uses.
	 */
	static final String AudioCache_notification_channel = "audio_cache";
	//Static
	private static Map<String, AudioCacheMap> cacheMaps;
	//Receivers
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * Handles AudioCacheLoader results. A LOADED for the current name finishes a plain load,
		 * and a LOADED flagged MERGE_AND_DELETE folds another cache into the current one. The
		 * other outcomes clear loadingFileName only when they match the load in flight.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// Merge-and-delete requests come from mergeAndDelete, which skips the current
					// name when it sends them; the equals check below applies the same rule to the
					// name current when the answer arrives.
					if (intent.getBooleanExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.MERGE_AND_DELETE", false)) {
						//Merge
						boolean mergedAndDeleted = false;
						//Not the current cache?
						if (!filename.equals(currentCacheName)) {
							//Find the cache map
							AudioCacheMap cacheMapToMergeAndDelete = getCache(filename);
							// Proceeds only if a map is registered under filename; otherwise
							// nothing is merged and no LOADED is broadcast.
							if (cacheMapToMergeAndDelete != null) {
								//Set the listeners
								cacheMapToMergeAndDelete.deleteListener = deleteListener;
								// The loaded map is about to replace currentCache, so it gets this
								// service's delete and status listeners to report deletions and
								// mark changes.
								cacheMapToMergeAndDelete.statusListener = statusChangeListener;
								//Merge the cache
								if (cacheMapToMergeAndDelete != currentCache && currentCache != null) {
									// The loaded map receives the entries of the current one and
									// then takes its place, so entries from both files end up in
									// one map.
									cacheMapToMergeAndDelete.mergeFrom(currentCache);
								}
								//Set as current
								currentCache = cacheMapToMergeAndDelete;
								//Register the current cache
								registerCache(currentCacheName, currentCache);
								//Delete the cache on disk
								File fileToDestroy = getFileStreamPath(filename);
								String pathToDestroy = fileToDestroy.getAbsolutePath();
								// The merged cache's disk file is deleted in the background, and
								// the callback does nothing with the result.
								if (fileToDestroy.exists()) {
									new FileDeleter(new FileDeleter.FileDeleteCallback() {
										@Override
										public void onComplete(boolean success) {
										}
									}).execute(pathToDestroy);
								}
								// Recording the name as not found makes later mergeAndDelete calls
								// for it return without contacting the loader.
								markNotFound(AudioCacheService.this, filename);
								//Unregister the merged cache map
								if (filename != null && filename.length() > 0 && cacheMaps != null) {
									// The map is now registered under currentCacheName, so its old
									// name is dropped from the registry.
									cacheMaps.remove(filename);
								}
								mergedAndDeleted = true;
							}
						}
						if (mergedAndDeleted) {
							// Moving lastChangeTime forward marks the merged cache as changed, so
							// the next saveIfChanged writes it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentCacheName)) {
						//Switch the cache
						switchCache(filename, true);
						//Already pending?
						if (filename.equals(pendingLoadName)) {
							// The deferred load for this name has now completed, so the saver
							// receiver must not start it again.
							pendingLoadName = "";
						}
						// A plain load merges the current entries into the loaded map, because
						// mergeCurrent is true.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// Clearing the marker lets a later loadCache for the same name start a new
						// load, since loadCache returns early while the name equals
						// loadingFileName.
						loadingFileName = "";
					}
				}
			} else if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FILENAME");
				// Only the load in flight is reported; outcomes for other names are ignored.
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FILENAME");
				// A missing file for a merge-and-delete request is only recorded, so
				// mergeAndDelete skips that name later; it is not reported as an error.
				if (intent.getBooleanExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FILENAME");
				// Errors from merge-and-delete requests are dropped; only the load in flight is
				// reported.
				if (!intent.getBooleanExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * Handles AudioCacheUpdater results. The updater is started by the DOWNLOADED branch of
		 * FileDownloaderReceiver when a download belongs to a cache file other than the current
		 * one. Each outcome for a pending key retires it and lowers the foreground count.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.PATH");
					if (intent.getBooleanExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.AUTOPLAY", false)) {
						PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.AUTOPLAY_INTENT");
						if (pendingAutoplayIntent != null) {
							// A cancelled autoplay intent throws CanceledException, which is
							// swallowed so the save result is still processed.
							try {pendingAutoplayIntent.send();} catch (PendingIntent.CanceledException e) {}
						}
					}
					// Only a key this service tracks as pending affects the foreground count;
					// other keys just get the DOWNLOADED broadcast.
					if (isPending(key)) {
						//Remove from pending if needed
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							// pendingUrls is set back to null when emptied, so null means nothing
							// is pending, and isPending treats it that way.
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						//Broadcast the result
						broadcastDownloaded(key, path);
						//Foreground, update num progress and stop the foreground?
						foregroundCount--;
						// The count is clamped at zero. At zero no tracked download remains, so
						// the cache is saved if it changed and the foreground notification is
						// removed. Example: two started downloads give 2; the first to end gives 1
						// and the service stays foreground, the second gives 0 and stops it.
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						//Broadcast the result
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.KEY");
				if (key != null && key.length() > 0) {
					// A cancelled update retires the pending key the same way as a save, but
					// broadcasts nothing.
					if (isPending(key)) {
						//Remove from pending if needed
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						//Foreground, update num progress and stop the foreground?
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.KEY");
				if (key != null && key.length() > 0) {
					// An update error is handled like a cancel: the key is retired without a
					// broadcast.
					if (isPending(key)) {
						//Remove from pending if needed
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						//Foreground, update num progress and stop the foreground?
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Handles FileDownloader progress and outcome broadcasts. Each branch acts on the current
		 * map when the broadcast names the current cache file or when the current map already has
		 * an entry for the URL. A download started under another cache therefore still updates the
		 * current map if the current map holds the same URL.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.AUDIO_CACHE_FILENAME");
			// True when the broadcast's cache file name matches the current one; startDownload and
			// cancelDownload put currentCacheName into this extra of their requests.
			boolean isCurrentCache = (cacheFileName != null && cacheFileName.equals(currentCacheName));
			if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUrl = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					//Cached?
					if (isCurrentCache || currentCache.hasEntry(fromUrl)) {
						//Set the status and broadcast
						String toPath = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.TO_PATH");
						// Downloads reported here are added to pendingUrls as well; the set holds
						// each URL once, so a URL already added by startDownload is not
						// duplicated.
						currentCache.setItemStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);
						//Add to pending
						addPendingUrl(fromUrl);
						//Broadcast
						Intent updateIntent = new Intent();
						updateIntent.setAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.broadcast.DOWNLOADING");
						updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
						updateIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FROM_URI", fromUrl);
						updateIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.TO_PATH", toPath);
						localBroadcastManager.sendBroadcast(updateIntent);
					}
				}
			}
			// A finished download is applied to the current map when it matches. It is also
			// forwarded to AudioCacheUpdater when it belongs to another cache file, and both can
			// happen for one broadcast.
			if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					//Handle directly if current cache
					boolean removedFromQueue = false;
					if (isCurrentCache || currentCache.hasEntry(fromUrl)) {
						//Complete
						String toPath = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.TO_PATH");
						currentCache.setItemComplete(fromUrl, true);
						currentCache.setItemStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);
						//Play the download?
						if (intent.getBooleanExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.AUTOPLAY", false)) {
							PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.AUTOPLAY_INTENT");
							if (pendingAutoplayIntent != null) {
								try {pendingAutoplayIntent.send();} catch (PendingIntent.CanceledException e) {}
							}
						}
						//Remove from pending if needed
						removedFromQueue = (isCurrentCache || isPending(fromUrl));
						// removedFromQueue was computed before this removal, because isPending
						// would be false afterwards and the foreground count would then not be
						// lowered.
						if (pendingUrls != null) {
							pendingUrls.remove(fromUrl);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						//Broadcast the result
						broadcastDownloaded(fromUrl, toPath);
						//Foreground, update num progress and stop the foreground?
						if (removedFromQueue) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					//Update cache of the matching filename and record the path?
					if (!isCurrentCache) {
						String path = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.TO_PATH");
						// Cache name, URL and path must all be non-empty, otherwise nothing is
						// sent to the updater.
						if (cacheFileName != null && !cacheFileName.isEmpty() && fromUrl != null && !fromUrl.isEmpty() && path != null && !path.isEmpty()) {
							// The request starts from all extras of the downloader broadcast, so
							// flags such as AUTOPLAY and AUTOPLAY_INTENT travel with it. The three
							// extras put afterwards override any copies of the same keys.
							Intent updateIntent = new Intent("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							updateIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.KEY", fromUrl);
							updateIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.PATH", path);
							//Start foreground service
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUrl = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					//Cached?
					if (isCurrentCache || currentCache.hasEntry(fromUrl)) {
						// Both byte counts default to 0 when an extra is missing. The bar is drawn
						// with setProgress(total, progress); for example, 500 of 2000 bytes shows
						// a quarter-full bar.
						long progressBytes = intent.getLongExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.TO_PATH");
						//Update the notification
						String toFileName = "";
						if (path != null) {
							// Only the part after the last separator is shown, so a path ending in
							// /audio/song.mp3 shows song.mp3.
							toFileName = getFileName(path);
						}
						// The same builder is reused for every notification, so the content text
						// and progress set here stay on it until the next caller changes them.
						Notification notification = getNotificationBuilder()
							.setContentText(toFileName)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
						notificationManager.notify(foreground_notification, notification);
					}
				}
			}
			if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					//Handle directly if current cache
					boolean removedFromQueue = false;
					// A cancel marks the item CANCELLED and retires the URL without sending an
					// AudioCache CANCELLED broadcast.
					if (isCurrentCache || currentCache.hasEntry(fromUrl)) {
						//Cancelled
						currentCache.setItemStatus(fromUrl, CacheItem.CacheState.CANCELLED);
						//Remove from pending if needed
						removedFromQueue = (isCurrentCache || isPending(fromUrl));
						if (pendingUrls != null) {
							pendingUrls.remove(fromUrl);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						//Foreground, update num progress and stop the foreground?
						if (removedFromQueue) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUrl = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					//Handle directly if current cache
					boolean removedFromQueue = false;
					if (isCurrentCache || currentCache.hasEntry(fromUrl)) {
						//Error
						currentCache.setItemStatus(fromUrl, CacheItem.CacheState.ERROR);
						//Broadcast the error
						String errorMessage = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.ERROR_MESSAGE");
						// A non-empty ERROR_MESSAGE is passed on together with the URL; otherwise
						// the generic ERROR broadcast is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastErrorMessage(fromUrl, errorMessage);
						} else {
							broadcastError();
						}
						//Remove from pending if needed
						removedFromQueue = (isCurrentCache || isPending(fromUrl));
						if (pendingUrls != null) {
							pendingUrls.remove(fromUrl);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						//Foreground, update num progress and stop the foreground?
						if (removedFromQueue) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Handles AudioCacheSaver outcomes for the save in flight. Each of the three outcomes
		 * clears savingFileName and then runs any load that loadCache deferred because the same
		 * file was being saved.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Recording the save time makes hasChangedSinceSave false until a later status
					// change, load or merge moves lastChangeTime past it.
					lastSaveTime = System.currentTimeMillis();
					//Broadcast
					Intent updateIntent = new Intent();
					updateIntent.setAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.broadcast.SAVED");
					updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
					updateIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(updateIntent);
					//Reset and load again?
					savingFileName = "";
					// savingFileName is cleared first because loadCache would otherwise see the
					// same name still being saved and defer the load again.
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						loadCache(pendingLoadName);
						pendingLoadName = "";
					}
				}
			} else if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					//Reset and load again?
					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						loadCache(pendingLoadName);
						pendingLoadName = "";
					}
				}
			} else if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FILENAME");
				// A save error is reported and then handled like the other outcomes: the marker is
				// cleared and the deferred load runs.
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					//Reset and load again?
					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						loadCache(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
		}
	}
	//Vars
	private String currentCacheName = "";
	/**
	 * Name of the file AudioCacheSaver is writing, or empty when no save is in flight. While it is
	 * set, startSaver drops a second save of the same name and loadCache defers loads of it.
	 */
	private String savingFileName;
	/**
	 * Name of the file AudioCacheLoader is reading. loadCache drops repeat requests for it, and
	 * the loader receiver clears it when that load ends.
	 */
	private String loadingFileName;
	/**
	 * A load that loadCache postponed because its file was being saved; the saver receiver runs it
	 * once the save ends.
	 */
	private String pendingLoadName = "";
	/**
	 * Optional extra listener that statusChangeListener forwards each status change to.
	 */
	private CacheStatusListener statusListener;
	/**
	 * Together with lastSaveTime this decides hasChangedSinceSave; it moves on status changes, on
	 * plain loads and on merges.
	 */
	private long lastChangeTime;
	/**
	 * Set only when the saver reports SAVED for the file being saved.
	 */
	private long lastSaveTime;
	//Progress
	private int foregroundCount;
	/**
	 * All four receivers are registered with this local broadcast manager, and every AudioCache
	 * event is sent through it, so neither leaves the app process.
	 */
	LocalBroadcastManager localBroadcastManager;
	//Notification
	private NotificationManager notificationManager;
	/**
	 * Built lazily by getNotificationBuilder and reused for every download notification.
	 */
	private NotificationCompat.Builder notificationBuilder;
	//Receivers
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Each receiver is created and registered in onCreate and unregistered in onDestroy; a null
	 * field means it is not registered.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	//Pending
	private Set<String> pendingUrls;
	//Private helpers
	private void showForeground(Notification notification) {
		// Each started download raises foregroundCount by one, and the receivers lower it as
		// tracked downloads end. Calling startForeground again with the same id updates the
		// notification rather than adding another.
		foregroundCount++;
		startForeground(foreground_notification, notification);
	}
	/**
	 * Capacity given to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}
	/**
	 * Stores or removes a map in the static registry, which is shared by all instances in the
	 * process. A null or empty name is ignored, and a null map removes the name. The
	 * ConcurrentHashMap is created on first use.
	 */
	public static void registerCache(String cacheName, AudioCacheMap cacheMap) {
		//Parameters
		if (cacheName == null || cacheName.length() <= 0) return;
		//Lazy load
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		//Register
		if (cacheMap != null) {
			cacheMaps.put(cacheName, cacheMap);
		} else {
			//Unregister
			cacheMaps.remove(cacheName);
		}
	}
	/**
	 * Looks up a registered map by cache file name. Returns null for an empty name, for an unknown
	 * name, or when nothing has been registered yet.
	 */
	public static AudioCacheMap getCache(String cacheName) {
		//Parameters
		if (cacheName == null || cacheName.length() <= 0) return null;
		//Get
		if (cacheMaps != null) {
			return cacheMaps.get(cacheName);
		}
		return null;
	}
	/**
	 * Stores a notfound_ flag for the file in this service's private preferences, and apply writes
	 * it asynchronously. Nothing in this class removes the flag, so mergeAndDelete keeps skipping
	 * that name.
	 */
	private static void markNotFound(Context context, String filename) {
		//Parameters
		if (filename == null || filename.length() <= 0) return;
		//Settings
		SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}
	/**
	 * Reads the flag written by markNotFound; returns false for an empty name or when the flag was
	 * never set.
	 */
	private static boolean isNotFound(Context context, String filename) {
		//Parameters
		if (filename == null || filename.length() <= 0) return false;
		//Settings
		SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (settings != null) {
			return settings.getBoolean("notfound_" + filename, false);
		}
		return false;
	}
	//File name after the last path separator
	private static String getFileName(String path) {
		// Returns the text after the last '/', or after the last backslash when the path has no
		// '/'. Examples: a/b/song.mp3 gives song.mp3, dir\x.ogg gives x.ogg, a plain name is
		// returned unchanged, and null gives an empty string.
		if (path == null) {
			return "";
		}
		int lastSeparator = path.lastIndexOf('/');
		if (lastSeparator < 0) {
			lastSeparator = path.lastIndexOf('\\');
		}
		if (lastSeparator >= 0) {
			path = path.substring(lastSeparator + 1);
		}
		return path;
	}
	//saveCache
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		//Parameters
		if (filename == null || filename.length() <= 0) return;
		// Nothing is saved without a name and a map, and a second request for the file already
		// being saved is dropped.
		if (cacheMap == null) return;
		if (filename.equals(savingFileName)) return;
		//Start the service
		Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		//Set the cache map
		registerCache(filename, cacheMap);
		//Set file name and fire
		intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FILENAME", filename);
		// The map is registered under the file name before the saver starts, so getCache returns
		// it by that name. savingFileName then blocks duplicate saves and defers loads of this
		// file until the saver reports back.
		savingFileName = filename;
		// On Android O and later, a service started this way must call startForeground soon after
		// it starts.
		ContextCompat.startForegroundService(AudioCacheService.this, intent);
	}
	//switchCache
	private void switchCache(String cacheName, boolean mergeCurrent) {
		// If the name is unknown, a fresh map is registered and filled from disk asynchronously.
		// Otherwise the existing map is reused. Either way the current entries are merged in only
		// when mergeCurrent is true.
		AudioCacheMap newCache = getCache(cacheName);
		// First use of this name: the new map gets deleteListener from its constructor and the
		// status listener set below.
		if (newCache == null) {
			newCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			if (mergeCurrent && currentCache != null) {
				newCache.mergeFrom(currentCache);
			}
			currentCache = newCache;
			currentCache.statusListener = statusChangeListener;
			// The map is registered before loadCache, so that the switchCache call in the LOADED
			// handler finds a map under this name instead of creating a second one.
			registerCache(cacheName, currentCache);
			//Load the saved cache
			loadCache(cacheName);
		} else {
			// The registry is static, so a reused map may have had its listeners nulled by
			// onDestroy of an earlier instance; they are set again before the map becomes current.
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusChangeListener;
			//Try to merge?
			if (mergeCurrent) {
				// Merging a map into itself is skipped.
				if (currentCache != null && newCache != currentCache) {
					newCache.mergeFrom(currentCache);
				}
			}
			currentCache = newCache;
		}
		// The name is updated in both branches, so later saves and download requests use this
		// name.
		currentCacheName = cacheName;
	}
	//Utility
	private void saveIfChanged() {
		// Saves the current map under the current name only when a change happened after the last
		// completed save.
		if (hasChangedSinceSave()) {
			startSaver(currentCacheName, currentCache);
		}
	}
	/**
	 * Writes the current map under whatever name is given, which lets the SAVE_CACHE action store
	 * the current entries under another file name.
	 */
	private void saveCacheFor(String cacheName) {
		startSaver(cacheName, currentCache);
	}
	//Private interface for checking and managing sets
	private void addPendingUrl(String urlToAdd) {
		// pendingUrls is created on the first add, and the receivers set it back to null when it
		// empties.
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(urlToAdd);
	}
	/**
	 * Returns false when nothing is pending or the URL is null.
	 */
	final boolean isPending(String urlToCheck) {
		return pendingUrls != null && urlToCheck != null && pendingUrls.contains(urlToCheck);
	}
	//Broadcasting helper methods
	final void broadcastLoaded(String filename) {
		//Broadcast
		Intent updateIntent = new Intent();
		// Sent after both a plain load and a merge-and-delete, with the loaded file name.
		updateIntent.setAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.broadcast.LOADED");
		updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		updateIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(updateIntent);
	}
	/**
	 * Reports that the URL's file is at toPath; both the downloader receiver and the updater
	 * receiver send it.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent updateIntent = new Intent();
		updateIntent.setAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.broadcast.DOWNLOADED");
		updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		updateIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FROM_URI", fromUri);
		updateIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(updateIntent);
	}
	/**
	 * Sent by the delete listener and by deleteCache after a successful file delete.
	 */
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent updateIntent = new Intent();
		updateIntent.setAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.broadcast.DELETED");
		updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		updateIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FROM_URI", fromUri);
		updateIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(updateIntent);
	}
	/**
	 * Sent when startDownload finds a cached entry whose file still exists, in place of a new
	 * download.
	 */
	private void broadcastAlreadyCached(String fromUri, String toPath) {
		Intent updateIntent = new Intent();
		updateIntent.setAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.broadcast.ALREADY_IN_CACHE");
		updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		updateIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FROM_URI", fromUri);
		updateIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(updateIntent);
	}
	/**
	 * Generic ERROR without a message; the FILE extra is present but names no key.
	 */
	final void broadcastError() {
		Intent updateIntent = new Intent();
		updateIntent.setAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.broadcast.ERROR");
		updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		//No file
		updateIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FILE", "");
		localBroadcastManager.sendBroadcast(updateIntent);
	}
	/**
	 * Uses the same ERROR action as broadcastError, but carries the message and puts the URL or
	 * key in FILE.
	 */
	final void broadcastErrorMessage(String key, String errorMessage) {
		Intent updateIntent = new Intent();
		updateIntent.setAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.broadcast.ERROR");
		updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		//Error message
		updateIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.ERROR_MESSAGE", errorMessage);
		updateIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FILE", key);
		localBroadcastManager.sendBroadcast(updateIntent);
	}
	/**
	 * Reports a cancelled load or save together with the file name.
	 */
	final void broadcastCancelled(String filename) {
		Intent updateIntent = new Intent();
		updateIntent.setAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.broadcast.CANCELLED");
		updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		updateIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(updateIntent);
	}
	//Delete listener
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override public void onFileDeleted(String key, String path, boolean success) {
			// Successful deletes are rebroadcast as DELETED; failures become an ERROR whose
			// formatted message names the path.
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Starts as an empty map so calls made before setCurrentFile have a target. Its status
	 * listener is set in onCreate, because statusChangeListener is declared after this field and
	 * is still null here.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
	/**
	 * Attached to each map that becomes current. Each change moves lastChangeTime, so
	 * saveIfChanged will write the cache. The change is then broadcast as STATUS_CHANGE with the
	 * state's enum name and forwarded to statusListener.
	 */
	private CacheStatusListener statusChangeListener = new CacheStatusListener() {
		@Override public void onStatusChanged(String key, CacheItem.CacheState status) {
			//Last change
			lastChangeTime = System.currentTimeMillis();
			//Broadcast
			Intent updateIntent = new Intent();
			updateIntent.setAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.broadcast.STATUS_CHANGE");
			updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
			updateIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.STATUS", status.name());
			updateIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FILE", key);
			localBroadcastManager.sendBroadcast(updateIntent);
			//Broadcast to status listener
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};
	/**
	 * Asks AudioCacheLoader to read the named cache file; the result comes back to
	 * AudioCacheLoaderReceiver. An empty name, or a name that is already loading, is ignored.
	 */
	final void loadCache(String filename) {
		//Parameters
		if (filename == null || filename.length() <= 0) return;
		if (filename.equals(loadingFileName)) return;
		// A file being saved is loaded once the save ends (see AudioCacheSaverReceiver).
		if (filename.equals(savingFileName)) {
			// Only one deferred name is kept, so a second deferred load replaces the first.
			pendingLoadName = filename;
			return;
		}
		//Reset and load
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FILENAME", filename);
		//Save the load
		loadingFileName = filename;
		// loadingFileName is set before the loader starts, so a repeat call made before the result
		// arrives is dropped by the check above.
		startService(intent);
		//Already pending?
		if (filename.equals(pendingLoadName)) {
			// A deferred request for this name is now served, so it is cleared to keep the saver
			// receiver from loading it a second time.
			pendingLoadName = "";
		}
	}
	//Calls
	@Override public final void setItemSize(String key, int size) {
		// This setter and the three that follow act on currentCache only, and do nothing after
		// onDestroy has cleared it.
		if (currentCache != null) {
			currentCache.setItemSize(key, size);
		}
	}
	@Override public final void setItemSizeAndStatus(String key,int size, CacheItem.CacheState status) {
		if (currentCache != null) {
			currentCache.setItemSizeAndStatus(key, size, status);
		}
	}
	@Override public final void setItemStatus(String key, CacheItem.CacheState status) {
		if (currentCache != null) {
			currentCache.setItemStatus(key, status);
		}
	}
	@Override public final void setItemComplete(String key, boolean completed) {
		if (currentCache != null) {
			currentCache.setItemComplete(key, completed);
		}
	}
	@Override public final void setCurrentFile(String currentFile) {
		//Parameters
		if (currentFile.length() <= 0) return;
		// Three cases: the same name does nothing; with no current name, the entries collected so
		// far are merged into the new cache without a save; otherwise the current cache is saved
		// under its name and the new one is used without merging. When currentCache is null, the
		// switch happens directly without a save.
		if (currentCache != null) {
			if (currentFile.equals(currentCacheName)) return;
			//Need to save current cache first?
			if (currentCacheName == null || currentCacheName.length() <= 0) {
				//No current cache name, merge into the new cache
				switchCache(currentFile, true);
				return;
			}
			//Save the current cache
			saveCurrent();
		}
		//Switch the cache
		switchCache(currentFile, false);
	}
	public final void mergeAndDelete(String filename) {
		// Skips an empty name, a name marked not found by an earlier attempt, and the current
		// cache name. The loader's answer is handled by the MERGE_AND_DELETE branches of
		// AudioCacheLoaderReceiver.
		if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentCacheName)) {
			//Send to the loader to merge and delete
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FILENAME", filename);
			intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}
	/**
	 * Downloads without overwrite, without autoplay and without an autoplay intent.
	 */
	@Override public final boolean download(String fromUrl) {
		return startDownload(fromUrl, false, false, null);
	}
	/**
	 * Returns true when the URL is already pending, when it is cached with its file on disk, or
	 * when a download was started. Returns false for a null or empty URL, a missing map, or no
	 * connection.
	 */
	@Override public final boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		//Already being downloaded?
		if (isPending(fromUrl)) return true;
		//Parameters
		if (currentCache != null && fromUrl != null && fromUrl.length() > 0) {
			//Already downloaded?
			if (!overwrite && currentCache.isCached(fromUrl)) {
				//Does the file already exist?
				String path = currentCache.getItemPath(fromUrl);
				// With overwrite set, or when a cached entry's file is gone from disk, control
				// falls through and the URL is downloaded again.
				if (new File(path).exists()) {
					//Already downloaded
					currentCache.setItemStatus(fromUrl, CacheItem.CacheState.READY);
					//Broadcast
					broadcastAlreadyCached(fromUrl, path);
					//Already downloaded
					return true;
				}
			}
			//Maybe download
			if (ConnectionState.isConnected()) {
				//Add to downloading
				currentCache.setItemStatus(fromUrl, CacheItem.CacheState.QUEUED);
				//Check path and create directories
				new File(currentCache.getCacheDirectory()).mkdirs();
				//Create the download path
				String tempPath = currentCache.createTempPath(fromUrl);
				// The item's path is set to a fresh temporary path, and the downloader is then
				// told to write to that path.
				currentCache.setItemPath(fromUrl, tempPath);
				//Build download params
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FROM_URI", fromUrl);
				downloadIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.TO_PATH", currentCache.getItemPath(fromUrl));
				downloadIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.AUTOPLAY", autoplay);
				downloadIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.AUDIO_CACHE_FILENAME", currentCacheName);
				downloadIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloadIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloadIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.OVERWRITE", false);
				ArrayList<String> unacceptableContentTypes = new ArrayList<>();
				unacceptableContentTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.UNACCEPTABLE_MIME_TYPES", unacceptableContentTypes);
				//Set the notification to foreground update
				showForeground(getNotificationBuilder()
					.setContentText("")
					.build()
				);
				//Start the download
				startService(downloadIntent);
				//Add to the pending set
				addPendingUrl(fromUrl);
				// The URL is recorded as pending only after the foreground count was raised and
				// the downloader was started, so each URL added here has one count to give back.
				return true;
			}
		}
		return false;
	}
	/**
	 * Registering first makes the map findable by its name before the save starts; startSaver
	 * registers it again.
	 */
	private void saveCurrent() {
		//Register the cache and save
		registerCache(currentCacheName, currentCache);
		saveCacheFor(currentCacheName);
	}
	@Override public final void cancelDownload(String fromUrl) {
		//Parameters
		if (currentCache != null && fromUrl != null && fromUrl.length() > 0) {
			//Is it being downloaded?
			CacheItem.CacheState status = currentCache.getItemStatus(fromUrl);
			// Only QUEUED or DOWNLOADING items get a cancel request; any CANCELLED broadcast from
			// the downloader is handled by FileDownloaderReceiver.
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				//Cancel the download
				Intent cancelIntent = new Intent("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FROM_URI", fromUrl);
				cancelIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.AUDIO_CACHE_FILENAME", currentCacheName);
				startService(cancelIntent);
			}
		}
	}
	/**
	 * Deletes the downloaded file of a cached URL and resets the item to not complete and READY.
	 * It needs a connection and a cached item. In that case it returns true even when the path is
	 * empty and nothing is deleted, and the file delete itself runs in the background and reports
	 * through broadcasts.
	 */
	public final boolean deleteCache(final String fromUrl) {
		//Parameters
		if (currentCache != null && fromUrl != null && fromUrl.length() > 0) {
			//Connected?
			if (ConnectionState.isConnected()) {
				//Is the item cached?
				if (currentCache.isCached(fromUrl)) {
					final String path = currentCache.getItemPath(fromUrl);
					if (path != null && path.length() > 0) {
						if (new File(path).exists()) {
							new FileDeleter(new FileDeleter.FileDeleteCallback() {
								@Override public void onComplete(boolean success) {
									if (success) {
										currentCache.setItemComplete(fromUrl, false);
										currentCache.setItemStatus(fromUrl, CacheItem.CacheState.READY);
										//Broadcast
										broadcastDeleted(fromUrl, path);
									} else {
										broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(path);
						} else {
							// A file already gone from disk is treated as deleted, but no DELETED
							// broadcast is sent.
							currentCache.setItemComplete(fromUrl, false);
							currentCache.setItemStatus(fromUrl, CacheItem.CacheState.READY);
						}
					}
					//Started
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * The read accessors answer from currentCache and fall back to an empty item, false, or an
	 * empty string once it is null.
	 */
	@Override public final CacheItem getCacheItem(String key) {
		if (currentCache != null) {
			return currentCache.getItem(key);
		}
		return CacheItem.empty();
	}
	@Override public final boolean hasEntry(String key) {
		if (currentCache != null) {
			return currentCache.hasEntry(key);
		}
		return false;
	}
	@Override public final boolean isCached(String fromUrl) {
		if (currentCache != null) {
			return currentCache.isCached(fromUrl);
		}
		return false;
	}
	@Override public final String getItemPath(String fromUrl) {
		if (currentCache != null) {
			return currentCache.getItemPath(fromUrl);
		}
		return "";
	}
	@Override public final String getItemFileName(String fromUrl) {
		if (currentCache != null) {
			return currentCache.getItemFileName(fromUrl);
		}
		return "";
	}
	@Override public final String getCacheDirectory() {
		if (currentCache != null) {
			return currentCache.getCacheDirectory();
		}
		return "";
	}
	@Override public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder built around this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}
	//Service
	@Override public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// ConnectionState is initialised here because startDownload and deleteCache consult it.
		// The download folder, next, is a static field on AudioCacheMap pointing to an audio
		// folder under the app cache directory.
		ConnectionState.init(this);
		//Folder of the downloaded files
		AudioCacheMap.cacheDirectory = new File(getCacheDir(), "audio").getAbsolutePath();
		//Notifications
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on. This low-importance channel is
		// hidden on the lock screen and shows no badge, light or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//Channel
			NotificationChannel channel = new NotificationChannel(AudioCache_notification_channel,
				getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
				//Create
				channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
				channel.setShowBadge(false);
				channel.enableLights(false);
				channel.enableVibration(false);
				notificationManager.createNotificationChannel(channel);
		}
		//Initial cache?
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY_MAP) {
			//Default init
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		//Status listener
		currentCache.statusListener = statusChangeListener;
		//Register for broadcasts
		if (downloaderReceiver == null) {
			// Each filter lists the actions that its receiver tests for.
			IntentFilter intentFilter = new IntentFilter("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			//Register the receiver
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			//Register the receiver
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
			// savingFileName and loadingFileName start as null and become empty here, when their
			// receivers are registered.
			savingFileName = "";
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			//Register the receiver
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
			loadingFileName = "";
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			//Register the receiver
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}
	/**
	 * Dispatches start requests by action. SAVE_CACHE and LOAD_CACHE fall back to the current name
	 * when FILENAME is missing, and DOWNLOAD and DELETE forward to startDownload and deleteCache.
	 * START and SET_ITEM do nothing beyond keeping the service started.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		//Extract the action
		String action = intent.getAction();
		if (action.equals("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.action.START")) {
			//Nothing to do
		} else if (action.equals("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.action.SAVE_CACHE")) {
			//Save the cache
			String filename = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				//Use the current
				if (currentCacheName != null && currentCacheName.length() > 0) {
					filename = currentCacheName;
				}
			}
			// With ONLY_IF_CHANGED the save is skipped unless a change came after the last
			// completed save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.ONLY_IF_CHANGED", false);
			if (onlyIfChanged) {
				if (hasChangedSinceSave()) {
					saveCacheFor(filename);
				}
			} else {
				saveCacheFor(filename);
			}
		} else if (action.equals("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.action.LOAD_CACHE")) {
			//Reset and load
			String filename = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				//Use the current
				if (currentCacheName != null && currentCacheName.length() > 0) {
					filename = currentCacheName;
				}
			}
			loadCache(filename);
		} else if (action.equals("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.action.SET_ITEM")) {
			//Nothing to do
		} else if (action.equals("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.action.DOWNLOAD")) {
			String fromUrl = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.AUTOPLAY_INTENT");
			//Start the download
			startDownload(fromUrl, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.action.DELETE")) {
			//Delete cached file
			String fromUri = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FROM_URI");
			deleteCache(fromUri);
		}
		//Do not restart if killed
		return START_NOT_STICKY;
	}
	/**
	 * Returning true makes Android call onRebind instead of onBind when clients bind again after
	 * all have unbound.
	 */
	@Override public boolean onUnbind(Intent intent) {
		return true;
	}
	@Override public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	@Override public void onLowMemory() {
		super.onLowMemory();
	}
	/**
	 * Removes the receivers, hands a changed cache to the saver one last time, detaches the
	 * listeners from the current map and then clears currentCache.
	 */
	@Override public void onDestroy() {
		//Release the receivers
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		//Save if needed
		saveIfChanged();
		//Detach the listeners
		if (currentCache != null) {
			// The map can stay reachable through the static registry, so its listeners are
			// detached to stop it calling into this service; switchCache sets them again if the
			// map is reused.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		//Release
		currentCache = null;
		super.onDestroy();
	}
	//Private utility methods
	private boolean hasChangedSinceSave() {
		// Compares timestamps: a change at 2000 ms after a save at 1500 ms counts as changed. Both
		// start at 0, so a fresh instance counts as unchanged until something moves
		// lastChangeTime.
		return (lastChangeTime > lastSaveTime);
	}
	private NotificationCompat.Builder getNotificationBuilder() {
		// The builder is created once with a fixed title, channel, icon and ongoing flag; callers
		// set only the content text and progress on it.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AudioCache_notification_channel)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
}
