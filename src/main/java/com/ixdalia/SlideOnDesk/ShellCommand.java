/*
 * Each Shell starts a new process of its program for every command, writes the command and exit to
 * its input, drains the output and reports whether the exit code was 0. canSU and hasBusybox probe
 * with commands that change nothing.
 */
package com.ixdalia.SlideOnDesk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs shell commands, as the app's user (sh) or as root (su).
 */
public class ShellCommand {
	/** Runs commands as root. */
	public final Shell su = new Shell("su");
	private final Shell sh = new Shell("sh");

	/** True if su runs a command as root. */
	public boolean canSU() {
		return su.runWaitFor("id");
	}

	/**
	 * True if busybox can be run.
	 *
	 * @param root whether to try it as root
	 */
	public boolean hasBusybox(boolean root) {
		return (root ? su : sh).runWaitFor("busybox true");
	}

	public static class Shell {
		private final String shell;

		Shell(String shell) {
			this.shell = shell;
		}

		/**
		 * Feeds one command to the shell and waits until it ends. Its output is read and dropped.
		 *
		 * @return true if the command exited with 0
		 */
		public boolean runWaitFor(String command) {
			try {
				// stderr is merged into stdout, so one drain empties both and the process cannot
				// block on a full pipe.
				Process p = new ProcessBuilder(shell).redirectErrorStream(true).start();
				OutputStream out = p.getOutputStream();
				// exit ends the shell after the command, and closing the stream also ends its
				// input; the bytes use the default charset.
				out.write((command + "\nexit\n").getBytes());
				out.close();
				InputStream in = p.getInputStream();
				byte[] buf = new byte[1024];
				while (in.read(buf) != -1) {
				}
				in.close();
				return p.waitFor() == 0;
			} catch (IOException e) {
				return false;
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
