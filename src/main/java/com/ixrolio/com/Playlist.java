/*
 * An immutable playlist value plus two builders. FileHandler reads and writes one playlist file in
 * a fixed binary layout: the save time, six header strings, a track count, then four strings per
 * track. Its volatile state lets another thread stop a load between tracks. Expander collects
 * tracks from parallel string arrays and builds a new Playlist, and it can be cancelled the same
 * way. The main constructor is private, so a Playlist is made only by a finished load, an
 * expansion, or a copy from a handler.
 */
package com.ixrolio.com;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. FileHandler reads and writes it as an app-private file; Expander
 * builds it from the track lists of the app's resources.
 */
public class Playlist {

	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		public Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	public final String id;
	public final String name;
	public final String description;
	public final String artwork;
	public final String author;
	public final String options;
	/**
	 * The field is final, but the list is whatever was passed in: Expander passes a fresh copy,
	 * and a load passes its own new list.
	 */
	public final List<Track> tracks;

	private Playlist(String id, String name, String description, String artwork, String author, String options, List<Track> tracks) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.artwork = artwork;
		this.author = author;
		this.options = options;
		this.tracks = tracks;
	}

	/**
	 * The playlist that the handler has loaded.
	 */
	public Playlist(FileHandler loaded, Context context) {
		// Reads the handler's private playlist directly, so the handler must already hold one,
		// from a finished load or from its constructor. The track list is shared, not copied.
		this(loaded.playlist.id, loaded.playlist.name, loaded.playlist.description, loaded.playlist.artwork,
				loaded.playlist.author, loaded.playlist.options, loaded.playlist.tracks);
	}

	/**
	 * Loads or saves one playlist file. Another thread may set state to CANCELLED to stop a load.
	 */
	public static class FileHandler {
		public enum State {
			IDLE, LOADING, LOADED, CANCELLED, STOPPED
		}

		/**
		 * Volatile because a cancel is written from another thread while load runs on the worker.
		 */
		public volatile State state = State.IDLE;
		/** The time the file was saved. */
		public long timestamp;
		private Playlist playlist;

		public FileHandler() {
		}

		public FileHandler(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when the file is missing. A cancel seen while reading leaves
		 * the load STOPPED.
		 */
		public void load(Context context, String filename) throws IOException {
			// A handler that is already cancelled or stopped returns without opening the file and
			// keeps its timestamp and playlist.
			if (isCancelled()) {
				return;
			}
			state = State.LOADING;
			try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
				long savedAt = in.readLong();
				String id = in.readUTF();
				String name = in.readUTF();
				String description = in.readUTF();
				String artwork = in.readUTF();
				String author = in.readUTF();
				String options = in.readUTF();
				List<Track> tracks = new ArrayList<>();
				// Checked once before each track is read. A stopped load returns without an
				// exception and leaves timestamp and playlist as they were.
				for (int count = in.readInt(); count > 0; count--) {
					if (state == State.CANCELLED) {
						state = State.STOPPED;
						return;
					}
					// Java evaluates arguments left to right, so the four reads fill file, title,
					// description and type in the order save wrote them.
					tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				// Both are set only after every track has been read, so a read that fails partway
				// keeps the previous values.
				timestamp = savedAt;
				playlist = new Playlist(id, name, description, artwork, author, options, tracks);
			}
			// A cancel that arrives after the last track leaves the state CANCELLED rather than
			// LOADED, even though the playlist was set.
			if (state == State.LOADING) {
				state = State.LOADED;
			}
		}

		/**
		 * Writes the playlist with the current time.
		 */
		public void save(Context context, String filename) throws IOException {
			try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
				// Taken after the file has opened, so timestamp changes even if a later write
				// fails.
				timestamp = System.currentTimeMillis();
				out.writeLong(timestamp);
				// Null fields are written as empty strings, so a reloaded playlist has empty
				// strings where the saved one had nulls.
				out.writeUTF(text(playlist.id));
				out.writeUTF(text(playlist.name));
				out.writeUTF(text(playlist.description));
				out.writeUTF(text(playlist.artwork));
				out.writeUTF(text(playlist.author));
				out.writeUTF(text(playlist.options));
				out.writeInt(playlist.tracks.size());
				for (Track track : playlist.tracks) {
					out.writeUTF(text(track.file));
					out.writeUTF(text(track.title));
					out.writeUTF(text(track.description));
					out.writeUTF(text(track.type));
				}
			}
		}

		public boolean isCancelled() {
			// STOPPED counts as cancelled too, so PlaylistManager treats a load that stopped
			// partway as cancelled.
			return state == State.CANCELLED || state == State.STOPPED;
		}

		private static String text(String value) {
			return (value != null) ? value : "";
		}
	}

	/**
	 * Builds a playlist from parallel arrays of track files, titles, descriptions and types.
	 */
	public static class Expander {
		public enum State {
			EXPANDING, EXPANDED, CANCELLED
		}

		/**
		 * Volatile because cancel is called from another thread while addTracks runs.
		 */
		public volatile State state = State.EXPANDING;
		public String description;
		public String artwork;
		public String author;
		public String options;
		private final String id;
		private final String name;
		private final List<Track> tracks = new ArrayList<>();

		public Expander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// The loop runs over files.length, so the other three arrays must be at least as long.
			// A cancel stops adding between tracks.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * Returns null once cancelled.
		 */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = State.EXPANDED;
			// The tracks are copied, so a later addTracks call does not change the playlist
			// already returned.
			return new Playlist(id, name, description, artwork, author, options, new ArrayList<>(tracks));
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
