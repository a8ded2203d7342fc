/*
 * Static helpers on java.io.File: listing a directory, filtering a listing by name endings,
 * copying a directory tree and deleting one. Copying and deleting recurse into subdirectories; an
 * IOException from copying stops the copy partway, while deleting only reports the outcome.
 */
package com.ixdalia.SlideOnDesk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileHelper {

	/**
	 * Lists the entries of a directory.
	 *
	 * @return the entries, or null when dir is no readable directory
	 */
	public static File[] getFiles(String dir) {
		return new File(dir).listFiles();
	}

	/**
	 * Keeps the directories and the files whose names end with one of the endings.
	 * A null array gives an empty list.
	 */
	public static ArrayList<File> FilesArrayToFilesArrayList(File[] files, String[] endings) {
		ArrayList<File> list = new ArrayList<File>();
		if (files == null)
			return list;
		for (File f : files) {
			if (f.isDirectory()) {
				list.add(f);
				continue;
			}
			// Only the file name is lower-cased, so the endings must be lower case to match;
			// ".PNG" never matches. An empty endings array keeps only the directories.
			String name = f.getName().toLowerCase();
			for (String ending : endings) {
				if (name.endsWith(ending)) {
					list.add(f);
					break;
				}
			}
		}
		return list;
	}

	/**
	 * Copies everything inside src into dest, subdirectories included; dest is made if missing.
	 */
	public static void copyDirectory(String src, String dest) throws IOException {
		File destDir = new File(dest);
		// exists is checked first because mkdirs returns false for a directory that is already
		// there.
		if (!destDir.exists() && !destDir.mkdirs())
			throw new IOException("cannot make " + dest);
		File[] files = new File(src).listFiles();
		if (files == null)
			throw new IOException("cannot list " + src);
		for (File f : files) {
			// The copy keeps each name, and a file already at the target is overwritten.
			File target = new File(destDir, f.getName());
			if (f.isDirectory()) {
				copyDirectory(f.getAbsolutePath(), target.getAbsolutePath());
			} else {
				copyFile(f, target);
			}
		}
	}

	private static void copyFile(File src, File dest) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			// out is opened inside in's try, so in is still closed when dest cannot be opened.
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1)
					out.write(buf, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Deletes a directory with all its contents.
	 *
	 * @return true if the directory is gone
	 */
	public static boolean deleteDirectory(String dir) {
		return delete(new File(dir));
	}

	private static boolean delete(File f) {
		// Children go first because File.delete fails on a non-empty directory. Their results are
		// ignored and show only as a false from the last delete; a plain file has a null listing
		// and is deleted directly.
		File[] files = f.listFiles();
		if (files != null) {
			for (File c : files)
				delete(c);
		}
		return f.delete();
	}
}
