package com.sponsorpay;

import android.content.Context;

import java.util.HashMap;
import java.util.UUID;

/**
 * Stand-in for the Sponsorpay SDK's entry point (com.sponsorpay.SponsorPay).
 * It also plays the network's side in memory: an account per credentials token with the coins
 * credited to that user, and the offers the network has (its settings, which a test or the
 * example sets).
 */
public class SponsorPay {

	/** One user of one app at the network. */
	public static class Account {
		/** Coins credited to the user, and the part of them the currency server has answered. */
		public double credited;
		public double answered;
	}

	private static final HashMap<String, Account> sAccounts = new HashMap<String, Account>();

	/** The network's settings: coins of its video offer and of the offer on its wall, 0 for none. */
	public static double videoOfferCoins;
	public static double offerWallCoins;
	/** While set, the currency server cannot be reached and answers every request with an error. */
	public static boolean currencyServerDown;

	/**
	 * Starts the SDK for an app and user and gives the credentials token for the app id, user id
	 * and security token, the same token for the same three.
	 */
	public static String start(String appId, String userId, String securityToken, Context context) {
		String token = UUID.nameUUIDFromBytes((appId + "\n" + userId + "\n" + securityToken).getBytes()).toString();
		if (!sAccounts.containsKey(token)) {
			sAccounts.put(token, new Account());
		}
		return token;
	}

	/** Credits coins to the user of a credentials token, as a completed offer does. */
	public static void credit(String credentialsToken, double coins) {
		Account account = sAccounts.get(credentialsToken);
		if (account != null) {
			account.credited += coins;
		}
	}

	/** The account of a credentials token, or null when start never gave that token. */
	public static Account account(String credentialsToken) {
		return sAccounts.get(credentialsToken);
	}
}
