/*
 * Runs one playlist step per intent on the IntentService worker. LOAD reads a file into the shared
 * current playlist; EXPAND rebuilds the current playlist with tracks from four string-array
 * resources and may save it; SAVE writes the current playlist. ACTION_CANCEL is acted on in
 * onStartCommand on the main thread, before queuing: it marks the running loadTask or expandTask
 * cancelled and sets the cancelled flag, and the worker checks these after each step. Each outcome
 * ends in a local broadcast whose EXTRA_STATUS comes from the status field.
 */
package com.ixrolio.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the current playlist on its worker thread. Each
 * step's status is written to shared preferences so other components can query it through the
 * static helpers.
 */
public class PlaylistManager extends IntentService {
	/**
	 * The prefix of every action and broadcast name; getActionPrefix hands it to receivers.
	 */
	protected final static String BROADCAST_BASE_STRING = "com.exampledev.com.Audioplayer_1604947653_38995c2f37.PlaylistManager.";

	/**
	 * The preferences file that holds the STATUS key. putStatusPref and getStatus must both use
	 * this constant.
	 */
	private final static String PREFS_NAME = "com.exampledev.com.Audioplayer_1604947653_38995c2f37.PlaylistManager";

	private final static long ONE_DAY_MILLISECS = 86400000L;

	public final static String ACTION_BASE = BROADCAST_BASE_STRING + "action.";
	public final static String ACTION_LOAD = ACTION_BASE + "LOAD";
	public final static String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	public final static String ACTION_SAVE = ACTION_BASE + "SAVE";
	public final static String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	public final static String BROADCAST_BASE = BROADCAST_BASE_STRING + "broadcast.";
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

    /**
     * Carries in EXTRA_STATUS the outcome loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	
	/**
	 * Extras use their own prefix rather than BROADCAST_BASE_STRING, so they cannot be built from
	 * getActionPrefix.
	 */
	public final static String EXTRA_BASE = "com.exampledev.com.PlaylistManager.extra.";
	public final static String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	public final static String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    /**
     * Read only by ACTION_EXPAND.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives this service instance. It is set after a successful load or
     * expand and read by ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the worker thread, and a cancel request writes them across the two.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and by each save, so it always refers to the latest file operation.
	 */
	private volatile Playlist.FileHandler loadTask;
	/**
	 * Replaced by each expand and kept afterwards, so a later LOAD also checks whether this older
	 * expander was cancelled.
	 */
	private volatile Playlist.Expander expandTask;
	private volatile boolean cancelled;

	/**
	 * Set in onCreate; every broadcast helper relies on it being non-null.
	 */
	private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist=playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
	public PlaylistManager() {
		super("PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops a running load or expand. The load task is left alone while saving because
	 * savePlaylist reuses loadTask for the write.
	 */
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING) {
			if(loadTask != null) {
				// Only LOADING and LOADED handlers are marked; a handler already STOPPED or
				// CANCELLED keeps its state.
				if(loadTask.state == Playlist.FileHandler.State.LOADING || loadTask.state == Playlist.FileHandler.State.LOADED) {
					loadTask.state = Playlist.FileHandler.State.CANCELLED;
				}				
			}
		}
		if(expandTask != null) {
			if(expandTask.state == Playlist.Expander.State.EXPANDING || expandTask.state == Playlist.Expander.State.EXPANDED) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before IntentService queues the intent, so a cancel reaches
		// a step that is still running on the worker.
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing resets this flag, so later load and expand intents handled by this
				// instance report a cancelled status.
				cancelled = true;
				if(loadTask != null) {
					loadTask.state = Playlist.FileHandler.State.CANCELLED;
				}
				if(expandTask != null) {
					expandTask.cancel();
				}
				// stopSelf without a start id stops the service even when other intents are still
				// queued.
				stopSelf();				
			}
		}

		// The cancel intent is still passed on, so it is also queued and later reaches
		// onHandleIntent, which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86400000 ms). createLoadIntent passes 0, which turns the
				// age check in loadPlaylist off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				// A missing or empty filename fails with ERROR_LOADING before any file access.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// The broadcast carries ERROR_LOADING and leaves out the filename extra when
					// the name is null.
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after the load returns because a cancel can arrive from onStartCommand
				// while it runs. A cancelled load reports an error even if a playlist was read.
				if(cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set only on this path, after the cancel check. The status
                    // stays FRESH, as loadPlaylist set it.
                    currentPlaylist=playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
				} else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the whole step works on one playlist even if a later
				// load replaces the static.
				Playlist tmpPlaylist = currentPlaylist;
                String playlistId = null;
				if(tmpPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
                playlistId = tmpPlaylist.id;
				// A missing id extra falls back to 0, which getStringArray cannot resolve, so
				// callers must supply all four ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off save-after-expanding. A null one does not, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename)?false:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				// A flag left by an earlier ACTION_CANCEL stops the expand before any resource is
				// read.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, tmpPlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					// When resources is null, no expander is made and playlist stays null, so the
					// step ends in ERROR_EXPANDING.
					if(resources != null) {
						// The expander is stored before the arrays are read, so a cancel that
						// arrives during getStringArray already reaches it.
						expandTask = new Playlist.Expander(tmpPlaylist.id, tmpPlaylist.name);
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expandTask.description = tmpPlaylist.description;
						expandTask.artwork = tmpPlaylist.artwork;
						expandTask.author = tmpPlaylist.author;
						expandTask.options = tmpPlaylist.options;
						playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
				// Checked before the null test, so a cancelled expand reports CANCELLED_EXPANDING
				// rather than ERROR_EXPANDING.
				if(expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes current before the optional save, so it
                    // stays current even if the save fails.
                    currentPlaylist=playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
                    if(saveAfterExpanding) {
                        // savePlaylist sets its own status and sends its own broadcast, so the
                        // final status is the save's outcome, not EXPANDED.
                        savePlaylist(playlist, filename);
                    }
				}else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
                // Set before the checks in savePlaylist, so a request with no playlist or no
                // filename passes through SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. With none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null when the file is missing, unreadable or stale, or when the load was cancelled
	 * or stopped.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// A fresh handler for each load, stored in the field so that onStartCommand and onDestroy
		// can cancel it while load runs.
		loadTask = new Playlist.FileHandler();
		try {
			// Taken before the load so the load's own duration does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
			loadTask.load(this, filename);
			// A cancelled or stopped load skips the age check and returns null. The status stays
			// LOADING until onHandleIntent sets CANCELLED_LOADING.
			if(!loadTask.isCancelled() && loadTask.state != Playlist.FileHandler.State.STOPPED) {
				long age = now - loadTask.timestamp;
				// Only applies when maxAge > 0. A future timestamp (negative age) also counts
				// as stale. Example: maxAge 86400000 and a timestamp 25 hours old gives age
				// 90000000, so STALE.
				if(maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = new Playlist(loadTask, this);
					setStatus(PlaylistStatus.FRESH);
					// Called before the caller's cancel check, so AudioService can receive a
					// playlist whose load is then reported as cancelled.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects the request before any file is opened. The error broadcast carries ERROR_SAVING,
        // plus the filename when there is one.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The write goes through loadTask so that onDestroy and ACTION_CANCEL see the handler in
        // use.
        loadTask = new Playlist.FileHandler(playlist);
		try {
			// FileHandler.save stamps the current time, so the age a later LOAD computes counts
			// from this write.
			loadTask.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
	
	/**
	 * Every status change is committed synchronously, so getStatus called elsewhere sees it once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		// The field serves this instance's broadcasts; the preference serves getStatus in other
		// components.
		status = s;
		putStatusPref("STATUS", s);
	}
	
	private void putStatusPref(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(settings != null) {		
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				// Stored by enum name, which getStatus parses with valueOf, so stored names must
				// match PlaylistStatus constants.
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

    /**
     * Returns UNKNOWN until some status has been written. The value persists beyond this service
     * instance.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(settings != null) {
			if(settings.contains("STATUS")) {
				// A stored name that matches no constant makes valueOf throw
				// IllegalArgumentException to the caller.
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}			
		}
		return status;
	}

    /**
     * Each helper reads the preference afresh, so two calls in a row can see different states.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	/**
	 * SAVING also covers the save that follows an expand when SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent for this class with ACTION_LOAD and no data URI.
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so a load started from here accepts a file
		// of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_STATUS comes from the status field, so every caller sets the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);		
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);		
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    public static String getActionPrefix() {
        // Receivers can build the action and broadcast names from this prefix; extras use
        // EXTRA_BASE instead.
        return BROADCAST_BASE_STRING;
    }
}
