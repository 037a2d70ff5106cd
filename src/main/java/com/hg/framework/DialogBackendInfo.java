package com.hg.framework;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.util.HashMap;

/**
 * Shows an info-dialog, where the user can choose to show data usage & policy
 * informations, if information is loaded on the web.<br>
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
 * <td>{@value #BACKEND_KEY_POLICY_BUTTON}</td>
 * <td>Dialog policy button text</td>
 * </tr>
 * <tr>
 * <td>{@value #BACKEND_KEY_POLICY_URL}</td>
 * <td>Policy URL</td>
 * </tr>
 * </table>
 */
public class DialogBackendInfo implements DialogBackend {

	/**
	 * Back button key, e.g. for "cancel".
	 */
	private static final String BACKEND_KEY_BACK_BUTTON = "info.back.button";

	/**
	 * Flag whether to enable debug logs.
	 */
	private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "info.debug.logs";

	/**
	 * Message of dialog backend key.
	 */
	private static final String BACKEND_KEY_MESSAGE = "info.message";

	/**
	 * Text of the button to see policy data, e.g. for "See policy data".
	 */
	private static final String BACKEND_KEY_POLICY_BUTTON = "info.policy.button";

	/**
	 * Policy data URL.
	 */
	private static final String BACKEND_KEY_POLICY_URL = "info.policy.url";

	/**
	 * TITLE of dialog backend key.
	 */
	private static final String BACKEND_KEY_TITLE = "info.title";

	/**
	 * Log tag.
	 */
	private static final String LOG_TAG = "DialogBackend-Info";

	/**
	 * Back button for the dialog, e.g. "Cancel".
	 */
	private final String mDialogBackButton;

	/**
	 * Policy button for the dialog, e.g. "See policy data".
	 */
	private final String mDialogPolicyButton;

	/**
	 * Message for the dialog.
	 */
	private final String mDialogMessage;

	/**
	 * Title for the dialog.
	 */
	private final String mDialogTitle;

	/**
	 * Policy data URL.
	 */
	private final String mPolicyURL;

	/**
	 * If debug logs are active.
	 */
	private final boolean mEnableDebugLogs;

	/**
	 * Module identifier.
	 */
	private final String mModuleIdentifier;

	/**
	 * Creates new DialogBackendInfo instance.
	 * 
	 * @param identifier
	 *            Module identifier.
	 * @param properties
	 *            Properties for this dialog.
	 */
	public DialogBackendInfo(String identifier, HashMap<String, String> properties) {
		mModuleIdentifier = identifier;
		// Only the policy URL is mandatory. Title, message and button texts default to empty
		// strings.
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(
				BACKEND_KEY_ENABLE_DEBUG_LOGS, properties, false);
		mDialogTitle = FrameworkWrapper.getStringProperty(BACKEND_KEY_TITLE,
				properties, "");
		mDialogMessage = FrameworkWrapper.getStringProperty(
				BACKEND_KEY_MESSAGE, properties, "");
		mDialogBackButton = FrameworkWrapper.getStringProperty(
				BACKEND_KEY_BACK_BUTTON, properties, "");
		mDialogPolicyButton = FrameworkWrapper.getStringProperty(
				BACKEND_KEY_POLICY_BUTTON, properties, "");
		mPolicyURL = FrameworkWrapper.getStringProperty(BACKEND_KEY_POLICY_URL,
				properties, null);
		if (mPolicyURL == null) {
			Log.e(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): ctor()");
			Log.e(LOG_TAG, "    ERROR creating the plugin");
			if (mPolicyURL == null) {
				Log.e(LOG_TAG, "    Missing policy url, use "
						+ BACKEND_KEY_POLICY_URL + " to set an URL");
			}
			// A missing policy URL aborts construction, so onPolicyClicked() always has a non-null
			// URL.
			throw new IllegalArgumentException("Failed to create " + LOG_TAG
					+ " module: " + mModuleIdentifier);
		}
	}

	/**
	 * Handles back button click action.
	 */
	private void onBackClicked() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier
					+ "): onBackClicked()");
			Log.i(LOG_TAG,
					"    Thread: " + Thread.currentThread().getName() + "/"
							+ Thread.currentThread().getId());
		}
		// Index 1 is the back button. The cancel listener reports the same index, so native sees
		// dismissal and back alike.
		DialogManager.fireOnDialogButtonPressed(mModuleIdentifier,
				1);
	}

	/**
	 * Handles policy button click action.
	 */
	private void onPolicyClicked() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier
					+ "): onPolicyClicked()");
			Log.i(LOG_TAG,
					"    Thread: " + Thread.currentThread().getName() + "/"
							+ Thread.currentThread().getId());
		}
		// The URL is opened before native is told index 0. Nothing is remembered, so the dialog
		// can be shown again on every request.
		FrameworkWrapper.openURL(mPolicyURL);
		DialogManager.fireOnDialogButtonPressed(mModuleIdentifier,
				0);
	}

	/**
	 * @see DialogBackend#checkShowDialog(DialogRequestType)
	 */
	@Override
	public boolean checkShowDialog(DialogRequestType requestType) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier
					+ "): checkShowDialog()");
			Log.i(LOG_TAG, "    RequestType: " + requestType);
			Log.i(LOG_TAG,
					"    Thread: " + Thread.currentThread().getName() + "/"
							+ Thread.currentThread().getId());
		}
		// Always true, so requestDialog() shows the dialog for every request type, forced or not.
		return true;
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
			Log.i(LOG_TAG, "    Policy Button: " + mDialogPolicyButton);
			Log.i(LOG_TAG, "    Policy URL: " + mPolicyURL);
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
		// Dialog creation must happen on the UI thread. The method returns true right after
		// posting, not after the dialog appears.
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
				builder.setPositiveButton(mDialogPolicyButton,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								onPolicyClicked();
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Back key or touching outside the dialog counts as back, so a dismissed
						// dialog still produces a callback.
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
		// Get button and execute right action (0 = policy, 1 = back)
		if (button == 0) {
			// Triggering the policy action from native opens the URL and fires index 0 back to
			// native, just like a click.
			onPolicyClicked();
		} else if (button == 1) {
			onBackClicked();
		} else {
			// Other indices are only logged, and no callback reaches native.
			Log.e(LOG_TAG, "Invalid Button Number: " + button);
		}
	}

}
