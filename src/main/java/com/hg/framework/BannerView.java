/*
 * Wraps one banner ad view, either a standard AdView or a publisher PublisherAdView chosen at
 * construction, behind one interface. Each method forwards to whichever of the two fields is
 * non-null, and from construction until destroy() exactly one of them is set. After destroy() both
 * are null: calls do nothing, getView() returns null and getVisibility() reports GONE.
 */
package com.hg.framework;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.Iterator;
import java.util.Set;

public class BannerView
{
    private AdView		bannerView;
    private PublisherAdView dfpAdView;
    private Set<String>	testDevices;

    /**
     * The activity from FrameworkWrapper is the view's context; the test device set is held by
     * reference and read again on every loadRequest().
     */
    BannerView(boolean dfp, String unitID, AdSize adSize, Set<String> theTestDevices)
    {
    	Activity activity = FrameworkWrapper.getActivity();
        if (dfp) {
        	dfpAdView = new PublisherAdView(activity);
        	dfpAdView.setAdUnitId(unitID);
        	// setAdSizes accepts several sizes, but only the single given size is passed.
        	dfpAdView.setAdSizes(adSize);
        } else {
        	bannerView = new AdView(activity);
        	bannerView.setAdUnitId(unitID);
        	bannerView.setAdSize(adSize);
        }
        testDevices = theTestDevices;
    }

    public void destroy() {
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        if (dfpAdView != null) {
			dfpAdView.destroy();
			dfpAdView = null;
        }
    }

    public View getView() {
        if (bannerView != null) {
            return bannerView;
        }
        if (dfpAdView != null) {
            return dfpAdView;
        }
        return null;
    }

    public int getVisibility() {
        if (bannerView != null) {
            return bannerView.getVisibility();
        }
       if (dfpAdView != null) {
            return dfpAdView.getVisibility();
        }
        return View.GONE;
    }

    /**
     * Builds a new request on each call, adding every test device id; testDevices must be non-null
     * by then.
     */
    public void loadRequest() {
        if (bannerView != null) {
	        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
	        Iterator<String> iter = testDevices.iterator();
	        while (iter.hasNext()) {
	        	adRequestBuilder.addTestDevice(iter.next());
	        }
            bannerView.loadAd(adRequestBuilder.build());
        }
        if (dfpAdView != null) {
	        PublisherAdRequest.Builder dfpadRequestBuilder = new PublisherAdRequest.Builder();
	        Iterator<String> iter = testDevices.iterator();
	        while (iter.hasNext()) {
	        	dfpadRequestBuilder.addTestDevice(iter.next());
	        }
	        dfpAdView.loadAd(dfpadRequestBuilder.build());
        }
    }

    public void pause() {
        if (bannerView != null) {
            bannerView.pause();
        }
        if (dfpAdView != null) {
			dfpAdView.pause();
        }
    }

    public void resume() {
        if (bannerView != null) {
            bannerView.resume();
        }
        if (dfpAdView != null) {
			dfpAdView.resume();
        }
    }

    public void setAdListener(AdListener listener) {
        if (bannerView != null) {
            bannerView.setAdListener(listener);
        }
        if (dfpAdView != null) {
			dfpAdView.setAdListener(listener);
        }
    }

    public void setVisibility(int visibility) {
        if (bannerView != null) {
            bannerView.setVisibility(visibility);
        }
        if (dfpAdView != null) {
			dfpAdView.setVisibility(visibility);
        }
    }
}
