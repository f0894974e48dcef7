/*
 * Keeps the last playlist handed over by PlaylistManager in a volatile static, so a read on any
 * thread sees the latest load or expand.
 */
package com.ixrolio.com;

/**
 * The player's hooks that the playlist manager calls. The player itself is not part of this code:
 * the hooks only record the playlist it is to use.
 */
public class AudioService {

	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
