/*
 * Robolectric tests drive the launcher's theme tab, settings screen and user guide through clicks,
 * key events and dialog buttons. They then check files, shared preferences, started intents and
 * toasts. Helpers write a theme zip, open each screen from the launcher activity, and tap or type
 * into preferences, so a test calls seenFirstUse and startLauncher before opening any screen. The
 * last opened Settings controller is kept in a field so a test can pause and resume it. Each
 * ok(latestAlert()) must directly follow the click that showed that dialog, since only the newest
 * dialog is pressed.
 */
package com.ixdalia.SlideOnDesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Themes, settings, user guide. */
public class ThemeSettingsTest extends LauncherTestBase {

	/**
	 * A theme zip as a user copies it to external storage/sod_themes. ThemeHelper keeps the path of
	 * the external storage it first saw (a device has one; each Robolectric test has its own), so the
	 * zip goes there.
	 */
	private File themeZip(String name) throws Exception {
		// The mounted state is set before anything reads storage. ThemeHelper.path can outlive a
		// single test, so the folder is wiped to drop zips and unpacked folders from earlier tests
		// before this zip is written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(ThemeHelper.path);
		FileHelper.deleteDirectory(dir.getPath());
		dir.mkdirs();
		File zip = new File(dir, name + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Three PNG entries, each a 48x32 bitmap of one colour; later checks rely on this size
			// and on the names preview, wallpaper and sidebar_bg_port.
			for (String entry : new String[] {"preview", "wallpaper", "sidebar_bg_port"}) {
				out.putNextEntry(new ZipEntry(entry + ".png"));
				Bitmap b = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
				b.eraseColor(0xff2040ff);
				// compress writes into the open entry, and closeEntry ends it before the next one
				// starts; try-with-resources closes the zip so it is complete before tests read or
				// hash it.
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.closeEntry();
			}
		}
		return zip;
	}

	/** Menu key, then "change theme": the theme page of the tab layout, its skins loaded. */
	private Gallery openThemeTab() {
		// Both the key press and the click post work to the main looper, so idle() runs that work
		// before the next view lookup.
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		idle();
		activity.findViewById(R.id.ctbtn).performClick();
		idle();
		// the skins are loaded on a thread behind a progress dialog, hidden when they are shown
		waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
				&& ((ContextWrapper) d.getContext()).getBaseContext() == activity && !d.isShowing()));
		// The wait above only matches a hidden progress dialog whose base context is the current
		// activity, so a hidden dialog left by an earlier launcher activity (after
		// restartLauncher) cannot end the wait early.
		return activity.findViewById(R.id.themegallery);
	}

	/** The file a drawable's bitmap was decoded from. */
	private static String fileOf(android.graphics.drawable.Drawable drawable) {
		// Robolectric records the path a bitmap was decoded from; the cast throws
		// ClassCastException if the drawable is not a BitmapDrawable.
		return shadowOf(((BitmapDrawable) drawable).getBitmap()).getCreatedFromPath();
	}

	private AlertDialog latestAlert() {
		// The newest dialog shown in this test, cast to AlertDialog; this fails if the newest
		// dialog is of another type.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private void ok(AlertDialog dialog) {
		// After the positive button, idle() runs what the click posted, such as showing the next
		// dialog.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void themeFromZipIsPreviewedAppliedWithWallpaperAndLoadedOnNextStart() throws Exception {
		File zip = themeZip("Blue");
		seenFirstUse();
		startLauncher();
		Gallery gallery = openThemeTab();
		// Two entries: the default theme plus the theme from the Blue zip.
		assertEquals(2, gallery.getCount());
		// The preview is unpacked into a folder named after the zip's MD5. Signum 1 keeps the
		// digest positive, and %032x keeps leading zeros, so a digest starting with byte 0x0a
		// yields "0a…" rather than "a…".
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(zip.toPath()))));
		assertTrue(new File(ThemeHelper.path, md5 + "/preview.png").isFile());

		// Index 1 is the zip theme, and its title is the zip name without ".zip".
		gallery.setSelection(1);
		idle();
		assertEquals("Blue", ((TextView) activity.findViewById(R.id.themetitle)).getText().toString());
		// the gallery shows the preview unzipped from the theme
		Bitmap preview = ((BitmapDrawable) main().skins.get(1).preview).getBitmap();
		assertEquals(48, preview.getWidth());
		assertEquals(32, preview.getHeight());
		android.widget.ImageView thumb = (android.widget.ImageView) gallery.getAdapter().getView(1, null, gallery);
		assertEquals(main().skins.get(1).previewThumb, thumb.getDrawable());
		((CheckBox) activity.findViewById(R.id.applythemewpcheck)).setChecked(true);
		// With the wallpaper box checked, applying also marks the wallpaper to be set on the next
		// start.
		activity.findViewById(R.id.applythemebtn).performClick();
		// The first dialog confirms applying; its OK copies the skin files into the app's files
		// folder under "skin".
		ok(latestAlert());
		assertTrue(new File(main().getFilesDir(), "skin/sidebar_bg_port.png").isFile());
		// other apps may not change the private copy
		assertFalse(Files.getPosixFilePermissions(main().getFilesDir().toPath()).contains(PosixFilePermission.OTHERS_WRITE));
		assertFalse(Files.getPosixFilePermissions(new File(main().getFilesDir(), "skin").toPath()).contains(PosixFilePermission.OTHERS_WRITE));
		assertTrue(main().sett.getBoolean("enable_theme", false));
		// After applying, the newest dialog is the hint whose OK ends the process.
		assertEquals(activity.getString(R.string.killselfhintcontent), shadowOf(latestAlert()).getMessage().toString());

		ok(latestAlert()); // the process ends; the next start of the app:
		// Calling onCreate again and restarting the launcher stands for a fresh start, when the
		// saved skin is loaded.
		main().onCreate();
		restartLauncher();
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(main())).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(new File(main().getFilesDir(), "skin/wallpaper.png").getPath(), shadowOf(wallpaper).getCreatedFromPath());
		// The wallpaper is set once from skin/wallpaper.png, and the flag is then cleared so later
		// starts do not set it again.
		assertFalse(main().sett.getBoolean("apply_theme_wallpaper", true));
		assertEquals(new File(main().getFilesDir(), "skin/sidebar_bg_port.png").getPath(),
				fileOf(activity.findViewById(R.id.bottombar).getBackground()));
		// the loaded theme is listed as the current one, before the default
		assertEquals(3, openThemeTab().getCount());
		assertEquals("#current", main().skins.get(0).fileName);
	}

	@Test
	public void defaultThemeClearsTheSkin() throws Exception {
		themeZip("Blue");
		seenFirstUse();
		startLauncher();
		Gallery gallery = openThemeTab();
		gallery.setSelection(1);
		activity.findViewById(R.id.applythemebtn).performClick();
		// Two OKs: one confirms applying, the other dismisses the process-end hint.
		ok(latestAlert());
		ok(latestAlert());
		gallery.setSelection(0);
		activity.findViewById(R.id.applythemebtn).performClick();
		// The default theme needs only the confirm dialog; its OK turns enable_theme off and
		// deletes the skin folder.
		ok(latestAlert());
		assertFalse(main().sett.getBoolean("enable_theme", true));
		assertFalse(new File(main().getFilesDir(), "skin").exists());
	}

	@Test
	public void withoutExternalStorageOnlyTheDefaultThemeIsListed() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		main().sett.edit().putBoolean("show_hints", false).commit();
		seenFirstUse();
		startLauncher();
		// With storage removed, no zip can be read, so only the default is listed and a toast
		// reports the storage error.
		assertEquals(1, openThemeTab().getCount());
		assertEquals(activity.getString(R.string.error_externalstorage), ShadowToast.getTextOfLatestToast());
	}

	// ---- Settings ----

	private ActivityController<Settings> settingsController;

	private Settings openSettings() {
		// The button only records the start intent; Settings is then built from that same intent
		// and taken through create, start and resume by setup().
		activity.findViewById(R.id.dsbtn).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
		settingsController = Robolectric.buildActivity(Settings.class, intent).setup();
		return settingsController.get();
	}

	/** Taps the preference KEY in the settings list (also used by AppWideTest). */
	static void tap(Settings settings, String key) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).runToEndOfTasks();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/**
	 * Only for EditTextPreference keys: the tap opens its dialog, android.R.id.edit is that
	 * dialog's text field, and OK stores the text.
	 */
	private void type(Settings settings, String key, String text) {
		tap(settings, key);
		AlertDialog dialog = latestAlert();
		((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
		ok(dialog);
	}

	static void back(Settings settings) {
		// Back on Settings saves the settings; the posted work then runs before the test checks
		// the results.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
	}

	@Test
	public void settingsLoadAndBackSavesThemAllAndRestartsTheDesktop() {
		installApp("com.example.mail", "Mail", false);
		installApp("com.example.maps", "Maps", false);
		// Values are stored before the launcher starts, so Settings shows them and the desktop
		// reads them.
		main().sett.edit().putBoolean("scroll_wp", false).putString("prior_show", "ps_fav")
				.putString("desk_fs_sensitivity", "fss_high").putString("hide_floatbar_delay", "3000").commit();
		seenFirstUse();
		startLauncher();
		Settings settings = openSettings();
		assertFalse(((CheckBoxPreference) settings.findPreference("scroll_wp")).isChecked());
		assertTrue(((CheckBoxPreference) settings.findPreference("show_empty_page_hint")).isChecked());
		ListPreference priorShow = (ListPreference) settings.findPreference("prior_show");
		assertEquals("ps_fav", priorShow.getValue());
		// The summary shows the label of the chosen value; "ps_fav" is the fourth entry, index 3.
		assertEquals(priorShow.getEntries()[3], priorShow.getSummary());
		assertEquals("fss_high", ((ListPreference) settings.findPreference("desk_fs_sensitivity")).getValue());
		// Not stored, so the screen shows its default "fss_medium".
		assertEquals("fss_medium", ((ListPreference) settings.findPreference("app_fs_sensitivity")).getValue());
		assertEquals("3000", ((EditTextPreference) settings.findPreference("hide_floatbar_delay")).getText());

		// Tapping the checkbox flips it from checked to unchecked.
		tap(settings, "show_empty_page_hint");
		String order = "com.example.maps/com.example.maps.Main|com.example.mail/com.example.mail.Main";
		type(settings, "edit_item_sequence", order);
		type(settings, "hide_floatbar_delay", "2500");
		back(settings);

		// Back finishes Settings, starts MainActivity again and shows the saved hint; the new
		// values reach the open desktop page too.
		assertTrue(settings.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(main()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(activity.getString(R.string.hint_settingssaved), ShadowToast.getTextOfLatestToast());
		assertFalse(main().show_empty_page_hint);
		DeskPage page = (DeskPage) ((DeskFlipper) activity.findViewById(R.id.dflipper)).getChildAt(0);
		assertFalse(page.getShowEmptyPageHint());
		assertEquals(order, main().sticked_items);
		assertEquals(2, main().mSticked.size());
		assertEquals(2500, main().hide_floatbar_delay);
		assertFalse(main().scroll_wp);
		// The test expects "fss_high" to give a sensitivity of 3.
		assertEquals(3, main().desk_fs_sensitivity);
		assertEquals("ps_fav", main().prior_show);
	}

	@Test
	public void aDelayThatIsNoNumberFallsBackTo5000() {
		seenFirstUse();
		startLauncher();
		Settings settings = openSettings();
		type(settings, "hide_floatbar_delay", "abc");
		back(settings);
		// Text that is not a number gives 5000, and the stored string is rewritten to "5000" as
		// well.
		assertEquals(5000, main().hide_floatbar_delay);
		assertEquals("5000", main().sett.getString("hide_floatbar_delay", null));

		// typed after the screen was paused once, and the process ended before Back
		settings = openSettings();
		// After a pause and resume, typed text is stored as soon as OK is pressed, without Back.
		settingsController.pause().resume();
		type(settings, "hide_floatbar_delay", "99999999999");
		// 99999999999 is above the int maximum 2147483647, so reading it on the next start falls
		// back to 5000.
		assertEquals("99999999999", main().sett.getString("hide_floatbar_delay", null));
		main().getSettings(); // the next start of the app
		assertEquals(5000, main().hide_floatbar_delay);
	}

	@Test
	public void changeItemSequenceFromSettings() {
		installApp("com.example.mail", "Mail", false);
		installApp("com.example.maps", "Maps", false);
		// Stored as package names only; getSettings loads these items before the launcher starts.
		main().sett.edit().putString("sticked_items", "com.example.mail|com.example.maps").commit();
		main().getSettings();
		seenFirstUse();
		startLauncher();
		Settings settings = openSettings();
		tap(settings, "change_item_sequence");
		Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(SequenceChanger.class.getName(), intent.getComponent().getClassName());
		SequenceChanger changer = Robolectric.buildActivity(SequenceChanger.class, intent).setup().get();
		ListView list = changer.findViewById(R.id.sclist);
		// Clicking Maps first and then Mail sets their new order, and OK finishes the changer with
		// a result.
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 0, 0);
		changer.findViewById(R.id.scok).performClick();
		assertTrue(changer.isFinishing());
		// The result is handed back to Settings by hand; the edit field then holds "package/class"
		// entries joined by "|".
		shadowOf(settings).receiveResult(intent, shadowOf(changer).getResultCode(), shadowOf(changer).getResultIntent());
		String order = "com.example.maps/com.example.maps.Main|com.example.mail/com.example.mail.Main";
		assertEquals(order, ((EditTextPreference) settings.findPreference("edit_item_sequence")).getText());
		back(settings);
		assertEquals(order, main().sett.getString("sticked_items", null));
	}

	@Test
	public void killMeThanksUpdateLogAndMarketLink() {
		seenFirstUse();
		startLauncher();
		Settings settings = openSettings();
		tap(settings, "thanks_list");
		assertEquals(activity.getString(R.string.p_thankstitle), shadowOf(latestAlert()).getTitle().toString());
		tap(settings, "update_log");
		assertEquals(activity.getString(R.string.updatelog_content), shadowOf(latestAlert()).getMessage().toString());
		tap(settings, "update_glink");
		assertEquals("market://search?q=pname:" + main().getPackageName(), shadowOf(main()).getNextStartedActivity().getDataString());

		tap(settings, "kill_me");
		// OK on the kill dialog opens the system app details page for this package and finishes
		// Settings.
		ok(latestAlert());
		Intent details = shadowOf(main()).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
		assertEquals("package:" + main().getPackageName(), details.getDataString());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void onlineGuideChecksTheNetwork() {
		seenFirstUse();
		startLauncher();
		Settings settings = openSettings();
		ConnectivityManager cm = main().cManager;
		// getNextStartedActivity removes each intent it returns, so every null check here sees
		// only intents started since the last check.
		shadowOf(cm).setActiveNetworkInfo(null);
		tap(settings, "online_userguide");
		assertEquals(activity.getString(R.string.networknotavailable), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(main()).getNextStartedActivity());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		tap(settings, "online_userguide");
		// On mobile data, nothing starts until the warning dialog is confirmed.
		assertEquals(null, shadowOf(main()).getNextStartedActivity());
		ok(latestAlert()); // the mobile data warning
		assertEquals(Settings.LINK_ONLINEUSERGUIDE, shadowOf(main()).getNextStartedActivity().getDataString());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		tap(settings, "online_userguide");
		// On Wi-Fi, the guide link opens at once with no warning.
		assertEquals(Settings.LINK_ONLINEUSERGUIDE, shadowOf(main()).getNextStartedActivity().getDataString());
	}

	// ---- User guide ----

	private UserGuide openGuide() {
		activity.findViewById(R.id.helpbtn).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserGuide.class.getName(), intent.getComponent().getClassName());
		// Built from the intent the help button started, then taken through setup().
		return Robolectric.buildActivity(UserGuide.class, intent).setup().get();
	}

	@Test
	public void guidePagesByTapsAndTheLastTapReturns() {
		seenFirstUse();
		startLauncher();
		UserGuide guide = openGuide();
		TextView indicator = guide.findViewById(R.id.indiview);
		// The indicator shows "n/5" before each tap; the fifth tap finishes the guide instead of
		// turning the page.
		for (int page = 1; page <= 5; page++) {
			assertEquals(page + "/5", indicator.getText().toString());
			assertFalse(guide.isFinishing());
			long t = SystemClock.uptimeMillis();
			// A down and an up at the same point, 50 ms apart, count as one tap.
			guide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
			guide.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
			idle();
		}
		// After the last page the guide ends and MainActivity is started again.
		assertTrue(guide.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(main()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backLeavesTheGuide() {
		seenFirstUse();
		startLauncher();
		UserGuide guide = openGuide();
		guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back ends the guide at once from the first page and returns to MainActivity.
		assertTrue(guide.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(main()).getNextStartedActivity().getComponent().getClassName());
	}
}
