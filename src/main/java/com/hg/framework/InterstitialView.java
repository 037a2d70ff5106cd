/*
 * Wraps one Google Mobile Ads interstitial, either a standard InterstitialAd or a DFP
 * PublisherInterstitialAd, chosen once in the constructor from useDfp. Only that one field is ever
 * set, and each method forwards to whichever is non-null, so listener, loading, readiness and
 * showing all act on the same ad.
 */
package com.hg.framework;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.Set;

public class InterstitialView {

	private InterstitialAd interstitialAd;	
	private PublisherInterstitialAd dfpInterstitialAd;
	/**
	 * Reused on every loadRequest, where each entry is added as a test device; it must be non-null
	 * by then.
	 */
	private Set<String> testDevices;
	
	public InterstitialView(boolean useDfp, String adUnitId, Set<String> testDevices) {
		if (useDfp) {
			this.dfpInterstitialAd = new PublisherInterstitialAd(FrameworkWrapper.getActivity());
			this.dfpInterstitialAd.setAdUnitId(adUnitId);
		} else {
			this.interstitialAd = new InterstitialAd(FrameworkWrapper.getActivity());
			this.interstitialAd.setAdUnitId(adUnitId);
		}
		this.testDevices = testDevices;
	}
	
	/**
	 * Reports the wrapped ad's loaded state.
	 */
	public boolean isReady() {
		if (this.interstitialAd != null) {
			return this.interstitialAd.isLoaded();
		} else if (this.dfpInterstitialAd != null) {
			return this.dfpInterstitialAd.isLoaded();
		}
		return false;
	}
	
	/**
	 * Builds a new request on each call, so changes to the device set between loads take effect.
	 */
	public void loadRequest() {
		if (this.interstitialAd != null) {
			AdRequest.Builder requestBuilder = new AdRequest.Builder();
			for (String device : this.testDevices) {
				requestBuilder.addTestDevice(device);
			}
			this.interstitialAd.loadAd(requestBuilder.build());
		} 
		if (this.dfpInterstitialAd != null) {
			PublisherAdRequest.Builder requestBuilder = new PublisherAdRequest.Builder();
			for (String device : this.testDevices) {
				requestBuilder.addTestDevice(device);
			}
			this.dfpInterstitialAd.loadAd(requestBuilder.build());
		}
	}
	
	/**
	 * Whichever ad was created delivers its events to this listener.
	 */
	public void setAdListener(AdListener adListener) {
		if (this.interstitialAd != null) {
			this.interstitialAd.setAdListener(adListener);
		}
		if (this.dfpInterstitialAd != null) {
			this.dfpInterstitialAd.setAdListener(adListener);
		}
	}
	
	public void show() {
		if (this.interstitialAd != null) {
			this.interstitialAd.show();
		}
		if (this.dfpInterstitialAd != null) {
			this.dfpInterstitialAd.show();
		}
	}
}
