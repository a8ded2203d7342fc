/*
 * Walks a ZipFile's entries in archive order, making directories and streaming each file entry
 * into a file under destDir through one shared 8 KB buffer. The archive is closed in a finally,
 * and an IOException ends the walk, so later entries are not unpacked.
 */
package com.ixdalia.SlideOnDesk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {

	/**
	 * Unpacks every entry of a zip file under destDir, which is made if missing. Errors are
	 * printed, and what was unpacked before them stays.
	 */
	public static void unZipFile(String zipPath, String destDir) {
		try {
			File dest = new File(destDir);
			dest.mkdirs();
			ZipFile zip = new ZipFile(zipPath);
			try {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				byte[] buf = new byte[8192];
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					// Entry names use '/' separators, which File resolves as subdirectories under
					// dest.
					File f = new File(dest, entry.getName());
					if (entry.isDirectory()) {
						f.mkdirs();
						continue;
					}
					// An archive may list a file before its directory entry, or with no directory
					// entry at all, so the parent is made here.
					f.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					OutputStream out = new FileOutputStream(f);
					try {
						int n;
						while ((n = in.read(buf)) != -1)
							out.write(buf, 0, n);
					} finally {
						out.close();
						in.close();
					}
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
