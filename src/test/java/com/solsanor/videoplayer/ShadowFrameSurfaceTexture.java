package com.solsanor.videoplayer;

import android.graphics.SurfaceTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceTexture;

/**
 * Counts the frames latched into the video texture, which Robolectric's SurfaceTexture drops.
 */
@Implements(SurfaceTexture.class)
public class ShadowFrameSurfaceTexture extends ShadowSurfaceTexture {
	public static int latchedFrames;

	@Implementation
	protected void updateTexImage() {
		latchedFrames++;
	}
}
