package com.hg.framework;

/**
 * How a dialog is requested. The engine passes the ordinal to
 * {@link DialogManager#requestDialog(String, int)}, so the order must stay fixed.
 */
public enum DialogRequestType {

	/**
	 * Ordinary request: a backend may refuse it, e.g. the like dialog once the game is liked.
	 */
	DIALOG_REQUEST_TYPE_DEFAULT,

	/**
	 * Forced request: the dialog is shown in any case.
	 */
	DIALOG_REQUEST_TYPE_FORCED
}
