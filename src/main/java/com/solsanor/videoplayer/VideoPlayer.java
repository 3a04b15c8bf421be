/*
 * Plays a video with MediaPlayer into an external OpenGL ES texture and draws it as a quad in the
 * current GL context. It can use a plain shader, a two-sample alpha shader, or a book-overlay
 * shader. LoadV builds the quad buffers, creates the texture and its SurfaceTexture, and compiles
 * the shared static programs once. It then opens the file from the APK assets or from the
 * expansion zip that Init opened, and prepares the player on a Surface over that texture. The
 * frame callback only raises a flag; Update, on the GL thread, latches the newest frame and its
 * transform matrix, and Render draws with it. Clean releases the player, the SurfaceTexture and
 * the texture.
 */
package com.solsanor.videoplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.graphics.SurfaceTexture.OnFrameAvailableListener;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class VideoPlayer implements OnFrameAvailableListener {
	public MediaPlayer mPlayer;
	private Activity mActivity;
	/**
	 * True only between a successful prepare in LoadV and a call to Stop or Clean; every playback
	 * call does nothing while it is false.
	 */
	private boolean isReady = false;
	
	private int[] textures = new int[1];
	/**
	 * Set on the frame callback thread and cleared on the GL thread in Update, both under this
	 * object's lock.
	 */
	private volatile boolean frameAvaiable = false;
	private volatile SurfaceTexture videoTexture;
	/**
	 * Filled by Update from the SurfaceTexture; until the first frame it stays all zeros, so the
	 * shaders map every texture coordinate to (0,0).
	 */
	private float[] videoTextureTransform;
	/**
	 * Two-float vectors read by the transparent shader: the first pair places the colour sample
	 * and the second the alpha sample, each as coord*scale+offset.
	 */
	private float[] textureOffset = { 0, 0 }, textureScale = { 1, 1 }, textureOffsetTransp = { 0, 0 }, textureScaleTransp = { 1, 1 };
	private boolean isTransparent = false;
	private boolean isAdditive = false;
	
	/**
	 * Set only by ConfigBookRender; bookTexId names a GL_TEXTURE_2D that Render binds to unit 1.
	 */
	private boolean isBookRender = false;
	private int bookTexId;
	private float bookScale;
	private float bookRatioX;
	private float bookRatioY;

	private final static String vertexShaderCode = "attribute vec4 vPosition;" + "attribute vec4 vTexCoordinate;" + "uniform mat4 textureTransform;" + "varying vec2 v_TexCoordinate;"
										+ "uniform highp mat4 glstate_matrix_mvp;"
										+ "void main() { v_TexCoordinate = (textureTransform * vTexCoordinate).xy;" + " gl_Position = glstate_matrix_mvp * vPosition;" + "}";

	private final static String fragmentShaderCode = "#extension GL_OES_EGL_image_external : require\n" + "precision mediump float;" + "uniform samplerExternalOES texture;" + "varying vec2 v_TexCoordinate;"
										+ "void main () {" + " vec4 color = texture2D(texture, v_TexCoordinate);" + " gl_FragColor = color;" + "}";
	
	/**
	 * Makes two coordinates from one quad coordinate, each scaled and offset before the
	 * SurfaceTexture transform, so colour and alpha can come from different regions of one frame.
	 * For example, scale (0.5,1) with offsets (0,0) and (0.5,0) reads colour from the left half
	 * and alpha from the right.
	 */
	private final static String vertexShaderCodeTransp = "attribute vec4 vPosition;" + "attribute vec4 vTexCoordinate;" + "uniform mat4 textureTransform;"
			+ "varying vec2 v_TexCoordinate;" + "varying vec2 v_TexCoordinate2;" + "uniform vec2 v_TexOffset;" + "uniform vec2 v_TexScale;"
			+ "uniform vec2 v_TexOffset2;" + "uniform vec2 v_TexScale2;"
			+ "uniform highp mat4 glstate_matrix_mvp;"
			+ "void main() { vec4 tmp = vTexCoordinate; tmp.xy = vTexCoordinate.xy * v_TexScale + v_TexOffset; v_TexCoordinate = (textureTransform * tmp).xy;" 
			+ " tmp.xy = vTexCoordinate.xy * v_TexScale2 + v_TexOffset2; v_TexCoordinate2 = (textureTransform * tmp).xy;" 
			+ " gl_Position = glstate_matrix_mvp * vPosition;" + "}";

	/**
	 * Alpha is the green channel of the second sample, stretched from 16..235 to 0..1: green
	 * 16/255 gives 0, and 235/255 gives (219/255)*(255/219) = 1. Greens outside that band give
	 * alpha below 0 or above 1.
	 */
	private final static String fragmentShaderCodeTransp = "#extension GL_OES_EGL_image_external : require\n" + "precision mediump float;" + "uniform samplerExternalOES texture;"
			+ "varying vec2 v_TexCoordinate;" + "varying vec2 v_TexCoordinate2;" + "void main () {"
			+ " vec4 color = texture2D(texture, v_TexCoordinate); vec4 color2 = texture2D(texture, v_TexCoordinate2); color.a = (color2.g - (16.0/255.0)) * (255.0/(235.0-16.0)) ; gl_FragColor = color;"
			+ "}";
	
	/**
	 * The second coordinate is the raw quad coordinate, so the book texture ignores the
	 * SurfaceTexture transform while the video uses it.
	 */
	private final static String vertexShaderCodeBook = "attribute vec4 vPosition;" + "attribute vec4 vTexCoordinate;" + "uniform mat4 textureTransform;"
			+ "varying vec2 v_TexCoordinate;" + "varying vec2 v_TexCoordinate2;" + "uniform highp mat4 glstate_matrix_mvp;"
			+ "void main() { v_TexCoordinate = (textureTransform * vTexCoordinate).xy;"
			+ " v_TexCoordinate2 = (vTexCoordinate).xy;" 
			+ " gl_Position = glstate_matrix_mvp * vPosition;" + "}";

	/**
	 * Inside a centred square from off1 to off2, the book colour is laid over a grey of the video
	 * by the book's alpha, and the two alphas are added; outside that square only the book shows.
	 * With bookScale 0.8, off1 = 0.1 and off2 = 0.9, and with ratios of 1 a video coordinate of
	 * 0.1 maps to (0.1-0.5)/0.8+0.5 = 0 and 0.9 maps to 1, so the video fills that square.
	 */
	private final static String fragmentShaderCodeBook = "#extension GL_OES_EGL_image_external : require\n" + "precision mediump float;" 
			+ "uniform samplerExternalOES texture;" + "uniform sampler2D texture2;" 
			+ "uniform float bookScale;"
			+ "uniform float bookRatioX;"
			+ "uniform float bookRatioY;"
			+ "varying vec2 v_TexCoordinate;" + "varying vec2 v_TexCoordinate2;" 			
			+ "void main () {"
			+ "vec4 col = vec4(0.0,0.0,0.0,0.0);"
			+ "vec4 c = texture2D(texture2, v_TexCoordinate2);"
			+ "float off1 = (1.0-1.0*bookScale)/2.0;"
			+ "float off2 = 1.0-off1;"
			+ "vec2 uv2 = (v_TexCoordinate - 0.5)/bookScale+0.5;"
			+ "vec2 Scale2 = vec2(bookRatioX,bookRatioY);"
			+ "uv2 = (uv2-0.5) / Scale2 +0.5;"
			+ "vec4 c2 = texture2D(texture, uv2);"
			+ "if(v_TexCoordinate2.x > off1 && v_TexCoordinate2.x < off2 && v_TexCoordinate2.y > off1 && v_TexCoordinate2.y < off2){"
			+ "\tcol.rgb = (c.rgb*c.a + (1.0-c.a)*(c2.r + c2.b + c2.g) / 3.0);" 
			+ "\tcol.a = (c.a + c2.a) ;" 
			+ "}"
			+ "else{"
			+ "\tcol.rgb = (c.rgb) ;"
			+ "\tcol.a = (c.a) ;" 
			+ "}"
			+ " gl_FragColor = col;" 
			+ "}";

	/**
	 * Static and shared by all instances; -1 means not yet created, so loadShaders builds each
	 * shader and program only once per process.
	 */
	private static int vertexShaderHandle = -1, vertexShaderHandleTransp = -1, vertexShaderHandleBook = -1;
	private static int fragmentShaderHandle = -1, fragmentShaderHandleTransp = -1, fragmentShaderHandleBook = -1;
	private static int shaderProgram = -1, shaderProgramTransp = -1, shaderProgramBook = -1;

	private static final float squareSize = 0.5f;

	/**
	 * Four corners of three floats each (top-left, bottom-left, bottom-right, top-right) on a 1x1
	 * square centred on the origin.
	 */
	private static final float squareCoords[] = { -squareSize, squareSize, 0.0f, -squareSize, -squareSize, 0.0f, squareSize, -squareSize, 0.0f, squareSize,
		squareSize, 0.0f };
	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;

	/**
	 * Two triangles over those corners, 0-1-2 and 0-2-3, cover the quad.
	 */
	static final private short drawOrder[] = { 0, 1, 2, 0, 2, 3 };
	private ShortBuffer drawListBuffer;

	/**
	 * Four floats per vertex (s, t, 0, 1), matching the corners: top-left (0,1), bottom-left
	 * (0,0), bottom-right (1,0), top-right (1,1). The fourth component lets the 4x4 texture
	 * transform apply its translation.
	 */
	private float textureCoords[] = { 0, 1, 0, 1, 0, 0, 0, 1, 1, 0, 0, 1, 1, 1, 0, 1 };

	private static ZipResourceFile mAPKExpansionFile;
	
	/**
	 * Must run before LoadV for files in the expansion zip to be found; the given version is used
	 * as the main file version.
	 */
	public static void Init(int packageVersion) {
		Context ctx = UnityPlayer.currentActivity.getBaseContext();
		int mainFileVersion = packageVersion;
		
		int patchFileVersion = 0;
		Log.d("VideoPlayer", "Open obb " + mainFileVersion + " " + patchFileVersion);
		
		// Try to open a APK Expansion File
		try {
			// Uses patch version 0. If this throws, mAPKExpansionFile stays null and LoadV can
			// only open files packed in the APK.
			mAPKExpansionFile = APKExpansionSupport.getAPKExpansionZipFile(ctx, mainFileVersion, patchFileVersion);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public VideoPlayer() {
		Log.i("VideoPlayer", "Constructor called");
		videoTextureTransform = new float[16];		
	}	
	

	public VideoPlayer(Activity currentActivity) {
		Log.i("VideoPlayer", "Constructor called with currentActivity = " + currentActivity);
		mActivity = currentActivity;
		videoTextureTransform = new float[16];		
	}

	public int TestPlugin() {
		Log.i("VideoPlayer", "Test");
		return 125;
	}
	
	public void Load(String path, boolean looping) {
		LoadV(path, looping, 1);
	}

	/**
	 * Needs a current GL context, since it creates the texture and programs. openFd on APK assets
	 * only works for files stored uncompressed; on failure the same path is looked up under
	 * assets/ in the expansion zip. Any failure leaves isReady false.
	 */
	public void LoadV(String path, boolean looping, int packageVersion) {
		isReady = false;

		Log.i("VideoPlayer", "Load");

		setupVertexBuffer();
		// Each call makes a new texture and SurfaceTexture for the player below to draw into;
		// Clean releases them.
		setupTexture();
		loadShaders();
		
		Log.i("VideoPlayer", "Opening file " + path);

		AssetFileDescriptor afd = null;
		try {
			afd = UnityPlayer.currentActivity.getResources().getAssets().openFd(path);
		} catch (IOException e) {
			Log.e("VideoPlayer", "Error opening video in apk : " + e.getLocalizedMessage() + " " + e.toString());
			if (mAPKExpansionFile != null) {
				afd = mAPKExpansionFile.getAssetFileDescriptor("assets/" + path);
			} else {
				Log.e("VideoPlayer", "Could not open obb file");
			}
		}
		
		if ( afd == null) {
			Log.e("VideoPlayer", "Error opening video in apk or obb");
		} else {
			mPlayer = new MediaPlayer();
	
			try {
				mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				Surface surface = new Surface(videoTexture);
				mPlayer.setSurface(surface);
				// The player keeps its own reference to the surface, so ours can go
				surface.release();
	
				// Drops any flag left from an earlier surface so that Update waits for a frame
				// from this player.
				synchronized (this) {
					frameAvaiable = false;
				}
	
				mPlayer.setLooping(looping);
				// Synchronous prepare, which blocks until the media is ready; only after it
				// succeeds do the playback calls act.
				mPlayer.prepare();
				isReady = true;
	
			} catch (IOException e) {
				Log.e("VideoPlayer", "Video not found " + path +  " " + e.getLocalizedMessage());
			} catch (Exception e) {
				Log.e("VideoPlayer", "Error " + e.getLocalizedMessage());
			}

			// The player keeps its own copy of the descriptor
			try {
				afd.close();
			} catch (IOException e) {
				Log.e("VideoPlayer", "Error closing video " + e.getLocalizedMessage());
			}
	
			Log.i("VideoPlayer", "Load End");
		}
	}

	public void Play() {
		if (isReady) {
			mPlayer.start();
		}
	}

	public void Stop() {
		if (isReady) {
			mPlayer.stop();
			// A stopped player needs a new prepare before it can play
			isReady = false;
		}
	}

	public void Pause() {
		if (isReady) {
			mPlayer.pause();
		}
	}

	public float GetTime() {
		// MediaPlayer reports milliseconds; 1500 ms becomes 1.5 s.
		return isReady ? (mPlayer.getCurrentPosition() * 1.0f / 1000.0f) : 0;
	}

	public float GetLength() {
		return isReady ? (mPlayer.getDuration() * 1.0f / 1000.0f) : 0;
	}

	public void SetTime(float time) {
		if (isReady) {
			// 2.25 s becomes 2250 ms; the cast drops fractions of a millisecond.
			mPlayer.seekTo((int) (time * 1000.0f));
		}
	}

	/**
	 * Must run on the GL thread that owns the texture, before Render, since updateTexImage binds
	 * the newest frame to the external texture. If several frames arrived since the last call,
	 * only the latest is latched.
	 */
	public void Update() {
		synchronized (this) {
			if (frameAvaiable && isReady) {
				videoTexture.updateTexImage();
				videoTexture.getTransformMatrix(videoTextureTransform);
				frameAvaiable = false;
			}
		}
	}

	public boolean IsPlaying() {
		return isReady && (mPlayer != null) && mPlayer.isPlaying();
	}

	/**
	 * Uses videoTexture directly, so LoadV must have run first. The listener is removed first so
	 * that no callback sets the flag during teardown.
	 */
	public void Clean() {
		Log.d("VideoPlayer", "Clean player");

		videoTexture.setOnFrameAvailableListener(null);
		// Only a prepared player can be stopped
		if (isReady) {
			mPlayer.stop();
		}
		isReady = false;
		
		videoTexture.release();
		
		GLES20.glDeleteTextures(1, textures, 0);

		// mPlayer is null when Load found no video
		if (mPlayer != null) {
			mPlayer.release();
		}
	}

	public void SetVolume(float volum) {
		if (mPlayer != null) {
			mPlayer.setVolume(volum, volum);
		}
	}
		
	/**
	 * The arrays are kept by reference, so later changes by the caller take effect on the next
	 * Render. Each array needs at least two floats, because Render uploads each as one vec2.
	 */
	public void SetTextureParams(float[] offset, float[] scale, float[] off2, float[] scale2, boolean isTransp, boolean isAdditive) {
		textureOffset = offset;
		textureScale = scale;
		textureOffsetTransp = off2;
		textureScaleTransp = scale2;
		this.isAdditive = isAdditive;
		this.isTransparent = isTransp;
	}	
	
	/**
	 * Also sets isTransparent, which Render needs before it uploads the book uniforms.
	 */
	public void ConfigBookRender(int texId, float scale, float ratioX, float ratioY) {
		isBookRender = true;
		isTransparent = true;
		bookTexId = texId;		
		bookScale = scale;
		bookRatioX = ratioX;
		bookRatioY = ratioY;
	}
	
	/**
	 * Picks the book program over the transparent one over the plain one, sets blending and
	 * uniforms, and draws the quad from client-side arrays. modelviewmatrix must hold 16 floats in
	 * column-major order.
	 */
	public void Render(float[] modelviewmatrix) {
		// Unbinds any buffers left by the host so that the pointer arguments below are read as
		// client memory, not as offsets into a buffer object.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

		int programId = shaderProgram;
		
		if (isTransparent) {
			programId = shaderProgramTransp;
		}
		
		if (isBookRender) {
			programId = shaderProgramBook;
		}		

		GLES20.glUseProgram(programId);
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		
		// Names missing from the chosen program give -1, and GL ignores uniform calls on -1, so
		// every lookup can run for every program.
		int textureParamHandle = GLES20.glGetUniformLocation(programId, "texture");
		int texture2ParamHandle = GLES20.glGetUniformLocation(programId, "texture2");
		int textureCoordinateHandle = GLES20.glGetAttribLocation(programId, "vTexCoordinate");
		int positionHandle = GLES20.glGetAttribLocation(programId, "vPosition");
		int textureTranformHandle = GLES20.glGetUniformLocation(programId, "textureTransform");
		int modelmatrixHandle = GLES20.glGetUniformLocation(programId, "glstate_matrix_mvp");
		int textureOffsetHandle = GLES20.glGetUniformLocation(programId, "v_TexOffset");
		int texture2OffsetHandle = GLES20.glGetUniformLocation(programId, "v_TexOffset2");
		int textureScaleHandle = GLES20.glGetUniformLocation(programId, "v_TexScale");
		int texture2ScaleHandle = GLES20.glGetUniformLocation(programId, "v_TexScale2");
		int bookScalehandle = GLES20.glGetUniformLocation(programId, "bookScale");
		int bookRatioXHandle = GLES20.glGetUniformLocation(programId, "bookRatioX");
		int bookRatioYHandle = GLES20.glGetUniformLocation(programId, "bookRatioY");
		
		if (isBookRender) {
			// Colour is blended by source alpha, while the source and destination alphas are
			// summed.
			GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);

			GLES20.glBlendEquationSeparate(GLES20.GL_FUNC_ADD, GLES20.GL_FUNC_ADD);
			GLES20.glEnable(GLES20.GL_BLEND);
		} else if (isTransparent && isAdditive) {
			// Additive mode: the video colour, weighted by its alpha, is added to what is already
			// drawn.
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);

			GLES20.glBlendEquationSeparate(GLES20.GL_FUNC_ADD, GLES20.GL_FUNC_ADD);
			GLES20.glEnable(GLES20.GL_BLEND);
		} else if ( isTransparent ) {
			GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

			GLES20.glBlendEquationSeparate(GLES20.GL_FUNC_ADD, GLES20.GL_FUNC_ADD);
			GLES20.glEnable(GLES20.GL_BLEND);
		} else {
			GLES20.glDisable(GLES20.GL_BLEND);
		}
		
		if ( isTransparent ) {
			if ( isBookRender ) {
				GLES20.glUniform1f(bookScalehandle, bookScale);
				GLES20.glUniform1f(bookRatioXHandle, bookRatioX);
				GLES20.glUniform1f(bookRatioYHandle, bookRatioY);
			} else {
				GLES20.glUniform2fv(textureOffsetHandle, 1, textureOffset, 0);
				GLES20.glUniform2fv(texture2OffsetHandle, 1, textureOffsetTransp, 0);
				GLES20.glUniform2fv(textureScaleHandle, 1, textureScale, 0);
				GLES20.glUniform2fv(texture2ScaleHandle, 1, textureScaleTransp, 0);				
			}
		}

		GLES20.glEnableVertexAttribArray(positionHandle);
		// Stride 12 is three floats of four bytes each.
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);

		// Set the sampler texture unit to our video texture
		GLES20.glUniform1i(textureParamHandle, 0);
		// texture2 exists only in the book program, and unit 1 is bound below only in that mode.
		GLES20.glUniform1i(texture2ParamHandle, 1);
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
		
		if (isBookRender) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bookTexId);			
		}
		

		GLES20.glEnableVertexAttribArray(textureCoordinateHandle);
		// Four tightly packed components per vertex, as laid out in textureCoords.
		GLES20.glVertexAttribPointer(textureCoordinateHandle, 4, GLES20.GL_FLOAT, false, 0, textureBuffer);
		

		GLES20.glUniformMatrix4fv(textureTranformHandle, 1, false, videoTextureTransform, 0);

		GLES20.glUniformMatrix4fv(modelmatrixHandle, 1, false, modelviewmatrix, 0);

		// Six indices, giving two triangles.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDisableVertexAttribArray(textureCoordinateHandle);
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		synchronized (this) {
			frameAvaiable = true;
		}
	}

	void checkGlError(String op) {
		int error;
		// glGetError returns one queued error per call, so the loop drains them all.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e("SurfaceTest", op + ": glError " + GLUtils.getEGLErrorString(error));
		}
	}

	/**
	 * GL reads these through native pointers, so the buffers are direct and in native byte order.
	 * position(0) rewinds after put so that drawing starts at the first element.
	 */
	private void setupVertexBuffer() {
		// Draw list buffer

		ByteBuffer dlb = ByteBuffer.allocateDirect(drawOrder.length * 2);
		dlb.order(ByteOrder.nativeOrder());
		drawListBuffer = dlb.asShortBuffer();
		drawListBuffer.put(drawOrder);
		drawListBuffer.position(0);

		// Vertex buffer
		ByteBuffer bb = ByteBuffer.allocateDirect(squareCoords.length * 4);
		bb.order(ByteOrder.nativeOrder());

		vertexBuffer = bb.asFloatBuffer();
		vertexBuffer.put(squareCoords);
		vertexBuffer.position(0);
	}

	private void loadShaders() {

		// Compiles and links the three programs, skipping any whose static handle is already set.
		Log.i("Video Player", "Load shaders");
		// Compile vertex shader

		if (vertexShaderHandle == -1) {
			vertexShaderHandle = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
			GLES20.glShaderSource(vertexShaderHandle, vertexShaderCode);
			GLES20.glCompileShader(vertexShaderHandle);
			checkGlError("Vertex shader compile");
		}

		// Compile fragment shader

		if (fragmentShaderHandle == -1) {
			fragmentShaderHandle = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
			GLES20.glShaderSource(fragmentShaderHandle, fragmentShaderCode);
			GLES20.glCompileShader(fragmentShaderHandle);
			checkGlError("Pixel shader compile");
		}

		// Create the program that will link them together

		if (shaderProgram == -1) {
			shaderProgram = GLES20.glCreateProgram();
			GLES20.glAttachShader(shaderProgram, vertexShaderHandle);
			GLES20.glAttachShader(shaderProgram, fragmentShaderHandle);
			GLES20.glLinkProgram(shaderProgram);

			checkGlError("Shader program compile");

			int[] status = new int[1];
			GLES20.glGetProgramiv(shaderProgram, GLES20.GL_LINK_STATUS, status, 0);

			if (status[0] != GLES20.GL_TRUE) {
				String error = GLES20.glGetProgramInfoLog(shaderProgram);
				Log.e("SurfaceTest", "Error while linking program:\n" + error);
			}
		}
		
		if (vertexShaderHandleTransp == -1) {
			vertexShaderHandleTransp = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
			GLES20.glShaderSource(vertexShaderHandleTransp, vertexShaderCodeTransp);
			GLES20.glCompileShader(vertexShaderHandleTransp);
			checkGlError("Vertex shader 2 compile");
		}

		// Compile fragment shader

		if (fragmentShaderHandleTransp == -1) {
			fragmentShaderHandleTransp = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
			GLES20.glShaderSource(fragmentShaderHandleTransp, fragmentShaderCodeTransp);
			GLES20.glCompileShader(fragmentShaderHandleTransp);
			checkGlError("Pixel shader 2 compile");
		}

		// Create the program that will link them together

		if (shaderProgramTransp == -1) {
			shaderProgramTransp = GLES20.glCreateProgram();
			GLES20.glAttachShader(shaderProgramTransp, vertexShaderHandleTransp);
			GLES20.glAttachShader(shaderProgramTransp, fragmentShaderHandleTransp);
			GLES20.glLinkProgram(shaderProgramTransp);

			checkGlError("Shader program 2 compile");
		}
		
		if (vertexShaderHandleBook == -1) {
			vertexShaderHandleBook = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
			GLES20.glShaderSource(vertexShaderHandleBook, vertexShaderCodeBook);
			GLES20.glCompileShader(vertexShaderHandleBook);
			checkGlError("Vertex shader 2 compile");
		}

		// Compile fragment shader

		if (fragmentShaderHandleBook == -1) {
			fragmentShaderHandleBook = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
			GLES20.glShaderSource(fragmentShaderHandleBook, fragmentShaderCodeBook);
			GLES20.glCompileShader(fragmentShaderHandleBook);
			checkGlError("Pixel shader 2 compile");
		}

		// Create the program that will link them together

		if (shaderProgramBook == -1) {
			shaderProgramBook = GLES20.glCreateProgram();
			GLES20.glAttachShader(shaderProgramBook, vertexShaderHandleBook);
			GLES20.glAttachShader(shaderProgramBook, fragmentShaderHandleBook);
			GLES20.glLinkProgram(shaderProgramBook);

			checkGlError("Shader program 2 compile");
		}		
	}

	/**
	 * Uses a direct, native-order buffer for the same reason as the vertex data. The texture is
	 * bound as GL_TEXTURE_EXTERNAL_OES on unit 0, which Render samples through samplerExternalOES.
	 */
	private void setupTexture() {
		ByteBuffer texturebb = ByteBuffer.allocateDirect(textureCoords.length * 4);
		texturebb.order(ByteOrder.nativeOrder());

		textureBuffer = texturebb.asFloatBuffer();
		textureBuffer.put(textureCoords);
		textureBuffer.position(0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

		// Generate the actual texture
		GLES20.glGenTextures(1, textures, 0);
		checkGlError("Texture generate");

		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
		checkGlError("Texture bind");

		videoTexture = new SurfaceTexture(textures[0]);
		// Frame callbacks from this texture go to this instance's onFrameAvailable.
		videoTexture.setOnFrameAvailableListener(this);
	}
}
