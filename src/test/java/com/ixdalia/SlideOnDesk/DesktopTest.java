/*
 * Robolectric tests of the launcher desktop: paging the DeskFlipper, placing application
 * shortcuts, other apps' shortcuts and app widgets, and keeping them across restarts. Gestures are
 * sent as synthetic MotionEvents through the window's decor view, and keys are sent as down/up
 * pairs. Activities started for a result are answered through answer(), which feeds the result
 * back into the launcher. Placement is checked both in the views' DeskPage layout params and in
 * the desktop table that rows() reads from the launcher's database. Restarting the launcher then
 * shows that the saved rows rebuild the same items.
 */
package com.ixdalia.SlideOnDesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Desktop pages, adding an app's shortcut, another app's shortcut and an app widget. */
public class DesktopTest extends LauncherTestBase {

	/** The host's wallpaper service, keeping the last offset the desktop gave it. */
	@Implements(WallpaperManager.class)
	public static class OffsetWallpaperManager extends ShadowWallpaperManager {
		/**
		 * Starts at -1 so an offset that was never set can be told apart. The field is static, so
		 * it keeps its value between tests that use this shadow.
		 */
		static float xOffset = -1;

		@Implementation
		protected void setWallpaperOffsets(IBinder windowToken, float x, float y) {
			// Keeps only the horizontal offset; y and the window token are ignored.
			xOffset = x;
		}
	}

	/**
	 * Shared by every touch() call of one gesture, so all its events carry the same down time.
	 * drag() sets it, and the long-press test sets it by hand.
	 */
	private long downTime;

	private DeskFlipper desk() {
		return activity.findViewById(R.id.dflipper);
	}

	private DeskPage page(int index) {
		return (DeskPage) desk().getChildAt(index);
	}

	private void touch(int action, float x, float y, long at) {
		// The event time is the down time plus AT, so velocity tracking sees the gesture's real
		// duration.
		MotionEvent ev = MotionEvent.obtain(downTime, downTime + at, action, x, y, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(ev);
		// Recycled after dispatch because the event is not used again.
		ev.recycle();
	}

	/** A finger moved from (x0, y0) to (x1, y1) in MS milliseconds, then lifted. */
	private void drag(float x0, float y0, float x1, float y1, long ms) {
		downTime = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x0, y0, 0);
		// Ten moves, evenly spaced in both distance and time. A 100 px drag over 1000 ms steps 10
		// px every 100 ms; over 50 ms it steps every 5 ms, which is fast enough to count as a
		// fling.
		for (int i = 1; i <= 10; i++)
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, ms * i / 10);
		// Lifts at the end point at time MS and then idles, so any snap or flip animation has
		// finished before the test asserts.
		touch(MotionEvent.ACTION_UP, x1, y1, ms);
		idle();
	}

	private void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private void setting(String name, Object value) {
		// Booleans are stored with putBoolean. Any other value is cast to String, so a value of
		// another type would throw a ClassCastException.
		if (value instanceof Boolean) main().sett.edit().putBoolean(name, (Boolean) value).commit();
		else main().sett.edit().putString(name, (String) value).commit();
		main().getSettings();
	}

	/** The activity the launcher started last for a result answers it, as Android delivers it. */
	private Intent answer(int resultCode, Intent data) {
		// Takes the next pending started-for-result intent off the queue, answers it with the
		// given result and returns it, so each call answers a different activity.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(started, resultCode, data);
		idle();
		return started;
	}

	/** Menu key, then Add: the component panel. */
	private void openAddPanel() {
		key(KeyEvent.KEYCODE_MENU);
		click(R.id.addbtn);
	}

	/** From the component panel: shortcut, the picker's own "Applications" entry, then APP. */
	private void pickApp(ComponentName app) {
		click(R.id.shortcutbtn);
		// The shortcut picker answers with the name of its own "Applications" entry. The launcher
		// then opens an app picker, which is answered with a launcher intent for APP.
		answer(Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.pickapp_item)));
		answer(Activity.RESULT_OK, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(app));
	}

	/** The rows of the desktop table: "title@screen:cellX,cellY spanXxspanY". */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		// Opens its own helper on the launcher's database file and closes it afterwards, so the
		// read does not hold a connection open.
		SQLiteDatabase db = new DatabaseHelper(main(), Main.DATABASE_NAME).getReadableDatabase();
		// Ordering by _id lists the rows in the order they were inserted.
		try (Cursor c = db.rawQuery("SELECT title, screen, cellX, cellY, spanX, spanY FROM desktop ORDER BY _id", null)) {
			while (c.moveToNext())
				rows.add(c.getString(0) + "@" + c.getInt(1) + ":" + c.getInt(2) + "," + c.getInt(3) + " " + c.getInt(4) + "x" + c.getInt(5));
		}
		db.close();
		return rows;
	}

	private static DeskPage.LayoutParams cell(View view) {
		return (DeskPage.LayoutParams) view.getLayoutParams();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	// ---- desktop pages ----

	@Test
	@Config(shadows = OffsetWallpaperManager.class)
	public void swipeAndFlingFlipPagesAndMoveTheWallpaper() {
		seenFirstUse();
		startLauncher();
		int w = desk().getWidth();
		// The desktop opens on page 2, the middle of its five pages.
		assertEquals(2, desk().getCurrentPage());

		drag(600, 500, 100, 500, 1000); // slow swipe to the left: the next page
		assertEquals(3, desk().getCurrentPage());
		assertEquals(3 * w, desk().getScrollX());
		assertEquals(0.75f, OffsetWallpaperManager.xOffset, 0.001f); // page 3 of 0..4
		drag(100, 500, 600, 500, 1000);
		assertEquals(2, desk().getCurrentPage());
		// Back on page 2 the offset is 2 / 4 = 0.5.
		assertEquals(0.5f, OffsetWallpaperManager.xOffset, 0.001f);

		drag(400, 500, 300, 500, 1000); // a short slow drag snaps back
		assertEquals(2, desk().getCurrentPage());
		assertEquals(2 * w, desk().getScrollX());
		drag(400, 500, 300, 500, 50); // the same drag flung goes on
		assertEquals(3, desk().getCurrentPage());
		drag(300, 500, 400, 500, 50);
		assertEquals(2, desk().getCurrentPage());
	}

	@Test
	public void verticalDragFastScrollsByTheSensitivitySetting() {
		seenFirstUse();
		// Set before startLauncher, so the desktop starts with very high sensitivity already
		// applied.
		setting("desk_fs_sensitivity", "fss_very_high");
		startLauncher();
		// 360 px up on a 1152 px high desk: medium would flip one page, very high flips two
		drag(360, 800, 360, 400, 500);
		// The single upward drag moves the desktop two pages, from 2 to 4.
		assertEquals(4, desk().getCurrentPage());
		drag(360, 400, 360, 800, 500);
		assertEquals(2, desk().getCurrentPage());

		// With fast scroll turned off and the launcher restarted, the same vertical drag leaves
		// the page unchanged.
		setting("desk_fast_scroll", false);
		restartLauncher();
		drag(360, 800, 360, 400, 500);
		assertEquals(2, desk().getCurrentPage());
	}

	@Test
	public void pagePreviewSetsThePageAndEndsCycle() {
		seenFirstUse();
		startLauncher();
		activity.findViewById(R.id.mainbtn).performLongClick(); // the quick tools
		idle();
		click(R.id.quickpreview);
		ViewGroup previews = activity.findViewById(R.id.previewlayout);
		// One preview for each of the five pages.
		assertEquals(5, previews.getChildCount());
		previews.getChildAt(4).findViewById(R.id.previewimage).performClick();
		idle();
		// Tapping the fifth preview jumps straight to page 4 and closes the preview frame.
		assertEquals(4, desk().getCurrentPage());
		assertEquals(View.GONE, activity.findViewById(R.id.previewframe).getVisibility());

		drag(600, 500, 100, 500, 1000); // past the last page: the first
		assertEquals(0, desk().getCurrentPage());
		assertEquals(0, desk().getScrollX());
		drag(100, 500, 600, 500, 1000); // before the first: the last
		assertEquals(4, desk().getCurrentPage());
		assertEquals(4 * desk().getWidth(), desk().getScrollX());

		setting("desk_cycle_flipping", false);
		restartLauncher();
		// Two D-pad right presses move from page 2 to page 4.
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(4, desk().getCurrentPage());
		drag(600, 500, 100, 500, 1000);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		// Without cycling, neither a swipe nor a key goes past the last page, and the scroll stays
		// at 4 × width.
		assertEquals(4, desk().getCurrentPage());
		assertEquals(4 * desk().getWidth(), desk().getScrollX());
	}

	// ---- an application's shortcut ----

	@Test
	public void appAddedFromTheMenuIsSavedAndStaysAfterRestart() {
		ComponentName mail = installApp("com.example.mail", "Mail", false);
		seenFirstUse();
		startLauncher();
		openAddPanel();
		pickApp(mail);
		assertEquals(activity.getString(R.string.createshortcut_success), toast());
		// The shortcut goes on the current page, 2, in its first free cell, 0,0.
		assertEquals(1, page(2).getChildCount());
		assertEquals(Arrays.asList("Mail@2:0,0 1x1"), rows());

		restartLauncher();
		View item = page(2).getChildAt(0);
		TextView label = item.findViewById(R.id.sitem);
		assertEquals("Mail", label.getText().toString());
		label.performClick();
		// Tapping the restored label starts the saved component.
		assertEquals(mail, shadowOf(activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void createHereTakesThePressedCellThenAFreeOne() {
		ComponentName mail = installApp("com.example.mail", "Mail", false);
		ComponentName maps = installApp("com.example.maps", "Maps", false);
		seenFirstUse();
		startLauncher();
		Rect r = new Rect();
		// getItemRect gives cell (2,3) in page coordinates. Offsetting it by the page's position
		// in the window gives the point the decor view needs.
		page(2).getItemRect(r, 2, 3, 1, 1);
		int[] at = new int[2];
		page(2).getLocationInWindow(at);
		r.offset(at[0], at[1]);
		downTime = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0);
		// Idling a full second with the finger down lets the long-press fire before the release.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a long press
		touch(MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 1000);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The menu shows the cell 1-based: cell 2,3 is shown as (3,4).
		assertEquals(activity.getString(R.string.createheretitle) + " (3,4)", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		idle();

		pickApp(mail);
		// The pressed cell is used instead of the first free one.
		assertEquals(2, cell(page(2).getChildAt(0)).cellX);
		assertEquals(3, cell(page(2).getChildAt(0)).cellY);
		pickApp(maps); // continuous adding: the pressed cell is taken now
		assertEquals(Arrays.asList("Mail@2:2,3 1x1", "Maps@2:0,0 1x1"), rows());
	}

	@Test
	public void fullPageRefusesTheShortcut() {
		ComponentName mail = installApp("com.example.mail", "Mail", false);
		SQLiteDatabase db = new DatabaseHelper(main(), Main.DATABASE_NAME).getWritableDatabase();
		for (int i = 0; i < 25; i++) { // what an earlier run left: the 5 x 5 cells of page 2 taken
			ContentValues row = new ContentValues();
			row.put("title", "Item" + i);
			row.put("screen", 2);
			row.put("cellX", i % 5);
			row.put("cellY", i / 5);
			row.put("spanX", 1);
			row.put("spanY", 1);
			// Every row is 1 x 1, so the 25 rows together fill the 5 x 5 grid of page 2.
			row.put("type", 32);
			db.insert("desktop", null, row);
		}
		db.close();
		seenFirstUse();
		startLauncher();
		// All 25 saved rows are rebuilt as views at start.
		assertEquals(25, page(2).getChildCount());
		openAddPanel();
		pickApp(mail);
		assertEquals(activity.getString(R.string.failedofpagefull_shortcut), toast());
		assertEquals(25, page(2).getChildCount());
		// The refused shortcut leaves both the page and the table unchanged.
		assertEquals(25, rows().size());
	}

	// ---- a shortcut offered by another app ----

	/** Menu, Add, Shortcut, then the other app's ACTION_CREATE_SHORTCUT activity is picked. */
	private Intent pickCreateShortcut(ComponentName creator) {
		openAddPanel();
		click(R.id.shortcutbtn);
		// The picker's answer names the other app's ACTION_CREATE_SHORTCUT activity. The launcher
		// then starts it for a result, and peek leaves that request queued for the next answer().
		answer(Activity.RESULT_OK, new Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(creator));
		return shadowOf(activity).peekNextStartedActivityForResult().intent;
	}

	@Test
	public void anotherAppsShortcutBecomesADesktopItem() {
		installApp("com.example.notes", "Notes", false);
		ComponentName creator = new ComponentName("com.example.notes", "com.example.notes.NewNote");
		seenFirstUse();
		startLauncher();
		Intent started = pickCreateShortcut(creator);
		assertEquals(creator, started.getComponent());
		assertEquals(Intent.ACTION_CREATE_SHORTCUT, started.getAction());
		answer(Activity.RESULT_OK, new Intent()
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, "New note")
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent("com.example.notes.NEW"))
				.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
		// The name comes from EXTRA_SHORTCUT_NAME, and the item takes the first free cell of page
		// 2.
		assertEquals(Arrays.asList("New note@2:0,0 1x1"), rows());

		restartLauncher();
		TextView label = page(2).getChildAt(0).findViewById(R.id.sitem);
		assertEquals("New note", label.getText().toString());
		label.performClick();
		// Tapping the item fires the intent the other app supplied, not an app launch.
		assertEquals("com.example.notes.NEW", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void shortcutIconFromAResourceOrNoneAtAll() {
		installApp("com.example.notes", "Notes", false);
		ComponentName creator = new ComponentName("com.example.notes", "com.example.notes.NewNote");
		seenFirstUse();
		startLauncher();
		Intent.ShortcutIconResource icon = new Intent.ShortcutIconResource();
		icon.packageName = "com.example.notes";
		icon.resourceName = "android:drawable/sym_def_app_icon"; // what the host resolves for this package
		pickCreateShortcut(creator);
		answer(Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Note")
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent("com.example.notes.NEW"))
				.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon));
		// An icon given as a package resource is accepted, just as a bitmap would be.
		assertEquals(1, page(2).getChildCount());

		pickCreateShortcut(creator);
		answer(Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Bare")
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent("com.example.notes.NEW")));
		// With neither a bitmap nor a resource, the shortcut is refused with the no-icon toast and
		// nothing is added.
		assertEquals(activity.getString(R.string.shortcutnoicon), toast());
		assertEquals(1, page(2).getChildCount());

		icon.resourceName = "android:drawable/no_such_icon"; // gone from the package
		pickCreateShortcut(creator);
		answer(Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Lost")
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent("com.example.notes.NEW"))
				.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon));
		assertEquals(activity.getString(R.string.shortcutnoicon), toast());
		// Only the first shortcut was stored, so both the missing icon and the unresolved resource
		// were refused.
		assertEquals(Arrays.asList("Note@2:0,0 1x1"), rows());
	}

	// ---- an app widget ----

	/** A widget provider installed on the device; the host hands out NEXTID for the next widget. */
	private AppWidgetProviderInfo provider(String name, int minWidth, int minHeight, boolean configure, int nextId) {
		installApp("com.example.clock", "Clock", false);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName("com.example.clock", "com.example.clock." + name);
		info.label = name;
		info.minWidth = minWidth;
		info.minHeight = minHeight;
		if (configure) info.configure = new ComponentName("com.example.clock", "com.example.clock.Configure");
		shadowOf(AppWidgetManager.getInstance(activity)).addInstalledProvider(info);
		// The launcher's widget host is reached through its mAppWidgetHost field, and its shadow
		// is told which id to hand out next.
		LauncherAppWidgetHost host = ReflectionHelpers.getField(activity, "mAppWidgetHost");
		shadowOf(host).setAppWidgetIdToAllocate(nextId);
		return info;
	}

	/** Menu, Add, Widget; the host's picker binds INFO to the id it was given and returns it. */
	private int pickWidget(AppWidgetProviderInfo info) {
		openAddPanel();
		click(R.id.widgetbtn);
		Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.getAction());
		// The launcher allocates the id and passes it in the pick intent; -1 means it was missing.
		int id = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		// Binds the id to the provider as the system picker would before answering.
		shadowOf(AppWidgetManager.getInstance(activity)).bindAppWidgetId(id, info.provider);
		answer(Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		return id;
	}

	@Test
	public void widgetIsConfiguredPlacedWithItsSpanAndRestored() {
		seenFirstUse();
		startLauncher();
		AppWidgetProviderInfo info = provider("Clock", 250, 100, true, 7); // 144 px cells: 2 x 1
		pickWidget(info);
		assertEquals(0, page(2).getChildCount()); // not before the configure activity answers
		// Answering the configure activity returns the intent the launcher started, which must
		// name the provider's configure component and carry id 7.
		Intent configure = answer(Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		assertEquals(info.configure, configure.getComponent());
		assertEquals(7, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// The widget's minimum size of 250 x 100 becomes a 2 x 1 span in the table.
		assertEquals(Arrays.asList("Clock@2:0,0 2x1"), rows());

		restartLauncher();
		View widget = page(2).getChildAt(0);
		assertTrue(widget instanceof LauncherAppWidgetHostView);
		assertEquals(7, ((AppWidgetHostView) widget).getAppWidgetId());
		// The restored view keeps the span that was saved.
		assertEquals(2, cell(widget).cellHSpan);
		assertEquals(1, cell(widget).cellVSpan);
	}

	@Test
	public void widgetTooBigIsRefusedAndAFailedOneShowsTheErrorView() {
		seenFirstUse();
		startLauncher();
		pickWidget(provider("Wide", 800, 100, false, 3)); // six cells wide on a five-cell page
		assertEquals(activity.getString(R.string.failedofpagefull_widget), toast());
		assertEquals(0, page(2).getChildCount());
		// The refused widget leaves no row behind.
		assertTrue(rows().isEmpty());

		pickWidget(provider("Clock", 250, 100, false, 4)); // no configure activity: placed at once
		AppWidgetHostView widget = (AppWidgetHostView) page(2).getChildAt(0);
		assertEquals(4, widget.getAppWidgetId());
		// the host has no views for it (say its provider failed): it shows the error view
		ReflectionHelpers.callInstanceMethod(AppWidgetHostView.class, widget, "applyRemoteViews",
				ClassParameter.from(RemoteViews.class, null), ClassParameter.from(boolean.class, false));
		// The error view is the host view's first child.
		TextView error = (TextView) widget.getChildAt(0);
		assertEquals(activity.getString(R.string.gadget_error_text), error.getText().toString());
	}

	@Test
	public void theSearchEntryOfAnOldPlatformsPickerAddsNothing() {
		seenFirstUse();
		startLauncher();
		// Set after start so only the widget-pick handling sees the old platform level.
		main().apiLevel = 7;
		shadowOf((LauncherAppWidgetHost) ReflectionHelpers.getField(activity, "mAppWidgetHost")).setAppWidgetIdToAllocate(5);
		openAddPanel();
		click(R.id.widgetbtn);
		// The answer carries the "custom_widget" extra set to "search_widget", as an older
		// picker's search entry would.
		answer(Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5).putExtra("custom_widget", "search_widget"));
		assertEquals(0, page(2).getChildCount());
		assertTrue(rows().isEmpty());
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the wait dialog
	}
}
