/*
 * Static registry and dispatcher that maps module identifiers to ad backends. create() builds a
 * backend class by name through reflection and stores it. init, requestAd, setAdVisibility, the
 * animation calls and dispose look up the backend and run the call on the activity's UI thread,
 * while the size getters call it directly on the caller's thread. Backends report events through
 * the fire methods, which pass the handle stored by configure() and a CallbackMethods ordinal to
 * NativeMessageHandler. That handle is 0 until configure() is called.
 */
package com.hg.framework;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class AdManager
{
    /**
     * Property read by backends as a scale factor. AdBackendAdmob multiplies its border offsets by
     * it.
     */
    public static final String     BACKEND_KEY_COCOS_SCALE_FACTOR = "admanager.internal.cocos2d.scalefactor";

    /**
     * Keyed by module identifier. Creating a module with an existing id replaces the stored
     * backend without disposing the earlier one.
     */
    private static HashMap<String, AdBackend> sBackends               = new HashMap<String, AdBackend>();
    private static int sCallbackObject = 0;

    /**
     * The ordinals of these constants are the method ids sent to native code. Reordering or
     * inserting constants changes what the native side receives.
     */
    private static enum CallbackMethods
    {
        CALLBACK_ON_REQUEST_AD_SUCCESS,
        CALLBACK_ON_REQUEST_AD_FAILURE,
        CALLBACK_ON_PRESENT_AD,
        CALLBACK_ON_DISMISS_AD,
        CALLBACK_ON_LEAVE_APPLICATION,
        CALLBACK_ON_PRESS_REMOVE_AD_BUTTON,
    }

    public static void configure(int callbackObjectHandle)
    {
        sCallbackObject = callbackObjectHandle;
    }

    /**
     * Returns false and stores nothing when the backend could not be built.
     */
    public static boolean create(String moduleIdentifier, String backendType, HashMap<String, String> properties) {
        boolean result = false;
        AdBackend backend = createBackend(moduleIdentifier, backendType, properties);
        if (backend != null) {
            sBackends.put(moduleIdentifier, backend);
            result = true;
        }
        return result;
    }
    /**
     * backendType must be a fully qualified class name with a public (String, HashMap)
     * constructor, such as "com.hg.framework.AdBackendAdmob". Each listed exception, including one
     * thrown inside the constructor (wrapped as InvocationTargetException), is printed and
     * produces a null result.
     */
    private static AdBackend createBackend(String moduleIdentifier, String backendType, HashMap<String, String> properties) {
        Object result = null;
        try {
            Class<?> backendClass = Class.forName(backendType);
            Constructor<?> ctor = backendClass.getConstructor(new Class[] { String.class, HashMap.class });
            result = ctor.newInstance(new Object[] { moduleIdentifier, properties });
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
        return (AdBackend) result;
    }

    public static void dispose(String moduleIdentifier)
    {
        // The entry is removed immediately, so later calls for this id find nothing. The backend's
        // own dispose() runs afterwards on the UI thread.
        final AdBackend backend = sBackends.remove(moduleIdentifier);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        backend.dispose();
                    }
                });
        }
    }
    public static void fireOnDismissAd(String moduleIdentifier)
    {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_DISMISS_AD.ordinal(), moduleIdentifier);
    }

    public static void fireOnLeaveApplication(String moduleIdentifier)
    {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_LEAVE_APPLICATION.ordinal(), moduleIdentifier);
    }

    public static void fireOnPresentAd(String moduleIdentifier)
    {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_PRESENT_AD.ordinal(), moduleIdentifier);
    }

    public static void fireOnPressRemoveAdButton(String moduleIdentifier)
    {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_PRESS_REMOVE_AD_BUTTON.ordinal(), moduleIdentifier);
    }

    public static void fireOnRequestAdFailure(String moduleIdentifier, AdError error)
    {
        // The error is sent as its ordinal in decimal text; the fourth AdError constant becomes
        // "3".
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_REQUEST_AD_FAILURE.ordinal(), moduleIdentifier, new String[] { String.valueOf(error.ordinal()) });
    }

    public static void fireOnRequestAdSuccess(String moduleIdentifier)
    {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_REQUEST_AD_SUCCESS.ordinal(), moduleIdentifier);
    }

    public static int getAdHeight(String moduleIdentifier)
    {
        // Returns 0 for an unknown module. The backend is queried on the calling thread, not on
        // the UI thread.
        int result = 0;
        AdBackend backend = sBackends.get(moduleIdentifier);
        if (backend != null) {
            result = backend.getAdHeight();
        }
        return result;
    }

    public static int getAdWidth(String moduleIdentifier)
    {
        int result = 0;
        AdBackend backend = sBackends.get(moduleIdentifier);
        if (backend != null) {
            result = backend.getAdWidth();
        }
        return result;
    }

    public static void init(String moduleIdentifier)
    {
        // Runs asynchronously. Calls made from a non-UI thread are posted in order, so a requestAd
        // issued after init from the same thread runs after it.
        final AdBackend backend = sBackends.get(moduleIdentifier);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        backend.init();
                    }
                });
        }
    }

    public static void requestAd(String moduleIdentifier)
    {
        final AdBackend backend = sBackends.get(moduleIdentifier);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        backend.requestAd();
                    }
                });
        }
    }

    /**
     * The visibility is captured as final so the posted runnable can read it.
     */
    public static void setAdVisibility(String moduleIdentifier, final boolean visibility)
    {
        final AdBackend backend = sBackends.get(moduleIdentifier);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        backend.setAdVisibility(visibility);
                    }
                });
        }
    }

    public static void startRemoveAdButtonAnimation(String moduleIdentifier)
    {
        final AdBackend backend = sBackends.get(moduleIdentifier);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        backend.startRemoveAdButtonAnimation();
                    }
                });
        }
    }

    public static void stopRemoveAdButtonAnimation(String moduleIdentifier, final boolean reenableButton)
    {
        final AdBackend backend = sBackends.get(moduleIdentifier);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        backend.stopRemoveAdButtonAnimation(reenableButton);
                    }
                });
        }
    }
}
