/*
 * Drives the app drawer in Robolectric through the helpers inherited from LauncherTestBase. Each
 * test clicks real views and reads back the grid pages, the preferences in main().sett, the
 * desktop database and the started intents. A test installs apps, optionally seeds preferences
 * such as fav_items0, and opens the drawer; settle waits for the background loaders before
 * anything is checked. Grid page 0 holds recent apps, the app list starts on page 1, and
 * favourites follow it. restart rebuilds the activity to check what was saved.
 */
package com.ixdalia.SlideOnDesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app drawer: the tab layout, favourite tags, search, send items to, hide app
 * icons and change sequence.
 */
public class AppDrawerTest extends LauncherTestBase {
	/**
	 * Grid page indexes of the recent tab and of the first app-list page. The favourites page
	 * index depends on how many pages the app list needs.
	 */
	private static final int RECENT = 0, APPS = 1;

	/** The recent tasks the host's ActivityManager reports, each started from the launcher. */
	private void recentTasks(ComponentName... components) {
		List<ActivityManager.RecentTaskInfo> tasks = new ArrayList<>();
		for (ComponentName c : components) {
			ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
			// Each task's base intent is a MAIN/LAUNCHER intent for the component, as if the app
			// had been started from a launcher.
			task.baseIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(c);
			tasks.add(task);
		}
		// Replaces the shadow's whole task list; the order given is the order the recent tab
		// shows.
		shadowOf((ActivityManager) main().getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(tasks);
	}

	private static String flat(ComponentName c) {
		// The package/class form, which fav_items0, sticked_items and hide_icons store, joined by
		// "|".
		return c.flattenToString();
	}

	/** Starts the launcher, waits for its lists, and opens the app drawer with the main button. */
	private void openDrawer() {
		seenFirstUse();
		startLauncher();
		settle();
		click(R.id.mainbtn);
		// Fails here if the drawer did not open, rather than later on a missing view.
		assertTrue(activity.isTabLayoutShown());
	}

	private void settle() {
		// The three lists load in the background. waitUntil polls for all three flags, and idle
		// then runs the queued main-thread work that builds the pages.
		waitUntil(() -> main().recentLoaded && main().taskLoaded && main().appListLoaded);
		idle();
	}

	/** The next start of the app and its desktop; the drawer is opened once its pages are built. */
	private void restart() {
		main().getSettings();
		restartLauncher();
		// Three pages (recent, app list, favourites) must exist before the main button can open
		// the drawer onto them.
		waitUntil(() -> grid().getChildCount() >= 3);
		settle();
		click(R.id.mainbtn);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private View popup() {
		// Drawer menus are popup windows, read here as the latest one the application's shadow
		// saw.
		return shadowOf(main()).getLatestPopupWindow().getContentView();
	}

	private void clickInPopup(int id) {
		popup().findViewById(id).performClick();
		idle();
	}

	/** Opens the drawer's top menu and taps ITEM in it. */
	private void menu(int item) {
		click(R.id.topbarmenu);
		clickInPopup(item);
	}

	private DeskFlipper grid() {
		return activity.findViewById(R.id.appgrid);
	}

	/** The titles shown on page PAGE of the app grid. */
	private List<String> titles(int page) {
		List<String> out = new ArrayList<>();
		ViewGroup p = (ViewGroup) grid().getChildAt(page);
		// Only VISIBLE cells count, so empty slots on a page do not appear as titles.
		for (int i = 0; i < p.getChildCount(); i++)
			if (p.getChildAt(i).getVisibility() == View.VISIBLE)
				out.add(((TextView) p.getChildAt(i).findViewById(R.id.sitem)).getText().toString());
		return out;
	}

	private View cell(int page, int index) {
		return ((ViewGroup) grid().getChildAt(page)).getChildAt(index).findViewById(R.id.sitem);
	}

	/** The favourites section starts on the page after the app list. */
	private List<String> favourites() {
		click(R.id.framemyfav);
		// Clicking the tab moves the grid to the favourites page, which is then read as the
		// current page.
		return titles(grid().getCurrentPage());
	}

	private String topTitle() {
		return ((TextView) activity.findViewById(R.id.toptitletext)).getText().toString();
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Taps the items at POSITIONS in the grid of the open bulk-select popup. */
	private void select(int gridId, int... positions) {
		AdapterView<?> g = popup().findViewById(gridId);
		// The position doubles as the row id, and the child view is passed so the picker can mark
		// it.
		for (int p : positions) g.performItemClick(g.getChildAt(p), p, p);
	}

	/** Whether the first two apps of the picker GRIDID are shown picked. */
	private List<Boolean> marks(int gridId) {
		ViewGroup g = popup().findViewById(gridId);
		// A picked app shows as a selected sitem view.
		return Arrays.asList(g.getChildAt(0).findViewById(R.id.sitem).isSelected(), g.getChildAt(1).findViewById(R.id.sitem).isSelected());
	}

	private List<String> searchResults() {
		ViewGroup items = activity.findViewById(R.id.itemgrid);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < items.getChildCount(); i++)
			out.add(((TextView) items.getChildAt(i).findViewById(R.id.sitem)).getText().toString());
		return out;
	}

	private void search(String key) {
		((TextView) activity.findViewById(R.id.searchedit)).setText(key);
		click(R.id.searchbtn);
	}

	// Tab layout
	@Test
	public void tabsShowRecentAppsAndFavouritesClickLaunchesLongPressSelects() {
		// The third argument marks a system app, as the filter test shows with App A.
		ComponentName mail = installApp("com.example.mail", "Mail", false);
		ComponentName camera = installApp("com.example.camera", "Camera", true);
		recentTasks(camera, mail);
		main().sett.edit().putString("fav_items0", flat(mail)).commit();
		openDrawer();
		// The recent tab fills after the lists load, so the test waits for both tasks.
		waitUntil(() -> titles(RECENT).size() == 2);
		assertEquals("All apps", topTitle());
		// The drawer opens on the app list, titled "All apps".
		assertEquals(APPS, grid().getCurrentPage());

		click(R.id.framerecent);
		assertEquals(RECENT, grid().getCurrentPage());
		assertEquals(Arrays.asList("Camera", "Mail"), titles(RECENT));
		assertEquals("Recent", topTitle());
		assertEquals(Arrays.asList("Mail"), favourites());

		click(R.id.frameapplist);
		// Sorted by title, including the launcher's own entries SlideOnDesk and Task manager.
		assertEquals(Arrays.asList("Camera", "Mail", "SlideOnDesk", "Task manager"), titles(APPS));
		cell(APPS, 1).performClick();
		// Mail is cell 1 in that order, and a click starts its activity.
		assertEquals(mail, shadowOf(main()).getNextStartedActivity().getComponent());

		// A long press picks the app as the operation target and shows the operation bar instead
		// of launching it.
		cell(APPS, 0).performLongClick();
		idle();
		assertEquals("Camera", ((TextView) activity.findViewById(R.id.oprtargetname)).getText().toString());
		assertTrue(activity.isOprBarShown());
	}

	// The filter and the page count decide where each tab's pages start; full screen
	@Test
	public void appFilterAndPagingMoveTheTabsFullScreenSetting() {
		List<ComponentName> apps = new ArrayList<>();
		for (int i = 0; i < 35; i++)
			apps.add(installApp("com.example.app" + i, "App " + (char) ('A' + i % 26) + (i < 26 ? "" : i), i % 2 == 0));
		recentTasks(apps.get(0), apps.get(1));
		main().sett.edit().putBoolean("fullscreen_applist", true).putString("fav_items0", flat(apps.get(0))).commit();
		openDrawer();
		waitUntil(() -> titles(RECENT).size() == 2);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// 37 apps on 30-cell pages: the app list takes pages 1 and 2, favourites page 3
		assertEquals(4, grid().getChildCount());
		// Sorted, the first 30 titles are the nine letter pairs A to I (18) and J to U (12). That
		// leaves V to Z plus the two launcher entries, 7 titles, for page 2.
		assertEquals(Arrays.asList("App V", "App W", "App X", "App Y", "App Z", "SlideOnDesk", "Task manager"), titles(2));
		assertEquals(Arrays.asList("App A"), favourites());
		assertEquals(3, grid().getCurrentPage());
		grid().setCurrentPage(2);
		idle();
		// The title follows the page, so moving back onto the app list shows "All apps" again.
		assertEquals("All apps", topTitle());

		menu(R.id.radiouserapps);
		// User apps only: the 17 odd indexes plus the two launcher entries make 19, which fit on
		// one page, so favourites move to page 2.
		assertEquals(3, grid().getChildCount());
		assertEquals(Arrays.asList("App B"), titles(RECENT));
		assertFalse(titles(APPS).contains("App A"));
		assertEquals(19, titles(APPS).size());
		assertEquals(Arrays.asList(), titles(2)); // App A is a system app

		menu(R.id.radiosysapps);
		assertEquals(Arrays.asList("App A"), titles(RECENT));
		// System apps only: the 18 even indexes, without the launcher entries.
		assertEquals(18, titles(APPS).size());
		assertEquals(Arrays.asList("App A"), titles(2));

		menu(R.id.radioallapps);
		// All apps brings back the fourth page and both recent apps.
		assertEquals(4, grid().getChildCount());
		assertEquals(Arrays.asList("App A", "App B"), titles(RECENT));
	}

	// Favourite tags
	@Test
	public void favouriteTagsKeepTheirOwnListsAndAreSaved() {
		ComponentName mail = installApp("com.example.mail", "Mail", false);
		main().sett.edit().putString("fav_items0", flat(mail)).commit();
		openDrawer();
		assertEquals(Arrays.asList("Mail"), favourites());
		click(R.id.framemyfav); // the selected favourites tab opens the tag menu
		clickInPopup(R.id.addtagbtn);
		EditText name = dialog().findViewById(R.id.inputnewtagnameedit);
		name.setText("Work");
		// Confirming creates the tag Work and switches to it; its favourites list starts empty.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Work", topTitle());
		assertEquals(Arrays.asList(), favourites());

		click(R.id.topbartagmenu);
		ViewGroup tags = popup().findViewById(R.id.tagsgroup);
		// Row 0 is the default tag "New tag", which keeps Mail.
		assertEquals(2, tags.getChildCount());
		tags.getChildAt(0).findViewById(R.id.tagradioitem).performClick();
		idle();
		assertEquals(Arrays.asList("Mail"), favourites());
		assertEquals("New tag", topTitle());

		// The tags, their order and the selected tag survive a restart.
		restart();
		assertEquals(Arrays.asList("Mail"), favourites());
		assertEquals("New tag", main().favInfoList.get(0).name);
		assertEquals("Work", main().favInfoList.get(1).name);

		click(R.id.topbartagmenu);
		((ViewGroup) popup().findViewById(R.id.tagsgroup)).getChildAt(1).findViewById(R.id.tagradioitem).performClick();
		idle();
		click(R.id.topbartagmenu);
		clickInPopup(R.id.deltagbtn);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, main().favInfoList.size());
		// After confirming, Work is deleted and fav_tags keeps only tag 0, which becomes the shown
		// tag again.
		assertEquals("0", main().sett.getString("fav_tags", null));
		assertEquals(Arrays.asList("Mail"), favourites());
	}

	// Favourite tags: an empty name and deleting the last tag are refused
	@Test
	public void emptyTagNameAndLastTagDeletionAreRefused() {
		openDrawer();
		click(R.id.framemyfav);
		click(R.id.topbartagmenu);
		clickInPopup(R.id.deltagbtn);
		// The only tag cannot be deleted; a toast says so and the list is unchanged.
		assertEquals(activity.getString(R.string.cannot_delalltags), ShadowToast.getTextOfLatestToast());
		assertEquals(1, main().favInfoList.size());

		click(R.id.topbartagmenu);
		((ViewGroup) popup().findViewById(R.id.tagsgroup)).getChildAt(0).findViewById(R.id.tagedititemname).performClick();
		idle();
		((EditText) dialog().findViewById(R.id.inputnewtagnameedit)).setText("");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(activity.getString(R.string.failedofnamenull_tag), ShadowToast.getTextOfLatestToast());
		assertEquals("New tag", main().favInfoList.get(0).name);
		assertEquals("New tag", main().sett.getString("fav_tag_item0", null));
	}

	// Search
	@Test
	public void searchByNameOrPinyinInitialsEmptyQueryShowsRecent() {
		ComponentName mail = installApp("com.example.mail", "Mail", false);
		ComponentName wechat = installApp("com.example.wechat", "微信", false);
		installApp("com.example.maps", "地图", false);
		recentTasks(mail);
		seenFirstUse();
		startLauncher();
		settle();
		// The quick search is reached from the main button's long press, not from its click.
		activity.findViewById(R.id.mainbtn).performLongClick();
		idle();
		click(R.id.quicksearch);
		assertTrue(activity.isSearchFrameShown());
		// An empty search box shows the recent apps.
		assertEquals(Arrays.asList("Mail"), searchResults());

		search("wx");
		// "wx" is matched against the pinyin initials of 微信.
		assertEquals(Arrays.asList("微信"), searchResults());
		search("Mai");
		assertEquals(Arrays.asList("Mail"), searchResults());
		search("dt"); // the initials of 地图
		assertEquals(Arrays.asList("地图"), searchResults());
		search("qq");
		assertEquals(Arrays.asList(), searchResults());
		search("");
		assertEquals(Arrays.asList("Mail"), searchResults());

		// Upper-case initials still match, and clicking the result starts that app.
		search("WX");
		((ViewGroup) activity.findViewById(R.id.itemgrid)).getChildAt(0).performClick();
		assertEquals(wechat, shadowOf(main()).getNextStartedActivity().getComponent());
	}

	// Send items to
	@Test
	public void sendItemsToDesktopFavouritesAndTaskBar() {
		ComponentName camera = installApp("com.example.camera", "Camera", false);
		ComponentName mail = installApp("com.example.mail", "Mail", false);
		main().sett.edit().putString("fav_items0", flat(mail)).commit();
		openDrawer();
		// the list: Camera, Mail, SlideOnDesk, Task manager
		menu(R.id.senditemsto);
		clickInPopup(R.id.radioDesk);
		// Positions 0 and 1 are Camera and Mail.
		select(R.id.sendtoitemsgrid, 0, 1);
		clickInPopup(R.id.sendtook);
		// The rows written for the desktop are read straight from the launcher database.
		try (Cursor c = new DatabaseHelper(main(), Main.DATABASE_NAME).getReadableDatabase()
				.rawQuery("select title from desktop order by title", null)) {
			assertEquals(2, c.getCount());
			c.moveToFirst();
			assertEquals("Camera", c.getString(0));
		}
		DeskFlipper desk = activity.findViewById(R.id.dflipper);
		// Both items are added to the desktop page currently shown.
		assertEquals(2, ((ViewGroup) desk.getChildAt(desk.getCurrentPage())).getChildCount());

		menu(R.id.senditemsto);
		clickInPopup(R.id.radioFav);
		select(R.id.sendtoitemsgrid, 0, 1); // Mail is there already: it is not added twice
		clickInPopup(R.id.sendtook);
		// Only Camera is appended, after the Mail that was already there.
		assertEquals(flat(mail) + "|" + flat(camera), main().sett.getString("fav_items0", null));
		assertEquals(Arrays.asList("Mail", "Camera"), favourites());

		menu(R.id.senditemsto);
		clickInPopup(R.id.radioTaskbar);
		select(R.id.sendtoitemsgrid, 1);
		clickInPopup(R.id.sendtook);
		assertEquals(flat(mail), main().sett.getString("sticked_items", null));
		// The taskbar grid is rebuilt asynchronously, so the test polls for its one item.
		waitUntil(() -> ((ViewGroup) activity.findViewById(R.id.sgrid)).getChildCount() == 1);
	}

	// Hide app icons
	@Test
	public void hiddenAppIconsLeaveTheAppListAndAreKept() {
		ComponentName camera = installApp("com.example.camera", "Camera", false);
		installApp("com.example.mail", "Mail", false);
		openDrawer();
		menu(R.id.hideappiconbtn);
		select(R.id.hideappiconsgrid, 0);
		clickInPopup(R.id.hideappiconok);
		assertEquals(Arrays.asList("Mail", "SlideOnDesk", "Task manager"), titles(APPS));
		// hide_icons holds the flattened names of the hidden apps.
		assertEquals(flat(camera), main().sett.getString("hide_icons", null));

		restart();
		assertEquals(Arrays.asList("Mail", "SlideOnDesk", "Task manager"), titles(APPS));

		menu(R.id.hideappiconbtn);
		assertEquals(Arrays.asList(true, false), marks(R.id.hideappiconsgrid)); // the hidden app is shown picked
		clickInPopup(R.id.hideappiconselectall);
		assertEquals(Arrays.asList(true, true), marks(R.id.hideappiconsgrid));
		clickInPopup(R.id.hideappiconselectnone);
		assertEquals(Arrays.asList(false, false), marks(R.id.hideappiconsgrid));
		clickInPopup(R.id.hideappiconok);
		assertEquals("Camera", titles(APPS).get(0));
		// Picking none and confirming stores an empty string, and Camera is back first in the
		// list.
		assertEquals("", main().sett.getString("hide_icons", null));
	}

	/**
	 * Kept so the changer's result can be delivered against the same request.
	 */
	private Intent sequenceRequest;

	private ActivityController<SequenceChanger> openSequenceChanger(int item) {
		menu(R.id.changesequencebtn);
		clickInPopup(item);
		// The launcher is paused and stopped as it would be under the new activity, and the
		// changer is then built from the intent the launcher asked to start.
		controller.pause().stop();
		sequenceRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(SequenceChanger.class, sequenceRequest).setup();
	}

	private void tap(SequenceChanger changer, int... rows) {
		AdapterView<?> list = changer.findViewById(R.id.sclist);
		// The first tapped row picks the item to move and the second picks where it goes.
		for (int r : rows) list.performItemClick(list.getChildAt(r), r, r);
	}

	/** SequenceChanger finishes; its result reaches the launcher, which comes back to the front. */
	private void backToLauncher(SequenceChanger changer) {
		assertTrue(changer.isFinishing());
		// Restart, then the result, then resume, matching the order in which the system delivers a
		// result to a returning activity.
		controller.restart();
		shadowOf(activity).receiveResult(sequenceRequest, shadowOf(changer).getResultCode(), shadowOf(changer).getResultIntent());
		controller.resume();
		settle();
	}

	// Change sequence
	@Test
	public void changeFavouriteSequenceOkSaves() {
		ComponentName a = installApp("com.example.a", "Alpha", false);
		ComponentName b = installApp("com.example.b", "Beta", false);
		ComponentName c = installApp("com.example.c", "Gamma", false);
		main().sett.edit().putString("fav_items0", flat(a) + "|" + flat(b) + "|" + flat(c)).commit();
		openDrawer();
		ActivityController<SequenceChanger> changer = openSequenceChanger(R.id.itemchangefav);
		tap(changer.get(), 2, 0); // Gamma goes before Alpha
		click(changer.get(), R.id.scok);
		assertEquals(Activity.RESULT_OK, shadowOf(changer.get()).getResultCode());
		backToLauncher(changer.get());
		assertEquals(flat(c) + "|" + flat(a) + "|" + flat(b), main().sett.getString("fav_items0", null));
		// Three apps plus the two launcher entries fit on page 1, so favourites sit on page 2.
		waitUntil(() -> titles(2).equals(Arrays.asList("Gamma", "Alpha", "Beta"))); // the favourites page
	}

	/**
	 * Same as click(int), but on a view of the given activity.
	 */
	private void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	// Change sequence: Cancel and Back abort; the same row twice moves nothing
	@Test
	public void sequenceCancelBackAndSameRowChangeNothing() {
		ComponentName a = installApp("com.example.a", "Alpha", false);
		ComponentName b = installApp("com.example.b", "Beta", false);
		String sticked = flat(a) + "|" + flat(b);
		main().sett.edit().putString("sticked_items", sticked).commit();
		openDrawer();
		ActivityController<SequenceChanger> changer = openSequenceChanger(R.id.itemchangesticked);
		tap(changer.get(), 1, 0);
		click(changer.get(), R.id.sccancel);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(changer.get()).getResultCode());
		backToLauncher(changer.get());
		// Cancel keeps the old order, in memory as well as in the preferences.
		assertEquals(sticked, main().sticked_items);

		changer = openSequenceChanger(R.id.itemchangesticked);
		tap(changer.get(), 1, 0, 0); // a source picked: Back drops it, the next Back aborts
		changer.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first Back only drops the picked source, so the changer stays open.
		assertFalse(changer.get().isFinishing());
		changer.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(changer.get()).getResultCode());
		backToLauncher(changer.get());
		assertEquals(sticked, main().sett.getString("sticked_items", null));

		changer = openSequenceChanger(R.id.itemchangesticked);
		tap(changer.get(), 1, 1);
		// Tapping the same row twice shows a toast and moves nothing, so OK saves the order
		// unchanged.
		assertEquals(activity.getString(R.string.doubleselected), ShadowToast.getTextOfLatestToast());
		click(changer.get(), R.id.scok);
		assertEquals(sticked, main().sett.getString("sticked_items", null));
	}
}
