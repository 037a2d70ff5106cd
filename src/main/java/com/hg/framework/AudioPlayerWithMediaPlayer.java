/*
 * Plays bundled asset files through Android MediaPlayer, addressed by integer ids held in a static
 * map. load() opens the asset as a file descriptor and registers it. play() builds a fresh
 * MediaPlayer on that descriptor each time and hands nativePtr to a completion listener. pause,
 * resume, stop, setVolume and getDuration act on that player if one exists, and release() frees
 * both player and descriptor and forgets the id. Most calls swallow exceptions and do nothing for
 * ids that are unknown or not yet played.
 */
package com.hg.framework;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

public class AudioPlayerWithMediaPlayer {
	/**
	 * One loaded asset: load() sets fileDescriptor, which is non-null in every registered entry,
	 * while player and nativePtr stay unset until the first play().
	 */
	public static class PlayerData {
		int playerID;
		AssetFileDescriptor  fileDescriptor;
		MediaPlayer  player;
		long  nativePtr;
	}

	private static HashMap<Integer, PlayerData> activePlayers = new HashMap<Integer, PlayerData>();

	/**
	 * Pre-incremented in load(), so ids start at 1, -1 can mark a failed load, and ids are not
	 * reused after release.
	 */
	private static int nextPlayerID = 0;

	public static float getDuration(int playerID) {
		try {
			PlayerData playerData = activePlayers.get(playerID);
			if (playerData != null && playerData.player != null) {
				// MediaPlayer reports milliseconds, so 2500 becomes 2.5 seconds; unknown ids,
				// unplayed entries and exceptions all give 0.
				return playerData.player.getDuration()/1000.0f;
			}
		} catch (Exception e) {
		}
		return 0.0f;
	}

	public static int load(String file) {
		PlayerData playerData = new PlayerData();
		playerData.playerID = ++nextPlayerID;
		playerData.fileDescriptor = null;
		try {
			playerData.fileDescriptor = FrameworkWrapper.getActivity().getAssets().openFd(file);
		} catch (IOException e) {
			playerData.fileDescriptor = null;
		}
		// Only assets that opened are registered; on failure the id is still used up and -1 is
		// returned.
		if (playerData.fileDescriptor != null) {
			activePlayers.put(playerData.playerID, playerData);
			return playerData.playerID;
		}
		return -1;
	}

	public static void pause(int playerID) {
		try {
			PlayerData playerData = activePlayers.get(playerID);
			if (playerData != null && playerData.player != null) {
				playerData.player.pause();
			}
		} catch (Exception e) {
		}
	}

	public static boolean play(long nativePtr, int playerID, boolean repeats, float volumeLeft, float volumeRight) {

		PlayerData playerData = activePlayers.get(playerID);
		if (playerData != null) {
			// Each play creates a new MediaPlayer on the descriptor opened by load(), and
			// releases the one of the last play.
			if (playerData.player != null) {
				playerData.player.setOnCompletionListener(null);
				playerData.player.release();
			}
			playerData.player = new MediaPlayer();
			playerData.nativePtr = nativePtr;
			MediaPlayerListener listener = new MediaPlayerListener(nativePtr);
			playerData.player.setOnCompletionListener(listener);
			playerData.player.setLooping(repeats);
			try {
				// The start offset and length pick out this asset's bytes within the file the
				// descriptor points into, which lets each play reuse the same descriptor.
				playerData.player.setDataSource(playerData.fileDescriptor.getFileDescriptor(), playerData.fileDescriptor.getStartOffset(), playerData.fileDescriptor.getLength());
				playerData.player.prepare();
				playerData.player.setVolume(volumeLeft, volumeRight);
				playerData.player.start();
				return true;
			} catch (Exception e) {
			}
		}
		// Reached for an unknown id or when any step of setup or start throws.
		return false;
	}

	public static void release(int playerID) {
		PlayerData playerData = activePlayers.get(playerID);
		if (playerData != null) {
			if (playerData.player != null) {
				playerData.player.setOnCompletionListener(null);
				playerData.player.setOnErrorListener(null);
				playerData.player.release();
			}
			
			try {
                // Never null here, because load() registers only entries whose descriptor opened.
                playerData.fileDescriptor.close();
            } catch (IOException e) {
               Log.e("SoundEngine", "Error closing file descriptor");
            }
			
			// Entries are closed and removed whether or not they have been played.
			activePlayers.remove(playerID);
		}
	}

	public static void resume(int playerID) {
		try {
			PlayerData playerData = activePlayers.get(playerID);
			if (playerData != null && playerData.player != null) {
				playerData.player.start();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * No effect before the first play(), since no player exists yet; play() itself applies the
	 * volume it is given.
	 */
	public static void setVolume(int playerID, float volumeLeft, float volumeRight) {
		PlayerData playerData = activePlayers.get(playerID);
		if (playerData != null && playerData.player != null) {
			playerData.player.setVolume(volumeLeft, volumeRight);
		}
	}

	public static void stop(int playerID) {
		try {
			PlayerData playerData = activePlayers.get(playerID);
			if (playerData != null && playerData.player != null) {
				playerData.player.stop();
			}
		} catch (Exception e) {
		}
	}
}
