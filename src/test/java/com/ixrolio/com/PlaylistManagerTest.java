/*
 * Runs PlaylistManager's intents synchronously on the test thread under Robolectric and checks the
 * local broadcasts and the status each load, expand, save and cancel leaves behind. handle clears
 * the collected broadcasts, calls onHandleIntent directly, then idles the main looper so the local
 * broadcasts arrive, and returns the last one. The current playlist is static, so setUp clears it
 * before each test.
 */
package com.ixrolio.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String BASE = PlaylistManager.BROADCAST_BASE;
	private PlaylistManager manager;
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() {
		PlaylistManager.setCurrentPlaylist(null);
		manager = Robolectric.buildService(PlaylistManager.class).create().get();
		IntentFilter filter = new IntentFilter();
		// Broadcasts that carry the default category match only a filter that lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String result : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
			filter.addAction(BASE + result);
		}
		LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	private Intent handle(Intent intent) {
		received.clear();
		manager.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// Throws if the intent sent no broadcast at all; tests that need an earlier broadcast read
		// received directly.
		return received.get(received.size() - 1);
	}

	private Intent action(String action) {
		return new Intent(action, null, manager, PlaylistManager.class);
	}

	private Intent expandIntent(String filename) {
		// Expands from the string-array resources and saves to filename when done, so one handle
		// call gives PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
		return action(PlaylistManager.ACTION_EXPAND)
				.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
				.putExtra(PlaylistManager.EXTRA_FILENAME, filename)
				.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	@Test
	public void expandSavesAndLoadsBack() {
		// The expander gives the playlist its id and name; the tracks come from the expand step.
		Playlist.Expander named = new Playlist.Expander("p1", "Mix");
		PlaylistManager.setCurrentPlaylist(named.build());

		assertEquals(BASE + "PLAYLIST_SAVED", handle(expandIntent("list")).getAction());
		assertEquals(BASE + "PLAYLIST_EXPANDED", received.get(0).getAction());
		// The resource arrays yield two tracks, and the expanded list is read through
		// AudioService.playlist.
		assertEquals(2, AudioService.playlist.tracks.size());
		assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(manager));

		// Cleared so the load below must rebuild the playlist from the saved file.
		PlaylistManager.setCurrentPlaylist(null);
		Intent loaded = handle(PlaylistManager.createLoadIntent(manager, "list"));
		assertEquals(BASE + "PLAYLIST_LOADED", loaded.getAction());
		assertEquals("p1", loaded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
		Playlist playlist = PlaylistManager.getCurrentPlaylist();
		assertEquals("Mix", playlist.name);
		assertEquals(2, playlist.tracks.size());
		// Titles come from the resource array, so the second track is "Track 2".
		assertEquals("Track 2", playlist.tracks.get(1).title);
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(manager));
	}

	@Test
	public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
		new Playlist.FileHandler(new Playlist.Expander("p2", "Old").build()).save(manager, "old");
		// The 5 ms sleep makes the file older than the 1 ms maximum age set below, so the load
		// reports STALE instead of loading.
		Thread.sleep(5);
		Intent stale = action(PlaylistManager.ACTION_LOAD)
				.putExtra(PlaylistManager.EXTRA_FILENAME, "old")
				.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L);
		assertEquals(PlaylistStatus.STALE.name(), handle(stale).getStringExtra(PlaylistManager.EXTRA_STATUS));
		// A stale file gives PLAYLIST_NOT_LOADED, and the current playlist stays null.
		assertEquals(BASE + "PLAYLIST_NOT_LOADED", received.get(0).getAction());
		assertNull(PlaylistManager.getCurrentPlaylist());

		Intent missing = PlaylistManager.createLoadIntent(manager, "none");
		// A file that was never saved gives the NOT_FOUND status.
		assertEquals(PlaylistStatus.NOT_FOUND.name(), handle(missing).getStringExtra(PlaylistManager.EXTRA_STATUS));

		Intent unnamed = PlaylistManager.createLoadIntent(manager, "");
		// An empty file name counts as an error, not as NOT_FOUND.
		assertEquals(BASE + "ERROR", handle(unnamed).getAction());
		assertEquals(PlaylistStatus.ERROR_LOADING, PlaylistManager.getStatus(manager));
	}

	@Test
	public void saveWithoutPlaylistIsAnError() {
		Intent save = action(PlaylistManager.ACTION_SAVE)
				.putExtra(PlaylistManager.EXTRA_FILENAME, "list");
		Intent error = handle(save);
		assertEquals(BASE + "ERROR", error.getAction());
		assertEquals(PlaylistStatus.ERROR_SAVING.name(), error.getStringExtra(PlaylistManager.EXTRA_STATUS));
	}

	@Test
	public void cancelStopsLaterLoadsAndExpands() throws Exception {
		Playlist playlist = new Playlist.Expander("p3", "Cancelled").build();
		new Playlist.FileHandler(playlist).save(manager, "list");
		PlaylistManager.setCurrentPlaylist(playlist);
		// The cancel goes through onStartCommand, yet it still stops loads and expands handled
		// afterwards.
		manager.onStartCommand(action(PlaylistManager.ACTION_CANCEL), 0, 1);

		assertEquals(BASE + "ERROR", handle(PlaylistManager.createLoadIntent(manager, "list")).getAction());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.getStatus(manager));
		// Even the cancelled expand's broadcast carries the current playlist's id.
		assertEquals("p3", handle(expandIntent("list")).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.getStatus(manager));
	}

	@Test
	public void statusHelpersFollowEachStep() {
		PlaylistManager.setCurrentPlaylist(new Playlist.Expander("p4", "Steps").build());
		final List<String> seen = new ArrayList<>();
		// Fires after each write to the manager's preferences file and records the status and the
		// three helper flags at that moment.
		SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
				seen.add(PlaylistManager.getStatus(manager) + " "
						+ PlaylistManager.isExpanding(manager) + " "
						+ PlaylistManager.isLoadingOrExpanding(manager) + " "
						+ PlaylistManager.isSavingOrExpanding(manager));
			}
		};
		// This is the file the status writes go to; listening on any other file would leave the
		// list below empty.
		SharedPreferences preferences = manager.getSharedPreferences("com.exampledev.com.Audioplayer_1604947653_38995c2f37.PlaylistManager", Context.MODE_PRIVATE);
		preferences.registerOnSharedPreferenceChangeListener(listener);
		handle(expandIntent("steps"));
		handle(PlaylistManager.createLoadIntent(manager, "steps"));
		// One entry per step: isExpanding is true only while EXPANDING, isLoadingOrExpanding also
		// while LOADING, and isSavingOrExpanding also while SAVING.
		assertEquals(Arrays.asList("EXPANDING true true true", "EXPANDED false false false", "SAVING false false true",
				"SAVED false false false", "LOADING false true false", "FRESH false false false"), seen);
	}
}
