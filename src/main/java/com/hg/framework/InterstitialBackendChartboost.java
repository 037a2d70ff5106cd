/*
 * Adapts the Chartboost SDK to the framework's interstitial backend contract for one module
 * identifier, turning SDK delegate callbacks into InterstitialManager events and forwarding
 * Activity lifecycle events to the SDK. The constructor reads the credentials and debug flag from
 * the module configuration and throws if either credential is absent. init must run before any
 * request: it starts the SDK, installs this object as delegate and registers it as a lifecycle
 * listener, which dispose undoes. requestInterstitial sets a pending flag and asks the SDK to
 * cache the "Game Screen" location; the cache or failure callback clears the flag and reports the
 * outcome. showInterstitial consumes the ready flag, so each shown ad needs a fresh request.
 */
package com.hg.framework;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashMap;

public class InterstitialBackendChartboost extends ChartboostDelegate implements IActivityLifecycleListener, InterstitialBackend {

    // Backend keys
    private static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "chartboost.application.identifier";
    private static final String BACKEND_KEY_APPLICATION_SIGNATURE = "chartboost.application.signature";
    private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "chartboost.debug.logs";

    private static final String LOG_TAG = "IntersititialBackend-Chartboost";

    private final String mModuleIdentifier;
    private final String mApplicationIdentifier;
    private final String mApplicationSignature;
    private final boolean mEnableDebugLogs;

    /**
     * Set when the SDK reports a cached ad and cleared on load failure, on a new cache request and
     * after showing; volatile so a write from a callback thread is seen by readers on another
     * thread.
     */
    private volatile boolean mHasInterstitialReady;
    /**
     * True only between cacheInterstitial and the next cache or failure callback; only then do
     * those callbacks notify the manager, so a cache that completes without a request just marks
     * readiness.
     */
    private boolean mHasPendingRequest;

    public InterstitialBackendChartboost(String moduleIdentifier, HashMap<String, String> moduleConfiguration) {
        mModuleIdentifier = moduleIdentifier;

        // Debug logging is off unless the key is present and true; both credentials default to
        // null so the check below can detect their absence.
        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, moduleConfiguration, false);
        mApplicationIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, moduleConfiguration, null);
        mApplicationSignature = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_SIGNATURE, moduleConfiguration, null);

        // Construction fails fast with every missing key logged, so a misconfigured module never
        // reaches init.
        if (mApplicationIdentifier == null || mApplicationSignature == null) {
            Log.e(LOG_TAG, "InterstitialBackend-Chartboost(" + mModuleIdentifier + "): ctor()");
            Log.e(LOG_TAG, "    ERROR creating the plugin");

            if (mApplicationIdentifier == null) {
                Log.e(LOG_TAG, "    Missing application identifier, use " + BACKEND_KEY_APPLICATION_IDENTIFIER + " to set a valid identifier");
            }

            if (mApplicationSignature == null) {
                Log.e(LOG_TAG, "    Missing application signature, use " + BACKEND_KEY_APPLICATION_SIGNATURE + " to set a valid signature");
            }

            throw new IllegalArgumentException("Failed to create InterstitialBackend-Chartboost module: " + mModuleIdentifier);
        }
    }

    @Override
    public void didCacheInterstitial(String location) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Chartboost: didCacheInterstitial(" + mModuleIdentifier + ")");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        // Readiness is recorded before the pending check so that a later requestInterstitial can
        // answer at once from the stored state.
        mHasInterstitialReady = true;

        if (mHasPendingRequest) {
            mHasPendingRequest = false;

            InterstitialManager.fireOnInterstitialReceived(mModuleIdentifier);
        }
    }

    @Override
    public void didClickInterstitial(String location) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Chartboost: didClickInterstitial(" + mModuleIdentifier + ")");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        // A click is reported as the user leaving the application.
        InterstitialManager.fireOnLeaveApplication(mModuleIdentifier);
    }

    @Override
    public void didDismissInterstitial(String location) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Chartboost: didDismissInterstitial(" + mModuleIdentifier + ")");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
    }

    @Override
    public void didDisplayInterstitial(String location) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Chartboost: didDisplayInterstitial(" + mModuleIdentifier + ")");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        InterstitialManager.fireOnPresentInterstitial(mModuleIdentifier);
    }

    @Override
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Chartboost: didFailToLoadInterstitial(" + mModuleIdentifier + ")");
            Log.i(LOG_TAG, "    Error: " + error.name());
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        // Clearing readiness makes isInterstitialReady and showInterstitial treat the location as
        // empty after any failed load.
        mHasInterstitialReady = false;

        if (mHasPendingRequest) {
            mHasPendingRequest = false;

            // Every SDK impression error is mapped to the single no-fill error, whatever its kind.
            InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
        }
    }

    @Override
    public void dispose() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Chartboost: dispose()");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        // Unregistering first stops further lifecycle events from being forwarded to the SDK after
        // it has been destroyed.
        PluginRegistry.unregisterActivityLifecycleListener(this);

        Chartboost.onDestroy(FrameworkWrapper.getActivity());
    }

    @Override
    public void init() {

        Activity activity = FrameworkWrapper.getActivity();

        Chartboost.startWithAppId(activity, mApplicationIdentifier, mApplicationSignature);
        // Auto caching is turned off so ads are cached only through requestInterstitial, which
        // keeps the pending flag in step with the cache callbacks.
        Chartboost.setImpressionsUseActivities(true);
        Chartboost.setAutoCacheAds(false);
        // The delegate must be installed before any caching so that every cache and failure
        // callback reaches this object.
        Chartboost.setDelegate(this);

        // The SDK is taken through onCreate and onStart for the current activity here; from then
        // on the lifecycle listener registered below forwards the later events.
        Chartboost.onCreate(activity);

        if (mEnableDebugLogs) {
            Chartboost.setLoggingLevel(CBLogging.Level.INTEGRATION);
        }

        Chartboost.onStart(activity);

        PluginRegistry.registerActivityLifecycleListener(this);

        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Chartboost: init(" + mModuleIdentifier + ")");
            Log.i(LOG_TAG, "    Identifier: " + mApplicationIdentifier);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
    }

    @Override
    public boolean isInterstitialReady() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Chartboost: isInterstitialReady(" + mModuleIdentifier + ")");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        // Reports the local flag only; unlike request and show it does not also ask the SDK
        // whether the location still holds an ad.
        return mHasInterstitialReady;
    }

    /**
     * Chartboost.onCreate is called once from init instead of here.
     */
    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        // The same SDK teardown is also done by dispose.
        Chartboost.onDestroy(FrameworkWrapper.getActivity());
    }

    @Override
    public void onPause() {
        Chartboost.onPause(FrameworkWrapper.getActivity());
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
        Chartboost.onResume(FrameworkWrapper.getActivity());
    }

    @Override
    public void onStart() {
        Chartboost.onStart(FrameworkWrapper.getActivity());
    }

    @Override
    public void onStop() {
        Chartboost.onStop(FrameworkWrapper.getActivity());
    }

    @Override
    public void requestInterstitial() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Chartboost: requestInterstitial(" + mModuleIdentifier + ")");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        // Requests arriving while one is pending are ignored until the backend calls back
        if (!mHasPendingRequest) {

            // Both the local flag and the SDK must agree; with the flag true but no ad held for
            // "Game Screen", the else branch re-caches instead of reporting a stale ad.
            if (mHasInterstitialReady && Chartboost.hasInterstitial("Game Screen")) {
                InterstitialManager.fireOnInterstitialReceived(mModuleIdentifier);
            } else {
                // Reset so isInterstitialReady reports false until the cache callback arrives.
                mHasInterstitialReady = false;

                mHasPendingRequest = true;
                Chartboost.cacheInterstitial("Game Screen");
            }
        }
    }

    @Override
    public void showInterstitial() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Chartboost: showInterstitial(" + mModuleIdentifier + ")");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        // With nothing to show, a dismissal is fired immediately so the caller's flow continues as
        // if an ad had been closed.
        if (!mHasInterstitialReady || !Chartboost.hasInterstitial("Game Screen")) {
            InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
        } else {
            Chartboost.showInterstitial("Game Screen");
            // Cleared after showing so the next show needs a new request and cache callback.
            mHasInterstitialReady = false;
        }
    }

}
