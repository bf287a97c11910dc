package core;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import kernel.KFileBuffer;
import kernel.KRes;
import kernel.KResource;

/**
 * Plays one MIDI song from a loaded resource; the listener closes the player on stop, error or end
 * and, for the current player, clears both state flags.
 */
public final class RBSound implements PlayerListener {
	// ------------------------------
	// ATTRIBUTES
	// ------------------------------
	private KRes file;
	private boolean is_playing = false;
	private boolean is_prefetch = false;
	public static RBSound instance;

	/**
	 * Sound starts off, so Play and restartSong do nothing until this is cleared.
	 */
	boolean soundOff = true;

	private short songIdLoaded = -1;

	Player s_playerSong;
	private VolumeControl playerCtrl;

	// ------------------------------
	// METHODS
	// ------------------------------
	public final void setSong(short soundId) {
		// Reloads only when the id changes; reloading the same song keeps the old resource.
		if (songIdLoaded != soundId) {
			file = KResource.load(soundId, 10);
			songIdLoaded = soundId;
		}
	}

	/**
	 * Waits after prefetching so playback starts on a note boundary; for a 500 ms note and 120 ms
	 * prefetch it sleeps 380 ms, and for a 620 ms prefetch also 380 ms. Periods of 10 ms or less
	 * skip the wait.
	 */
	public final void restartSong(final int timeNote) {
		// chiamare il prefetch e se ci sono note da sincronizzare sospendere il thread
		// prima di chiamare play()
		if (soundOff) {
			return;
		}

		long timeElapsed = System.currentTimeMillis();
		prefetch("audio/midi");
		timeElapsed = System.currentTimeMillis() - timeElapsed;
		if (timeNote > 10) {
			if (timeElapsed < timeNote) {
				timeElapsed = timeNote - timeElapsed;
			} else {
				timeElapsed = timeNote - timeElapsed % timeNote;
			}
			if (timeElapsed > 10) {
				try {
					Thread.sleep(timeElapsed);
				} catch (Exception e) {
				}
			}
		}
		Play();
	}

	private void prefetch(String type) {
		if (is_playing) {
			try {
				s_playerSong.stop();
			} catch (Exception e0) {
			}
			// the flags now belong to the new player
			is_playing = false;
		}

		try {
			// A fresh player is made each time; the stopped one is closed later by the listener.
			s_playerSong = Manager.createPlayer(((KFileBuffer) file.ro_ref).getInputStream(), type);
			s_playerSong.addPlayerListener(this);
			s_playerSong.realize();
			s_playerSong.prefetch();
			playerCtrl = (VolumeControl) s_playerSong.getControl("VolumeControl");

			is_prefetch = true;
		} catch (Exception e2) {
			// a player that could not be made ready is closed at once
			if (s_playerSong != null) {
				s_playerSong.close();
			}
		}
	}

	public final void Play() {

		if (soundOff) {
			return;
		}

		if (is_playing) {
			return;
		}

		if (!is_prefetch) {
			prefetch("audio/midi");
		}

		try {
			// Fails quietly if prefetch failed and left no player or control.
			playerCtrl.setLevel(75);
			s_playerSong.start();
			is_playing = true;
		} catch (Exception e) {
		}
	}

	public final void Stop() {
		// Only stops the player; the flags are reset in playerUpdate.
		if (!is_playing) {
			return;
		}
		try {
			s_playerSong.stop();
		} catch (Exception e) {
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.STOPPED_AT_TIME)
				|| event.equals(PlayerListener.ERROR) || event.equals(PlayerListener.END_OF_MEDIA)) {
			player.deallocate();
			player.close();
			// A late event of a player already replaced leaves the new player's flags alone.
			if (player == s_playerSong) {
				is_prefetch = false;
				is_playing = false;
			}
		}
	}
}
