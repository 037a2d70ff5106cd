/*
 * Adapts the SponsorPay SDK to the framework's virtual currency backend contract;
 * VirtualCurrencyManager creates it reflectively and runs its calls on the UI thread. The
 * constructor only reads and checks configuration. init starts the SDK, and the credentials token
 * it returns is the one piece of state that gates everything else: listener registration, the
 * offer wall launch and cleanup in dispose. The offer wall is started for a result under a request
 * code from PluginRegistry, so its closing arrives in onActivityResult, which polls the currency
 * server and reports closure. Balance deltas come back through SponsorpayManager as listener
 * callbacks, and only positive, rounded amounts reach native code.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse;
import com.sponsorpay.publisher.currency.SPVirtualCurrencyConnector;

import java.util.HashMap;

/** SponsorPay implementation of the VirtualCurrencyBackend interface */
public class VirtualCurrencyBackendSponsorpay implements IActivityResultListener,
        SponsorpayCurrencyUpdateListener, VirtualCurrencyBackend {

    private static final String LOG_TAG = "VirtualCurrencyBackend-Sponsorpay";
    
    /**
     * Keys looked up in the backendData map given to the constructor; only the application
     * identifier and the security token are required.
     */
    private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "sponsorpay.debug.logs";
    private static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "sponsorpay.application.identifier";
    private static final String BACKEND_KEY_SECURITY_TOKEN = "sponsorpay.security.token";
    private static final String BACKEND_KEY_CURRENCY_NAME = "sponsorpay.currency.name";
    
    private final String mModuleIdentifier;
    private final boolean mEnableDebugLogs;
    private final String mApplicationIdentifier;
    private final String mApplicationSecret;
    private final String mCurrencyName;
    /**
     * Token returned by SponsorPay.start in init; it stays null before init and when start returns
     * nothing, which disables the offer wall and listener cleanup.
     */
    private String mCredentials;
    
    /**
     * Request code handed out by PluginRegistry in init, used both to launch the offer wall and to
     * recognise its result.
     */
    private int mCurrencyRequestCode;
    
    
    public VirtualCurrencyBackendSponsorpay(String moduleIdentifier, HashMap<String, String> backendData) {
        mModuleIdentifier = moduleIdentifier;
        
        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
        mApplicationIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, null);
        mApplicationSecret = FrameworkWrapper.getStringProperty(BACKEND_KEY_SECURITY_TOKEN, backendData, null);
        mCurrencyName = FrameworkWrapper.getStringProperty(BACKEND_KEY_CURRENCY_NAME, backendData, null);
        
        // Identifier and token are both mandatory, while the currency name may stay null. The
        // exception reaches VirtualCurrencyManager.createBackend wrapped in
        // InvocationTargetException, so create returns false and no backend is stored.
        if (mApplicationIdentifier == null || mApplicationSecret == null) {
            Log.i(LOG_TAG,  LOG_TAG + "(" + mModuleIdentifier + "): init()");
            Log.i(LOG_TAG,  "    ERROR initializing the plugin");
            if (mApplicationIdentifier == null) {
                Log.i(LOG_TAG,  "    Missing application identifier, use " + BACKEND_KEY_APPLICATION_IDENTIFIER + " to specifiy a correct identifier");
            }
            if (mApplicationSecret == null) {
                Log.i(LOG_TAG,  "    Missing security token, use " + BACKEND_KEY_SECURITY_TOKEN + " to specifiy a correct token");
            }
            throw new IllegalArgumentException("Failed to create " + LOG_TAG + " module: " + mModuleIdentifier); 
        }
    }

    @Override
    public void dispose() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG,  "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): dispose()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        // init makes its registrations only when credentials were obtained, so the same condition
        // decides whether there is anything to unregister.
        if (mCredentials != null) {
            SponsorpayManager.sharedInstance().unregisterCurrencyUpdateListener(this);
            PluginRegistry.unregisterActivityResultListener(mCurrencyRequestCode);
        }
    }

    @Override
    public String getCredentials() {
        if (mEnableDebugLogs) {
            if (!FrameworkWrapper.isRunningOnMainThread()) {
                Log.w(LOG_TAG,  "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): getCredentials()");
                Log.w(LOG_TAG,  "    WARNING: Method should be called on the main UI thread");
            }
        }
        // Null before init, or when SponsorPay.start returned no credentials.
        return mCredentials;
    }

    @Override
    public void init() {
        mCredentials = SponsorPay.start(mApplicationIdentifier, FrameworkWrapper.getUniqueInstallationID(), mApplicationSecret, FrameworkWrapper.getActivity());
            
        if (mCredentials != null) {
            // Registering only after a successful start ties the request code to this instance, so
            // the offer wall's result is delivered to onActivityResult.
            mCurrencyRequestCode = PluginRegistry.registerActivityResultListener(this);
            SponsorpayManager.sharedInstance().registerCurrencyUpdateListener(this);
            //hide default toast message, send feedback through callbacks
            SPVirtualCurrencyConnector.shouldShowToastNotification(false);
        }
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG,  "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): init()");
            Log.i(LOG_TAG,  "    Application ID: " + mApplicationIdentifier);
            Log.i(LOG_TAG,  "    Application Secret: <hidden>");
            Log.i(LOG_TAG,  "    Currency Name: " + mCurrencyName);
            Log.i(LOG_TAG,  "    Credentials: " + mCredentials);
            Log.i(LOG_TAG,  "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handle activity results for the offerwall
        if (requestCode == mCurrencyRequestCode) {
            if (mEnableDebugLogs) {
                Log.i(LOG_TAG,  "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + ") : onActivityResult()");
                Log.i(LOG_TAG,  "    Request Code: " + requestCode);
                Log.i(LOG_TAG,  "    Result Code: " + resultCode);
                Log.i(LOG_TAG,  "    Data: " + data);
                Log.i(LOG_TAG,  "    Thread: " + FrameworkWrapper.getThreadInfo());
            }
            // Results with any other request code are ignored. Polling before the closed callback
            // lets a reward earned in the wall arrive later as a delta; the closed callback fires
            // right away and does not wait for that reply.
            requestCurrencyUpdate();
            // notify user
            VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);  
        }
    }


    @Override
    public void onSPCurrencyDeltaReceived(
            SPCurrencyServerSuccessfulResponse response) {
        
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG,  "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): onSPCurrencyDeltaReceived()");
            Log.i(LOG_TAG,  "    Coins: " + response.getDeltaOfCoins());
            Log.i(LOG_TAG,  "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        // Math.round picks the nearest whole number, with halves rounding up: a delta of 2.5
        // becomes 3, while 0.4 becomes 0 and is dropped. Negative deltas are never reported.
        int amount = (int)Math.round(response.getDeltaOfCoins());
        if (amount > 0) {
            // valid reward, notify user
            VirtualCurrencyManager.fireOnCurrencyUpdate(mModuleIdentifier, amount);
        }
    }

    @Override
    public void onSPCurrencyServerError(
            SPCurrencyServerErrorResponse response) {

        // Server errors are only logged; native code gets no callback, so a failed poll produces
        // nothing on the native side.
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG,  "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): onSPCurrencyServerError()");
            Log.i(LOG_TAG,  "    Error: " + response.getErrorMessage());
            Log.i(LOG_TAG,  "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
    }

    @Override
    public void requestCurrencyUpdate() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG,  "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): requestCurrencyUpdate()");
            Log.i(LOG_TAG,  "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // The reply arrives asynchronously through onSPCurrencyDeltaReceived or
        // onSPCurrencyServerError.
        SponsorpayManager.sharedInstance().requestCurrencyUpdate();
    }

    @Override
    public void requestOffers() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG,  "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): requestOffers()");
            Log.i(LOG_TAG,  "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // Without credentials the closed callback fires at once, so the caller is not left waiting
        // for a wall that never opens.
        if (mCredentials == null) {
            // notify user
            VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
        } else {
            Activity activity = FrameworkWrapper.getActivity();
            Intent offerWallIntent = SponsorPayPublisher.getIntentForOfferWallActivity(mCredentials, activity, false, mCurrencyName, null);
            // Starting the activity for a result with mCurrencyRequestCode is what routes the
            // wall's closing to onActivityResult.
            activity.startActivityForResult(offerWallIntent, mCurrencyRequestCode);
        }
    }

}
