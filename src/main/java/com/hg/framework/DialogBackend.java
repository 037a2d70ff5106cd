package com.hg.framework;

/**
 * A dialog module created by the {@link DialogManager}. Implementations have a public constructor
 * taking the module identifier and a {@link java.util.HashMap} of properties, and report the
 * pressed button with {@link DialogManager#fireOnDialogButtonPressed(String, int)}.
 */
public interface DialogBackend {

	/**
	 * @param requestType
	 *            How the dialog is requested.
	 * @return If the dialog may be shown for this request.
	 */
	public boolean checkShowDialog(DialogRequestType requestType);

	/**
	 * Releases the module.
	 */
	public void dispose();

	/**
	 * Initializes the module.
	 */
	public void init();

	/**
	 * Shows the dialog if {@link #checkShowDialog(DialogRequestType)} allows it.
	 * 
	 * @param requestType
	 *            How the dialog is requested.
	 * @return If the dialog is shown.
	 */
	public boolean requestDialog(DialogRequestType requestType);

	/**
	 * Runs the action of a button without the dialog, as if it was pressed.
	 * 
	 * @param button
	 *            The button index.
	 */
	public void sendDialogButtonPressed(int button);
}
