package com.solsanor.videoplayer;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The game's expansion files, as the store puts them on the device.
 */
public class ExpansionFiles {
	public static File file(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.solsanor.melissak");
		dir.mkdirs();
		return new File(dir, name + ".com.solsanor.melissak.obb");
	}

	/**
	 * Writes a zip of the given names and texts, stored uncompressed as expansion files are.
	 */
	public static void write(File file, String... entries) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				byte[] data = entries[i + 1].getBytes(StandardCharsets.ISO_8859_1);
				ZipEntry entry = new ZipEntry(entries[i]);
				CRC32 crc = new CRC32();
				crc.update(data);
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				entry.setCrc(crc.getValue());
				zip.putNextEntry(entry);
				zip.write(data);
			}
		}
	}
}
