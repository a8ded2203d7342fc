/*
 * Gives each launcher test a device to run on. installApp registers apps in Robolectric's package
 * manager so that a MAIN/LAUNCHER query finds them, and seenFirstUse writes settings.
 * startLauncher builds the HOME activity and pumps the main looper until Main reports the app list
 * loaded. Tests call installApp and the settings helpers before startLauncher, so both are in
 * place when the activity is created. The controller and activity fields hold the last started
 * instance, and restartLauncher needs a previous startLauncher to have set them.
 */
package com.ixdalia.SlideOnDesk;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import java.util.function.BooleanSupplier;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * What the launcher's tests share: apps installed the way a device holds them, and the launcher started
 * as Android starts it (the Application Main, then the HOME activity), with its posted work and its
 * loader threads run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class LauncherTestBase {
	protected Main main;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	protected Main main() {
		// Fetched lazily from Robolectric, so installApp and the settings helpers can run before
		// any activity exists; the cast throws ClassCastException if the test's Application is not
		// a Main.
		if (main == null) main = (Main) RuntimeEnvironment.getApplication();
		return main;
	}

	/** Installs an app with one launcher activity, PKG.Main, labelled LABEL. */
	protected ComponentName installApp(String pkg, String label, boolean system) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		// System apps get only FLAG_SYSTEM; all other apps get no flags at all.
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		// A sourceDir is set so the ApplicationInfo does not carry a null path; no file exists at
		// that path.
		info.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
		ShadowPackageManager packages = shadowOf(main().getPackageManager());
		packages.installPackage(info);
		ComponentName component = new ComponentName(pkg, pkg + ".Main");
		// The activity gets the same label as the app, so a label read from either one yields
		// LABEL, e.g. "Mail".
		packages.addActivityIfNotPresent(component).nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// Without the MAIN/LAUNCHER filter, the activity would not appear in a query for
		// launchable activities and would never reach the app list.
		packages.addIntentFilterForActivity(component, filter);
		return component;
	}

	/** Settings as a user who has seen the first-use dialog and this version's update log has them. */
	protected void seenFirstUse() {
		// getSettings then loads the stored values back into Main, so the launcher's start sees
		// them.
		main().putOtherSettings();
		main().getSettings();
	}

	/** Starts the HOME activity and waits until the app list is loaded and shown. */
	protected MainActivity startLauncher() {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		// setup() takes the activity through create, start, postCreate, resume and visible, as
		// Robolectric's ActivityController does.
		controller = Robolectric.buildActivity(MainActivity.class, home).setup();
		activity = controller.get();
		// The list is loaded on other threads, so a single idle() is not enough; this polls until
		// both of Main's flags are set.
		waitUntil(() -> main().appListLoaded && main().appListFirstLoaded);
		return activity;
	}

	/** Destroys the activity and starts it again, as after a restart of the desktop. */
	protected MainActivity restartLauncher() {
		// The old activity goes through pause, stop and destroy before a new controller replaces
		// it, so its own teardown runs first.
		controller.pause().stop().destroy();
		return startLauncher();
	}

	/** Runs the main looper, letting the loader threads finish, until CONDITION holds (10 s at most). */
	protected void waitUntil(BooleanSupplier condition) {
		// The limit is wall-clock time, not looper time, because the loader threads run in real
		// time.
		long wallEnd = System.currentTimeMillis() + 10000;
		while (true) {
			// idle() runs only the tasks due now on the paused main looper; anything the loader
			// threads post meanwhile runs on the next pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > wallEnd) throw new AssertionError("condition not reached");
			try {
				// The 20 ms sleep gives the loader threads time between passes; an interrupt fails
				// the test instead of being swallowed.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs what is posted on the main looper, also what is posted with a delay. */
	protected void idle() {
		// Unlike idle(), runToEndOfTasks advances the looper's clock past every queued task, so a
		// runnable posted with a 500 ms delay runs as well.
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
	}
}
