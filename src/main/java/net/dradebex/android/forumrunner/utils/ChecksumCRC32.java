/*
 * Computes the CRC32 of a file's bytes by streaming them through an 8 KB buffer, so the whole file
 * is never held in memory.
 */
package net.dradebex.android.forumrunner.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class ChecksumCRC32 {
	/**
	 * CRC32 of the file's contents, or 0 when it cannot be read.
	 */
	public static long doChecksum(String path) {
		CRC32 crc = new CRC32();
		InputStream in = null;

		try {
			in = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				crc.update(buffer, 0, read);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A missing or unreadable file also gives 0, which a caller cannot tell apart from a
			// file whose real checksum is 0.
			return 0;
		} finally {
			// The stream is closed in finally, so it is closed on both the success path and the
			// error path.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) { }
			}
		}

		return crc.getValue();
	}
}
