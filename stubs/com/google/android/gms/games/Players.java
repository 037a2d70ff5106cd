package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

/**
 * Stand-in for Games.Players of Google Play games. It knows the device's account
 * and the other players of the in-memory game service, as the test or example tells it.
 */
public class Players {

	private Player mDeviceAccount = null;
	private final HashMap<String, Player> mPlayers = new HashMap<String, Player>();

	/** Stand-in only: the account signing in on this device; null: the device has none. */
	public void setDeviceAccount(Player player) {
		mDeviceAccount = player;
		if (player != null) {
			addPlayer(player);
		}
	}

	public Player getDeviceAccount() {
		return mDeviceAccount;
	}

	/** Stand-in only: a player of the game service, who can be invited. */
	public void addPlayer(Player player) {
		mPlayers.put(player.getPlayerId(), player);
	}

	/** Stand-in only: the player with this id, or null. */
	public Player findPlayer(String playerId) {
		return mPlayers.get(playerId);
	}

	/** The signed-in player, or null when the client is not connected. */
	public Player getCurrentPlayer(GoogleApiClient client) {
		return client.isConnected() ? mDeviceAccount : null;
	}

	public String getCurrentPlayerId(GoogleApiClient client) {
		Player player = getCurrentPlayer(client);
		return player != null ? player.getPlayerId() : null;
	}
}
