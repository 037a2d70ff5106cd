package com.hg.framework;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * The static DialogManager class. Handles all dialog backend objects, keyed by module identifier,
 * and forwards the pressed buttons to the native callback object.
 */
public class DialogManager {

	/**
	 * Callback methods on the native side, identified by their ordinal.
	 */
	public enum CallbackMethods {

		/**
		 * Called when a dialog button has been pressed (identifier & button index)
		 */
		CALLBACK_ON_DIALOG_BUTTON_PRESSED
	}

	/**
	 * Native callback handle passed to every fire* call. It stays 0 until configure() runs.
	 */
	private static int sCallbackObject = 0;

	/**
	 * HashMap of all created dialog backend modules
	 */
	private static HashMap<String, DialogBackend> sBackends = new HashMap<String, DialogBackend>();

	/**
	 * Configures the dialog manager (set the native callback object)
	 * 
	 * @param callbackObject
	 *            Native callback receiver.
	 */
	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}

	/**
	 * Create a DialogBackend module with specific properties and key. A backend already stored
	 * under the same identifier is replaced and not disposed.
	 * 
	 * @param identifier
	 *            The backend identifier
	 * @param className
	 *            The DialogBackend class name
	 * @param properties
	 *            {@link HashMap} of properties
	 * @return Returns true if the backend was created.
	 */
	public static boolean create(String identifier, String className,
			HashMap<String, String> properties) {
		DialogBackend backend = createBackend(identifier, className, properties);
		if (backend != null) {
			sBackends.put(identifier, backend);
			return true;
		}
		return false;
	}

	/**
	 * Instantiates a backend object via reflection. The class needs a public (String, HashMap)
	 * constructor; every failure, including an exception thrown by that constructor, is printed
	 * and gives null.
	 */
	private static DialogBackend createBackend(String identifier,
			String className, HashMap<String, String> properties) {
		DialogBackend instance = null;
		try {
			Class<?> backendClass = Class.forName(className);
			Constructor<?> constructor = backendClass.getConstructor(new Class[] {
					String.class, HashMap.class });
			instance = (DialogBackend) constructor.newInstance(identifier,
					properties);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return instance;
	}

	/**
	 * Removes the {@link DialogBackend} with the passed identifier and disposes it on the
	 * UI-Thread.
	 * 
	 * @param identifier
	 *            The backend identifier
	 */
	public static void dispose(String identifier) {
		final DialogBackend backend = sBackends.remove(identifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.dispose();
				}
			});
		}
	}

	/**
	 * Callback when a dialog button has been pressed.
	 * 
	 * @param identifier
	 *            The backend identifier
	 * @param button
	 *            The button index, sent as a decimal string.
	 */
	public static void fireOnDialogButtonPressed(String identifier, int button) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject,
				CallbackMethods.CALLBACK_ON_DIALOG_BUTTON_PRESSED.ordinal(),
				identifier, new String[] { String.valueOf(button) });
	}

	/**
	 * Initializes the backend on the UI-Thread.
	 * 
	 * @param identifier
	 *            The backend identifier
	 */
	public static void init(String identifier) {
		final DialogBackend backend = sBackends.get(identifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.init();
				}
			});
		}
	}

	/**
	 * Requests the dialog. Runs on the caller's thread, as the answer is returned at once; the
	 * backend posts the dialog itself to the UI-Thread.
	 * 
	 * @param identifier
	 *            The backend identifier
	 * @param requestType
	 *            The ordinal of the {@link DialogRequestType}.
	 * @return Returns true if the dialog is shown, false if the backend refuses it or is unknown.
	 */
	public static boolean requestDialog(String identifier, int requestType) {
		DialogBackend backend = sBackends.get(identifier);
		return (backend != null) ? backend.requestDialog(DialogRequestType
				.values()[requestType]) : false;
	}

	/**
	 * Runs the action of a dialog button on the UI-Thread, as if it was pressed.
	 * 
	 * @param identifier
	 *            The backend identifier
	 * @param button
	 *            The button index.
	 */
	public static void sendDialogButtonPressed(String identifier, final int button) {
		final DialogBackend backend = sBackends.get(identifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.sendDialogButtonPressed(button);
				}
			});
		}
	}
}
