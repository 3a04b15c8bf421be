/*
 * Tests the activity's view setup and its static helpers under Robolectric. It covers the
 * indicator added at start, the cancelling of notifications, the moving of the engine's loading
 * bar, showing and hiding the indicator, the delayed immersive restore and the OpenGL ES 3 check.
 * Each test starts from a new activity with one notification already posted, and finds the player
 * view and indicator only through the view tree.
 */
package com.solsanor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SDPNativeActivityTest {
	/**
	 * The value is compared exactly, so one extra or missing flag fails the restore test.
	 */
	private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	/**
	 * The controller is kept so a test can recreate the activity. findPlayer then reads the new
	 * activity and player from it.
	 */
	private ActivityController<SDPNativeActivity> controller;
	private SDPNativeActivity activity;
	private ViewGroup player;

	@Before
	public void startGame() {
		// Each test starts as a new process would, before the indicator exists
		ReflectionHelpers.setStaticField(SDPNativeActivity.class, "mProgressBar", null);
		// A notification is posted before the activity starts, so the start test can see that
		// starting clears it. With nothing posted, that check would pass without testing anything.
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.notify(1, new Notification());
		controller = Robolectric.buildActivity(SDPNativeActivity.class).create().start().resume();
		findPlayer();
	}

	/**
	 * Must be called again after each create or recreate, because the earlier activity's views are
	 * no longer the ones on screen.
	 */
	private void findPlayer() {
		activity = controller.get();
		player = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void runFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Takes the first child of the player's last child. Any view added to the player later would
	 * change which child this returns.
	 */
	private ProgressBar indicator() {
		ViewGroup frame = (ViewGroup) player.getChildAt(player.getChildCount() - 1);
		return (ProgressBar) frame.getChildAt(0);
	}

	@Test
	public void onStartAddsHiddenIndicatorAndCancelsNotifications() {
		ProgressBar indicator = indicator();
		assertEquals(View.GONE, indicator.getVisibility());
		assertTrue(indicator.isIndeterminate());
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// A size of zero means the notification posted in startGame was cancelled.
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void enginesBarMovesToBottomCentreUntilCheckStops() {
		ProgressBar enginesBar = new ProgressBar(activity);
		player.addView(enginesBar);
		// After five milliseconds of looper time, the check is expected to have put the bar in a
		// bottom-centred RelativeLayout under the player, at half scale.
		runFor(5);
		RelativeLayout container = (RelativeLayout) enginesBar.getParent();
		assertSame(player, container.getParent());
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, container.getGravity());
		assertEquals(0.5f, enginesBar.getScaleX(), 0f);
		assertEquals(0.5f, enginesBar.getScaleY(), 0f);

		// Once the check is stopped, a bar added later must remain a direct child of the player.
		SDPNativeActivity.StopCheckCenterProgressBar();
		runFor(5);
		ProgressBar lateBar = new ProgressBar(activity);
		player.addView(lateBar);
		runFor(5);
		assertSame(player, lateBar.getParent());
	}

	@Test
	public void activityIndicatorShowsAndHides() {
		SDPNativeActivity.StartActivityIndicator();
		assertEquals(View.VISIBLE, indicator().getVisibility());
		SDPNativeActivity.StopActivityIndicator();
		assertEquals(View.GONE, indicator().getVisibility());
		// A recreated activity shows an indicator of its own
		controller.recreate();
		// A recreated activity has new views, so the player is looked up again before the
		// indicator is read.
		findPlayer();
		SDPNativeActivity.StartActivityIndicator();
		assertEquals(View.VISIBLE, indicator().getVisibility());
	}

	@Test
	public void translucentBarsAreRestoredNowAndAfterHalfASecond() {
		SDPNativeActivity.StopCheckCenterProgressBar();
		View decor = activity.getWindow().getDecorView();
		// The flags are set at once. After a manual clear they must stay cleared at 499 ms and be
		// set again at 500 ms, which fixes the delay at exactly half a second.
		SDPNativeActivity.restoreTranslucentBarsDelayed();
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
		decor.setSystemUiVisibility(0);
		runFor(499);
		assertEquals(0, decor.getSystemUiVisibility());
		runFor(1);
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
	}

	@Test
	public void openGL3IsSupportedFromES3Only() {
		// The GL driver shadow answers GL_VERSION from gl.version. The run's own value is saved
		// and restored in finally, or cleared if there was none, so later tests see it unchanged.
		String given = System.getProperty("gl.version");
		try {
			System.setProperty("gl.version", "OpenGL ES 3.1 build 1");
			assertTrue(SDPNativeActivity.IsOpenGL3Supported());
			System.setProperty("gl.version", "OpenGL ES 2.0 build 1");
			assertFalse(SDPNativeActivity.IsOpenGL3Supported());
		} finally {
			if (given == null) {
				System.clearProperty("gl.version");
			} else {
				System.setProperty("gl.version", given);
			}
		}
	}
}
