/*
 * Checks MainActivity under Robolectric: each test gets a fresh activity, already created and
 * resumed by setup(), and reads its window, views, dialog and ad fields directly. Time is moved
 * two ways: idle() advances the main looper's clock and runs whatever falls due, and later()
 * shifts the activity's stored times into the past, so its ad checks see that much time gone.
 */
package com.alronor.motorracing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity under Robolectric; the activity is never finished (libGDX's onPause would wait for GL). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	final MainActivity activity = controller.get();

	static void idle(long millis) {
		// idle(0) runs only the tasks already due, such as ones just posted to the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void startShowsTheGameFullScreenWithAHiddenBannerAndLoadsAnInterstitial() {
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ViewGroup content = activity.findViewById(android.R.id.content);
		RelativeLayout container = (RelativeLayout) content.getChildAt(0);
		assertTrue(container.getChildAt(0) instanceof GLSurfaceView);
		assertSame(activity.bannerAd, container.getChildAt(1));
		assertEquals(View.GONE, activity.bannerAd.getVisibility());
		assertEquals(activity.getString(R.string.wait), ReflectionHelpers.getField(activity.waitDialog, "mMessage"));
		assertTrue(activity.interstitialAd.isLoaded());
	}

	@Test
	public void gameShowsAndHidesTheBanner() {
		activity.setBannerVisible(true);
		// The banner's visibility is checked only after the looper has run any pending work.
		idle(0);
		assertEquals(View.VISIBLE, activity.bannerAd.getVisibility());
		activity.setBannerVisible(false);
		idle(0);
		assertEquals(View.GONE, activity.bannerAd.getVisibility());
	}

	static void handles(String uri) {
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "store";
		info.activityInfo.name = "Store";
		// Registers a resolver for a VIEW intent with exactly this URI; the package and class
		// names are arbitrary.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
	}

	@Test
	public void moreOpensTheMarketOrElseTheWebStore() {
		String market = "market://search?q=pub:ExampleStudio";
		// With activity checks on, an intent that no registered resolver matches fails to start,
		// as on a device without such an app, so registering one URI decides which link can open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		handles(market);
		activity.openMarket();
		idle(0);
		// getNextStartedActivity returns the earliest intent started and removes it from the list.
		assertEquals(market, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void withoutAMarketAppMoreOpensTheWebStore() {
		String web = "http://play.google.com/store/search?q=pub:ExampleStudio";
		// Only the web URI resolves here, so the market intent cannot start and the web one is
		// expected.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		handles(web);
		activity.openMarket();
		idle(0);
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/** Moves the times the activity keeps back, as if that many milliseconds had gone by. */
	void later(long millis) {
		activity.lastInterstitialShown -= millis;
		long lastAdRequest = ReflectionHelpers.getField(activity, "lastAdRequest");
		ReflectionHelpers.setField(activity, "lastAdRequest", lastAdRequest - millis);
	}

	@Test
	public void interstitialShowsTwoSecondsAfterTheWaitDialogAndTheNextLoads() {
		// Shifting 31 s lets showInterstitial go ahead, where the same call right after setup is
		// refused.
		later(31000);
		activity.showInterstitial();
		assertTrue(activity.waitDialog.isShowing());
		// At 1900 ms after the call no ad has shown; by 2100 ms one has, so the ad follows the
		// wait dialog by about two seconds.
		idle(1900);
		assertEquals(0, activity.adsShown);
		idle(200);
		assertEquals(1, activity.adsShown);
		// the stand-in ad closes at once: the dialog goes and the next ad loads
		assertFalse(activity.waitDialog.isShowing());
		assertTrue(activity.interstitialAd.isLoaded());

		// too soon after the last one: no dialog, no ad
		later(60000);
		// Even with 60 s moved back after a shown ad, the next call is refused.
		activity.showInterstitial();
		assertFalse(activity.waitDialog.isShowing());
		idle(3000);
		assertEquals(1, activity.adsShown);
	}

	@Test
	public void noInterstitialInTheFirstTwentySecondsOrWhilePaused() {
		activity.showInterstitial();
		assertFalse(activity.waitDialog.isShowing());

		later(21000);
		activity.showInterstitial();
		assertTrue(activity.waitDialog.isShowing());
		// Pausing while the dialog waits keeps the pending ad from showing, and after resuming the
		// dialog is gone.
		controller.pause();
		idle(3000);
		assertEquals(0, activity.adsShown);
		controller.resume();
		assertFalse(activity.waitDialog.isShowing());
	}
}
