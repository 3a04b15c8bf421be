package com.unity3d.player;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view, with only what this plug-in calls. The game's
 * build brings the real engine.
 */
public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
		// The surface the engine renders the game into
		addView(new SurfaceView(activity));
	}

	public View getView() {
		return this;
	}
}
