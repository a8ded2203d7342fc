/*
 * Robolectric tests that drive the launcher's main activity through the LauncherTestBase helpers
 * and check what the user would see. The helpers fake host state: running tasks come from the
 * shadow ActivityManager, touches go to the float bar's touch area, and shortcut and package
 * changes arrive as broadcasts. The tests then read back views, the app list, notifications and
 * the intents or services that were started. Preferences are written to main().sett and then
 * applied by calling getSettings() on the running activity. Package-change tests poll with
 * waitUntil because the app list is rebuilt away from the test's own calls.
 */
package com.ixdalia.SlideOnDesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Float bar, install-shortcut broadcast, package changes, desktop service. */
public class AppWideTest extends LauncherTestBase {

	/** The running tasks as the host reports them, the first one on top. */
	private void runningTasks(ComponentName... tasks) {
		// Builds one RunningTaskInfo per component, with the base and top activity both set to it.
		// The first argument becomes the top task, so startWithTasks makes Mail the top app.
		List<ActivityManager.RunningTaskInfo> list = new ArrayList<>();
		for (ComponentName c : tasks) {
			ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
			t.baseActivity = t.topActivity = c;
			t.numRunning = 1;
			list.add(t);
		}
		// Replaces the whole task list on every call, which lets a test such as the
		// launcher-on-top case override the list that startWithTasks set.
		shadowOf((ActivityManager) main().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(list);
	}

	/**
	 * Down time and event time are both "now", and x is fixed at 10, so only the vertical position
	 * differs between events.
	 */
	private void touch(int action, float y) {
		long t = SystemClock.uptimeMillis();
		main().floatTouchArea.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
	}

	/** A vertical drag up from the float bar's touch area; released unless HOLD. */
	private void dragFloatArea(boolean hold) {
		touch(MotionEvent.ACTION_DOWN, 5);
		// The finger moves from y = 5 to y = -(mTouchSlop + 20), a distance of mTouchSlop + 25.
		// That is beyond the touch slop, so the gesture counts as a drag and not a tap.
		touch(MotionEvent.ACTION_MOVE, -main().mTouchSlop - 20);
		// Runs the posted work first, so the bar is showing before the optional release.
		idle();
		if (!hold) touch(MotionEvent.ACTION_UP, -main().mTouchSlop - 20);
	}

	/**
	 * Collects the title text of each row in fTaskList in display order, which the tests compare
	 * with the order of the running tasks.
	 */
	private List<String> floatTasks() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < main().fTaskList.getChildCount(); i++)
			titles.add(((TextView) main().fTaskList.getChildAt(i).findViewById(R.id.listtitletext)).getText().toString());
		return titles;
	}

	/**
	 * Set by startWithTasks and compared later against the components the float bar starts.
	 */
	private ComponentName mail, maps;

	private void startWithTasks() {
		mail = installApp("com.example.mail", "Mail", false);
		maps = installApp("com.example.maps", "Maps", false);
		seenFirstUse();
		startLauncher();
		// Set after startLauncher so the task list holds Mail on top and Maps below it when the
		// bar is dragged.
		runningTasks(mail, maps);
	}

	@Test
	public void floatBarDragShowsTasksAndTopAppAndATapSwitches() {
		startWithTasks();
		assertTrue(main().floatBottombar.isShown());
		dragFloatArea(true);
		assertEquals(View.VISIBLE, main().fBottombarLayout.getVisibility());
		assertEquals("Mail", main().fAppTitle.getText().toString());
		assertEquals(List.of("Mail", "Maps"), floatTasks());

		// Child 1 is Maps, because the rows follow the task order that runningTasks gave.
		main().fTaskList.getChildAt(1).findViewById(R.id.listtitletext).performClick();
		idle();
		assertEquals(maps, shadowOf(main()).getNextStartedActivity().getComponent());
		assertEquals(View.GONE, main().fBottombarLayout.getVisibility());
	}

	@Test
	public void floatBarTopAppTapOpensItsDetails() {
		startWithTasks();
		dragFloatArea(true);
		main().fAppIcon.performClick();
		idle();
		Intent details = shadowOf(main()).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
		assertEquals("package:com.example.mail", details.getDataString());
		assertEquals(View.GONE, main().fBottombarLayout.getVisibility());
	}

	@Test
	public void floatBarHidesAfterTheDelaySetting() {
		startWithTasks();
		// The delay is stored as a string of milliseconds. getSettings() makes the running
		// activity read it again.
		main().sett.edit().putString("hide_floatbar_delay", "2000").commit();
		main().getSettings();
		dragFloatArea(false);
		// At 1999 ms the bar is still up and one more millisecond hides it, which pins the hide to
		// exactly the 2000 ms setting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
		assertEquals(View.VISIBLE, main().fBottombarLayout.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(View.GONE, main().fBottombarLayout.getVisibility());
	}

	@Test
	public void floatBarStaysHiddenOverTheLauncherAndGoesWithItsSetting() {
		startWithTasks();
		// With the launcher's own activity on top, even a full drag leaves the bar hidden.
		runningTasks(new ComponentName(main(), MainActivity.class), mail);
		dragFloatArea(false);
		assertEquals(View.GONE, main().fBottombarLayout.getVisibility());

		main().sett.edit().putBoolean("enable_floatbar", false).commit();
		main().getSettings(); // as Settings does on Back; the desktop applies it
		assertFalse(main().floatBottombar.isShown());
	}

	// ---- install-shortcut broadcast ----

	private List<String> deskTitles() {
		List<String> titles = new ArrayList<>();
		// Walks every page of the DeskFlipper in order, then the children of each page in order.
		// Only children tagged with an AppInfo are counted, so other desktop items are skipped.
		DeskFlipper desk = activity.findViewById(R.id.dflipper);
		for (int p = 0; p < desk.getChildCount(); p++) {
			ViewGroup page = (ViewGroup) desk.getChildAt(p);
			for (int i = 0; i < page.getChildCount(); i++)
				if (page.getChildAt(i).getTag() instanceof AppInfo)
					titles.add(String.valueOf(((AppInfo) page.getChildAt(i).getTag()).title));
		}
		return titles;
	}

	/** Another app asks for a shortcut, as a browser does for a page. */
	private void offerShortcut(String name) {
		// The request carries the shortcut's name, its view intent and a 32 x 32 bitmap icon.
		Intent install = new Intent(Main.ACTION_INSTALL_SHORTCUT)
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, name)
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/")))
				.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
		// Sent with the install-shortcut permission as the receiver permission, as another app's
		// request would be.
		main().sendBroadcast(install, Main.PERMISSION_INSTALL_SHORTCUT);
		idle();
	}

	/** Taps the notification whose title starts with NAME. */
	private void tapNotification(String name) throws Exception {
		NotificationManager nm = (NotificationManager) main().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications())
			if (shadowOf(n).getContentTitle().toString().startsWith(name)) n.contentIntent.send();
		idle();
	}

	@Test
	public void installShortcutBroadcastsNotifyAndEachTapCreatesItsOwnShortcut() throws Exception {
		seenFirstUse();
		startLauncher();
		offerShortcut("Shopping list");
		offerShortcut("Paris");
		NotificationManager nm = (NotificationManager) main().getSystemService(Context.NOTIFICATION_SERVICE);
		// Each offer posts its own notification, and the desk stays empty until one of them is
		// tapped.
		assertEquals(2, shadowOf(nm).size());
		assertEquals(List.of(), deskTitles());

		// The notifications are tapped in the reverse of the offer order, and the desk order
		// follows the taps.
		tapNotification("Paris");
		assertEquals(List.of("Paris"), deskTitles());
		tapNotification("Shopping list");
		assertEquals(List.of("Paris", "Shopping list"), deskTitles());
		// After a restart the same two items come back in the same order, so each tap was saved.
		restartLauncher();
		assertEquals(List.of("Paris", "Shopping list"), deskTitles());
	}

	@Test
	public void anUnknownShortcutIdAddsNothing() {
		seenFirstUse();
		startLauncher();
		offerShortcut("Example");
		// An id with no pending shortcut behind it must add nothing and show the invalid-shortcut
		// toast, even though a valid offer is waiting.
		main().sendBroadcast(new Intent(Main.ACTION_ACS).putExtra(Main.EXTRA_APPINFO_ID, 1000)); // ids are 0 to 999
		idle();
		assertEquals(List.of(), deskTitles());
		assertEquals(activity.getString(R.string.invalid_shortcupinfo), ShadowToast.getTextOfLatestToast());
	}

	// ---- package changes ----

	private List<String> appTitles() {
		List<String> titles = new ArrayList<>();
		// Copies the titles while holding the monitor of Main.flagLoadingApps, because waitUntil
		// polls this method while the list may still be loading.
		synchronized (Main.flagLoadingApps) {
			for (AppInfo app : main().mApps) titles.add(String.valueOf(app.title));
		}
		return titles;
	}

	private void packageBroadcast(String action, String pkg, boolean replacing) {
		// Builds a package: URI for the package and always sets EXTRA_REPLACING, so each broadcast
		// says explicitly whether it is part of an update.
		main().sendBroadcast(new Intent(action, Uri.fromParts("package", pkg, null)).putExtra(Intent.EXTRA_REPLACING, replacing));
	}

	@Test
	public void appListFollowsInstallRemovalReplacementAndExternalApps() {
		installApp("com.example.mail", "Mail", false);
		seenFirstUse();
		startLauncher();
		runningTasks(new ComponentName(main(), MainActivity.class));

		installApp("com.example.maps", "Maps", false);
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.maps", false);
		// Polled rather than asserted at once, because the app list is updated after the broadcast
		// returns.
		waitUntil(() -> appTitles().contains("Maps"));

		shadowOf(main().getPackageManager()).removePackage("com.example.mail");
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.mail", false);
		waitUntil(() -> !appTitles().contains("Mail"));

		// an update: removed and added while replacing, then replaced
		installApp("com.example.maps", "Maps 2", false);
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.maps", true);
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.maps", true);
		packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.maps", false);
		// Only the final REPLACED broadcast should surface the new label "Maps 2".
		waitUntil(() -> appTitles().contains("Maps 2"));

		installApp("com.example.card", "On card", false);
		main().sendBroadcast(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)
				.putExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST, new String[] {"com.example.card"}));
		// Also waits for appListLoaded, so the checks below see a finished list and not a partial
		// one.
		waitUntil(() -> appTitles().contains("On card") && main().appListLoaded);
		idle();
		List<String> titles = appTitles();
		// Exactly one Maps entry remains, so the update did not leave the old and the new label
		// side by side.
		assertEquals(1, titles.stream().filter(t -> t.startsWith("Maps")).count());
		assertFalse(titles.contains("Mail"));
		assertEquals(activity.getString(R.string.ext_available), ShadowToast.getTextOfLatestToast());
	}

	// ---- desktop service ----

	private void toggleRunServiceInSettings() {
		// The desktop settings button starts Settings. That activity is built from the intent the
		// launcher started, so it reads the same preferences.
		activity.findViewById(R.id.dsbtn).performClick();
		Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// Tapping run_service flips the preference, and going Back is what makes the launcher
		// apply it.
		ThemeSettingsTest.tap(settings, "run_service");
		ThemeSettingsTest.back(settings);
	}

	@Test
	public void desktopServiceIsStartedAndStoppedByItsSetting() {
		seenFirstUse();
		startLauncher();
		toggleRunServiceInSettings();
		Intent started = shadowOf(main()).getNextStartedService();
		assertEquals("com.ixdalia.SlideOnDesk.DESKTOP_SERVICE", started.getAction());
		assertEquals(DesktopService.class.getName(), main().getPackageManager().resolveService(started, 0).serviceInfo.name);
		// The shadow only records the start request, so the test creates the service itself from
		// that intent and delivers one start command.
		ServiceController<DesktopService> service = Robolectric.buildService(DesktopService.class, started).create().startCommand(0, 1);
		// The running service is reported back through isServiceRunning on the main activity.
		assertTrue(main().isServiceRunning);

		toggleRunServiceInSettings();
		// The second toggle stops the service with the very intent that started it.
		assertEquals(started, shadowOf(main()).getNextStoppedService());
		service.destroy();
		// The flag clears only once the service is destroyed, not when the stop is requested.
		assertFalse(main().isServiceRunning);
	}
}
