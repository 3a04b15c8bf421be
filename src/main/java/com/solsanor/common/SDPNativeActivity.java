/*
 * Extends a Unity player activity to keep the system bars hidden in sticky immersive mode, move
 * Unity's own loading ProgressBar into a bottom-centered container, and provide a separate
 * indeterminate spinner that static methods show and hide. Each onStart restarts a polling loop
 * that moves the loading bar, cancels the app's notifications, and builds the spinner on the UI
 * thread. The spinner, its container and the polling flag are static, so every instance and every
 * static caller shares them.
 */
package com.solsanor.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.prime31.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

/**
 * A helper class to wrap some UI elements from Unity.
 */
public class SDPNativeActivity extends UnityPlayerNativeActivity {
	// Controls the activity indicator shown at the bottom center of the screen
	private static RelativeLayout mFrameProgress;
	private static ProgressBar mProgressBar;
	/**
	 * While true, mCheckLoadingPosRunnable posts itself again after each run;
	 * StopCheckCenterProgressBar clears it and onStart sets it again.
	 */
	private static boolean canCheckCenterProgressbar = true;
	
	private static FrameLayout layout = null;
	
	/**
	 * Hides navigation bar
	 */
	private static Handler mRestoreImmersiveModeHandler = new Handler();
	/**
	 * Applies the bar flags once; restoreTranslucentBarsDelayed posts it 500 ms after its own
	 * immediate call.
	 */
	private static Runnable restoreImmersiveModeRunnable = new Runnable() {
		
		@Override
		public void run() {
			restoreTransparentBars();
		}
	};
	private final Handler mCheckImmersiveTimerHandler = new Handler();
	private final Runnable mCheckImmersiveTimerRunnable = new Runnable() {
		
		@Override
		public void run() {
			restoreTransparentBars();
			
			// Continue on timer
			mCheckImmersiveTimerHandler.postDelayed(mCheckImmersiveTimerRunnable, 1000);
		}
	};
	private final Handler mCheckLoadingPosHandler = new Handler();
	private final Runnable mCheckLoadingPosRunnable = new Runnable() {

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void run() {
			// Move Unity's loading progress bar into a bottom-centered container
			ViewGroup rl =(ViewGroup)mUnityPlayer.getView();
			// With one child or none, nothing is moved on this pass.
			if(rl!=null &&  rl.getChildCount()>1)
			{
				for(int i=0;i<rl.getChildCount();i++) {
					View progress = rl.getChildAt(i);
					if(progress!=null && progress instanceof ProgressBar) {
						Log.d("SDP Common", "Progress found");
						RelativeLayout fl = new RelativeLayout(UnityPlayer.currentActivity);
						RelativeLayout.LayoutParams flParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						flParam.addRule(RelativeLayout.CENTER_IN_PARENT);
						fl.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
						
						// The bar is detached first because a view can have only one parent, and
						// addView throws if it still has one.
						rl.removeView(progress);
						fl.addView(progress);
						// The wrapper is added at the end of rl and is not a ProgressBar, so this
						// loop and later passes skip it; the moved bar now sits inside the wrapper
						// and is not found again.
						rl.addView(fl, flParam);
						// setScaleX and setScaleY need API 11, hence the HONEYCOMB target.
						progress.setScaleX(0.5f);
						progress.setScaleY(0.5f);
					}
				}
			}
			
			if (canCheckCenterProgressbar) {
				// A 1 ms delay means the check repeats almost continuously on this handler's
				// looper until the flag is cleared.
				mCheckLoadingPosHandler.postDelayed(mCheckLoadingPosRunnable, 1);
			}
		}
	};
	
	/**
	 * Checks if the GL version string reports OpenGL ES 3 or above
	 */
	public static boolean IsOpenGL3Supported() {
		// Must run on a thread with a current GL context, since startsWith is called directly on
		// the result.
		String glVersion = GLES20.glGetString(GLES20.GL_VERSION);
		Log.w("SDPCommon", "Version: " + glVersion);
		
		// For example, "OpenGL ES 3.2 ..." gives true and "OpenGL ES 2.0 ..." gives false; any
		// string without either prefix counts as version 3 or above.
		if (!glVersion.startsWith("OpenGL ES 2") && !glVersion.startsWith("OpenGL ES 1")) {
			// 3.0 or above
			return true;
		} else {
			// 2.x or 1.x
			return false;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void restoreTransparentBars() {
		try {
			Window w = UnityPlayer.currentActivity.getWindow();
			w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			// This call replaces the flags just set with the same flags plus IMMERSIVE_STICKY,
			// which needs API 19 (KITKAT); any exception from either call is swallowed.
			w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Applies the flags now and once more 500 ms later.
	 */
	public static void restoreTranslucentBarsDelayed() {
		restoreTransparentBars();
		mRestoreImmersiveModeHandler.postDelayed(restoreImmersiveModeRunnable, 500);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Only clears the flag; an already posted run still executes once, sees false and does not
	 * post again.
	 */
	public static void StopCheckCenterProgressBar() {
		canCheckCenterProgressbar = false;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onStart() {
		super.onStart();
		
		// Start repositioning the loading progress bar
		canCheckCenterProgressbar = true;
		mCheckLoadingPosHandler.post(mCheckLoadingPosRunnable);
		
		// remove notifications
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes every notification this app has posted.
		notificationManager.cancelAll();
		
		final Activity activity = UnityPlayer.currentActivity;
		
		activity.runOnUiThread(new Runnable() {
		    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
		    public void run() {
		    	// This is created once per player view, so later onStart calls of the same activity skip it.
		    	if (mProgressBar == null || mFrameProgress.getParent() != mUnityPlayer.getView()) {
		    		Log.d("SDPCommon", "Create progressbar");
		    		
					mFrameProgress = new RelativeLayout(activity);
					RelativeLayout.LayoutParams flParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					mFrameProgress.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
					
			        mProgressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
			        mProgressBar.setIndeterminate(true);
			        mProgressBar.setScaleX(0.5f);
			        mProgressBar.setScaleY(0.5f);
			        
			        mFrameProgress.addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			        
			        ViewGroup rl = (ViewGroup)mUnityPlayer.getView();
					// A full-size container with bottom and horizontal-center gravity puts the
					// spinner at the bottom center.
					rl.addView(mFrameProgress, flParam);
					
					// The spinner stays hidden until StartActivityIndicator is called.
					mProgressBar.setVisibility(View.GONE);
		    	}
		    }
		});
	}
	
	/**
	 * Posts to the UI thread; mProgressBar must already have been built by onStart, because this
	 * method does not check it for null.
	 */
	public static void StartActivityIndicator() {
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
		    public void run() {
				Log.d("SDPCommon", "Start progressbar");
		        mProgressBar.setVisibility(View.VISIBLE);
		    }
		});
	}
	
	public static void StopActivityIndicator() {
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
		    public void run() {
				Log.d("SDPCommon", "Hide progressbar");
		        
				// Before onStart has built the spinner, this call does nothing.
				if (mProgressBar != null) {
					mProgressBar.setVisibility(View.GONE);
				}
		    }
		});
	}
}
