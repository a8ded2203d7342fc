/*
 * Serves as the process-wide state holder for a launcher: it mirrors preferences in plain fields,
 * builds app, running-task, recent, sticked and favourite lists, runs a floating task bar overlay,
 * and offers launch, detail and uninstall helpers. onCreate sets things up in a fixed order:
 * system services and empty lists, then preferences read and written back, then the shortcut
 * receiver, the overlay window and the theme. Background loaders run on short-lived threads, each
 * holding a lock on one of the interned flag strings and a boolean busy flag. When a loader
 * finishes it clears that flag and sends an ACTION_AL, ACTION_TL or ACTION_RL broadcast for
 * activities to pick up. Package broadcasts queue a package name in specificStrQueue and post a
 * runnable on loadAppsHandler, which patches mApps incrementally.
 */
package com.ixdalia.SlideOnDesk;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("UseSparseArrays")
public class Main extends Application {
	private Context mContext = null;
	Intent homeIntent = null, svcIntent = null;
	String selfPkgName = null;
	boolean requestExit = false;
	/**
	 * Preference mirrors: the defaults here hold only until getSettings overwrites them from
	 * stored values. The put* methods write them back under the same keys, except
	 * show_stick_items, which is stored as "show_stick_item".
	 */
	boolean permit_orientate = true, show_page_border = false, show_page_directly = true, always_refresh_icons = false, show_stick_items = true,
			lower_quality = false, continuously_add = true, scroll_wp = true, run_service = false, desk_fast_scroll = true,
			app_fast_scroll = false, shown_user_guide = false, is_beta_user = false, show_hints = true, mainbtn_anim = false,
			folder_item_sort_by_name = false, enable_floatbar = true, show_empty_page_hint = true, desktop_lock_state = false,
			sent_task_cleaner = false, viewed_update_log = false, enable_gesb = false, enable_gsm = false, gesture_reverse = false,
			rotate_flipper = false, always_show_fav_tags_btn = false, fullscreen_applist = false, enable_theme = false,
			enable_hapticfeedback = true, desk_cycle_flipping = true, app_cycle_flipping = true, enable_holooutline = false;
	/**
	 * sticked_items and fav_items hold "|"-joined entries, either package names (the
	 * default/legacy form) or flattened "package/class" component names; the setup methods turn
	 * both into the component form. prior_show is one of the psItems values.
	 */
	String sticked_items = null, fav_items = null, fav_tag_name = null, prior_show = null;
	String psItems[] = null;
	/**
	 * The two sensitivities are indexes into fssItems, not the stored strings; hide_floatbar_delay
	 * is in milliseconds, and 0 turns auto-hide off.
	 */
	int default_page = 0, pages_count = 0, hide_floatbar_delay = 5000, desk_fs_sensitivity = 2, app_fs_sensitivity = 2;
	String fssItems[] = null;
	/**
	 * Next id to hand out for a favourite tag; 0 means no tag has been saved yet, which makes
	 * putFavoritesSettings create tag 0.
	 */
	long favcounter = 0;
	String fav_tags = null, hide_icons = null;
	Resources extraRes = null;
	ArrayList<SkinInfo> skins = null;
	ThemeHelper tHelper = null;

	PackageManager mManager = null;
	ActivityManager mAManager = null;
	SharedPreferences sett;
	Editor editor;
	Handler loadAppsHandler = null;
	/**
	 * Package names from package broadcasts wait here; each posted add, delete or change runnable
	 * polls exactly one name on the handler thread before starting its worker, so every worker
	 * captures its own name.
	 */
	LinkedList<String> specificStrQueue = null;
	String extAppsPkgList[] = null;
	/**
	 * Busy flags: each is cleared when a load starts and set again by the matching broadcast
	 * method. loadAllApps, loadTasks and loadRecent start work only while their flag is true.
	 */
	boolean appListLoaded = true, appListFirstLoaded = false, taskLoaded = true, recentLoaded = true;
	/**
	 * String literals are interned, so each constant is one shared object used as a monitor across
	 * threads. flagLoadingApps guards mApps and the app loaders, flagLoadingTask guards the
	 * sticked list and task caches, and flagLoadingRecent guards the recent list. Where both app
	 * and task locks are held, the apps lock is always taken first.
	 */
	final static String flagLoadingApps = "FLAG_LOADINGAPPS", flagLoadingTask = "FLAG_LOADINGTASK", flagLoadingRecent = "FLAG_LOADINGRECENT",
			flagFloatArea = "FLOAT_AREA", flagFloatbar = "FLOAT_BAR";
	/**
	 * mStickedMixed holds fresh copies of mSticked, rebuilt on each running-task scan, so marking
	 * a copy as running never changes the sticked list itself.
	 */
	ArrayList<AppInfo> mApps = null, mTasks = null, mRecent = null, mFav = null, mSticked = null, mStickedMixed = null;
	ArrayList<String> mAppNamesList = null;
	/**
	 * Icons are cached weakly, keyed by flattened "package/class", so they can be collected once
	 * no list holds them. The loader threads share it, so it is a concurrent map.
	 */
	ConcurrentHashMap<String, WeakReference<Drawable>> mAppIconsMap = null;
	Drawable inExternalImg, inInternalImg;
	final int nDPI = 240, nscrwidth = 480;
	float iratio, sratio;
	/**
	 * iconsize is the edge length that icons are scaled to with PicUtil.zoomDrawable; maxItemCount
	 * caps the recent list; mTouchSlop sets the swipe threshold and the height of the float touch
	 * strip.
	 */
	int DPI, numColumns = 4, scrwidth, scrheight, iconsize = 72, maxItemCount = 12, mTouchSlop = 0,
			statusBarHeight, sidebarHeight, tabHeight, orientation = 1, apiLevel = 1;
	DisplayMetrics dm;
	WindowManager.LayoutParams wmParamsForFloatBottombar;
	boolean statusBarOnTop = true;
	boolean hasInitBackgrounds = false;
	Drawable bBarBG_port = null, bBarBG_land = null, folderIcon = null;
	Drawable windowBG = null;
	boolean show_fps = false;
	long load_apps_time = 0, load_recent_tasks_time = 0, bg_init_time = 0;

	LayoutInflater inflater;
	boolean isServiceRunning = false;

	View floatTouchArea = null;
	FrameLayout floatBottombar = null;
	LinearLayout fBottombarLayout = null;
	MainBtn fMainBtn = null;
	ImageButton fAppIcon = null;
	AppInfo fAppInfo = null;
	TextView fAppTitle = null;
	LinearLayout fTaskList = null;
	ScrollView fTaskScroll = null;
	TextView closeFloatBarTitle = null;
	/**
	 * Rebuilt on every float bar refresh; holds the entries behind the task rows currently shown.
	 */
	ArrayList<AppInfo> currentTaskList = null;

	WindowManager wManager = null;
	Vibrator vibrator;
	ShellCommand cmd = null;
	SensorManager sManager = null;

	/**
	 * Index into favInfoList of the tag whose items fill mFav; performSetupFavItems clamps it into
	 * range.
	 */
	int curFavTagIndex = 0;
	ArrayList<FavInfo> favInfoList = null;
	/**
	 * Tag id to that tag's "|"-joined item string; each value is saved under "fav_items" plus the
	 * id.
	 */
	HashMap<Long, String> favDataMap = null;
	/**
	 * The list and the map hold the same hidden components: the list keeps order for saving, and
	 * the map allows lookup by flattened name.
	 */
	ArrayList<ComponentName> hideIconsCompList = null;
	HashMap<String, Boolean> hideIconsMap = null;

	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;

	/**
	 * The listener runs at the end of each getSettings call made after it is set.
	 */
	public void setOnLoadPreferencesListener(LoadPreferencesListener listener) {
		loadPreferencesListener = listener;
	}

	private LoadPreferencesListener loadPreferencesListener = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Order matters: getSettings needs sett, fssItems and mManager from getConstance. The
		// float bar needs selfPkgName and mTouchSlop, and the theme step needs tHelper and
		// enable_theme as read by getSettings.
		getConstance();
		getSettings();
		// Writes the values just read straight back. This seeds the first favourite tag on first
		// run and stores the normalised sticked string and the "seen" flags.
		putSettings();
		registerIntentReceiversForShortcut();
		setupFloatBottombar();
		loadThemeResources();
	}

	/**
	 * Posts a notification that auto-cancels on tap and uses all default alerts. Its one-shot
	 * pending intent starts the given activity intent. nManager must already be set by
	 * getConstance.
	 */
	public void makeNotification(Context context, int id, CharSequence tickerText, CharSequence title, CharSequence content, Intent intent) {

		Notification noti = new Notification(R.drawable.main, tickerText, System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_ONE_SHOT);
		noti.setLatestEventInfo(context, title, content, contentIntent);
		noti.flags = Notification.FLAG_AUTO_CANCEL;
		noti.defaults = Notification.DEFAULT_ALL;
		nManager.notify(id, noti);
	}

	NotificationManager nManager = null;
	static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	static final String ACTION_UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";
	static final String PERMISSION_INSTALL_SHORTCUT = "com.android.launcher.permission.INSTALL_SHORTCUT";
	/**
	 * Broadcast action sent when the user taps an install-shortcut notification; it carries the
	 * shortcut's map key in EXTRA_APPINFO_ID.
	 */
	static final String ACTION_ACS = "djun.action.AcceptCreateShortcutForApplication";
	static final String EXTRA_APPINFO_ID = "extra.appinfo_id";
	/**
	 * Broadcasts sent when the app, running-task and recent lists finish loading.
	 */
	static final String ACTION_AL = "djun.action.AppsLoaded";
	static final String ACTION_TL = "djun.action.TasksLoaded";
	static final String ACTION_RL = "djun.action.RecentLoaded";
	static final String EXTRA_CUSTOM_WIDGET = "custom_widget";
	static final String SEARCH_WIDGET = "search_widget";

	static final String DATABASE_NAME = "slide_on_desk";
	/**
	 * Column names for rows stored in the database named by DATABASE_NAME.
	 */
	static final String C_ID = "_id";
	static final String C_TITLE = "title";
	static final String C_INTENT = "intent";
	static final String C_CONTAINER = "container";
	static final String C_SCREEN = "screen";
	static final String C_CX = "cellX";
	static final String C_CY = "cellY";
	static final String C_SX = "spanX";
	static final String C_SY = "spanY";
	static final String C_TYPE = "type";
	static final String C_ICON = "icon";
	static final String C_PKG = "pkg";
	static final String C_URI = "uri";
	static final String C_APPWIDGETID = "appWidgetId";

	static final int ID_STICKED = 1;
	static final int ID_FAV = 2;

	static final int CODE_REQUESTADDSHORTCUT = 0x0011;
	static final int CODE_CREATESHORTCUT = 0x0012;
	static final int CODE_SEQUENCECHANGER = 0x0001;

	static final int CODE_REQUESTALLAPPLICATION = 0x0013;
	static final int CODE_REQUESTADDWIDGET = 0x0014;
	static final int CODE_CREATEWIDGET = 0x0015;

	static final int HOST_ID = 4095;

	/**
	 * Milliseconds the task thread waits before it reads the running tasks.
	 */
	static final int SHORT_SLEEP_TIME = 150;

	/**
	 * Vibration lengths in milliseconds for vibrateIfNeeded.
	 */
	static final long VIB_SHORT = 20;
	static final long VIB_NORMAL = 40;
	static final long VIB_LONG = 65;

	String notifyInstallShortcutStr = null;
	String notifyInstallShortcutActionTitleStr = null;
	String notifyClickToCreateShortcutStr = null;
	/**
	 * Pending shortcuts from install-shortcut broadcasts, keyed by a random id from 0 to 999 that
	 * is also the notification id.
	 */
	HashMap<Integer, AppInfo> shortcutAppInfoMap = null;

	/**
	 * The title is the shortcut name followed by the action title string. The text and icons come
	 * from fields that getConstance fills, so it must run after that.
	 */
	public void makeNotificationForInstallShortcut(AppInfo app, Integer app_id) {
		Context context = getApplicationContext();
		Notification noti = new Notification(R.drawable.main, notifyInstallShortcutStr, System.currentTimeMillis());
		noti.flags = Notification.FLAG_AUTO_CANCEL;
		noti.defaults = Notification.DEFAULT_VIBRATE;
		Intent intent = new Intent(ACTION_ACS);
		intent.putExtra(EXTRA_APPINFO_ID, app_id);
		// The same id goes into the extra and serves as the notification id, so the ACTION_ACS
		// receiver can find the entry in shortcutAppInfoMap; as the request code it keeps each
		// notification's pending intent, and so its extra, its own.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, app_id, intent, PendingIntent.FLAG_ONE_SHOT);
		noti
				.setLatestEventInfo(context, app.title + notifyInstallShortcutActionTitleStr, notifyClickToCreateShortcutStr, contentIntent);
		nManager.notify(app_id, noti);
	}

	ConnectivityManager cManager = null;

	private Intent mainIntent;

	/**
	 * Acquires system services and preferences, loads string and drawable resources and creates
	 * any missing list or map. The null checks let a repeated call keep existing contents.
	 */
	private void getConstance() {
		mContext = this;
		mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		svcIntent = new Intent();
		svcIntent.setAction("com.ixdalia.SlideOnDesk.DESKTOP_SERVICE");
		// Pinning the package keeps the service intent from resolving to another app's service
		// with the same action.
		svcIntent.setPackage(getPackageName());
		mManager = this.getPackageManager();
		mAManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		wManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		nManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		sManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		cManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		loadAppsHandler = new Handler();
		specificStrQueue = new LinkedList<String>();
		specificStrQueue.clear();
		mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

		notifyInstallShortcutStr = getString(R.string.notify_installshortcut);
		notifyInstallShortcutActionTitleStr = getString(R.string.notify_installshortcutactiontitle);
		notifyClickToCreateShortcutStr = getString(R.string.notify_clicktocreateshortcut);
		// Drawables that mark internal-storage and external-storage apps.
		inInternalImg = getResources().getDrawable(R.drawable.android_phone);
		inExternalImg = getResources().getDrawable(R.drawable.sd_card);

		sett = PreferenceManager.getDefaultSharedPreferences(this);

		editor = sett.edit();
		psItems = getResources().getStringArray(R.array.ps_value);
		fssItems = getResources().getStringArray(R.array.fss_value);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		if (mApps == null) {
			mApps = new ArrayList<AppInfo>();
		}

		if (mTasks == null) {
			mTasks = new ArrayList<AppInfo>();
		}

		if (mFav == null) {
			mFav = new ArrayList<AppInfo>();
		}

		if (mRecent == null) {
			mRecent = new ArrayList<AppInfo>();
		}

		if (mSticked == null) {
			mSticked = new ArrayList<AppInfo>();
		}
		if (mStickedMixed == null) {
			mStickedMixed = new ArrayList<AppInfo>();
		}
		if (mAppNamesList == null) {
			mAppNamesList = new ArrayList<String>();
		}
		if (mAppIconsMap == null) {
			mAppIconsMap = new ConcurrentHashMap<String, WeakReference<Drawable>>();
		}
		if (favInfoList == null) {
			favInfoList = new ArrayList<FavInfo>();
		}
		if (favDataMap == null) {
			favDataMap = new HashMap<Long, String>();
		}

		dbHelper = new DatabaseHelper(this, DATABASE_NAME);
		// Opens the database once through the helper at startup and closes it at once, so the db
		// field afterwards refers to a closed handle.
		db = dbHelper.getReadableDatabase();
		db.close();
		apiLevel = Build.VERSION.SDK_INT;
		selfPkgName = this.getPackageName();
		tHelper = new ThemeHelper(mContext); 
	}

	/**
	 * Does nothing when haptic feedback is off in preferences or no vibrator service was returned.
	 */
	public void vibrateIfNeeded(long t) {
		if (enable_hapticfeedback && vibrator != null)
			vibrator.vibrate(t);
	}

	/**
	 * Linear search that returns the first index whose element equals s, or normal when none does.
	 * For example {"a","b","c"} with s "c" gives 2, and with s "d" and normal 2 also gives 2.
	 * Elements must be non-null; a null s never matches.
	 */
	public int indexOfStringInArray(String arr[], String s, int normal) {
		int len = arr.length;
		int index = normal;
		for (int i = 0; i < len; i++) {
			if (arr[i].equals(s)) {
				index = i;
				break;
			}
		}
		return index;
	}

	private int verCode = 0;

	/**
	 * Reloads every preference field, then rebuilds the sticked list, the favourite tags when any
	 * were saved, and the hidden-icon set, before notifying the listener. fssItems, sett and
	 * mManager must already be set.
	 */
	public void getSettings() {
		permit_orientate = sett.getBoolean("permit_orientate", true);
		show_stick_items = sett.getBoolean("show_stick_item", true);
		lower_quality = sett.getBoolean("lower_quality", false);
		continuously_add = sett.getBoolean("continuously_add", true);
		scroll_wp = sett.getBoolean("scroll_wp", true);
		show_fps = sett.getBoolean("show_fps", false);
		run_service = sett.getBoolean("run_service", false);
		desk_fast_scroll = sett.getBoolean("desk_fast_scroll", true);
		app_fast_scroll = sett.getBoolean("app_fast_scroll", false);
		shown_user_guide = sett.getBoolean("shown_user_guide", false);
		is_beta_user = sett.getBoolean("is_beta_user", false);
		show_hints = sett.getBoolean("show_hints", true);
		mainbtn_anim = sett.getBoolean("mainbtn_anim_a", false);
		folder_item_sort_by_name = sett.getBoolean("folder_item_sort_by_name", false);
		enable_floatbar = sett.getBoolean("enable_floatbar", true);
		show_page_border = sett.getBoolean("show_page_border", false);
		show_page_directly = sett.getBoolean("show_page_directly", true);
		show_empty_page_hint = sett.getBoolean("show_empty_page_hint", true);
		desktop_lock_state = sett.getBoolean("desktop_lock_state", false);
		sent_task_cleaner = sett.getBoolean("sent_task_cleaner", false);
		enable_gesb = sett.getBoolean("enable_gesb", false);
		enable_gsm = sett.getBoolean("enable_gsm", false);
		gesture_reverse = sett.getBoolean("gesture_reverse", false);
		rotate_flipper = sett.getBoolean("rotate_flipper", false);
		always_show_fav_tags_btn = sett.getBoolean("always_show_fav_tags_btn", false);
		fullscreen_applist = sett.getBoolean("fullscreen_applist", false);
		enable_theme = sett.getBoolean("enable_theme", false);
		enable_hapticfeedback = sett.getBoolean("enable_hapticfeedback", true);
		desk_cycle_flipping = sett.getBoolean("desk_cycle_flipping", true);
		app_cycle_flipping = sett.getBoolean("app_cycle_flipping", true);
		enable_holooutline = sett.getBoolean("enable_holooutline", false);

		// The stored string is mapped back to its index; a value no longer in fssItems falls back
		// to index 2.
		String fss = sett.getString("desk_fs_sensitivity", fssItems[2]);
		desk_fs_sensitivity = indexOfStringInArray(fssItems, fss, 2);

		fss = sett.getString("app_fs_sensitivity", fssItems[2]);
		app_fs_sensitivity = indexOfStringInArray(fssItems, fss, 2);

		hide_icons = sett.getString("hide_icons", "");
		try {
			PackageInfo pInfo = mManager.getPackageInfo(getPackageName(), 0);
			verCode = pInfo.versionCode;
		} catch (NameNotFoundException e) {
		}
		// The "seen" flag is kept per versionCode: with versionCode 12 the key is
		// "viewed_update_log12", so every new versionCode starts unseen. The plain key is used
		// only when the version lookup failed.
		if (verCode != 0) {
			viewed_update_log = sett.getBoolean("viewed_update_log" + verCode, false);
		} else {
			viewed_update_log = sett.getBoolean("viewed_update_log", false);
		}

		sticked_items = sett.getString("sticked_items", Settings.DEFAULT_STICKED_ITEMS);
		// Turns the stored string into AppInfo entries and rewrites sticked_items in component
		// form.
		setupStickedItems();
		curFavTagIndex = sett.getInt("current_fav_tag_index", 0);
		// putFavCounterSetting stores a long, but an older stored int makes getLong throw
		// ClassCastException, so the value is read again as an int.
		try {
			favcounter = sett.getLong("fav_tags_counter", 0);
		} catch (ClassCastException e) {
			favcounter = sett.getInt("fav_tags_counter", 0);
		}
		if (favcounter > 0) {
			System.out.println("get favs!");
			getFavTagsAndContent();
		}
		if (hideIconsCompList == null) {
			hideIconsCompList = new ArrayList<ComponentName>();
		}
		if (hideIconsMap == null) {
			hideIconsMap = new HashMap<String, Boolean>();
		}
		// Both are cleared before loading so a repeated getSettings does not add entries twice.
		hideIconsCompList.clear();
		hideIconsMap.clear();
		loadHideIconList(hide_icons);

		pages_count = sett.getInt("pages_count", 5);
		default_page = sett.getInt("default_page", 2);

		// A non-numeric stored value and negative values reset to 5000. A value of 0 is kept and
		// turns off the auto-hide posted on touch release.
		String delayTimeStr = sett.getString("hide_floatbar_delay", "5000");
		try {
			hide_floatbar_delay = Integer.parseInt(delayTimeStr);
		} catch (NumberFormatException e) {
			hide_floatbar_delay = 5000;
		}
		if (hide_floatbar_delay < 0)
			hide_floatbar_delay = 5000;
		prior_show = sett.getString("prior_show", psItems[0]);
		if (loadPreferencesListener != null) {
			loadPreferencesListener.onPreferencesLoaded();
		}
	}

	/**
	 * Splits on "|" (escaped because split takes a regex), skips empty pieces and drops pieces
	 * that do not parse as a component. For example "p/.A||q/.B" gives two entries. A repeated
	 * name appears twice in the list but once in the map.
	 */
	public void loadHideIconList(String hideList) {
		String splited[] = hideList.split("\\|");
		ComponentName comp = null;
		for (String flattened : splited) {
			if (flattened.equals(""))
				continue;
			comp = ComponentName.unflattenFromString(flattened);
			if (comp != null) {
				hideIconsMap.put(flattened, true);
				hideIconsCompList.add(comp);
			}
		}
	}

	/**
	 * Rebuilds the tags from "fav_tags", a "|"-joined id list. Each id gets its name from
	 * "fav_tag_item"+id (default: the new-tag string) and its items from "fav_items"+id.
	 * Non-numeric ids are skipped, and a repeated id is kept once, so "0|3|x|3" yields tags 0 and
	 * 3. It then fills mFav for the current tag.
	 */
	public void getFavTagsAndContent() {
		if (favInfoList == null) {
			favInfoList = new ArrayList<FavInfo>();
		}
		if (favDataMap == null) {
			favDataMap = new HashMap<Long, String>();
		}
		favInfoList.clear();
		favDataMap.clear();
		String noname = getString(R.string.newtagname);
		fav_tags = sett.getString("fav_tags", "");
		String splited[] = fav_tags.split("\\|");
		long id = 0;
		for (final String idStr : splited) {
			try {
				id = Long.parseLong(idStr);
				if (!favDataMap.containsKey(id)) {
					FavInfo info = new FavInfo();
					info.id = id;
					info.name = sett.getString("fav_tag_item" + id, noname);
					favInfoList.add(info);
					favDataMap.put(id, sett.getString("fav_items" + id, ""));
				}
			} catch (NumberFormatException e) {

			}
		}
		performSetupFavItems();
	}

	/**
	 * Returns false when no theme helper exists.
	 */
	public boolean isSkinChanged() {
		if (tHelper == null)
			return false;
		else
			return tHelper.isThemeChanged();
	}

	/**
	 * Local skin files are checked only when theming is enabled, because && stops at the first
	 * false term.
	 */
	public boolean needLoadSkin() {
		return tHelper != null && enable_theme && tHelper.checkLocalSkinFiles();
	}

	/**
	 * tHelper must be non-null, since the call is made without a check.
	 */
	public void loadSkinsList() {
		skins = tHelper.loadSkinFromSdcard();
	}

	/**
	 * Every group commits on its own, so a failure in one group does not undo the groups already
	 * written.
	 */
	public void putSettings() {
		putSkinSettings();
		putSwitcherSettings();
		putDesktopSettings();
		putTabPageSettings();
		putFavoritesSettings();
		putStickItemsSettings();
		putFloatbarSettings();
		putGestureSettings();
		putHideIconSettings();
		putOtherSettings();
	}

	/**
	 * Each put method ends with commit, which writes synchronously on the calling thread.
	 */
	public void putSkinSettings() {
		editor.putBoolean("enable_theme", enable_theme);
		editor.commit();
	}

	public void putTabPageSettings() {
		// The index is clamped before lookup: with five items, 7 stores fssItems[4] and -1 stores
		// fssItems[0].
		editor.putString("app_fs_sensitivity", fssItems[Math.max(0, Math.min(app_fs_sensitivity, fssItems.length - 1))]);
		editor.putBoolean("always_show_fav_tags_btn", always_show_fav_tags_btn);
		editor.putBoolean("fullscreen_applist", fullscreen_applist);
		editor.putBoolean("app_cycle_flipping", app_cycle_flipping);
		editor.commit();
	}

	/**
	 * Builds the reverse of loadHideIconList: components joined by "|" with the trailing separator
	 * removed. Two entries give "p/.A|q/.B", and an empty list gives "".
	 */
	public void putHideIconSettings() {
		StringBuilder sb = new StringBuilder();
		for (ComponentName i : hideIconsCompList) {
			sb.append(i.flattenToString() + "|");
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		hide_icons = sb.toString();
		editor.putString("hide_icons", hide_icons);
		editor.commit();
	}

	public void putGestureSettings() {
		editor.putBoolean("enable_gesb", enable_gesb);
		editor.putBoolean("enable_gsm", enable_gsm);
		editor.putBoolean("gesture_reverse", gesture_reverse);
		editor.commit();
	}

	/**
	 * Commits even when nothing was put, because info or its name was null.
	 */
	public void putFavTagName(FavInfo info) {
		if (info != null && info.name != null)
			editor.putString("fav_tag_item" + info.id, info.name);
		editor.commit();
	}

	/**
	 * Saves the name, the item string and the whole id list for a new tag. info must not be null,
	 * since info.id is read outside the null check.
	 */
	public void putNewTag(FavInfo info) {
		if (info != null && info.name != null)
			editor.putString("fav_tag_item" + info.id, info.name);
		String favItems = favDataMap.get(info.id);
		if (favItems != null)
			editor.putString("fav_items" + info.id, favItems);
		StringBuilder sb = new StringBuilder();
		for (FavInfo i : favInfoList) {
			sb.append(i.id + "|");
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		editor.putString("fav_tags", sb.toString());
		editor.commit();
	}

	/**
	 * The stored id order follows favInfoList, and getFavTagsAndContent restores the tags in that
	 * order.
	 */
	public void putFavAllTags() {
		StringBuilder sb = new StringBuilder();
		for (FavInfo i : favInfoList) {
			sb.append(i.id + "|");
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		editor.putString("fav_tags", sb.toString());
		editor.commit();
	}

	/**
	 * When the map has no entry for the id, the stored value stays as it is.
	 */
	public void putFavTagContent(long id) {
		String s = favDataMap.get(id);
		if (s != null)
			editor.putString("fav_items" + id, s);
		editor.commit();

	}

	/**
	 * The id list is rebuilt from favInfoList, so the tag only drops out of it when the caller has
	 * already removed it from that list.
	 */
	public void removeFavTag(long id) {
		putFavAllTags();
		editor.remove("fav_items" + id);
		editor.remove("fav_tag_item" + id);
		editor.commit();
	}

	/**
	 * Marks the guide, beta, task-cleaner and update-log flags as seen without condition. onCreate
	 * calls this after getSettings, so the fields keep this launch's old values and the next
	 * launch reads true. The log flag is written under both the version-string key and the
	 * versionCode key.
	 */
	public void putOtherSettings() {
		editor.putBoolean("shown_user_guide", true);
		editor.putBoolean("is_beta_user", true);
		editor.putBoolean("sent_task_cleaner", true);
		editor.putBoolean("viewed_update_log" + getString(R.string.version), true);
		if (verCode != 0) {
			editor.putBoolean("viewed_update_log" + verCode, true);
		} else {
			editor.putBoolean("viewed_update_log", true);
		}
		editor.commit();
	}

	public void putSwitcherSettings() {
		editor.putBoolean("permit_orientate", permit_orientate);
		editor.putBoolean("show_page_border", show_page_border);
		editor.putBoolean("show_page_directly", show_page_directly);
		editor.putBoolean("show_stick_item", show_stick_items);
		editor.putBoolean("lower_quality", lower_quality);
		editor.putBoolean("continuously_add", continuously_add);
		editor.putBoolean("scroll_wp", scroll_wp);
		editor.putBoolean("show_fps", show_fps);
		editor.putBoolean("run_service", run_service);
		editor.putBoolean("desk_fast_scroll", desk_fast_scroll);
		editor.putBoolean("app_fast_scroll", app_fast_scroll);
		editor.putBoolean("show_hints", show_hints);
		editor.putBoolean("folder_item_sort_by_name", folder_item_sort_by_name);
		editor.putBoolean("rotate_flipper", rotate_flipper);
		editor.putBoolean("enable_hapticfeedback", enable_hapticfeedback);
		editor.putBoolean("enable_holooutline", enable_holooutline);
		editor.putString("prior_show", prior_show);
		editor.commit();
	}

	/**
	 * desk_fs_sensitivity is clamped into the fssItems range in the same way as the app list
	 * sensitivity.
	 */
	public void putDesktopSettings() {
		editor.putInt("pages_count", pages_count);
		editor.putInt("default_page", default_page);
		editor.putString("desk_fs_sensitivity", fssItems[Math.max(0, Math.min(desk_fs_sensitivity, fssItems.length - 1))]);
		editor.putBoolean("show_empty_page_hint", show_empty_page_hint);
		editor.putBoolean("desktop_lock_state", desktop_lock_state);
		editor.putBoolean("desk_cycle_flipping", desk_cycle_flipping);
		editor.commit();
	}

	/**
	 * With no saved tag (favcounter 0), tag 0 is created with the default name and favcounter
	 * becomes 1. Its items come from the older single "fav_items" key, where "#" marks the key as
	 * absent, or else from the default sticked package list turned into component form. Otherwise
	 * every existing tag is re-saved. The id list, counter and current index are always written.
	 */
	public void putFavoritesSettings() {
		if (favcounter <= 0) {
			System.out.println("favcounter<=0!");
			FavInfo info = new FavInfo();
			info.id = favcounter++;
			info.name = getString(R.string.newtagname);
			favInfoList.add(info);
			fav_items = sett.getString("fav_items", "#");
			if ("#".equals(fav_items)) {
				fav_items = initFavItems(Settings.DEFAULT_STICKED_ITEMS);
				if (fav_items == null) {
					fav_items = "";
				}
				favDataMap.put(info.id, fav_items);
			} else {
				favDataMap.put(info.id, fav_items);
			}

			putFavTagName(info);
			putFavTagContent(info.id);
		} else {
			System.out.println("put favs normal!");
			for (FavInfo info : favInfoList) {
				putFavTagName(info);
				putFavTagContent(info.id);
			}
		}
		putFavAllTags();
		putFavCounterSetting();
		putCurFavTabIndexSetting();
	}

	/**
	 * Stored as a long; getSettings reads it back with getLong and falls back to getInt.
	 */
	public void putFavCounterSetting() {
		editor.putLong("fav_tags_counter", favcounter);
		editor.commit();
	}

	public void putCurFavTabIndexSetting() {
		editor.putInt("current_fav_tag_index", curFavTagIndex);
		editor.commit();
	}

	public void putStickItemsSettings() {
		editor.putString("sticked_items", sticked_items);
		editor.commit();
	}

	public void putFloatbarSettings() {
		editor.putBoolean("enable_floatbar", enable_floatbar);
		editor.putString("hide_floatbar_delay", String.valueOf(hide_floatbar_delay));
		editor.commit();
	}

	/**
	 * Package add, remove and replace broadcasts carry a "package:" URI, so their filter must
	 * declare that scheme to match. The external-storage broadcasts carry no data, so they need a
	 * separate filter without a scheme. The full app loader calls this after building its first
	 * list.
	 */
	private void registerIntentReceiversForApplication() {
		System.out.println("register receiver for application!");
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addDataScheme("package");
		registerReceiver(mReceiver, filter);
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
		filter2.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
		registerReceiver(mReceiver, filter2);
	}

	/**
	 * Passing the install-shortcut permission means only senders holding it reach mReceiver.
	 */
	private void registerIntentReceiversForShortcut() {
		System.out.println("register receiver for shortcut!");
		IntentFilter filter3 = new IntentFilter();
		filter3.addAction(ACTION_INSTALL_SHORTCUT);
		filter3.addAction(ACTION_UNINSTALL_SHORTCUT);
		registerReceiver(mReceiver, filter3, PERMISSION_INSTALL_SHORTCUT, null);
	}

	/**
	 * Inflates the float bar, prepares overlay window parameters, and wires the touch strip and
	 * buttons. The window itself is added later by showFloatTouchArea. The task panel starts
	 * hidden; only the thin strip along the bottom edge takes touches.
	 */
	private void setupFloatBottombar() {
		List<ResolveInfo> list = queryResolveInfo(selfPkgName);
		if (list != null && list.size() > 0) {
			// The first launcher activity of this package. If there is none, homeIntent stays null
			// and the main button does nothing, because startActivitySafely returns on a null
			// intent.
			homeIntent = queryIntent(list.get(0));
		}
		inflater = LayoutInflater.from(mContext);

		if (floatBottombar == null)
			floatBottombar = (FrameLayout) inflater.inflate(R.layout.floatbar, null);

		wmParamsForFloatBottombar = new WindowManager.LayoutParams();
		// A phone-priority overlay at the bottom-left corner. It is not focusable and not
		// touch-modal, so touches outside it reach the app below.
		wmParamsForFloatBottombar.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
		wmParamsForFloatBottombar.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		wmParamsForFloatBottombar.format = PixelFormat.RGBA_8888;
		wmParamsForFloatBottombar.gravity = Gravity.LEFT | Gravity.BOTTOM;
		wmParamsForFloatBottombar.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParamsForFloatBottombar.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParamsForFloatBottombar.alpha = 0.9f;
		wmParamsForFloatBottombar.x = 0;
		wmParamsForFloatBottombar.y = 0;

		floatTouchArea = floatBottombar.findViewById(R.id.floatarea);
		fBottombarLayout = (LinearLayout) floatBottombar.findViewById(R.id.bottombarlayout);
		fMainBtn = (MainBtn) floatBottombar.findViewById(R.id.fmainbtn);
		fAppIcon = (ImageButton) floatBottombar.findViewById(R.id.fappicon);
		fAppTitle = (TextView) floatBottombar.findViewById(R.id.fapptitle);
		fTaskList = (LinearLayout) floatBottombar.findViewById(R.id.ftasklist);
		fTaskScroll = (ScrollView) floatBottombar.findViewById(R.id.ftaskscroll);
		closeFloatBarTitle = (TextView) floatBottombar.findViewById(R.id.closefloatbartitle);
		fBottombarLayout.setVisibility(View.GONE);
		// Sizes the strip to half the shorter screen side and 0.66 of the touch slop. With a
		// 480x800 screen and a slop of 24 that is 240 by 15 pixels, since 15.84 truncates to 15.
		floatTouchArea.post(new Runnable() {
			public void run() {
				int width = Math.min(scrwidth, scrheight);
				FrameLayout.LayoutParams faParams = (FrameLayout.LayoutParams) floatTouchArea.getLayoutParams();
				faParams.width =
						width / 2;
				faParams.height = (int) (mTouchSlop * 0.66);
				floatTouchArea.setLayoutParams(faParams);
			}
		});
		// The gesture works like this: a single-finger vertical drag past the touch slop opens the
		// task panel. Dragging further highlights the task title under the finger, and lifting
		// either launches that task or schedules the auto-hide. Touches with more than one pointer
		// are not consumed.
		floatTouchArea.setOnTouchListener(new OnTouchListener() {
			private int startY = 0;
			private boolean yMoved = false;
			private Rect rectForCheck = null;
			private int locationOnScreen[] = null;
			private int rawX = 0, rawY = 0;
			private TextView selectedTextView = null;

			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = true;
				final int pointerCount = event.getPointerCount();
				if(pointerCount>1){
					consumed = false;
				}else{
					final int action = event.getAction();
					int y = (int) event.getY(0);
					switch (action & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:{
							startY = y;
							yMoved = false;
							if (rectForCheck == null)
								rectForCheck = new Rect();
							if (locationOnScreen == null)
								locationOnScreen = new int[2];
						}
						break;
						case MotionEvent.ACTION_MOVE: {
							int yDiff = Math.abs(y - startY);
							// The ternary binds looser than ||, so this reads (yMoved || yDiff >
							// slop); once set, yMoved stays true until the next ACTION_DOWN.
							yMoved = yMoved || (yDiff > mTouchSlop) ? true : false;
	
							if (yMoved) {
								if (!fBottombarLayout.isShown()) {
									// The panel is not opened while this app's own task is on top.
									if (!isTopActivity(selfPkgName)) {
										loadTasks();
										showFloatBottombar();
									}
								} else {
									// Raw screen coordinates are used because the title rectangles
									// come from getLocationOnScreen.
									rawX = (int) event.getRawX();
									rawY = (int) event.getRawY();
									checkAndSetHitView();
								}
							}
						}
						break;
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:{
							// Only a drag counts; a plain tap on the strip is consumed and does
							// nothing.
							if(yMoved){
								if(selectedTextView!=null){
									selectedTextView.performClick();
								}else{
								// Removing the callback first keeps at most one hide pending.
								floatBottombar.removeCallbacks(hideFloatBottombarRunnable);
								if(hide_floatbar_delay>0)floatBottombar.postDelayed(hideFloatBottombarRunnable,
										hide_floatbar_delay);
								}
								resetHitView();
							}
						}
						break;
					}
				}
				return consumed;
			}

			// Builds each title's screen rectangle from its location and size and tests the finger
			// against it; Rect.contains excludes the right and bottom edges. A title at (0,600)
			// sized 200x40 covers x 0 to 199 and y 600 to 639, so the point (100,620) selects it.
			// If no title is hit, the selection is cleared.
			private void checkAndSetHitView() {
				boolean selected = false;
				TextView t = null;
				int left = 0, top = 0, right = 0, bottom = 0;
				for (int i = 0; i < fTaskList.getChildCount(); i++) {
					t = (TextView) fTaskList.getChildAt(i).findViewById(R.id.listtitletext);
					t.getLocationOnScreen(locationOnScreen);
					left = locationOnScreen[0];
					top = locationOnScreen[1];
					right = left + t.getWidth();
					bottom = top + t.getHeight();
					rectForCheck.set(left, top, right, bottom);

					if (rectForCheck.contains(rawX, rawY)) {
						t.setSelected(true);
						selectedTextView = t;
						selected = true;
					} else {
						t.setSelected(false);
					}
				}

				if (!selected)
					selectedTextView = null;
			}

			// Unhighlights every title after the finger lifts, so the next drag starts with none
			// selected.
			private void resetHitView() {
				TextView t = null;
				for (int i = 0; i < fTaskList.getChildCount(); i++) {
					t = (TextView) fTaskList.getChildAt(i).findViewById(R.id.listtitletext);
					t.setSelected(false);
				}
				selectedTextView = null;
			}
		});

		fMainBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Returns to this launcher's own home activity, then hides the panel.
				startActivitySafely(mContext, homeIntent);
				floatBottombar.removeCallbacks(hideFloatBottombarRunnable);
				floatBottombar.post(hideFloatBottombarRunnable);
			}
		});
		fAppIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (null != fAppInfo) {
					// The click is ignored for folders; they open no
					// detail page.
					if ((fAppInfo.getType() & AppInfo.TYPE_FOLDER) != AppInfo.TYPE_FOLDER) {
						viewAppDetail(mContext, fAppInfo);
						floatBottombar.removeCallbacks(hideFloatBottombarRunnable);
						floatBottombar.post(hideFloatBottombarRunnable);
					}
				} else {
					Toast.makeText(mContext, getString(R.string.targetinfonotexists), Toast.LENGTH_LONG).show();
				}
			}
		});
		closeFloatBarTitle.setOnClickListener(new OnClickListener() {
			// Hides the panel through the same runnable, cancelling any pending delayed hide
			// first.
			public void onClick(View v) {
				floatBottombar.removeCallbacks(hideFloatBottombarRunnable);
				floatBottombar.post(hideFloatBottombarRunnable);
			}
		});
	}

	/**
	 * Loads the local theme only when needLoadSkin confirms that theming is on and skin files
	 * exist.
	 */
	private void loadThemeResources() {
		if (needLoadSkin()) {
			tHelper.loadLocalTheme();
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// mReceiver is registered in onCreate, so it is always registered by the time this runs.
		unregisterReceiver(mReceiver);
	}

	/**
	 * Holds the HanziUtil.String2Alpha form of each app title, in mApps order. Titles that are
	 * null are skipped, so positions match mApps only when every title is set.
	 */
	public void initAppNamesList() {
		if (mAppNamesList == null)
			mAppNamesList = new ArrayList<String>();
		mAppNamesList.clear();
		if (mApps != null && mApps.size() > 0) {
			for (AppInfo app : mApps) {
				if (app.title != null)
					mAppNamesList.add(HanziUtil.String2Alpha(app.title.toString()));
			}
		}
	}

	public void loadAllApps() {
		// Clearing appListLoaded before posting makes repeated calls no-ops until
		// broadcastAppsLoaded sets it again.
		if (appListLoaded && !appListFirstLoaded) {
			appListLoaded = false;
			loadAppsHandler.post(loadAppsRunnable);
		}
	}

	/**
	 * Runs on the handler's thread and starts a worker at just below normal priority. Under the
	 * apps lock the worker rescans all launchers, then rebuilds the sticked and favourite items
	 * and the name list, broadcasts ACTION_AL and registers the package receiver.
	 */
	Runnable loadAppsRunnable = new Runnable() {

		public void run() {
			Thread refreshListThread = new Thread() {
				@Override
				public void run() {
					synchronized (flagLoadingApps) {
						appListLoaded = false;
						loadApplications();
						performSetupStickedItems();
						setupFavItems();
						initAppNamesList();
						broadcastAppsLoaded();
						registerIntentReceiversForApplication();
					}
				}
			};
			refreshListThread.setPriority(Thread.NORM_PRIORITY - 1);
			refreshListThread.start();
		}

	};

	/**
	 * Handles an installed package. It adds a scaled entry for each launcher activity the package
	 * has, without removing any existing entries, and re-sorts mApps. It then rebuilds the sticked
	 * list and clears both caches so task and recent entries are rebuilt. A null name from an
	 * empty queue resolves to nothing, and only the refresh steps run.
	 */
	Runnable addAppRunnable = new Runnable() {

		public void run() {
			final String pkgName = specificStrQueue.poll();
			Thread thread = new Thread() {
				public void run() {
					synchronized (flagLoadingApps) {
						appListLoaded = false;
						List<ResolveInfo> lri = queryResolveInfo(pkgName);
						if (lri != null && lri.size() > 0) {
							Intent intent = null;
							CharSequence title = null;
							Drawable icon = null;
							AppInfo app = null;
							String c = null;
							WeakReference<Drawable> wr;
							for (ResolveInfo ri : lri) {
								intent = queryIntent(ri);
								title = ri.loadLabel(mManager);
								icon = PicUtil.zoomDrawable(ri.loadIcon(mManager), iconsize, iconsize);
								app = new AppInfo();
								app.pkg = pkgName;
								app.title = title;
								app.icon = icon;
								app.filtered = true;
								app.intent = intent;
								app.setType(AppInfo.TYPE_APPICON);
								if (app.intent != null && app.intent.getComponent() != null) {
									c = app.intent.getComponent().flattenToString();
									wr = new WeakReference<Drawable>(icon);
									mAppIconsMap.put(c, wr);
								}
								mApps.add(app);
							}
							Collections.sort(mApps);
						}
						synchronized (flagLoadingTask) {
							setupStickedItems();
							if (mRecentCache != null)
								mRecentCache.clear();
							if (mTasksCache != null)
								mTasksCache.clear();
						}
						broadcastAppsLoaded();
					}
				}
			};
			thread.start();
		}
	};

	/**
	 * Removes every entry of the package. The index moves only when nothing is removed, so
	 * adjacent matches are all caught: with [a,b,b,c] and package b, two removals at index 1 leave
	 * [a,c]. Every entry's pkg must be non-null.
	 */
	Runnable delAppRunnable = new Runnable() {

		public void run() {
			final String pkgName = specificStrQueue.poll();
			Thread thread = new Thread() {
				public void run() {
					synchronized (flagLoadingApps) {
						appListLoaded = false;
						for (int i = 0; i < mApps.size();) {
							AppInfo child = mApps.get(i);
							if (child.pkg.equals(pkgName)) {
								mApps.remove(i);
							} else {
								i++;
							}
						}
						synchronized (flagLoadingTask) {
							setupStickedItems();
							if (mRecentCache != null)
								mRecentCache.clear();
							if (mTasksCache != null)
								mTasksCache.clear();
						}
						broadcastAppsLoaded();
					}
				}
			};
			thread.start();
		}
	};

	/**
	 * Handles a replaced package. Old entries are dropped and fresh ones added only when the
	 * package still has launcher activities; otherwise mApps is left as it was. The sticked list,
	 * caches and broadcast are refreshed either way.
	 */
	Runnable changeAppRunnable = new Runnable() {
		public void run() {
			final String pkgName = specificStrQueue.poll();
			Thread thread = new Thread() {
				public void run() {
					synchronized (flagLoadingApps) {
						appListLoaded = false;
						List<ResolveInfo> lri = queryResolveInfo(pkgName);
						if (lri != null && lri.size() > 0) {
							for (int i = 0; i < mApps.size();) {
								AppInfo child = mApps.get(i);
								if (child.pkg.equals(pkgName)) {
									mApps.remove(i);
								} else {
									i++;
								}
							}

							Intent intent = null;
							CharSequence title = null;
							Drawable icon = null;
							AppInfo app = null;
							String c = null;
							WeakReference<Drawable> wr;
							for (ResolveInfo ri : lri) {
								intent = queryIntent(ri);
								title = ri.loadLabel(mManager);
								icon = PicUtil.zoomDrawable(ri.loadIcon(mManager), iconsize, iconsize);
								app = new AppInfo();
								app.pkg = pkgName;
								app.title = title;
								app.icon = icon;
								app.filtered = true;
								app.intent = intent;
								app.setType(AppInfo.TYPE_APPICON);
								if (app.intent != null && app.intent.getComponent() != null) {
									c = app.intent.getComponent().flattenToString();
									wr = new WeakReference<Drawable>(icon);
									mAppIconsMap.put(c, wr);
								}
								mApps.add(app);
							}
							Collections.sort(mApps);
						}
						synchronized (flagLoadingTask) {
							setupStickedItems();
							if (mRecentCache != null)
								mRecentCache.clear();
							if (mTasksCache != null)
								mTasksCache.clear();
						}
						broadcastAppsLoaded();
					}
				}
			};
			thread.start();

		}

	};

	/**
	 * Reads extAppsPkgList at the moment it runs. For each package that has launcher activities,
	 * it replaces that package's entries with fresh ones and sorts once at the end. Unlike the
	 * single-package runnables, it leaves the task and recent caches as they are.
	 */
	Runnable extAppAvailableRunnable = new Runnable() {
		public void run() {
			final String pkgList[] = extAppsPkgList;
			if (pkgList == null)
				return;
			Thread thread = new Thread() {
				public void run() {
					synchronized (flagLoadingApps) {
						appListLoaded = false;
						List<ResolveInfo> lri = null;
						Iterator<ResolveInfo> it = null;
						for (String pkgName : pkgList) {
							System.out.println("ext app:" + pkgName);
							lri = queryResolveInfo(pkgName);
							if (lri == null || lri.size() <= 0) {
								continue;
							}
							{
								for (int i = 0; i < mApps.size();) {
									AppInfo child = mApps.get(i);
									if (child.pkg.equals(pkgName)) {
										mApps.remove(i);
									} else {
										i++;
									}
								}
							}

							Intent intent = null;
							CharSequence title = null;
							Drawable icon = null;
							AppInfo app = null;
							String c = null;
							WeakReference<Drawable> wr;

							for (it = lri.iterator(); it.hasNext();) {
								ResolveInfo ri = it.next();
								intent = queryIntent(ri);
								title = ri.loadLabel(mManager);
								icon = PicUtil.zoomDrawable(ri.loadIcon(mManager), iconsize, iconsize);
								app = new AppInfo();
								app.pkg = pkgName;
								app.title = title;
								app.icon = icon;
								app.filtered = true;
								app.intent = intent;
								app.setType(AppInfo.TYPE_APPICON);
								if (app.intent != null && app.intent.getComponent() != null) {
									c = app.intent.getComponent().flattenToString();
									wr = new WeakReference<Drawable>(icon);
									mAppIconsMap.put(c, wr);
								}
								mApps.add(app);
							}
						}
						Collections.sort(mApps);
						performSetupStickedItems();
						broadcastAppsLoaded();
					}
				}
			};
			thread.start();
		}
	};

	/**
	 * Hides only the panel; the overlay window stays attached, so the touch strip keeps working.
	 */
	Runnable hideFloatBottombarRunnable = new Runnable() {

		public void run() {
			synchronized (flagFloatbar) {
				if (fBottombarLayout.isShown())
					fBottombarLayout.setVisibility(View.GONE);
			}
		}

	};

	/**
	 * One receiver serves both install-shortcut requests and package or storage changes; it runs
	 * on the main thread.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String specificStr = null;
			if (null != intent.getData()) {
				// For package broadcasts the data is "package:<name>", so the scheme-specific part
				// is the package name.
				specificStr = intent.getData().getSchemeSpecificPart();
				System.out.println("specific str=" + specificStr);
			}
			// Builds a shortcut entry from the broadcast extras. The icon comes from a bitmap
			// extra if present, otherwise from an icon resource in the sender's package. The entry
			// is parked in shortcutAppInfoMap, and a notification asks the user to confirm.
			if (action.equals(ACTION_INSTALL_SHORTCUT)) {
				System.out.println("action: install shortcut!");
				String name = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
				Intent destIntent = (Intent) intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
				// The shortcut intent extra must be present, since it is used without a null
				// check; an intent with no action gets ACTION_VIEW.
				if (destIntent.getAction() == null) {
					destIntent.setAction(Intent.ACTION_VIEW);
				}
				Drawable shortcutIcon = null;
				Parcelable bitmap = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
				if (null != bitmap && bitmap instanceof Bitmap) {
					bitmap = (Bitmap) bitmap;
					shortcutIcon = new BitmapDrawable((Bitmap) bitmap);
				} else {
					Parcelable iconParcel = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
					if (iconParcel != null && iconParcel instanceof Intent.ShortcutIconResource) {
						final Intent.ShortcutIconResource iconRes = (Intent.ShortcutIconResource) iconParcel;
						try {
							Resources resources = mManager.getResourcesForApplication(iconRes.packageName);
							// The resource name is fully qualified ("package:type/name"), so type
							// and package are passed as null.
							int iconid = resources.getIdentifier(iconRes.resourceName, null, null);
							shortcutIcon = resources.getDrawable(iconid);
						} catch (NameNotFoundException e) {
							Toast.makeText(context, getString(R.string.name_not_found), Toast.LENGTH_SHORT).show();
						}
					}
				}
				AppInfo app = new AppInfo();
				app.title = name;
				app.intent = destIntent;
				app.pkg = destIntent.getPackage();
				app.icon = PicUtil.zoomDrawable(shortcutIcon, iconsize, iconsize);
				app.filtered = true;
				app.setType(AppInfo.TYPE_SHORTCUTITEM);
				if (shortcutAppInfoMap == null)
					shortcutAppInfoMap = new HashMap<Integer, AppInfo>();
				// Math.random()*999 lies in [0,999), and rint rounds it to 0..999. For example
				// 0.5004 gives 499.9, which rounds to 500. The loop retries until the id is unused
				// in the map.
				Integer randNum = (int) Math.rint(Math.random() * 999);
				while (shortcutAppInfoMap.get(randNum) != null)
					randNum = (int) Math.rint(Math.random() * 999);
				shortcutAppInfoMap.put(randNum, app);
				makeNotificationForInstallShortcut(app, randNum);
			} else if (action.equals(ACTION_UNINSTALL_SHORTCUT)) {
				System.out.println("action: uninstall shortcut!");
			} else {
				// During an app update the system sends REMOVED and ADDED with EXTRA_REPLACING
				// set, followed by PACKAGE_REPLACED. Only REPLACED is acted on, so the entries are
				// not dropped and re-added.
				boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
				if (action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)) {
					System.out.println("external applications unavailable!");
					if (isTopActivity(selfPkgName) && show_hints)
						Toast.makeText(context, getString(R.string.ext_unavailable), Toast.LENGTH_SHORT).show();
				} else if (action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)) {
					System.out.println("external applications available!");
					String pkgList[] = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
					if (pkgList != null && pkgList.length != 0) {
						synchronized (flagLoadingApps) {
							// Assigned under the apps lock, so this waits for any running app
							// loader to finish first.
							extAppsPkgList = pkgList;
						}
						loadAppsHandler.post(extAppAvailableRunnable);
						if (isTopActivity(selfPkgName) && show_hints)
							Toast.makeText(context, getString(R.string.ext_available), Toast.LENGTH_SHORT).show();
					}
				} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
					// The name is queued before the runnable is posted; both happen on the main
					// thread, so the poll always finds it.
					specificStrQueue.add(specificStr);
					loadAppsHandler.post(changeAppRunnable);
				}else if (!isReplacing) {
					if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
						specificStrQueue.add(specificStr);
						loadAppsHandler.post(addAppRunnable);
					} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
						specificStrQueue.add(specificStr);
						loadAppsHandler.post(delAppRunnable);
					}
				} else {
					// Replacing add and remove broadcasts only trigger a garbage-collection hint.
					System.gc();
				}
			}
		}

	};

	/**
	 * Above API 7 the FLAG_EXTERNAL_STORAGE bit decides. On older versions, any source path
	 * outside /data/app and /system/app counts as external. A null info counts as internal.
	 */
	public boolean appInInternal(ApplicationInfo aInfo) {
		boolean internal = true;
		if (aInfo != null) {
			if (apiLevel > Build.VERSION_CODES.ECLAIR_MR1) {
				if ((aInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
					internal = false;
			} else {
				if (!aInfo.sourceDir.startsWith("/data/app") && !aInfo.sourceDir.startsWith("/system/app"))
					internal = false;
			}
		}
		return internal;
	}

	/**
	 * Full rescan of all launcher activities. mApps is cleared only when the query returns a list.
	 * Each entry gets an explicit component intent with NEW_TASK and RESET_TASK_IF_NEEDED and its
	 * unscaled icon, which is also cached weakly. The list is sorted in AppInfo's natural order,
	 * and the phase times are logged.
	 */
	public void loadApplications() {
		long startTime = SystemClock.uptimeMillis();
		long queryTime = SystemClock.uptimeMillis();
		List<ResolveInfo> apps = mManager.queryIntentActivities(mainIntent, 0);
		System.out.println("load apps query time: " + (SystemClock.uptimeMillis() - queryTime));
		if (mApps == null)
			mApps = new ArrayList<AppInfo>();
		if (mAppIconsMap == null)
			mAppIconsMap = new ConcurrentHashMap<String, WeakReference<Drawable>>();
		long addTime = SystemClock.uptimeMillis();
		if (apps != null) {
			mApps.clear();
			for (ResolveInfo info : apps) {
				AppInfo app = new AppInfo();
				app.title = info.loadLabel(mManager);
				app.setActivity(new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name),
						Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				app.pkg = info.activityInfo.applicationInfo.packageName;
				app.icon = info.activityInfo.loadIcon(mManager);
				if (app.intent != null && app.intent.getComponent() != null) {
					String c = app.intent.getComponent().flattenToString();
					WeakReference<Drawable> wr = new WeakReference<Drawable>(app.icon);
					mAppIconsMap.put(c, wr);
				}
				app.setType(AppInfo.TYPE_APPICON);
				app.aInfo = info.activityInfo.applicationInfo;
				mApps.add(app);
			}
		}
		System.out.println("load apps add to list time: " + (SystemClock.uptimeMillis() - addTime));
		long sortTime = SystemClock.uptimeMillis();
		Collections.sort(mApps);
		System.out.println("load apps sort time: " + (SystemClock.uptimeMillis() - sortTime));
		long endTime = SystemClock.uptimeMillis();
		load_apps_time = endTime - startTime;
		System.out.println("load apps time: " + load_apps_time);
	}

	public void loadTasks() {
		// The Thread object below is used only as a Runnable, and each call wraps it in a new
		// Thread, so it can run many times.
		if (taskLoaded) {
			taskLoaded = false;
			Thread t = new Thread(taskListThread);
			t.start();
		}
	}

	Thread taskListThread = new Thread() {
		@Override
		public void run() {
			try {
				Thread.sleep(SHORT_SLEEP_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			synchronized (flagLoadingTask) {
				getRunningTask();
				broadcastTaskLoaded();
			}
		}

	};

	private void broadcastAppsLoaded() {
		appListLoaded = true;
		Intent bcIntent = new Intent();
		bcIntent.setAction(ACTION_AL);
		sendBroadcast(bcIntent);
	}

	private void broadcastTaskLoaded() {
		taskLoaded = true;
		Intent bcIntent = new Intent();
		bcIntent.setAction(ACTION_TL);
		sendBroadcast(bcIntent);
	}

	/**
	 * Runs the task scan on the caller's thread, sending no broadcast; taskLoaded is cleared while
	 * the scan runs.
	 */
	public void performGetRunningTask() {
		taskLoaded = false;
		synchronized (flagLoadingTask) {
			getRunningTask();
			taskLoaded = true;
		}
	}

	/**
	 * Weak cache of task entries keyed by flattened component, so entries still referenced
	 * elsewhere are reused across scans.
	 */
	private HashMap<String, WeakReference<AppInfo>> mTasksCache = null;

	/**
	 * Scans up to 50 running tasks and skips invalid ones, this app's own task and packages
	 * without a launch intent. For each remaining task it finds the launcher activity matching the
	 * top, base or launch component, in that order. When show_stick_items is set, mStickedMixed is
	 * refilled with copies of mSticked first, since sticked matches are marked on those copies.
	 */
	private void getRunningTask() {
		long startTime = SystemClock.uptimeMillis();
		List<RunningTaskInfo> run = mAManager.getRunningTasks(50);
		if (mTasks == null)
			mTasks = new ArrayList<AppInfo>();
		if (mTasksCache == null)
			mTasksCache = new HashMap<String, WeakReference<AppInfo>>();
		if (show_stick_items) {
			if (mStickedMixed == null)
				mStickedMixed = new ArrayList<AppInfo>();
			if (mStickedMixed != null)
				mStickedMixed.clear();
			for (AppInfo i : mSticked) {
				mStickedMixed.add(new AppInfo(i));
			}
		}
		mTasks.clear();
		for (RunningTaskInfo ra : run) {
			if (ra.numRunning <= 0 || ra.baseActivity == null || ra.topActivity == null) {
				continue;
			}
			String pkgName = ra.baseActivity.getPackageName();
			if (pkgName.equals(getPackageName()))
				continue;
			Intent resolveIntent = mManager.getLaunchIntentForPackage(pkgName);
			if (resolveIntent != null) {
				List<ResolveInfo> lri = queryResolveInfo(pkgName);
				ResolveInfo refRI = null;
				if (lri != null && lri.size() > 0) {
					String cns[] = new String[] { ra.topActivity.flattenToString(), ra.baseActivity.flattenToString(),
							resolveIntent.getComponent().flattenToString() };
					// a sticked item already shown marks itself as running instead of adding a task entry
					searchLoop: for (int i = 0; i < cns.length; i++) {
						String cs = cns[i];
						// Only a candidate equal to the one just before it is skipped. Top equal
						// to base is checked once, but top equal to launch with a different base
						// is checked twice.
						if (i > 0 && cs.equals(cns[i - 1]))
							continue;
						for (Iterator<ResolveInfo> it = lri.iterator(); it.hasNext();) {
							ResolveInfo ri = it.next();
							if (ri == null || ri.activityInfo == null) {
								continue;
							}
							String flattenStr = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name).flattenToString();
							if (flattenStr.equals(cs)) {
								// A task whose component is a sticked item is not added to mTasks.
								// Its copy in mStickedMixed is a sticked task button instead.
								// indexOf is a substring test on the joined sticked_items string.
								if (show_stick_items && sticked_items.indexOf(flattenStr) > -1) {
									AppInfo pr = null;
									for (Iterator<AppInfo> iterator = mStickedMixed.iterator(); iterator.hasNext();) {
										pr = iterator.next();
										if (pr.intent != null && flattenStr.equals(pr.intent.getComponent().flattenToString())) {
											pr.setType(AppInfo.TYPE_STICKEDITEM | AppInfo.TYPE_TASKBTN);
											break searchLoop;
										}
									}
								}
								refRI = ri;
								break searchLoop;
							}
						}
					}
					// Reuses the cached entry for this component while it is alive; otherwise it
					// builds one, taking the icon from mAppIconsMap or loading and caching it.
					if (refRI != null) {
						AppInfo pr = null;
						Intent intent = queryIntent(refRI);
						if (intent.getComponent() != null) {
							String c0 = intent.getComponent().flattenToString();
							WeakReference<AppInfo> owr0 = mTasksCache.get(c0);
							if (owr0 == null || owr0.get() == null) {
								pr = new AppInfo();
								pr.intent = intent;
								if (pr.intent != null && pr.intent.getComponent() != null) {
									String c = pr.intent.getComponent().flattenToString();
									WeakReference<Drawable> owr = mAppIconsMap.get(c);
									if (owr == null || owr.get() == null) {
										pr.icon = refRI.activityInfo.loadIcon(mManager);
										WeakReference<Drawable> wr = new WeakReference<Drawable>(pr.icon);
										mAppIconsMap.put(c, wr);
									} else {
										pr.icon = owr.get();
									}

								} else {
									pr.icon = refRI.activityInfo.loadIcon(mManager);
								}
								pr.pkg = pkgName;
								pr.title = refRI.loadLabel(mManager);
								pr.setType(AppInfo.TYPE_TASKBTN);
								WeakReference<AppInfo> wr0 = new WeakReference<AppInfo>(pr);
								mTasksCache.put(c0, wr0);
							}else{
								pr = owr0.get();
							}
						}
						if (pr != null)
							mTasks.add(pr);
					}
				}
			}
		}
		long endTime = SystemClock.uptimeMillis();
		load_recent_tasks_time = endTime - startTime;
		System.out.println("get running tasks time: " + load_recent_tasks_time);
	}

	/**
	 * Matches tasks as getRunningTask does, but without caches or sticked handling, building a
	 * fresh entry each time. Icons are left as loaded; the float bar list scales any entry not
	 * marked filtered.
	 */
	private ArrayList<AppInfo> getRunningTaskForFloatBottombar() {
		List<RunningTaskInfo> run = mAManager.getRunningTasks(50);
		ArrayList<AppInfo> list = new ArrayList<AppInfo>();
		AppInfo pr;
		for (RunningTaskInfo ra : run) {
			if (ra.numRunning <= 0 || ra.baseActivity == null || ra.topActivity == null) {
				continue;
			}
			String pkgName = ra.baseActivity.getPackageName();
			if (pkgName.equals(getPackageName()))
				continue;
			Intent resolveIntent = mManager.getLaunchIntentForPackage(pkgName);
			if (resolveIntent != null) {
				List<ResolveInfo> lri = queryResolveInfo(pkgName);
				ResolveInfo refRI = null;
				if (lri != null && lri.size() > 0) {
					String cns[] = new String[] { ra.topActivity.flattenToString(), ra.baseActivity.flattenToString(),
							resolveIntent.getComponent().flattenToString() };
					for (int i = 0; i < cns.length; i++) {
						String cs = cns[i];
						if (i > 0 && cs.equals(cns[i - 1]))
							continue;
						for (Iterator<ResolveInfo> it = lri.iterator(); it.hasNext();) {
							ResolveInfo ri = it.next();
							if (ri == null || ri.activityInfo == null) {
								continue;
							}
							String flattenStr = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name).flattenToString();
							if (flattenStr.equals(cs)) {
								refRI = ri;
								break;
							}
						}
						if (refRI != null)
							break;
					}
					if (refRI != null) {
						pr = new AppInfo();
						Intent intent = queryIntent(refRI);
						pr.intent = intent;
						pr.icon = refRI.activityInfo.loadIcon(mManager);
						pr.pkg = pkgName;
						pr.title = refRI.loadLabel(mManager);
						list.add(pr);
					}
				}
			}
		}
		return list;
	}

	public void performSetupStickedItems() {
		// The task loader reads the sticked list under this lock.
		synchronized (flagLoadingTask) {
			setupStickedItems();
		}
	}

	/**
	 * Rebuilds mSticked from sticked_items and rewrites the string in component form. The default
	 * string, or any string without '/', is read as package names, each expanded by genAppInfo.
	 * Otherwise each component is matched by class name to its package's launcher activity; if the
	 * package has no launcher activities, a placeholder with the generic icon and an empty title
	 * is kept. A class that no longer matches is dropped.
	 */
	private void setupStickedItems() {
		if (mSticked == null)
			mSticked = new ArrayList<AppInfo>();
		mSticked.clear();
		if (sticked_items == null || sticked_items.equals("")) {
			return;
		}
		ComponentName compName = null;
		AppInfo pr = null;
		String splited[] = sticked_items.split("\\|");
		if (sticked_items.equals(Settings.DEFAULT_STICKED_ITEMS)
				|| sticked_items.indexOf('/') < 0) {
			ArrayList<AppInfo> list = null;
			for (String pkgName : splited) {
				list = genAppInfo(pkgName, AppInfo.TYPE_STICKEDITEM);
				if (list != null)
					mSticked.addAll(list);
			}
		} else {
			for (String compFlattened : splited) {
				compName = ComponentName.unflattenFromString(compFlattened);
				if (compName == null) {
					continue;
				}
				String pkgName = compName.getPackageName();
				String className = compName.getClassName();
				if (pkgName.equals("") || className.equals("")) {
					continue;
				}
				List<ResolveInfo> lri = queryResolveInfo(pkgName);
				if (lri != null && lri.size() > 0) {
					for (final Iterator<ResolveInfo> it = lri.iterator(); it.hasNext();) {
						ResolveInfo ri = it.next();
						if (className.equals(ri.activityInfo.name)) {
							pr = new AppInfo();
							Intent intent = queryIntent(ri);
							pr.intent = intent;
							pr.icon = ri.activityInfo.loadIcon(mManager);
							pr.title = ri.loadLabel(mManager);
							pr.filtered = false;
							pr.pkg = pkgName;
							pr.setType(AppInfo.TYPE_STICKEDITEM);
							pr.aInfo = ri.activityInfo.applicationInfo;
							mSticked.add(pr);
							break;
						}
					}
				} else {
					pr = new AppInfo();
					Intent intent = new Intent();
					intent.setComponent(compName);
					pr.intent = intent;
					pr.icon = getResources().getDrawable(R.drawable.ic_launcher_application);
					pr.title = "";
					pr.filtered = false;
					pr.pkg = pkgName;
					pr.setType(AppInfo.TYPE_STICKEDITEM);
					mSticked.add(pr);
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		for (AppInfo app : mSticked) {
			// Rewriting turns the legacy form into components: for example, a package p with one
			// launcher activity p.A becomes "p/p.A".
			sb.append(app.intent.getComponent().flattenToString() + "|");
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		sticked_items = sb.toString();
	}

	/**
	 * Clamps the index into the list: with three tags, an index of 5 becomes 2. With no tags the
	 * clamp yields 0, and mFav and fav_items are left untouched.
	 */
	public void performSetupFavItems() {
		curFavTagIndex = Math.max(0, Math.min(curFavTagIndex, favInfoList.size() - 1));
		if (favInfoList.size() > 0) {
			FavInfo info = favInfoList.get(curFavTagIndex);
			fav_items = favDataMap.get(info.id);
			fav_tag_name = info.name;
			setupFavItems();
		}
	}

	/**
	 * Works like setupStickedItems, but for the current tag's items. Icons are taken from the weak
	 * icon cache when present, and fav_items is rewritten in component form.
	 */
	private void setupFavItems() {
		if (mFav == null)
			mFav = new ArrayList<AppInfo>();
		mFav.clear();
		if (fav_items == null || fav_items.equals("")) {
			return;
		}
		ComponentName compName = null;
		AppInfo pr = null;

		String splited[] = fav_items.split("\\|");
		if (fav_items.equals(Settings.DEFAULT_STICKED_ITEMS)
				|| fav_items.indexOf('/') < 0) {
			ArrayList<AppInfo> list = null;
			for (String pkgName : splited) {
				list = genAppInfo(pkgName, AppInfo.TYPE_FAVITEM);
				if (list != null) {
					mFav.addAll(list);
				}
			}
		} else {
			for (String compFlattened : splited) {
				compName = ComponentName.unflattenFromString(compFlattened);
				if (compName != null) {
					String pkgName = compName.getPackageName();
					String className = compName.getClassName();
					if (pkgName.equals("") || className.equals("")) {
						continue;
					}
					List<ResolveInfo> lri = queryResolveInfo(pkgName);
					if (lri != null && lri.size() > 0) {
						for (final Iterator<ResolveInfo> it = lri.iterator(); it.hasNext();) {
							ResolveInfo ri = it.next();
							if (className.equals(ri.activityInfo.name)) {
								pr = new AppInfo();
								Intent intent = queryIntent(ri);
								pr.intent = intent;
								if (pr.intent != null && pr.intent.getComponent() != null) {
									String c = pr.intent.getComponent().flattenToString();
									WeakReference<Drawable> owr = mAppIconsMap.get(c);
									if (owr == null || owr.get() == null) {
										pr.icon = ri.activityInfo.loadIcon(mManager);
										WeakReference<Drawable> wr = new WeakReference<Drawable>(pr.icon);
										mAppIconsMap.put(c, wr);
									} else {
										pr.icon = owr.get();
									}

								} else {
									pr.icon = ri.activityInfo.loadIcon(mManager);
								}

								pr.title = ri.loadLabel(mManager);
								pr.filtered = false;
								pr.pkg = pkgName;
								pr.setType(AppInfo.TYPE_FAVITEM);
								pr.aInfo = ri.activityInfo.applicationInfo;
								mFav.add(pr);
								break;
							}
						}
					} else {
						pr = new AppInfo();
						Intent intent = new Intent();
						intent.setComponent(compName);
						pr.intent = intent;
						pr.icon = getResources().getDrawable(R.drawable.ic_launcher_application);
						pr.title = "";
						pr.filtered = false;
						pr.pkg = pkgName;
						pr.setType(AppInfo.TYPE_FAVITEM);
						mFav.add(pr);
					}
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		for (AppInfo app : mFav) {
			sb.append(app.intent.getComponent().flattenToString() + "|");
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		fav_items = sb.toString();
	}

	/**
	 * Turns a "|"-joined package list into a "|"-joined component list through genAppInfo. A null
	 * list gives null, and "" gives "".
	 */
	private String initFavItems(String items) {
		if (items == null)
			return null;
		if (items.equals(""))
			return "";
		ArrayList<AppInfo> list = new ArrayList<AppInfo>();
		ArrayList<AppInfo> apList = null;
		String splited[] = items.split("\\|");
		for (String pkgName : splited) {
			apList = genAppInfo(pkgName, AppInfo.TYPE_FAVITEM);
			if (apList != null)
				list.addAll(apList);
		}
		StringBuilder sb = new StringBuilder();
		for (AppInfo app : list) {
			sb.append(app.intent.getComponent().flattenToString() + "|");
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);

		return sb.toString();
	}

	/**
	 * Builds one scaled entry per launcher activity of the package. The loop stops at once if the
	 * package has no launch intent, or at the first activity labelled with this app's own name;
	 * activities before that point are kept. A null or empty name returns null, while an unknown
	 * package returns an empty list.
	 */
	public ArrayList<AppInfo> genAppInfo(String pkgName, int type) {
		if (pkgName == null || pkgName.equals(""))
			return null;
		ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
		List<ResolveInfo> lri = queryResolveInfo(pkgName);
		if (lri != null && lri.size() > 0) {
			for (final Iterator<ResolveInfo> it = lri.iterator(); it.hasNext();) {
				ResolveInfo ri = it.next();
				if (ri == null)
					continue;
				Intent resolveIntent = mManager.getLaunchIntentForPackage(pkgName);

				if (resolveIntent != null) {
					CharSequence pNameCS = ri.loadLabel(mManager);

					if (!pNameCS.equals(getString(R.string.app_name))) {
						AppInfo pr = new AppInfo();
						Intent intent = queryIntent(ri);
						pr.intent = intent;
						pr.icon = ri.activityInfo.loadIcon(mManager);
						pr.filtered = false;
						if (!pr.filtered) {
							pr.icon = PicUtil.zoomDrawable(pr.icon, iconsize, iconsize);
							pr.filtered = true;
						}
						pr.pkg = pkgName;
						pr.title = pNameCS;
						pr.setType(type);
						appList.add(pr);
						continue;
					}
				}
				break;

			}
		}
		return appList;
	}

	public void loadRecent() {
		if (recentLoaded) {
			recentLoaded = false;
			Thread t = new Thread(recentListThread);
			t.start();
		}
	}

	/**
	 * Used only as a Runnable, in the same way as taskListThread.
	 */
	Thread recentListThread = new Thread() {
		@Override
		public void run() {
			synchronized (flagLoadingRecent) {
				getRecent();
				broadcastRecentLoaded();
			}
		}

	};
	private HashMap<String, WeakReference<AppInfo>> mRecentCache = null;

	private void broadcastRecentLoaded() {
		recentLoaded = true;
		Intent bcIntent = new Intent();
		bcIntent.setAction(ACTION_RL);
		sendBroadcast(bcIntent);
	}

	/**
	 * Reads up to 50 recent tasks, including excluded ones and skipping unavailable ones. It keeps
	 * only resolvable MAIN intents that are not home launchers and not labelled with this app's
	 * name. Entries are reused through mRecentCache, and intents without a component are skipped.
	 * The loop stops once the list exceeds maxItemCount, so with 12 it holds 13 entries.
	 */
	private void getRecent() {
		List<RecentTaskInfo> run = mAManager.getRecentTasks(50,
				ActivityManager.RECENT_WITH_EXCLUDED | ActivityManager.RECENT_IGNORE_UNAVAILABLE);
		if (mRecent == null)
			mRecent = new ArrayList<AppInfo>();
		if (mRecentCache == null)
			mRecentCache = new HashMap<String, WeakReference<AppInfo>>();
		mRecent.clear();
		for (RecentTaskInfo ra : run) {
			Intent i = ra.baseIntent;
			ResolveInfo ri = mManager.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
			if (ri == null) {
				continue;
			}
			CharSequence title = ri.loadLabel(mManager);
			if (!Intent.ACTION_MAIN.equals(i.getAction())) {
				continue;
			}
			if (i.hasCategory(Intent.CATEGORY_HOME)) {
				continue;
			}
			if (title.equals(getString(R.string.app_name))) {
				continue;
			}
			AppInfo pr = null;
			if (i.getComponent() != null) {
				String c0 = i.getComponent().flattenToString();
				WeakReference<AppInfo> owr0 = mRecentCache.get(c0);
				if (owr0 == null || owr0.get() == null) {
					pr = new AppInfo();
					pr.intent = i;
					pr.title = title;
					pr.filtered = false;
					if (pr.intent != null && pr.intent.getComponent() != null) {
						String c = pr.intent.getComponent().flattenToString();
						WeakReference<Drawable> owr = mAppIconsMap.get(c);
						if (owr == null || owr.get() == null) {
							pr.icon = ri.activityInfo.loadIcon(mManager);
							WeakReference<Drawable> wr = new WeakReference<Drawable>(pr.icon);
							mAppIconsMap.put(c, wr);
						} else {
							pr.icon = owr.get();
						}

					} else {
						pr.icon = ri.activityInfo.loadIcon(mManager);
					}
					pr.pkg = pr.intent.getComponent().getPackageName();
					pr.setType(AppInfo.TYPE_RECENTITEM);
					pr.aInfo = ri.activityInfo.applicationInfo;
					WeakReference<AppInfo> wr0 = new WeakReference<AppInfo>(pr);
					mRecentCache.put(c0, wr0);
				}else{
					pr = owr0.get();
				}
			}
			if (pr != null)
				mRecent.add(pr);
			if (mRecent.size() > maxItemCount)
				break;
		}
	}

	/**
	 * Lists the MAIN/LAUNCHER activities of one package; returns null for a null or empty name.
	 */
	public List<ResolveInfo> queryResolveInfo(String pkgName) {
		List<ResolveInfo> list = null;
		if (pkgName != null && !pkgName.equals("")) {
			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			resolveIntent.setPackage(pkgName);
			list = mManager.queryIntentActivities(resolveIntent, 0);
		}
		return list;
	}

	/**
	 * Builds an explicit MAIN/LAUNCHER intent for the resolved activity; returns null for null
	 * input.
	 */
	public Intent queryIntent(ResolveInfo ri) {
		if (ri == null)
			return null;
		String pkgName = ri.activityInfo.packageName;
		String className = ri.activityInfo.name;
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName cn = new ComponentName(pkgName, className);
		intent.setComponent(cn);
		return intent;
	}

	/**
	 * Builds an intent with only a component set and no action; returns null when the string does
	 * not parse as "package/class".
	 */
	public Intent queryIntent(String s) {
		ComponentName cn = ComponentName.unflattenFromString(s);
		if (cn == null)
			return null;
		Intent intent = new Intent();
		intent.setComponent(cn);
		return intent;
	}

	/**
	 * Resolves with flags 0 rather than MATCH_DEFAULT_ONLY and returns null when nothing matches;
	 * the icon goes through the weak icon cache.
	 */
	public AppInfo queryAppInfo(Intent intent) {
		ResolveInfo resolveInfo = mManager.resolveActivity(intent, 0);
		if (resolveInfo == null) {
			return null;
		}
		AppInfo info = new AppInfo();
		final ActivityInfo activityInfo = resolveInfo.activityInfo;
		info.pkg = activityInfo.packageName;
		info.title = activityInfo.loadLabel(mManager);
		info.intent = intent;
		if (info.intent != null && info.intent.getComponent() != null) {
			String c = info.intent.getComponent().flattenToString();
			WeakReference<Drawable> owr = mAppIconsMap.get(c);
			if (owr == null || owr.get() == null) {
				info.icon = activityInfo.loadIcon(mManager);
				WeakReference<Drawable> wr = new WeakReference<Drawable>(info.icon);
				mAppIconsMap.put(c, wr);
			} else {
				info.icon = owr.get();
			}
		} else {
			info.icon = activityInfo.loadIcon(mManager);
		}
		info.filtered = false;
		return info;
	}

	/**
	 * Changes the given intent by adding NEW_TASK, which starting an activity from the Application
	 * context needs. The activity is started through this Application; the context argument is
	 * used only for the null check and the error toasts.
	 */
	public void startActivitySafely(Context mContext, Intent intent) {
		if (mContext == null || intent == null)
			return;
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mContext, R.string.activity_not_found, Toast.LENGTH_LONG).show();
		} catch (SecurityException e) {
			Toast.makeText(mContext, R.string.no_permission, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * API 7 and older use restartPackage; newer levels use killBackgroundProcesses.
	 */
	public void killTask(String pkg) {
		if (apiLevel <= Build.VERSION_CODES.ECLAIR_MR1) {
			mAManager.restartPackage(pkg);
		} else {
			mAManager.killBackgroundProcesses(pkg);
		}
	}

	/**
	 * From API 9 on, it opens the system app-details screen with a package URI. Older levels open
	 * the settings class directly, passing the package under "pkg" on API 8 and under the long
	 * extra key otherwise. An empty or missing package does nothing.
	 */
	public void viewAppDetail(Context mContext, AppInfo app) {
		if (mContext == null || app == null || app.pkg == null || app.pkg.equals(""))
			return;
		Intent intent = new Intent();
		if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			Uri uri = Uri.fromParts("package", app.pkg, null);
			intent.setData(uri);
		} else {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra((apiLevel == Build.VERSION_CODES.FROYO ? "pkg" : "com.android.settings.ApplicationPkgName"), app.pkg);
		}
		startActivitySafely(mContext, intent);
	}

	/**
	 * A system app (FLAG_SYSTEM is the value 1) needs confirmation and root. The shell remounts
	 * /system read-write, deletes the odex and the apk, and remounts it. Success is judged by both
	 * files being gone. Other apps go to the standard uninstall screen.
	 */
	public void uninstApp(final Context mContext, final String pkg) {
		try {
			final ApplicationInfo aInfo = mManager.getApplicationInfo(pkg, 0);
			if ((aInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
				final Context c = mContext;
				Dialog dialog = new AlertDialog.Builder(mContext).setTitle(R.string.uninstsysapptitle).setMessage(R.string.uninstsysappcontent)
						.setPositiveButton(getString(R.string.okiconfirm), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								if (cmd == null)
									cmd = new ShellCommand();
								if (cmd.canSU()) {
									String str1 = aInfo.sourceDir;
									// Every "apk" in the path becomes "odex", so
									// /system/app/Foo.apk maps to /system/app/Foo.odex.
									String str2 = str1.replace("apk", "odex");
									File f1 = new File(str1);
									File f2 = new File(str2);
									if (cmd.hasBusybox(false)) {
										cmd.su.runWaitFor("busybox mount -o remount,rw /system");
									} else {
										cmd.su.runWaitFor("mount -o remount,rw /system");
									}

									if (f2.exists()) {
										if (cmd.hasBusybox(false)) {
											cmd.su.runWaitFor("busybox rm " + str2);
										} else {
											cmd.su.runWaitFor("rm " + str2);
										}
									}
									if (cmd.hasBusybox(false)) {
										cmd.su.runWaitFor("busybox rm " + str1);
									} else {
										cmd.su.runWaitFor("rm " + str1);
									}
									if (cmd.hasBusybox(false)) {
										cmd.su.runWaitFor("busybox mount -o remount,r /system");
									} else {
										cmd.su.runWaitFor("mount -o remount,r /system");
									}
									if (!f1.exists() && !f2.exists()) {
										Toast.makeText(c, R.string.uninstsysapp_success, Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(c, R.string.uninstsysapp_failed, Toast.LENGTH_SHORT).show();
									}

								} else {
									Toast.makeText(c, R.string.failedofnoroot, Toast.LENGTH_SHORT).show();
								}
							}
						}).setNegativeButton(getString(R.string.noicancel), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								Toast.makeText(c, R.string.oprcanceled, Toast.LENGTH_SHORT).show();
							}
						}).create();
				dialog.show();
			} else {
				proceedUninstApp(mContext, pkg);
			}
		} catch (NameNotFoundException e1) {
			Toast.makeText(mContext, getString(R.string.name_not_found), Toast.LENGTH_SHORT).show();
		}
	}

	public void proceedUninstApp(Context mContext, String pkg) {
		Uri uri = Uri.fromParts("package", pkg, null);
		Intent intent = new Intent(Intent.ACTION_DELETE, uri);
		startActivitySafely(mContext, intent);
	}

	/**
	 * Asks for confirmation before ending the whole process.
	 */
	public void showKillSelfDialog(Context context) {
		Dialog dialog = new AlertDialog.Builder(context).setTitle(R.string.hint_title).setMessage(R.string.killselfhintcontent)
				.setPositiveButton(R.string.ok3_title, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						killSelf();
					}
				}).setNegativeButton(R.string.cancel3_title, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}

	/**
	 * Kills this app's own process at once, bypassing the normal lifecycle.
	 */
	public static void killSelf() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void initDefaultSkin() {
		// The folder icon is scaled to iconsize; the window background is used as loaded.
		folderIcon = PicUtil.zoomDrawable(getResources().getDrawable(R.drawable.ic_launcher_folder), iconsize, iconsize);
		windowBG = getResources().getDrawable(R.drawable.submenu);
	}

	/**
	 * Recycled task row views, reused by position; the list only grows, to the largest number of
	 * rows needed so far.
	 */
	private ArrayList<View> taskItemViewList = null;

	/**
	 * Attaches the overlay window once: isShown stays false until it is attached. The panel width
	 * is set to the shorter screen side first.
	 */
	public void showFloatTouchArea() {
		synchronized (flagFloatArea) {
			if (!floatBottombar.isShown()) {
				int width = Math.min(scrwidth, scrheight);
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fBottombarLayout.getLayoutParams();
				params.width = width;
				fBottombarLayout.setLayoutParams(params);
				wManager.addView(floatBottombar, wmParamsForFloatBottombar);
			}
		}
	}

	/**
	 * Acts only while the overlay is attached. It refreshes the target app and the task rows,
	 * vibrates, then shows the panel.
	 */
	public void showFloatBottombar() {
		synchronized (flagFloatbar) {
			if (floatBottombar.isShown()) {
				setFloatTarget(getTopTaskAppInfo());
				makeFloatBottombarTasksList();
				vibrateIfNeeded(VIB_NORMAL);
				fBottombarLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Returns null when the theme has no pressed drawable, and setBackgroundDrawable(null) then
	 * clears the row background.
	 */
	private StateListDrawable makeSkinForTaskTextItem() {
		StateListDrawable listTextBG = null;
		Drawable icon_default = tHelper.getSkinDrawable(ThemeHelper.INDEX_ICON_DEFAULT);
		Drawable icon_pressed = tHelper.getSkinDrawable(ThemeHelper.INDEX_ICON_PRESSED);
		if (icon_pressed != null) {
			listTextBG = PicUtil.generateStatesDrawable(icon_default, icon_pressed, icon_pressed, icon_pressed);
		}
		return listTextBG;
	}

	/**
	 * Rebuilds the task rows from a fresh scan. Rows are removed from fTaskList before re-adding,
	 * so recycled views have no parent when added back. With 3 tasks and 2 cached views, views 0
	 * and 1 are reused and a third is inflated. An empty scan shows one row with the empty-task
	 * text and no click action.
	 */
	private void makeFloatBottombarTasksList() {
		if (taskItemViewList == null)
			taskItemViewList = new ArrayList<View>();
		View item = null;
		TextView text = null;
		int count = 0, tliPadding = (int) getResources().getDimension(R.dimen.tasklistitem_padding);
		currentTaskList = getRunningTaskForFloatBottombar();
		fTaskList.removeAllViews();
		AppInfo appInfo = null;
		if (currentTaskList != null && currentTaskList.size() > 0) {
			for (Iterator<AppInfo> iterator = currentTaskList.iterator(); iterator.hasNext();) {
				appInfo = iterator.next();
				if (count >= taskItemViewList.size()) {
					item = inflater.inflate(R.layout.tasklistitem, null);
					taskItemViewList.add(item);
					count++;
				} else {
					item = taskItemViewList.get(count++);
				}
				text = (TextView) item.findViewById(R.id.listtitletext);
				if (enable_theme && tHelper != null) {
					text.setBackgroundDrawable(makeSkinForTaskTextItem());
					text.setPadding(tliPadding, tliPadding, tliPadding, tliPadding);
				}
				text.setText(appInfo.title);
				if (appInfo.icon != null) {
					if (!appInfo.filtered) {
						appInfo.icon = PicUtil.zoomDrawable(appInfo.icon, iconsize, iconsize);
						appInfo.filtered = true;
					}
					text.setCompoundDrawablesWithIntrinsicBounds(appInfo.icon, null, null, null);
				}
				final AppInfo specificAppInfo = appInfo;
				text.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Each row captures its own entry, so a tap launches that task and then
						// hides the panel.
						startActivitySafely(mContext, specificAppInfo.intent);
						floatBottombar.removeCallbacks(hideFloatBottombarRunnable);
						floatBottombar.post(hideFloatBottombarRunnable);
					}

				});
				fTaskList.addView(item);
			}
		} else {
			if (count >= taskItemViewList.size()) {
				item = inflater.inflate(R.layout.tasklistitem, null);
				taskItemViewList.add(item);
				count++;
			} else {
				item = taskItemViewList.get(count++);
			}
			text = (TextView) item.findViewById(R.id.listtitletext);
			if (enable_theme && tHelper != null) {
				text.setBackgroundDrawable(makeSkinForTaskTextItem());
				text.setPadding(tliPadding, tliPadding, tliPadding, tliPadding);
			}
			text.setText(R.string.taskempty_title);
			text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			text.setOnClickListener(null);
			fTaskList.addView(item);
		}
	}

	/**
	 * Shows the app for the icon button and scales its icon only once, using the filtered flag. A
	 * null app clears the icon and shows the unspecified-task label.
	 */
	private void setFloatTarget(AppInfo app) {
		final String taskUnspecified = getString(R.string.taskunspecified);
		fAppInfo = app;
		if (app != null) {
			if (!app.filtered) {
				app.icon = PicUtil.zoomDrawable(app.icon, iconsize, iconsize);
				app.filtered = true;
			}
			fAppIcon.setImageDrawable(app.icon);
			fAppTitle.setText(app.title);
		} else {
			fAppIcon.setImageDrawable(null);
			fAppTitle.setText(taskUnspecified);
		}
	}

	/**
	 * Compares the package of the top task's base activity with pkgName.
	 */
	public boolean isTopActivity(String pkgName) {
		List<RunningTaskInfo> runningTaskInfos = mAManager.getRunningTasks(1);
		String topPkgName = null;
		if (runningTaskInfos != null) {
			topPkgName = (runningTaskInfos.get(0).baseActivity).getPackageName();
		}
		return (topPkgName == null) ? false : topPkgName.equals(pkgName);
	}

	/**
	 * Considers only the top task. It returns null when that task is this app's own, has no launch
	 * intent or matches no launcher activity.
	 */
	public AppInfo getTopTaskAppInfo() {
		List<RunningTaskInfo> runningTaskInfos = mAManager.getRunningTasks(1);
		for (RunningTaskInfo ra : runningTaskInfos) {
			if (ra.numRunning <= 0 || ra.baseActivity == null || ra.topActivity == null) {
				continue;
			}
			String pkgName = ra.baseActivity.getPackageName();
			if (pkgName.equals(getPackageName()))
				continue;
			Intent resolveIntent = mManager.getLaunchIntentForPackage(pkgName);
			if (resolveIntent != null) {
				List<ResolveInfo> lri = queryResolveInfo(pkgName);
				ResolveInfo refRI = null;
				if (lri != null && lri.size() > 0) {
					String cns[] = new String[] { ra.topActivity.flattenToString(), ra.baseActivity.flattenToString(),
							resolveIntent.getComponent().flattenToString() };
					for (int i = 0; i < cns.length; i++) {
						String cs = cns[i];
						if (i > 0 && cs.equals(cns[i - 1]))
							continue;
						for (Iterator<ResolveInfo> it = lri.iterator(); it.hasNext();) {
							ResolveInfo ri = it.next();
							if (ri == null || ri.activityInfo == null) {
								continue;
							}
							ComponentName cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
							String flattenStr = cn.flattenToString();
							if (flattenStr.equals(cs)) {
								refRI = ri;
								break;
							}
						}
						if (refRI != null)
							break;
					}
					if (refRI != null) {
						AppInfo topTaskAppInfo = new AppInfo();
						Intent intent = queryIntent(refRI);
						topTaskAppInfo.intent = intent;
						topTaskAppInfo.icon = refRI.activityInfo.loadIcon(mManager);
						topTaskAppInfo.pkg = pkgName;
						topTaskAppInfo.title = refRI.loadLabel(mManager);
						return topTaskAppInfo;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Calls the hidden StatusBarManager.expand through reflection; any failure is only logged.
	 */
	public void expandStatusBar() {
		try {
			Object service = getSystemService("statusbar");
			Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
			Method expand = statusbarManager.getMethod("expand");
			expand.invoke(service);
		} catch (Exception e) {
			System.out.println("error in expanding statusbar");
		}
	}

	public void showDevelopingMessage(Context context) {
		Dialog dialog = new AlertDialog.Builder(context).setTitle(R.string.dev_title).setMessage(R.string.dev_content)
				.setPositiveButton(R.string.okandok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}

	public void showUpdateLogDialog(Context context) {
		Dialog updateLogDialog = new AlertDialog.Builder(context).setTitle(R.string.updatelog_title).setMessage(R.string.updatelog_content)
				.setPositiveButton(R.string.ok2_title, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		updateLogDialog.show();
	}

	public void showThanksListDialog(Context context) {
		Dialog dialog = new AlertDialog.Builder(context).setTitle(getString(R.string.p_thankstitle))
				.setView(inflater.inflate(R.layout.thankslistview, null)).setPositiveButton("检阅完毕～", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();

	}

	/**
	 * Callback that getSettings fires after every preference field has been reloaded.
	 */
	public interface LoadPreferencesListener {
		void onPreferencesLoaded();
	}
}
