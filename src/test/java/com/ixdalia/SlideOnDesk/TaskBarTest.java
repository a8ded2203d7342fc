/*
 * Drives the launcher's task bar, TaskManager, menu panels, keys and landscape layout through
 * Robolectric. Each test installs apps, sets the ActivityManager's running tasks and the settings,
 * starts the HOME activity, then clicks, long-presses, drags or sends keys. It then checks which
 * panel shows, which intent was started or which package was killed. A kill is seen through
 * ShadowActivityManager's background package, the last one passed to killBackgroundProcesses.
 * Tasks and settings must be set before startLauncher; a later settings change needs getSettings
 * and a resume to take effect.
 */
package com.ixdalia.SlideOnDesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The task bar, TaskManager, the menu layout, the keys and landscape. */
public class TaskBarTest extends LauncherTestBase {

	/** The tasks the host's ActivityManager reports as running, each with one running activity. */
	/** Starts the launcher on a device where Mail is installed and running. */
	private ComponentName startWithMailRunning() {
		ComponentName mail = installApp("com.example.mail", "Mail", false);
		// The tasks are set before the start, so the first task list load already sees Mail
		// running.
		runTasks(mail);
		// Without seenFirstUse, a first-use dialog would open over the desk.
		seenFirstUse();
		startLauncher();
		return mail;
	}

	private void runTasks(ComponentName... comps) {
		List<RunningTaskInfo> list = new ArrayList<>();
		for (ComponentName c : comps) {
			RunningTaskInfo t = new RunningTaskInfo();
			// numRunning is 1 because a task with nothing running is left out of the bar, as the
			// next test shows.
			t.numRunning = 1;
			t.baseActivity = c;
			t.topActivity = c;
			list.add(t);
		}
		// setTasks replaces the whole list, so runTasks() with no arguments empties it.
		shadowOf(activityManager()).setTasks(list);
	}

	private ActivityManager activityManager() {
		return (ActivityManager) main().getSystemService(Context.ACTIVITY_SERVICE);
	}

	/** The task bar's COUNT buttons, in order, once the task list is loaded and shown. */
	private List<TaskBtn> taskButtons(int count) {
		LinearLayout sGrid = activity.findViewById(R.id.sgrid);
		// Waits on both the loaded flag and the child count, because the list fills on other
		// threads; a wrong COUNT fails with an AssertionError after 10 s.
		waitUntil(() -> main().taskLoaded && sGrid.getChildCount() == count);
		List<TaskBtn> list = new ArrayList<>();
		// Each child of sgrid wraps the TaskBtn that has the id taskicon.
		for (int i = 0; i < sGrid.getChildCount(); i++) list.add(sGrid.getChildAt(i).findViewById(R.id.taskicon));
		return list;
	}

	private static AppInfo app(View v) {
		// Task buttons and desk shortcuts carry their AppInfo as the view tag.
		return (AppInfo) v.getTag();
	}

	private static String title(View v) {
		return app(v).title.toString();
	}

	/** Sends one touch event at screen position X, Y to VIEW, as the window hands it on. */
	private static boolean touch(View view, int action, int x, int y) {
		// The event's down time and event time are both now, with no meta state; it is recycled
		// after dispatch, returning it to MotionEvent's pool.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		boolean handled = view.dispatchTouchEvent(e);
		e.recycle();
		return handled;
	}

	private static int[] center(View v) {
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		// This is the center in screen coordinates, e.g. a 96x96 view at (0, 1184) gives (48,
		// 1232).
		return new int[] { loc[0] + v.getWidth() / 2, loc[1] + v.getHeight() / 2 };
	}

	private void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		// Running delayed work after the up event lets panel animations finish before the caller
		// checks.
		idle();
	}

	private Intent nextStarted() {
		return shadowOf(main()).getNextStartedActivity();
	}

	/** Settings of a user who has seen the first use, with the default sticked items (Contacts, ...). */
	private void defaultStickedItems() {
		// With the key removed, the launcher falls back to its default sticked items.
		main().sett.edit().remove("sticked_items").commit();
		seenFirstUse();
	}

	// The task bar

	@Test
	public void taskBarShowsStickedItemsAndRunningTasks_clickSwitches() {
		// Contacts is installed as a system app.
		installApp("com.android.contacts", "Contacts", true); // in the default sticked list
		ComponentName mail = installApp("com.example.mail", "Mail", false);
		runTasks(mail);
		defaultStickedItems();
		startLauncher();
		// Sticked items come first, then the running tasks.
		List<TaskBtn> buttons = taskButtons(2);
		assertEquals("Contacts", title(buttons.get(0)));
		assertEquals("Mail", title(buttons.get(1)));

		buttons.get(1).performClick();
		// The click starts the task's own component, read from the application's queue of started
		// activities.
		assertEquals(mail, nextStarted().getComponent());
	}

	@Test
	public void runningStickedItemIsMarked_ownAndIdleTasksLeftOut_stickedItemsSetting() {
		ComponentName contacts = installApp("com.android.contacts", "Contacts", true);
		ComponentName mail = installApp("com.example.mail", "Mail", false);
		RunningTaskInfo idle = new RunningTaskInfo();
		// With numRunning left at 0, this Mail task is kept out of the bar.
		idle.baseActivity = idle.topActivity = mail; // numRunning 0: nothing runs in it
		RunningTaskInfo own = new RunningTaskInfo();
		own.numRunning = 1;
		// The launcher's own task is kept out of the bar as well.
		own.baseActivity = own.topActivity = new ComponentName(main().getPackageName(), MainActivity.class.getName());
		RunningTaskInfo running = new RunningTaskInfo();
		running.numRunning = 1;
		running.baseActivity = running.topActivity = contacts;
		List<RunningTaskInfo> tasks = new ArrayList<>();
		tasks.add(idle);
		tasks.add(own);
		tasks.add(running);
		shadowOf(activityManager()).setTasks(tasks);
		defaultStickedItems();
		startLauncher();
		List<TaskBtn> buttons = taskButtons(1);
		// The type adds up flags: sticked 16 plus running 2 gives 18, so one button stands for
		// Contacts as both.
		assertEquals(18, app(buttons.get(0)).getType()); // sticked (16) and running (2)

		main().sett.edit().putBoolean("show_stick_item", false).commit(); // no sticked buttons:
		main().getSettings(); // Contacts is a plain task
		// Pause and resume make the activity show the task list again under the new setting, where
		// Contacts has type 2 only.
		controller.pause().resume();
		// taskButtons is called inside the condition, so each pass looks at the current button,
		// which the reload may replace.
		waitUntil(() -> app(taskButtons(1).get(0)).getType() == 2);
	}

	@Test
	public void longPressTaskButtonMakesItTheTarget_menuKeyOpensItsMenu() {
		startWithMailRunning();
		TaskBtn btn = taskButtons(1).get(0);
		// The long press makes Mail the operation bar's target.
		btn.performLongClick();
		idle();
		assertTrue(activity.isOprBarShown());
		assertEquals("Mail", ((TextView) activity.findViewById(R.id.oprtargetname)).getText().toString());

		key(KeyEvent.KEYCODE_MENU); // with a target, the Menu key opens the operation bar's menu
		assertFalse(activity.isMenuLayoutShown());
		// The menu is an alert dialog whose list items are MenuItems; they are scanned for the
		// kill entry.
		android.widget.ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		boolean hasKill = false;
		for (int i = 0; i < items.getCount(); i++) hasKill |= ((android.view.MenuItem) items.getItem(i)).getItemId() == R.id.killtask;
		assertTrue(hasKill);
	}

	@Test
	public void longPressAndDragTaskButtonOntoDesktopPlacesAShortcut() {
		ComponentName mail = startWithMailRunning();
		int[] c = center(taskButtons(1).get(0));
		View window = activity.getWindow().getDecorView();
		// The gesture goes to the decor view, so the window routes it from the button across to
		// the desk.
		touch(window, MotionEvent.ACTION_DOWN, c[0], c[1]);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // long press
		assertTrue(activity.isOprBarShown());
		// Ten moves of 60 px upward carry the drag 600 px above the button, over the desk, one
		// step at a time.
		for (int i = 1; i <= 10; i++) touch(window, MotionEvent.ACTION_MOVE, c[0], c[1] - 60 * i);
		touch(window, MotionEvent.ACTION_UP, c[0], c[1] - 600);
		idle();
		DeskFlipper desk = activity.findViewById(R.id.dflipper);
		DeskPage page = (DeskPage) desk.getChildAt(desk.getCurrentPage());
		// The drop placed one shortcut, the page's only child, and it launches Mail.
		assertEquals(1, page.getChildCount());
		assertEquals(mail, app(page.getChildAt(0)).intent.getComponent());
		taskButtons(1); // the task stays in the bar
	}

	@Test
	public void draggingTaskButtonAwayKillsIt_shortDragDoesNot() {
		ComponentName mail = startWithMailRunning();
		TaskBtn btn = taskButtons(1).get(0);
		int[] c = center(btn);
		// This is the touch slop scaled for this density, so a move of slop + 1 px just passes it.
		int slop = android.view.ViewConfiguration.get(activity).getScaledTouchSlop();
		touch(btn, MotionEvent.ACTION_DOWN, c[0], c[1]);
		touch(btn, MotionEvent.ACTION_MOVE, c[0], c[1] + slop + 1);
		touch(btn, MotionEvent.ACTION_UP, c[0], c[1] + slop + 1);
		idle();
		// A drag just past the slop is not enough to kill: no package was passed to
		// killBackgroundProcesses.
		assertNull(shadowOf(activityManager()).getBackgroundPackage());

		touch(btn, MotionEvent.ACTION_DOWN, c[0], c[1]);
		touch(btn, MotionEvent.ACTION_MOVE, c[0], c[1] + btn.getHeight());
		touch(btn, MotionEvent.ACTION_UP, c[0], c[1] + btn.getHeight());
		// A drag by the button's full height kills Mail on the up event, before any idle.
		assertEquals("com.example.mail", shadowOf(activityManager()).getBackgroundPackage());
		// A kill leaves the shadow's task list as it was, so the test empties it before the bar
		// reloads.
		runTasks();
		idle();
		// This waits until the bar has no buttons at all.
		taskButtons(0);
	}

	@Test
	public void mainButtonClickTogglesAppDrawer() {
		seenFirstUse();
		startLauncher();
		View mainBtn = activity.findViewById(R.id.mainbtn);
		mainBtn.performClick();
		idle();
		// The first click opens the drawer on its app list.
		assertTrue(activity.isTabLayoutShown());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.applistlayout).getVisibility());
		mainBtn.performClick();
		idle();
		assertFalse(activity.isTabLayoutShown());
		// The second click closes the drawer and shows the desk again.
		assertTrue(activity.isDeskFlipperShown());
	}

	/** Drags from the main button to the quick tool TOOL (or by 40 px when 0) and releases there. */
	private void dragMainButtonTo(int tool) {
		View mainBtn = activity.findViewById(R.id.mainbtn);
		int[] c = center(mainBtn);
		touch(mainBtn, MotionEvent.ACTION_DOWN, c[0], c[1]);
		// A 40 px move opens the quick tools, and the looper runs so that they show before the
		// second move.
		touch(mainBtn, MotionEvent.ACTION_MOVE, c[0], c[1] - 40);
		idle();
		assertTrue(activity.isQuickToolsLayoutShown());
		// With TOOL 0, the finger stays where the first move left it, over no tool.
		int[] to = tool == 0 ? new int[] { c[0], c[1] - 40 } : center(activity.findViewById(tool));
		touch(mainBtn, MotionEvent.ACTION_MOVE, to[0], to[1]);
		touch(mainBtn, MotionEvent.ACTION_UP, to[0], to[1]);
		idle();
		// The release always closes the quick tools, whether or not a tool ran.
		assertFalse(activity.isQuickToolsLayoutShown());
	}

	@Test
	public void mainButtonDragOpensQuickTools_releaseOnOneRunsIt() {
		seenFirstUse();
		startLauncher();
		dragMainButtonTo(R.id.quickmenu);
		assertTrue(activity.isMenuLayoutShown());
		// Back closes each opened panel, so the next drag starts from the desk.
		key(KeyEvent.KEYCODE_BACK);
		dragMainButtonTo(R.id.quicksearch);
		assertTrue(activity.isSearchFrameShown());
		key(KeyEvent.KEYCODE_BACK);
		dragMainButtonTo(R.id.quickpreview);
		assertTrue(activity.isPreviewFrameShown());
		key(KeyEvent.KEYCODE_BACK);
		dragMainButtonTo(R.id.quickmainbtn);
		assertTrue(activity.isTabLayoutShown());
		key(KeyEvent.KEYCODE_BACK);

		dragMainButtonTo(0); // released on none: nothing runs
		assertFalse(activity.isMenuLayoutShown() || activity.isSearchFrameShown() || activity.isPreviewFrameShown()
				|| activity.isTabLayoutShown());
	}

	@Test
	public void mainButtonLongPressKeepsQuickToolsOpenForATap() {
		seenFirstUse();
		startLauncher();
		View mainBtn = activity.findViewById(R.id.mainbtn);
		int[] c = center(mainBtn);
		touch(mainBtn, MotionEvent.ACTION_DOWN, c[0], c[1]);
		// One second passes with no move, which is longer than the long-press timeout.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		touch(mainBtn, MotionEvent.ACTION_UP, c[0], c[1]);
		idle();
		// After a long press, the up event leaves the quick tools open instead of opening the
		// drawer.
		assertTrue(activity.isQuickToolsLayoutShown());
		assertFalse(activity.isTabLayoutShown());
		activity.findViewById(R.id.quicksearch).performClick();
		idle();
		assertTrue(activity.isSearchFrameShown());
		assertFalse(activity.isQuickToolsLayoutShown());
	}

	@Test
	public void mainButtonAnimationFollowsItsSetting() {
		main().sett.edit().putBoolean("mainbtn_anim_a", true).commit();
		seenFirstUse();
		startLauncher();
		View mainBtn = activity.findViewById(R.id.mainbtn);
		// With mainbtn_anim_a set, the button animates on the desk.
		assertNotNull(mainBtn.getAnimation());
		mainBtn.performClick();
		idle();
		assertNull(mainBtn.getAnimation()); // still while the drawer is open
		mainBtn.performClick();
		idle();
		assertNotNull(mainBtn.getAnimation());

		main().sett.edit().putBoolean("mainbtn_anim_a", false).commit();
		// getSettings loads the stored change into Main, and pause and resume apply it to the
		// running activity.
		main().getSettings();
		controller.pause().resume();
		idle();
		assertNull(mainBtn.getAnimation());
	}

	// TaskManager

	private TaskManager startTaskManager(View stickedButton) {
		// A sticked item's click only queues an intent, so it is read from the application and
		// built into a TaskManager here.
		stickedButton.performClick();
		Intent started = nextStarted();
		assertEquals(TaskManager.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(TaskManager.class, started).setup().get();
	}

	@Test
	public void taskManagerKillsTheSelectedTasks() {
		ComponentName contacts = installApp("com.android.contacts", "Contacts", true);
		ComponentName mail = installApp("com.example.mail", "Mail", false);
		ComponentName maps = installApp("com.example.maps", "Maps", false);
		// default sticked items, and the task manager not yet sent: the launcher's start sticks it
		main().sett.edit().remove("sticked_items").putBoolean("sent_task_cleaner", false).commit();
		// The settings are loaded into Main, so the start below sees both changes.
		main().getSettings();
		runTasks(contacts, mail, maps);
		startLauncher();
		// There are four buttons: Contacts, the task manager second, then Mail and Maps.
		List<TaskBtn> buttons = taskButtons(4);
		TaskBtn cleaner = buttons.get(1);
		assertEquals(TaskManager.class.getName(), app(cleaner).intent.getComponent().getClassName());

		TaskManager tm = startTaskManager(cleaner);
		LinearLayout list = tm.findViewById(R.id.taskslayout);
		assertEquals(3, list.getChildCount()); // Contacts (sticked, running), Mail, Maps
		TextView mapsItem = list.getChildAt(2).findViewById(R.id.sitem);
		assertEquals("Maps", mapsItem.getText().toString());
		// Items start out selected.
		assertTrue(mapsItem.isSelected());
		mapsItem.performClick();
		// A click toggles the selection, so Maps is left out of the kill.
		assertFalse(mapsItem.isSelected());
		tm.findViewById(R.id.killselected).performClick();
		// The shadow holds the last package passed to killBackgroundProcesses, here Mail.
		assertEquals("com.example.mail", shadowOf(activityManager()).getBackgroundPackage());
		assertEquals(tm.getString(R.string.kill_success), ShadowToast.getTextOfLatestToast());
		// After killing, the task manager finishes itself.
		assertTrue(tm.isFinishing());
	}

	@Test
	public void taskManagerWithNothingRunning_closeAndBack() {
		startLauncher();
		// Contacts is not installed in this test, so the task manager is the bar's only button.
		TaskBtn cleaner = taskButtons(1).get(0);
		TaskManager tm = startTaskManager(cleaner);
		assertEquals(0, ((LinearLayout) tm.findViewById(R.id.taskslayout)).getChildCount());
		tm.findViewById(R.id.killselected).performClick();
		// With no tasks, the kill shows kill_none and the task manager still finishes.
		assertEquals(tm.getString(R.string.kill_none), ShadowToast.getTextOfLatestToast());
		assertTrue(tm.isFinishing());

		tm = startTaskManager(cleaner);
		tm.findViewById(R.id.closetaskmanagertitle).performClick();
		assertTrue(tm.isFinishing());
		tm = startTaskManager(cleaner);
		tm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back acts on the up event, not on the down event.
		assertFalse(tm.isFinishing());
		tm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(tm.isFinishing());
		// None of these three ways out killed any package.
		assertNull(shadowOf(activityManager()).getBackgroundPackage());
	}

	// The menu layout

	@Test
	public void menuAddAndChangeThemeOpenTheirPanels() {
		seenFirstUse();
		startLauncher();
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(activity.isMenuLayoutShown());
		activity.findViewById(R.id.addbtn).performClick();
		idle();
		// Each menu button closes the menu layout before opening its own panel.
		assertFalse(activity.isMenuLayoutShown());
		assertTrue(activity.isNewCompLayoutShown());

		key(KeyEvent.KEYCODE_MENU);
		activity.findViewById(R.id.ctbtn).performClick();
		idle();
		assertFalse(activity.isMenuLayoutShown());
		assertTrue(activity.isTabLayoutShown());
		// Change theme opens the drawer on its theme page instead of the app list.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.themelayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.applistlayout).getVisibility());
	}

	@Test
	public void menuStartsWallpaperChooserSettingsAndHelp() {
		seenFirstUse();
		startLauncher();
		int[] buttons = { R.id.cwpbtn, R.id.dsbtn, R.id.ssbtn, R.id.helpbtn };
		List<Intent> started = new ArrayList<>();
		for (int id : buttons) {
			// The menu is opened anew for each button, since each click closes it.
			key(KeyEvent.KEYCODE_MENU);
			activity.findViewById(id).performClick();
			idle();
			assertFalse(activity.isMenuLayoutShown());
			started.add(nextStarted());
		}
		assertEquals(Intent.ACTION_CHOOSER, started.get(0).getAction());
		// The wallpaper button goes through a chooser that wraps ACTION_SET_WALLPAPER.
		assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) started.get(0).getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		assertEquals(Settings.class.getName(), started.get(1).getComponent().getClassName());
		// The full name is needed because Settings alone names the launcher's own activity.
		assertEquals(android.provider.Settings.ACTION_SETTINGS, started.get(2).getAction());
		assertEquals(UserGuide.class.getName(), started.get(3).getComponent().getClassName());
	}

	// The keys

	@Test
	public void menuKeyTogglesMenu_backClosesPanel_searchKeyOpensSearch() {
		seenFirstUse();
		startLauncher();
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(activity.isMenuLayoutShown());
		key(KeyEvent.KEYCODE_MENU);
		assertFalse(activity.isMenuLayoutShown());

		key(KeyEvent.KEYCODE_SEARCH);
		assertTrue(activity.isSearchFrameShown());
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(activity.isSearchFrameShown());

		activity.findViewById(R.id.mainbtn).performClick();
		idle();
		key(KeyEvent.KEYCODE_MENU); // over the drawer: the drawer's own menu, not the menu layout
		assertFalse(activity.isMenuLayoutShown());
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(activity.isTabLayoutShown());
		assertTrue(activity.isDeskFlipperShown());
	}

	@Test
	public void backClosesOnlyTheTopPanel_canceledBackNothing() {
		seenFirstUse();
		startLauncher();
		activity.findViewById(R.id.mainbtn).performClick();
		idle();
		activity.performToggleMenuLayout();
		idle();
		// A back up event flagged as canceled must leave the panels as they are.
		KeyEvent up = KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), KeyEvent.FLAG_CANCELED);
		activity.dispatchKeyEvent(up);
		idle();
		assertTrue(activity.isMenuLayoutShown());
		// Back closes only the menu, which sits over the drawer.
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(activity.isMenuLayoutShown());
		assertTrue(activity.isTabLayoutShown());
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(activity.isTabLayoutShown());
	}

	// Landscape

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real font metrics for the title
	public void landscapeLayoutHasVerticalSidebar() {
		// +land is added before the activity is built, so the landscape layout is inflated.
		RuntimeEnvironment.setQualifiers("+land");
		ComponentName mail = startWithMailRunning();
		// The landscape layout holds a vertical sidebar.
		assertTrue(activity.findViewById(R.id.sScroll) instanceof SidebarVScroll);
		TaskBtn btn = taskButtons(1).get(0);
		assertEquals("Mail", title(btn));
		View mainBtn = activity.findViewById(R.id.mainbtn);
		mainBtn.performClick();
		idle();
		assertTrue(activity.isTabLayoutShown());
		// This takes the text view of the first cell in the app grid's second row.
		TextView app = ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.appgrid)).getChildAt(1)).getChildAt(0).findViewById(R.id.sitem);
		// The height must hold the top padding, the first line's bottom and the bottom padding, so
		// the title's first line is not clipped.
		assertTrue(app.getHeight() >= app.getCompoundPaddingTop() + app.getLayout().getLineBottom(0) + app.getPaddingBottom()); // a whole title line
		mainBtn.performClick();
		idle();

		int[] c = center(btn); // in landscape a task is dragged off to the right
		touch(btn, MotionEvent.ACTION_DOWN, c[0], c[1]);
		// Moving right by the button's width kills the task, as moving down does in portrait.
		touch(btn, MotionEvent.ACTION_MOVE, c[0] + btn.getWidth(), c[1]);
		touch(btn, MotionEvent.ACTION_UP, c[0] + btn.getWidth(), c[1]);
		assertEquals("com.example.mail", shadowOf(activityManager()).getBackgroundPackage());
	}

	@Test
	public void rotationFollowsTheSetting() {
		seenFirstUse();
		startLauncher();
		// With rotation allowed, the activity asks for the user's orientation.
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+land");
		// configurationChange recreates the activity for the new configuration, so the activity
		// field is read again.
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		activity = controller.get();
		idle();
		assertTrue(activity.findViewById(R.id.sScroll) instanceof SidebarVScroll);

		// With permit_orientate set to false, the launcher asks for portrait after the restart.
		main().sett.edit().putBoolean("permit_orientate", false).commit();
		main().getSettings();
		RuntimeEnvironment.setQualifiers("+port");
		restartLauncher();
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}
}
