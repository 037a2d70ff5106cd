package com.hg.framework.shared;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.hg.android.cocos2dx.hgutil.R;
import com.hg.framework.AdManager;
import com.hg.framework.FrameworkWrapper;

/**
 * The frame a banner ad sits in on the application's layout, placed by an anchor such as
 * "top|center" or "bottom|left". With a border it spans the display's width, is the ad's height
 * plus the border size (dp) high and is filled with the border colour around the centred ad. It
 * holds the ad view, the offline banner that stands in for an ad that failed (a tap opens its URL)
 * and, when enabled, the remove-ad button at its right end. It starts hidden.
 */
public class AdBorder extends FrameLayout {

	private final String mOfflineBannerURL;
	private final String mModuleIdentifier;
	private final int mAdWidth;
	private final int mAdHeight;
	private final ImageView mOfflineBanner;
	private final TextView mRemoveAdButton;

	/**
	 * @param adSize the ad's size in dp
	 * @param anchor where the border sits: top, bottom, left, right and center joined by '|'
	 * @param borderColor the border's colour as ARGB hex digits, such as "FF000000"
	 * @param borderSize the border's size in dp, 0 for no border
	 * @param offlineBannerURL the URL the offline banner opens, null for no offline banner
	 * @param removeAdButtonEnabled whether the remove-ad button is shown
	 */
	public AdBorder(Activity activity, Point adSize, String anchor, String borderColor, int borderSize, String offlineBannerURL, String moduleIdentifier, boolean removeAdButtonEnabled) {
		super(activity);
		mOfflineBannerURL = offlineBannerURL;
		mModuleIdentifier = moduleIdentifier;
		float density = FrameworkWrapper.getDisplayMetrics().density;
		mAdWidth = (int)(adSize.x * density);
		mAdHeight = (int)(adSize.y * density);

		int gravity = Gravity.NO_GRAVITY;
		for (String part : anchor.split("\\|")) {
			part = part.trim();
			if (part.equals("top")) {
				gravity |= Gravity.TOP;
			} else if (part.equals("bottom")) {
				gravity |= Gravity.BOTTOM;
			} else if (part.equals("left")) {
				gravity |= Gravity.LEFT;
			} else if (part.equals("right")) {
				gravity |= Gravity.RIGHT;
			} else if (part.equals("center")) {
				gravity |= Gravity.CENTER;
			}
		}
		int width = borderSize > 0 ? LayoutParams.MATCH_PARENT : mAdWidth;
		setLayoutParams(new LayoutParams(width, (int)((adSize.y + borderSize) * density), gravity));
		if (borderSize > 0) {
			setBackgroundColor(Color.parseColor("#" + borderColor));
		}

		mOfflineBanner = new ImageView(activity);
		if (adSize.x >= 728) {
			mOfflineBanner.setImageResource(R.drawable.offline_banner_fullsize);
		} else if (adSize.x >= 468) {
			mOfflineBanner.setImageResource(R.drawable.offline_banner_tablet);
		} else {
			mOfflineBanner.setImageResource(R.drawable.offline_banner_phone);
		}
		mOfflineBanner.setScaleType(ImageView.ScaleType.FIT_XY);
		mOfflineBanner.setVisibility(View.GONE);
		mOfflineBanner.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				FrameworkWrapper.openURL(mOfflineBannerURL);
			}
		});
		addView(mOfflineBanner, new LayoutParams(mAdWidth, mAdHeight, Gravity.CENTER));

		// There is no art for the button in R: it is a plain red square with a white "X".
		if (removeAdButtonEnabled) {
			mRemoveAdButton = new TextView(activity);
			mRemoveAdButton.setText("X");
			mRemoveAdButton.setTextColor(Color.WHITE);
			mRemoveAdButton.setGravity(Gravity.CENTER);
			mRemoveAdButton.setBackgroundColor(Color.RED);
			mRemoveAdButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					AdManager.fireOnPressRemoveAdButton(mModuleIdentifier);
				}
			});
			int buttonSize = (int)(Math.min(adSize.y, 32) * density);
			addView(mRemoveAdButton, new LayoutParams(buttonSize, buttonSize, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
		} else {
			mRemoveAdButton = null;
		}

		setVisibility(View.GONE);
		FrameworkWrapper.addView(this);
	}

	/**
	 * Puts the ad view in the middle, below the offline banner and the remove-ad button.
	 */
	public void setAdView(View adView) {
		addView(adView, 0, new LayoutParams(mAdWidth, mAdHeight, Gravity.CENTER));
	}

	/**
	 * Shows the offline banner in place of the ad, when it has a URL.
	 */
	public void adFailed() {
		if (mOfflineBannerURL != null) {
			mOfflineBanner.setVisibility(View.VISIBLE);
		}
	}

	public void adReceived() {
		mOfflineBanner.setVisibility(View.GONE);
	}

	public boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}

	public void setVisible(boolean visible) {
		setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void removeFromSuperView() {
		if (mRemoveAdButton != null) {
			mRemoveAdButton.clearAnimation();
		}
		FrameworkWrapper.removeView(this);
	}

	/**
	 * Lets the remove-ad button pulse while the removal is under way; it can't be pressed meanwhile.
	 */
	public void startRemoveAdButtonAnimation() {
		if (mRemoveAdButton != null) {
			mRemoveAdButton.setEnabled(false);
			Animation pulse = new AlphaAnimation(1.0f, 0.2f);
			pulse.setDuration(500);
			pulse.setRepeatMode(Animation.REVERSE);
			pulse.setRepeatCount(Animation.INFINITE);
			mRemoveAdButton.startAnimation(pulse);
		}
	}

	/**
	 * Ends the pulse. The button takes presses again only when told, so after the ads are gone it stays
	 * dead.
	 */
	public void stopRemoveAdButtonAnimation(boolean reenableButton) {
		if (mRemoveAdButton != null) {
			mRemoveAdButton.clearAnimation();
			if (reenableButton) {
				mRemoveAdButton.setEnabled(true);
			}
		}
	}
}
