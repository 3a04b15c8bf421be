/*
 * Drives the game's activity and the video plug-in end to end under Robolectric, and prints what
 * it observes instead of asserting it. A single test method reads its settings from system
 * properties and starts the activity through create, start and resume. It then exercises the
 * loading-bar check, the activity indicator, the immersive system-UI restore and the GL version
 * check. Next it writes a main expansion file, makes every decoder report the configured length,
 * and loads three videos in turn. Delayed main-looper work advances only through runFor, so each
 * delayed effect shows up where the test idles for it.
 */
package com.solsanor;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.solsanor.common.SDPNativeActivity;
import com.solsanor.videoplayer.ExpansionFiles;
import com.solsanor.videoplayer.ShadowFrameSurfaceTexture;
import com.solsanor.videoplayer.VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * Starts the game's activity as Android does and calls the plug-in as the engine's scripts do,
 * printing what it did. Run it with: mvn -q test -Dtest=PluginExample [-Dname=value ...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFrameSurfaceTexture.class)
public class PluginExample {
	/**
	 * These are the flags the decor view holds once the bars are hidden. flags() compares against
	 * this exact value, so a single extra or missing bit prints as bars shown.
	 */
	private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	/**
	 * Runs the main-looper tasks that fall due within the given time. With zero, it runs only the
	 * tasks that are already due.
	 */
	private static void runFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Prints the flags in hex, followed by whether they match IMMERSIVE exactly. For example, a
	 * value of 0 prints as 0x0 (bars shown).
	 */
	private static String flags(View decor) {
		int flags = decor.getSystemUiVisibility();
		return String.format("0x%x (%s)", flags, flags == IMMERSIVE ? "immersive, navigation hidden" : "bars shown");
	}

	/**
	 * Only VISIBLE counts as shown. INVISIBLE and GONE both print as hidden.
	 */
	private static String shown(ProgressBar bar) {
		return bar.getVisibility() == View.VISIBLE ? "shows" : "hidden";
	}

	@Test
	public void run() throws Exception {
		// Any setting can be changed with -Dname=value. seek and volume are parsed as floats, so a
		// malformed value throws before the activity is built.
		int version = Integer.getInteger("version", 1);
		String video = System.getProperty("video", "intro.mp4");
		String obbVideo = System.getProperty("obb.video", "trailer.mp4");
		String missingVideo = System.getProperty("missing.video", "missing.mp4");
		// Without obb, a small expansion file is generated below. With obb, the file it names is
		// copied in as the main expansion file.
		String obb = System.getProperty("obb");
		int lengthMillis = Integer.getInteger("length.ms", 10000);
		float seek = Float.parseFloat(System.getProperty("seek", "2.5"));
		float volume = Float.parseFloat(System.getProperty("volume", "0.5"));

		// Runs the lifecycle through resume, so the player view and the indicator exist before the
		// next lines search the view tree for them.
		final SDPNativeActivity activity = Robolectric.buildActivity(SDPNativeActivity.class).create().start().resume().get();
		System.out.println("Activity started for package " + activity.getPackageName());
		// The player view is the content view's first child. The indicator is the first child of
		// the player's last child, the same layout SDPNativeActivityTest relies on.
		final ViewGroup player = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ProgressBar indicator = (ProgressBar) ((ViewGroup) player.getChildAt(player.getChildCount() - 1)).getChildAt(0);
		System.out.println("Activity indicator after start: " + shown(indicator));
		final ProgressBar enginesBar = new ProgressBar(activity);
		// The bar is added from a posted task rather than directly. runFor(10) then runs that task
		// and gives the activity's check a chance to move the bar.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				player.addView(enginesBar);
			}
		});
		runFor(10);
		// SDPNativeActivityTest expects the bar to sit in a RelativeLayout inside the player, with
		// bottom and horizontal-centre gravity, at half scale. Any other parent prints only its
		// class name.
		ViewGroup barParent = (ViewGroup) enginesBar.getParent();
		System.out.println("Engine's loading bar: in a " + barParent.getClass().getSimpleName()
				+ (barParent == player ? " (the player view itself)" : barParent.getParent() == player ? " inside the player view" : "")
				+ (barParent instanceof RelativeLayout && ((RelativeLayout) barParent).getGravity() == (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL) ? ", bottom-centred" : "")
				+ ", scale " + enginesBar.getScaleX() + " x " + enginesBar.getScaleY());
		// After this call the activity's check no longer moves views. SDPNativeActivityTest shows
		// that a bar added afterwards stays a direct child of the player.
		SDPNativeActivity.StopCheckCenterProgressBar();

		SDPNativeActivity.StartActivityIndicator();
		System.out.println("Activity indicator after StartActivityIndicator: " + shown(indicator));
		SDPNativeActivity.StopActivityIndicator();
		System.out.println("Activity indicator after StopActivityIndicator: " + shown(indicator));

		View decor = activity.getWindow().getDecorView();
		// Sets the immersive flags at once and again after a delay. The swipe below clears them,
		// and the 500 ms idle lets the delayed restore set them back.
		SDPNativeActivity.restoreTranslucentBarsDelayed();
		System.out.println("System UI flags now: " + flags(decor));
		decor.setSystemUiVisibility(0);
		System.out.println("The user swipes the bars in: " + flags(decor));
		runFor(500);
		System.out.println("System UI flags after 500 ms: " + flags(decor));
		// The version string comes from the GL driver. IsOpenGL3Supported's answer is printed next
		// to it so the two can be compared.
		System.out.println("GL version \"" + GLES20.glGetString(GLES20.GL_VERSION) + "\": OpenGL ES 3 supported = " + SDPNativeActivity.IsOpenGL3Supported());

		// The file is named after version, the same number passed to VideoPlayer.Init below. That
		// is what lets the player find the file written here.
		File mainObb = ExpansionFiles.file("main." + version);
		if (obb == null) {
			ExpansionFiles.write(mainObb, "assets/" + obbVideo, "a video only in the expansion file\n");
		} else {
			// REPLACE_EXISTING lets a rerun overwrite the file left by an earlier run.
			Files.copy(new File(obb).toPath(), mainObb.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// Every data source reports lengthMillis of media, so GetLength prints length.ms in
		// seconds. For example, 10000 prints as 10.0.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(lengthMillis, 0));

		VideoPlayer videoPlayer = new VideoPlayer(activity);
		// VideoPlayerTest expects this call to return 125.
		System.out.println("TestPlugin: " + videoPlayer.TestPlugin());
		VideoPlayer.Init(version);
		// The array holds pairs. Index i is the video name, and i + 1 is the printed note on where
		// that video is stored.
		String[] videos = { video, "packed in the APK", obbVideo, "only in the expansion file", missingVideo, "in neither" };
		for (int i = 0; i < videos.length; i += 2) {
			// The first player goes on with the video from the APK
			VideoPlayer loaded = i == 0 ? videoPlayer : new VideoPlayer(activity);
			loaded.Load(videos[i], true);
			loaded.Play();
			loaded.SetTime(seek);
			// Runs tasks that are already due, such as the decoder finishing the seek, before the
			// time is read.
			runFor(0);
			// For a video found in neither place, mPlayer stays null and the calls above do
			// nothing. Time and length then print as 0.0.
			System.out.println("Load " + videos[i] + " (" + videos[i + 1] + "): "
					+ (loaded.mPlayer == null ? "the player is not ready and Play did nothing, " : "") + "playing " + loaded.IsPlaying()
					+ ", time " + loaded.GetTime() + " s of " + loaded.GetLength() + " s");
		}

		// No frame has been signalled yet, so this Update leaves the shadow's latched count
		// unchanged. Only the Update after onFrameAvailable latches one frame.
		videoPlayer.Update();
		System.out.println("Update before a frame arrives: " + ShadowFrameSurfaceTexture.latchedFrames + " frames latched");
		videoPlayer.onFrameAvailable(null);
		videoPlayer.Update();
		System.out.println("Update after onFrameAvailable: " + ShadowFrameSurfaceTexture.latchedFrames + " frames latched");
		videoPlayer.SetVolume(volume);
		// Reads the left channel from the decoder's shadow to show that the volume reached the
		// decoder.
		System.out.println("SetVolume: " + shadowOf(videoPlayer.mPlayer).getLeftVolume());

		float[] none = { 0, 0 }, whole = { 1, 1 };
		render(videoPlayer, "plain");
		// With the fifth flag on, the transparent program blends with one minus source alpha.
		// Turning on the sixth flag as well switches the destination factor to one. With both
		// flags off, ConfigBookRender's settings choose the book program.
		videoPlayer.SetTextureParams(none, whole, none, whole, true, false);
		render(videoPlayer, "transparent");
		videoPlayer.SetTextureParams(none, whole, none, whole, true, true);
		render(videoPlayer, "additive");
		videoPlayer.SetTextureParams(none, whole, none, whole, false, false);
		videoPlayer.ConfigBookRender(1, 0.8f, 1, 1);
		render(videoPlayer, "book");

		videoPlayer.Pause();
		System.out.println("Pause: playing " + videoPlayer.IsPlaying());
		videoPlayer.Play();
		// VideoPlayerTest shows that a stopped decoder no longer plays, even if Play is called
		// after Stop.
		videoPlayer.Stop();
		System.out.println("Stop: playing " + videoPlayer.IsPlaying());
		videoPlayer.Clean();
		// Clean releases the decoder, so its shadow state prints as end.
		System.out.println("Clean: decoder " + shadowOf(videoPlayer.mPlayer).getState().name().toLowerCase());
	}

	/**
	 * Renders once with an identity matrix, then asks the driver for the program in use and the
	 * blend state. Any destination factor other than GL_ONE prints as one minus source alpha.
	 */
	private static void render(VideoPlayer videoPlayer, String way) {
		videoPlayer.Render(new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 });
		int[] value = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, value, 0);
		int program = value[0];
		GLES20.glGetIntegerv(GLES20.GL_BLEND_DST_RGB, value, 0);
		System.out.println("Render " + way + ": program " + program + ", blending "
				+ (GLES20.glIsEnabled(GLES20.GL_BLEND) ? "on, destination factor " + (value[0] == GLES20.GL_ONE ? "one" : "one minus source alpha") : "off"));
	}
}
