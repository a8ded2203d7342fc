/*
 * Robolectric tests that drive the launcher through its own UI (clicks, context menus, dialogs and
 * synthesized touch streams) and check both the views shown and the rows of the desktop table.
 * Rows are seeded straight into the table with putRow before startLauncher, so the launcher loads
 * them as if it had written them, and row and rowCount read the table back after each step. The
 * touch helpers keep the gesture's down time and the last finger position in fields, so a gesture
 * must start with press or an ACTION_DOWN touch before moveTo and release. Time passes only when
 * the main looper is idled, which is how long presses, edge holds and folder closing are
 * triggered.
 */
package com.ixdalia.SlideOnDesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Folders, clearing the whole desktop, and drag and drop. */
public class FolderDragTest extends LauncherTestBase {
	/**
	 * Type bits as the desktop table's type column stores them; the assertions read them back in
	 * decimal, 128 for a folder, 32 for a shortcut and 256 for an item inside a folder.
	 */
	private static final int FOLDER = 0x80, SHORTCUT = 0x20, IN_FOLDER = 0x100;
	private ComponentName mail, maps;
	/**
	 * Uptime of the last ACTION_DOWN, reused for every later event so that the moves and the lift
	 * belong to the same gesture.
	 */
	private long downTime;
	/**
	 * Where the finger was last reported; moveTo interpolates from here and release lifts here.
	 */
	private float lastX, lastY;

	// ---- setup the way the app and the host hold it

	private void installTwoApps() {
		mail = installApp("com.example.mail", "Mail", false);
		maps = installApp("com.example.maps", "Maps", false);
		seenFirstUse();
	}

	/** A row of the desktop table as the app writes it; a folder is its own container. */
	private long putRow(String title, ComponentName app, long container, int screen, int x, int y, int type) {
		// The row is built with the same MainActivity writers the app uses, so its columns match
		// what the launcher's loader reads.
		AppInfo info = new AppInfo();
		info.title = title;
		info.setType(type);
		// Folders are passed with a null app and get no intent, package or icon.
		if (app != null) {
			info.pkg = app.getPackageName();
			info.intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(app);
			// An 8x8 bitmap gives writeAppInfo an icon to store.
			info.icon = new BitmapDrawable(main().getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		}
		ContentValues values = new ContentValues();
		MainActivity.writeAppInfo(values, info);
		MainActivity.writeContainerAndScreen(values, container, screen);
		MainActivity.writeLayoutParams(values, new DeskPage.LayoutParams(x, y, 1, 1));
		// Each helper opens its own database helper and closes it again, so no connection stays
		// open while the launcher runs.
		SQLiteDatabase db = new DatabaseHelper(main(), Main.DATABASE_NAME).getWritableDatabase();
		long id = db.insert("desktop", null, values);
		// A folder's container is its own _id, which is only known after the insert, hence the
		// second update; a folder inserted as id 1 gets container 1, and the tests then put its
		// contents in container 1 with screen -1.
		if ((type & FOLDER) != 0) {
			values.clear();
			MainActivity.writeContainer(values, id);
			db.update("desktop", values, "_id=" + id, null);
		}
		db.close();
		return id;
	}

	/** "container screen cellX,cellY type" of the row titled TITLE, or null. */
	private String row(String title) {
		SQLiteDatabase db = new DatabaseHelper(main(), Main.DATABASE_NAME).getReadableDatabase();
		try (Cursor c = db.rawQuery("select container, screen, cellX, cellY, type from desktop where title=?",
				new String[] {title})) {
			// Only the first row with that title is read; a shortcut at screen 2, cell (2,3) on
			// the desktop reads "0 2 2,3 32".
			return c.moveToNext() ? c.getLong(0) + " " + c.getInt(1) + " " + c.getInt(2) + "," + c.getInt(3)
					+ " " + c.getInt(4) : null;
		} finally {
			db.close();
		}
	}

	private int rowCount() {
		SQLiteDatabase db = new DatabaseHelper(main(), Main.DATABASE_NAME).getReadableDatabase();
		try (Cursor c = db.rawQuery("select count(*) from desktop", null)) {
			c.moveToNext();
			return c.getInt(0);
		} finally {
			db.close();
		}
	}

	// ---- what the user does

	private void click(int id) {
		// performClick skips touch dispatch; idle then runs whatever the click posted.
		activity.findViewById(id).performClick();
		idle();
	}

	/** Picks COMPONENT in the add panel: shortcut -> "application" -> the app, as Android returns them. */
	private void addApp(ComponentName component) {
		// The shortcut button starts a picker; the two results answer first that picker with its
		// application entry, then the app picker with the launcher intent of COMPONENT, popped
		// from the started activities in that order.
		click(R.id.shortcutbtn);
		ShadowActivity sa = shadowOf(activity);
		sa.receiveResult(sa.getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.pickapp_item)));
		sa.receiveResult(sa.getNextStartedActivity(), Activity.RESULT_OK,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(component));
		idle();
	}

	/** Clicks the entry titled TITLE in the context menu or dialog list just shown. */
	private void clickMenu(int title) {
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = menu.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A prefix match, because an entry can carry more text after its title, such as the
			// paste entry naming the item to paste.
			if (list.getAdapter().getItem(i).toString().startsWith(activity.getString(title))) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no entry " + activity.getString(title));
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void later(long ms) {
		// Advances the looper's clock, so delayed callbacks such as the long press or an edge flip
		// fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void touch(int action, float x, float y) {
		// Every event takes the current uptime as its event time, while the down time stays that
		// of the gesture's ACTION_DOWN.
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) downTime = now;
		MotionEvent e = MotionEvent.obtain(downTime, now, action, x, y, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(e);
		// The event is not used after dispatch, so it goes back to the pool.
		e.recycle();
		// Runs what the dispatch posted before the next event is sent.
		shadowOf(Looper.getMainLooper()).idle();
		lastX = x;
		lastY = y;
	}

	private float[] center(View v) {
		int[] l = new int[2];
		v.getLocationInWindow(l);
		// Window coordinates, the same space the decor view's dispatch uses.
		return new float[] {l[0] + v.getWidth() / 2f, l[1] + v.getHeight() / 2f};
	}

	private float[] cellCenter(int page, int x, int y) {
		Rect r = new Rect();
		// The rectangle from getItemRect is used as returned, without adding the page's position
		// in the window.
		deskPage(page).getItemRect(r, x, y, 1, 1);
		return new float[] {r.centerX(), r.centerY()};
	}

	/** Puts a finger on V and holds it there until the long press. */
	private void press(View v) {
		float[] c = center(v);
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		// 100 ms past the system long-press timeout, so the long-press callback has run before the
		// finger moves.
		later(ViewConfiguration.getLongPressTimeout() + 100);
	}

	private void moveTo(float x, float y) {
		float x0 = lastX, y0 = lastY;
		// Four moves 16 ms apart, each a quarter further; from (0,0) to (100,40) the finger visits
		// (25,10), (50,20), (75,30) and (100,40), giving the drag code intermediate positions.
		for (int i = 1; i <= 4; i++) {
			later(16);
			touch(MotionEvent.ACTION_MOVE, x0 + (x - x0) * i / 4, y0 + (y - y0) * i / 4);
		}
	}

	private void release() {
		// Lifts where the last move left the finger.
		touch(MotionEvent.ACTION_UP, lastX, lastY);
		idle();
	}

	private void drag(View v, float[] to) {
		press(v);
		moveTo(to[0], to[1]);
		release();
	}

	// ---- what it shows

	private DeskPage deskPage(int index) {
		DeskFlipper desk = activity.findViewById(R.id.dflipper);
		// The flipper's child index is the page number that the table's screen column holds.
		return (DeskPage) desk.getChildAt(index);
	}

	private DeskFlipper folderFlipper() {
		return activity.findViewById(R.id.folderflipper);
	}

	/** The shown item titled TITLE in the page, or null. */
	private TextView item(ViewGroup page, String title) {
		for (int i = 0; i < page.getChildCount(); i++) {
			TextView t = page.getChildAt(i).findViewById(R.id.sitem);
			// Hidden children are skipped, so an item hidden while being dragged, or removed from
			// a page, is not found.
			if (page.getChildAt(i).getVisibility() == View.VISIBLE && title.contentEquals(t.getText())) return t;
		}
		return null;
	}

	private String shownTitles(ViewGroup page) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < page.getChildCount(); i++) {
			// Titles of the shown children in child order, each followed by ';', such as
			// "Mail;Maps;".
			if (page.getChildAt(i).getVisibility() == View.VISIBLE)
				sb.append(((TextView) page.getChildAt(i).findViewById(R.id.sitem)).getText()).append(';');
		}
		return sb.toString();
	}

	private String folderTitle() {
		return ((TextView) activity.findViewById(R.id.foldertitletext)).getText().toString();
	}

	private void rename(String name) {
		// Opens the rename dialog, types NAME and confirms; an empty NAME is used to check the
		// refusal.
		click(R.id.editfoldertitle);
		((EditText) dialog().findViewById(R.id.inputnewfoldernameedit)).setText(name);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	// ---- folders

	@Test
	public void folderIsCreatedFilledRenamedClosedAndKept() {
		installTwoApps();
		// Mail takes cell (0,0) of page 2, so the new folder goes to the next free cell, (1,0).
		putRow("Mail", mail, 0, 2, 0, 0, SHORTCUT);
		startLauncher();
		click(R.id.addbtn);
		click(R.id.folderbtn);
		click(R.id.closenewcompbtn);
		TextView folder = item(deskPage(2), activity.getString(R.string.newfoldername));
		assertNotNull(folder);
		// endsWith, because the folder's container is its own id, unknown in advance.
		assertTrue(row(activity.getString(R.string.newfoldername)).endsWith(" 2 1,0 128"));

		// the item's operation bar: copy; the folder page's long-press menu: paste here
		press(item(deskPage(2), "Mail"));
		release();
		click(R.id.oprfirst);
		clickMenu(R.string.copyitem_title);
		folder.performClick();
		idle();
		assertTrue(activity.isFolderFrameShown());
		// A long click on the folder's page opens that page's menu with the paste entry.
		folderFlipper().getChildAt(0).performLongClick();
		idle();
		clickMenu(R.string.pasteheretitle);
		assertEquals("Mail;", shownTitles((ViewGroup) folderFlipper().getChildAt(0)));
		// Copying leaves the original desktop row untouched.
		assertEquals("0 2 0,0 32", row("Mail"));

		rename("Tools");
		assertEquals("Tools", folderTitle());
		assertEquals("Tools", folder.getText().toString());
		ViewGroup labels = activity.findViewById(R.id.folderswitchlayout);
		assertEquals("[3] Tools", ((TextView) labels.getChildAt(0).findViewById(R.id.folderlabeltext)).getText().toString());
		click(R.id.closefoldertitle);
		assertEquals(View.GONE, activity.findViewById(R.id.folderframe).getVisibility());

		// The restart reloads everything from the table, so the new title and the folder's
		// contents must have been stored.
		restartLauncher();
		item(deskPage(2), "Tools").performClick();
		idle();
		assertEquals("Tools", folderTitle());
		assertEquals("Mail;", shownTitles((ViewGroup) folderFlipper().getChildAt(0)));
	}

	@Test
	public void foldersSwitchByLabelAndByFlippingWithItemsSortedByName() {
		installTwoApps();
		long a = putRow("Apps", null, 0, 2, 0, 0, FOLDER);
		putRow("Games", null, 0, 2, 1, 0, FOLDER);
		// Maps is inserted before Mail, so sorting by name shows in the order of the folder page.
		putRow("Maps", maps, a, -1, 0, 0, IN_FOLDER);
		putRow("Mail", mail, a, -1, 0, 0, IN_FOLDER);
		startLauncher();
		main().sett.edit().putBoolean("folder_item_sort_by_name", true).commit();
		// Reloads the preferences the way returning from Settings does, so the sort setting takes
		// effect without a restart.
		main().getSettings(); // what Settings does on Back

		item(deskPage(2), "Games").performClick();
		idle();
		assertEquals("Games", folderTitle());
		// Games is the second folder, so opening it shows folder page 1.
		assertEquals(1, folderFlipper().getCurrentPage());
		ViewGroup labels = activity.findViewById(R.id.folderswitchlayout);
		assertEquals(2, labels.getChildCount());
		labels.getChildAt(0).performClick();
		idle();
		assertEquals(0, folderFlipper().getCurrentPage());
		assertEquals("Apps", folderTitle());
		assertEquals("Mail;Maps;", shownTitles((ViewGroup) folderFlipper().getChildAt(0)));

		// a swipe to the left flips to the next folder
		touch(MotionEvent.ACTION_DOWN, 600, 600);
		moveTo(100, 600);
		release();
		assertEquals(1, folderFlipper().getCurrentPage());
		assertEquals("Games", folderTitle());
	}

	@Test
	public void nothingCopiedEmptyNameFolderInFolderAndFullPageAreRefused() {
		installTwoApps();
		// Cells (i % 5, i / 5) for i = 0 to 23 fill (0,0) through (3,4); Tools at (4,4) makes 25
		// items, filling a 5x5 page.
		for (int i = 0; i < 24; i++) putRow("App" + i, mail, 0, 2, i % 5, i / 5, SHORTCUT);
		putRow("Tools", null, 0, 2, 4, 4, FOLDER);
		startLauncher();
		TextView tools = item(deskPage(2), "Tools");
		tools.performClick();
		idle();
		// nothing cut or copied yet
		folderFlipper().getChildAt(folderFlipper().getCurrentPage()).performLongClick();
		idle();
		clickMenu(R.string.pasteheretitle);
		// The paste entry is offered even when there is nothing to paste, and reports it with a
		// toast.
		assertEquals(activity.getString(R.string.paste_sourcenotexists), ShadowToast.getTextOfLatestToast());
		rename("");
		assertEquals(activity.getString(R.string.failedofnamenull_folder), ShadowToast.getTextOfLatestToast());
		assertEquals("Tools", folderTitle());
		assertEquals("Tools", tools.getText().toString());
		assertNotNull(row("Tools"));

		// a folder cannot be pasted into a folder
		click(R.id.closefoldertitle);
		press(tools);
		release();
		click(R.id.oprfirst);
		clickMenu(R.string.copyitem_title);
		tools.performClick();
		idle();
		folderFlipper().getChildAt(folderFlipper().getCurrentPage()).performLongClick();
		idle();
		clickMenu(R.string.pasteheretitle);
		assertEquals(activity.getString(R.string.pastetofolder_failed), ShadowToast.getTextOfLatestToast());
		// The refused paste left every folder's list of contents empty.
		assertTrue(activity.folderDataMap.values().stream().allMatch(list -> list.isEmpty()));

		// no folder on a full page
		click(R.id.closefoldertitle);
		click(R.id.addbtn);
		click(R.id.folderbtn);
		assertEquals(activity.getString(R.string.addfolder_failed), ShadowToast.getTextOfLatestToast());
		// Still 25 rows: the refused folder added none.
		assertEquals(25, rowCount());
	}

	// ---- clear the whole desktop

	private void clearDesktop(String code) {
		click(R.id.addbtn);
		click(R.id.clearallbtn);
		EditText input = dialog().findViewById(R.id.inputedit);
		// With no code given, the digits of the input's hint are typed, since the dialog shows the
		// code it expects there.
		input.setText(code != null ? code : input.getHint().toString().replaceAll("\\D", ""));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void clearingTheDesktopWithItsCodeEmptiesTableAndPages() {
		installTwoApps();
		long f = putRow("Tools", null, 0, 2, 1, 0, FOLDER);
		putRow("Maps", maps, f, -1, 0, 0, IN_FOLDER);
		putRow("Mail", mail, 0, 1, 0, 0, SHORTCUT);
		startLauncher();
		clearDesktop(null);
		// A correct code is followed by a second dialog asking for confirmation.
		AlertDialog confirm = dialog();
		assertEquals(activity.getString(R.string.confirm_cleardesktop_title), shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, rowCount());
		// Every page is emptied, not only the home page.
		for (int i = 0; i < main().pages_count; i++) assertEquals(0, deskPage(i).getChildCount());
		assertTrue(activity.folderInfoList.isEmpty());
		assertTrue(activity.folderDataMap.isEmpty());
		// the rebuilt desktop takes new items
		click(R.id.addbtn);
		addApp(maps);
		// The first item added afterwards lands on home page 2 at cell (0,0), the first free cell.
		assertEquals("0 2 0,0 32", row("Maps"));
	}

	@Test
	public void wrongOrEmptyCodeOrNoKeepsTheDesktop() {
		installTwoApps();
		putRow("Mail", mail, 0, 2, 0, 0, SHORTCUT);
		startLauncher();
		for (String code : new String[] {"x", ""}) {
			// Both a wrong and an empty code cancel with a toast.
			clearDesktop(code);
			// no confirmation follows: the last dialog is the code dialog, now closed
			assertEquals(activity.getString(R.string.inputvericode_title), shadowOf(dialog()).getTitle().toString());
			assertFalse(dialog().isShowing());
			assertEquals(activity.getString(R.string.oprcanceled), ShadowToast.getTextOfLatestToast());
		}
		clearDesktop(null);
		// Declining the confirmation also keeps the desktop.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, rowCount());
		assertNotNull(item(deskPage(2), "Mail"));
	}

	// ---- drag and drop

	@Test
	public void dragMovesAnItemToAnotherCellAndByTheEdgeToAnotherPage() {
		installTwoApps();
		putRow("Mail", mail, 0, 2, 0, 0, SHORTCUT);
		startLauncher();
		drag(item(deskPage(2), "Mail"), cellCenter(2, 2, 3));
		assertEquals("0 2 2,3 32", row("Mail"));
		assertNotNull(item(deskPage(2), "Mail"));

		// held at the left edge for a second, the desk flips one page to the left
		press(item(deskPage(2), "Mail"));
		// x = 10 holds the dragged item at the left edge; later(1100) keeps it there for more than
		// a second.
		moveTo(10, 500);
		later(1100);
		assertEquals(1, ((DeskFlipper) activity.findViewById(R.id.dflipper)).getCurrentPage());
		float[] to = cellCenter(1, 1, 1);
		moveTo(to[0], to[1]);
		release();
		assertEquals("0 1 1,1 32", row("Mail"));
		// Once moved to page 1, Mail no longer shows on page 2.
		assertNull(item(deskPage(2), "Mail"));
		restartLauncher();
		assertNotNull(item(deskPage(1), "Mail"));
	}

	@Test
	public void dragIntoAFolderOutOfItAndOntoTheDeleteZone() {
		installTwoApps();
		long f = putRow("Tools", null, 0, 2, 1, 0, FOLDER);
		putRow("Mail", mail, 0, 2, 0, 0, SHORTCUT);
		putRow("Maps", maps, 0, 2, 2, 0, SHORTCUT);
		startLauncher();
		TextView tools = item(deskPage(2), "Tools");
		// Dropped on the folder's centre, Maps goes inside: container f, screen -1, cell (0,0),
		// type 256.
		drag(item(deskPage(2), "Maps"), center(tools));
		assertEquals(f + " -1 0,0 256", row("Maps"));
		assertNull(item(deskPage(2), "Maps"));

		// out of the open folder: over the strip at its top the folder closes, then onto the desk
		tools.performClick();
		idle();
		press(item((ViewGroup) folderFlipper().getChildAt(0), "Maps"));
		float[] strip = center(activity.findViewById(R.id.folderDragOutArea));
		moveTo(strip[0], strip[1]);
		// Holding 500 ms over the drag-out strip closes the folder, leaving the desk under the
		// finger.
		later(500);
		assertFalse(activity.isFolderFrameShown());
		float[] to = cellCenter(2, 3, 3);
		moveTo(to[0], to[1]);
		release();
		assertEquals("0 2 3,3 32", row("Maps"));
		// Taking the item out also empties the folder's cached list.
		assertTrue(activity.folderDataMap.get(f).isEmpty());

		// the delete zone along the bottom edge
		press(item(deskPage(2), "Mail"));
		// 20 px above the bottom of the main layer lies inside the delete zone, which must be
		// shown before the drop.
		moveTo(360, activity.findViewById(R.id.mainlayer).getHeight() - 20);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.deleteFrame).getVisibility());
		release();
		assertNull(row("Mail"));
		assertNull(item(deskPage(2), "Mail"));
	}

	@Test
	public void dropsOnAnOccupiedCellAreRefused() {
		installTwoApps();
		putRow("Tools", null, 0, 2, 1, 0, FOLDER);
		putRow("Games", null, 0, 2, 2, 0, FOLDER);
		putRow("Mail", mail, 0, 2, 0, 0, SHORTCUT);
		putRow("Maps", maps, 0, 2, 0, 1, SHORTCUT);
		startLauncher();
		// Maps already holds (0,1).
		drag(item(deskPage(2), "Mail"), cellCenter(2, 0, 1));
		assertEquals(activity.getString(R.string.failedofnotsuitable), ShadowToast.getTextOfLatestToast());
		assertEquals("0 2 0,0 32", row("Mail"));
		// The refused item is shown again in its old cell.
		assertEquals(View.VISIBLE, item(deskPage(2), "Mail").getVisibility());
		// a folder does not go into a folder
		drag(item(deskPage(2), "Games"), cellCenter(2, 1, 0));
		assertEquals(activity.getString(R.string.failedofnotsuitable), ShadowToast.getTextOfLatestToast());
		assertTrue(row("Games").endsWith(" 2 2,0 128"));
		// the cells given back after a refused drop still count: Maps cannot land on Mail
		drag(item(deskPage(2), "Maps"), cellCenter(2, 0, 0));
		assertEquals("0 2 0,1 32", row("Maps"));
	}

	@Test
	public void dragMovesAnItemBetweenFoldersByTheEdge() {
		installTwoApps();
		long a = putRow("Apps", null, 0, 2, 0, 0, FOLDER);
		long g = putRow("Games", null, 0, 2, 1, 0, FOLDER);
		putRow("Mail", mail, a, -1, 0, 0, IN_FOLDER);
		startLauncher();
		item(deskPage(2), "Apps").performClick();
		idle();
		press(item((ViewGroup) folderFlipper().getChildAt(0), "Mail"));
		// Held 10 px from the right edge for more than a second, the open folder flips to the next
		// one, Games.
		moveTo(activity.findViewById(R.id.mainlayer).getWidth() - 10, 600);
		later(1100);
		assertEquals(1, folderFlipper().getCurrentPage());
		moveTo(300, 600);
		release();
		assertEquals(g + " -1 0,0 256", row("Mail"));
		// Moving the item between folders also removes it from the old folder's list.
		assertTrue(activity.folderDataMap.get(a).isEmpty());
		assertEquals("Mail;", shownTitles((ViewGroup) folderFlipper().getChildAt(1)));
	}

	@Test
	public void dragFromTheAppDrawerCopiesTheAppToTheDesk() {
		installTwoApps();
		startLauncher();
		click(R.id.mainbtn);
		assertTrue(activity.isTabLayoutShown());
		DeskFlipper grid = activity.findViewById(R.id.appgrid);
		drag(item((ViewGroup) grid.getChildAt(grid.getCurrentPage()), "Maps"), cellCenter(2, 1, 2));
		assertFalse(activity.isTabLayoutShown());
		assertEquals("0 2 1,2 32", row("Maps"));
		assertNotNull(item(deskPage(2), "Maps"));
		// The drawer keeps its entry, so the drag copied the app instead of moving it.
		assertNotNull(item((ViewGroup) grid.getChildAt(grid.getCurrentPage()), "Maps"));
	}

	@Test
	public void aWidgetMovesWithItsSpanFromWhereverItIsHeld() {
		installTwoApps();
		AppWidgetManager widgets = AppWidgetManager.getInstance(main());
		AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
		provider.provider = new ComponentName("com.example.mail", "com.example.mail.Widget");
		provider.initialLayout = android.R.layout.simple_list_item_1;
		shadowOf(widgets).addInstalledProvider(provider);
		int id = new AppWidgetHost(main(), 4095).allocateAppWidgetId();
		shadowOf(widgets).bindAppWidgetId(id, provider.provider);
		AppInfo info = new AppInfo();
		info.title = "Inbox";
		// Widget rows read back with type 64.
		info.setType(0x40);
		ContentValues values = new ContentValues();
		MainActivity.writeAppInfo(values, info);
		MainActivity.writeContainerAndScreen(values, 0, 2);
		// The widget spans two cells across and one down, from (0,0).
		MainActivity.writeLayoutParams(values, new DeskPage.LayoutParams(0, 0, 2, 1));
		MainActivity.writeAppWidgetID(values, id);
		SQLiteDatabase db = new DatabaseHelper(main(), Main.DATABASE_NAME).getWritableDatabase();
		db.insert("desktop", null, values);
		db.close();
		startLauncher();

		// held by its right cell and let go over cell (2,3): its left cell lands on (1,3)
		View widget = deskPage(2).getChildAt(0);
		float[] c = center(widget);
		// A quarter of the width right of the centre is the middle of the widget's right cell, so
		// the grip is one cell right of its origin; dropping that grip on (2,3) puts the origin at
		// (1,3).
		touch(MotionEvent.ACTION_DOWN, c[0] + widget.getWidth() / 4f, c[1]);
		later(ViewConfiguration.getLongPressTimeout() + 100);
		float[] to = cellCenter(2, 2, 3);
		moveTo(to[0], to[1]);
		release();
		assertEquals("0 2 1,3 64", row("Inbox"));
		DeskPage.LayoutParams lp = (DeskPage.LayoutParams) widget.getLayoutParams();
		assertEquals(2, lp.cellHSpan);
		// The widget keeps its span and is shown again after the drop.
		assertEquals(View.VISIBLE, widget.getVisibility());
	}
}
