package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

/**
 * Stand-in for the Play expansion-file zip library, which no registry serves: the entries of one
 * or more zip files, each read as a span of its zip file.
 */
public class ZipResourceFile {
	private static class Entry {
		File file;
		long offset;
		long length;
		boolean stored;
	}

	private final HashMap<String, Entry> mEntries = new HashMap<String, Entry>();

	void addPatchFile(File file) throws IOException {
		ZipFile zip = ZipFile.builder().setFile(file).get();
		try {
			for (ZipArchiveEntry zipEntry : Collections.list(zip.getEntries())) {
				Entry entry = new Entry();
				entry.file = file;
				entry.offset = zipEntry.getDataOffset();
				entry.length = zipEntry.getCompressedSize();
				entry.stored = zipEntry.getMethod() == ZipArchiveEntry.STORED;
				mEntries.put(zipEntry.getName(), entry);
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * Null for a missing entry, and for a compressed one, which no descriptor can read as it is.
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
		Entry entry = mEntries.get(assetPath);
		if (entry == null || !entry.stored) {
			return null;
		}
		try {
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(entry.file, ParcelFileDescriptor.MODE_READ_ONLY);
			return new AssetFileDescriptor(pfd, entry.offset, entry.length);
		} catch (FileNotFoundException e) {
			return null;
		}
	}
}
