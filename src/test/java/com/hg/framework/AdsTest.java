/*
 * Tests drive banner ads through AdManager by module identifier and check two things: the views
 * AdManager adds to the Application's layout, and the callbacks recorded in NativeEngine.calls.
 * Every module is made through create so that tearDown can dispose it. Each test inits its module
 * and idles the main looper so the posted UI work has run before it asserts. The AdListener on the
 * AdView inside the border is called directly to feed SDK events without any network. Callback
 * numbers follow the listener events: loaded 0, failed 1, opened 2, closed 3, left application 4,
 * remove-ad press 5.
 */
package com.hg.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.hgutil.R;
import com.hg.engine.NativeEngine;
import com.hg.framework.shared.AdBorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Banner ads through AdManager, AdBackendAdmob, BannerView, AdBorder and the real ads SDK. A load
 * the SDK started runs on after its test: each test reads only its own module's callbacks, and
 * disposes its modules, so a late answer reaches no listener.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/**
	 * Backend class name passed to AdManager.create by every module made through create.
	 */
	private static final String ADMOB = "com.hg.framework.AdBackendAdmob";

	private Application mApp;
	/**
	 * Identifiers to dispose in tearDown, including modules whose create returned false.
	 */
	private final List<String> mModules = new ArrayList<String>();

	@Before
	public void setUp() {
		// setup() runs the activity through its lifecycle, so getLayout() exists for init to add
		// borders to.
		mApp = Robolectric.buildActivity(Application.class).setup().get();
		// Locked the same way calls() reads the list, because a load left running by an earlier
		// test may still append to it.
		synchronized (NativeEngine.calls) {
			NativeEngine.calls.clear();
		}
	}

	@After
	public void tearDown() {
		// Disposing cuts each module's listener loose, so a late SDK answer cannot land in the
		// next test's call list.
		for (String id : mModules) {
			AdManager.dispose(id);
		}
		// Runs the disposal's posted view removal before the next test builds a fresh activity.
		ShadowLooper.idleMainLooper();
	}

	private boolean create(String id, HashMap<String, String> properties) {
		// The id is recorded before create runs, so a failed create is still disposed.
		mModules.add(id);
		return AdManager.create(id, ADMOB, properties);
	}

	/** The module's callbacks as "method[args]". */
	private static List<String> calls(String id) {
		List<String> result = new ArrayList<String>();
		synchronized (NativeEngine.calls) {
			for (NativeEngine.Call call : NativeEngine.calls) {
				if (id.equals(call.identifier)) {
					// For example, method 1 with args {"3"} gives "1[3]", and method 0 with null
					// args gives just "0".
					result.add(call.callbackMethod + (call.args == null ? "" : Arrays.toString(call.args)));
				}
			}
		}
		return result;
	}

	/** Creates and inits the module and gives its border. */
	private AdBorder start(String id, String... keyValues) {
		assertTrue(create(id, TestEngine.settings(keyValues)));
		AdManager.init(id);
		ShadowLooper.idleMainLooper();
		// The border is taken as the layout's last child, so start can be called more than once in
		// one test, as removeAdButtonPressAndAnimation does.
		return (AdBorder)mApp.getLayout().getChildAt(mApp.getLayout().getChildCount() - 1);
	}

	private static AdListener listener(AdBorder border) {
		// Child 0 of the border is the AdView; child 1 is the offline banner ImageView; child 2,
		// when present, is the remove-ad button.
		return ((AdView)border.getChildAt(0)).getAdListener();
	}

	@Test
	public void createNeedsAnIdentifierThatFitsTheScreen() {
		// On the default screen, the tablet and leaderboard identifiers alone fit nothing, so
		// create fails and the module reports width 0. Adding the banner identifier gives a
		// 320-wide ad.
		assertFalse(create("c1", TestEngine.settings("admob.tablet.id", "t", "admob.leaderboard.id", "l")));
		assertEquals(0, AdManager.getAdWidth("c1"));
		assertTrue(create("c1", TestEngine.settings("admob.tablet.id", "t", "admob.banner.id", "p")));
		assertEquals(320, AdManager.getAdWidth("c1"));
		// An unknown backend class name also makes create return false.
		assertFalse(AdManager.create("c2", "com.hg.framework.NoSuchBackend", TestEngine.settings("admob.banner.id", "p")));
	}

	@Test
	public void initAddsTheHiddenBorderWithTheAdAtTheAnchor() {
		create("i1", TestEngine.settings("admob.banner.id", "unit-1", "admob.anchor", "bottom|left",
			"admob.border.enabled", "true", "admob.border.colorARGB", "FF00FF00"));
		// create adds no view; only init puts the border into the layout.
		assertEquals(0, mApp.getLayout().getChildCount());
		AdManager.init("i1");
		ShadowLooper.idleMainLooper();
		AdBorder border = (AdBorder)mApp.getLayout().getChildAt(0);
		// The border starts hidden, and init alone sends the engine no callback.
		assertFalse(border.isVisible());
		assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((FrameLayout.LayoutParams)border.getLayoutParams()).gravity);
		// admob.border.colorARGB is read as hex ARGB for the border background.
		assertEquals(0xFF00FF00, ((ColorDrawable)border.getBackground()).getColor());
		assertEquals("unit-1", ((AdView)border.getChildAt(0)).getAdUnitId());
		assertTrue(calls("i1").isEmpty());
	}

	@Test
	public void requestAdOfflineFailsShowsTheOfflineBannerThatOpensItsUrl() throws Exception {
		String url = "http://offline.example/";
		AdBorder border = start("r1", "admob.banner.id", "ca-app-pub-3940256099942544/6300978111",
			"admob.offlinebanner.url", url);
		AdManager.requestAd("r1");
		ShadowLooper.idleMainLooper();
		// requestAd shows the border at once, before the SDK answers.
		assertTrue(border.isVisible());
		// the real SDK gives up after about 10 s with ERROR_CODE_INTERNAL_ERROR (0)
		for (int i = 0; i < 100 && calls("r1").isEmpty(); i++) {
			Thread.sleep(200);
			ShadowLooper.idleMainLooper();
		}
		// SDK code 0 reaches the engine as callback 1, with the AD_ERROR_UNKNOWN ordinal as its
		// only argument.
		assertEquals(Arrays.asList("1[" + AdError.AD_ERROR_UNKNOWN.ordinal() + "]"), calls("r1"));
		ImageView banner = (ImageView)border.getChildAt(1);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// On the default screen the offline banner uses the phone drawable.
		assertEquals(R.drawable.offline_banner_phone, shadowOf(banner.getDrawable()).getCreatedFromResId());

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		// Registers an activity that resolves the ACTION_VIEW intent for the url, so the banner
		// click has something to start.
		shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(view, browser);
		banner.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Uri.parse(url), shadowOf(mApp).getNextStartedActivity().getData());
	}

	@Test
	public void listenerEventsReachTheEngineWithTheMappedError() {
		AdBorder border = start("l1", "admob.banner.id", "p", "admob.offlinebanner.url", "http://x/");
		AdListener sdk = listener(border);
		border.setVisible(true);
		// Known SDK codes map to 1, 2 and 3 as the expected list shows; an unrecognized code such
		// as 17 maps to 0, the same value as AD_ERROR_UNKNOWN.
		sdk.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
		sdk.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
		sdk.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		sdk.onAdFailedToLoad(17);
		// A failure shows the offline banner when a url is set; the next onAdLoaded hides it
		// again.
		assertEquals(View.VISIBLE, border.getChildAt(1).getVisibility());
		sdk.onAdLoaded();
		assertEquals(View.GONE, border.getChildAt(1).getVisibility());
		sdk.onAdOpened();
		sdk.onAdClosed();
		sdk.onAdLeftApplication();
		assertEquals(Arrays.asList("1[1]", "1[2]", "1[3]", "1[0]", "0", "2", "3", "4"), calls("l1"));
	}

	@Test
	public void noUrlNoOfflineBanner() {
		AdBorder border = start("n1", "admob.banner.id", "p");
		border.setVisible(true);
		listener(border).onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		// Without admob.offlinebanner.url the banner view still exists as child 1 but stays GONE,
		// while the failure is still reported.
		assertEquals(View.GONE, border.getChildAt(1).getVisibility());
		assertEquals(Arrays.asList("1[3]"), calls("n1"));
	}

	@Test
	public void setAdVisibilityShowsAndLoadsOrHidesAndSilences() {
		AdBorder border = start("v1", "admob.banner.id", "p", "admob.offlinebanner.url", "http://x/");
		AdView adView = (AdView)border.getChildAt(0);
		AdManager.setAdVisibility("v1", true);
		ShadowLooper.idleMainLooper();
		assertTrue(border.isVisible());
		// Making the ad visible also starts a load on the AdView.
		assertTrue(adView.isLoading());
		AdManager.setAdVisibility("v1", false);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, border.getVisibility());
		// hidden: the border still follows the ad, but the engine hears nothing
		listener(border).onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		listener(border).onAdOpened();
		// While hidden, the listener still switches the offline banner, but neither the failure
		// nor the open reaches the engine.
		assertEquals(View.VISIBLE, border.getChildAt(1).getVisibility());
		assertTrue(calls("v1").isEmpty());
	}

	@Test
	@Config(qualifiers = "w400dp-h700dp-xhdpi")
	public void adSizeInPixelsWithAndWithoutBorder() {
		// At xhdpi (2 px per dp) the 320x50 dp banner is 640x100 px. With the border on, the width
		// is the 400 dp screen, 800 px, and the height grows by 32 px to 132. With
		// admob.border.size 0 the size is the bare ad again.
		create("s1", TestEngine.settings("admob.banner.id", "p"));
		create("s2", TestEngine.settings("admob.banner.id", "p", "admob.border.enabled", "true"));
		create("s3", TestEngine.settings("admob.banner.id", "p", "admob.border.enabled", "true", "admob.border.size", "0"));
		assertEquals(Arrays.asList(640, 100, 800, 132, 640, 100), Arrays.asList(AdManager.getAdWidth("s1"),
			AdManager.getAdHeight("s1"), AdManager.getAdWidth("s2"), AdManager.getAdHeight("s2"),
			AdManager.getAdWidth("s3"), AdManager.getAdHeight("s3")));
		AdManager.init("s2");
		ShadowLooper.idleMainLooper();
		// The border view added by init takes the enlarged height from getAdHeight.
		assertEquals(132, mApp.getLayout().getChildAt(0).getLayoutParams().height);
	}

	@Test
	@Config(qualifiers = "w800dp-h600dp-mdpi")
	public void theScreenLessTheBorderOffsetsPicksTheSize() {
		String[] ids = { "admob.banner.id", "p", "admob.tablet.id", "t", "admob.leaderboard.id", "l",
			"admob.border.x", "40" };
		HashMap<String, String> offsets = TestEngine.settings(ids);
		create("z1", offsets);
		// The same map is changed between creates, so z2 has z1's keys plus the scale factor, and
		// z3 has those plus the border.
		offsets.put(AdManager.BACKEND_KEY_COCOS_SCALE_FACTOR, "2");
		create("z2", offsets);
		offsets.put("admob.border.enabled", "true");
		create("z3", offsets);
		// z1: 800 − 40 = 760 px still fits the 728 leaderboard. z2: the offset counts times the
		// scale factor, so 800 − 80 = 720 < 728, and the 468x60 size is picked. z3, with the
		// border, is 800 wide and 106 high.
		assertEquals(Arrays.asList(728, 90, 468, 60, 800, 106), Arrays.asList(AdManager.getAdWidth("z1"),
			AdManager.getAdHeight("z1"), AdManager.getAdWidth("z2"), AdManager.getAdHeight("z2"),
			AdManager.getAdWidth("z3"), AdManager.getAdHeight("z3")));
		AdManager.init("z2");
		ShadowLooper.idleMainLooper();
		AdBorder border = (AdBorder)mApp.getLayout().getChildAt(0);
		// z2 picked the tablet size, so its offline banner uses the tablet drawable.
		assertEquals(R.drawable.offline_banner_tablet, shadowOf(((ImageView)border.getChildAt(1)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void removeAdButtonPressAndAnimation() {
		AdBorder border = start("b1", "admob.banner.id", "p", "admob.border.enabled", "true");
		// The remove-ad button exists as child 2 because the border is enabled.
		View button = border.getChildAt(2);
		border.setVisible(true);
		// checkedPerformClick needs the view to be shown and enabled, so the border is made
		// visible first. The press sends callback 5 with no arguments.
		assertTrue(shadowOf(button).checkedPerformClick());
		assertEquals(Arrays.asList("5"), calls("b1"));
		AdManager.startRemoveAdButtonAnimation("b1");
		ShadowLooper.idleMainLooper();
		assertNotNull(button.getAnimation());
		// The button is disabled while animating. Stopping with false leaves it disabled; stopping
		// with true enables it again.
		assertFalse(button.isEnabled());
		AdManager.stopRemoveAdButtonAnimation("b1", false);
		ShadowLooper.idleMainLooper();
		assertNull(button.getAnimation());
		assertFalse(button.isEnabled());
		AdManager.startRemoveAdButtonAnimation("b1");
		AdManager.stopRemoveAdButtonAnimation("b1", true);
		ShadowLooper.idleMainLooper();
		assertTrue(button.isEnabled());
		// without a border the button is off unless the property turns it on
		assertEquals(2, start("b2", "admob.banner.id", "p").getChildCount());
		assertEquals(3, start("b3", "admob.banner.id", "p", "admob.disable.removead.button", "false").getChildCount());
	}

	@Test
	public void disposeForgetsTheModuleAndRemovesTheBorder() {
		AdBorder border = start("d1", "admob.banner.id", "p");
		AdView adView = (AdView)border.getChildAt(0);
		AdManager.dispose("d1");
		ShadowLooper.idleMainLooper();
		// After dispose the module is unknown, so size queries return 0.
		assertEquals(0, AdManager.getAdHeight("d1"));
		assertEquals(0, mApp.getLayout().getChildCount());
		// The AdView's listener is cleared, so a late SDK answer reaches nothing.
		assertNull(adView.getAdListener());
		AdManager.requestAd("d1");
		ShadowLooper.idleMainLooper();
		// requestAd on the disposed id is ignored, and the detached border stays hidden.
		assertFalse(border.isVisible());
	}
}
