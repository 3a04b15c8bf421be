package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the Play expansion-file zip library, which no registry serves: finds the game's
 * main and patch obb files and opens them as one ZipResourceFile.
 */
public class APKExpansionSupport {
	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
		String packageName = ctx.getPackageName();
		File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
		ZipResourceFile zip = new ZipResourceFile();
		// Set by each file that fails to open, so it holds an error whenever neither opens
		IOException failure = null;
		boolean opened = false;
		// The patch file is added last, so its entries replace the main file's
		for (String name : new String[] { "main." + mainVersion, "patch." + patchVersion }) {
			try {
				zip.addPatchFile(new File(obbDir, name + "." + packageName + ".obb"));
				opened = true;
			} catch (IOException e) {
				failure = e;
			}
		}
		if (!opened) {
			throw failure;
		}
		return zip;
	}
}
