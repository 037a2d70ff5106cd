package com.hg.framework;

import android.app.Activity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/** Manager class for handling virtual currency backends. */
class VirtualCurrencyManager {

    /** Map holding all the active backend instances */
    private static HashMap<String, VirtualCurrencyBackend> sBackends = new HashMap<String, VirtualCurrencyBackend>();
    
    /** The callback object that receives the callbacks */
    private static int sCallbackObject = 0;

    /** Configures the virtual currency functionality.
     * The callbackObject will receive callbacks from all virtual currency events.
     * @param callbackObject The native C object that will receive the callbacks
     */
    public static void configure(final int callbackObject) {
        //store callback object
        sCallbackObject = callbackObject;
    }
    
    
    /** Creates a virtual currency backend
     * @param identifier The unique identifier for this backend
     * @param backendKey The class name of the backend plugin that should be created
     * @param backendData The parameters for the backend
     */
    public static boolean create(final String identifier, final String backendKey, final HashMap<String, String> backendData) {
        // Stays false when the backend cannot be built, including when its constructor rejects
        // backendData.
        boolean result = false;
        
        //get backend
        final VirtualCurrencyBackend backend = createBackend(identifier, backendKey, backendData);
        // Reusing an identifier replaces the stored backend. The previous instance is disposed.
        if (backend != null) {
            //store backend
            dispose(identifier);
            sBackends.put(identifier, backend);
            result = true;
        }
        return result;
    }


    private static VirtualCurrencyBackend createBackend(String identifier, String backendKey, HashMap<String, String> backendData) {
        VirtualCurrencyBackend backend = null;
        try {
            // backendKey must be a fully qualified class name. That class needs a public (String,
            // HashMap) constructor.
            Class<?> backendClass = Class.forName(backendKey);
            @SuppressWarnings({ "unchecked", "rawtypes" })
            Constructor<VirtualCurrencyBackend> constructor = (Constructor<VirtualCurrencyBackend>) backendClass.getConstructor(new Class[] {String.class, HashMap.class});
            // Exceptions thrown by the backend constructor arrive wrapped in
            // InvocationTargetException and are caught below.
            backend = constructor.newInstance(identifier, backendData);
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
        return backend;
    }

    /** Disposes an existing virtual currency backend
     * @param identifier The unique identifier for the backend to remove
     */
    public static void dispose(final String identifier) {
        //get the backend
        final VirtualCurrencyBackend backend = sBackends.remove(identifier);
        if (backend != null) {
            //dispose the backend on the main thread
            final Activity activity = FrameworkWrapper.getActivity();
            // Disposal is queued on the UI thread, so this returns before the backend has actually
            // been disposed.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.dispose();
                }
                
            });
        }
    }
    
    
    /** Fire the currency update callback.
     * @param identifier The backend identifier
     * @param amount The currency amount
     */
    public static void fireOnCurrencyUpdate(final String identifier, final int amount) {
        // The amount goes to native code as a decimal string, e.g. 25 becomes "25".
        String[] args = new String[] {String.valueOf(amount)};
        // The enum ordinal serves as the native method ID, so native code must use the same
        // numbering.
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_CURRENCY_UPDATE.ordinal(), identifier, args);
    }
    
    
    /** Fire the offerwall closed callback. 
     * @param identifier The backend identifier
     */
    public static void fireOnOfferwallClosed(final String identifier) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_OFFERWALL_CLOSED.ordinal(), identifier);
    }
    
    
    /** Initializes the backend on the main thread. */
    public static void init(final String identifier) {
        //get the backend
        final VirtualCurrencyBackend backend = sBackends.get(identifier);
        //init the backend on the main thread
        final Activity activity = FrameworkWrapper.getActivity();
        // An identifier that was never created, or whose creation failed, is ignored.
        if (backend != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.init();
                }
                
            });
        }
    }
    
    
    /** Requests the current virtual currency amount
     * @param identifier The backend identifier
     */
    public static void requestCurrencyUpdate(final String identifier) {
        //get the backend
        final VirtualCurrencyBackend backend = sBackends.get(identifier);
        if (backend != null) {
            //request update on the main thread
            final Activity activity = FrameworkWrapper.getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.requestCurrencyUpdate();
                }
            });
        }
    }
    
    
    /** Requests an offerwall
     * @param identifier The backend identifier
     */
    public static void requestOffers(final String identifier) {
        //get the backend
        final VirtualCurrencyBackend backend = sBackends.get(identifier);
        if (backend != null) {
            //request offers on the main thread
            final Activity activity = FrameworkWrapper.getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.requestOffers();
                }
            });
        }
    }

    /** Native callback methods, identified by their ordinal */
    public enum CallbackMethods {
        /**
         * Declaration order fixes the ordinals sent to native code: 0 for offerwall closed and 1
         * for currency update. Reordering or inserting constants changes these IDs.
         */
        CALLBACK_OFFERWALL_CLOSED,
        CALLBACK_CURRENCY_UPDATE
    }
    
}
