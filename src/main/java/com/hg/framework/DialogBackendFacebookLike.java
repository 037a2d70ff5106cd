package com.hg.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

/**
 * Shows a dialog asking to like the game on facebook.<br>
 * <br>
 * Supported properties:
 * <table class="properties">
 * <tr>
 * <th>Property Key</th>
 * <th>Description</th>
 * </tr>
 * <tr>
 * <td>{@value #BACKEND_KEY_ENABLE_DEBUG_LOGS}</td>
 * <td>If debug logs should be generated, too.</td>
 * </tr>
 * <tr>
 * <td>{@value #BACKEND_KEY_TITLE}</td>
 * <td>Dialog title</td>
 * </tr>
 * <tr>
 * <td>{@value #BACKEND_KEY_MESSAGE}</td>
 * <td>Dialog message</td>
 * </tr>
 * <tr>
 * <td>{@value #BACKEND_KEY_BACK_BUTTON}</td>
 * <td>Dialog back button text</td>
 * </tr>
 * <tr>
 * <td>{@value #BACKEND_KEY_LIKE_BUTTON}</td>
 * <td>Dialog facebook button text</td>
 * </tr>
 * <tr>
 * <td>{@value #BACKEND_KEY_LIKE_URL}</td>
 * <td>Facebook URL</td>
 * </tr>
 * <tr>
 * <td>{@value #BACKEND_KEY_PROPERTY_HAS_LIKED}</td>
 * <td>If the like button was pressed before (always asks for the like again
 * else)</td>
 * </tr>
 * </table>
 */
public class DialogBackendFacebookLike implements DialogBackend {

	/**
	 * BACK BUTTON backend key, e.g. for "cancel".
	 */
	private static final String BACKEND_KEY_BACK_BUTTON = "facebook.back.button";

	/**
	 * Flag whether to enable debug logs.
	 */
	private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "facebook.debug.logs";

	/**
	 * Text of the LIKE BUTTON backend key, e.g. for "Like".
	 */
	private static final String BACKEND_KEY_LIKE_BUTTON = "facebook.like.button";

	/**
	 * The facebook url to like the app backend key.
	 */
	private static final String BACKEND_KEY_LIKE_URL = "facebook.like.url";

	/**
	 * Message of dialog backend key.
	 */
	private static final String BACKEND_KEY_MESSAGE = "facebook.message";

	/**
	 * Flag whether the like button has been pressed before.
	 */
	private static final String BACKEND_KEY_PROPERTY_HAS_LIKED = "facebook.has.liked";

	/**
	 * TITLE of dialog backend key.
	 */
	private static final String BACKEND_KEY_TITLE = "facebook.title";

	/**
	 * Log tag.
	 */
	private static final String LOG_TAG = "DialogBackend-Facebook";

	/**
	 * Preferences key 'Has Like Button pressed' key.
	 */
	private static final String PREFERENCES_KEY_HAS_LIKE_BUTTON_PRESSED = "dialog.facebook.has.liked";

	/**
	 * Back button for the dialog, e.g. "Cancel".
	 */
	private final String mDialogBackButton;

	/**
	 * Like button for the dialog, e.g. "Like".
	 */
	private final String mDialogLikeButton;

	/**
	 * Message for the dialog.
	 */
	private final String mDialogMessage;

	/**
	 * Title for the dialog.
	 */
	private final String mDialogTitle;

	/**
	 * Memorizes if the 'Like' button has already been clicked, or not.
	 */
	private volatile boolean mHasLikeButtonPressed;

	/**
	 * App's facebook URL.
	 */
	private final String mFacebookUrl;

	/**
	 * If debug logs are active.
	 */
	private final boolean mEnableDebugLogs;

	/**
	 * Module identifier.
	 */
	private final String mModuleIdentifier;

	/**
	 * Creates new DialogBackendFacebookLike instance.
	 * 
	 * @param identifier
	 *            Module identifier.
	 * @param properties
	 *            Properties for this dialog.
	 */
	public DialogBackendFacebookLike(String identifier,
			HashMap<String, String> properties) {
		mModuleIdentifier = identifier;
		// Only the like URL is mandatory. Title, message and button texts default to empty
		// strings, and debug logs default to off.
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(
				BACKEND_KEY_ENABLE_DEBUG_LOGS, properties, false);
		mDialogTitle = FrameworkWrapper.getStringProperty(BACKEND_KEY_TITLE,
				properties, "");
		mDialogMessage = FrameworkWrapper.getStringProperty(
				BACKEND_KEY_MESSAGE, properties, "");
		mDialogBackButton = FrameworkWrapper.getStringProperty(
				BACKEND_KEY_BACK_BUTTON, properties, "");
		mDialogLikeButton = FrameworkWrapper.getStringProperty(
				BACKEND_KEY_LIKE_BUTTON, properties, "");
		mFacebookUrl = FrameworkWrapper.getStringProperty(BACKEND_KEY_LIKE_URL,
				properties, null);
		// The has-liked state is loaded and possibly saved to preferences before the URL check. A
		// construction that then fails can still have written the flag.
		mHasLikeButtonPressed = loadPreferencesData(properties);
		if (mFacebookUrl == null) {
			Log.e(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): ctor()");
			Log.e(LOG_TAG, "    ERROR creating the plugin");
			if (mFacebookUrl == null) {
				Log.e(LOG_TAG,
						"    Missing facebook url, use " + BACKEND_KEY_LIKE_URL
								+ " to set an URL");
			}
			// A missing URL aborts construction, so a created instance always has a non-null URL
			// to open.
			throw new IllegalArgumentException("Failed to create " + LOG_TAG
					+ " module: " + mModuleIdentifier);
		}
	}

	/**
	 * Loads data from preferences, or reverts to property if not available.
	 * 
	 * @param properties
	 *            Properties.
	 * @return If 'Like' button has already been pressed.
	 */
	private boolean loadPreferencesData(HashMap<String, String> properties) {
		// Load from preferences or use default value from properties
		boolean hasLiked = FrameworkWrapper
				.getActivity()
				.getSharedPreferences("frameworkData",
						Context.MODE_PRIVATE)
				.getBoolean(PREFERENCES_KEY_HAS_LIKE_BUTTON_PRESSED, false);

		// Not active until now, but in properties?
		if (!hasLiked) {
			// The property can only turn the flag on, never off. Once the flag is true in
			// preferences, the property is no longer consulted.
			hasLiked = FrameworkWrapper.getBooleanProperty(
					BACKEND_KEY_PROPERTY_HAS_LIKED, properties, false);
			// A true property is persisted, so removing the property later does not reset the
			// flag.
			if (hasLiked) {
				// Save new data in preferences
				savePreferencesData(hasLiked);
			}
		}
		return hasLiked;
	}

	/**
	 * Handles back button click action.
	 */
	private void onBackClicked() {
		// Button index 1 means back. The cancel listener uses the same index, so native gets the
		// same answer for every way of dismissing the dialog without liking.
		DialogManager.fireOnDialogButtonPressed(mModuleIdentifier,
				1);
	}

	/**
	 * Handles LIKE button click action.
	 */
	private void onLikeButtonClicked() {
		// The flag is written to preferences only on the first press, which avoids a commit on
		// every later press.
		if (!mHasLikeButtonPressed) {
			mHasLikeButtonPressed = true;
			savePreferencesData(mHasLikeButtonPressed);
		}
		// The URL opens on every like press, even if the game was liked before. Native is notified
		// with index 0 afterwards.
		FrameworkWrapper.openURL(mFacebookUrl);
		DialogManager.fireOnDialogButtonPressed(mModuleIdentifier,
				0);
	}

	/**
	 * Saves data in preferences.
	 * 
	 * @param hasLiked
	 *            If like button has been pressed.
	 */
	private void savePreferencesData(boolean hasLiked) {
		SharedPreferences.Editor editor = FrameworkWrapper
				.getActivity()
				.getSharedPreferences("frameworkData",
						Context.MODE_PRIVATE).edit();
		editor.putBoolean(PREFERENCES_KEY_HAS_LIKE_BUTTON_PRESSED, hasLiked);
		// commit() writes synchronously on the calling thread, which is the UI thread when this
		// comes from a dialog click. Its boolean result is ignored.
		editor.commit();
	}

	/**
	 * @see DialogBackend#checkShowDialog(DialogRequestType)
	 */
	@Override
	public boolean checkShowDialog(DialogRequestType requestType) {
		// mHasLikeButtonPressed is volatile because this may run on a caller thread while clicks
		// set the flag on the UI thread.
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier
					+ "): checkShowDialog()");
			Log.i(LOG_TAG, "    RequestType: " + requestType);
			Log.i(LOG_TAG,
					"    Thread: " + Thread.currentThread().getName() + "/"
							+ Thread.currentThread().getId());
		}
		// Force: always show
		// Asked set: don't show again, else always show
		return (requestType == DialogRequestType.DIALOG_REQUEST_TYPE_FORCED || !mHasLikeButtonPressed);
	}

	/**
	 * @see DialogBackend#dispose()
	 */
	@Override
	public void dispose() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): dispose()");
			Log.i(LOG_TAG,
					"    Thread: " + Thread.currentThread().getName() + "/"
							+ Thread.currentThread().getId());
		}
	}

	/**
	 * @see DialogBackend#init()
	 */
	@Override
	public void init() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): init()");
			Log.i(LOG_TAG, "    Title: " + mDialogTitle);
			Log.i(LOG_TAG, "    Message: " + mDialogMessage);
			Log.i(LOG_TAG, "    Back Button: " + mDialogBackButton);
			Log.i(LOG_TAG, "    Like Button: " + mDialogLikeButton);
			Log.i(LOG_TAG, "    Like URL: " + mFacebookUrl);
			Log.i(LOG_TAG,
					"    Thread: " + Thread.currentThread().getName() + "/"
							+ Thread.currentThread().getId());
		}
	}

	/**
	 * @see DialogBackend#requestDialog(DialogRequestType)
	 */
	@Override
	public boolean requestDialog(DialogRequestType requestType) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier
					+ "): requestDialog()");
			Log.i(LOG_TAG, "    RequestType: " + requestType);
			Log.i(LOG_TAG,
					"    Thread: " + Thread.currentThread().getName() + "/"
							+ Thread.currentThread().getId());
		}
		if (!checkShowDialog(requestType)) {
			return false;
		}
		// true is returned once the dialog is posted to the UI thread, before it is actually
		// shown.
		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						FrameworkWrapper.getActivity());
				builder.setTitle(mDialogTitle);
				builder.setMessage(mDialogMessage);
				builder.setNegativeButton(mDialogBackButton,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								onBackClicked();
							}
						});
				builder.setPositiveButton(mDialogLikeButton,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								onLikeButtonClicked();
							}
						});
				// Back key or touching outside the dialog counts as the back button (1), so native
				// is answered even without a button click.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						onBackClicked();
					}
				});
				builder.create();
				builder.show();
			}
		});
		return true;
	}

	/**
	 * @see DialogBackend#sendDialogButtonPressed(int)
	 */
	@Override
	public void sendDialogButtonPressed(int button) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier
					+ "): sendDialogButtonPressed()");
			Log.i(LOG_TAG, "    Button: " + button);
			Log.i(LOG_TAG,
					"    Thread: " + Thread.currentThread().getName() + "/"
							+ Thread.currentThread().getId());
		}
		// Get button and execute right action (0 = like, 1 = back)
		if (button == 0) {
			// Lets native run a button action without the dialog. Like still opens the URL, saves
			// the flag and fires the callback with index 0.
			onLikeButtonClicked();
		} else if (button == 1) {
			onBackClicked();
		} else {
			// Indices other than 0 and 1 are only logged, and no callback is fired.
			Log.e(LOG_TAG, "Invalid Button Number: " + button);
		}
	}

}
