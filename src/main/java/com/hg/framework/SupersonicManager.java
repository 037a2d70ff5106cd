package com.hg.framework;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.supersonicads.sdk.SSAFactory;
import com.supersonicads.sdk.SSAPublisher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Shares one publisher through a retain count, and polls a reward server for each registered
 * currency listener in turn, backing off between full rounds.
 */
public class SupersonicManager implements IActivityLifecycleListener {
	/* debug logs */
	private boolean mEnableDebugLogs;

	/**
	 * retain count that indicates if publisher object is currently retained
	 */
	private int mRetainCount;
	/* implementation for method calls into sdk */
	private SSAPublisher mAdAgent;
	// list of objects conforming to the SupersonicCurrencyUpdateListener protocol
	private ArrayList<SupersonicCurrencyUpdateListener> mCurrencyListeners = new ArrayList<SupersonicCurrencyUpdateListener>();
	// handler used to delay server requests
	private Handler mCurrencyHandler = null;
	// listener that currently tries to update the currency
	private SupersonicCurrencyUpdateListener mCurrentCurrencyListener = null;
	// delay after which the next try to update is started
	private int mCurrencyTimeout = 0;
	// whether an update task runs, from its start until its result is handled
	private boolean mUpdateRunning = false;
	// whether requestCurrencyUpdate was called while an update task ran
	private boolean mUpdateRequested = false;

	// **** Constants Declaration
	private static final String LOG_TAG = "SuperSonicManager";
	private static SupersonicManager sSharedInstance;

	private Runnable mCurrencyRunner = new Runnable() {
		@Override
		public void run() {
			if (mCurrentCurrencyListener != null) {
				// start the update task for the current listener
				mUpdateRunning = true;
				new UpdateTask(mCurrentCurrencyListener.getUserIdentifier(), mCurrentCurrencyListener.getApplicationName()).execute(mCurrentCurrencyListener);
			}
		}
	};

	private class UpdateTask extends AsyncTask<SupersonicCurrencyUpdateListener, Integer, Integer> {
		/**
		 * Copied from the listener when the task is built; volatile so values set on the creating
		 * thread are visible in doInBackground.
		 */
		private volatile String mUserIdentifier;
		private volatile String mApplicationName;

		public UpdateTask(String userIdentifier, String applicationName) {
			mUserIdentifier = userIdentifier;
			mApplicationName = applicationName;
		}

		@Override
		protected Integer doInBackground(SupersonicCurrencyUpdateListener... params) {
			// Stays 0 unless the server reports positive coins and then confirms the claim with
			// "ok"; every failure path returns 0.
			int result = 0;
			// any listeners
			if (params.length > 0) {
				if (mEnableDebugLogs) {
					Log.i(LOG_TAG, LOG_TAG + ": AsyncTask()");
					Log.i(LOG_TAG, "    Listener: " + params[0]);
				}
				// listener valid?
				if (params[0] != null) {
					try {
						// create the url
						String urlString = rewardServer() + "/check.php";
						urlString += "?user=" + URLEncoder.encode(mUserIdentifier, "UTF-8");
						urlString += "&app=" + URLEncoder.encode(String.valueOf(mApplicationName), "UTF-8");
						if (mEnableDebugLogs) {
							Log.i(LOG_TAG, "    Fetch URL: " + urlString);
						}
						// fetch connection
						URL url = new URL(urlString);
						HttpURLConnection fetchConnection = (HttpURLConnection) url.openConnection();
						InputStreamReader fetchReader = null;
						// acknowledge connection
						HttpURLConnection ackConnection = null;
						InputStreamReader ackReader = null;
						// watch out for everything
						try {
							// connected and read
							fetchReader = new InputStreamReader(fetchConnection.getInputStream());
							BufferedReader readerBuffer = new BufferedReader(fetchReader);
							StringBuilder readerAnswer = new StringBuilder();
							// create a string from the response text
							String inputLine;
							// Lines are joined without separators, so a multi-line reply is parsed
							// as one string.
							do {
								inputLine = readerBuffer.readLine();
								if (inputLine != null) {
									readerAnswer.append(inputLine);
								}
							} while (inputLine != null);
							// filter string
							String responseText = readerAnswer.toString();
							// is there an answer string?
							if (responseText != null) {
								// split into coins and timestamp
								String[] responseParts = responseText.split("@");
								// are there enough values?
								if (responseParts.length == 2) {
									// evaluate values
									String coinsString = responseParts[0];
									// The reply must be exactly "coins@timestamp"; any other
									// number of '@' parts leaves result at 0 and nothing is
									// claimed.
									String timestamp = responseParts[1];
									// A non-numeric coin count leaves result at 0, which skips the
									// claim below.
									try {
										// parse coins string
										result = Integer.parseInt(coinsString);
									} catch (NumberFormatException ex) {
										// conversion failed
									}
									if (mEnableDebugLogs) {
										Log.i(LOG_TAG, "    Timestamp: " + timestamp);
										Log.i(LOG_TAG, "    User ID: " + mUserIdentifier);
										Log.i(LOG_TAG, "    Coins: " + result);
									}
									// timestamp set?
									if ((result > 0) && (timestamp != null)) {
										// encode timestamp
										timestamp = URLEncoder.encode(timestamp, "UTF-8");
										// prepare acknowledge url
										String ackUrlString = rewardServer() + "/claim.php";
										ackUrlString += "?user=" + URLEncoder.encode(mUserIdentifier, "UTF-8");
										ackUrlString += "&app=" + URLEncoder.encode(String.valueOf(mApplicationName), "UTF-8");
										// Sends back the timestamp from the check reply,
										// URL-encoded because it becomes a query value.
										ackUrlString += "&issued=" + timestamp;
										if (mEnableDebugLogs) {
											Log.i(LOG_TAG, "    ACK Url: " + ackUrlString);
										}
										URL ackUrl = new URL(ackUrlString);
										ackConnection = (HttpURLConnection) ackUrl.openConnection();
										ackReader = new InputStreamReader(ackConnection.getInputStream());
										readerBuffer = new BufferedReader(ackReader);
										readerAnswer = new StringBuilder();
										// create a string from the response text
										do {
											inputLine = readerBuffer.readLine();
											if (inputLine != null) {
												readerAnswer.append(inputLine);
											}
										} while (inputLine != null);
										// create a string from the response text
										responseText = readerAnswer.toString();
										// generically acknowledged?
										if (!"ok".equals(responseText)) {
											Log.e("SupersonicSDK", "Invalid server response: " + responseText);
											// The check reported coins but the claim was not
											// confirmed, so the listener is told 0.
											result = 0;
										}
									} else {
										// nothing to claim
										result = 0;
									}
								}
							}
						} catch (Exception ex) {
							Log.e("SupersonicSDK", "SupersonicCurrencyUpdate Error:", ex);
							result = 0;
						} finally {
							// all streams/connections must be closed
							try {
								// A reader is still null if its connection failed early; the close
								// then throws and is ignored, so the remaining cleanup still runs.
								fetchReader.close();
							} catch (Exception ex) {
								// no error processing for this
							}
							try {
								ackReader.close();
							} catch (Exception ex) {
								// no error processing for this
							}
							// Never null here, since openConnection succeeded before this try.
							fetchConnection.disconnect();
							if (ackConnection != null) {
								ackConnection.disconnect();
							}
						}
					} catch (MalformedURLException ex) {
						Log.e("SupersonicSDK", "SupersonicCurrencyUpdate Error:", ex);
					} catch (IOException ex) {
						Log.e("SupersonicSDK", "SupersonicCurrencyUpdate Error:", ex);
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// AsyncTask runs this on the main thread, where the handler was created.
			super.onPostExecute(result);
			mUpdateRunning = false;
			// find current listener index
			int listenerIndex = mCurrencyListeners.indexOf(mCurrentCurrencyListener);
			// If the current listener was unregistered during the fetch, the chain starts anew when
			// requestCurrencyUpdate was called meanwhile, and otherwise stops until it is called again.
			if (listenerIndex >= 0) {
				// inform current listener through callback
				mCurrentCurrencyListener.onReceivedCurrency(result);
				// update current listener
				if ((listenerIndex + 1) < mCurrencyListeners.size()) {
					// if there are more listeners, request to the next listener
					mCurrentCurrencyListener = mCurrencyListeners.get(listenerIndex + 1);
					// Starts the next listener's task at once; only wrapping back to the first
					// listener waits.
					mCurrencyRunner.run();
				} else {
					// reset listener and restart requests
					mCurrentCurrencyListener = mCurrencyListeners.get(0);
					mCurrencyTimeout = updateTimer(mCurrencyTimeout);
					// Delays in ms per full round: 30000, 60000, 120000, then 300000 every round
					// after.
					mCurrencyHandler.postDelayed(mCurrencyRunner, mCurrencyTimeout * 1000);
				}
			} else if (mUpdateRequested && (mCurrencyListeners.size() > 0)) {
				requestCurrencyUpdate();
			}
			mUpdateRequested = false;
		}
	}

	/**
	 * The reward server's address: the given one, unless the system property
	 * supersonic.reward.server names another (runs and tests point it at this machine).
	 */
	private static String rewardServer() {
		return System.getProperty("supersonic.reward.server", "https://rewards.example");
	}

	public static SupersonicManager sharedInstance() {
		if (sSharedInstance == null) {
			sSharedInstance = new SupersonicManager();
		}
		return sSharedInstance;
	}

	private int updateTimer(int timer) {
		// increase the timeout
		int timeout;
		switch (timer) {
		case 0:
			timeout = 30;
			break;
		case 30:
			timeout = 60;
			break;
		case 60:
			timeout = 120;
			break;
		default:
			timeout = 300;
			break;
		}
		// return timeout
		return timeout;
	}

	/**
	 * The publisher is created once and shared; every call must be matched by releasePublisher.
	 */
	public SSAPublisher createPublisher() {
		if (mAdAgent == null) {
			mAdAgent = SSAFactory.getPublisherInstance(FrameworkWrapper.getActivity());
			PluginRegistry.registerActivityLifecycleListener(this);
		}
		// increase retain count
		mRetainCount++;
		return mAdAgent;
	}

	public void enableDebugLogs() {
		mEnableDebugLogs = true;
	}

	@Override
	public void onCreate() {
		// nothing to do here
	}

	@Override
	public void onDestroy() {
		// nothing to do here
	}

	@Override
	public void onPause() {
		// Lifecycle events are forwarded only while a publisher exists.
		if (mAdAgent != null) {
			mAdAgent.onPause(FrameworkWrapper.getActivity());
		}
	}

	@Override
	public void onRestart() {
		// nothing to do here
	}

	@Override
	public void onResume() {
		if (mAdAgent != null) {
			mAdAgent.onResume(FrameworkWrapper.getActivity());
		}
	}

	@Override
	public void onStart() {
		// nothing to do here
	}

	@Override
	public void onStop() {
		// nothing to do here
	}

	public void registerCurrencyUpdateListener(SupersonicCurrencyUpdateListener listener) {
		if (!mCurrencyListeners.contains(listener)) {
			mCurrencyListeners.add(listener);
		}
	}

	/**
	 * The publisher is released only when the count reaches zero; surplus releases clamp the count
	 * at 0 rather than going negative.
	 */
	public void releasePublisher() {
		// decrease retain count
		mRetainCount--;
		// release the publisher once nothing retains it
		if (mRetainCount <= 0) {
			// valid count value
			mRetainCount = 0;
			// release service
			if (mAdAgent != null) {
				mAdAgent.release(FrameworkWrapper.getActivity());
				mAdAgent = null;
				PluginRegistry.unregisterActivityLifecycleListener(this);
			}
		}
	}

	/**
	 * Starts the periodic currency update requests, beginning with the first registered listener.
	 */
	public void requestCurrencyUpdate() {
		// Needs at least one registered listener; get(0) throws on an empty list. A running task
		// keeps its listener current and carries the chain on when it ends, or starts it anew if
		// its listener has left.
		if (!mUpdateRunning) {
			mCurrentCurrencyListener = mCurrencyListeners.get(0);
		}
		final Activity activity = FrameworkWrapper.getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// start request with small delay
				if (mCurrencyHandler == null) {
					mCurrencyHandler = new Handler();
				}
				mCurrencyHandler.removeCallbacks(mCurrencyRunner);
				// Resetting the backoff after removing pending posts, and starting no task while
				// one runs, means a repeated call restarts one cycle instead of running two.
				mCurrencyTimeout = 0;
				if (!mUpdateRunning) {
					mCurrencyHandler.postDelayed(mCurrencyRunner, 1000);
				} else {
					mUpdateRequested = true;
				}
			}
		});
	}

	public void unregisterCurrencyUpdateListener(SupersonicCurrencyUpdateListener listener) {
		mCurrencyListeners.remove(listener);
		// are there listeners?
		if (mCurrencyListeners.size() == 0) {
			// Pending posts are cancelled only once the last listener leaves.
			if (mCurrencyHandler != null) {
				// cancel request
				mCurrencyHandler.removeCallbacks(mCurrencyRunner);
			}
		}
	}
}
