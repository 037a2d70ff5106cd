/*
 * Wraps a Google Mobile Ads banner as a framework ad backend. The constructor reads the module's
 * properties, picks the largest allowed banner size that fits the decor view, and works out the
 * pixel size it reports. init() then builds the AdBorder container and the BannerView, and
 * registers for activity lifecycle callbacks. Ad listener callbacks update the border's ad state
 * and pass events to AdManager only while the border is visible. init() must run before requestAd,
 * setAdVisibility, the animation methods or any listener callback, because they all dereference
 * mAdBorder.
 */
package com.hg.framework;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.hg.framework.shared.AdBorder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AdBackendAdmob extends AdListener implements AdBackend,
                                                                                    IActivityLifecycleListener
{
    public static final String LOG_TAG                        = "AdBackend-Admob";

		/**
		 * Keys looked up in the properties map given to the constructor. Each of the three
		 * identifier keys supplies the ad unit id for one banner size.
		 */
		public static final String BACKEND_KEY_PHONE_IDENTIFIER   = "admob.banner.id";
		public static final String BACKEND_KEY_TABLET_IDENTIFIER  = "admob.tablet.id";
		public static final String BACKEND_KEY_LEADERBOARD_IDENTIFIER  = "admob.leaderboard.id";
		public static final String BACKEND_KEY_AD_ANCHOR          = "admob.anchor";
    public static final String BACKEND_KEY_USE_DFP            = "admob.use.dfp";
    public static final String BACKEND_KEY_TEST_DEVICES       = "admob.debug.test.devices";
    public static final String BACKEND_KEY_AD_BORDER_X        = "admob.border.x";
    public static final String BACKEND_KEY_AD_BORDER_Y        = "admob.border.y";
    public static final String BACKEND_KEY_BORDER_ENABLED     = "admob.border.enabled";
    public static final String BACKEND_KEY_BORDER_SIZE        = "admob.border.size";
    public static final String BACKEND_KEY_BORDER_COLOR       = "admob.border.colorARGB";
    public static final String BACKEND_KEY_DISABLE_REMOVE_AD_BUTTON = "admob.disable.removead.button";
    public static final String BACKEND_KEY_OFFLINE_BANNER_URL = "admob.offlinebanner.url";
    public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS  = "admob.debug.logs";

    private final String       mModuleIdentifier;

    /**
     * Fixed at construction to LEADERBOARD, FULL_BANNER or BANNER, depending on which ids exist
     * and what fits the screen.
     */
    private final AdSize mAdSize;

		private final boolean mEnableDebugLogs;
    private final boolean mBorderEnabled;
    private final int mBorderSize;
    private final String mAdIdentifier;
    /**
     * Physical pixel size returned by getAdWidth/getAdHeight. It includes the border height when a
     * border is drawn.
     */
    private final int mScaledAdWidth;
    private final int mScaledAdHeight;
    private final String mAnchor;
    private final String mBorderColor;
    private final boolean mDisableRemoveAdsButton;
    private final String mOfflineBannerURL;
    private final boolean mUseAdmobDFP;
    private final Set<String> mTestDeviceSet;
    
    /**
     * Created in init() and cleared in dispose(). The lifecycle callbacks check it for null
     * because they can arrive outside that window.
     */
    private BannerView mAdView;
    private AdBorder mAdBorder;

    public AdBackendAdmob(String moduleIdentifier, HashMap<String, String> properties)
    {
        mModuleIdentifier = moduleIdentifier;

				mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(AdBackendAdmob.BACKEND_KEY_ENABLE_DEBUG_LOGS, properties, false);
        String phoneId = FrameworkWrapper.getStringProperty(AdBackendAdmob.BACKEND_KEY_PHONE_IDENTIFIER, properties, null);
        String tabletId = FrameworkWrapper.getStringProperty(AdBackendAdmob.BACKEND_KEY_TABLET_IDENTIFIER, properties, null);
        String leaderboardId = FrameworkWrapper.getStringProperty(AdBackendAdmob.BACKEND_KEY_LEADERBOARD_IDENTIFIER, properties, null);
        mBorderEnabled = FrameworkWrapper.getBooleanProperty(AdBackendAdmob.BACKEND_KEY_BORDER_ENABLED, properties, false);
        int adBorderX = 0;
        int adBorderY = 0;
        // With a border, the border size (default 16) is read and the offsets stay 0. Without one,
        // the X/Y offsets are read and multiplied by the cocos scale factor: an offset of 20 with
        // factor 1.5 gives (int) 30.
        if (mBorderEnabled) {
	        mBorderSize = FrameworkWrapper.getIntegerProperty(AdBackendAdmob.BACKEND_KEY_BORDER_SIZE, properties, 16);
        } else {
        	mBorderSize = 0;
	        float scaleFactor = FrameworkWrapper.getFloatProperty(AdManager.BACKEND_KEY_COCOS_SCALE_FACTOR, properties, 1);
	        adBorderX = (int) (FrameworkWrapper.getIntegerProperty(AdBackendAdmob.BACKEND_KEY_AD_BORDER_X, properties, 0) * scaleFactor);
	        adBorderY = (int) (FrameworkWrapper.getIntegerProperty(AdBackendAdmob.BACKEND_KEY_AD_BORDER_Y, properties, 0) * scaleFactor);
        }
        DisplayMetrics metrics = FrameworkWrapper.getDisplayMetrics();
        // Only whether the tablet and leaderboard ids are present is passed. A larger size is
        // therefore considered only when its own identifier is configured.
        mAdSize = getAdSize(tabletId != null, leaderboardId != null, mBorderSize, adBorderX, adBorderY);
        // The identifier follows the chosen size, so a screen that only fits BANNER uses the phone
        // id. If that id is absent, the check at the end of the constructor throws.
        if (mAdSize == AdSize.LEADERBOARD) {
        		mAdIdentifier = leaderboardId;
        } else if (mAdSize == AdSize.FULL_BANNER) {
        		mAdIdentifier = tabletId;
        } else if (mAdSize == AdSize.BANNER) {
        	mAdIdentifier = phoneId;
        } else {
        	mAdIdentifier = null;
        }
        
    		// With a border, the width spans the whole display and the border is added to the ad's
    		// dp height before scaling. For example, BANNER (50 dp high) with border 16 at density
    		// 2 gives (50+16)*2 = 132 px. Without a border, 320x50 dp at density 2 gives 640x100
    		// px.
    		if (mBorderEnabled && mBorderSize > 0) {
    			mScaledAdWidth = metrics.widthPixels;
					mScaledAdHeight = (int) ((mAdSize.getHeight() + mBorderSize) * metrics.density);
    		} else {
					mScaledAdWidth = (int) (mAdSize.getWidth() * metrics.density);
					mScaledAdHeight = (int) (mAdSize.getHeight() * metrics.density);
    		}
    		
    		mUseAdmobDFP = FrameworkWrapper.getBooleanProperty(AdBackendAdmob.BACKEND_KEY_USE_DFP, properties, false);
    		mAnchor = FrameworkWrapper.getStringProperty(AdBackendAdmob.BACKEND_KEY_AD_ANCHOR, properties, "top|center");
    		mBorderColor = FrameworkWrapper.getStringProperty(AdBackendAdmob.BACKEND_KEY_BORDER_COLOR, properties, "FF000000");
    		// By default the remove-ad button is disabled exactly when no border is used, unless
    		// the property overrides it.
    		mDisableRemoveAdsButton = FrameworkWrapper.getBooleanProperty(AdBackendAdmob.BACKEND_KEY_DISABLE_REMOVE_AD_BUTTON, properties, mBorderEnabled == false);
    		mOfflineBannerURL = FrameworkWrapper.getStringProperty(AdBackendAdmob.BACKEND_KEY_OFFLINE_BANNER_URL, properties, null);
    		
				// The emulator is always registered as a test device. Extra ids come from a
				// semicolon-separated list, so "a;b" adds two entries, and a duplicate id
				// collapses in the set.
				mTestDeviceSet = new HashSet<String>();
				mTestDeviceSet.add(AdRequest.DEVICE_ID_EMULATOR);
				String tmpString = FrameworkWrapper.getStringProperty(AdBackendAdmob.BACKEND_KEY_TEST_DEVICES, properties, null);
				if (tmpString != null) {
						String[] deviceIds = tmpString.split(";");
						if (deviceIds != null) {
								for (int i = 0; i < deviceIds.length; i++) {
										mTestDeviceSet.add(deviceIds[i]);
								}
						}
				}
    		
        // A missing identifier for the chosen size, or a zero pixel size, aborts construction.
        // Called through AdManager.createBackend, this exception reaches the caller wrapped in an
        // InvocationTargetException, so AdManager.create returns false.
        if (mAdIdentifier == null || mScaledAdWidth == 0 || mScaledAdHeight == 0) {
            Log.e(AdBackendAdmob.LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): ctor()");
            Log.e(AdBackendAdmob.LOG_TAG, "    ERROR creating the plugin");
            if (mAdIdentifier == null) {
                Log.e(AdBackendAdmob.LOG_TAG, "    Missing ad identifier that fits the current screen resolution, use either " + AdBackendAdmob.BACKEND_KEY_PHONE_IDENTIFIER + ", " + AdBackendAdmob.BACKEND_KEY_TABLET_IDENTIFIER + " or " + AdBackendAdmob.BACKEND_KEY_LEADERBOARD_IDENTIFIER + " to set a valid identifier");
            }
            if (mScaledAdWidth == 0 || mScaledAdHeight == 0) {
                Log.e(AdBackendAdmob.LOG_TAG, "    Failed to determine the correct ad size");
            }
            throw new IllegalArgumentException("Failed to create AdBackendAdMob module: " + mModuleIdentifier);
        }
    }

    @Override
    public void dispose()
    {
	    if (mEnableDebugLogs) {
	        Log.i(AdBackendAdmob.LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): dispose()");
	        Log.i(AdBackendAdmob.LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
	    }
        
        // Unregisters first so later lifecycle callbacks stop reaching this backend. It then drops
        // the view and removes the border from its parent; both fields end up null.
        PluginRegistry.unregisterActivityLifecycleListener(this);
        
        if (mAdView != null) {
            stopAdLoading();
        
            mAdView.setAdListener(null);
            mAdView = null;
        }
    
        if (mAdBorder != null) {
            mAdBorder.removeFromSuperView();
            mAdBorder = null;
        }
    }

    @Override
    public int getAdHeight()
    {
        if (mEnableDebugLogs) {
            Log.i(AdBackendAdmob.LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): getAdHeight()");
            Log.i(AdBackendAdmob.LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // Value fixed in the constructor, so it does not change with visibility or load results.
        return mScaledAdHeight;
    }

    @Override
    public int getAdWidth()
    {
	    if (mEnableDebugLogs) {
	        Log.i(AdBackendAdmob.LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): getAdWidth()");
	        Log.i(AdBackendAdmob.LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
	    }
        return mScaledAdWidth;
    }

    @Override
    public void init()
    {
        // The border receives the ad's unscaled dp size. The remove-ad button flag passed to it is
        // the inverse of mDisableRemoveAdsButton.
        Point adSize = new Point(mAdSize.getWidth(), mAdSize.getHeight());
        mAdBorder = new AdBorder(FrameworkWrapper.getActivity(), adSize, mAnchor, mBorderColor, mBorderEnabled ? mBorderSize : 0, mOfflineBannerURL, mModuleIdentifier, !mDisableRemoveAdsButton);

        // Registration happens before the view exists, which is why onPause and onResume check
        // mAdView for null.
        PluginRegistry.registerActivityLifecycleListener(this);
        
        mAdView = new BannerView(mUseAdmobDFP, mAdIdentifier, mAdSize, mTestDeviceSet);
        mAdView.setAdListener(this);
   
        // The border hosts the banner's view, so showing or hiding the border shows or hides the
        // ad.
        mAdBorder.setAdView(mAdView.getView());
        
        if (mEnableDebugLogs) {
		    	Log.i(AdBackendAdmob.LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): init()");
		    	Log.i(AdBackendAdmob.LOG_TAG, "    Ad Identifier: " + mAdIdentifier);
		    	Log.i(AdBackendAdmob.LOG_TAG, "    DFP enabled: " + (mUseAdmobDFP ? "true" : "false"));
		    	Log.i(AdBackendAdmob.LOG_TAG, "    Ad Size: " + mAdSize.getWidth() + "x" + mAdSize.getHeight());
		    	Log.i(AdBackendAdmob.LOG_TAG, "    Ad Size (scaled): " + mScaledAdWidth + "x" + mScaledAdHeight);
		    	Log.i(AdBackendAdmob.LOG_TAG, "    Ad alignment: " + mAnchor);
		    	Log.i(AdBackendAdmob.LOG_TAG, "    Border enabled: " + (mBorderEnabled ? "true" : "false"));
		    	Log.i(AdBackendAdmob.LOG_TAG, "    Border size: " + mBorderSize);
		    	Log.i(AdBackendAdmob.LOG_TAG, "    Border color: " + mBorderColor);
		    	Log.i(AdBackendAdmob.LOG_TAG, "    Offline Banner: " + mOfflineBannerURL);
		    	Log.i(AdBackendAdmob.LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
    }

    @Override
    public void onAdClosed()
    {
        if (mEnableDebugLogs) {
            Log.i(AdBackendAdmob.LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): onAdClosed()");
            Log.i(AdBackendAdmob.LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // Events are sent to the native side only while the border is visible. A hidden ad reports
        // nothing.
        if (mAdBorder.isVisible()) {
            AdManager.fireOnDismissAd(mModuleIdentifier);
        }
    }

    /**
     * Error codes reported by the ad request:
     * AdRequest.ERROR_CODE_INTERNAL_ERROR
            Something happened internally; for instance, an invalid response was received from the ad server.
       AdRequest.ERROR_CODE_INVALID_REQUEST
            The ad request was invalid; for instance, the ad unit ID was incorrect.
       AdRequest.ERROR_CODE_NETWORK_ERROR
            The ad request was unsuccessful due to network connectivity.
       AdRequest.ERROR_CODE_NO_FILL
            The ad request was successful, but no ad was returned due to lack of ad inventory.
     */
    @Override
    public void onAdFailedToLoad(int errorCode)
    {
        if (mEnableDebugLogs) {
            Log.i(AdBackendAdmob.LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): onAdFailedToLoad()");
            Log.i(AdBackendAdmob.LOG_TAG, "    Error: " + errorCode);
            Log.i(AdBackendAdmob.LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // The border is told of every failure, visible or not. Only the AdManager callback depends
        // on visibility, and it carries the SDK code mapped to an AdError.
        mAdBorder.adFailed();
        if (mAdBorder.isVisible()) {
            AdManager.fireOnRequestAdFailure(mModuleIdentifier, mapErrorCode(errorCode));
        }
    }
    

    /**
     * The internal error code maps to unknown, and so does any code not listed.
     */
    private AdError mapErrorCode(int errorCode)
    {
    	AdError result;
    	// For example, ERROR_CODE_NO_FILL becomes AD_ERROR_NO_FILL, and that constant's ordinal is
    	// what fireOnRequestAdFailure sends on.
    	switch (errorCode) {
	    	case AdRequest.ERROR_CODE_INTERNAL_ERROR:
	    		result = AdError.AD_ERROR_UNKNOWN;
	    		break;
	    	case AdRequest.ERROR_CODE_INVALID_REQUEST:
	    		result = AdError.AD_ERROR_INVALID_REQUEST;
	    		break;
	    	case AdRequest.ERROR_CODE_NETWORK_ERROR:
	    		result = AdError.AD_ERROR_NETWORK;
	    		break;
	    	case AdRequest.ERROR_CODE_NO_FILL:
	    		result = AdError.AD_ERROR_NO_FILL;
	    		break;
	    	default:
	    		result = AdError.AD_ERROR_UNKNOWN;
	    		break;
    	}
			return result;
    }

    @Override
    public void onAdLeftApplication()
    {
        if (mEnableDebugLogs) {
            Log.i(AdBackendAdmob.LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): onAdLeftApplication()");
            Log.i(AdBackendAdmob.LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        if (mAdBorder.isVisible()) {
            AdManager.fireOnLeaveApplication(mModuleIdentifier);
        }
    }

    @Override
    public void onAdLoaded()
    {
        if (mEnableDebugLogs) {
            Log.i(AdBackendAdmob.LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): onAdLoaded()");
            Log.i(AdBackendAdmob.LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // As with failures, the border state is updated whether or not the border is visible. The
        // success callback is sent only while it is visible.
        mAdBorder.adReceived();
        if (mAdBorder.isVisible()) {
            AdManager.fireOnRequestAdSuccess(mModuleIdentifier);
        }
    }

    @Override
    public void onAdOpened()
    {
        if (mEnableDebugLogs) {
            Log.i(AdBackendAdmob.LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): onAdOpened()");
            Log.i(AdBackendAdmob.LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        if (mAdBorder.isVisible()) {
            AdManager.fireOnPresentAd(mModuleIdentifier);
        }
    }

    @Override
    public void onCreate()
    {
    	// not used here
    }

    @Override
    public void onDestroy()
    {
    	// not used here
    }

    @Override
    public void onPause()
    {
    	// The null check covers lifecycle events that arrive before init() creates the view.
    	if (mAdView != null) {
    		mAdView.pause();
    	}
    }

    @Override
    public void onRestart()
    {
    	// not used here
    }

    @Override
    public void onResume()
    {
    	if (mAdView != null) {
    		mAdView.resume();
    	}
    }

    @Override
    public void onStart()
    {
    	// not used here
    }

    @Override
    public void onStop()
    {
    	// not used here
    }

    @Override
    public void requestAd()
    {
        if (mEnableDebugLogs) {
            Log.i(AdBackendAdmob.LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): requestAd()");
            Log.i(AdBackendAdmob.LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // The border is made visible before loading starts, because onAdLoaded and
        // onAdFailedToLoad only forward their result while it is visible.
        mAdBorder.setVisible(true);
        startAdLoading();
    }

    @Override
    public void setAdVisibility(boolean visible)
    {
	    if (mEnableDebugLogs) {
	        Log.i(AdBackendAdmob.LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): setAdVisibility()");
	        Log.i(AdBackendAdmob.LOG_TAG, "    Visibility: " + (visible ? "true" : "false"));
	        Log.i(AdBackendAdmob.LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
	    }
        // Acts only on a change, so repeating the current visibility does nothing. Showing resumes
        // the view and starts a fresh load; hiding pauses the view.
        if (mAdBorder.isVisible() != visible) {
            if (visible) {
            	if (mAdView != null) {
		            mAdView.resume();
		            startAdLoading();
            	}
            } else {
            	mAdView.pause();
                stopAdLoading();
            }
            mAdBorder.setVisible(visible);
        }
    }

    @Override
    public void startRemoveAdButtonAnimation()
    {
    	if (mEnableDebugLogs) {
    		Log.i(AdBackendAdmob.LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): startRemoveAdButtonAnimation()");
    		Log.i(AdBackendAdmob.LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
    	}
    	
    	mAdBorder.startRemoveAdButtonAnimation();
    }

    @Override
    public void stopRemoveAdButtonAnimation(final boolean reenableButton)
    {
        if (mEnableDebugLogs) {
            Log.i(AdBackendAdmob.LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): stopRemoveAdButtonAnimation()");
            Log.i(AdBackendAdmob.LOG_TAG, "    Reenable Button: " + (reenableButton ? "true" : "false"));
            Log.i(AdBackendAdmob.LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        mAdBorder.stopRemoveAdButtonAnimation(reenableButton);
    }

    /**
     * Chooses the largest permitted size that fits the decor view, measured in dp after
     * subtracting the offsets. A size fits when its width fits the screen width and its height is
     * at most 20% of the screen height. On a 1280x800 dp screen, 800*0.2 = 160 ≥ 90 and 1280 ≥
     * 728, so LEADERBOARD is chosen when a leaderboard id exists. BANNER is the fallback.
     */
    private AdSize getAdSize(boolean isTablet, boolean isLeaderboard, int borderSize, int adBorderX, int adBorderY)
    {
    	AdSize result = null;
    	
	    DisplayMetrics metrics = FrameworkWrapper.getDisplayMetrics();
			// Uses the decor view's current size. Before layout both dimensions are 0, so the
			// screen size is zero or negative and the fallback BANNER is chosen.
			View decorView = FrameworkWrapper.getActivity().getWindow().getDecorView();
	    float density = metrics.density;
	    float screenWidth = (decorView.getWidth() - adBorderX) / density;
			float screenHeight = (decorView.getHeight() - adBorderY) / density;
			float relativeHeight = 0.2f;
			if (isLeaderboard && screenWidth >= AdSize.LEADERBOARD.getWidth() && screenHeight * relativeHeight >= AdSize.LEADERBOARD.getHeight()) {
				result = AdSize.LEADERBOARD;
			} else if (isTablet && screenWidth >= AdSize.FULL_BANNER.getWidth() && screenHeight * relativeHeight >= AdSize.FULL_BANNER.getHeight()) {
					result = AdSize.FULL_BANNER;
			} else {
				result = AdSize.BANNER;
			}
			return result;
    }
    
		private void startAdLoading()
		{
			// With no view, the request is reported at once as an invalid-request failure. Unlike
			// the listener callbacks, this report skips the visibility check.
			if (mAdView == null) {
				mAdBorder.adFailed();
				AdManager.fireOnRequestAdFailure(mModuleIdentifier, AdError.AD_ERROR_INVALID_REQUEST);
			} else {
				mAdView.loadRequest();
			}
		}
		
		private void stopAdLoading()
		{
    		// does nothing
		}
}
