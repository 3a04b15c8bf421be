/*
 * Tests the video plug-in's loading, playback, timing, frame latching, rendering and release
 * against Robolectric's MediaPlayer shadow. Before each test, it resets the static expansion-file
 * handle, makes invalid decoder calls fail, builds the activity and gives every data source a
 * ten-second length. File descriptors are turned into short data-source names, so a test can tell
 * which file or zip entry a player opened. Helpers write expansion files, load a path into a new
 * player, and check the playing state and source together.
 */
package com.solsanor.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.opengl.GLES20;
import android.os.Looper;

import com.solsanor.common.SDPNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFrameSurfaceTexture.class)
public class VideoPlayerTest {
	private Activity activity;

	@Before
	public void startGame() {
		// Each test starts as a new process would, before any expansion file is open
		ReflectionHelpers.setStaticField(VideoPlayer.class, "mAPKExpansionFile", null);
		// The decoder fails on a call it can't take in its state, as a device's does
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "ASSERT");
		// setup runs the activity through its whole start-up. The check on progress bars is then
		// stopped.
		activity = Robolectric.buildActivity(SDPNativeActivity.class).setup().get();
		SDPNativeActivity.StopCheckCenterProgressBar();
		// Every source reports 10000 ms, which GetLength turns into the 10 s the timing test
		// expects.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// The decoder's data source is named by the first line of the bytes it was given
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			// Reads at most 32 bytes from the descriptor's offset, so a name must fit in them. For
			// a zip entry, the offset is where its stored data starts, so the name is that entry's
			// text.
			ByteBuffer bytes = ByteBuffer.allocate(32);
			try {
				new FileInputStream(fd).getChannel().read(bytes, offset);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			// The bytes are decoded as ISO-8859-1, the charset ExpansionFiles writes with, and cut
			// at the first newline. For example, the entry text main clip plus a newline becomes
			// main clip.
			return new String(bytes.array(), 0, bytes.position(), StandardCharsets.ISO_8859_1).split("\n")[0];
		});
	}

	private static void writeObb(String name, String... entries) throws IOException {
		ExpansionFiles.write(ExpansionFiles.file(name), entries);
	}

	private VideoPlayer load(String path) {
		// Each call builds a new player, so tests never share decoder state.
		VideoPlayer player = new VideoPlayer(activity);
		player.Load(path, true);
		return player;
	}

	/**
	 * Calls Play, then checks both the playing state and the decoder's source, so a player playing
	 * the wrong file also fails.
	 */
	private static void assertPlaying(String source, VideoPlayer player) {
		player.Play();
		assertTrue(player.IsPlaying());
		assertEquals(DataSource.toDataSource(source), shadowOf(player.mPlayer).getDataSource());
	}

	@Test
	public void loadsVideoPackedInApk() {
		VideoPlayer.Init(1);
		VideoPlayer player = load("intro.mp4");
		assertEquals(125, player.TestPlugin());
		// A video packed in the APK is expected under the source name apk video.
		assertPlaying("apk video", player);
		assertTrue(player.mPlayer.isLooping());
		// A stopped decoder is no longer ready to play
		player.Stop();
		player.Play();
		assertFalse(player.IsPlaying());
	}

	@Test
	public void loadsFromExpansionFilesWithPatchOverMain() throws IOException {
		// main.3 and patch.0 both hold clip.mp4, and the patch copy must win. extra.mp4 exists
		// only in main.3 and must still be found, so the two files are merged entry by entry.
		writeObb("main.3", "assets/clip.mp4", "main clip\n", "assets/extra.mp4", "main extra\n");
		writeObb("patch.0", "assets/clip.mp4", "patch clip\n");
		VideoPlayer.Init(3);
		assertPlaying("patch clip", load("clip.mp4"));
		assertPlaying("main extra", load("extra.mp4"));
	}

	@Test
	public void missingVideoLeavesPlayerNotReady() throws IOException {
		// clip.mp4 is first looked up at version 1, where this test writes no expansion file.
		// missing.mp4 is then looked up in a main.2 that lacks it.
		VideoPlayer.Init(1);
		assertNotReady(load("clip.mp4"));
		writeObb("main.2", "assets/clip.mp4", "main clip\n");
		VideoPlayer.Init(2);
		assertNotReady(load("missing.mp4"));
	}

	/**
	 * Each call must do nothing on a player that never got a decoder. mPlayer stays null, and the
	 * getters answer false and zero instead of throwing.
	 */
	private static void assertNotReady(VideoPlayer player) {
		player.Play();
		player.SetVolume(0.5f);
		player.Clean();
		assertNull(player.mPlayer);
		assertFalse(player.IsPlaying());
		assertEquals(0f, player.GetTime(), 0f);
		assertEquals(0f, player.GetLength(), 0f);
	}

	@Test
	public void timesConvertBetweenSecondsAndMilliseconds() {
		VideoPlayer player = load("intro.mp4");
		player.Play();
		// 2.2509 s becomes 2250 ms, cut rather than rounded up to 2251, and reads back as 2.25 s.
		player.SetTime(2.2509f);
		// The decoder completes the seek on the main looper
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2250, player.mPlayer.getCurrentPosition());
		assertEquals(2.25f, player.GetTime(), 0f);
		assertEquals(10f, player.GetLength(), 0f);
	}

	@Test
	public void updateLatchesOnlyAfterFrameArrives() {
		VideoPlayer player = load("intro.mp4");
		// latchedFrames is static and never reset, so the test compares against its starting count
		// rather than zero.
		int latched = ShadowFrameSurfaceTexture.latchedFrames;
		player.Update();
		assertEquals(latched, ShadowFrameSurfaceTexture.latchedFrames);
		player.onFrameAvailable(null);
		// Two Updates after one frame latch only once, because the first Update uses up the
		// signal.
		player.Update();
		player.Update();
		assertEquals(latched + 1, ShadowFrameSurfaceTexture.latchedFrames);
	}

	private static void assertRendered(VideoPlayer player, String program, boolean blend) {
		// An all-zero matrix is enough, since only the chosen program and the blend state are
		// checked.
		player.Render(new float[16]);
		int[] current = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, current, 0);
		// The expected id is read from the player's static field of the given name, so the check
		// does not depend on which ids the GL shadow hands out.
		assertEquals((int) ReflectionHelpers.getStaticField(VideoPlayer.class, program), current[0]);
		assertEquals(blend, GLES20.glIsEnabled(GLES20.GL_BLEND));
	}

	private static int blendDestination() {
		int[] factor = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_BLEND_DST_RGB, factor, 0);
		return factor[0];
	}

	@Test
	public void renderPicksBookOverTransparentOverPlain() {
		VideoPlayer player = load("intro.mp4");
		float[] none = { 0, 0 }, whole = { 1, 1 };
		assertRendered(player, "shaderProgram", false);
		// The sixth flag alone changes nothing: the plain program is still used and blending stays
		// off. Together with the fifth flag, it only switches the destination factor from one
		// minus source alpha to one.
		player.SetTextureParams(none, whole, none, whole, false, true);
		assertRendered(player, "shaderProgram", false);
		player.SetTextureParams(none, whole, none, whole, true, false);
		assertRendered(player, "shaderProgramTransp", true);
		assertEquals(GLES20.GL_ONE_MINUS_SRC_ALPHA, blendDestination());
		player.SetTextureParams(none, whole, none, whole, true, true);
		assertRendered(player, "shaderProgramTransp", true);
		assertEquals(GLES20.GL_ONE, blendDestination());
		player.SetTextureParams(none, whole, none, whole, false, false);
		// With both flags off, the book settings choose the book program. That program blends with
		// one minus source alpha and is a different program from the plain one.
		player.ConfigBookRender(7, 0.8f, 1f, 1f);
		assertRendered(player, "shaderProgramBook", true);
		assertEquals(GLES20.GL_ONE_MINUS_SRC_ALPHA, blendDestination());
		assertNotEquals(ReflectionHelpers.getStaticField(VideoPlayer.class, "shaderProgram"), ReflectionHelpers.getStaticField(VideoPlayer.class, "shaderProgramBook"));
	}

	@Test
	public void cleanReleasesPlayer() {
		VideoPlayer player = load("intro.mp4");
		player.Play();
		player.Clean();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.mPlayer).getState());
		// A decoder that could not read the video is released too
		ShadowMediaPlayer.addException(DataSource.toDataSource("apk video"), new IOException("unreadable"));
		player = load("intro.mp4");
		assertFalse(player.IsPlaying());
		player.Clean();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.mPlayer).getState());
	}
}
