/*
 * Adapts the Supersonic offer wall SDK to the framework's virtual currency backend contract. The
 * constructor checks configuration. init obtains a shared publisher from SupersonicManager and
 * registers this object for activity lifecycle and currency events, and dispose undoes that only
 * when a publisher exists. Showing the wall sets a visibility flag, which either the SDK's close
 * callback or the next activity resume clears; that step reports closure and polls for currency.
 * Rewards reach native code only through onReceivedCurrency after such a poll, while the SDK's own
 * credit callbacks are just logged. In test mode a fixed user identifier and demo campaigns are
 * used.
 */
package com.hg.framework;

import android.util.Log;

import com.supersonicads.sdk.SSAPublisher;
import com.supersonicads.sdk.listeners.OnOfferWallListener;

import java.util.HashMap;
import java.util.Map;

/** SuperSonic implementation of the VirtualCurrencyBackend interface */
public class VirtualCurrencyBackendSupersonic implements IActivityLifecycleListener, SupersonicCurrencyUpdateListener, VirtualCurrencyBackend, OnOfferWallListener {

    private static final String LOG_TAG = "VirtualCurrencyBackend-Supersonic";
    
    /**
     * Keys read from the backendData map; the two debug keys are public, the other two private.
     */
    public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "supersonic.debug.logs";
    public static final String BACKEND_KEY_ENABLE_TESTMODE = "supersonic.debug.testmode";
    private static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "supersonic.application.identifier";
    private static final String BACKEND_KEY_APPLICATION_NAME = "supersonic.application.name";
    
    private final String mModuleIdentifier;
    private final boolean mEnableDebugLogs;
    private final String mApplicationIdentifier;
    private final String mApplicationName;
    private final boolean mEnableTestMode;
    /**
     * Set when requestOffers shows the wall, and cleared by onOWAdClosed or onResume, whichever
     * runs first after that.
     */
    private boolean mOfferWallIsVisible;
    
    /**
     * Set once init has registered with SupersonicManager; it gates polling in
     * requestCurrencyUpdate.
     */
    private boolean mHasValidData;
    
    /**
     * Publisher from SupersonicManager, null before init and after a failed init. While it is
     * null, requestOffers reports closure immediately and lifecycle forwarding is skipped.
     */
    private SSAPublisher mAdsAgent;

    
    public VirtualCurrencyBackendSupersonic(String moduleIdentifier, HashMap<String, String> backendData) {
        mModuleIdentifier = moduleIdentifier;
        
        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
        mApplicationIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, null);
        mApplicationName = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_NAME, backendData, null);
        // Test mode must be read before the check below, because getUserIdentifier depends on it.
        mEnableTestMode = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_TESTMODE, backendData, false);
        
        // The module is rejected only when the application identifier, the application name and
        // the user identifier are all missing, so any one of them lets construction succeed. The
        // thrown exception makes VirtualCurrencyManager.create return false.
        if (mApplicationIdentifier == null && mApplicationName == null && getUserIdentifier().length() == 0) {
            Log.e(LOG_TAG,  LOG_TAG + "(" + mModuleIdentifier + "): init()");
            Log.e(LOG_TAG,  "    ERROR initializing the plugin");
            if (mApplicationIdentifier == null) {
                Log.e(LOG_TAG,  "    Missing application identifier, use " + BACKEND_KEY_APPLICATION_IDENTIFIER + " to specifiy a correct identifier");
            }
            if (mApplicationName == null) {
                Log.e(LOG_TAG,  "    Missing application name, use " + BACKEND_KEY_APPLICATION_NAME + " to specifiy a correct identifier");
            }
            if (getUserIdentifier().length() == 0) {
                Log.e(LOG_TAG,  "    Missing user identifier, there was an error creating or retrieving the user identifier");
            }
            throw new IllegalArgumentException("Failed to create " + LOG_TAG + " module: " + mModuleIdentifier); 
        }
    }

    @Override
    public void dispose() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG,  "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): dispose()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        // A publisher exists only after init got past its first step, so this condition matches
        // the registrations made there.
        if (mAdsAgent != null) {
            SupersonicManager.sharedInstance().releasePublisher();
            PluginRegistry.unregisterActivityLifecycleListener(this);
            // A disposed backend is no longer polled, so it claims no coins for a module that is gone.
            SupersonicManager.sharedInstance().unregisterCurrencyUpdateListener(this);
        }
    }

    @Override
    public String getApplicationName() {
        if (mEnableDebugLogs) {
            if (!FrameworkWrapper.isRunningOnMainThread()) {
                Log.w(LOG_TAG,  "VirtualCurrencyBackendSuperSonic(" + mModuleIdentifier + "): getApplicationName()");
                Log.w(LOG_TAG,  "    WARNING: Method should be called on the main UI thread");
            }
        }
        // May be null when the name key was not configured.
        return mApplicationName;
    }

    /**
     * Outside test mode this returns the installation identifier. The constructor also calls it
     * before init, so it must work without a publisher.
     */
    @Override
    public String getUserIdentifier() {
        if (mEnableDebugLogs) {
            if (!FrameworkWrapper.isRunningOnMainThread()) {
                Log.w(LOG_TAG,  "VirtualCurrencyBackendSuperSonic(" + mModuleIdentifier + "): getUserIdentifier()");
                Log.w(LOG_TAG,  "    WARNING: Method should be called on the main UI thread");
            }
        }
        // if test mode is enabled use a default user identifier
        return mEnableTestMode ? "HandyGames" : FrameworkWrapper.getUniqueInstallationID();
    }

    @Override
    public void init() {
        // Reset on each init, so a flag left from an earlier session does not trigger a closed
        // callback on the next resume.
        mOfferWallIsVisible = false;
        
        try {
            // Any exception from creating the publisher or registering the listeners lands in the
            // catch, which leaves mAdsAgent null and does not change mHasValidData.
            mAdsAgent = SupersonicManager.sharedInstance().createPublisher();
            PluginRegistry.registerActivityLifecycleListener(this);
            SupersonicManager.sharedInstance().registerCurrencyUpdateListener(this);
            // From here on requestCurrencyUpdate polls the reward server.
            mHasValidData = true;
            if (mEnableDebugLogs) {
                // SDK debug logging follows the same configuration key as this class's own
                // logging.
                SupersonicManager.sharedInstance().enableDebugLogs();
            }
        } catch (Exception e) {
            mAdsAgent = null;
        }
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG,  "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): init()");
            Log.i(LOG_TAG,  "    Application ID: " + mApplicationIdentifier);
            Log.i(LOG_TAG,  "    Application Name: " + mApplicationName);
            Log.i(LOG_TAG,  "    User ID: " + getUserIdentifier());
            Log.i(LOG_TAG,  "    TestMode: "+ mEnableTestMode);
            Log.i(LOG_TAG,  "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
    }

    @Override
    public void onCreate() {
        // nothing to do
    }

    @Override
    public void onDestroy() {
        // nothing to do
    }

    @Override
    public void onGetOWCreditsFailed(String message) {

        // Failures to fetch credits are only logged; native code gets no callback.
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG,  "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onGetOWCreditsFailed()");
            Log.i(LOG_TAG,  "    Message: " + message);
            Log.i(LOG_TAG,  "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
    }

    @Override
    public void onOWAdClosed() {

        if (mEnableDebugLogs) {
            Log.i(LOG_TAG,  "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOWAdClosed()");
        }
        // Closing clears the flag, as the resume does, so each shown wall reports closure once.
        if (mOfferWallIsVisible) {
            mOfferWallIsVisible = false;
            // notify user
            VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
            // Polling after closure fetches anything earned in the wall; the result arrives later
            // in onReceivedCurrency.
            SupersonicManager.sharedInstance().requestCurrencyUpdate();
        }
    }

    @Override
    public boolean onOWAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {

        if (mEnableDebugLogs) {
            Log.i(LOG_TAG,  "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOWAdCredited()");
            Log.i(LOG_TAG,  "    Credits: " + credits);
            Log.i(LOG_TAG,  "    TotalCredits: " + totalCredits);
            Log.i(LOG_TAG,  "    TotalCreditsFlag: " + totalCreditsFlag);
            Log.i(LOG_TAG,  "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // Credits reported here are only logged; the amount reaches native code through the
        // currency poll and onReceivedCurrency instead.
        return false;
    }

    @Override
    public void onOWGeneric(String arg0, String arg1) {
 
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG,  "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOWGeneric()");
            Log.i(LOG_TAG,  "    Arg0: " + arg0);
            Log.i(LOG_TAG,  "    Arg1: " + arg1);
            Log.i(LOG_TAG,  "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
    }

    @Override
    public void onOWShowFail(String description) {

        // A failed show is only logged and mOfferWallIsVisible stays set, so closure is reported
        // on the next resume.
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG,  "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOWShowFail()");
            Log.i(LOG_TAG,  "    Description: " + description);
            Log.i(LOG_TAG,  "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
    }

    @Override
    public void onOWShowSuccess() {

        if (mEnableDebugLogs) {
            Log.i(LOG_TAG,  "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOWShowSuccess()");
            Log.i(LOG_TAG,  "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
    }

    @Override
    public void onPause() {
        if (mAdsAgent != null) {
            // Lifecycle events are forwarded to the SDK with the current activity, and skipped
            // when init produced no publisher.
            mAdsAgent.onPause(FrameworkWrapper.getActivity());
        }
    }

    @Override
    public void onReceivedCurrency(int amount) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG,  "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onReceivedCurrency()");
            Log.i(LOG_TAG,  "    Amount: " + amount);
            Log.i(LOG_TAG,  "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // Zero or negative amounts are dropped; a poll that returns 5 fires a currency update that
        // passes "5" to native code.
        if (amount > 0) {
            // valid reward, notify user
            VirtualCurrencyManager.fireOnCurrencyUpdate(mModuleIdentifier, amount);
        }
    }

    @Override
    public void onRestart() {
        // nothing to do
    }

    @Override
    public void onResume() {
        if (mAdsAgent != null) {
            // Forwarding the resume to the SDK comes before the visibility check, so the SDK sees
            // the resume whether or not a wall was showing.
            mAdsAgent.onResume(FrameworkWrapper.getActivity());
        }
        // The first resume after showing the wall counts as the wall closing, unless the SDK
        // reported the close first. The flag is cleared first, so each shown wall reports closure
        // only once.
        if (mOfferWallIsVisible) {
            // synchronize coins
            mOfferWallIsVisible = false;
            // notify user
            VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
            SupersonicManager.sharedInstance().requestCurrencyUpdate();
        }
    }

    @Override
    public void onStart() {
        // nothing to do
    }

    @Override
    public void onStop() {
        // nothing to do
    }

    @Override
    public void requestCurrencyUpdate() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG,  "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): requestCurrencyUpdate()");
            Log.i(LOG_TAG,  "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // Before init, or after an init that failed, polling is skipped and no callback follows.
        if (mHasValidData) {
        	SupersonicManager.sharedInstance().requestCurrencyUpdate();
        }
    }

    @Override
    public void requestOffers() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG,  "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): requestOffers()");
            Log.i(LOG_TAG,  "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        if (mAdsAgent == null) {
            // notify user
            VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
        } else {
            // parameters for the offerwall
            Map<String, String> parameters = null;
            // Test mode passes demoCampaigns with value 1 to the SDK; otherwise the parameters
            // stay null.
            if (mEnableTestMode) {
                parameters = new HashMap<String, String>();
                parameters.put("demoCampaigns", "1");
            }
            // show the offerwall
            mOfferWallIsVisible = true;
            // The flag is set before the wall is shown, so whichever close callback or resume
            // follows will report closure. The user identifier passed here is the same one the
            // constructor checked.
            mAdsAgent.showOfferWall(mApplicationIdentifier, getUserIdentifier(), parameters, this);
        }
    }

}
