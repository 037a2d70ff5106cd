/*
 * Adapts the AdColony SDK to the framework's interstitial backend, serving either plain video ads
 * or rewarded (V4VC) ads depending on configuration. The constructor reads settings from the
 * parameter map and adds the zone id to a static list that all instances share. The first init
 * that has both an app id and a zone id configures the SDK once with every zone collected so far.
 * That init then registers the instance for availability, reward and lifecycle callbacks.
 * Availability callbacks set mAdsAvailable, which requestInterstitial checks before it builds a
 * new ad object and reports it as received; showInterstitial plays the ad only when it is ready
 * and has views left. Finish and reward callbacks clear the ad and report a dismissal or the
 * reward amount, and dispose removes the registrations.
 */
package com.hg.framework;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// --------------------------------------------------

public class InterstitialBackendAdColony implements IActivityLifecycleListener,
                                                    InterstitialBackend, AdColonyAdAvailabilityListener,
                                                    AdColonyAdListener, AdColonyV4VCListener
{
    private static final String LOG_TAG                 = "InterstitialBackend-AdColony";
    
    /**
     * Store name used in generated client options when adcolony.store is missing or empty.
     */
    private static final String DEFAULT_STORENAME       = "google";
    
    // front end keys
    public static final String  BACKEND_KEY_ENABLE_DEBUG_LOGS  = "adcolony.debug.logs";
    
    // AdColony specific keys
    public static final String  BACKEND_KEY_APPLICATION_IDENTIFIER = "adcolony.application.identifier";
    public static final String  BACKEND_KEY_ZONE_IDENTIFIER        = "adcolony.zone.identifier";
    /**
     * A client options string given here is used as is; when it is empty, init builds one from the
     * app version and the store name.
     */
    public static final String  BACKEND_KEY_CLIENT_OPTIONS         = "adcolony.client.options";
    public static final String  BACKEND_KEY_STORE_NAME             = "adcolony.store";
    // if true we use RewardedAds
    public static final String  BACKEND_KEY_USE_REWARDED_INTERSTITIAL  = "adcolony.use.rewarded.interstitial";
    // if true we show a confirmation dialog with the reward
    public static final String  BACKEND_KEY_REWARD_SHOW_CONFIRM_DIALOG = "adcolony.reward.show.confirm.dialog";
    // if true we show a results dialog with the reward
    public static final String  BACKEND_KEY_REWARD_SHOW_RESULTS_DIALOG = "adcolony.reward.show.results.dialog";
    
    /**
     * Set to true by init only when both the app id and the zone id are non-null; it gates
     * readiness, requesting and showing.
     */
    private boolean                 mHasValidData;
    /**
     * Starts false and changes only through availability callbacks for this zone, so
     * requestInterstitial fails until AdColony reports the zone available.
     */
    private boolean                 mAdsAvailable;

    private final boolean           mEnableDebugLogs;
    private final String            mModuleIdentifier;
    
    /**
     * Holds an AdColonyV4VCAd when mUseRewarded is true and an AdColonyVideoAd otherwise; the
     * casts in isAdReady and showInterstitial depend on this pairing. It is null before the first
     * request and after dispose, a finished attempt or a reward.
     */
    private AdColonyAd              mInterstitial_ad;
    
    private String                  mApp_id;
    private String                  mZone_id;
    private String                  mClient_options;
    private String                  mStoreName;
    private boolean                 mUseRewarded;
    private boolean                 mShowConfirmDialog;
    private boolean                 mShowResultsDialog;
    
    
    /**
     * Shared by every instance: each constructor adds its zone id once, and the first successful
     * init passes the whole list to AdColony.configure.
     */
    private static List<String>     zoneIdsToConfigure = null;
    /**
     * Limits AdColony.configure to a single call across all instances in the process.
     */
    private static boolean          isAdColonyConfigured = false;
    
    // --------------------------------------------------
    
    public InterstitialBackendAdColony(final String moduleIdentifier, final HashMap<String, String> params)
    {
        mModuleIdentifier = moduleIdentifier;
        
        // Each setting falls back to the given default when it is absent from params; a null app
        // id or zone id later makes init mark the instance invalid.
        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, params, false);
        mApp_id = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, params, null);
        mZone_id = FrameworkWrapper.getStringProperty(BACKEND_KEY_ZONE_IDENTIFIER, params, null);
        mClient_options = FrameworkWrapper.getStringProperty(BACKEND_KEY_CLIENT_OPTIONS, params, null);
        mStoreName = FrameworkWrapper.getStringProperty(BACKEND_KEY_STORE_NAME, params, null);
        mUseRewarded = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_USE_REWARDED_INTERSTITIAL, params, false);
        mShowConfirmDialog = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_REWARD_SHOW_CONFIRM_DIALOG, params, false);
        mShowResultsDialog = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_REWARD_SHOW_RESULTS_DIALOG, params, false);
        
        // AdColony must be configured before any ad-requests are done.
        // Since we don't know all zone IDs at the moment we collect them in a list and
        // configure them when init is called for the first time.
        if ( zoneIdsToConfigure == null ) {
            zoneIdsToConfigure = new ArrayList<String>();
        }
        // The contains check keeps one entry per zone, so two modules that both use zone Z add it
        // only once.
        if ( !zoneIdsToConfigure.contains(mZone_id) ) {
            zoneIdsToConfigure.add(mZone_id);
        }
    }
    
    // --------------------------------------------------
    
    /**
     * Create client options for AdColony.configure. Format is
     * "version:1.0,store:google"
     * 
     * @return The client options
     */
    private String createClientOptions()
    {
        // Called only from init, and only when no client options were configured.
        final Context context = FrameworkWrapper.getActivity();
        
        // setup the default store name
        if ( TextUtils.isEmpty(mStoreName) ) {
            // Writing the default back into mStoreName means later logs show the store that was
            // actually used.
            mStoreName = DEFAULT_STORENAME;
        }
        
        // get the app version
        String versionName = "1.0";
        try {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // If the package lookup throws, the default "1.0" stays in place.
            versionName = pInfo.versionName;
        }
        catch (final PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Error retrieving the versionName", e);
        }
        
        // generate client options
        return String.format("version:%s,store:%s", versionName, mStoreName);
    }
    
    // --------------------------------------------------
    
    /**
     * Convenience function to check interstitial availability
     * 
     * @return true if ad is ready for display
     */
    private boolean isAdReady()
    {
        // Each branch casts to the type that requestInterstitial created for the same mUseRewarded
        // value, and both branches require at least one available view.
        if ( mUseRewarded ) {
            return mHasValidData          && 
                   mInterstitial_ad != null &&
                   ((AdColonyV4VCAd)mInterstitial_ad).isReady() &&
                   mInterstitial_ad.getAvailableViews() > 0;
        } else {
            return mHasValidData          && 
                   mInterstitial_ad != null &&
                   ((AdColonyVideoAd)mInterstitial_ad).isReady() &&
                   mInterstitial_ad.getAvailableViews() > 0;
        }
    }
    
    // --------------------------------------------------
    
    /**
     * Log the info of this ad
     */
    private void printAdInfo()
    {
        // Reads the field once so the null check and the getters work on the same object.
        final AdColonyAd ad = mInterstitial_ad;
        
        Log.i(LOG_TAG, "Ad Info");
        if ( ad == null ) {
            Log.i(LOG_TAG, "\tAd is null");
        } else {
            Log.i(LOG_TAG, "\tAd Shown:       " + ad.shown());
            Log.i(LOG_TAG, "\tAd Skipped:     " + ad.skipped());
            Log.i(LOG_TAG, "\tAd Canceled:    " + ad.canceled());
            Log.i(LOG_TAG, "\tAvailable Views:" + ad.getAvailableViews());
        }
    }
    
    /**
     * Log the info of this instance
     */
    private void printAppInfo()
    {
        Log.i(LOG_TAG, "App Info");
        Log.i(LOG_TAG, "\tApp Id:              " + mApp_id);
        Log.i(LOG_TAG, "\tZone Id:             " + mZone_id);
        Log.i(LOG_TAG, "\tClient Options:      " + mClient_options);
        // Logs the name and id of the calling thread, which helps show which thread the callbacks
        // arrive on.
        Log.i(LOG_TAG, "\tThread:              " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        Log.i(LOG_TAG, "\tmAdsAvailable:       " + mAdsAvailable);
        Log.i(LOG_TAG, "\tmHasValidData:       " + mHasValidData);
        Log.i(LOG_TAG, "\tmUseRewarded:        " + mUseRewarded);
        Log.i(LOG_TAG, "\tmShowConfirmDialog:  " + mShowConfirmDialog);
        Log.i(LOG_TAG, "\tmShowResultsDialog:  " + mShowResultsDialog);
    }
    
    // --------------------------------------------------
    // Implementation of the InterstitialBackend methods
    
    public void dispose()
    {
        if ( mEnableDebugLogs ) {
            Log.i(LOG_TAG, " ");
            Log.i(LOG_TAG, "InterstitialBackendAdColony: dispose()");
            printAppInfo();
        }
        
        // Drops the current ad and stops availability, reward and lifecycle callbacks for this instance.
        mInterstitial_ad = null;
        
        AdColony.removeAdAvailabilityListener(this);
        
        AdColony.removeV4VCListener(this);
        
        PluginRegistry.unregisterActivityLifecycleListener(this);
    }
    
    // --------------------------------------------------
    
    public void init()
    {
        // Reset first so that a repeated init with missing ids leaves the instance invalid.
        mHasValidData = false;
        
        // auto create client options
        if ( TextUtils.isEmpty(mClient_options) ) {
            // The generated options are kept in mClient_options, so later inits reuse them.
            mClient_options = createClientOptions();
            if ( mEnableDebugLogs ) {
                Log.i(LOG_TAG, "created Client Options: " + mClient_options);
            }
        }
        
        // Only a valid instance registers for callbacks; an invalid one never gets availability
        // updates, so its mAdsAvailable stays false.
        if ( mApp_id != null && mZone_id != null ) {
            mHasValidData = true;

            // AdColony must be configured before any ad-requests are done.
            // Since we don't know all zone IDs at the moment we collect them in a list and
            // configure them if this method is called.
            if ( !isAdColonyConfigured ) {
                // Configure gets this instance's activity, client options and app id plus every
                // zone collected so far. Later instances skip this call, so their app ids and
                // options are not passed, and zones from instances constructed after this point
                // are not in the array.
                AdColony.configure(FrameworkWrapper.getActivity(), mClient_options, mApp_id, zoneIdsToConfigure.toArray(new String[zoneIdsToConfigure.size()]));
                isAdColonyConfigured = true;
                if (mEnableDebugLogs) {
                    Log.i(LOG_TAG, "AdColony configured with " + zoneIdsToConfigure.size() + " Zone Ids.");
                }
            }
            
            // get notified about ad availability changes
            AdColony.addAdAvailabilityListener(this);
            
            // get notified about rewards
            AdColony.addV4VCListener(this);
            
            // listen to lifecycle events
            PluginRegistry.registerActivityLifecycleListener(this);
        }
        
        if ( mEnableDebugLogs ) {
            Log.i(LOG_TAG, "InterstitialBackendAdColony(" + mModuleIdentifier + "): init()");
            printAppInfo();
        }
        
        if ( mHasValidData == false ) {
            Log.e(LOG_TAG, "InterstitialBackendAdColony(" + mModuleIdentifier + "): init()");
            Log.e(LOG_TAG, "    ERROR initializing the plugin");
            if ( mApp_id == null ) {
                Log.e(LOG_TAG, "    Missing app id, use " + BACKEND_KEY_APPLICATION_IDENTIFIER + " to specifiy a correct identifier");
            }
            if ( mZone_id == null ) {
                Log.e(LOG_TAG, "    Missing zone id, use " + BACKEND_KEY_ZONE_IDENTIFIER + " to specifiy a correct identifier");
            }
        }
    }
    
    // --------------------------------------------------
    
    public boolean isInterstitialReady()
    {
        // Readiness is computed fresh on every call from the held ad object.
        final boolean isReady = isAdReady();
        
        if ( mEnableDebugLogs ) {
            Log.i(LOG_TAG, " ");
            Log.i(LOG_TAG, "InterstitialBackendAdColony: isInterstitialReady(" + mModuleIdentifier + ") -> " + isReady);
            printAppInfo();
        }
        
        return isReady;
    }
    
    // --------------------------------------------------
    
    public void requestInterstitial()
    {
        // no ads available for this zone
        if ( mAdsAvailable == false ) {
            if ( mEnableDebugLogs ) {
                Log.i(LOG_TAG, " ");
                Log.i(LOG_TAG, "InterstitialBackendAdColony: requestInterstitial(" + mModuleIdentifier + ")");
                Log.i(LOG_TAG, "No Ads for zone_id (" + mZone_id + ") available");
                printAppInfo();
            }
            
            // Reports failure right away without creating an ad object; this check comes before
            // the mHasValidData check, so an instance whose init failed also ends up here.
            InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, 
                                                                  InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
            return;
        }

        if ( mEnableDebugLogs ) {
            Log.i(LOG_TAG, " ");
            Log.i(LOG_TAG, "InterstitialBackendAdColony: requestInterstitial(" + mModuleIdentifier + ")");
            printAppInfo();
        }
        
        // Reached only when the zone is available but init did not find both ids.
        if ( mHasValidData == false ) {
            InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, 
                                                                  InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
            return;
        }

        if ( mUseRewarded ) {
            // Each request replaces any previously held ad object with a new one bound to this
            // listener.
            mInterstitial_ad = new AdColonyV4VCAd(mZone_id).withListener(this);
            
            if ( mShowConfirmDialog ) {
                ((AdColonyV4VCAd)mInterstitial_ad).withConfirmationDialog();
            }
            
            if ( mShowResultsDialog ) {
                ((AdColonyV4VCAd)mInterstitial_ad).withResultsDialog();
            }
            
            // The received event and the reward amount are reported at once, without waiting for a
            // load; whether the ad can actually play is checked later through isAdReady.
            InterstitialManager.fireOnRewardedInterstitialReceived(mModuleIdentifier, 
                                                                   ((AdColonyV4VCAd)mInterstitial_ad).getRewardAmount());
        } else {
            // setup the listener
            mInterstitial_ad = (new AdColonyVideoAd(mZone_id)).withListener(this);
            
            // Reported as received right after construction, as in the rewarded branch.
            InterstitialManager.fireOnInterstitialReceived(mModuleIdentifier);
        }
    }
    
    // --------------------------------------------------
    
    public void showInterstitial()
    {
        if ( mEnableDebugLogs ) {
            Log.i(LOG_TAG, " ");
            Log.i(LOG_TAG, "InterstitialBackendAdColony: showInterstitial(" + mModuleIdentifier + ")");
            printAppInfo();
        }
        
        // On top of isAdReady, rewarded mode also needs remaining V4VC rewards for the zone; the
        // validity, null and view checks repeat conditions that isAdReady already covers.
        if ( mHasValidData 
             && mInterstitial_ad != null 
             && isAdReady() 
             && (!mUseRewarded || AdColony.getRemainingV4VCForZone(mZone_id) > 0)
             && mInterstitial_ad.getAvailableViews() > 0 )
        {
            if ( mUseRewarded ) {
                ((AdColonyV4VCAd)mInterstitial_ad).show();
            } else {
                ((AdColonyVideoAd)mInterstitial_ad).show();
            }
            
            // Presentation is reported right after show() returns.
            InterstitialManager.fireOnPresentInterstitial(mModuleIdentifier);
        } else {
            // Any failed condition is reported as a dismissal rather than as an error.
            InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
        }
    }

    // --------------------------------------------------
    // AdColonyAdAvailabilityListener

    @Override
    public void onAdColonyAdAvailabilityChange(boolean available, String zone_id)
    {
        // The callback carries a zone id, and changes for other zones are ignored here.
        if ( mZone_id.equals(zone_id) ) {
            mAdsAvailable = available;
            if ( mEnableDebugLogs ) {
                Log.i(LOG_TAG, " ");
                Log.i(LOG_TAG, "InterstitialBackendAdColony: onAdColonyAdAvailabilityChange(" + mModuleIdentifier + ") -> " + available);
                
                if ( !available ) {
                    Log.i(LOG_TAG, "No Ads for Zone_Id (" + zone_id + ") available");
                }
                
                printAppInfo();
            }
        }
    }
    
    // --------------------------------------------------
    // AdColonyAdListener
    
    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd ad)
    {
        // The check passes when no ad is held or when the finished ad is the one this instance
        // holds.
        if ( mInterstitial_ad == null || mInterstitial_ad.equals(ad) ) {
            if ( mEnableDebugLogs ) {
                Log.i(LOG_TAG, " ");
                Log.i(LOG_TAG, "InterstitialBackendAdColony: onAdColonyAdAttemptFinished(" + mModuleIdentifier + ")");
                printAppInfo();
                printAdInfo();
            }
            
            // Clearing the ad makes isAdReady return false until the next requestInterstitial.
            mInterstitial_ad = null;
            
            InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
        }
    }
    
    // --------------------------------------------------
    
    @Override
    public void onAdColonyAdStarted(AdColonyAd ad)
    {
        // Uses the same match as onAdColonyAdAttemptFinished but only logs.
        if ( mInterstitial_ad == null || mInterstitial_ad.equals(ad) ) {
            if ( mEnableDebugLogs ) {
                Log.i(LOG_TAG, " ");
                Log.i(LOG_TAG, "InterstitialBackendAdColony: onAdColonyAdStarted(" + mModuleIdentifier + ")");
                printAppInfo();
                printAdInfo();
            }
        }
    }
    
    // -------------------------------------------
    // AdColonyV4VCListener

    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward reward)
    {
        // The reward names no ad or zone, so only the instance whose ad was shown reacts to it.
        // The amount is forwarded only when reward.success() is true.
        if ( mUseRewarded && mInterstitial_ad != null && mInterstitial_ad.shown() ) {
            
            if ( mEnableDebugLogs ) {
                Log.i(LOG_TAG, "InterstitialBackendAdColonyRewarded: onAdColonyV4VCReward(" + mModuleIdentifier + ")");
                Log.i(LOG_TAG, "Success:  " + reward.success());
                Log.i(LOG_TAG, "Reward:   " + reward.amount() + " " + reward.name());
                printAppInfo();
            }
            
            // Cleared before notifying, so a second reward callback fails the null check and is
            // ignored.
            mInterstitial_ad = null;
            
            // A failed reward reports zero; for example, success false with amount 10 sends 0.
            InterstitialManager.fireOnRewardedInterstitialFinished(mModuleIdentifier, reward.success() ? reward.amount() : 0);
        }
    }
    
    // --------------------------------------------------
    // Implementation of IActivityLifecycleListener
    
    @Override
    public void onCreate()
    {
    }
    
    // --------------------------------------------------
    
    @Override
    public void onDestroy()
    {
    }
    
    // --------------------------------------------------
    
    @Override
    public void onPause()
    {
        // AdColony.pause is a static SDK call, so with several registered instances it runs once
        // per instance.
        AdColony.pause();
    }
    
    // --------------------------------------------------
    
    @Override
    public void onRestart()
    {
    }
    
    // --------------------------------------------------
    
    @Override
    public void onResume()
    {
        // Resumes the SDK with the current activity; like pause, it runs once per registered
        // instance.
        AdColony.resume(FrameworkWrapper.getActivity());
    }
    
    // --------------------------------------------------
    
    @Override
    public void onStart()
    {
    }
    
    // --------------------------------------------------
    
    @Override
    public void onStop()
    {
    }
}

// --------------------------------------------------------------------------------------------------------------------
