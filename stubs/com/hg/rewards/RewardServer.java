package com.hg.rewards;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Stand-in for the game's reward server that SupersonicManager polls: plain HTTP on 127.0.0.1 at
 * a free port, with a ledger of coins per user and app in
 * memory. The ad network's server credits it (here a test or the example calls {@link #credit}).
 * check.php?user=&app= answers "coins@timestamp" and remembers the coins it issued at that
 * timestamp; claim.php?user=&app=&issued= with that timestamp answers "ok" and takes those coins
 * off the ledger, any other timestamp answers "invalid".
 */
public class RewardServer {

	/** One user's coins in one app, and the last check's timestamp and coins. */
	private static class Entry {
		int coins;
		String issued;
		int issuedCoins;
	}

	private final HttpServer mServer;
	private final HashMap<String, Entry> mLedger = new HashMap<String, Entry>();
	private long mLastIssued;

	public RewardServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/check.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				HashMap<String, String> query = query(exchange);
				respond(exchange, check(query.get("user"), query.get("app")));
			}
		});
		mServer.createContext("/claim.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				HashMap<String, String> query = query(exchange);
				respond(exchange, claim(query.get("user"), query.get("app"), query.get("issued")));
			}
		});
		mServer.start();
	}

	/** Where the server answers, e.g. http://127.0.0.1:40123 */
	public String address() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Credits coins to a user of an app, as the ad network's server does for a reward. */
	public synchronized void credit(String user, String app, int coins) {
		entry(user, app).coins += coins;
	}

	private Entry entry(String user, String app) {
		String key = user + "\n" + app;
		Entry entry = mLedger.get(key);
		if (entry == null) {
			entry = new Entry();
			mLedger.put(key, entry);
		}
		return entry;
	}

	private synchronized String check(String user, String app) {
		Entry entry = entry(user, app);
		mLastIssued = Math.max(mLastIssued + 1, System.currentTimeMillis());
		entry.issued = String.valueOf(mLastIssued);
		entry.issuedCoins = entry.coins;
		return entry.coins + "@" + entry.issued;
	}

	private synchronized String claim(String user, String app, String issued) {
		Entry entry = entry(user, app);
		if ((entry.issued == null) || !entry.issued.equals(issued)) {
			return "invalid";
		}
		entry.coins -= entry.issuedCoins;
		entry.issued = null;
		return "ok";
	}

	private static HashMap<String, String> query(HttpExchange exchange) throws IOException {
		HashMap<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		return query;
	}

	private static void respond(HttpExchange exchange, String answer) throws IOException {
		byte[] body = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
