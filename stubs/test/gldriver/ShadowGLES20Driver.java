package gldriver;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the device's GL driver under Robolectric: answers the GL version that the run gives
 * as -Dgl.version, and keeps the program in use, the blend destination factor and the enabled capabilities so that GL's own
 * queries of them answer as a driver would. Robolectric's ShadowGLES20 hands out the ids.
 */
@Implements(GLES20.class)
public class ShadowGLES20Driver extends ShadowGLES20 {
	private static int currentProgram;
	private static int blendDestination = GLES20.GL_ZERO;
	private static final Set<Integer> enabledCaps = new HashSet<Integer>();

	@Implementation
	protected static String glGetString(int name) {
		return name == GLES20.GL_VERSION ? System.getProperty("gl.version", "OpenGL ES 3.0") : null;
	}

	@Implementation
	protected static void glUseProgram(int program) {
		currentProgram = program;
	}

	@Implementation
	protected static void glGetIntegerv(int pname, int[] params, int offset) {
		if (pname == GLES20.GL_CURRENT_PROGRAM) {
			params[offset] = currentProgram;
		} else if (pname == GLES20.GL_BLEND_DST_RGB) {
			params[offset] = blendDestination;
		}
	}

	@Implementation
	protected static void glBlendFunc(int sfactor, int dfactor) {
		blendDestination = dfactor;
	}

	@Implementation
	protected static void glBlendFuncSeparate(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha) {
		blendDestination = dstRGB;
	}

	@Implementation
	protected static void glEnable(int cap) {
		enabledCaps.add(cap);
	}

	@Implementation
	protected static void glDisable(int cap) {
		enabledCaps.remove(cap);
	}

	@Implementation
	protected static boolean glIsEnabled(int cap) {
		return enabledCaps.contains(cap);
	}
}
