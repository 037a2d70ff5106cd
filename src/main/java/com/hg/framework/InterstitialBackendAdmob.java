/*
 * Bridges Google Mobile Ads interstitials into the framework's backend interface by extending
 * AdListener, so it receives load, open, close and leave callbacks from the InterstitialView it
 * creates. The constructor reads settings and a semicolon-separated list of test devices, and
 * throws when the application identifier is missing. requestInterstitial either reports an ad that
 * is already loaded or creates a new view and starts an asynchronous load. While a load is
 * running, mHasPendingRequest blocks further loads until onAdLoaded or onAdFailedToLoad clears it.
 * showInterstitial uses up the held view, so each loaded ad is shown at most once and a new
 * request is needed afterwards.
 */
package com.hg.framework;

import android.util.Log;

import com.google.ads.AdRequest;
import com.google.android.gms.ads.AdListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

// --------------------------------------------------

public class InterstitialBackendAdmob extends AdListener implements InterstitialBackend
{
    private static String   LOG_TAG                             = "InterstitialBackend-Admob";
    private final String    mModuleIdentifier;
    
    public static final String  BACKEND_KEY_APPLICATION_IDENTIFIER  = "admob.application.identifier";
    public static final String  BACKEND_KEY_USE_DFP                 = "admob.use.dfp";
    /**
     * The value is a semicolon-separated list of device ids, added alongside the emulator entry.
     */
    public static final String  BACKEND_KEY_TEST_DEVICES            = "admob.test.devices";
    public static final String  BACKEND_KEY_DEBUG_LOGS              = "admob.debug.logs";
    
    private final boolean   mEnableDebugLogs;
    private final boolean   mUseDfp;
    private final String    mApplicationIdentifier;
    /**
     * As a set, it drops duplicate device ids, including a repeat of the emulator entry.
     */
    private final Set<String>   mTestDevices;
    
    /**
     * Declared volatile so reads from other threads see the latest writes. An ad counts as ready
     * only when mHasAd, set in onAdLoaded, and mInterstitialView, set in requestInterstitial, are
     * both present.
     */
    private volatile boolean mHasAd;
    private volatile InterstitialView mInterstitialView;
    
    /**
     * True from the start of a load until onAdLoaded or onAdFailedToLoad resets it.
     */
    private boolean         mHasPendingRequest;
    
    // --------------------------------------------------
    
    public InterstitialBackendAdmob(final String moduleIdentifier, final HashMap<String, String> parameters)
    {
        mModuleIdentifier = moduleIdentifier;
        
        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_DEBUG_LOGS, parameters, false);
        
        mUseDfp = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_USE_DFP, parameters, false);
        mApplicationIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, parameters, null);
        
        // interpret additional Test Devices
        mTestDevices = new HashSet<String>();
        
        // default value for development
        mTestDevices.add(AdRequest.TEST_EMULATOR);
        
        final String testDevicesString = FrameworkWrapper.getStringProperty(BACKEND_KEY_TEST_DEVICES, parameters, null);
        // For example, "A1;B2" adds A1 and B2; when the property is absent, only the emulator
        // entry stays.
        final String[] testDevices = testDevicesString == null ? null : testDevicesString.split(";");
        if ( testDevices != null ) {
            for ( int i = 0; i < testDevices.length; ++i ) {
                mTestDevices.add(testDevices[i]);
            }
        }
        
        // setup default values
        mHasAd = false;
        // The module starts with no ad, no view and no pending load.
        mInterstitialView = null;
        mHasPendingRequest = false;
        
        if ( mApplicationIdentifier == null )
        {
            Log.e(LOG_TAG, "InterstitialBackend-Admob(" + mModuleIdentifier + "): ctor()");
            Log.e(LOG_TAG, "    ERROR creating the plugin");
            
            if ( mApplicationIdentifier == null ) {
                Log.e(LOG_TAG, "    Missing application identifier, use " + BACKEND_KEY_APPLICATION_IDENTIFIER + " to set a valid identifier");
            }
            
            // Throwing stops construction of a module without an identifier, so callers must
            // expect an IllegalArgumentException here.
            throw new IllegalArgumentException("Failed to create InterstitialBackend-Admob module: " + mModuleIdentifier);
        }
    }
    
    // --------------------------------------------------
    // Implementation of the InterstitialBackend methods
    
    @Override
    public void dispose()
    {
        // Only logs; the held view and its listener are left as they are.
        if ( mEnableDebugLogs ) {
            Log.i(LOG_TAG, "InterstitialBackendAdmob-Admob(" + mModuleIdentifier + "): dispose()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
    }
    
    // --------------------------------------------------
    
    @Override
    public void init()
    {
        if ( mEnableDebugLogs ) {
            Log.i(LOG_TAG, "InterstitialBackend-Admob(" + mModuleIdentifier + "): init()");
            Log.i(LOG_TAG, "    Application Identifier: " + mApplicationIdentifier);
            Log.i(LOG_TAG, "    DFP enabled: " + mUseDfp);
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
    }
    
    // --------------------------------------------------
    
    @Override
    public boolean isInterstitialReady()
    {
        if ( mEnableDebugLogs ) {
            Log.i(LOG_TAG, "InterstitialBackendAdmob-Admob(" + mModuleIdentifier + "): isInterstitialReady()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        // Does not call the view's own isReady, unlike showInterstitial, so this can return true
        // when show would still fall back to a dismissal.
        return mHasAd && mInterstitialView != null;
    }
    
    // --------------------------------------------------
    
    @Override
    public void onAdClosed()
    {
        if ( mEnableDebugLogs ) {
            Log.i(LOG_TAG, "InterstitialBackendAdmob-Admob(" + mModuleIdentifier + "): onAdClosed()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        // Reported after an ad shown through showInterstitial is closed, which lets the framework
        // continue.
        InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
    }
    
    // --------------------------------------------------
    
    @Override
    public void onAdFailedToLoad(final int errorCode)
    {
        if ( mEnableDebugLogs ) {
            Log.i(LOG_TAG, "InterstitialBackendAdmob-Admob(" + mModuleIdentifier + "): onAdFailedToLoad()");
            Log.i(LOG_TAG, "    Error Code: " + errorCode);
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        // Resets all request state so the next requestInterstitial starts a fresh load with a new
        // view.
        mHasAd = false;
        mInterstitialView = null;
        mHasPendingRequest = false;
        
        InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, 
                                                              InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
    }
    
    // --------------------------------------------------
    
    @Override
    public void onAdLeftApplication()
    {
        if ( mEnableDebugLogs ) {
            Log.i(LOG_TAG, "InterstitialBackendAdmob-Admob(" + mModuleIdentifier + "): onAdLeftApplication()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        // Forwarded when the user leaves the app from the ad.
        InterstitialManager.fireOnLeaveApplication(mModuleIdentifier);
    }
    
    // --------------------------------------------------
    
    @Override
    public void onAdLoaded()
    {
        if ( mEnableDebugLogs ) {
            Log.i(LOG_TAG, "InterstitialBackendAdmob-Admob(" + mModuleIdentifier + "): onAdLoaded()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        // Only the flag is set here; together with the stored view it makes isInterstitialReady
        // return true.
        mHasAd = true;
        // mInterstitialView has been assigned in function requestInterstitial
        mHasPendingRequest = false;
        
        InterstitialManager.fireOnInterstitialReceived(mModuleIdentifier);
    }
    
    // --------------------------------------------------
    
    @Override
    public void onAdOpened()
    {
        if ( mEnableDebugLogs ) {
            Log.i(LOG_TAG, "InterstitialBackendAdmob-Admob(" + mModuleIdentifier + "): onAdOpened()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        // Presentation is reported from this SDK callback, not from showInterstitial.
        InterstitialManager.fireOnPresentInterstitial(mModuleIdentifier);
    }
    
    // --------------------------------------------------
    
    @Override
    public void requestInterstitial()
    {
        if ( mEnableDebugLogs ) {
            Log.i(LOG_TAG, "InterstitialBackendAdmob-Admob(" + mModuleIdentifier + "): requestInterstitial()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        // If we fire two requests in parallel we cannot determine easily which view 
        // succeeds and which view fails. That's why we ignore requests while a request is pending.
        if ( mHasPendingRequest == false )
        {
            // An ad loaded earlier but not yet shown is reported again instead of being loaded a
            // second time.
            if ( mHasAd && mInterstitialView != null ) {
                // we already have an ad, report it as received
                InterstitialManager.fireOnInterstitialReceived(mModuleIdentifier);
            } else {
                // in any case reset mHasAd
                mHasAd = false;
                
                // we need a request
                mHasPendingRequest = true;
                // Each load gets a new view; any previous view is dropped without being shown.
                mInterstitialView = new InterstitialView(mUseDfp, mApplicationIdentifier, mTestDevices);
                // make sure that we get notified
                mInterstitialView.setAdListener(this);
                // request interstitial asynchronously
                mInterstitialView.loadRequest();
            }
        }
    }
    
    // --------------------------------------------------
    
    @Override
    public void showInterstitial()
    {
        if ( mEnableDebugLogs ) {
            Log.i(LOG_TAG, "InterstitialBackendAdmob-Admob(" + mModuleIdentifier + "): showInterstitial()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        if ( mHasAd && mInterstitialView != null && mInterstitialView.isReady() ) 
        {
            // After show(), the view and the flag are cleared so the same ad cannot be shown twice
            // and isInterstitialReady becomes false; the dismissal arrives later through
            // onAdClosed.
            mInterstitialView.show();
            
            mInterstitialView = null;
            mHasAd = false;
        } else {
            // When no ready ad is held, the dismissal is reported immediately and no load is
            // started.
            InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
        }
    }
}

// --------------------------------------------------------------------------------------------------------------------
