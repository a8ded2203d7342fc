/*
 * Streams a file through an MD5 digest in 8 KB chunks and writes the 16 result bytes as hex. The
 * stream is closed in a finally even when a read fails, and both checked exceptions are printed
 * and turned into null.
 */
package com.ixdalia.SlideOnDesk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileDigest {

	/**
	 * Returns the MD5 of a file's content as 32 lower-case hex digits, or null if the file
	 * cannot be read.
	 */
	public static String getFileMD5(File file) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1)
					md.update(buf, 0, n);
			} finally {
				in.close();
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
}
