/*
 * Robolectric tests that work the launcher as a user does, through the menu key, the add panel,
 * the operation bar, page context menus and page previews, and check the desktop table, the views
 * and the shared preferences. Items are created through the app's own add paths (addToDesk,
 * addFolder, addWidget) instead of seeded rows, so each test also exercises how the app places new
 * items. settle idles the looper and draws a few frames, so work that waits on layout or drawing
 * has run before the next step. find locates views by their shown text, looking only into the
 * current page of any DeskFlipper, so items must be on the page or folder shown.
 */
package com.ixdalia.SlideOnDesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Item operations, page management, desktop lock, wallpaper. */
public class ItemPageTest extends LauncherTestBase {
	/**
	 * Down time of the current gesture, reused for its move and up events.
	 */
	private long downTime;

	// ---- the user's hands ----

	/** Lets time pass as between two taps: posted work, animations and a few drawn frames. */
	private void settle() {
		View root = activity.getWindow().getDecorView();
		// The frame matches the decor view's size; three rounds of 400 ms idle plus a draw let 1.2
		// s pass with frames drawn.
		Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
			root.draw(new Canvas(frame));
		}
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	private void key(int code) {
		// A down and an up, as one key press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		settle();
	}

	private void touch(int action, float[] at) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) downTime = now;
		// The event is dispatched without idling the looper; callers idle or settle afterwards.
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, at[0], at[1], 0));
	}

	/** Finger down at AT and held until the long press fires. */
	private void hold(float[] at) {
		touch(MotionEvent.ACTION_DOWN, at);
		// Held 100 ms past the long-press timeout so the long-press callback has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
	}

	private void longPress(float[] at) {
		hold(at);
		// Lifts at the same point, so the long press ends without any move.
		touch(MotionEvent.ACTION_UP, at);
		settle();
	}

	private float[] at(View v) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		return new float[] {loc[0] + v.getWidth() / 2f, loc[1] + v.getHeight() / 2f};
	}

	/** The middle of cell (X, Y) of the desktop page shown. */
	private float[] cell(int x, int y) {
		Rect r = new Rect();
		// getItemRect gives the cell in the page's own coordinates; adding the page's window
		// location gives window coordinates, so a cell centred at (90,60) on a page at (0,120) is
		// touched at (90,180).
		page().getItemRect(r, x, y, 1, 1);
		int[] loc = new int[2];
		page().getLocationInWindow(loc);
		return new float[] {loc[0] + r.exactCenterX(), loc[1] + r.exactCenterY()};
	}

	/** Picks the entry of the context menu shown whose title starts with TITLE; returns its full title. */
	private String menu(int title) {
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// The full text is returned so callers can check what it names, such as the item about
			// to be pasted.
			String text = items.getItem(i).toString();
			if (text.startsWith(activity.getString(title))) {
				shadowOf(menu).clickOnItem(i);
				settle();
				return text;
			}
		}
		throw new AssertionError("no menu entry " + activity.getString(title));
	}

	/** Long-presses VIEW (which selects it for the operation bar) and picks TITLE from its menu MENU. */
	private void operate(View view, int menu, int title) {
		// The long press selects VIEW and shows the operation bar; tapping the bar button MENU
		// then opens the menu TITLE is picked from.
		longPress(at(view));
		tap(menu);
		menu(title);
	}

	private void pageMenu(int x, int y, int title) {
		longPress(cell(x, y));
		menu(title);
	}

	private void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	// ---- what the desktop holds ----

	private DeskPage page() {
		DeskFlipper desk = activity.findViewById(R.id.dflipper);
		return (DeskPage) desk.getChildAt(desk.getCurrentPage());
	}

	private View find(View root, String title) {
		// Only TextViews that are shown match, so a lifted or hidden item is not found.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(title) && root.isShown()) return root;
		// Only the current page of a flipper is searched, so items on other pages or in other
		// folders are not found.
		if (root instanceof DeskFlipper) return find(((DeskFlipper) root).getChildAt(((DeskFlipper) root).getCurrentPage()), title);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), title);
				if (v != null) return v;
			}
		}
		return null;
	}

	/** The desktop table, one "title@screen:cellX,cellY spanXxspanY type" per row. */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		// The table is opened under the name "slide_on_desk"; ordering by _id gives insertion
		// order, which the list comparisons rely on.
		SQLiteDatabase db = new DatabaseHelper(main(), "slide_on_desk").getReadableDatabase();
		try (Cursor c = db.rawQuery("select title, screen, cellX, cellY, spanX, spanY, type from desktop order by _id", null)) {
			while (c.moveToNext()) {
				rows.add(c.getString(0) + "@" + c.getInt(1) + ":" + c.getInt(2) + "," + c.getInt(3) + " "
						+ c.getInt(4) + "x" + c.getInt(5) + " " + c.getInt(6));
			}
		}
		db.close();
		return rows;
	}

	// ---- the app's own add paths ----

	private void openAdd() {
		// The menu key brings up the menu holding the add button.
		key(KeyEvent.KEYCODE_MENU);
		tap(R.id.addbtn);
	}

	/** Menu, Add, Shortcut, the picker's application entry, then the application picker's result. */
	private void addToDesk(ComponentName app) {
		openAdd();
		tap(R.id.shortcutbtn);
		// The same two results as an app pick: the shortcut picker's application entry, then the
		// launcher intent of APP.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.pickapp_item)));
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(app));
		settle();
		// Closes the add panel once the item is placed.
		tap(R.id.closenewcompbtn);
	}

	private void addFolder() {
		openAdd();
		tap(R.id.folderbtn);
		tap(R.id.closenewcompbtn);
	}

	/** Menu, Add, Widget; the host's picker binds id 7 to PROVIDER and returns it. */
	private View addWidget(ComponentName provider) {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = provider;
		info.label = "Inbox";
		info.minWidth = info.minHeight = 100;
		AppWidgetManager widgets = AppWidgetManager.getInstance(main());
		shadowOf(widgets).addInstalledProvider(info);
		// The activity's host is read by reflection so that it allocates id 7, the id then bound
		// and returned below.
		shadowOf((AppWidgetHost) ReflectionHelpers.getField(activity, "mAppWidgetHost")).setAppWidgetIdToAllocate(7);
		openAdd();
		tap(R.id.widgetbtn);
		// Bound before the picker's result arrives, so the launcher finds the provider for id 7.
		shadowOf(widgets).bindAppWidgetId(7, provider);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		settle();
		tap(R.id.closenewcompbtn);
		// The widget just added is the last child of the page shown.
		return page().getChildAt(page().getChildCount() - 1);
	}

	private ComponentName mail;

	private void start() {
		mail = installApp("com.example.mail", "Mail", false);
		seenFirstUse();
		startLauncher();
		settle();
	}

	// ---- item operations ----

	@Test
	public void cutAndPasteMovesShortcutToPressedCell() {
		start();
		// nothing cut or copied yet: nothing to paste
		pageMenu(1, 1, R.string.pasteheretitle);
		assertEquals(activity.getString(R.string.paste_sourcenotexists), toast());
		addToDesk(mail);
		assertEquals(Arrays.asList("Mail@2:0,0 1x1 32"), rows());

		operate(find(page(), "Mail"), R.id.oprfirst, R.string.cutitem_title);
		longPress(cell(2, 3));
		// The paste entry's full title names the item it will paste.
		assertTrue(menu(R.string.pasteheretitle).contains("Mail"));
		assertEquals(Arrays.asList("Mail@2:2,3 1x1 32"), rows());
		DeskPage.LayoutParams lp = (DeskPage.LayoutParams) find(page(), "Mail").getLayoutParams();
		assertEquals(2, lp.cellX);
		assertEquals(3, lp.cellY);

		// a second paste has nothing left to paste
		pageMenu(0, 0, R.string.pasteheretitle);
		assertEquals(activity.getString(R.string.paste_sourcenotexists), toast());
		// Still one child, so the paste made no second view.
		assertEquals(1, page().getChildCount());

		restartLauncher();
		settle();
		lp = (DeskPage.LayoutParams) find(page(), "Mail").getLayoutParams();
		assertEquals(2, lp.cellX);
		assertEquals(3, lp.cellY);
	}

	@Test
	public void copyPastesAnotherShortcutAndDeleteRemovesOne() {
		start();
		addToDesk(mail);
		operate(find(page(), "Mail"), R.id.oprfirst, R.string.copyitem_title);
		pageMenu(1, 2, R.string.pasteheretitle);
		// Copy adds a second row and leaves the original at (0,0).
		assertEquals(Arrays.asList("Mail@2:0,0 1x1 32", "Mail@2:1,2 1x1 32"), rows());
		assertEquals(2, page().getChildCount());

		// The long press at (0,0) selects the original copy of Mail.
		longPress(cell(0, 0));
		tap(R.id.oprfirst);
		menu(R.string.delitem_title);
		assertEquals(Arrays.asList("Mail@2:1,2 1x1 32"), rows());
		assertEquals(1, page().getChildCount());
	}

	@Test
	public void cutIntoFolderPageAndBackOntoDesktop() {
		start();
		addFolder();
		addToDesk(mail);
		String folder = activity.getString(R.string.newfoldername);
		operate(find(page(), "Mail"), R.id.oprfirst, R.string.cutitem_title);
		find(page(), folder).performClick();
		settle();
		DeskFlipper folders = activity.findViewById(R.id.folderflipper);
		longPress(at(folders.getChildAt(folders.getCurrentPage())));
		menu(R.string.pasteheretitle);
		// Inside a folder the row has screen -1, cell (0,0), a 0x0 span and type 256.
		assertEquals(Arrays.asList(folder + "@2:0,0 1x1 128", "Mail@-1:0,0 0x0 256"), rows());
		assertNull(find(page(), "Mail"));

		// and from the folder back to the desktop
		operate(find(folders, "Mail"), R.id.oprfirst, R.string.cutitem_title);
		tap(R.id.closefoldertitle);
		pageMenu(3, 3, R.string.pasteheretitle);
		// Pasted back on the desktop, the row gets a screen, a 1x1 span and the shortcut type 32
		// again.
		assertEquals(Arrays.asList(folder + "@2:0,0 1x1 128", "Mail@2:3,3 1x1 32"), rows());

		// a folder cannot go into a folder
		operate(find(page(), folder), R.id.oprfirst, R.string.copyitem_title);
		find(page(), folder).performClick();
		settle();
		longPress(at(folders.getChildAt(folders.getCurrentPage())));
		menu(R.string.pasteheretitle);
		assertEquals(activity.getString(R.string.pastetofolder_failed), toast());
		// The refused paste added no row.
		assertEquals(2, rows().size());
	}

	private void resize(View widget, int rows, int columns) {
		longPress(at(widget));
		tap(R.id.oprfirst);
		menu(R.string.resizeitem_title);
		// The seek bars hold the size minus one, rows first, then columns; resize(widget, 2, 1)
		// sets them to 1 and 0.
		AlertDialog resize = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) resize.findViewById(R.id.seekBar_r)).setProgress(rows - 1);
		((SeekBar) resize.findViewById(R.id.seekBar_c)).setProgress(columns - 1);
		confirm();
	}

	@Test
	public void widgetIsMovedAndResizedButNotCopied() {
		start();
		addToDesk(mail);
		View widget = addWidget(new ComponentName("com.example.mail", "com.example.mail.Inbox"));
		// The widget takes the first free cell, (1,0).
		assertEquals(Arrays.asList("Mail@2:0,0 1x1 32", "Inbox@2:1,0 1x1 64"), rows());

		operate(widget, R.id.oprfirst, R.string.copyitem_title);
		pageMenu(0, 3, R.string.pasteheretitle);
		// Copying a widget is refused when pasting, with a toast.
		assertEquals(activity.getString(R.string.copywidget_failed), toast());
		operate(widget, R.id.oprfirst, R.string.cutitem_title);
		pageMenu(2, 2, R.string.pasteheretitle);
		operate(find(page(), "Mail"), R.id.oprfirst, R.string.cutitem_title);
		pageMenu(3, 3, R.string.pasteheretitle);
		assertEquals(Arrays.asList("Mail@2:3,3 1x1 32", "Inbox@2:2,2 1x1 64"), rows());

		// At (2,2) a 2x2 widget would cover Mail at (3,3).
		resize(widget, 2, 2); // would cover Mail
		assertEquals(activity.getString(R.string.sizenotsuitable), toast());
		resize(widget, 2, 1);
		// Two rows by one column is stored as spanX 1 and spanY 2.
		assertEquals(Arrays.asList("Mail@2:3,3 1x1 32", "Inbox@2:2,2 1x2 64"), rows());
		assertEquals(2, ((DeskPage.LayoutParams) widget.getLayoutParams()).cellVSpan);
		// mOccupied[3][2] is the widget's lower cell, (2,3), now marked as taken.
		assertTrue(page().mOccupied[3][2]);

		// a shortcut has no size to change
		operate(find(page(), "Mail"), R.id.oprfirst, R.string.resizeitem_title);
		// The resize entry is offered for a shortcut but refused with a toast.
		assertEquals(activity.getString(R.string.errorinresize), toast());
	}

	@Test
	public void sendAppToDeskFavouritesAndTaskBar() {
		start();
		tap(R.id.mainbtn);
		View grid = activity.findViewById(R.id.appgrid);
		operate(find(grid, "Mail"), R.id.oprfirst, R.string.send2desk_title);
		// Sending from the drawer places the app in the first free cell of home page 2.
		assertEquals(Arrays.asList("Mail@2:0,0 1x1 32"), rows());

		operate(find(grid, "Mail"), R.id.oprfirst, R.string.send2fav_title);
		assertTrue(main().fav_items.contains(mail.flattenToString()));
		operate(find(grid, "Mail"), R.id.oprfirst, R.string.stick2sidebar_title);
		// Sticked items are kept in the "sticked_items" preference as flattened component names.
		assertTrue(main().sett.getString("sticked_items", "").contains(mail.flattenToString()));
		// The task bar is reloaded off the click, so the test waits until it is loaded before
		// reading it.
		waitUntil(() -> main().taskLoaded);
		boolean onTaskBar = false;
		ViewGroup bar = activity.findViewById(R.id.sgrid);
		for (int i = 0; i < bar.getChildCount(); i++) onTaskBar |= mail.equals(((AppInfo) bar.getChildAt(i).getTag()).intent.getComponent());
		assertTrue(onTaskBar);

		operate(find(grid, "Mail"), R.id.oprfirst, R.string.stick2sidebar_title);
		// Sticking an app already on the bar is refused.
		assertEquals(activity.getString(R.string.exists_in_sticked), toast());
	}

	@Test
	public void deletingTheLastFavouriteLeavesTheOthersWhole() {
		ComponentName maps = installApp("com.example.maps", "Maps", false);
		// Favourites are flattened component names joined by '|'; Maps is the last of the two.
		main().sett.edit().putString("fav_items0", "com.example.mail/com.example.mail.Main|" + maps.flattenToString()).commit();
		start();
		tap(R.id.mainbtn);
		tap(R.id.framemyfav);
		operate(find(activity.findViewById(R.id.appgrid), "Maps"), R.id.oprfirst, R.string.delitem_title);
		// Removing the last entry leaves the first intact, with no trailing separator.
		assertEquals(mail.flattenToString(), main().sett.getString("fav_items0", null));
	}

	@Test
	public void moreMenuOpensDetailsMarketUninstallerAndOrder() {
		ComponentName clock = installApp("com.example.clock", "Clock", false);
		main().sett.edit().putString("sticked_items", clock.flattenToString()).commit();
		start();
		addFolder();
		addToDesk(mail);
		operate(find(page(), "Mail"), R.id.oprmore, R.string.viewdetail_title);
		Intent started = shadowOf(main()).getNextStartedActivity();
		// The details entry opens the system app details screen for the item's package.
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", started.getAction());
		assertEquals("package:com.example.mail", started.getDataString());
		operate(find(page(), "Mail"), R.id.oprmore, R.string.findupdateingplay_title);
		assertEquals("market://search?q=pname:com.example.mail", shadowOf(main()).getNextStartedActivity().getDataString());
		operate(find(page(), "Mail"), R.id.oprmore, R.string.uninst_title);
		started = shadowOf(main()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, started.getAction());
		assertEquals("package:com.example.mail", started.getDataString());
		// A folder has no package, so uninstalling it is refused.
		operate(find(page(), activity.getString(R.string.newfoldername)), R.id.oprmore, R.string.uninst_title);
		assertEquals(activity.getString(R.string.cannot_uninstfolder), toast());

		// the sticked order: SequenceChanger puts Mail before Clock, OK saves it
		operate(find(page(), "Mail"), R.id.oprfirst, R.string.stick2sidebar_title);
		// A newly sticked app is appended after those already sticked.
		assertEquals(clock.flattenToString() + "|" + mail.flattenToString(), main().sett.getString("sticked_items", ""));
		operate(find(page(), "Mail"), R.id.oprmore, R.string.changestickedsequence_title);
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SequenceChanger.class.getName(), started.getComponent().getClassName());
		SequenceChanger changer = Robolectric.buildActivity(SequenceChanger.class, started).setup().get();
		ListView list = changer.findViewById(R.id.sclist);
		// Clicking position 1 and then position 0 makes Mail change places with Clock, and OK
		// saves the new order.
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 0, 0);
		changer.findViewById(R.id.scok).performClick();
		assertEquals(mail.flattenToString() + "|" + clock.flattenToString(), main().sett.getString("sticked_items", ""));

		operate(find(page(), "Mail"), R.id.oprmore, R.string.changefavsequence_title);
		assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("_id", 0));
	}

	@Test
	public void uninstallSystemAppThroughRootShell() throws Exception {
		// Skipped on hosts that have a real /system directory.
		assumeFalse("a host with a real /system", new File("/system").exists());
		installApp("com.example.clock", "Clock", true);
		File dir = java.nio.file.Files.createTempDirectory("sod").toFile();
		File apk = new File(dir, "Clock.apk");
		File odex = new File(dir, "Clock.odex");
		assertTrue(apk.createNewFile() && odex.createNewFile());
		// The app's sourceDir is pointed at the temporary apk, so the uninstall deletes it and the
		// odex file beside it.
		shadowOf(main().getPackageManager()).getInternalMutablePackageInfo("com.example.clock").applicationInfo.sourceDir = apk.getPath();
		start();
		tap(R.id.mainbtn);
		View grid = activity.findViewById(R.id.appgrid);

		operate(find(grid, "Clock"), R.id.oprmore, R.string.uninst_title);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertEquals(activity.getString(R.string.oprcanceled), toast());
		assertTrue(apk.exists());

		operate(find(grid, "Clock"), R.id.oprmore, R.string.uninst_title);
		assertEquals(activity.getString(R.string.uninstsysapptitle), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		confirm();
		assertEquals(activity.getString(R.string.uninstsysapp_success), toast());
		assertFalse(apk.exists());
		assertFalse(odex.exists());
		dir.delete();
	}

	@Test
	public void killTaskFromTaskBar() {
		mail = installApp("com.example.mail", "Mail", false);
		// One fake running task whose base and top activity belong to Mail.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = task.topActivity = mail;
		task.numRunning = 1;
		ActivityManager am = (ActivityManager) main().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Arrays.asList(task));
		seenFirstUse();
		startLauncher();
		// The task bar is filled off the start, so the test waits until it holds the fake task.
		waitUntil(() -> main().taskLoaded && main().mTasks != null && !main().mTasks.isEmpty());
		settle();
		operate(activity.findViewById(R.id.taskicon), R.id.oprfirst, R.string.killtask_title);
		// Killing the task asks the activity manager to kill Mail's background processes.
		assertEquals("com.example.mail", shadowOf(am).getBackgroundPackage());
		waitUntil(() -> main().taskLoaded); // the kill reloads the tasks

		addFolder();
		operate(find(page(), activity.getString(R.string.newfoldername)), R.id.oprfirst, R.string.killtask_title);
		// A folder is not a task, so the kill entry refuses it.
		assertEquals(activity.getString(R.string.task_type_wrong), toast());
	}

	// ---- page management ----

	private ViewGroup previews() {
		return activity.findViewById(R.id.previewlayout);
	}

	private void editPage(int index) {
		// A long press on a preview opens the page control frame for that page.
		longPress(at(previews().getChildAt(index).findViewById(R.id.previewimage)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pagecontrolframe).getVisibility());
	}

	private void openPreviews() {
		// A long click on the main button shows the quick preview button.
		activity.findViewById(R.id.mainbtn).performLongClick();
		settle();
		tap(R.id.quickpreview);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.previewframe).getVisibility());
	}

	@Test
	public void previewsAddMoveSetHomeAndDeletePages() {
		start();
		// on the home page, 2 of 5: a folder holding Mail
		addFolder();
		addToDesk(mail);
		operate(find(page(), "Mail"), R.id.oprfirst, R.string.cutitem_title);
		find(page(), activity.getString(R.string.newfoldername)).performClick();
		settle();
		DeskFlipper folders = activity.findViewById(R.id.folderflipper);
		longPress(at(folders.getChildAt(folders.getCurrentPage())));
		menu(R.string.pasteheretitle);
		tap(R.id.closefoldertitle);
		String folder = activity.getString(R.string.newfoldername) + "@";
		assertEquals(Arrays.asList(folder + "2:0,0 1x1 128", "Mail@-1:0,0 0x0 256"), rows());

		openPreviews();
		editPage(2);
		tap(R.id.newpage);
		menu(R.string.addtorightside_title);
		// A page added to the right of page 2 raises the count from 5 to 6.
		assertEquals(6, main().pages_count);
		assertEquals(6, previews().getChildCount());
		assertEquals(folder + "2:0,0 1x1 128", rows().get(0));

		// Page 2 changes places with the new page 3; the folder's row moves to screen 3 and the
		// home page follows it.
		tap(R.id.moveright); // the home page goes behind the new one
		assertEquals(Arrays.asList(folder + "3:0,0 1x1 128", "Mail@-1:0,0 0x0 256"), rows());
		assertEquals(3, main().default_page);

		editPage(2);
		// The new empty page, now at index 2, becomes home.
		tap(R.id.sethome);
		assertEquals(2, main().default_page);

		editPage(3);
		tap(R.id.delpage);
		confirm();
		assertEquals(5, main().pages_count);
		// Deleting page 3 removed the folder's row and the row of Mail inside it.
		assertEquals(new ArrayList<String>(), rows()); // the folder went with its contents

		// After that delete, pages 0 to 4 remain; page 4 is made home and deleted, so home becomes
		// page 3, the last one left.
		editPage(4); // the last page, made home, then deleted: home is the new last page
		tap(R.id.sethome);
		tap(R.id.delpage);
		confirm();
		assertEquals(3, main().default_page);

		// Clicking a preview shows that page on the desk.
		previews().getChildAt(2).findViewById(R.id.previewimage).performClick();
		settle();
		DeskFlipper desk = activity.findViewById(R.id.dflipper);
		assertEquals(4, desk.getChildCount());
		assertEquals(2, desk.getCurrentPage());
		// The page count and home page are also stored in the preferences.
		assertEquals(4, main().sett.getInt("pages_count", 0));
		assertEquals(3, main().sett.getInt("default_page", 0));
		for (int i = 0; i < desk.getChildCount(); i++) assertEquals(0, ((ViewGroup) desk.getChildAt(i)).getChildCount());
	}

	@Test
	public void lastPageCannotBeDeletedNorMoved() {
		// The preferences hold a single page before the launcher starts.
		main().sett.edit().putInt("pages_count", 1).putInt("default_page", 0).commit();
		start();
		openPreviews();
		editPage(0);
		tap(R.id.moveleft);
		// Moving the only page changes nothing and says so.
		assertEquals(activity.getString(R.string.pagenotchanged), toast());
		tap(R.id.delpage);
		confirm();
		// The delete is confirmed but refused, leaving one page.
		assertEquals(activity.getString(R.string.cannot_delallpages), toast());
		assertEquals(1, main().pages_count);
		assertEquals(1, previews().getChildCount());
	}

	// ---- lock ----

	@Test
	public void lockedDesktopSelectsButDoesNotDrag() {
		start();
		addToDesk(mail);
		// Locking from the page menu is stored in the preferences and survives the restart.
		pageMenu(2, 2, R.string.lockdesktop_title);
		assertTrue(main().sett.getBoolean("desktop_lock_state", false));
		restartLauncher();
		settle();

		View item = find(page(), "Mail");
		hold(cell(0, 0));
		// Holding an item on a locked desktop still selects it for the operation bar.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.oprbar).getVisibility());
		assertEquals(View.VISIBLE, item.getVisibility()); // not lifted
		touch(MotionEvent.ACTION_MOVE, cell(3, 3));
		touch(MotionEvent.ACTION_UP, cell(3, 3));
		settle();
		// The move and lift changed no row.
		assertEquals(Arrays.asList("Mail@2:0,0 1x1 32"), rows());

		pageMenu(2, 2, R.string.unlockdesktop_title);
		assertFalse(main().sett.getBoolean("desktop_lock_state", true));
		hold(cell(0, 0));
		// Unlocked, the same hold lifts the item, hiding it for the drag.
		assertEquals(View.GONE, item.getVisibility()); // lifted for the drag
		// Lifting at the same cell ends the drag where it began.
		touch(MotionEvent.ACTION_UP, cell(0, 0));
		settle();
	}

	// ---- wallpaper ----

	@Test
	public void changeWallpaperOpensChooserFromMenuAndPage() {
		start();
		key(KeyEvent.KEYCODE_MENU);
		tap(R.id.cwpbtn);
		// The menu's wallpaper button starts a chooser that wraps a set-wallpaper intent.
		Intent chooser = shadowOf(main()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertNotNull(target);
		assertEquals(Intent.ACTION_SET_WALLPAPER, target.getAction());

		// The page menu's wallpaper entry starts the same chooser.
		pageMenu(1, 1, R.string.menu_changewallpaper);
		chooser = shadowOf(main()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}
}
