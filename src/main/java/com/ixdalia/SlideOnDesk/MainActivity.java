/*
 * Runs the launcher's home screen. It has a paged desktop (dFlipper) of shortcuts, folders and app
 * widgets stored in the "desktop" SQLite table, an app drawer (appGrid) split into recent, all and
 * favourite sections, a folder viewer (folderFlipper), a task sidebar, search, page previews and a
 * theme picker. Most lists and settings live on the application object Main, and Main's broadcasts
 * make this activity rebuild the drawer, the task bar and the desktop shortcuts. Each panel is
 * opened or closed by a performToggleX call, which posts a message that DeskComponentHandler turns
 * into toggleX on the main thread. Long-pressing an item makes it the target of the operation bar,
 * whose menus delete, send, cut or copy it; a later paste from a page's context menu uses that
 * stored target and oprState. onCreate must call getConstance before findViewGroup and the skin
 * loaders, and the three flippers are set up in posted runnables after their views are laid out.
 */
package com.ixdalia.SlideOnDesk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent.ShortcutIconResource;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Desktop screen activity. It also holds a one-item clipboard: targetAppInfo and targetView with
 * oprState, where 0 means nothing pending, 1 means cut (the original is removed when pasted) and 2
 * means copy.
 *
 * Main Launcher Activity
 *
 * Launcher screen holding the desk pages, app grid, folders, sidebar, search and theme picker. It
 * reacts to preference reloads from Main.
 *
 * Launcher screen that hosts the desk pages, folders and widgets, and drives the long-press
 * operation bar; implements Main.LoadPreferencesListener.
 *
 * Every panel has an isXShown, toggleX and performToggleX trio. A panel counts as shown only while
 * it is visible and no animation is running. A toggle made while an animation is in flight is
 * ignored.
 */
public class MainActivity extends Activity implements Main.LoadPreferencesListener {
	/**
	 * These flag strings hold the same text as the string literals that the toggle and load
	 * methods use as lock objects (for example "PF" in togglePreviewFrame and "INITDESKTOP" in
	 * loadDesktopData). Java interns string literals, so every block written with the same literal
	 * shares one lock object.
	 */
	static final String flagPFrame = "PF";
	static final String flagSFrame = "SF";

	static final String flagTabPage = "TP";
	static final String flagDFlipper = "DF";
	static final String flagSScroll = "SS";
	static final String flagOprBarLoc = "OPRBAR_LOC";
	static final String flagMenuLayout = "ML";
	static final String flagNCLayout = "NCL";
	static final String flagQuickToolsLayout = "QT";
	static final String flagOprBar = "OB";
	static final String flagFolderFrame = "FF";
	private static final String flagInitDesktop = "INITDESKTOP";
	static final String flagUpdateList = "UPDATELIST";
	private static final String flagInitFolders = "INITFOLDERS";
	static final String flagSetMainBtnAnim = "SMBA";
	/**
	 * Fraction of a task button's width (landscape) or height (portrait) that a swipe must cover
	 * before TaskBtnListener kills the task. For a 80 px button the threshold is 28 px.
	 */
	static final float confirmKillTaskRatio = 0.35f;

	/**
	 * Page kinds passed to createNewAppPage. They choose the cell layout and the page listeners:
	 * drawer pages only consume long presses, while folder pages also get the paste context menu.
	 */
	private static final int FLIPPER_TYPE_APPGRID = 1;
	private static final int FLIPPER_TYPE_FOLDERFLIPPER = 2;
	/**
	 * Start value of editingPageIndex and folderJustOpenedIndex; the folder title click only acts
	 * when folderJustOpenedIndex is 0 or more.
	 */
	static final int INVALID_PAGE_INDEX = -1;

	/**
	 * Upper bound, in milliseconds, of the snap-back animation of a task button released before
	 * the kill threshold.
	 */
	static final int maxDuration = 500;

	/**
	 * Destinations of the bulk "send to" popup. The radio buttons store one in sendToDest, and
	 * startSendTo switches on it.
	 */
	static final int DEST_DESK = 0;
	static final int DEST_FAV = 1;
	static final int DEST_TASKBAR = 2;
	/**
	 * setWallpaperDimension asks for a wallpaper this many screens wide. A 480x800 portrait
	 * display asks for 960x800.
	 */
	static final int WALLPAPER_SCREENS_SPAN = 2;
	/**
	 * Parking value for the screen column while movePage shifts pages. It must differ from every
	 * real page index (0 or more) and from the -1 used by folder contents; movePage's final update
	 * uses the literal -100 for it.
	 */
	static final int TEMP_INDEX = -100;
	/**
	 * Number of layouts that toggleLayoutInsideTabPage switches between inside the tab page: the
	 * app list and the theme picker.
	 */
	static final int MAX_LAYOUT_INSIDE_TAB = 2;

	/**
	 * Drawer filter modes chosen from the top menu. updateAppList keeps, in the non-ALL modes,
	 * only apps whose ApplicationInfo has or lacks FLAG_SYSTEM.
	 */
	static final int APPSFILTER_ALL = 0;
	static final int APPSFILTER_USER = 1;
	static final int APPSFILTER_SYS = 2;

	/**
	 * Indexes into the layouts array of toggleLayoutInsideTabPage.
	 */
	static final int INSIDE_TAB_APPLIST = 0;
	static final int INSIDE_TAB_THEME = 1;

	static final int OPR_NONE = 0;
	static final int OPR_CUT = 1;
	static final int OPR_COPY = 2;

	private static final int INVALID_SCREEN = -1;
	/**
	 * Delay in milliseconds before toggleTabLayout, on closing, reshows the desk flipper and
	 * reopens a folder that was open before.
	 */
	private static final int showFlipperDelayTime = 150;

	private TextView clearallBtn;
	private TextView ctBtn;

	private TextView helpBtn;

	private TextView setHome;

	private TextView ssBtn;

	private TextView widgetBtn;
	private TextView folderBtn;
	private TextView addPage;
	private TextView delPage;

	private TextView moveLeft;
	private TextView moveRight;

	private TextView addBtn;

	private TextView dsBtn;

	private Button searchBtn;
	private EditText searchEdit;

	private TextView shortcutBtn;
	private TextView topBarMenu;
	private TextView topBarTagMenu;
	private TextView targetTextView;
	private ImageView targetAppSrc;
	private ImageButton targetIconView;
	private LayoutInflater inflater;
	private RelativeLayout bottomBar;
	private Gallery themeGallery;
	private ImageSwitcher themeSwitcher;
	private RelativeLayout themeLayout;
	private RelativeLayout appListLayout;
	private LinearLayout searchFrame;
	private LinearLayout itemGrid;
	private LinearLayout newCompLayout;
	private LinearLayout pgLayout;

	private TextView closeNewCompBtn;
	private TextView cwpBtn;
	private TextView applyThemeBtn;
	private FrameLayout dragOutArea;
	private CheckBox applyThemeWallpaperCheck;
	private LinearLayout menuLayout;
	private LinearLayout quickToolsLayout;

	private TextView quickSearch;
	private TextView quickMenu;
	private TextView quickPreview;
	private TextView quickMainBtn;
	private TextView themeTitle;
	private Intent helpIntent;
	private Intent settIntent;

	/**
	 * Sidebar and tab heights read from dimensions in getConstance and copied to Main. makePreview
	 * and resetOprLocation subtract sidebarHeight from the screen size.
	 */
	int sidebarHeight;
	private FrameLayout tabLayout;
	private ImageView tabSlider;
	int tabHeight;
	private LinearLayout previewFrame;
	private LinearLayout previewLayout;
	private SidebarHScroll previewScroll;
	private FrameLayout folderFrame;
	private FrameLayout pageControlFrame;
	public DeskFlipper dFlipper;
	private DeskFlipper appGrid;

	private SidebarHScroll sScroll_port;
	private SidebarVScroll sScroll_land;
	private LinearLayout sGrid;

	/**
	 * Border line drawables from the skin. loadOtherSkins nulls and refetches them so that each
	 * ImageView gets its own instance, and the top menu also reloads borderLine4Port for its own
	 * border.
	 */
	private Drawable borderLine4Port = null;

	private Drawable borderLine4Land = null;
	private FrameLayout frameAppList;

	private FrameLayout frameMyFav;
	private FrameLayout frameRecent;
	/**
	 * Views of desktop shortcuts, without folders. createAndAddShortcutItem* append to this list,
	 * a non-cut delete removes from it, and refreshDesktopShortcut walks it to update titles and
	 * icons.
	 */
	private ArrayList<View> shortcutItemsList;
	/**
	 * Host views of desktop widgets, filled on load and creation. delItem removes a widget's view
	 * from this list whether or not the delete is a cut.
	 */
	private ArrayList<View> appWidgetsList;

	private DeskFlipper folderFlipper;
	private TextView folderTitleText;
	private RelativeLayout folderLayout;
	/**
	 * One FolderInfo per desktop folder. Its order sets the order of folder pages and labels;
	 * showFolder sorts it each time the folder frame opens, so its indexes change and must not be
	 * kept across openings.
	 */
	public ArrayList<FolderInfo> folderInfoList;
	/**
	 * Maps a folder's container id to its icon view on the desktop. renameFolder reads the label
	 * view from here.
	 */
	private HashMap<Long, View> folderMap;
	/**
	 * Maps a folder's container id to the items inside it. loadFoldersData fills it from rows with
	 * screen below 0, and updateFolderList turns it into folder pages.
	 */
	public HashMap<Long, ArrayList<AppInfo>> folderDataMap;
	private LinearLayout folderSwitchLayout;
	private TextView editFolderTitle;
	private TextView closeFolderTitle;
	/**
	 * Label texts shown above the folder pages, built by makeLabels in the same order as
	 * folderInfoList.
	 */
	private ArrayList<CharSequence> folderLabelList;
	private HorizontalScrollView folderLabelScroll;

	/**
	 * Maps each folder's container id to the index of its first page in folderFlipper.
	 * updateFolderList rebuilds it, and folderPageToFolderInfoIndex and setCurrentLabelIndex
	 * depend on every folder having an entry.
	 */
	private HashMap<Long, Integer> folderPageStartIndex;

	private TextView oprTextViewFirst;
	private TextView oprTextViewMore;

	private LinearLayout oprBar;

	/**
	 * The clipboard described in the class comment. setTargetAndShow sets targetAppInfo and
	 * targetView on a long press, and the paste handlers read them while oprState is not OPR_NONE.
	 */
	AppInfo targetAppInfo = null;

	View targetView = null;
	/**
	 * Touch position on the current desk page, recorded on ACTION_DOWN and turned into cellX and
	 * cellY by deskPageOnLongClickListener. Create and paste use that cell when hasSpecifiedParams
	 * is set and the cell is free.
	 */
	DeskPage.LayoutParams specifiedParams = null;
	/**
	 * Cleared by the add button, the bulk send and broadcast shortcut creation so that those items
	 * go to the first free slot instead of the last pressed cell.
	 */
	boolean hasSpecifiedParams = false;

	/**
	 * Set by setTargetAndShow and cleared by delItem and the operation menu handlers. The paste
	 * menus only append the target's title while it is set.
	 */
	boolean hasTarget = false;
	/**
	 * True while the folder frame is open; toggleFolderFrame sets and clears it.
	 */
	boolean targetInFolder = false;

	int oprState = OPR_NONE;

	private FrameLayout topBarLayout;

	/**
	 * Display size in pixels taken once in getConstance. Layout maths for previews, the operation
	 * bar and tab sizes use it.
	 */
	int scrwidth;

	int scrheight;
	int DPI;
	boolean statusBarOnTop = true;

	/**
	 * Touch slop from ViewConfiguration. A main button drag or a task button swipe counts only
	 * after moving this far.
	 */
	int mTouchSlop;

	int mMaximumVelocity;

	/**
	 * Desktop and drawer cell size in pixels, read from dimensions in initDeskFlipper. rectToCell
	 * also uses the smaller of the two to turn widget sizes into spans.
	 */
	int cellWidth = 0;
	int cellHeight = 0;
	int widthGap = 0;
	int heightGap = 0;

	int longPadding = 0;
	int shortPadding = 0;

	/**
	 * Desktop grid size. initDeskFlipper sets both to main.numColumns; in portrait shortCells
	 * counts columns and longCells rows, and in landscape the roles swap.
	 */
	int shortCells = 4;
	int longCells = 4;

	/**
	 * Drawer grid size, computed from appGrid's measured size in initAppFlipper. Their product is
	 * the number of items per drawer or folder page.
	 */
	int appShortCells = 4;
	int appLongCells = 4;

	private LauncherAppWidgetHost mAppWidgetHost = null;
	private AppWidgetManager appWidgetManager = null;

	/**
	 * searchApps fills searchResultMain with title matches and searchResultSecond with pinyin
	 * matches, then joins them into searchResult in that order.
	 */
	private ArrayList<AppInfo> searchResult = null;

	private ArrayList<AppInfo> searchResultMain = null;

	private ArrayList<AppInfo> searchResultSecond = null;

	/**
	 * Preview sizes start at 1 so that a bitmap made from them before makePreview runs still has a
	 * valid size.
	 */
	private int previewWidth = 1;
	private int previewHeight = 1;

	private int previewImageWidth = 1;
	private int previewImageHeight = 1;
	private ArrayList<FrameLayout> previewImageLayouts = null;

	/**
	 * Page chosen in the preview strip for moving, deleting, inserting next to or making home. A
	 * long press on a preview sets it, and the page edit methods update it.
	 */
	private int editingPageIndex = INVALID_PAGE_INDEX;

	int statusBarHeight;

	/**
	 * Screen width divided by 480, and screen height divided by width; both are copied to Main. A
	 * 720 px wide screen gives an iratio of 1.5.
	 */
	float iratio;
	private boolean hasResizedTabSlider = false;
	/**
	 * Tab of the drawer: 0 recent, 1 all apps, 2 favourites. refreshTabState derives it from the
	 * drawer's current page.
	 */
	private int curTabIndex = 0;
	private int defaultTabIndex = 0;

	boolean port;
	float sratio;

	/**
	 * First drawer page of each section, set by updateAppList. The recent section always starts at
	 * 0.
	 */
	private int recentStartIndex = 0;
	private int appListStartIndex = 0;
	private int myFavStartIndex = 0;
	/**
	 * The first drawer build selects the default tab; later builds keep the current page while the
	 * drawer is open.
	 */
	private boolean appListFirstUpdated = false;

	/**
	 * Set when opening the tab layout closes an open folder, so that closing the tab layout
	 * reopens it.
	 */
	public boolean folderShownState = false;
	private int mainBtnFirstX;

	private int mainBtnFirstY;
	private int mainBtnLastX;
	private int mainBtnLastY;
	private MainBtn mainBtn;
	private DragLayer mainLayer;
	/**
	 * Visible display frame measured after the first layout. The status bar height comes from it.
	 */
	Rect frame;
	private Context mContext;

	private TextView topTitleText;
	private FrameLayout delFrame;

	/**
	 * Set by addPage, movePage and deletePage, which only change the database and the previews.
	 * Closing the preview frame then rebuilds the desktop.
	 */
	private boolean needRefreshDesktop = false;

	/**
	 * Index of the highlighted folder label, -1 when none. makeLabels resets it, and
	 * refreshLabelState(int) moves it.
	 */
	private int curLabel = -1;

	/**
	 * Container id of the folder to show or rename. Clicks on folder icons set it before
	 * toggleFolderFrame reads it.
	 */
	private long curContainer = 0;
	private int folderJustOpenedIndex = INVALID_PAGE_INDEX;

	/**
	 * Copy of the sort setting. performSettings reloads folder data when Main's value differs from
	 * this copy.
	 */
	boolean folder_item_sort_by_name = false;
	private ProgressDialogHandler pdHandler;
	private Configuration config;
	private DecelerateInterpolator dInterpolator = null;

	private Animation sidebarAnim = null;

	private DatabaseHelper dbHelper;
	private DeskComponentHandler dcHandler;
	private Main main;
	private InputMethodManager imm;
	private Dialog firstUseDialog;

	private int appsFilterState = APPSFILTER_ALL;

	/**
	 * Titles of the recent and all-apps tabs. The favourites tab shows the tag name and falls back
	 * to index 2.
	 */
	private String[] topTitleStrings = null;

	/**
	 * The popup windows and their views are built on first use and reused; only their content is
	 * refreshed on each opening.
	 */
	private View topMenuView = null;

	private PopupWindow topMenuWindow = null;

	private View topTagMenuView = null;
	private PopupWindow topTagMenuWindow = null;
	private RadioGroup tagsGroup = null;
	private ArrayList<View> topTagItemsCache = null;
	private View sendToWindowView = null;
	private PopupWindow sendToWindow = null;
	private RadioButton[] sendToRadioBtns = null;
	private GridView sendToItemsGrid = null;
	/**
	 * Last chosen bulk send destination, kept across openings of the popup.
	 */
	private int sendToDest = DEST_DESK;

	private View changeSeqWindowView = null;
	private PopupWindow changeSeqWindow = null;

	private View hideIconWindowView = null;
	private PopupWindow hideIconWindow = null;
	private GridView hideIconItemsGrid = null;
	private int oprMargin = 0;

	private Drawable folderIcon = null;

	private Drawable windowBG = null;

	/**
	 * Context menu for a long press on a folder page's background. It pastes the clipboard item
	 * into the folder on screen or shows a hint dialog.
	 */
	View.OnCreateContextMenuListener folderPageContextMenuListener = new View.OnCreateContextMenuListener() {

		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.page_longclick_menu2, menu);
			MenuItem mi = menu.findItem(R.id.pastehere);
			if (mi != null) {
				mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					public boolean onMenuItemClick(MenuItem item) {
						if (oprState != OPR_NONE) {
							// The same bit order as the desktop paste: the widget and folder
							// checks come first, so an item with one of those bits set never
							// reaches the copy branch.
							int type = targetAppInfo.getType();
							// Widgets and folders cannot go into a folder. The paste
							// is refused, but oprState is still cleared below, so the pending cut
							// or copy is dropped.
							if ((type & AppInfo.TYPE_WIDGETITEM) == AppInfo.TYPE_WIDGETITEM
									|| (type & AppInfo.TYPE_FOLDER) == AppInfo.TYPE_FOLDER) {
								Toast.makeText(mContext,
										R.string.pastetofolder_failed, Toast.LENGTH_LONG).show();
							} else {
								// for these item types a cut is turned into a copy
								if (((type & AppInfo.TYPE_APPICON) == AppInfo.TYPE_APPICON)
										|| ((type & AppInfo.TYPE_RECENTITEM) == AppInfo.TYPE_RECENTITEM)
										|| ((type & AppInfo.TYPE_TASKBTN) == AppInfo.TYPE_TASKBTN && (type & AppInfo.TYPE_STICKEDITEM) != AppInfo.TYPE_STICKEDITEM)) {
									if (oprState == OPR_CUT) {
										Toast.makeText(
												mContext,
												R.string.paste_cutswitchtocopy,
												1).show();
										oprState = OPR_COPY;
									}
								}

								// addToCurrentFolder inserts a copy into the folder whose page
								// folderFlipper shows. A cut that is still a cut then removes the
								// source with delItem(false), which works like a normal delete, as
								// for a desktop shortcut moved into a folder.
								addToCurrentFolder(targetAppInfo);
								if (oprState == OPR_CUT) {
									delItem(false);
								}
							}
							// The clipboard is emptied after every paste attempt here, including
							// the refused one above.
							oprState = OPR_NONE;
						} else {
							Toast.makeText(mContext,
									R.string.paste_sourcenotexists, Toast.LENGTH_LONG).show();
						}

						// After the paste the operation bar is closed, and the sidebar scroller is
						// toggled back on if it was hidden.
						if (isOprBarShown()) {
							performToggleOprBar();
							if (!isSScrollShown()) {
								performToggleSScroll();
							}
						}

						return true;
					}
				});
				// Appends the target's title and a cut or copy suffix to the menu title, so the
				// menu shows what a paste would insert.
				if (hasTarget) {
					if (oprState != OPR_NONE) {
						CharSequence temp = mi.getTitle();
						mi.setTitle(temp + " “" + targetAppInfo.title + "”");
						temp = mi.getTitle();
						if (oprState == OPR_CUT) {
							mi.setTitle(temp + "（被剪切）");
						} else if (oprState == OPR_COPY) {
							mi.setTitle(temp + "（被复制）");
						}
					}
				}

			}
			// Menu item that opens a dialog with the folder page hint text.
			mi = menu.findItem(R.id.folderpagehint);
			if (mi != null) {
				mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					public boolean onMenuItemClick(MenuItem item) {

						Dialog d = new AlertDialog.Builder(mContext)
								.setTitle(R.string.hint_title)
								.setMessage(R.string.folderpagehintcontent)
								.setPositiveButton(R.string.okandok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
											}
										}).create();
						d.show();
						return true;
					}

				});
			}
		}

	};

	/**
	 * Context menu for a long press on an empty part of a desk page. It creates a component,
	 * pastes the clipboard at the pressed cell, changes the wallpaper or toggles the desktop lock.
	 */
	View.OnCreateContextMenuListener deskPageContextMenuListener =
			new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			getMenuInflater().inflate(R.menu.page_longclick_menu, menu);
			
			MenuItem createhere = menu.findItem(R.id.createhere);
			if (createhere != null) {
				createhere.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						createComponentDialog();
						return true;
					}
				});
			}
			// Shows the pressed cell one-based. deskPageOnLongClickListener resolved the cell
			// before the menu opened, so cellX 0 and cellY 2 show as "(1,3)".
			if (hasSpecifiedParams) {
				CharSequence oriTitle = createhere.getTitle();
				int x = specifiedParams.cellX + 1;
				int y = specifiedParams.cellY + 1;
				createhere.setTitle(oriTitle + " (" + x + "," + y + ")");
			}
			/* Paste item */
			MenuItem pastehere = menu.findItem(R.id.pastehere);
			if (pastehere != null) {
				pastehere.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Type bits are tested in this order: widget (a view), then folder,
						// then the rest. An item with several bits set takes the first
						// branch that matches.
						if (oprState != OPR_NONE) {
							// Only widget, folder and shortcut items move as views. Any other type
							// becomes a new shortcut and keeps its source, unless the cut deletes
							// it.
							int tType = targetAppInfo.getType();
							if ((tType & AppInfo.TYPE_WIDGETITEM) == AppInfo.TYPE_WIDGETITEM) {
								if (oprState == OPR_CUT) {
									// A widget cut moves the existing host view, so its widget id
									// and row stay the same and only the cell and screen change.
									LauncherAppWidgetHostView view = (LauncherAppWidgetHostView)targetView;
									DeskPage.LayoutParams lp = (DeskPage.LayoutParams)view.getLayoutParams();
									int spanX = lp.cellHSpan;
									int spanY = lp.cellVSpan;
									DeskPage.CellInfo cInfo = new DeskPage.CellInfo();
									boolean isset = false;
									// Tries the pressed cell first with the widget's own span.
									// checkOccupied looks at the current page and treats a span
									// past the page edge as taken. When that fails, findSlot below
									// picks the first free area.
									if (hasSpecifiedParams) {
										specifiedParams.cellHSpan = spanX;
										specifiedParams.cellVSpan = spanY;
										if (!checkOccupied(specifiedParams)) {
											cInfo.cellX = specifiedParams.cellX;
											cInfo.cellY = specifiedParams.cellY;
											cInfo.spanX = specifiedParams.cellHSpan;
											cInfo.spanY = specifiedParams.cellVSpan;
											isset = true;
										}
									}
									// The move always goes to the page on screen now, whatever
									// page the widget came from.
									int index = dFlipper.getCurrentPage();
									// Both searches ran while the widget still held its old cells,
									// so the new area never overlaps the one it leaves.
									if (!isset && !findSlot(cInfo, index, spanX, spanY)) {
										Toast.makeText(mContext, getString(R.string.movewidget_space) + targetAppInfo.title 
												+ getString(R.string.failedofpagefull_space), Toast.LENGTH_SHORT).show();
									} else {
										// delItem(true) detaches the view and frees its cells but
										// keeps its row and widget id. The view is then added at
										// the new cell, and the row gets the new cell and screen.
										delItem(true);
										dFlipper.addInScreen(view, index, cInfo.cellX, cInfo.cellY, cInfo.spanX, cInfo.spanY);
										long id = targetAppInfo.id;
										ContentValues values = new ContentValues();
										DeskPage.LayoutParams lpview = (DeskPage.LayoutParams)view.getLayoutParams();
										writeLayoutParams(values, lpview);
										writeScreen(values, index);
										// The row is updated by _id alone; it is not deleted and
										// inserted again.
										SQLiteDatabase db = dbHelper.getWritableDatabase();
										db.update("desktop", values, "(" 
												+ "_id" + "=" + id 
												+ ")", null);
										db.close();
										// A move to the pressed cell is only announced when hints
										// are on. A move to another cell is always announced,
										// since the item did not land where the user pressed.
										if (isset) {
											if (main.show_hints) {
												Toast.makeText(mContext, getString(R.string.movewidget_space) + targetAppInfo.title 
														+ getString(R.string.success_space), Toast.LENGTH_SHORT).show();
											}
										} else {
											Toast.makeText(mContext, getString(R.string.movewidget_space) + targetAppInfo.title 
													+ getString(R.string.successnotspecificlocation_space), Toast.LENGTH_SHORT).show();
										}
									}
								} else if (oprState == OPR_COPY) {
									// Widgets cannot be copied, because a copy would need a second
									// widget id.
									Toast.makeText(mContext, R.string.copywidget_failed, Toast.LENGTH_LONG).show();
								}
							} else if ((tType & AppInfo.TYPE_FOLDER) == AppInfo.TYPE_FOLDER) {
								if (oprState == OPR_CUT) {
									// climb up to the direct child of the DeskPage
									ViewParent parent = targetView.getParent();
									View pv = targetView;
									while (parent != null && !(parent instanceof DeskPage)) {
										pv = (View)parent;
										parent = pv.getParent();
									}
									// The span is read from the page's direct child, the outer
									// shortcut view, which is the view moved below.
									DeskPage.LayoutParams plp = (DeskPage.LayoutParams)pv.getLayoutParams();
									int spanX = plp.cellHSpan;
									int spanY = plp.cellVSpan;
									DeskPage.CellInfo cInfo = new DeskPage.CellInfo();
									boolean isset = false;
									if (hasSpecifiedParams) {
										specifiedParams.cellHSpan = spanX;
										specifiedParams.cellVSpan = spanY;
										if (!checkOccupied(specifiedParams)) {
											cInfo.cellX = specifiedParams.cellX;
											cInfo.cellY = specifiedParams.cellY;
											cInfo.spanX = specifiedParams.cellHSpan;
											cInfo.spanY = specifiedParams.cellVSpan;
											isset = true;
										}
									}
									int index = dFlipper.getCurrentPage();
									// Same placement rule as for widgets: the pressed cell if it
									// is free, else the first free slot on the current page.
									if (isset || findSlot(cInfo, index, spanX, spanY)) {
										delItem(true);
										dFlipper.addInScreen(pv, index, cInfo.cellX, cInfo.cellY, cInfo.spanX, cInfo.spanY);
										// Folder infos with the folder's container get the new
										// screen, so the folder label "[screen+1] title" stays
										// right without a reload.
										for (FolderInfo tinfo : folderInfoList) {
											if (tinfo.container == targetAppInfo.container) {
												tinfo.screen = index;
											}
										}
										long id = targetAppInfo.id;
										ContentValues values = new ContentValues();
										DeskPage.LayoutParams lpview = (DeskPage.LayoutParams)pv.getLayoutParams();
										writeLayoutParams(values, lpview);
										writeScreen(values, index);
										SQLiteDatabase db = dbHelper.getWritableDatabase();
										db.update("desktop", values, "(" 
												+ "_id" + "=" + id 
												+ ")", null);
										db.close();
										if (isset) {
											if (main.show_hints) {
												Toast.makeText(mContext, getString(R.string.movefolder_space) + targetAppInfo.title 
														+ getString(R.string.success_space), Toast.LENGTH_SHORT).show();
											}
										} else {
											Toast.makeText(mContext, getString(R.string.movefolder_space) + targetAppInfo.title 
													+ getString(R.string.successnotspecificlocation_space), Toast.LENGTH_SHORT).show();
										}
									} else {
										Toast.makeText(mContext, getString(R.string.movefolder_space) + targetAppInfo.title 
												+ getString(R.string.failedofpagefull_space), Toast.LENGTH_SHORT).show();
									}
								} else if (oprState == OPR_COPY) {
									// Copying a folder creates a new folder item.
									// createAndAddShortcutItem inserts its row and makes it its
									// own container, and its contents are then copied into that
									// container.
									AppInfo nai = new AppInfo(targetAppInfo);
									if (createAndAddShortcutItem(nai)) {
										if (main.show_hints) {
											Toast.makeText(mContext, getString(R.string.copyfolder_space) + targetAppInfo.title 
													+ getString(R.string.success_space), Toast.LENGTH_SHORT).show();
										}
										nai.container = nai.id;
										FolderInfo finfo = new FolderInfo();
										finfo.container = nai.container;
										finfo.screen = dFlipper.getCurrentPage();
										finfo.title = nai.title;
										folderInfoList.add(finfo);
										ContentValues values = new ContentValues();
										ArrayList<AppInfo> aiList = new ArrayList<AppInfo>();
										// Contents of the source folder, taken by the source
										// container id.
										ArrayList<AppInfo> faiList = folderDataMap.get(targetAppInfo.container);
										if (faiList != null && faiList.size() > 0) {
											SQLiteDatabase db = dbHelper.getWritableDatabase();
											for (AppInfo fai : faiList) {
												AppInfo fainfo = new AppInfo(fai);
												fainfo.container = nai.container;
												aiList.add(fainfo);
												// Screen -1 marks rows that live inside a folder.
												// loadFoldersData selects them with container=X and
												// screen<0, and loadDesktopData skips them through
												// screen>=0.
												writeContainerAndScreen(values, fainfo.container, -1);
												writeAppInfo(values, fainfo);
												fainfo.id = db.insert("desktop", null, values);
											}
											db.close();
										}
										// The new folder gets its own list, even an empty one, so
										// later adds and updateFolderList find an entry.
										folderDataMap.put(nai.container, aiList);
									} else {
										Toast.makeText(MainActivity.this, R.string.failedofpagefull_shortcut, Toast.LENGTH_SHORT).show();
									}
								}
							} else {
								// && binds tighter than ||, so a task button counts only when not sticked.
								// These types cannot be cut, so a pending cut becomes a copy and
								// the original stays in place.
								if (((tType & AppInfo.TYPE_APPICON) == AppInfo.TYPE_APPICON 
										|| (tType & AppInfo.TYPE_RECENTITEM) == AppInfo.TYPE_RECENTITEM
										|| (tType & AppInfo.TYPE_TASKBTN) == AppInfo.TYPE_TASKBTN && (tType & AppInfo.TYPE_STICKEDITEM) != AppInfo.TYPE_STICKEDITEM)
										&& oprState == OPR_CUT) {
									oprState = OPR_COPY;
									Toast.makeText(mContext, R.string.paste_cutswitchtocopy, Toast.LENGTH_LONG).show();
								}
								// Shortcut items are moved as views. Any other type is pasted as a new
								// shortcut.
								if ((tType & AppInfo.TYPE_SHORTCUTITEM) == AppInfo.TYPE_SHORTCUTITEM) {
									// A shortcut cut moves the existing view and updates its row,
									// the same steps as for folders.
									if (oprState == OPR_CUT) {
										// climb up to the direct child of the DeskPage
										ViewParent parent = targetView.getParent();
										View pv = targetView;
										while (parent != null && !(parent instanceof DeskPage)) {
											pv = (View)parent;
											parent = pv.getParent();
										}
										DeskPage.LayoutParams plp = (DeskPage.LayoutParams)pv.getLayoutParams();
										int spanX = plp.cellHSpan;
										int spanY = plp.cellVSpan;
										DeskPage.CellInfo cInfo = new DeskPage.CellInfo();
										boolean isset = false;
										if (hasSpecifiedParams) {
											specifiedParams.cellHSpan = spanX;
											specifiedParams.cellVSpan = spanY;
											if (!checkOccupied(specifiedParams)) {
												cInfo.cellX = specifiedParams.cellX;
												cInfo.cellY = specifiedParams.cellY;
												cInfo.spanX = specifiedParams.cellHSpan;
												cInfo.spanY = specifiedParams.cellVSpan;
												isset = true;
											}
										}
										int index = dFlipper.getCurrentPage();
										if (!isset && !findSlot(cInfo, index, spanX, spanY)) {
											Toast.makeText(mContext, getString(R.string.moveshortcut_space) + targetAppInfo.title 
													+ getString(R.string.failedofpagefull_space), Toast.LENGTH_SHORT).show();
										} else {
											delItem(true);
											dFlipper.addInScreen(pv, index, cInfo.cellX, cInfo.cellY, cInfo.spanX, cInfo.spanY);
											long id = targetAppInfo.id;
											ContentValues values = new ContentValues();
											DeskPage.LayoutParams lpview = (DeskPage.LayoutParams)pv.getLayoutParams();
											writeLayoutParams(values, lpview);
											writeScreen(values, index);
											SQLiteDatabase db = dbHelper.getWritableDatabase();
											db.update("desktop", values, "(" 
													+ "_id" + "=" + id 
													+ ")", null);
											db.close();
											if (isset) {
												if (main.show_hints) {
													Toast.makeText(mContext, getString(R.string.moveshortcut_space) + targetAppInfo.title 
															+ getString(R.string.success_space), Toast.LENGTH_SHORT).show();
												}
											} else {
												Toast.makeText(mContext, getString(R.string.moveshortcut_space) + targetAppInfo.title 
														+ getString(R.string.successnotspecificlocation_space), Toast.LENGTH_SHORT).show();
											}
										}
									} else if (oprState == OPR_COPY) {
										// A shortcut copy gets a new view and a new row on the
										// current page. The source keeps its place.
										AppInfo nai = new AppInfo(targetAppInfo);
										// The copy is stored as a plain shortcut whatever the
										// source type was.
										nai.setType(AppInfo.TYPE_SHORTCUTITEM);
										if (!createAndAddShortcutItem(nai)) {
											Toast.makeText(MainActivity.this, R.string.failedofpagefull_shortcut, Toast.LENGTH_SHORT).show();
										}
									}
								} else {
									// Favourites, sticked items, folder items and other types are
									// always pasted as a new shortcut. App icons, recent items and
									// unsticked task buttons arrive here as copies, so only the
									// remaining types run delItem(false) on a cut.
									AppInfo nai = new AppInfo(targetAppInfo);
									nai.setType(AppInfo.TYPE_SHORTCUTITEM);
									if (createAndAddShortcutItem(nai)) {
										if (main.show_hints) {
											Toast.makeText(mContext, getString(R.string.copyshortcut_space) + targetAppInfo.title 
													+ getString(R.string.success_space), Toast.LENGTH_SHORT).show();
										}
										if (oprState == OPR_CUT) {
											delItem(false);
										}
									} else {
										Toast.makeText(MainActivity.this, R.string.failedofpagefull_shortcut, Toast.LENGTH_SHORT).show();
									}
								}
							}
							// The clipboard is emptied after every desktop paste attempt, whether
							// it succeeded or not.
							oprState = OPR_NONE;
						} else {
							Toast.makeText(mContext, R.string.paste_sourcenotexists, Toast.LENGTH_LONG).show();
						}
						if (isOprBarShown()){
							performToggleOprBar();
						}
						return true;
					}
				});
			}
			// Same title decoration as in the folder menu: the target's title, then a cut or copy
			// suffix.
			if (hasTarget && oprState != OPR_NONE) {
				CharSequence oriTitle = pastehere.getTitle();
				pastehere.setTitle(oriTitle + " “" + targetAppInfo.title + "”");
				oriTitle = pastehere.getTitle();
				if (oprState == OPR_CUT) {
					pastehere.setTitle(oriTitle + "（被剪切）");
				} else if (oprState == OPR_COPY) {
					pastehere.setTitle(oriTitle + "（被复制）");
				}
			}
			/* Change wallpaper item */
			MenuItem chwp = menu.findItem(R.id.changewallpaper);
			// The wallpaper item runs the same handler as the menu's wallpaper button.
			if (chwp != null) {
				chwp.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						cwpBtn.performClick();
						return true;
					}
				});
			}
			/* Lock desktop item */
			MenuItem lockdp = menu.findItem(R.id.lockdesktop);
			// Flips the lock flag on Main and saves it. When locked, long presses on items show
			// the operation bar but start no drag.
			if (lockdp != null) {
				lockdp.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						main.desktop_lock_state = !main.desktop_lock_state;
						main.putDesktopSettings();
						if (main.desktop_lock_state) {
							Toast.makeText(mContext, R.string.lockdesktop_hint,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(mContext, R.string.unlockdesktop_hint,
									Toast.LENGTH_SHORT).show();
						}
						return true;
					}
				});
			}
			// The lock item's title always offers the opposite of the current state.
			if (main.desktop_lock_state) {
				lockdp.setTitle(R.string.unlockdesktop_title);
			} else {
				lockdp.setTitle(R.string.lockdesktop_title);
			}
		}
	};

	/**
	 * Records where a desk page was touched so the later long-press menu knows the cell. It
	 * returns false so the page still handles scrolling and long clicks.
	 */
	View.OnTouchListener deskPageOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A new LayoutParams on each touch, so a cell from an earlier press is never
				// reused.
				specifiedParams = new DeskPage.LayoutParams(0,0,0,0);
				specifiedParams.x = (int)ev.getX();
				specifiedParams.y = (int)ev.getY();
				hasSpecifiedParams = true;
			}
			return false;
		}
	};

	/**
	 * Long press on a folder page's background: turns off the flipper's long-press flag once it is
	 * set, vibrates if enabled and opens the folder page menu.
	 */
	View.OnLongClickListener folderPageOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (folderFlipper.allowLongPress()) {
				folderFlipper.setAllowLongPress(false);
			}
			main.vibrateIfNeeded(Main.VIB_NORMAL);
			v.showContextMenu();
			return true;
		}
	};

	View.OnLongClickListener deskPageOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Converts the recorded touch point into cell coordinates on the current page before
			// the menu opens. This depends on deskPageOnTouchListener having seen the ACTION_DOWN
			// first.
			DeskPage dp = (DeskPage)dFlipper.getChildAt(dFlipper.getCurrentPage());
			dp.pointToCellExact(specifiedParams);
			if (dFlipper.allowLongPress()) {
				dFlipper.setAllowLongPress(false);
			}
			main.vibrateIfNeeded(Main.VIB_NORMAL);
			v.showContextMenu();
			return true;
		}
	};

	/**
	 * Long press on a desktop widget. It only acts while dFlipper allows long presses: it empties
	 * the clipboard, makes the widget the target and starts a drag unless the desktop is locked.
	 */
	View.OnLongClickListener hostViewOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (dFlipper.allowLongPress()) {
				oprState = OPR_NONE;
				// Returns false for a view that is not a widget host view, so other handlers can
				// take the press.
				if (!(v instanceof LauncherAppWidgetHostView)) {
					return false;
				}
				// A host view's tag is {AppInfo, appWidgetId, AppWidgetProviderInfo}, as set by
				// createAndAddWidget and createAndAddWidgetFromDatabase.
				Object[] objs = (Object[])v.getTag();
				AppInfo ai = (AppInfo)objs[0];
				if (ai != null) {
					setTargetAndShow(v, ai);
					if (!main.desktop_lock_state) {
						mainLayer.startDrag(v, ai, false);
					}
				}
			}
			// Returns true even when the flipper refused the press, so nothing else handles it.
			return true;
		}
	};

	/**
	 * One flag per entry of the list shown in the send-to grid, indexed by grid position. It is
	 * rebuilt on each opening, and startSendTo refuses to run if the list size changed meanwhile.
	 */
	private boolean[] sendToItemsSelected = null;
	private SendToItemsAdapter sendToItemsAdapter = null;

	/**
	 * One flag per entry of main.mApps, filled from hideIconsMap each time the hide popup opens.
	 */
	private boolean[] hideIconItemsSelected = null;
	private HideItemsAdapter hideItemsAdapter = null;

	/**
	 * Menu of the preview strip's add button. Left calls addPage with offset -1, which inserts
	 * before editingPageIndex; right calls it with +1, which inserts after.
	 */
	View.OnCreateContextMenuListener addPageContextMenuListener =
			new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			getMenuInflater().inflate(R.menu.addpage_menu, menu);
			
			MenuItem lAdd = menu.findItem(R.id.addtoleftside);
			if (lAdd != null) {
				lAdd.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						addPage(editingPageIndex, -1);
						return true;
					}
				});
			}
				
			MenuItem rAdd = menu.findItem(R.id.addtorightside);
			if (rAdd != null) {
				rAdd.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) { 
						addPage(editingPageIndex, 1);
						return true;
					}
				});
			}
		}
	};

	/**
	 * Click on a desktop shortcut or folder icon. A shortcut starts its intent with the activity
	 * transition; a folder opens the folder frame on that folder.
	 */
	View.OnClickListener textViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AppInfo app = (AppInfo) v.getTag();
			if (app != null) {
				// folders open the folder frame instead of an activity
				if ((app.getType() & AppInfo.TYPE_FOLDER) != AppInfo.TYPE_FOLDER) {
					main.startActivitySafely(mContext, app.intent);
					overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
				} else {
					// curContainer is set under the "FF" lock, the same interned literal that
					// toggleFolderFrame holds while it reads curContainer.
					synchronized ("FF") {
						curContainer = app.container;
					}
					if (!isFolderFrameShown()) {
						performToggleFolderFrame();
					}
				}
			}
		}
	};

	/**
	 * Long press on a desktop shortcut or folder icon. It empties the clipboard, makes the item
	 * the target and starts a drag unless the desktop is locked.
	 */
	View.OnLongClickListener textViewLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			oprState = OPR_NONE;
			AppInfo app = (AppInfo) v.getTag();
			if (app != null) {
				setTargetAndShow(v, app);

				if (!main.desktop_lock_state) {
					mainLayer.startDrag(v, app, false);
				}
			}
			return true;
		}
	};

	/**
	 * Set when the tab index changes. refreshTabState animates the slider and updates the title
	 * only then, or when forced.
	 */
	private boolean tabIndexChanged = false;

	/**
	 * Handles Main's load broadcasts. Apps loaded rebuilds the drawer and reloads tasks and both
	 * shortcut sets; recent loaded rebuilds the drawer; tasks loaded redraws the sidebar; the last
	 * action places a shortcut made for an application.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("djun.action.AppsLoaded")) {
				System.out.println("broadcast apploaded received!");
				// updateAppList needs appListFirstLoaded, which is set below. The posted runnable
				// runs only after onReceive returns on the main thread, so it always sees the flag
				// set.
				postUpdateAppList();
				
				main.loadTasks();
				refreshDesktopShortcut();
				refreshFolderShortcut();
				main.appListFirstLoaded = true;
			} else if (action.equals("djun.action.RecentLoaded")) {
				System.out.println("broadcast recentloaded received!");
				postUpdateAppList();
			} else if (action.equals("djun.action.TasksLoaded")) {
				System.out.println("broadcast taskloaded received!");
				showTasks(main.mTasks, main.mStickedMixed);
			} else if (action.equals("djun.action.AcceptCreateShortcutForApplication")) {
				System.out.println("broadcast accept create shortcut received!");
				completeAcceptCreateShortcutForApplication(intent);
			}
		}
	};
	/**
	 * Reused lists for the filtered drawer sections, and caches of pages removed from the drawer
	 * and folder flippers. acquireAppPage and acquireFolderPage take pages from these caches
	 * before creating new ones.
	 */
	private ArrayList<AppInfo> recentCache = null;
	private ArrayList<AppInfo> appsCache = null;
	private ArrayList<AppInfo> favCache = null;
	private ArrayList<AppInfo> recentFiltered = null;
	private ArrayList<AppInfo> appsFiltered = null;
	private ArrayList<AppInfo> favFiltered = null;
	private LinkedList<DeskPage> appPagesCache = null;
	private LinkedList<DeskPage> folderPagesCache = null;





	/**
	 * Consumes a long press on a drawer page's background after turning off the flipper's
	 * long-press flag.
	 */
	View.OnLongClickListener appPageOnLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if ( appGrid.allowLongPress() ) {
				appGrid.setAllowLongPress(false);
			}
			return true;
		}
	};
	private ArrayList<FrameLayout> labelLayouts = null;
	/**
	 * A label's tag is its index in folderInfoList, set in makeLabels. A click scrolls to that
	 * folder's first page.
	 */
	View.OnClickListener folderLabelFrameOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object obj = v.getTag();
			if (obj != null && obj instanceof Integer) {
				int index = (Integer) obj;
				setCurrentLabelIndex(index, false);
			}
		}
	};

	private boolean labelIndexChanged = false;
	/**
	 * Main button gesture state. quickToolsLayoutTaken is set when a drag passes the touch slop,
	 * rectForCheck and locationOnScreen are reused buffers, and selectedQuickToolView is the tool
	 * under the finger.
	 */
	private boolean quickToolsLayoutTaken = false;
	private boolean hasLongClickOnMainBtn = false;
	private Rect rectForCheck = null;
	private int[] locationOnScreen = null;
	private TextView selectedQuickToolView = null;

	/**
	 * Posted after a task is killed by a swipe, so the task list is reloaded once the slide-out
	 * animation ends.
	 */
	private Runnable loadTaskRunnable = new Runnable() {
		@Override
		public void run() {
			main.loadTasks();
		}
	};

	/**
	 * The operation bar's layout params, captured once with its measured width and height.
	 * findDropDownPosition and resetOprLocation then change the margins of this same object to
	 * move the bar.
	 */
	public FrameLayout.LayoutParams oprBarParams = null;
	/**
	 * Inflated task item views reused by position across showTasks calls.
	 */
	private ArrayList<View> taskbtnViewList = null;
	private Animation tabLayoutIn = null;
	private Animation tabLayoutOut = null;

	/**
	 * Runs on the UI thread after skins are loaded: refreshes the gallery, selects the first entry
	 * and shows where theme files are read from.
	 */
	Runnable refreshSkinGallery = new Runnable() {
		@Override
		public void run() {
			if (skinPreviewsAdapter != null) {
				skinPreviewsAdapter.notifyDataSetChanged();
			}
			themeGallery.setSelection(0);
			if (main.show_hints) {
				Toast.makeText(mContext,
						getString(R.string.themesdir_title) + ThemeHelper.path + '\n'
								+ getString(R.string.supportfiletype_title), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Runs on the worker thread started by prepareSkinsList. It loads the skin list and hands the
	 * gallery refresh to the UI thread.
	 */
	Runnable prepareSkinsRunnable = new Runnable() {
		@Override
		public void run() {
			pdHandler.showDialog();
			main.loadSkinsList();
			runOnUiThread(refreshSkinGallery);
			pdHandler.hideDialog();
		}
	};

	SkinPreviewsAdapter skinPreviewsAdapter = null;

	/**
	 * Selecting a gallery entry shows that skin's title and preview.
	 */
	private AdapterView.OnItemSelectedListener themeGalleryOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			setThemeCurrentView(main.skins, position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private Animation folderFrameIn = null;
	private Animation folderFrameOut = null;

	/**
	 * Posted with a delay by toggleTabLayout to reopen the folder frame, and below to reshow the
	 * desk flipper.
	 */
	Runnable tffRunnable = new Runnable() {
		@Override
		public void run() {
			toggleFolderFrame();
		}
	};

	/**
	 * Reused arrays for screen positions, guarded by the "OPRBAR_LOC" lock.
	 */
	private int[] mScreenLocation = new int[2];
	private int[] viewLoc = new int[2];
	/**
	 * hasResetOprLocation records whether resetOprLocation has moved the bar since it was last
	 * shown; setTargetAndShow clears it. oprOnTop records, in landscape, whether the bar sits at
	 * the top.
	 */
	private boolean hasResetOprLocation = false;
	private boolean oprOnTop = false;
	private Animation oprBarIn = null;
	private Animation oprBarOut = null;

	Runnable tdfRunnable = new Runnable() {
		@Override
		public void run() {
			toggleDeskFlipper();
		}
	};

	private Animation newCompLayoutIn = null;
	private Animation newCompLayoutOut = null;
	private Animation previewFrameIn = null;
	private Animation previewFrameOut = null;
	private Animation menuLayoutIn = null;
	private Animation menuLayoutOut = null;
	private Animation quickToolsLayoutOut = null;

	/**
	 * Closes the preview strip and scrolls the desk to the page whose index is the image's tag.
	 */
	View.OnClickListener previewImageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isPreviewFrameShown()) {
				performTogglePreviewFrame();
			}
			int index = (Integer) v.getTag();
			dFlipper.setCurrentPage(index);
		}
	};

	/**
	 * Selects a page for editing: clamps the tag to a valid page, marks the page, scrolls the
	 * strip to it and shows the page controls.
	 */
	View.OnLongClickListener previewImageLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			main.vibrateIfNeeded(Main.VIB_NORMAL);
			Object obj = v.getTag();
			if (obj instanceof Integer) {
				int index = Math.max(0, Math.min(((Integer) obj).intValue(), main.pages_count - 1));
				updateEditingState(index);
				setPreviewScrollOffset(index);
				pageControlFrame.setVisibility(View.VISIBLE);
				editingPageIndex = index;
			} else {
				Toast.makeText(mContext, R.string.invalid_pageindex, Toast.LENGTH_SHORT).show();
			}
			return true;
		}
	};

	/**
	 * Builds the screen: constants and views first, then skins, wallpaper size, listeners and the
	 * widget host. The desktop, drawer and folder flippers are filled in posted runnables once
	 * laid out, and loading of tasks and apps is started, with results arriving as broadcasts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// The activity stays locked to the orientation it was created in.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// getConstance sets main, port, screen sizes, dbHelper and the handlers. findViewGroup
		// needs port to cast the sidebar scroller, and the skin loaders need the views.
		getConstance();
		findViewGroup();
		long loadSkinTime = SystemClock.uptimeMillis();
		// Skin drawables are used only when Main says a skin should load and its bitmaps exist;
		// otherwise the default folder icon and window background are taken.
		if (main.needLoadSkin() && main.tHelper.skinBitmaps != null) {
			loadSkin();
		} else {
			loadSkinDefault();
		}
		// The time spent loading skins is stored on Main.
		main.bg_init_time = SystemClock.uptimeMillis() - loadSkinTime;
		System.out.println("load skin init time: " + main.bg_init_time);
		setWallpaperDimension();
		setListeners();
		setWidgetHost();
		tabSlider.setVisibility(View.INVISIBLE);
		performSettings();
		// Main calls onPreferencesLoaded on this activity after it reloads preferences, which runs
		// performSettings again.
		main.setOnLoadPreferencesListener(this);
		// Posted so that pages are built after the first layout pass. initDeskFlipper clamps
		// main.default_page, so the jump below always targets an existing page.
		dFlipper.post(new Runnable() {
			@Override
			public void run() {
				initDeskFlipper();
				dFlipper.setCurrentPage(main.default_page);
			}
		});
		// make sure the task cleaner is sticked and in the favourites once
		if (!main.sent_task_cleaner) {
			// The task cleaner is named by its flattened component, the same form used in the "|"
			// separated sticked and favourite records.
			ComponentName comp = new ComponentName(getPackageName(), TaskManager.class.getName());
			String cname = comp.flattenToString();
			if (main.sticked_items.indexOf(cname) < 0) {
				main.sticked_items = addComponentNameItem(main.sticked_items, cname);
				main.performSetupStickedItems();
				main.putStickItemsSettings();
			}
			if (main.fav_items.indexOf(cname) < 0) {
				main.fav_items = addComponentNameItem(main.fav_items, cname);
				// The favourites record belongs to the current tag, so both the tag map and the
				// saved tag content are updated.
				FavInfo info = main.favInfoList.get(main.curFavTagIndex);
				main.favDataMap.put(info.id, main.fav_items);
				main.putFavTagContent(info.id);
				main.performSetupFavItems();
			}
			// The flag is set so the cleaner is added only while main.sent_task_cleaner is false.
			main.sent_task_cleaner = true;
		}
		// Runs after the drawer is laid out, because initAppFlipper sizes the drawer grid from
		// appGrid's measured width and height.
		appGrid.post(new Runnable() {
			@Override
			public void run() {
				Window window = getWindow();
				int windowFlag = window.getAttributes().flags;
				// FLAG_FULLSCREEN is cleared first so the status bar is showing when the visible
				// display frame is measured below.
				if ((windowFlag & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
					window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// When the visible frame starts below 0, the status bar is at the top and its
				// height is frame.top (for example 38). Otherwise the gap at the bottom is used: a
				// frame ending at 762 on an 800 px screen gives 38.
				statusBarOnTop = frame.top > 0;
				if (statusBarOnTop) {
					statusBarHeight = frame.top;
				} else {
					statusBarHeight = scrheight - frame.bottom;
				}
				main.statusBarHeight = statusBarHeight;
				main.statusBarOnTop = statusBarOnTop;
				System.out.println("statusBarHeight=" + statusBarHeight + ", ontop=" + statusBarOnTop);
				initAppFlipper();
			}
		});
		// loadFoldersData reads folderInfoList, which the earlier posted initDeskFlipper fills
		// from the database.
		folderFlipper.post(new Runnable() {
			@Override
			public void run() {
				initFolderFlipper();
			}
		});
		// Receivers are registered before loading starts below, so the loaded broadcasts are
		// caught.
		registerIntentReceivers();
		// Starts task and app loading after layout; results arrive through mReceiver.
		bottomBar.post(new Runnable() {
			@Override
			public void run() {
				main.loadTasks();
				main.loadAllApps();
			}
		});
		// Returning users who saw the guide and are beta users get the update log once; everyone
		// else gets the first-use dialog and the new component panel.
		if (main.shown_user_guide && main.is_beta_user) {
			if (!main.viewed_update_log) {
				main.showUpdateLogDialog(mContext);
			}
		} else {
			dFlipper.post(new Runnable() {
				@Override
				public void run() {
					firstUseDialog.show();
					createComponentDialog();
				}
			});
		}
	}

	/**
	 * Applies the stored skin: Main's default skin is set up once, then background, button and
	 * other drawables are applied. Only drawables present in the skin replace the layout's own.
	 */
	private void loadSkin() {
		if (!main.hasInitBackgrounds) {
			main.hasInitBackgrounds = true;
			main.initDefaultSkin();
		}
		loadBackgroundSkins();
		loadBtnSkins();
		loadOtherSkins();
		System.gc();
	}

	/**
	 * Sets each panel background from the skin when the skin has that entry. The sidebar and tab
	 * slider entries differ between portrait and landscape.
	 */
	private void loadBackgroundSkins() {
		Drawable sidebar;
		if (port) {
			sidebar = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_SIDEBAR_PORT);
		} else {
			sidebar = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_SIDEBAR_LAND);
		}
		if (sidebar != null) {
			bottomBar.setBackgroundDrawable(sidebar);
		}
		Drawable applist = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_APPLIST);
		if (applist != null) {
			tabLayout.setBackgroundDrawable(applist);
		}
		Drawable topbar = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_TOPBAR);
		if (topbar != null) {
			topBarLayout.setBackgroundDrawable(topbar);
		}
		Drawable window = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_WINDOW);
		if (window != null) {
			// A skinned window background needs padding, since the skin image carries no padding
			// of its own.
			int oPadding = (int) getResources().getDimension(R.dimen.oprbar_padding);
			oprBar.setBackgroundDrawable(window);
			oprBar.setPadding(oPadding, oPadding, oPadding, oPadding);
			// A second instance of the window drawable becomes windowBG, the background of every
			// popup window.
			windowBG = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_WINDOW);
		} else {
			windowBG = main.windowBG;
		}
		Drawable menu = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_MENU);
		if (menu != null) {
			menuLayout.setBackgroundDrawable(menu);
			int mPTop = (int) getResources().getDimension(R.dimen.menu_paddingtop);
			int mPBottom = (int) getResources().getDimension(R.dimen.menu_paddingbottom);
			int mPLeft = (int) getResources().getDimension(R.dimen.menu_paddingleft2);
			int mPRight = (int) getResources().getDimension(R.dimen.menu_paddingright2);
			menuLayout.setPadding(mPLeft, mPTop, mPRight, mPBottom);
		}
		Drawable quicktools = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_QUICKTOOL);
		if (quicktools != null) {
			quickToolsLayout.setBackgroundDrawable(quicktools);
			int qtPadding = (int) getResources().getDimension(R.dimen.quicktools_padding);
			quickToolsLayout.setPadding(qtPadding, qtPadding, qtPadding, qtPadding);
		}
		Drawable component = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_COMPONENT);
		if (component != null) {
			newCompLayout.setBackgroundDrawable(component);
			int ncPadding = (int) getResources().getDimension(R.dimen.newcomplayout_padding);
			newCompLayout.setPadding(ncPadding, ncPadding, ncPadding, ncPadding);
		}
		Drawable search = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_SEARCH);
		if (search != null) {
			searchFrame.setBackgroundDrawable(search);
		}
		Drawable floatbar = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_FLOATBAR);
		if (floatbar != null) {
			int fbbPadding = (int) getResources().getDimension(R.dimen.fbottombar_padding);
			// The floating bottom bar belongs to Main, so its inner layout is found through Main's
			// view.
			RelativeLayout fBottomBarLayout = (RelativeLayout) main.floatBottombar.findViewById(R.id.fbottombar);
			fBottomBarLayout.setBackgroundDrawable(floatbar);
			fBottomBarLayout.setPadding(0, fbbPadding, fbbPadding, 0);
			// a second drawable instance, one drawable can't back two views
			floatbar = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_FLOATBAR);
			main.fTaskScroll.setBackgroundDrawable(floatbar);
		}
		Drawable pagepreview = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_PAGEPREVIEW);
		if (pagepreview != null) {
			previewScroll.setBackgroundDrawable(pagepreview);
			int psPadding = (int) getResources().getDimension(R.dimen.previewscroll_padding);
			previewScroll.setPadding(psPadding, psPadding, psPadding, psPadding);
			// A fresh instance for the page control frame, because the first one already backs the
			// preview scroller.
			pagepreview = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_PAGEPREVIEW);
			pageControlFrame.setBackgroundDrawable(pagepreview);
		}
		Drawable folderpage = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_FOLDER);
		if (folderpage != null) {
			folderLayout.setBackgroundDrawable(folderpage);
			int fPadding = (int) getResources().getDimension(R.dimen.window_padding);
			folderLayout.setPadding(fPadding, fPadding, fPadding, fPadding);
		}
	}

	/**
	 * Builds the main button selector only when both the default and pressed images exist, and
	 * also sets it on mainBtn. It returns null so callers keep the default look.
	 */
	private StateListDrawable makeSkinForMainBtn() {
		Drawable mainbtn_default = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_MAINBTN_DEFAULT);
		Drawable mainbtn_pressed = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_MAINBTN_PRESSED);
		StateListDrawable mainbtn_selector;
		if (mainbtn_default != null && mainbtn_pressed != null) {
			mainbtn_selector = PicUtil.generateStatesDrawable(mainbtn_default, mainbtn_pressed, mainbtn_pressed,
					mainbtn_pressed);
			mainBtn.setImageDrawable(mainbtn_selector);
		} else {
			mainbtn_selector = null;
		}
		return mainbtn_selector;
	}

	/**
	 * Task button selector. Only the pressed image is required; a missing default image is passed
	 * as null.
	 */
	private StateListDrawable makeSkinForTaskBtn() {
		Drawable taskbtn_default = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_TASKBTN_DEFAULT);
		Drawable taskbtn_pressed = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_TASKBTN_PRESSED);
		StateListDrawable taskBtnSelector;
		if (taskbtn_pressed != null) {
			taskBtnSelector = PicUtil.generateStatesDrawable(taskbtn_default, taskbtn_pressed, taskbtn_pressed, null);
		} else {
			taskBtnSelector = null;
		}
		return taskBtnSelector;
	}

	/**
	 * Sticked buttons pass null as the default image, so only the pressed states show a skin.
	 */
	private StateListDrawable makeSkinForStickedBtn() {
		Drawable taskbtn_pressed = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_TASKBTN_PRESSED);
		StateListDrawable stickedBtnSelector;
		if (taskbtn_pressed != null) {
			stickedBtnSelector = PicUtil.generateStatesDrawable(null, taskbtn_pressed, taskbtn_pressed, null);
		} else {
			stickedBtnSelector = null;
		}
		return stickedBtnSelector;
	}

	/**
	 * Icon selector used on shortcut cells, folder title buttons and close buttons. Like the other
	 * makers it returns a fresh instance per call, and callers call it once per view.
	 */
	private StateListDrawable makeSkinForIcon() {
		Drawable icon_default = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_ICON_DEFAULT);
		Drawable icon_pressed = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_ICON_PRESSED);
		StateListDrawable iconSelector;
		if (icon_pressed != null) {
			iconSelector = PicUtil.generateStatesDrawable(icon_default, icon_pressed, icon_pressed, icon_pressed);
		} else {
			iconSelector = null;
		}
		return iconSelector;
	}

	/**
	 * Preview item selector; it needs both images.
	 */
	private StateListDrawable makeSkinForPagePreviewItem() {
		Drawable pagepreviewitem_default = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_PAGEPREVIEWITEM_DEFAULT);
		Drawable pagepreviewitem_pressed = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_PAGEPREVIEWITEM_PRESSED);
		StateListDrawable pagePreviewItemSelector;
		if (pagepreviewitem_default != null && pagepreviewitem_pressed != null) {
			pagePreviewItemSelector = PicUtil.generateStatesDrawable(pagepreviewitem_default, pagepreviewitem_pressed,
					pagepreviewitem_pressed, pagepreviewitem_pressed);
		} else {
			pagePreviewItemSelector = null;
		}
		return pagePreviewItemSelector;
	}

	/**
	 * Selector for plain buttons; only the pressed image is required.
	 */
	private StateListDrawable makeSkinForBtn() {
		Drawable btn_default = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_BUTTON_DEFAULT);
		Drawable btn_pressed = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_BUTTON_PRESSED);
		StateListDrawable btnSelector;
		if (btn_pressed != null) {
			btnSelector = PicUtil.generateStatesDrawable(btn_default, btn_pressed, btn_pressed, btn_pressed);
		} else {
			btnSelector = null;
		}
		return btnSelector;
	}

	/**
	 * Selector for main menu items; only the pressed image is required.
	 */
	private StateListDrawable makeSkinForMenuItem() {
		Drawable menuitem_default = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_MENUITEM_DEFAULT);
		Drawable menuitem_pressed = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_MENUITEM_PRESSED);
		StateListDrawable menuitem_selector;
		if (menuitem_pressed != null) {
			menuitem_selector = PicUtil.generateStatesDrawable(menuitem_default, menuitem_pressed, menuitem_pressed,
					menuitem_pressed);
		} else {
			menuitem_selector = null;
		}
		return menuitem_selector;
	}

	/**
	 * Selector for quick tool and new component buttons; only the pressed image is required.
	 */
	private StateListDrawable makeSkinForQuickToolItem() {
		Drawable quicktoolitem_default = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_QUICKTOOLITEM_DEFAULT);
		Drawable quicktoolitem_pressed = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_QUICKTOOLITEM_PRESSED);
		StateListDrawable quicktoolitem_selector;
		if (quicktoolitem_pressed != null) {
			quicktoolitem_selector = PicUtil.generateStatesDrawable(quicktoolitem_default, quicktoolitem_pressed,
					quicktoolitem_pressed, quicktoolitem_pressed);
		} else {
			quicktoolitem_selector = null;
		}
		return quicktoolitem_selector;
	}

	/**
	 * 加载界面上按钮风格
	 */
	private void loadBtnSkins() {
		// Each group of buttons gets skinned only when its selector can be built. The first call
		// also sets mainBtn's image, and the floating main button gets its own instance.
		StateListDrawable new_mainbtn_selector = makeSkinForMainBtn();
		if (new_mainbtn_selector != null) {
			mainBtn.setImageDrawable(new_mainbtn_selector);
			main.fMainBtn.setImageDrawable(makeSkinForMainBtn());
		}
		StateListDrawable new_taskbtn_selector = makeSkinForTaskBtn();
		if (new_taskbtn_selector != null) {
			int aiPadding = (int) getResources()
					.getDimension(R.dimen.appicon_padding);
			// The operation bar's icon and the floating app icon use task button selectors with
			// icon padding.
			targetIconView.setBackgroundDrawable(new_taskbtn_selector);
			targetIconView.setPadding(aiPadding, aiPadding, 
					aiPadding, aiPadding);
			main.fAppIcon.setBackgroundDrawable(makeSkinForTaskBtn());
			main.fAppIcon.setPadding(aiPadding, aiPadding,
					aiPadding, aiPadding);
		}
		// The icon selector styles the folder edit and close buttons, the new component close
		// button and the float bar close button, each with its own padding.
		StateListDrawable icon_selector = makeSkinForIcon();
		if (icon_selector != null) {
			int eftPadding = (int) getResources()
					.getDimension(R.dimen.foldereditbtn_padding);
			int cftPaddingLeft = (int) getResources()
					.getDimension(R.dimen.closefolderbtn_paddingleft);
			int cftPaddingRight = (int) getResources()
					.getDimension(R.dimen.closefolderbtn_paddingright);
			int cncPadding = (int) getResources()
					.getDimension(R.dimen.closenclbtn_padding);
			int cfbtPadding = (int) getResources()
					.getDimension(R.dimen.closefloatbarbtn_padding);
			editFolderTitle.setBackgroundDrawable(icon_selector);
			editFolderTitle.setPadding(eftPadding, 0, eftPadding, 0);
			closeFolderTitle.setBackgroundDrawable(makeSkinForIcon());
			closeFolderTitle.setPadding(cftPaddingLeft, 0, cftPaddingRight, 0);
			closeNewCompBtn.setBackgroundDrawable(makeSkinForIcon());
			closeNewCompBtn.setPadding(cncPadding, cncPadding,
					cncPadding, cncPadding);
			main.closeFloatBarTitle.setBackgroundDrawable(makeSkinForIcon());
			main.closeFloatBarTitle.setPadding(cfbtPadding, cfbtPadding,
					cfbtPadding, cfbtPadding);
		}
		loadMenuItemSkin();
		loadQuickToolItemSkin();
		// The new component buttons use quick tool item selectors.
		StateListDrawable new_quicktoolitem_selector = makeSkinForQuickToolItem();
		if (new_quicktoolitem_selector != null) {
			int ncPadding = (int) getResources()
					.getDimension(R.dimen.newcompbtn_padding);
			shortcutBtn.setBackgroundDrawable(new_quicktoolitem_selector);
			shortcutBtn.setPadding(ncPadding, ncPadding, ncPadding, ncPadding);
			widgetBtn.setBackgroundDrawable(makeSkinForQuickToolItem());
			widgetBtn.setPadding(ncPadding, ncPadding, ncPadding, ncPadding);
			folderBtn.setBackgroundDrawable(makeSkinForQuickToolItem());
			folderBtn.setPadding(ncPadding, ncPadding, ncPadding, ncPadding);
			clearallBtn.setBackgroundDrawable(makeSkinForQuickToolItem());
			clearallBtn.setPadding(ncPadding, ncPadding, ncPadding, ncPadding);
		}
		loadNormalBtnSkin();
	}

	/**
	 * 菜单项都共同的风格
	 */
	private void loadMenuItemSkin() {
		// Main menu buttons share one padding and each gets its own selector.
		StateListDrawable new_menuitem_selector = makeSkinForMenuItem();  
		if (new_menuitem_selector != null) {
			int mPadding = (int) getResources().getDimension(
					R.dimen.menuitem_padding);
			addBtn.setBackgroundDrawable(new_menuitem_selector);
			addBtn.setPadding(mPadding, 0, mPadding, 0);
			ctBtn.setBackgroundDrawable(makeSkinForMenuItem());
			ctBtn.setPadding(mPadding, 0, mPadding, 0);
			cwpBtn.setBackgroundDrawable(makeSkinForMenuItem());
			cwpBtn.setPadding(mPadding, 0, mPadding, 0);
			dsBtn.setBackgroundDrawable(makeSkinForMenuItem());
			dsBtn.setPadding(mPadding, 0, mPadding, 0);
			ssBtn.setBackgroundDrawable(makeSkinForMenuItem());
			ssBtn.setPadding(mPadding, 0, mPadding, 0);
			helpBtn.setBackgroundDrawable(makeSkinForMenuItem());
			helpBtn.setPadding(mPadding, 0, mPadding, 0);
		}
	}

	/**
	 * 快捷工具栏共同的风格
	 */
	private void loadQuickToolItemSkin() {
		// Quick tool buttons keep their icons at the top, so only the top padding is set.
		StateListDrawable new_quicktoolitem_selector = makeSkinForQuickToolItem();
		if (new_quicktoolitem_selector != null) {
			int qPadding = (int) getResources().getDimension(
					R.dimen.quickbtn_padding);
			quickMainBtn.setBackgroundDrawable(new_quicktoolitem_selector);
			quickMainBtn.setPadding(0, qPadding, 0, 0);
			quickMenu.setBackgroundDrawable(makeSkinForQuickToolItem());
			quickMenu.setPadding(0, qPadding, 0, 0);
			quickPreview.setBackgroundDrawable(makeSkinForQuickToolItem());
			quickPreview.setPadding(0, qPadding, 0, 0);
			quickSearch.setBackgroundDrawable(makeSkinForQuickToolItem());
			quickSearch.setPadding(0, qPadding, 0, 0);
		}
	}

	/**
	 * 界面上普通按钮风格加载
	 */
	private void loadNormalBtnSkin() {
		// Operation bar buttons, search and theme apply buttons, and both top bar menus get plain
		// button selectors.
		StateListDrawable new_btn_selector = makeSkinForBtn();
		if (new_btn_selector != null) {
			oprTextViewFirst.setBackgroundDrawable(new_btn_selector);
			oprTextViewMore.setBackgroundDrawable(makeSkinForBtn());
			searchBtn.setBackgroundDrawable(makeSkinForBtn());
			applyThemeBtn.setBackgroundDrawable(makeSkinForBtn());
			int tbmPadding = (int) getResources().getDimension(
					R.dimen.topmenu_padding);
			topBarMenu.setBackgroundDrawable(makeSkinForBtn());
			topBarMenu.setPadding(tbmPadding, 0, tbmPadding, 0);
			topBarTagMenu.setBackgroundDrawable(makeSkinForBtn());
			topBarTagMenu.setPadding(tbmPadding, 0, tbmPadding, 0);
		}
	}

	/**
	 * 加载边线、滑动块、文件夹图标等等
	 */
	private void loadOtherSkins() {
		// Border lines are used only when the skin has both. The new component line always uses
		// the landscape line, and then fresh instances are fetched for the tab lines.
		borderLine4Port = main.tHelper
				.getSkinDrawable(ThemeHelper.INDEX_BORDERLINE_4PORT);
		borderLine4Land = main.tHelper
				.getSkinDrawable(ThemeHelper.INDEX_BORDERLINE_4LAND);
		if (borderLine4Port != null && borderLine4Land != null) {
			ImageView ncBorderLine = (ImageView) findViewById(R.id.nc_bline);
			ncBorderLine.setImageDrawable(borderLine4Land);
			borderLine4Port = null;
			borderLine4Land = null;
			// In portrait the main tab border uses the portrait line and both separators the
			// landscape one; landscape swaps them. The two separators share one drawable instance.
			if (this.port) {
				ImageView imgView = (ImageView) findViewById(
						R.id.tab_borderline);
				borderLine4Port = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_BORDERLINE_4PORT);
				imgView.setImageDrawable(borderLine4Port);
				borderLine4Land = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_BORDERLINE_4LAND);
				imgView = (ImageView) findViewById(R.id.tab_bline1);
				imgView.setImageDrawable(borderLine4Land);
				imgView = (ImageView) findViewById(R.id.tab_bline2);
				imgView.setImageDrawable(borderLine4Land);
			} else {
				ImageView imgView = (ImageView) findViewById(
						R.id.tab_borderline);
				borderLine4Land = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_BORDERLINE_4LAND);
				imgView.setImageDrawable(borderLine4Land);
				borderLine4Port = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_BORDERLINE_4PORT);
				imgView = (ImageView) findViewById(R.id.tab_bline1);
				imgView.setImageDrawable(borderLine4Port);
				imgView = (ImageView) findViewById(R.id.tab_bline2);
				imgView.setImageDrawable(borderLine4Port);
			}
		}
		Drawable slider;
		if (port) {
			slider = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_SLIDER_PORT);
		} else {
			slider = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_SLIDER_LAND);
		}
		if (slider != null)
			tabSlider.setImageDrawable(slider);
		Drawable skinDrawable = main.tHelper
				.getSkinDrawable(ThemeHelper.INDEX_FOLDERICON);
		// The skin's folder icon is scaled to the system icon size; without it Main's default icon
		// is used. folderTitleText shows it either way.
		if (skinDrawable != null) {
			skinDrawable = PicUtil.zoomDrawable(skinDrawable, main.iconsize,
					main.iconsize);
			folderIcon = skinDrawable;
		} else {
			folderIcon = main.folderIcon;
		}
		folderTitleText.setCompoundDrawablesWithIntrinsicBounds(folderIcon,
				null, null, null);
	}
	
	/**
	 * 加载默认风格
	 */
	private void loadSkinDefault() {
		// Used when no skin applies: only Main's defaults for the folder icon and window
		// background are taken.
		if (!main.hasInitBackgrounds) {
			main.hasInitBackgrounds = true;
			main.initDefaultSkin();
		}
		folderIcon = main.folderIcon;
		windowBG = main.windowBG;
	}

	/**
	 * Adds the app to the current folder.
	 *
	 * @param app the app
	 */
	private void addToCurrentFolder(AppInfo app) {
		// Inserts a folder-item copy of app into the folder shown by folderFlipper, saves its row,
		// adds it to folderDataMap and rebuilds the folder pages.
		if (app != null) {
			AppInfo newapp = new AppInfo(app);
			// The copy becomes a folder item in the folder's container, so the original item is left as
			// it was.
			newapp.setType(AppInfo.TYPE_FOLDERITEM);
			int curPage = folderFlipper.getCurrentPage();
			// The folder is found from the current folder page through folderPageStartIndex, so
			// the folder frame must have been laid out by updateFolderList.
			int fiIndex = folderPageToFolderInfoIndex(curPage);
			FolderInfo fi = folderInfoList.get(fiIndex);
			newapp.container = fi.container;
			ContentValues values = new ContentValues();
			// Screen -1 marks a folder content row, so loadDesktopData skips it and
			// loadFoldersData picks it up.
			writeContainerAndScreen(values, newapp.container, -1);
			writeAppInfo(values, newapp);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			newapp.id = db.insert("desktop", null, values);
			db.close();
			// SQLiteDatabase.insert returns -1 on failure; in that case memory is left unchanged
			// and no page is rebuilt.
			if (newapp.id != -1) {
				ArrayList<AppInfo> folderDataList = folderDataMap
						.get(fi.container);
				folderDataList.add(newapp);
				updateFolderList();
				if (main.show_hints) {	//是否显示提示
					// The success text reflects oprState at the time of the call, so it reads as
					// cut or copy success.
					if (oprState == OPR_CUT) {
						Toast.makeText(mContext, R.string.oprcut_success,
								Toast.LENGTH_LONG).show();
					} else if (oprState == OPR_COPY) {
						Toast.makeText(mContext, R.string.oprcopy_success,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * 初始化DeskFlipper
	 */
	private void initDeskFlipper() {
		// Clamps the home page into range and saves it. With 3 pages a stored default of 5 becomes
		// 2.
		main.default_page = Math.max(0, 
				Math.min(main.default_page, main.pages_count - 1));
		main.putDesktopSettings();
		// Rebuilds every desk page from scratch and reloads the rows. onCreate, clearing the
		// desktop and closing the preview frame after page edits all run this.
		dFlipper.setLauncher(this);
		if (main.scroll_wp) {
			dFlipper.setWMAvailable(true);
		} else {
			dFlipper.setWMAvailable(false);
		}
		// The flipper clears its drawing cache after scrolling; folderFlipper is set up the same
		// way.
		dFlipper.setWillClearCacheAfterScrolling(true);
		dFlipper.setCycleFlipping(main.desk_cycle_flipping);
		// Padding and cell sizes come from dimensions and are also used by drawer pages and
		// rectToCell.
		longPadding = (int) getResources().getDimension(
				R.dimen.longpadding);
		shortPadding = (int) getResources().getDimension(
				R.dimen.shortpadding);
		cellWidth = (int) getResources().getDimension(
				R.dimen.cell_width);
		cellHeight = (int) getResources().getDimension(
				R.dimen.cell_height);
		// Stops any scroll before the pages are removed.
		dFlipper.abortScrollAnimation();
		dFlipper.removeAllViews();
		for (int i = 0; i < main.pages_count; i++) {
			DeskPage page = new DeskPage(mContext);
			page.setPageIndex(i);
			page.initSize(cellWidth, cellHeight, 
					longPadding, shortPadding);
			// The desktop grid is numColumns by numColumns, so checkOccupied, findSlot and findDFS
			// give the same bounds in both orientations.
			shortCells = longCells = main.numColumns;
			page.initCells(shortCells, longCells, port);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			page.setLayoutParams(params);
			// Each page gets the context menu, the touch recorder and the long-press handler,
			// which together give the pressed-cell create and paste.
			page.setOnCreateContextMenuListener(deskPageContextMenuListener);
			page.setOnTouchListener(deskPageOnTouchListener);
			page.setOnLongClickListener(deskPageOnLongClickListener);
			page.setHapticFeedbackEnabled(false);
			if (main.show_empty_page_hint) {
				page.setShowEmptyPageHint(true);
			} else {
				page.setShowEmptyPageHint(false);
			}
			dFlipper.addView(page);
		}
		// Rows can be placed only after all pages exist, because each row names its page by
		// screen.
		loadDesktopData();
	}

	/**
	 * 加载桌面数据
	 */
	private void loadDesktopData() {
		// Locks "INITDESKTOP", the same lock held by deletePage and refreshDesktopShortcut, so
		// those never run during a reload.
		synchronized ("INITDESKTOP") {
			// All desktop memory is cleared first, since the pages were rebuilt empty.
			shortcutItemsList.clear();
			appWidgetsList.clear();
			folderMap.clear();
			folderInfoList.clear();
			folderDataMap.clear();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Only rows with screen 0 or more are desktop items; folder contents carry screen -1.
			// Rows come in screen order.
			Cursor cursor = db.query("desktop", null, "(screen>=0)", null, null,
					null, "screen");
			try {
				final int idIndex = cursor
						.getColumnIndexOrThrow("_id");
				final int containerIndex = cursor
						.getColumnIndexOrThrow("container");
				final int screenIndex = cursor
						.getColumnIndexOrThrow("screen");
				final int cxIndex = cursor
						.getColumnIndexOrThrow("cellX");
				final int cyIndex = cursor
						.getColumnIndexOrThrow("cellY");
				final int sxIndex = cursor
						.getColumnIndexOrThrow("spanX");
				final int syIndex = cursor
						.getColumnIndexOrThrow("spanY");
				// title, pkg, intent, icon, type, appWidgetId
				final int titleIndex = cursor
						.getColumnIndexOrThrow("title");
				final int pkgIndex = cursor
						.getColumnIndexOrThrow("pkg");
				final int intentIndex = cursor
						.getColumnIndexOrThrow("intent");
				final int iconIndex = cursor
						.getColumnIndexOrThrow("icon");
				final int typeIndex = cursor
						.getColumnIndexOrThrow("type");
				final int appWidgetIDIndex = cursor
						.getColumnIndexOrThrow("appWidgetId");
				try {
					// Any exception while reading a row ends the loop: later rows are not placed,
					// and a toast reports the load error.
					while (cursor.moveToNext()) {
						int type = cursor.getInt(typeIndex);
						DeskPage.CellInfo cellInfo = new DeskPage.CellInfo();
						AppInfo app = new AppInfo();
						long id = cursor.getInt(idIndex);
						long container = cursor.getInt(containerIndex);
						int screen = cursor.getInt(screenIndex);
						int cx = cursor.getInt(cxIndex);
						int cy = cursor.getInt(cyIndex);
						int sx = cursor.getInt(sxIndex);
						int sy = cursor.getInt(syIndex);
						app.id = id;
						app.container = container;
						app.title = cursor.getString(titleIndex);
						app.pkg = cursor.getString(pkgIndex);
						String intentUri = cursor.getString(intentIndex);
						// Intents are stored as URI strings by writeAppInfo; an empty or missing
						// value leaves the intent null.
						if (intentUri != null && !intentUri.equals("")) {
							app.intent = Intent.parseUri(intentUri, 0);
						}
						Bitmap iconBitmap = getIconFromCursor(cursor,
								iconIndex);
						if (iconBitmap != null) {
							// Density 0 is Bitmap.DENSITY_NONE, so the stored icon is drawn at its
							// own pixel size without density scaling.
							iconBitmap.setDensity(0);
							BitmapDrawable bd = new BitmapDrawable(iconBitmap);
							app.icon = bd;
							// filtered marks an icon as already sized, so the drawer and task code
							// do not scale it again.
							app.filtered = true;
						}
						cellInfo.cellX = cx;
						cellInfo.cellY = cy;
						cellInfo.spanX = sx;
						cellInfo.spanY = sy;
						app.setType(type);
						// shortcut or folder
						if ((type & AppInfo.TYPE_SHORTCUTITEM) == AppInfo.TYPE_SHORTCUTITEM
								|| (type & AppInfo.TYPE_FOLDER) == AppInfo.TYPE_FOLDER) {
							// Folder rows also register the folder: a FolderInfo and an empty
							// content list, which loadFoldersData fills later. The folder icon
							// comes from the skin or default, because folder rows store no icon.
							if ((type & AppInfo.TYPE_FOLDER) 
									== AppInfo.TYPE_FOLDER) {
								app.icon = folderIcon;
								FolderInfo fi = new FolderInfo();
								fi.container = app.container;
								fi.title = app.title;
								fi.screen = screen;
								folderInfoList.add(fi);
								folderDataMap.put(fi.container,
										new ArrayList<AppInfo>());
							}
							if (!createAndAddShortcutItemFromDatabase(app, 
									id, container, screen, cellInfo)) {
								System.out.println("shortcut id="
										+ id + ", screen=" + screen
										+ ": failed!");
							}
						}
						// app widget
						if ((type & AppInfo.TYPE_WIDGETITEM) == AppInfo.TYPE_WIDGETITEM) {
							// Widget rows are rebuilt from their stored widget id and the provider
							// info the AppWidgetManager returns for it.
							int appWidgetID = cursor.getInt(appWidgetIDIndex);
							if (appWidgetID >= 0) {
								AppWidgetProviderInfo appWidgetProviderInfo = appWidgetManager
										.getAppWidgetInfo(appWidgetID);
								createAndAddWidgetFromDatabase(app, id, 
										container, screen, appWidgetID, 
										appWidgetProviderInfo, cellInfo);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println(getString(R.string.error_loaddesk));
					Toast.makeText(mContext, R.string.error_loaddesk,
							Toast.LENGTH_LONG).show();
				}
			} finally {
				// The cursor is closed even when reading fails.
				cursor.close();
			}
			db.close();
		}
	}

	/**
	 * 加载文件夹里快捷方式数据
	 */
	private void loadFoldersData() {
		// For each folder, replaces its content list with the rows of its container that have
		// screen below 0, in _id order. It locks "INITFOLDERS", shared with refreshFolderShortcut.
		synchronized ("INITFOLDERS") {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			for (FolderInfo f : folderInfoList) {
				long i = f.container;
				final Cursor cursor = db.query("desktop", 
						new String[] { 
						"_id",
						"title", 
						"pkg", 
						"intent",
						"icon", "type" },
						"(container=" + i + " and screen<0)", null, null, null,
						"_id");
				// Creates a list for a folder that has none, so the clear below always has a list.
				if (folderDataMap.get(i) == null) {
					folderDataMap.put(i, new ArrayList<AppInfo>());
				}
				ArrayList<AppInfo> folderDataList = folderDataMap.get(i);
				folderDataList.clear();
				try {
					final int idIndex = cursor
							.getColumnIndexOrThrow("_id");
					final int titleIndex = cursor
							.getColumnIndexOrThrow("title");
					final int pkgIndex = cursor
							.getColumnIndexOrThrow("pkg");
					final int intentIndex = cursor
							.getColumnIndexOrThrow("intent");
					final int iconIndex = cursor
							.getColumnIndexOrThrow("icon");
					final int typeIndex = cursor
							.getColumnIndexOrThrow("type");
					try {
						while (cursor.moveToNext()) {
							int type = cursor.getInt(typeIndex);
							AppInfo app = new AppInfo();
							app.id = cursor.getInt(idIndex);
							app.container = i;
							app.title = cursor.getString(titleIndex);
							app.pkg = cursor.getString(pkgIndex);
							String intentUri = cursor.getString(intentIndex);
							if (intentUri != null && !intentUri.equals("")) {
								app.intent = Intent.parseUri(intentUri, 0);
							}
							Bitmap iconBitmap = getIconFromCursor(cursor,
									iconIndex);
							if (iconBitmap != null) {
								iconBitmap.setDensity(0);
								BitmapDrawable bd = new BitmapDrawable(iconBitmap);
								app.icon = bd;
								app.filtered = true;
							}
							app.setType(type);
							folderDataList.add(app);
						}
					} catch (Exception e) {
						// A failure stops reading this folder's rows with a toast; the loop then
						// goes on with the next folder.
						System.out.println(getString(R.string.error_loadfolder));
						Toast.makeText(mContext, R.string.error_loadfolder,
								Toast.LENGTH_LONG).show();
					}
				} finally {
					cursor.close();
				}
			}
			db.close();
		}
	}

	/**
	 * Gets the icon from cursor.
	 *
	 * @param c the cursor
	 * @param iconIndex the icon index
	 * @return the decoded icon, or null
	 */
	Bitmap getIconFromCursor(Cursor c, int iconIndex) {
		// A null blob, as on folder rows which store no icon, makes data.length throw inside the
		// try, so the result is null like an undecodable blob.
		byte[] data = c.getBlob(iconIndex);
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
		}
		return bitmap;
	}

	/**
	 * Creates the and add shortcut item from database.
	 *
	 * @param app the app
	 * @param id the id
	 * @param container the container
	 * @param screen the screen
	 * @param cellInfo the cell info
	 * @return true, if successful
	 */
	public boolean createAndAddShortcutItemFromDatabase(AppInfo app, long id,
			long container, int screen, DeskPage.CellInfo cellInfo) {
		// Places a stored shortcut or folder at its saved cell without checking occupancy and
		// always returns true. Folders are indexed by container in folderMap; other items join
		// shortcutItemsList.
		View view = makeViewForShortcut(app);
		view.setTag(app);
		dFlipper.addInScreen(view, screen, cellInfo.cellX, cellInfo.cellY,
				cellInfo.spanX, cellInfo.spanY);
		if ((app.getType() & AppInfo.TYPE_FOLDER) != AppInfo.TYPE_FOLDER) {
			shortcutItemsList.add(view);
		} else {
			folderMap.put(app.container, view);
		}
		dFlipper.postInvalidate();
		return true;
	}
	
	//================================Widget代码==============================================

	/**
	 * Creates the and add widget from database.
	 *
	 * @param app the app
	 * @param id the id
	 * @param container the container
	 * @param screen the screen
	 * @param appWidgetId the app widget id
	 * @param appWidgetProviderInfo the app widget provider info
	 * @param cellInfo the cell info
	 */
	private void createAndAddWidgetFromDatabase(AppInfo app, long id,
			long container, int screen, int appWidgetId,
			AppWidgetProviderInfo appWidgetProviderInfo, DeskPage.CellInfo cellInfo) {
		// Recreates a stored widget's host view at its saved cell. The tag layout {AppInfo, id,
		// provider info} matches what delItem and the long-press handler cast.
		AppWidgetHostView hostView = mAppWidgetHost
				.createView(mContext, appWidgetId, appWidgetProviderInfo);
		hostView.setTag(new Object[] {app, appWidgetId,
				appWidgetProviderInfo});
		hostView.setOnLongClickListener(hostViewOnLongClickListener);
		hostView.setHapticFeedbackEnabled(false);
		dFlipper.addInScreen(hostView, screen, cellInfo.cellX, cellInfo.cellY,
				cellInfo.spanX, cellInfo.spanY);
		appWidgetsList.add(hostView);
		// startListening is called after every widget is added so the host receives updates.
		mAppWidgetHost.startListening();
		dFlipper.postInvalidate();
	}


    /**
     * Sizes the drawer grid from appGrid's measured size divided by the cell size. In portrait the
     * width gives the short side; in landscape the height does.
     */
    private void initAppFlipper() {
        appGrid.setLauncher(this);

        appGrid.setCycleFlipping(main.app_cycle_flipping);

        if (port) {
            appShortCells = (int) (appGrid.getWidth() * 1.0f / cellWidth);
            appLongCells = (int) (appGrid.getHeight() * 1.0f / cellHeight);
        } else {
            appShortCells = (int) (appGrid.getHeight() * 1.0f / cellHeight);
            appLongCells = (int) (appGrid.getWidth() * 1.0f / cellWidth);
        }
        // Clamped to 1 to 8 long cells and 1 to 6 short cells. An 800 px wide portrait drawer with
        // 96 px cells gives 8, which is cut to 6.
        appLongCells = Math.max(1, Math.min(appLongCells, 8));
        appShortCells=Math.max(1,Math.min(appShortCells,6));

        // Every page change derives the tab from the page index and posts a tab state refresh.
        appGrid.setOnPageIndexChangedListener(new DeskFlipper.OnPageIndexChangedListener() {

            public void onPageIndexChanged(DeskFlipper flipper) {
                int index = flipper.getCurrentPage();
                refreshTabState(index);
            }
        });

    }

    /**
     * Folder page changes move the label highlight. Folder rows are loaded from the database here.
     */
    private void initFolderFlipper() {
        folderFlipper.setLauncher(this);
        folderFlipper.setOnPageIndexChangedListener(new DeskFlipper.OnPageIndexChangedListener() {

            public void onPageIndexChanged(DeskFlipper flipper) {
                int index = flipper.getCurrentPage();
                refreshLabelState(index);
            }
        });
        folderFlipper.setWillClearCacheAfterScrolling(true);
        folderFlipper.setFastScroll(false);

        loadFoldersData();
    }



    private void getConstance() {
        // Main is the application object, so settings and lists shared with other screens live
        // there.
        main = (Main) getApplicationContext();
        mContext = this;
        inflater = LayoutInflater.from(this);
        // Every orientation choice in this class follows port, which is fixed here from the
        // creation configuration.
        port = (config.orientation != Configuration.ORIENTATION_LANDSCAPE);

        settIntent = new Intent(mContext, Settings.class);
        helpIntent = new Intent(mContext, UserGuide.class);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // The database named "slide_on_desk" holds the "desktop" table for items, folders and
        // their contents.
        dbHelper = new DatabaseHelper(this, "slide_on_desk");

        ViewConfiguration configuration = ViewConfiguration.get(mContext);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();

        topTitleStrings = new String[]{
                getString(R.string.recent_title),
                getString(R.string.allapp_title),
                getString(R.string.fav_title)
        };

        scrwidth = getWindowManager().getDefaultDisplay().getWidth();
        scrheight = getWindowManager().getDefaultDisplay().getHeight();

        DPI = getResources().getDisplayMetrics().densityDpi;
        // iratio example: a 720 px wide screen gives 1.5; sratio for 720x1280 gives about 1.78.
        iratio = (float) (scrwidth * 1.0 / 480.0);
        sratio = (float) (scrheight * 1.0 / scrwidth);

        main.scrwidth = scrwidth;
        main.scrheight = scrheight;
        main.DPI = DPI;
        main.iratio = iratio;
        main.sratio = sratio;

        // Uses the system app icon size. When that reads 0 or less, the size is chosen by density
        // bucket: up to 120 dpi gives 36, up to 160 gives 48, up to 240 gives 72, higher gives 96.
        main.iconsize = (int) getResources().getDimension(android.R.dimen.app_icon_size);
        System.out.println("system icon size=" + main.iconsize);
        if (main.iconsize <= 0) {
            if (DPI <= DisplayMetrics.DENSITY_LOW) {
                main.iconsize = 36;
            } else if (DPI <= DisplayMetrics.DENSITY_MEDIUM) {
                main.iconsize = 48;
            } else if (DPI <= DisplayMetrics.DENSITY_HIGH) {
                main.iconsize = 72;
            } else {
                main.iconsize = 96;
            }
        }
        // Large screens get more items and columns by density. 1280x800 at 160 dpi gives 30 items
        // and 8 columns; 1024x600 at 240 dpi gives 20 and 5; an 800x480 screen gives 12 and 4.
        if (scrwidth >= 1280 || scrheight >= 1280) {
            main.maxItemCount = 30;
            if (DPI<=DisplayMetrics.DENSITY_MEDIUM) {
                main.numColumns = 8;
            }else if(DPI<=DisplayMetrics.DENSITY_HIGH) {
                main.numColumns = 6;
            }else{
                main.numColumns = 5;
            }
        } else if (scrwidth >= 1024 || scrheight >= 1024) {
            main.maxItemCount = 20;
            if (DPI<=DisplayMetrics.DENSITY_MEDIUM) {
                main.numColumns = 6;
            }else if(DPI<=DisplayMetrics.DENSITY_HIGH) {
                main.numColumns = 5;
            }else{
                main.numColumns = 4;
            }
        } else {
            main.maxItemCount = 12;
            main.numColumns = 4;
        }

        sidebarHeight = (int) getResources().getDimension(R.dimen.sidebar_height);
        main.sidebarHeight = sidebarHeight;
        tabHeight = (int) getResources().getDimension(R.dimen.tab_height);
        main.tabHeight = tabHeight;
        oprMargin = (int) getResources().getDimension(R.dimen.oprbar_margin);

        pdHandler = new ProgressDialogHandler(mContext);
        dcHandler = new DeskComponentHandler(this);

        // The first-use dialog: OK opens the user guide; cancel posts a notification with id 1000
        // that leads to the guide later.
        firstUseDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.firstusedialog_title)
                .setView(inflater.inflate(R.layout.firstuseguide, null))
                .setPositiveButton(R.string.ok2_title,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                startActivity(helpIntent);
                                overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.cancel2_title,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                String strTitle = getString(R.string.notify_suggestiontitle);
                                main.makeNotification(mContext, 1000, strTitle,
                                        strTitle, getString(R.string.notify_suggestioncontent),
                                        new Intent(mContext, UserGuide.class));
                                dialog.dismiss();
                            }
                        }).create();

        // Desktop and folder collections are created here, before any posted load runs.
        shortcutItemsList = new ArrayList<View>();
        appWidgetsList = new ArrayList<View>();

        folderMap = new HashMap<Long, View>();
        folderInfoList = new ArrayList<FolderInfo>();
        folderDataMap = new HashMap<Long, ArrayList<AppInfo>>();
        folderPageStartIndex = new HashMap<Long, Integer>();

        dInterpolator = new DecelerateInterpolator();
        // The sidebar enters bottom to top in landscape and right to left in portrait; setDisplay
        // replays it.
        if(!port) {
            sidebarAnim = AnimationUtils.loadAnimation(mContext, R.anim.bottomtoup);
        }
        else{
            sidebarAnim=AnimationUtils.loadAnimation(mContext,R.anim.righttoleft);
        }

    }

    /**
     * Finds every view and wires the drag layer. It must run after getConstance, because port
     * chooses the scroller cast.
     */
    private void findViewGroup() {
        mainLayer = (DragLayer) findViewById(R.id.mainlayer);
        dFlipper = (DeskFlipper) findViewById(R.id.dflipper);

        menuLayout = (LinearLayout) findViewById(R.id.menulayout);
        tabLayout = (FrameLayout) findViewById(R.id.tablayout);
        themeLayout = (RelativeLayout) findViewById(R.id.themelayout);
        appListLayout = (RelativeLayout) findViewById(R.id.applistlayout);

        themeSwitcher = (ImageSwitcher) findViewById(R.id.themeswitcher);
        themeGallery = (Gallery) findViewById(R.id.themegallery);
        themeTitle = (TextView) findViewById(R.id.themetitle);
        applyThemeBtn = (TextView) findViewById(R.id.applythemebtn);
        applyThemeWallpaperCheck = (CheckBox) findViewById(R.id.applythemewpcheck);

        appGrid = (DeskFlipper) findViewById(R.id.appgrid);
        folderFrame = (FrameLayout) findViewById(R.id.folderframe);
        folderLayout = (RelativeLayout) findViewById(R.id.folderrelativelayout);
        folderFlipper = (DeskFlipper) findViewById(R.id.folderflipper);
        folderSwitchLayout = (LinearLayout) findViewById(R.id.folderswitchlayout);
        folderTitleText = (TextView) findViewById(R.id.foldertitletext);
        folderLabelScroll = (HorizontalScrollView) findViewById(R.id.folderswitchscroll);
        editFolderTitle = (TextView) findViewById(R.id.editfoldertitle);
        closeFolderTitle = (TextView) findViewById(R.id.closefoldertitle);
        closeNewCompBtn = (TextView) findViewById(R.id.closenewcompbtn);

        frameRecent = (FrameLayout) findViewById(R.id.framerecent);
        frameAppList = (FrameLayout) findViewById(R.id.frameapplist);
        frameMyFav = (FrameLayout) findViewById(R.id.framemyfav);

        topTitleText = (TextView) findViewById(R.id.toptitletext);
        topBarMenu = (TextView) findViewById(R.id.topbarmenu);
        topBarTagMenu = (TextView) findViewById(R.id.topbartagmenu);
        topBarLayout = (FrameLayout) findViewById(R.id.topbarlayout);
        tabSlider = (ImageView) findViewById(R.id.tabslider);

        mainBtn = (MainBtn) findViewById(R.id.mainbtn);

        bottomBar = (RelativeLayout) findViewById(R.id.bottombar);
        delFrame = (FrameLayout) findViewById(R.id.deleteFrame);
        dragOutArea = (FrameLayout) findViewById(R.id.folderDragOutArea);
        oprBar = (LinearLayout) findViewById(R.id.oprbar);
        pgLayout = (LinearLayout) findViewById(R.id.pglayout);
        // The same id R.id.sScroll is cast to a vertical scroller in landscape and a horizontal
        // one in portrait. Only one field is set, and every use checks port first.
        if (!port) {
            sScroll_land = (SidebarVScroll) findViewById(R.id.sScroll);
        } else {
            sScroll_port = (SidebarHScroll) findViewById(R.id.sScroll);
        }
        sGrid = (LinearLayout) findViewById(R.id.sgrid);
        searchFrame = (LinearLayout) findViewById(R.id.searchlayout);
        searchEdit = (EditText) findViewById(R.id.searchedit);
        searchBtn = (Button) findViewById(R.id.searchbtn);
        itemGrid = (LinearLayout) findViewById(R.id.itemgrid);
        targetIconView = (ImageButton) findViewById(R.id.appicon);
        targetTextView = (TextView) findViewById(R.id.oprtargetname);
        oprTextViewFirst = (TextView) findViewById(R.id.oprfirst);
        oprTextViewMore = (TextView) findViewById(R.id.oprmore);

        targetAppSrc = (ImageView) findViewById(R.id.appsrcimg);

        previewFrame = (LinearLayout) findViewById(R.id.previewframe);
        previewScroll = (SidebarHScroll) findViewById(R.id.previewscroll);
        previewLayout = (LinearLayout) findViewById(R.id.previewlayout);
        pageControlFrame = (FrameLayout) findViewById(R.id.pagecontrolframe);
        moveLeft = (TextView) findViewById(R.id.moveleft);
        moveRight = (TextView) findViewById(R.id.moveright);
        delPage = (TextView) findViewById(R.id.delpage);
        addPage = (TextView) findViewById(R.id.newpage);
        setHome = (TextView) findViewById(R.id.sethome);

        quickToolsLayout = (LinearLayout) findViewById(R.id.quicktoolslayout);
        quickMenu = (TextView) findViewById(R.id.quickmenu);
        quickSearch = (TextView) findViewById(R.id.quicksearch);
        quickMainBtn = (TextView) findViewById(R.id.quickmainbtn);
        quickPreview = (TextView) findViewById(R.id.quickpreview);

        newCompLayout = (LinearLayout) findViewById(R.id.newcomplayout);
        shortcutBtn = (TextView) findViewById(R.id.shortcutbtn);
        widgetBtn = (TextView) findViewById(R.id.widgetbtn);
        folderBtn = (TextView) findViewById(R.id.folderbtn);
        clearallBtn = (TextView) findViewById(R.id.clearallbtn);
        addBtn = (TextView) findViewById(R.id.addbtn);
        ctBtn = (TextView) findViewById(R.id.ctbtn);
        cwpBtn = (TextView) findViewById(R.id.cwpbtn);
        dsBtn = (TextView) findViewById(R.id.dsbtn);
        ssBtn = (TextView) findViewById(R.id.ssbtn);
        helpBtn = (TextView) findViewById(R.id.helpbtn);

        // The drag layer gets the desk and folder flippers, the delete frame and the folder
        // drag-out area as its drop targets.
        mainLayer.setDFlipper(dFlipper);
        mainLayer.setFFlipper(folderFlipper);
        mainLayer.setDelFrame(delFrame);
        mainLayer.setDragOutArea(dragOutArea);
        mainLayer.setMainActivity(this);
        mainLayer.setPort(port);

    }

    private void setListeners() {
        setMainBtnListeners();
        setScrollBarListener();
        setTabBtnListeners();
        setOprBarListener();
        setMenuListeners();
        setNewCompBtnListeners();
        setPageControlListeners();
        setFolderFrameListeners();
        setQuickToolsListeners();
        setThemeLayoutListeners();

        // Tapping the operation bar's icon opens the target app's detail page.
        targetIconView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (targetAppInfo != null) {
                    // Folders get no detail view; the click is ignored
                    // for them.
                    if ((targetAppInfo.getType() & AppInfo.TYPE_FOLDER) != AppInfo.TYPE_FOLDER) {
                        main.viewAppDetail(mContext, targetAppInfo);
                        overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                    }
                } else {
                    Toast.makeText(mContext,
                            R.string.targetinfonotexists, Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });
        // Enter in the search field runs the search button's click.
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER: {
                        searchBtn.performClick();
                        consumed = true;
                        break;
                    }
                }
                return consumed;
            }
        });
    }

    /**
     * An empty key shows recent apps. A search runs only after the full app list has loaded;
     * before that, recent apps are shown with a toast.
     */
    private void performSearch(){
        String key=searchEdit.getText().toString();
        if(key.equals("")){
            showSearchResult(main.mRecent);
        }else{
            if(main.appListLoaded){
                searchApps(key);
                showSearchResult(searchResult);
            }
            else{
                showSearchResult(main.mRecent);
                Toast.makeText(mContext, R.string.applistnotready,
                        Toast.LENGTH_SHORT).show();
            }

        }
    }

    private void setThemeLayoutListeners() {
        applyThemeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Dialog dialog=new AlertDialog.Builder(mContext)
                        .setTitle(R.string.hint_title)
                        .setMessage(R.string.applythemehintcontent)
                        .setPositiveButton(R.string.ok3_title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                applyTheme();
                            }
                        })
                        .setNegativeButton(R.string.cancel3_title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                dialog.show();
            }
        });
    }

    /**
     * Applies the gallery's selection. "#current" only re-applies the wallpaper preference,
     * "#default" clears the stored skin, and any other entry copies its files inside. Either
     * special name is matched against fullFileName or fileName.
     */
    private void applyTheme(){
        if(main.skins != null && main.skins.size() > 0) {
            Toast.makeText(mContext, R.string.applyingtheme_title, Toast.LENGTH_SHORT).show();
            int selectedIndex = themeGallery.getSelectedItemPosition();
            // A selection past the end of the list falls back to the first entry.
            if(selectedIndex >= main.skins.size()) {
                selectedIndex = 0;
            }
            SkinInfo info = main.skins.get(selectedIndex);
            if (!"#current".equals(info.fullFileName) && !"#current".equals(info.fileName))
            {
                if(!"#default".equals(info.fullFileName) && !"#default".equals(info.fileName))
                {
                    // 复制皮肤文件到内部存储
                    main.enable_theme = false;
                    // Themes are switched off and saved before copying, so a failed copy leaves
                    // the launcher unthemed rather than half-themed.
                    main.putSkinSettings();

                    boolean applyFlag = main.tHelper.copySkinFilesToInternal(info);
                    if(!applyFlag) {
                        System.out.println("apply theme failed!");
                        Toast.makeText(mContext, R.string.applythemefailed_title, Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean check = applyThemeWallpaperCheck.isChecked();
                        main.editor.putBoolean("apply_theme_wallpaper", check);
                        main.enable_theme = true;
                        main.putSkinSettings();
                    }
                }
                else
                {
                    main.enable_theme = false;
                    main.putSkinSettings();

                    // 恢复为默认无皮肤
                    boolean clearFlag = main.tHelper.clearSkinFilesInInternal();
                    // A failure to delete the stored skin files is only logged; the wallpaper
                    // preference is still cleared and the restart dialog shown.
                    if(!clearFlag)
                    {
                        System.out.println("clear local skin files failed!");
                    }
                    main.editor.putBoolean("apply_theme_wallpaper", false);
                    main.editor.commit();
                    main.showKillSelfDialog(mContext);
                }
            }
            else
            {
                // 当前选中是“使用当前皮肤”
                boolean check = applyThemeWallpaperCheck.isChecked();
                // Keeping the current skin only does something when the wallpaper box is checked;
                // then the preference is saved and a restart offered.
                if(check) {
                    main.editor.putBoolean("apply_theme_wallpaper", check);
                    main.editor.commit();
                    main.showKillSelfDialog(mContext);
                }
                else
                {
                    Toast.makeText(mContext, R.string.noneedtoapplycurrentthemeagain_title, Toast.LENGTH_SHORT).show();
                }
            }

            // themeApplied offers a restart whenever Main reports that the skin changed.
            themeApplied();
        }
    }

    private void themeApplied() {
        if(main.isSkinChanged()){
            System.out.println("kill process to restart and apply skin!");
            // 皮肤已更换立即更新皮肤
            main.showKillSelfDialog(mContext);
        }
    }

    /**
     * One listener object takes touch, click and long click, so they share the drag state. System
     * haptics are off because vibrateIfNeeded vibrates instead.
     */
    private void setMainBtnListeners(){
        MainBtnListener mainBtnListener=new MainBtnListener();
        mainBtn.setOnTouchListener(mainBtnListener);
        mainBtn.setOnClickListener(mainBtnListener);
        mainBtn.setOnLongClickListener(mainBtnListener);
        mainBtn.setHapticFeedbackEnabled(false);
    }
	
	/**
	 * Touching the sidebar closes the operation bar when no bar animation is running. The listener
	 * returns false so the sidebar still scrolls.
	 */
	private void setScrollBarListener() {
		if(port) {
			sScroll_port.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Animation anim = oprBar.getAnimation();
					if(isOprBarShown() && (anim == null || anim.hasEnded()))
						performToggleOprBar();
					return false;
				}
			});
		} else {
			sScroll_land.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Animation anim = oprBar.getAnimation();
					if(isOprBarShown() && (anim == null || anim.hasEnded()))
						performToggleOprBar();
					return false;
				}
			});
		}
	}
	
	private class TagHolder {
		RadioButton radio = null;
		ImageButton editName = null;
	}
	
	/**
	 * Each quick tool opens its panel or action and then closes the quick tools panel.
	 */
	private void setQuickToolsListeners() {
		quickMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isMenuLayoutShown())
					performToggleMenuLayout();
				if(isQuickToolsLayoutShown())
					performToggleQuickTools();
			}
		});
		quickSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isSearchFrameShown())
					performToggleSearchFrame();
				if(isQuickToolsLayoutShown())
					performToggleQuickTools();
			}
		});
		quickMainBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainBtn.performClick();
				if(isQuickToolsLayoutShown())
					performToggleQuickTools();
			}
		});
		quickPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPreview();
				if(isQuickToolsLayoutShown())
					performToggleQuickTools();
			}
		});
	}
	
	private void setTabBtnListeners() {
		frameRecent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The three tab frames jump the drawer to the recent, all-apps or favourites
				// section.
				setTabIndex(0, false);
			}
		});
		
		frameAppList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTabIndex(1, false);
			}
		});
		
		frameMyFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTabIndex(2, false);
			}
		});
		
		topBarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the top bar expands the system status bar.
				main.expandStatusBar();
			}
		});
		
		topBarMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The top menu view is inflated once: three filter radios, then send-to,
				// hide-icons and change-order buttons, each closing the popup after its action.
				if(topMenuView==null) {
					topMenuView = inflater.inflate(R.layout.topmenu, null);
					RadioButton btn = (RadioButton)topMenuView.findViewById(R.id.radioallapps);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Changing the filter rebuilds the drawer through postUpdateAppList.
							appsFilterState = APPSFILTER_ALL;
							postUpdateAppList();
							topMenuWindow.dismiss();
						}
					});
					RadioButton btn1 = (RadioButton)topMenuView.findViewById(R.id.radiouserapps);
					btn1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							appsFilterState = APPSFILTER_USER;
							postUpdateAppList();
							topMenuWindow.dismiss();
						}
					});
					RadioButton btn2 = (RadioButton)topMenuView.findViewById(R.id.radiosysapps);
					btn2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							appsFilterState = APPSFILTER_SYS;
							postUpdateAppList();
							topMenuWindow.dismiss();
						}
					});
					TextView sendToBtn = (TextView) topMenuView.findViewById(R.id.senditemsto);
					if(main.enable_theme) {
						StateListDrawable btnSelector = makeSkinForBtn();
						if(btnSelector != null)
							sendToBtn.setBackgroundDrawable(btnSelector);
					}
					sendToBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							createAndShowSendToPopupWindow();
							topMenuWindow.dismiss();
						}
					});
					TextView hideAppIcon = (TextView) topMenuView.findViewById(R.id.hideappiconbtn);
					if(main.enable_theme) {
						StateListDrawable btnSelector = makeSkinForBtn();
						if(btnSelector != null)
							hideAppIcon.setBackgroundDrawable(btnSelector);
					}
					hideAppIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							createAndShowHideIconPopupWindow();
							topMenuWindow.dismiss();
						}
					});
					TextView changeSeqBtn = (TextView) topMenuView.findViewById(R.id.changesequencebtn);
					if(main.enable_theme) {
						StateListDrawable btnSelector = makeSkinForBtn();
						if(btnSelector != null)
							changeSeqBtn.setBackgroundDrawable(btnSelector);
					}
					changeSeqBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							createAndShowChangeSeqPopupWindow();
							topMenuWindow.dismiss();
						}
					});
					if(main.enable_theme) {
						borderLine4Port = main.tHelper.getSkinDrawable(ThemeHelper.INDEX_BORDERLINE_4PORT);
						if(borderLine4Port != null) {
							ImageView bdLine = (ImageView) topMenuView.findViewById(R.id.topmenuborderline1);
							bdLine.setImageDrawable(borderLine4Port);
						}
					}
				}
				if(topMenuWindow==null) {
					topMenuWindow = new PopupWindow(topMenuView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					topMenuWindow.setBackgroundDrawable(windowBG);
					topMenuWindow.setAnimationStyle(R.style.dialog_slidedownmenu_anim);
					topMenuWindow.setOutsideTouchable(true);
					topMenuWindow.setTouchable(true);
					topMenuWindow.setFocusable(true);
				}
				topMenuWindow.update();
				// The popup appears below the button, and only after the app list first loaded.
				if(!topMenuWindow.isShowing() && main.appListFirstLoaded)
					topMenuWindow.showAsDropDown(v);
				topMenuView.invalidate();
			}
		});
		
		// Tag menu radios and edit buttons carry their tag index as view tag, set again on every
		// opening.
		final View.OnClickListener radioItemListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object obj = v.getTag();
				if(obj == null || !(obj instanceof Integer))
					return;
				int index = (Integer)obj;
				switchFavTag(index);
				topTagMenuWindow.dismiss();
			}
		};
		final View.OnClickListener editItemListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object obj = v.getTag();
				if(obj == null || !(obj instanceof Integer))
					return;
				int index = (Integer)obj;
				renameFavTag(index);
				topTagMenuWindow.dismiss();
			}
		};
		
		topBarTagMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(topTagMenuView==null) {
					topTagMenuView = inflater.inflate(R.layout.toptagmenu, null);
					tagsGroup = (RadioGroup) topTagMenuView.findViewById(R.id.tagsgroup);
					int tmiPadding = (int) getResources().getDimension(R.dimen.topmenuitem_padding);
					TextView addTagBtn = (TextView) topTagMenuView.findViewById(R.id.addtagbtn);
					if(main.enable_theme) {
						StateListDrawable btnSelector = makeSkinForBtn();
						if(btnSelector != null) {
							addTagBtn.setBackgroundDrawable(btnSelector);
							addTagBtn.setPadding(tmiPadding, tmiPadding, tmiPadding, tmiPadding);
						}
					}
					addTagBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FavInfo info = new FavInfo();
							// Takes the next id from the counter, skipping ids already in
							// favDataMap, and saves the counter.
							do {
								info.id = main.favcounter++;
							} while(main.favDataMap.containsKey(info.id));
							main.putFavCounterSetting();
							info.name = getString(R.string.newtagname);
							main.favInfoList.add(info);
							// A new tag starts with an empty favourites record.
							main.favDataMap.put(info.id,"");
							main.putNewTag(info);
							System.out.println("new tag: id="+info.id);
							// Switches to the new tag and opens its rename dialog at once.
							final int i = main.favInfoList.size()-1;
							if(i>=0) {
								switchFavTag(i);
								renameFavTag(i);
							}
							if(main.show_hints)
								Toast.makeText(mContext, R.string.addtag_success, Toast.LENGTH_SHORT).show();
							topTagMenuWindow.dismiss();
						}
					});
					TextView delTagBtn = (TextView) topTagMenuView.findViewById(R.id.deltagbtn);
					if(main.enable_theme) {
						StateListDrawable btnSelector = makeSkinForBtn();
						if(btnSelector != null) {
							delTagBtn.setBackgroundDrawable(btnSelector);
							delTagBtn.setPadding(tmiPadding, tmiPadding, tmiPadding, tmiPadding);
						}
					}
					delTagBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The last remaining tag cannot be removed.
							if(main.favInfoList.size()<=1)
								Toast.makeText(mContext, R.string.cannot_delalltags, Toast.LENGTH_SHORT).show();
							else {
								Dialog dialog = new AlertDialog.Builder(mContext)
								.setTitle(R.string.removetag_title)
								.setMessage(getString(R.string.removetag_msg)+"\r\n"+main.fav_tag_name)
								.setPositiveButton(R.string.ok6_title,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Removes the current tag. switchFavTag then clamps
												// the same index to the shorter list, so removing
												// the last of 3 tags selects index 1.
												FavInfo info = main.favInfoList.get(main.curFavTagIndex);
												main.favInfoList.remove(main.curFavTagIndex);
												main.removeFavTag(info.id);
												int i = main.curFavTagIndex;
												switchFavTag(i);
												if(main.show_hints)
													Toast.makeText(mContext, R.string.removetag_success, Toast.LENGTH_SHORT).show();
											}
									})
									.setNegativeButton(R.string.cancel6_title,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
									})
									.create();
								dialog.show();
							}
							topTagMenuWindow.dismiss();
						}
					});
				}
				// Tag item views are cached by position and rebound on each opening, so names,
				// tags and the checked state follow the current favInfoList.
				if(topTagItemsCache==null) {
					topTagItemsCache = new ArrayList<View>();
				}
				tagsGroup.removeAllViews();
				int count = main.favInfoList.size();
				for(int i=0; i<count; ++i) {
					FavInfo info = main.favInfoList.get(i);
					View view;
					if(i>=topTagItemsCache.size()) {
						view = inflater.inflate(R.layout.tagitem, null);
						TagHolder h = new TagHolder();
						h.radio = (RadioButton) view.findViewById(R.id.tagradioitem);
						h.editName = (ImageButton) view.findViewById(R.id.tagedititemname);
						view.setTag(h);
						h.radio.setOnClickListener(radioItemListener);
						h.editName.setOnClickListener(editItemListener);
						topTagItemsCache.add(view);
					} else {
						view = topTagItemsCache.get(i);
					}
					TagHolder holder = (TagHolder)view.getTag();
					holder.radio.setText(info.name);
					holder.radio.setTag(i);
					holder.editName.setTag(i);
					if(main.enable_theme) {
						StateListDrawable btnSelector = makeSkinForBtn();
						if(btnSelector != null) {
							holder.editName.setBackgroundDrawable(btnSelector);
						}
					}
					if(main.curFavTagIndex==i) {
						holder.radio.setChecked(true);
					} else {
						holder.radio.setChecked(false);
					}
					tagsGroup.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				}
				if(topTagMenuWindow==null) {
					topTagMenuWindow = new PopupWindow(topTagMenuView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					topTagMenuWindow.setBackgroundDrawable(windowBG);
					topTagMenuWindow.setAnimationStyle(R.style.dialog_slidedownmenu_anim);
					topTagMenuWindow.setOutsideTouchable(true);
					topTagMenuWindow.setTouchable(true);
					topTagMenuWindow.setFocusable(true);
				}
				topTagMenuWindow.update();
				if(!topTagMenuWindow.isShowing() && main.appListFirstLoaded)
					topTagMenuWindow.showAsDropDown(v, -90, 0);
			}
		});
	}
	
	/**
	 * Builds the change-order popup once. Its two buttons open SequenceChanger for favourites or
	 * sticked items.
	 */
	private void createAndShowChangeSeqPopupWindow() {
		if(changeSeqWindowView == null) {
			changeSeqWindowView = inflater.inflate(R.layout.changesequence_menu, null);
			
			TextView changeFavBtn = (TextView) changeSeqWindowView.findViewById(R.id.itemchangefav);
			if(main.enable_theme) {
				StateListDrawable btnSelector = makeSkinForBtn();
				if(btnSelector != null)
					changeFavBtn.setBackgroundDrawable(btnSelector);
			}
			changeFavBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendBundleToSequenceChanger(Main.CODE_SEQUENCECHANGER, Main.ID_FAV);
					changeSeqWindow.dismiss();
				}
			});
			TextView changeStickedBtn = (TextView) changeSeqWindowView.findViewById(R.id.itemchangesticked);
			if(main.enable_theme) {
				StateListDrawable btnSelector = makeSkinForBtn();
				if(btnSelector != null)
					changeStickedBtn.setBackgroundDrawable(btnSelector);
			}
			changeStickedBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendBundleToSequenceChanger(Main.CODE_SEQUENCECHANGER, Main.ID_STICKED);
					changeSeqWindow.dismiss();
				}
			});
		}
		if(changeSeqWindow==null) {
			changeSeqWindow = new PopupWindow(changeSeqWindowView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			changeSeqWindow.setBackgroundDrawable(windowBG);
			changeSeqWindow.setAnimationStyle(R.style.dialog_slidedownmenu_anim);
			changeSeqWindow.setOutsideTouchable(true);
			changeSeqWindow.setTouchable(true);
			changeSeqWindow.setFocusable(true);
		}
		changeSeqWindow.update();
		if(!changeSeqWindow.isShowing())
			changeSeqWindow.showAsDropDown(topBarMenu);
	}	// 过滤的应用item供Popupwindow中使用


	
	/**
	 * Hide icons popup: the grid lists all apps, with a box checked for every app already hidden.
	 * Nothing opens before the app list has loaded.
	 */
	private void createAndShowHideIconPopupWindow() {
		if (!main.appListLoaded) {
			Toast.makeText(mContext, R.string.failedofappsnotloadedandretry, Toast.LENGTH_SHORT).show();
			return;
		}

		if (hideIconWindowView == null) {
			hideIconWindowView = inflater.inflate(R.layout.hideappiconlayout, null);
			
			hideIconItemsGrid = (GridView) hideIconWindowView.findViewById(R.id.hideappiconsgrid);
			// The grid uses the same column count as the desktop.
			hideIconItemsGrid.setNumColumns(main.numColumns);
			
			TextView hideIconOk = (TextView) hideIconWindowView.findViewById(R.id.hideappiconok);
			if (main.enable_theme) {
				StateListDrawable btnSelector = makeSkinForBtn();
				if (btnSelector != null)
					hideIconOk.setBackgroundDrawable(btnSelector);
			}
			hideIconOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startHideIcon();
					hideIconWindow.dismiss();
				}
			});
			
			TextView hideIconCancel = (TextView) hideIconWindowView.findViewById(R.id.hideappiconcancel);
			if (main.enable_theme) {
				StateListDrawable btnSelector = makeSkinForBtn();
				if (btnSelector != null)
					hideIconCancel.setBackgroundDrawable(btnSelector);
			}
			hideIconCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (main.show_hints) {
						Toast.makeText(mContext, R.string.oprcanceled, Toast.LENGTH_SHORT).show();
					}
					hideIconWindow.dismiss();
				}
			});

			TextView selectAllBtn = (TextView) hideIconWindowView.findViewById(R.id.hideappiconselectall);
			if (main.enable_theme) {
				StateListDrawable btnSelector = makeSkinForBtn();
				if (btnSelector != null)
					selectAllBtn.setBackgroundDrawable(btnSelector);
			}
			selectAllBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (hideIconItemsSelected != null) {
						int count = hideIconItemsSelected.length;
						for (int i = 0; i < count; i++) {
							hideIconItemsSelected[i] = true;
						}
					}
					
					if (hideItemsAdapter != null)
						hideItemsAdapter.notifyDataSetChanged();
				}
			});
			
			TextView selectReverseBtn = (TextView) hideIconWindowView.findViewById(R.id.hideappiconselectreverse);
			if (main.enable_theme) {
				StateListDrawable btnSelector = makeSkinForBtn();
				if (btnSelector != null)
					selectReverseBtn.setBackgroundDrawable(btnSelector);
			}
			selectReverseBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (hideIconItemsSelected != null) {
						int count = hideIconItemsSelected.length;
						for (int i = 0; i < count; i++) {
							hideIconItemsSelected[i] = !hideIconItemsSelected[i];
						}
					}
					
					if (hideItemsAdapter != null)
						hideItemsAdapter.notifyDataSetChanged();
				}
			});

			TextView selectNoneBtn = (TextView) hideIconWindowView.findViewById(R.id.hideappiconselectnone);
			if (main.enable_theme) {
				StateListDrawable btnSelector = makeSkinForBtn();
				if (btnSelector != null)
					selectNoneBtn.setBackgroundDrawable(btnSelector);
			}
			selectNoneBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (hideIconItemsSelected != null) {
						int count = hideIconItemsSelected.length;
						for (int i = 0; i < count; i++) {
							hideIconItemsSelected[i] = false;
						}
					}
					
					if (hideItemsAdapter != null)
						hideItemsAdapter.notifyDataSetChanged();
				}
			});
		}

		if (hideIconWindow == null) {
			hideIconWindow = new PopupWindow(hideIconWindowView, WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			hideIconWindow.setBackgroundDrawable(windowBG);
			hideIconWindow.setAnimationStyle(R.style.dialog_slidedownmenu_anim);
			hideIconWindow.setOutsideTouchable(true);
			hideIconWindow.setTouchable(true);
			hideIconWindow.setFocusable(true);
		}
		
		ArrayList<AppInfo> apps = main.mApps;
		int appCount = apps.size();
		// Selection flags are rebuilt from hideIconsMap on every opening, indexed like main.mApps.
		hideIconItemsSelected = new boolean[appCount];
		for (int i = 0; i < appCount; i++) {
			AppInfo app = apps.get(i);
			// Each app needs an intent with a component; its flattened name is the key of
			// hideIconsMap.
			String s = app.intent.getComponent().flattenToString();
			if (s != null  && main.hideIconsMap.containsKey(s) && main.hideIconsMap.get(s).booleanValue()) {
				hideIconItemsSelected[i] = true;
			}
		}
		// The adapter is created once; later openings point it at the current list and refresh it.
		if (hideIconItemsGrid.getAdapter() == null) {
			if (hideItemsAdapter == null)
				hideItemsAdapter = new HideItemsAdapter(mContext, apps);
			
			hideIconItemsGrid.setAdapter(hideItemsAdapter);
			hideIconItemsGrid.setOnItemClickListener(new HideItemListener());
		} else {
			if (hideItemsAdapter != null) {
				hideItemsAdapter.list = apps;
				hideItemsAdapter.notifyDataSetChanged();
			}
		}

		hideIconWindow.update();
		if (!hideIconWindow.isShowing()) {
			hideIconWindow.showAtLocation(mainLayer, Gravity.CENTER, 0, 0);
		}
	}
    
    /**
     * Toggles the tapped app's flag and its cell's selected state.
     */
    class HideItemListener implements AdapterView.OnItemClickListener
    {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			if (hideIconItemsSelected != null && position < hideIconItemsSelected.length)
			{
				hideIconItemsSelected[position] = !hideIconItemsSelected[position];
				ItemHolder iHolder = (ItemHolder)view.getTag();
				if (iHolder != null)
				{
					if (hideIconItemsSelected[position])
					{
						iHolder.t.setSelected(true);
					}
					else 
					{
						iHolder.t.setSelected(false);
					}
				}
			}
			return;
		}
    	
    }

	/**
	 * Replaces the whole hidden set with the checked apps, saves it and rebuilds the drawer. It
	 * refuses when the app list changed size since the popup opened, since the flags would no
	 * longer match.
	 */
	private void startHideIcon() {
		if (!main.appListLoaded || main.mApps.size() != hideIconItemsSelected.length) {
			Toast.makeText(mContext, R.string.failedofappsnotloadedandretry, Toast.LENGTH_SHORT).show();
			return;
		}

		main.hideIconsCompList.clear();
		main.hideIconsMap.clear();
		
		for (int i = 0; i < main.mApps.size(); i++) {
			if (hideIconItemsSelected[i]) {
				AppInfo app = main.mApps.get(i);
				String s = app.intent.getComponent().flattenToString();
				
				// Hidden apps are kept both as components in hideIconsCompList and as flattened
				// names in hideIconsMap; updateAppList reads both.
				main.hideIconsCompList.add(app.intent.getComponent());
				main.hideIconsMap.put(s, true);
			}
		}
		
		main.putHideIconSettings();
		
		postUpdateAppList();
	}

	/**
	 * Bulk send popup: the grid shows the drawer's current filtered app list and the radios choose
	 * desktop, favourites or task bar.
	 */
	private void createAndShowSendToPopupWindow() {
		if (!main.appListLoaded) {
			Toast.makeText(mContext, R.string.failedofappsnotloadedandretry, Toast.LENGTH_SHORT).show();
			return;
		}

		if (sendToWindowView == null) {
			sendToWindowView = inflater.inflate(R.layout.sendtolayout, null);
			
			sendToItemsGrid = (GridView) sendToWindowView.findViewById(R.id.sendtoitemsgrid);
			sendToItemsGrid.setNumColumns(main.numColumns);
			
			RadioButton radioDesk = (RadioButton) sendToWindowView.findViewById(R.id.radioDesk);
			RadioButton radioFav = (RadioButton) sendToWindowView.findViewById(R.id.radioFav);
			RadioButton radioTaskbar = (RadioButton) sendToWindowView.findViewById(R.id.radioTaskbar);
			// Maps the pressed radio to a destination; an unknown id falls back to the desktop.
			View.OnClickListener l = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (v.getId() == radioDesk.getId())
						sendToDest = DEST_DESK;
					else if (v.getId() == radioFav.getId())
						sendToDest = DEST_FAV;
					else if (v.getId() == radioTaskbar.getId())
						sendToDest = DEST_TASKBAR;
					else sendToDest = DEST_DESK;
				}
			};
			radioDesk.setOnClickListener(l);
			radioFav.setOnClickListener(l);
			radioTaskbar.setOnClickListener(l);
			sendToRadioBtns = new RadioButton[3];
			sendToRadioBtns[0] = radioDesk;
			sendToRadioBtns[1] = radioFav;
			sendToRadioBtns[2] = radioTaskbar;
			
			TextView sendToOk = (TextView) sendToWindowView.findViewById(R.id.sendtook);
			if (main.enable_theme) {
				StateListDrawable btnSelector = makeSkinForBtn();
				if (btnSelector != null)
					sendToOk.setBackgroundDrawable(btnSelector);
			}
			sendToOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startSendTo();
					sendToWindow.dismiss();
				}
			});
			
			TextView sendToCancel = (TextView) sendToWindowView.findViewById(R.id.sendtocancel);
			if (main.enable_theme) {
				StateListDrawable btnSelector = makeSkinForBtn();
				if (btnSelector != null)
					sendToCancel.setBackgroundDrawable(btnSelector);
			}
			sendToCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (main.show_hints) {
						Toast.makeText(mContext, R.string.oprcanceled, Toast.LENGTH_SHORT).show();
					}
					sendToWindow.dismiss();
				}
			});
		}

		if (sendToWindow == null) {
			sendToWindow = new PopupWindow(sendToWindowView, WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			sendToWindow.setBackgroundDrawable(windowBG);
			sendToWindow.setAnimationStyle(R.style.dialog_slidedownmenu_anim);
			sendToWindow.setOutsideTouchable(true);
			sendToWindow.setTouchable(true);
			sendToWindow.setFocusable(true);
		}
		
		// Before the drawer was ever filtered, all apps are listed.
		if (appsFiltered == null) appsFiltered = main.mApps;	// 默认使用全部应用

		// Selections are cleared on each opening, with one flag per listed app.
		sendToItemsSelected = new boolean[appsFiltered.size()];
		if (sendToItemsGrid.getAdapter() == null) {
			if (sendToItemsAdapter == null)
				sendToItemsAdapter = new SendToItemsAdapter(mContext, appsFiltered);
			
			sendToItemsGrid.setAdapter(sendToItemsAdapter);
			sendToItemsGrid.setOnItemClickListener(new SendToItemListener());
		} else {
			if (sendToItemsAdapter != null) {
				sendToItemsAdapter.list = appsFiltered;
				sendToItemsAdapter.notifyDataSetChanged();
			}
		}
		
		// The radio matching the last destination is checked again.
		if (sendToRadioBtns != null) {
			switch (sendToDest) {
			case DEST_FAV:
				if (sendToRadioBtns[1] != null)
					sendToRadioBtns[1].setChecked(true);
				break;
			case DEST_TASKBAR:
				if (sendToRadioBtns[2] != null)
					sendToRadioBtns[2].setChecked(true);
				break;
				default:
					if (sendToRadioBtns[0] != null)
						sendToRadioBtns[0].setChecked(true);
			}
		}

		sendToWindow.update();
		if (!sendToWindow.isShowing()) {
			sendToWindow.showAtLocation(mainLayer, Gravity.CENTER, 0, 0);
		}
	}


	/**
	 * Toggles the tapped app's flag and its cell's selected state; it ignores taps when the flags
	 * are missing or shorter than the list.
	 */
	class SendToItemListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (sendToItemsSelected == null) {
				return;
			}
			if (position >= sendToItemsSelected.length) {
				return;
			}
			sendToItemsSelected[position] = !sendToItemsSelected[position];

			ItemHolder holder = (ItemHolder) view.getTag();
			if (holder == null) {
				return;
			}
			if (sendToItemsSelected[position]) {
				holder.t.setSelected(true);
			} else {
				holder.t.setSelected(false);
			}
		}
	}

	/**
	 * Sends every checked app to the chosen destination. It refuses when the apps are not loaded
	 * or the list changed size since the popup opened.
	 */
	private void startSendTo() {
		if (!main.appListLoaded || appsFiltered.size() != sendToItemsSelected.length) {
			Toast.makeText(mContext, R.string.failedofappsnotloadedandretry, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Bulk placement ignores the last pressed cell and uses the first free slot.
		hasSpecifiedParams = false;
		int length = sendToItemsSelected.length;
		switch (sendToDest) {
		case DEST_FAV:{	// 发送到收藏
			for (int i = 0; i < length; i++) {
				if (sendToItemsSelected[i]) {
					AppInfo app = appsFiltered.get(i);
					Intent intent = app.intent;
					// An app without an intent ends the method at once. Names already appended to
					// main.fav_items or main.sticked_items stay in memory, but the save and
					// refresh below do not run.
					if (intent == null)
						return;

					String cname = intent.getComponent().flattenToString();
					System.out.println(cname);
					// A name already contained in the record is skipped, so sending twice adds
					// nothing.
					if (main.fav_items.indexOf(cname) < 0) {
						main.fav_items = addComponentNameItem(main.fav_items, cname);
					}
				}
			}
			
			// The new record becomes the current tag's content and is saved.
			FavInfo info = main.favInfoList.get(main.curFavTagIndex);
			main.favDataMap.put(info.id, main.fav_items);
			main.putFavTagContent(info.id);
			main.performSetupFavItems();
			
			postUpdateAppList();
			Toast.makeText(mContext, R.string.sendtofavinbulk_success, Toast.LENGTH_SHORT).show();
			break;
		}
		case DEST_TASKBAR: {	// 发送到任务栏
			for (int i = 0; i < length; i++) {
				if (sendToItemsSelected[i]) {
					AppInfo app = appsFiltered.get(i);
					Intent intent = app.intent;
					if (intent == null)
						return;

					String cname = intent.getComponent().flattenToString();
					System.out.println(cname);
					if (main.sticked_items.indexOf(cname) < 0) {
						main.sticked_items = addComponentNameItem(main.sticked_items, cname);
					}
				}
			}
			
			main.performSetupStickedItems();
			main.putStickItemsSettings();
			// Reloading tasks redraws the sidebar with the new sticked items.
			main.loadTasks();
			Toast.makeText(mContext, R.string.sendtotaskbarinbulk_success, Toast.LENGTH_SHORT).show();
			break;
		}
		case DEST_DESK:{	// 发到桌面
			for (int i = 0; i < length; i++) {
				if (sendToItemsSelected[i]) {
					AppInfo oriApp = appsFiltered.get(i);
					// Each app goes to the desktop as a new shortcut copy; the drawer entry is
					// untouched.
					AppInfo app = new AppInfo(oriApp);
					app.setType(AppInfo.TYPE_SHORTCUTITEM);
					System.out.println(app.intent.toString());
					if (!createAndAddShortcutItem(app)) {
						// 当前页放不下时，依次尝试其他页
						int count = dFlipper.getChildCount();
						// When the current page is full, pages are tried from the first one in
						// order.
						boolean flag = false;
						for (int j = 0; j < count; j++) {
							if (createAndAddShortcutItem(app, j)) {
								flag = true;
								break;
							}
						}
						
						if (!flag) {
							Toast.makeText(this, R.string.allpageshavenospaces, Toast.LENGTH_LONG).show();
							// Once no page has room the remaining apps are not placed, and no
							// success is shown.
							return;
						}
					}
				}
			}
			
			Toast.makeText(mContext, R.string.sendtodeskinbulk_success, Toast.LENGTH_SHORT).show();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Makes tag index current after clamping it, loads its favourites record and name, rebuilds
	 * the drawer and saves the index. The title only changes while the favourites tab is showing.
	 */
	private void switchFavTag(int index) {
		main.curFavTagIndex = Math.max(0, Math.min(index, main.favInfoList.size() - 1));
		FavInfo info = main.favInfoList.get(main.curFavTagIndex);
		
		main.fav_items = main.favDataMap.get(info.id);
		main.fav_tag_name = info.name;
		if (curTabIndex == 2) {
			topTitleText.setText(main.fav_tag_name);
		}
		
		main.performSetupFavItems();
		
		postUpdateAppList();
		
		main.putCurFavTabIndexSetting();
	}
	
	/**
	 * Inserts an empty page next to pageIndex in the database and the preview strip. The desk
	 * pages are rebuilt when the preview frame closes.
	 */
	private void addPage(int pageIndex, int offset) {
		// A negative offset inserts on the left. It is clamped to no further than before page 0; a
		// positive offset is capped at the page count.
		if (offset < 0) {
			offset = Math.max((0 - pageIndex - 1), offset);
		} else if (offset > 0) {
			offset = Math.min(offset, (main.pages_count));
		}
		if (offset == 0 || pageIndex < 0 || pageIndex >= main.pages_count) {
			if (main.show_hints) {
				Toast.makeText(mContext, R.string.pagenotchanged, Toast.LENGTH_LONG).show();
			}
			return;
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// startIndex is the index of the new page; rows at that screen and above move up by one.
		// Adding right of page 1 gives startIndex 2; adding left of page 1 gives 0 + 1 = 1.
		int startIndex = (pageIndex + offset);
		if (offset < 0) startIndex++;
		
		// Rows are shifted from the last page down, so no two pages share a screen value while
		// shifting. With 4 pages and startIndex 2, screen 3 becomes 4, then 2 becomes 3.
		for (int i = main.pages_count - 1; i >= startIndex; i--) {
			values.clear();
			writeScreen(values, i + 1);
			db.update("desktop", values, "(screen=" + i + ")", null);
		}
		db.close();
		
		main.pages_count++;
		// The home page keeps pointing at the same page contents.
		if (main.default_page >= startIndex)
			main.default_page++;
		main.putDesktopSettings();
		
		if (main.show_hints) {
			Toast.makeText(mContext, R.string.addpage_success, Toast.LENGTH_LONG).show();
		}
		
		addPreview(pageIndex, offset);

		needRefreshDesktop = true;
	}
	
	/**
	 * Moves page pageIndex by offset in the database and in the preview strip; the offset is
	 * clamped to stay in range. The desk pages are rebuilt when the preview frame closes.
	 */
	private void movePage(int pageIndex, int offset) {
		if (offset < 0) {
			// Moving page 0 left clamps the offset to 0, and moving the last page right does too;
			// both end in the "page not changed" hint.
			offset = Math.max((0 - pageIndex), offset);
		} else if (offset > 0) {
			offset = Math.min(offset, (main.pages_count - 1 - pageIndex));
		}		
		if (offset == 0 || pageIndex < 0 || pageIndex >= main.pages_count) {
			if (main.show_hints) {
				Toast.makeText(mContext, R.string.pagenotchanged, Toast.LENGTH_LONG).show();
			}
			return;
		}

		boolean setDefaultFlag = (pageIndex == main.default_page);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		writeScreen(values, TEMP_INDEX);

		// The moving page's rows are parked at TEMP_INDEX so the pages between can shift into its
		// slot.
		db.update("desktop", values, "(screen=" + pageIndex + ")", null);	// 先暂存一下
		
		int endIndex = pageIndex + offset;
		// Pages between the old and new place shift one step toward the old place. Moving page 2
		// by -1: screen 2 is parked, screen 1 becomes 2, and the parked rows become 1.
		if (offset < 0) {
			for (int i = pageIndex - 1; i >= endIndex; i--) {
				values.clear();
				writeScreen(values, i + 1);
				db.update("desktop", values, "(screen=" + i + ")", null);
			}
		} else {
			for (int i = pageIndex + 1; i <= endIndex; i++) {
				values.clear();
				writeScreen(values, i - 1);
				db.update("desktop", values, "(screen=" + i + ")", null);
			}
		}

		// The parked rows take the destination index. Folder content rows keep screen -1 and never
		// match these updates.
		writeScreen(values, pageIndex + offset);
		db.update("desktop", values, "(screen=-100)", null);					
		db.close();
		
		int destIndex = pageIndex + offset;
		// The home page follows the moved page. Otherwise a home page inside the shifted range
		// moves one step with its page: up when moving left, down when moving right.
		if (setDefaultFlag) {
			main.default_page = destIndex;
			main.putDesktopSettings();
		} else {
			if (main.default_page >= endIndex && main.default_page < pageIndex) {
				main.default_page++;
			} else if (main.default_page > pageIndex && main.default_page <= endIndex) {
				main.default_page--;
			}
			main.putDesktopSettings();
		}
		
		movePreview(pageIndex, offset);

		needRefreshDesktop = true;
	}

	/**
	 * Deletes a page and everything on it, shifts later pages down and fixes the home page. The
	 * last remaining page is kept.
	 */
	private void deletePage(int deletePageIndex){
		int pageCount = main.pages_count;
		if (pageCount > 1){
			//先完成底层数据更改，再在当前显示的做后续处理
			//=============================================================
			//首先清空待删除的屏幕的所有desktop.container，包括小部件和文件夹
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// The page's rows are read first to release widget ids and drop folders with their
			// contents before the rows go.
			Cursor c = db.query("desktop", new String[]{
					"container", "type", "appWidgetId"
			}, "(screen="+deletePageIndex+")", null, null, null, null);
			try {
				int containerIndex = c.getColumnIndexOrThrow("container");
				int typeIndex = c.getColumnIndexOrThrow("type");
				int appWidgetIDIndex = c.getColumnIndexOrThrow("appWidgetId");
				long container;
				int type;
				// Locks "INITDESKTOP" so the folder and widget cleanup does not overlap a desktop
				// reload.
				synchronized ("INITDESKTOP") {//与初始化桌面数据互斥
					try {
						while (c.moveToNext()) {
							type = c.getInt(typeIndex);
							if ((type & AppInfo.TYPE_WIDGETITEM) == AppInfo.TYPE_WIDGETITEM){//是小部件
								int appWidgetID = c.getInt(appWidgetIDIndex);
								if (appWidgetID >= 0){
									// Widget ids are released with the host, since their rows are
									// deleted below.
									mAppWidgetHost.deleteAppWidgetId(appWidgetID);
								}
							} else if ((type & AppInfo.TYPE_FOLDER) == AppInfo.TYPE_FOLDER){
								//就是文件夹
								container = c.getInt(containerIndex);
								// Deleting by container removes the folder row and all its
								// contents, which carry the same container.
								db.delete("desktop", "(container="+container+")", null);
								//同时更新内存实例列表
								FolderInfo folderInfo;
								for (int it = 0; it < folderInfoList.size(); it++){
									folderInfo = folderInfoList.get(it);
									if (folderInfo.container == container){
										folderInfoList.remove(it);
										break;
									}
								}
								folderDataMap.remove(container);
							}
						}
					} catch ( Exception e ){
						System.out.println("\u5904\u7406\u6570\u636e\u5e93\u6570\u636e\u4e2d\u65ad\uff01");
					}
				}
			}finally {
				c.close();
			}
			db.close();
			//=============================================================
			//然后清空待删除的屏幕，自动往前移动余下的屏幕
			db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			// Rows left on the deleted screen go, then every later screen moves down one.
			db.delete("desktop", "(screen="+deletePageIndex+")", null);
			for (int i = deletePageIndex + 1; i < pageCount; i++){
				values.clear();
				writeScreen(values, i - 1);
				db.update("desktop", values, "(screen="+i+")", null);
			}
			db.close();
			//=============================================================
			//主页位于被删除页面之后时，前移一位
			// A home page that was the last page moves back onto the new last page.
			if (main.default_page >= deletePageIndex + 1 || main.default_page == pageCount - 1){
				// Example with 4 pages: deleting page 1 moves a home of 3 to 2, keeps a home of 0,
				// and leaves a home of 1 on the page that slid into index 1.
				main.default_page--;
			}
			pageCount--;
			main.pages_count = pageCount;
			main.putDesktopSettings();
			//删除对应预览窗口
			deletePreview(deletePageIndex);
			//最后准备刷新桌面
			needRefreshDesktop = true;
		} else {
			// With a single page nothing is deleted; the count is reset to 1 and a toast is shown.
			main.pages_count = 1;
			Toast.makeText(mContext, R.string.cannot_delallpages, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Makes pageIndex the home page, saves it and moves the home marker in the strip.
	 */
	private void pageSetToDefault(int pageIndex) {
		main.default_page = pageIndex;
		main.putDesktopSettings();
		setHomePreview(pageIndex);
		if (main.show_hints){
			Toast.makeText(mContext, R.string.sethomepage_success, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Inserts a blank preview image for a page made by addPage, at the same place the page went,
	 * and keeps the edit selection on the original page.
	 */
	private void addPreview(int pageIndex, int offset) {
		FrameLayout previewImageLayout = (FrameLayout) inflater.inflate(R.layout.previewimagelayout, null);
		ImageView image = (ImageView) previewImageLayout.findViewById(R.id.previewimage);
		image.setOnClickListener(previewImageClickListener);
		image.setOnLongClickListener(previewImageLongClickListener);
		image.setHapticFeedbackEnabled(false);
		// A blank bitmap of the current preview size stands in until makePreview draws the new
		// page.
		Bitmap emptyImage = Bitmap.createBitmap(previewImageWidth, previewImageHeight, Bitmap.Config.ARGB_8888);
		image.setImageBitmap(emptyImage);
		// The new layout is appended to the cache list rather than inserted by position.
		// updateEditingState reads each image's tag, so the cache order does not matter there.
		previewImageLayouts.add(previewImageLayout);

		// Mirrors addPage's index: left of page 1 (offset -1) gives destIndex 1, right of page 1
		// gives destIndex 2.
		if (offset < 0){
			offset ++;
		}
		int destIndex = pageIndex + offset;
		previewLayout.addView(previewImageLayout, destIndex, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		refreshPreviewsTag();
		// Inserting on the left pushes the original page right by one, so the edit selection moves
		// to pageIndex + 1.
		if (offset <= 0){
			editingPageIndex = pageIndex + 1;
		}else {
			editingPageIndex = pageIndex;
		}
		updateEditingState(editingPageIndex);
		setPreviewScrollOffset(editingPageIndex);
		previewLayout.postInvalidate();
	}

	/**
	 * Moves the preview image the same way movePage moved the page and keeps it selected for
	 * editing.
	 */
	private void movePreview(int pageIndex, int offset) {
		FrameLayout previewImageLayout = (FrameLayout) previewLayout.getChildAt(pageIndex);
		previewLayout.removeViewAt(pageIndex);

		int destIndex = pageIndex + offset;
		previewLayout.addView(previewImageLayout, destIndex, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		refreshPreviewsTag();
		editingPageIndex = destIndex;
		updateEditingState(editingPageIndex);
		setPreviewScrollOffset(editingPageIndex);
		previewLayout.postInvalidate();
	}

	/**
	 * Removes a deleted page's preview and selects the page now at that index, clamped to the last
	 * one.
	 */
	private void deletePreview(int pageIndex) {
		previewLayout.removeViewAt(pageIndex);
		refreshPreviewsTag();
		editingPageIndex = Math.max(0, Math.min(pageIndex, previewLayout.getChildCount() - 1));
		updateEditingState(editingPageIndex);
		setPreviewScrollOffset(editingPageIndex);
		previewLayout.postInvalidate();
	}

	private void setHomePreview(int pageIndex) {
		editingPageIndex = Math.max(0, Math.min(pageIndex, previewLayout.getChildCount() - 1));
		updateEditingState(editingPageIndex);
		setPreviewScrollOffset(editingPageIndex);
		previewLayout.postInvalidate();
	}

	/**
	 * Sets each preview image's tag to its position, which the click and long-click listeners use
	 * as the page index.
	 */
	private void refreshPreviewsTag() {
		FrameLayout previewImageLayout;
		ImageView image;
		int count = previewLayout.getChildCount();
		for (int i = 0; i < count; i++){
			previewImageLayout = (FrameLayout) previewLayout.getChildAt(i);
			image = (ImageView) previewImageLayout.findViewById(R.id.previewimage);
			image.setTag(i);
		}
	}

	private void setPageControlListeners() {
		// The add page button opens its context menu on a normal click, to choose left or right.
		addPage.setOnCreateContextMenuListener(addPageContextMenuListener);
		moveLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				movePage(editingPageIndex, -1);
			}
		});
		moveRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				movePage(editingPageIndex, 1);
			}
		});
		delPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deleting a page asks for confirmation first.
				Dialog confirmDeleteDialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.deletepage_title)
					.setMessage(getString(R.string.deletepage))
					.setPositiveButton(R.string.ok3_title, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//删除当前页面
							deletePage(editingPageIndex);
						}
					})
					.setNegativeButton(R.string.cancel3_title, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create();
				confirmDeleteDialog.show();
			}
		});

		addPage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//触发创建上下文菜单操作
				v.showContextMenu();
			}
		});

		setHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageSetToDefault(editingPageIndex);
			}
		});
	}

	private void setFolderFrameListeners() {
		folderTitleText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the folder title returns to the folder that was opened, if the user has
				// since swiped to another folder.
				if (folderJustOpenedIndex >= 0){
					setCurrentLabelIndex(folderJustOpenedIndex, false);
					if (main.show_hints){
						Toast.makeText(mContext, R.string.backtoinitopenfolder, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		editFolderTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				renameFolder();
			}
		});
		closeFolderTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isFolderFrameShown()){
					performToggleFolderFrame();
				}
			}
		});
	}

	/**
	 * With isCut set, the item leaves the view and the occupancy grid, but its database row and
	 * widget id are kept. The exceptions are folder entries, which are always deleted, and
	 * widgets, which are dropped from appWidgetsList either way.
	 */
	public void delItem(boolean isCut){
		// Nothing happens without a target. The branch is chosen from the target's type bits, and
		// the target is consumed at the end in every branch.
		if (hasTarget){
			int type = targetAppInfo.getType();
			// The bit tests run in order, so the first matching branch wins. A type that is both a
			// task button and sticked skips the uninstall dialog and is handled as a sticked item.
			if ((type & AppInfo.TYPE_FOLDERITEM) == AppInfo.TYPE_FOLDERITEM){
				if (targetView != null){
					// A folder item is removed from its folder's list by id, the pages are rebuilt
					// and its row is deleted by id and container.
					AppInfo app = (AppInfo) targetView.getTag();
					long id = app.id;
					long container = app.container;
					ArrayList<AppInfo> list = folderDataMap.get(container);
					for (int it = 0; it < list.size(); it++){
						AppInfo a = list.get(it);
						if (a.id == id){
							list.remove(it);
							break;
						}
					}
					updateFolderList();
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					db.delete("desktop", "(_id="+id+" and container="+container+")", null);
					db.close();
					if (!isCut && main.show_hints){
						Toast.makeText(mContext, getString(R.string.removeshortcut_space)+app.title+getString(R.string.success_space), Toast.LENGTH_SHORT).show();
					}
				}
			} else if (((type & AppInfo.TYPE_APPICON) == AppInfo.TYPE_APPICON)
				|| (((type & AppInfo.TYPE_TASKBTN) == AppInfo.TYPE_TASKBTN)
				&& ((type & AppInfo.TYPE_STICKEDITEM) != AppInfo.TYPE_STICKEDITEM))
				|| ((type & AppInfo.TYPE_RECENTITEM) == AppInfo.TYPE_RECENTITEM)){
				//针对不可直接移除的列表项目，只能提示进行卸载操作
				Dialog dialog = new AlertDialog.Builder(mContext)
						.setTitle(R.string.cannot_remove_title)
						.setMessage(R.string.cannot_remove_requestuninstall)
						.setPositiveButton(R.string.ok4_title, new DialogInterface.OnClickListener() {
							// Starts Main's uninstall for the target's package, with the activity
							// transition.
							public void onClick(DialogInterface dialog, int which) {
								//删除APP
								main.uninstApp(mContext, targetAppInfo.pkg);//跳转到系统卸载页面
								overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
							}
						})
						.setNegativeButton(R.string.cancel4_title, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
				dialog.show();
			} else if ((type & AppInfo.TYPE_FAVITEM) == AppInfo.TYPE_FAVITEM){
				// A favourite is removed from the current tag's record, which is then saved and
				// the drawer rebuilt.
				main.fav_items = delComponentNameItem(main.fav_items, targetAppInfo);
				FavInfo info = main.favInfoList.get(main.curFavTagIndex);
				main.favDataMap.put(info.id, main.fav_items);
				main.putFavTagContent(info.id);
				main.performSetupFavItems();
				postUpdateAppList();
				if (main.show_hints){
					Toast.makeText(mContext, R.string.removefromfav, Toast.LENGTH_LONG).show();
				}
			} else if ((type & AppInfo.TYPE_STICKEDITEM) == AppInfo.TYPE_STICKEDITEM){
				// A sticked item is removed from the record, saved, and the task bar reloaded.
				main.sticked_items = delComponentNameItem(main.sticked_items, targetAppInfo);
				main.performSetupStickedItems();
				main.putStickItemsSettings();
				//刷新任务列表
				main.loadTasks();
				if (main.show_hints){
					Toast.makeText(mContext, R.string.removefromsticked, Toast.LENGTH_LONG).show();
				}
			}else if ((type & AppInfo.TYPE_WIDGETITEM) == AppInfo.TYPE_WIDGETITEM) {
				if (targetView != null){
					// Widget host views carry {AppInfo, appWidgetId, provider info} as their tag.
					Object[] tag = (Object[]) targetView.getTag();
					AppInfo app = (AppInfo) tag[0];
					int ID = (Integer) tag[1];
					LauncherAppWidgetHostView hostView = (LauncherAppWidgetHostView) targetView;
					ViewParent parent = hostView.getParent();
					// Only a widget whose parent is a DeskPage can be removed; otherwise a failure
					// toast names it.
					if (parent != null && parent instanceof DeskPage){
						DeskPage page = (DeskPage) parent;
						DeskPage.LayoutParams params = (DeskPage.LayoutParams) hostView.getLayoutParams();
						page.removeView(hostView);
						//从列表中删除此视图引用
						appWidgetsList.remove(hostView);
						//更新页面的占用数组
						int x = params.cellX;
						int y = params.cellY;
						int spanX = params.cellHSpan;
						int spanY = params.cellVSpan;
						// The cells the widget covered are marked free on the page it was in.
						dFlipper.setOccupied(dFlipper.indexOfChild(page), x, y, spanX, spanY, false);
						mAppWidgetHost.startListening();
						page.postInvalidate();
						// Only a real delete drops the row and releases the widget id; a cut keeps
						// both for the paste that re-adds the same view.
						if (!isCut){
							//从数据库删除对应行
							SQLiteDatabase db = dbHelper.getWritableDatabase();
							db.delete("desktop", "(_id="+app.id+" and screen="+page.getPageIndex()+")", null);
							db.close();
							mAppWidgetHost.deleteAppWidgetId(ID);
							if (main.show_hints){
								Toast.makeText(mContext, getString(R.string.removewidget_space)+app.title+getString(R.string.success_space), Toast.LENGTH_SHORT).show();
							}
						}
					} else {//无效删除操作
						Toast.makeText(mContext, getString(R.string.removewidget_space)+app.title+getString(R.string.failed_space), Toast.LENGTH_SHORT).show();
					}
				}
			} else if ((type & AppInfo.TYPE_SHORTCUTITEM) == AppInfo.TYPE_SHORTCUTITEM) {
				if (targetView != null){
					AppInfo app = (AppInfo) targetView.getTag();
					// The target view itself must be a direct child of a DeskPage; otherwise a
					// failure toast names the item.
					View parentView = targetView;
					if (parentView != null){
						ViewParent parent = parentView.getParent();
						//验证所属页面是否存在
						if (parent != null && parent instanceof DeskPage){
							DeskPage page = (DeskPage) parent;
							DeskPage.LayoutParams params = (DeskPage.LayoutParams) parentView.getLayoutParams();
							// The view leaves the page and its cell is marked free whether or not
							// this is a cut.
							page.removeView(parentView);//从视图中删除
							//更新页面的占用数组
							int x = params.cellX;
							int y = params.cellY;
							int spanX = params.cellHSpan;
							int spanY = params.cellVSpan;
							dFlipper.setOccupied(dFlipper.indexOfChild(page), x, y,	spanX, spanY, false);
							page.postInvalidate();
							// A cut keeps the list entry and the row, because the paste re-adds
							// the same view and updates the row.
							if (!isCut){
								shortcutItemsList.remove(parentView);//从列表中删除此视图引用
								//从数据库删除对应行
								SQLiteDatabase db = dbHelper.getWritableDatabase();
								db.delete("desktop", "(_id="+app.id+" and screen="+page.getPageIndex()+")", null);
								db.close();
								if (main.show_hints){
									Toast.makeText(mContext, getString(R.string.removeshortcut_space)+app.title+getString(R.string.success_space), Toast.LENGTH_SHORT).show();
								}
							}
						}else {//无效删除操作
							if (!isCut){
								Toast.makeText(mContext, getString(R.string.removeshortcut_space)+app.title+getString(R.string.failed_space), Toast.LENGTH_SHORT).show();
							}else {
								Toast.makeText(mContext, getString(R.string.clearsrcshortcut_space)+app.title+getString(R.string.failed_space), Toast.LENGTH_SHORT).show();
							}
						}
					}else {//无效删除操作
						if (!isCut){
							Toast.makeText(mContext, getString(R.string.removeshortcut_space)+app.title+getString(R.string.failed_space), Toast.LENGTH_SHORT).show();
						}else {
							Toast.makeText(mContext, getString(R.string.clearsrcshortcut_space)+app.title+getString(R.string.failed_space), Toast.LENGTH_SHORT).show();
						}
					}
				}
			} else if ((type & AppInfo.TYPE_FOLDER) == AppInfo.TYPE_FOLDER){
				if (targetView != null){
					AppInfo app = (AppInfo) targetView.getTag();
					View parentView = targetView;
					if (parentView != null){
						ViewParent parent = parentView.getParent();
						//验证所属页面是否存在
						if (parent != null && parent instanceof DeskPage){
							DeskPage page = (DeskPage) parent;
							DeskPage.LayoutParams params = (DeskPage.LayoutParams) parentView.getLayoutParams();
							page.removeView(parentView);//从视图中删除
							//更新页面的占用数组
							int x = params.cellX;
							int y = params.cellY;
							int spanX = params.cellHSpan;
							int spanY = params.cellVSpan;
							dFlipper.setOccupied(dFlipper.indexOfChild(page), x, y,	spanX, spanY, false);
							page.postInvalidate();
							if (!isCut){
								// A folder delete removes its icon mapping, its own row on this
								// page and its content rows (screen -1), then its FolderInfo and
								// content list.
								folderMap.remove(targetAppInfo.container);
								//从desktop数据库删除自身和其内容
								SQLiteDatabase db = dbHelper.getWritableDatabase();
								db.delete("desktop", "(_id="+app.id+" and screen="+page.getPageIndex()+")", null);
								db.delete("desktop", "(container="+app.container+" and screen=-1)", null);
								//更新对应的内存实例列表！
								FolderInfo folderInfo;
								for (int it = 0; it < folderInfoList.size(); it++){
									folderInfo = folderInfoList.get(it);
									if (folderInfo.container == app.container){
										folderInfoList.remove(it);
										break;
									}
								}
								folderDataMap.remove(app.container);
								db.close();
								if (main.show_hints){
									Toast.makeText(mContext, getString(R.string.removefolder_space)+app.title+getString(R.string.success_space), Toast.LENGTH_SHORT).show();
								}
							}
						}else {//无效删除操作
							if (!isCut){
								Toast.makeText(mContext, getString(R.string.removefolder_space)+app.title+getString(R.string.failed_space), Toast.LENGTH_SHORT).show();
							}else {
								Toast.makeText(mContext, getString(R.string.clearsrcfolder_space)+app.title+getString(R.string.failed_space), Toast.LENGTH_SHORT).show();
							}
						}
					}else {//无效删除操作
						if (!isCut){
							Toast.makeText(mContext, getString(R.string.removefolder_space)+app.title+getString(R.string.failed_space), Toast.LENGTH_SHORT).show();
						}else {
							Toast.makeText(mContext, getString(R.string.clearsrcfolder_space)+app.title+getString(R.string.failed_space), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
			// The target is consumed even when the delete did nothing, as for the uninstall
			// dialog.
			hasTarget = false;
		}
	}

    // context menus of the operation bar
    private void setOprBarListener(){
        // The first button's menu holds delete, kill task, resize, stick, send to favourites or
        // desktop, copy, cut and cancel. Most handlers close the operation bar through
        // cancelContextMenuOperation.
        oprTextViewFirst.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){

            public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
                getMenuInflater().inflate(R.menu.first_menu, menu);

                MenuItem delItem= menu.findItem(R.id.delitem);
                if(delItem!=null){
                    delItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            // A normal delete, not a cut.
                            MainActivity.this.delItem(false);
                            cancelContextMenuOperation();
                            return true;
                        }
                    });
                }

                MenuItem killTaskItem= menu.findItem(R.id.killtask);
                if(killTaskItem!=null){
                    killTaskItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            // A kill needs loaded tasks and a target. Folders, widgets and items
                            // without a package name are refused with a toast.
                            if(!(main.taskLoaded == false || targetAppInfo==null)){
                                int type=targetAppInfo.getType();
                                // folders and widgets have no task
                                if(((type & AppInfo.TYPE_FOLDER) == AppInfo.TYPE_FOLDER)||
                                        ((type & AppInfo.TYPE_WIDGETITEM) == AppInfo.TYPE_WIDGETITEM)){
                                    Toast.makeText(mContext, R.string.task_type_wrong, Toast.LENGTH_SHORT).show();
                                }else{
                                    if(targetAppInfo.pkg == null || targetAppInfo.pkg.equals("")){
                                        Toast.makeText(mContext, R.string.task_pkg_null, Toast.LENGTH_SHORT).show();
                                    }else{
                                        main.killTask(targetAppInfo.pkg);
                                        main.loadTasks();
                                        if(main.show_hints){
                                            Toast.makeText(mContext, getString(R.string.task_space)+targetAppInfo.title+getString(R.string.killed_space), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                            cancelContextMenuOperation();
                            return true;
                        }
                    });
                }


                 MenuItem resizeItem= menu.findItem(R.id.resizeitem);
                 if(resizeItem!=null){
                     resizeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            // resizeElement only accepts widgets on a page.
                            MainActivity.this.resizeElement();
                            cancelContextMenuOperation();
                            return true;
                        }
                     });
                 }

                 MenuItem stick2sl= menu.findItem(R.id.stick2sidebar);
                 if(stick2sl!=null){
                     stick2sl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            // Without a target the item does nothing.
                            if(!hasTarget) return true;
                            int ttype=targetAppInfo.getType();
                            // Folders, widgets and items without a package cannot be sticked; the
                            // item needs an intent with a component.
                            if(((ttype & AppInfo.TYPE_FOLDER) == AppInfo.TYPE_FOLDER) ||
                                    ((ttype & AppInfo.TYPE_WIDGETITEM) == AppInfo.TYPE_WIDGETITEM)||
                                    targetAppInfo.pkg==null||targetAppInfo.pkg.equals("")){
                                Toast.makeText(mContext, R.string.cannot_stick, Toast.LENGTH_LONG).show();
                            }else{
                                String cname=targetAppInfo.intent.getComponent().flattenToString();
                                // A record that already contains the name counts as a duplicate.
                                if(main.sticked_items.indexOf(cname)>-1){
                                    Toast.makeText(mContext, R.string.exists_in_sticked, Toast.LENGTH_LONG).show();
                                }else{
                                    main.sticked_items = MainActivity.addComponentNameItem(main.sticked_items, cname);
                                    // refresh
                                    main.performSetupStickedItems();
                                    main.putStickItemsSettings();
                                    main.loadTasks();
                                    if(main.show_hints)
                                        Toast.makeText(mContext, R.string.stick_success, Toast.LENGTH_LONG).show();
                                }
                                // Target and bar are only cleared on an accepted item; a refusal
                                // leaves both.
                                hasTarget=false;
                                cancelContextMenuOperation();
                            }
                            return true;
                        }
                     });
                 }

                 MenuItem send2fav= menu.findItem(R.id.send2fav);
                 if(send2fav!=null){
                     send2fav.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            if(!hasTarget) return true;
                            int ttype=targetAppInfo.getType();
                            if(((ttype & AppInfo.TYPE_FOLDER) == AppInfo.TYPE_FOLDER) ||
                                    ((ttype & AppInfo.TYPE_WIDGETITEM) == AppInfo.TYPE_WIDGETITEM)||
                                    targetAppInfo.pkg==null||targetAppInfo.pkg.equals("")){
                                Toast.makeText(mContext, R.string.cannot_sendtofav, Toast.LENGTH_LONG).show();
                            }else{
                                String cname=targetAppInfo.intent.getComponent().flattenToString();
                                // Duplicates are checked against the current tag's favourites
                                // record.
                                if(main.fav_items.indexOf(cname)>-1){
                                    Toast.makeText(mContext, R.string.exists_in_fav, Toast.LENGTH_LONG).show();
                                }else{
                                    main.fav_items = MainActivity.addComponentNameItem(main.fav_items, cname);
                                    FavInfo fi=main.favInfoList.get(main.curFavTagIndex);
                                    main.favDataMap.put(fi.id, main.fav_items);
                                    main.putFavTagContent(fi.id);
                                    main.performSetupFavItems();
                                    postUpdateAppList();
                                    if(main.show_hints)
                                        Toast.makeText(mContext, R.string.sendtofav_success, Toast.LENGTH_LONG).show();
                                }
                                hasTarget=false;
                                cancelContextMenuOperation();
                            }
                            return true;
                        }
                     });
                 }

                 MenuItem send2desk= menu.findItem(R.id.send2desk);
                 if(send2desk!=null){
                     send2desk.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            if(!hasTarget) return true;
                            int ttype=targetAppInfo.getType();
                            if(((ttype & AppInfo.TYPE_FOLDER) == AppInfo.TYPE_FOLDER) ||
                                    ((ttype & AppInfo.TYPE_WIDGETITEM) == AppInfo.TYPE_WIDGETITEM)){
                                Toast.makeText(mContext, R.string.cannot_sendtodesk, Toast.LENGTH_LONG).show();
                            }else{
                                // The desk entry is a new AppInfo built from the target, as a
                                // shortcut item.
                                AppInfo app=new AppInfo(targetAppInfo);
                                app.setType(AppInfo.TYPE_SHORTCUTITEM);
                                // The copy goes to the first free slot of the current page, not
                                // the pressed cell.
                                hasSpecifiedParams=false;
                                if(createAndAddShortcutItem(app)){
                                    if(main.show_hints)
                                        Toast.makeText(mContext, R.string.sendtodesk_success, Toast.LENGTH_LONG).show();
                                }else{
                                    Toast.makeText(mContext,R.string.failedofpagefull,Toast.LENGTH_LONG).show();
                                }
                                hasTarget=false;
                                cancelContextMenuOperation();
                            }
                            return true;
                        }
                     });
                 }


                MenuItem copyItem= menu.findItem(R.id.copyitem);
                if(copyItem!=null){
                    copyItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

                        public boolean onMenuItemClick(MenuItem item) {
                            if(hasTarget){
                                // Copy only changes oprState. The target and the open operation
                                // bar stay until a paste menu uses them.
                                oprState=OPR_COPY;
                                if(main.show_hints){
                                    Toast.makeText(mContext, R.string.settocopystate, Toast.LENGTH_LONG).show();
                                }
                                // for copyState,remain:  hasTarget,targetAppInfo
                            }
                            return true; 
                        }
                        
                    });
                }


                MenuItem cutItem= menu.findItem(R.id.cutitem);
                if(cutItem!=null){
                    cutItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

                        public boolean onMenuItemClick(MenuItem item) {
                            if(hasTarget){
                                // Cut only changes oprState. The source stays in place until the
                                // paste moves or removes it.
                                oprState=OPR_CUT;
                                if(main.show_hints){
                                    Toast.makeText(mContext, R.string.settocutstate, Toast.LENGTH_LONG).show();
                                }
                                // for cutState, remain: hasTarget,targetAppInfo
                            }
                            return true; 
                        }
                        
                    });
                }
                MenuItem cancelItem= menu.findItem(R.id.cancelopr);
                if(cancelItem!=null){
                    cancelItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

                        public boolean onMenuItemClick(MenuItem item) {
                            // Cancel drops the target and closes the bar, leaving oprState as it
                            // was.
                            hasTarget=false;
                            cancelContextMenuOperation();
                            return true; 
                        }
                    });
                }
            
            }
            
        });
        
        oprTextViewFirst.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                v.showContextMenu();
            }
        });
        
        
        // The second button's menu holds uninstall, app details, a market search and the two order
        // changers.
        oprTextViewMore.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){

            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                getMenuInflater().inflate(R.menu.more_menu, menu);

                MenuItem uninstItem= menu.findItem(R.id.uninst);
                if(uninstItem!=null){
                    uninstItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            if(hasTarget){
                                // Folders have no package to uninstall; the toast replaces the
                                // action.
                                if((targetAppInfo.getType() & AppInfo.TYPE_FOLDER) == AppInfo.TYPE_FOLDER){
                                    Toast.makeText(MainActivity.this, R.string.cannot_uninstfolder, Toast.LENGTH_SHORT).show();
                                }else{
                                    main.uninstApp(mContext, targetAppInfo.pkg);
                                    overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                                }
                                hasTarget=false;
                                cancelContextMenuOperation();
                            }
                            return true;
                        }
                    });
                }

                MenuItem viewdetailItem= menu.findItem(R.id.viewdetail);
                if(viewdetailItem!=null){
                    viewdetailItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            if(hasTarget){
                                if((targetAppInfo.getType() & AppInfo.TYPE_FOLDER) == AppInfo.TYPE_FOLDER){
                                    Toast.makeText(MainActivity.this, R.string.cannot_folderviewappdetail, Toast.LENGTH_SHORT).show();
                                }else{
                                    main.viewAppDetail(mContext, targetAppInfo);
                                }
                                hasTarget=false;
                                cancelContextMenuOperation();
                            }
                            return true;
                        }
                    });
                }

                MenuItem findupdateItem= menu.findItem(R.id.findupdateingplay);
                if(findupdateItem!=null){
                    findupdateItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            if(hasTarget){
                                if((targetAppInfo.getType() & AppInfo.TYPE_FOLDER) == AppInfo.TYPE_FOLDER){
                                    Toast.makeText(MainActivity.this, R.string.cannot_folderviewappdetail, Toast.LENGTH_SHORT).show();
                                }else{
                                    String pkg=targetAppInfo.pkg;
                                    System.out.println(pkg);
                                    if(pkg!=null){
                                        // Opens a market search for the target's package through
                                        // Main's guarded start.
                                        Intent pkgIntent = new Intent(android.content.Intent.ACTION_VIEW,
                                                Uri.parse("market://search?q=pname:"+pkg));
                                        main.startActivitySafely(mContext,pkgIntent);
                                    }
                                }
                                hasTarget=false;
                                cancelContextMenuOperation();
                            }
                            return true;
                        }
                    });
                }

                MenuItem changeStickedItem= menu.findItem(R.id.changesticked);
                if(changeStickedItem!=null){
                    changeStickedItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            sendBundleToSequenceChanger(Main.CODE_SEQUENCECHANGER,Main.ID_STICKED);
                            hasTarget=false;
                            cancelContextMenuOperation();
                            return true;
                        }
                    });
                }
                MenuItem changeFavItem= menu.findItem(R.id.changefav);
                if(changeFavItem!=null){
                    changeFavItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            sendBundleToSequenceChanger(Main.CODE_SEQUENCECHANGER,Main.ID_FAV);
                            hasTarget=false;
                            cancelContextMenuOperation();
                            return true;
                        }
                    });
                }
            }

        });
        
        oprTextViewMore.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                v.showContextMenu();
            }
        });
        
    }

    /**
     * Opens SequenceChanger for favourites or sticked items with code as request code; the Bundle
     * carries the list id and marks it as not opened from settings.
     */
    private void sendBundleToSequenceChanger(int code,int id){
        Intent intent=new Intent();
        intent.setClass(mContext, SequenceChanger.class);
        Bundle bundle=new Bundle();
        bundle.putInt("_id", id);
        bundle.putBoolean("inSettings", false);
        intent.putExtras(bundle);
        startActivityForResultSafely(intent, code);
    }

    /**
     * Shows the new component panel. An open tab layout is closed first with folderShownState
     * cleared, so no folder reopens afterwards.
     */
    private void createComponentDialog(){
        if(isTabLayoutShown()){
            this.folderShownState=false;
            performToggleTabLayout();
        }
        if(!isNewCompLayoutShown()){
            performToggleNewCompLayout();
        }
    }
    /**
     * Opens the system activity picker over shortcut-creating activities, with one extra entry
     * (name and icon) for picking an application.
     */
    private void createShortcutDialog() {
        Intent intent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.chooseshortcut_title));
        Intent targetIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        intent.putExtra(Intent.EXTRA_INTENT, targetIntent);
        Bundle bundle = new Bundle();
        ArrayList<String> shortcutNames = new ArrayList<String>();
        shortcutNames.add(getString(R.string.pickapp_item));
        bundle.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);
        ArrayList<Intent.ShortcutIconResource> shortcutIcons = new ArrayList<Intent.ShortcutIconResource>();
        shortcutIcons.add(Intent.ShortcutIconResource.fromContext(mContext, R.drawable.ic_launcher_application));
        bundle.putParcelableArrayList(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcons);
        intent.putExtras(bundle);
        // The chosen entry comes back to proceedAddShortcut.
        startActivityForResultSafely(intent, Main.CODE_REQUESTADDSHORTCUT);
    }
    // this may be application now, not shortcut
    private void proceedAddShortcut(Intent data){
        // The picker returns the chosen activity's intent, with the extra entry's name in
        // EXTRA_SHORTCUT_NAME when that entry was picked.
        String tmpname=data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        // The extra picker entry returns its own name. That name switches to the application
        // picker instead of starting a shortcut activity.
        if(tmpname!=null&&tmpname.equals(getString(R.string.pickapp_item))){
            // Picking an application goes through a second picker over launcher activities, which
            // returns under CODE_REQUESTALLAPPLICATION.
            Intent intent = new Intent(Intent.ACTION_PICK_ACTIVITY);
            Intent targetIntent = new Intent();
            targetIntent.setAction(Intent.ACTION_MAIN);
            targetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra(Intent.EXTRA_INTENT, targetIntent);
            intent.putExtra(Intent.EXTRA_TITLE, "\u8bf7\u9009\u62e9\u5e94\u7528\u7a0b\u5e8f");
            startActivityForResultSafely(intent,Main.CODE_REQUESTALLAPPLICATION);
        }else{
        // Otherwise data is the chosen ACTION_CREATE_SHORTCUT activity; launching it returns the
        // shortcut under CODE_CREATESHORTCUT.
        startActivityForResultSafely(data, Main.CODE_CREATESHORTCUT);
        }
    }
    
    // pick up widget
    private void createWidgetDialog(){
        // A widget id is allocated before the picker opens; the picker binds it and returns it. Up
        // to API level 7 (ECLAIR_MR1) one custom entry with its extras is added to the picker
        // list.
        if(main.apiLevel<=Build.VERSION_CODES.ECLAIR_MR1){
            int newAppWidgetId = mAppWidgetHost.allocateAppWidgetId();
            Intent pickIntent=new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
            pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, newAppWidgetId);
            ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>();
            AppWidgetProviderInfo info=new AppWidgetProviderInfo();
            info.provider=new ComponentName(getPackageName(),"XXX.YYY");
            info.label=getString(R.string.group_search);
            info.icon=R.drawable.ic_search_widget;
            customInfo.add(info);
            pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
            // for customExtras
            ArrayList<Bundle> customExtras = new ArrayList<Bundle>();
            Bundle b=new Bundle();
            b.putString("custom_widget", "search_widget");
            customExtras.add(b);
            pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
            startActivityForResult(pickIntent, Main.CODE_REQUESTADDWIDGET);
        }else{
            Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
            int newAppWidgetId = mAppWidgetHost.allocateAppWidgetId();
            System.out.println("widget id: "+newAppWidgetId);
            pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, newAppWidgetId);
            startActivityForResult(pickIntent, Main.CODE_REQUESTADDWIDGET);
        }
    }
    
    
    /**
     * Creates a new empty folder on the current page and registers it in memory. With continuous
     * adding the new component panel reopens; otherwise it closes.
     */
    private void createFolderDialog(){
        AppInfo app=new AppInfo();
        app.setType(AppInfo.TYPE_FOLDER);
        app.title=getString(R.string.newfoldername);
        app.filtered=true;
        // The folder shows the skin or default folder icon; writeAppInfo stores no icon for
        // folders.
        app.icon=this.folderIcon;
        if(createAndAddShortcutItem(app)){
            // createAndAddShortcutItem already made the folder its own container; the FolderInfo
            // and the empty content list are keyed by that id.
            app.container=app.id;
            System.out.println("new folder id="+app.id);
            FolderInfo fi=new FolderInfo();
            fi.container=app.container;
            fi.screen=dFlipper.getCurrentPage();
            fi.title = app.title;
            folderInfoList.add(fi);
            folderDataMap.put(app.container, new ArrayList<AppInfo>());
        }else{
            Toast.makeText(this, R.string.addfolder_failed, Toast.LENGTH_LONG).show();
        }
        if(main.continuously_add){ 
            createComponentDialog();
        }else{
            if(isNewCompLayoutShown())
                performToggleNewCompLayout();
        }
    }


    /**
     * Routes the results of the shortcut, application and widget pickers and the widget configure
     * activity. With continuous adding the component panel reopens after each add.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hidden for every result first; the two picker results show it again because they launch
        // another activity.
        pdHandler.hideDialog();
        // Results without an Intent are dropped before any case is checked, cancellations
        // included.
        if(data==null){ // data may be null
            return;
        }
    	if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The data of a created shortcut carries its name, icon and launch intent as
                // extras.
                case Main.CODE_CREATESHORTCUT: {
                    this.completeAddShortCut(data);
                    if(main.continuously_add){ 
                        createComponentDialog();
                    }
                } break;
            
                // The data is the chosen launcher intent.
                case Main.CODE_REQUESTALLAPPLICATION:{
                    this.completeAddApplication(data);
                    if(main.continuously_add){ 
                        createComponentDialog();
                    }
                }break;
                
                // The progress dialog shows while proceedAddWidget decides whether configuration
                // is needed.
                case Main.CODE_REQUESTADDWIDGET:{
                    pdHandler.showDialog();
                    this.proceedAddWidget(data);
                } break;
                
                case Main.CODE_CREATEWIDGET: {
                	this.completeAddWidget(data);
                    	if(main.continuously_add){ 
                        createComponentDialog();
                    	}
                } break;
                case Main.CODE_REQUESTADDSHORTCUT: {
                        pdHandler.showDialog();
                        proceedAddShortcut(data);
                } break;
                default: break;

            }
        } else if ((requestCode == Main.CODE_REQUESTADDWIDGET ||
                requestCode == Main.CODE_CREATEWIDGET) &&
                    resultCode == RESULT_CANCELED && data != null) {
            // Clean up the appWidgetId if we canceled
            int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            if (appWidgetId != -1) {
                mAppWidgetHost.deleteAppWidgetId(appWidgetId);
            }
        }
    }
    
    /**
     * Places a shortcut that another part of the app prepared for an application. The broadcast
     * carries a key into main.shortcutAppInfoMap, and the entry is removed once taken.
     */
    private void completeAcceptCreateShortcutForApplication(Intent data){
        System.out.println("accept create shortcut!");
        Integer app_id=data.getIntExtra("extra.appinfo_id", -1);
        if(app_id==-1){
            Toast.makeText(this, R.string.invalid_extraappinfoid, Toast.LENGTH_LONG).show();
            return;
        }
        if(main.shortcutAppInfoMap==null){
            Toast.makeText(this, R.string.invalid_infomap, Toast.LENGTH_LONG).show();
            return;
        }
        AppInfo app=main.shortcutAppInfoMap.get(app_id);
        if(app==null){
            Toast.makeText(this, R.string.invalid_shortcupinfo, Toast.LENGTH_LONG).show();
            return;
        }
        main.shortcutAppInfoMap.remove(app_id);
        // The pressed cell is ignored, so the current page's first free slot is tried and then
        // pages from the first one on.
        hasSpecifiedParams=false;
        if(!createAndAddShortcutItem(app)){
            // no space on the current page, try every page in turn
            int total=dFlipper.getChildCount();
            boolean finished=false;
            for(int i=0;i<total;i++){
                if(createAndAddShortcutItem(app,i)){
                    finished=true;
                    break;
                }
            }
            if(!finished){
                Toast.makeText(this, R.string.allpageshavenospaces, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Widget id 0 is taken as no widget. Otherwise the provider decides the path: no provider ends
     * as a cancelled pick, a configure activity runs first, or the add completes at once.
     */
    private void proceedAddWidget(Intent data){
        int appWidgetId=data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        if(appWidgetId!=0){
            AppWidgetProviderInfo appWidgetProviderInfo=appWidgetManager.getAppWidgetInfo(appWidgetId);
            // Providers with a configure activity return through CODE_CREATEWIDGET. The custom search
            // entry binds no provider, so it ends as a cancelled pick that releases its id.
            if(appWidgetProviderInfo==null){
                onActivityResult(Main.CODE_REQUESTADDWIDGET, Activity.RESULT_CANCELED, data);
            }else if(appWidgetProviderInfo.configure!=null){
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                intent.setComponent(appWidgetProviderInfo.configure);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                startActivityForResult(intent, Main.CODE_CREATEWIDGET);
            }else{
                // no configuration needed, finish adding directly
                onActivityResult(Main.CODE_CREATEWIDGET, Activity.RESULT_OK, data);
            }
        }
    }
	
	/**
	 * Reads the widget id from the result and creates the widget; a missing id only shows a toast.
	 */
	private void completeAddWidget(Intent data) {
		int appWidgetId = data.getExtras().getInt(
				AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		if (appWidgetId == -1) {
			Toast.makeText(this, R.string.invalid_appwidgetid, Toast.LENGTH_LONG).show();
		} else {
			AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
	        createAndAddWidget(appWidgetId, appWidgetInfo);
		}
	}
	
	/**
	 * Creates the host view, chooses cells from the provider's minimum size and places it on the
	 * current page. The pressed cell is tried first, then the first free area; no other page is
	 * tried.
	 */
	private void createAndAddWidget(int appWidgetId, AppWidgetProviderInfo appWidgetInfo) {
		AppWidgetHostView hostView = mAppWidgetHost.createView(mContext, appWidgetId, appWidgetInfo);
		
		// rectToCell turns the minimum width and height into a span in cells.
		int[] spanXY = rectToCell(appWidgetInfo.minWidth,
				appWidgetInfo.minHeight);
		
		DeskPage.CellInfo cellInfo = new DeskPage.CellInfo();
		int destPage = 0;
		boolean hasDetected = false;
		
		//check hasSpecifiedParams first
		if(hasSpecifiedParams){
			specifiedParams.cellHSpan = spanXY[0];
			specifiedParams.cellVSpan = spanXY[1];
			if(!checkOccupied(specifiedParams)/*found some unoccupied region*/) {
				cellInfo.cellX = specifiedParams.cellX;
				cellInfo.cellY = specifiedParams.cellY;
				cellInfo.spanX = specifiedParams.cellHSpan;
				cellInfo.spanY = specifiedParams.cellVSpan;
				hasDetected = true;
			}
		}
		
		destPage = dFlipper.getCurrentPage();
		
		if(hasDetected || findSlot(cellInfo, destPage, spanXY[0], spanXY[1])){
			
			AppInfo appInfo = new AppInfo();
			// The widget's AppInfo takes its title from the provider label, and its package and
			// icon from the provider.
			appInfo.title = appWidgetInfo.label;
			appInfo.pkg = appWidgetInfo.provider.getPackageName();
			
			int iconID = appWidgetInfo.icon;
			
			if(iconID != 0){
				// The icon comes from the provider's package by resource id through Main's package
				// manager and is scaled to the icon size below.
				appInfo.icon = main.mManager.getDrawable(appInfo.pkg, iconID, null);
			}else{
				appInfo.icon = null;
			}
			
			appInfo.filtered = true;
			
			if(appInfo.icon != null){
				appInfo.icon = PicUtil.zoomDrawable(appInfo.icon, main.iconsize, main.iconsize);
			}
			
						appInfo.setType(AppInfo.TYPE_WIDGETITEM);
			
			try {
				if(appInfo.pkg != null)
					appInfo.aInfo = main.mManager.getApplicationInfo(appInfo.pkg, 0);
			} catch (NameNotFoundException e) {}
			
			// The tag holds the AppInfo, the widget id and the provider info in the order delItem
			// and the long-press handler read them.
			hostView.setTag(new Object[]{
				appInfo,
				appWidgetId,
				appWidgetInfo
			});
			
			hostView.setOnLongClickListener(hostViewOnLongClickListener);
			hostView.setHapticFeedbackEnabled(false);
			
			dFlipper.addInScreenWithAnim(hostView, destPage, cellInfo.cellX, cellInfo.cellY,
					cellInfo.spanX, cellInfo.spanY);
			
			ContentValues cv = new ContentValues();
			DeskPage.LayoutParams lp = (DeskPage.LayoutParams)hostView.getLayoutParams();
	    	
			writeLayoutParams(cv, lp);
			writeAppInfo(cv, appInfo);
	    	writeAppWidgetID(cv, appWidgetId);
			// Container 0 and the current page as screen; the widget id is saved so
			// loadDesktopData can recreate the view.
			writeContainerAndScreen(cv, 0, destPage);
			
			//And, write to database
			SQLiteDatabase db = dbHelper.getWritableDatabase();
	    	appInfo.id = db.insert("desktop", null, cv);
	    	db.close();
			
			mAppWidgetHost.startListening();
			
			dFlipper.postInvalidate();
		}else{
			//release the widget id that was allocated for this widget
			if(appWidgetId != -1)
				mAppWidgetHost.deleteAppWidgetId(appWidgetId);
			// When no area is free, the allocated id is released before the toast.
			Toast.makeText(this, R.string.failedofpagefull_widget, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Span in cells from a pixel size, measured with the smaller cell side w: (size + w) / w,
	 * which is size / w + 1. With w 80, a minimum width of 146 gives 2 and of 160 gives 3.
	 */
	public int[] rectToCell(int width, int height) {
		int w = Math.min(cellWidth, cellHeight);

		int spanX = (width + w) / w;
		int spanY = (height + w) / w;

		return new int[] { spanX, spanY };
	}

	/**
	 * Builds a shortcut from a created-shortcut result. The icon comes from the bitmap extra, else
	 * from the named resource in the shortcut's package; without any icon only a toast appears.
	 */
	private void completeAddShortCut(Intent data) {
		AppInfo info = new AppInfo();
		info.title = data
				.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		Drawable icon = null;
		// attempt to use a shortcut-specified icon firstly
		Parcelable bitmap = data
				.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		if (bitmap != null && bitmap instanceof Bitmap) {
			icon = new BitmapDrawable((Bitmap) bitmap);
		} else {
			// otherwise fall back to an icon resource of the shortcut's package
			Parcelable extra = data
					.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
			if (extra != null && extra instanceof ShortcutIconResource) {
				ShortcutIconResource iconResource = (ShortcutIconResource) extra;
				try {
					// The icon resource is looked up by its full resource name in the owning
					// package's resources.
					Resources resources = main.mManager
							.getResourcesForApplication(iconResource.packageName);

					final int id = resources.getIdentifier(
							iconResource.resourceName, null, null);
					icon = resources.getDrawable(id);
				} catch (NameNotFoundException e) {
					Toast.makeText(mContext, R.string.name_not_found,
							Toast.LENGTH_SHORT).show();
				} catch (Resources.NotFoundException e) {
					// no such icon in the package: icon stays null and is reported below
				}
			}
		}
		
		if (icon == null) {
			// failed to acquire the specified icon
			Toast.makeText(mContext, R.string.shortcutnoicon,
					Toast.LENGTH_SHORT).show();
		} else {
			// The icon is scaled once here and marked filtered so later code does not scale it
			// again.
			info.filtered = true;// mark shortcuts from other applications as
									// filtered

			info.icon = PicUtil.zoomDrawable(
					icon, main.iconsize, main.iconsize);
			
			info.intent = (Intent)data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			
			// An empty package keeps refreshDesktopShortcut from replacing this shortcut's title
			// and icon with an application's.
			info.pkg = "";
			
			info.setType(AppInfo.TYPE_SHORTCUTITEM);
			
			if(createAndAddShortcutItem(info))
				Toast.makeText(this, R.string.createshortcut_success, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, R.string.failedofpagefull_shortcut, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Builds a shortcut from the chosen launcher intent. Main's queryAppInfo fills title, icon and
	 * package, and the chosen intent becomes the launch intent.
	 */
	private void completeAddApplication(Intent data) {
		AppInfo info = new AppInfo();
		info = main.queryAppInfo(data);
		info.intent = data;
		info.filtered = true;// mark shortcuts from other applications as filtered

		info.icon = PicUtil.zoomDrawable(
				info.icon, main.iconsize, main.iconsize);
		
		info.setType(AppInfo.TYPE_SHORTCUTITEM);
		
		try {
			if(info.pkg != null)
				info.aInfo = main.mManager.getApplicationInfo(info.pkg, 0);
		} catch (NameNotFoundException e) {}
		
		if(createAndAddShortcutItem(info))
			Toast.makeText(this, R.string.createshortcut_success, Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(this, R.string.failedofpagefull_shortcut, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Adds info as a 1x1 item on the page now on screen.
	 */
	public boolean createAndAddShortcutItem(AppInfo appInfo){
		return createAndAddShortcutItem(appInfo, dFlipper.getCurrentPage());
	}
	
	/**
	 * Adds info on the given page: at the pressed cell when it is free, else at the first free
	 * cell. It saves a row and returns false, with nothing stored, when the page is full.
	 */
	public boolean createAndAddShortcutItem(AppInfo info, int page) {
		View view = makeViewForShortcut(info);
		view.setTag(info);
		
		DeskPage.CellInfo cellInfo = new DeskPage.CellInfo();
		int destPage = 0;
		boolean hasDetected = false;
		
		//check hasSpecifiedParams first
		if(hasSpecifiedParams){
			// The pressed cell is checked on the current page only. Callers that pass another page
			// clear hasSpecifiedParams first, as startSendTo and
			// completeAcceptCreateShortcutForApplication do.
			specifiedParams.cellHSpan = 1;
			specifiedParams.cellVSpan = 1;
			if(!checkOccupied(specifiedParams)/*found some unoccupied region*/) {
				cellInfo.cellX = specifiedParams.cellX;
				cellInfo.cellY = specifiedParams.cellY;
				cellInfo.spanX = specifiedParams.cellHSpan;
				cellInfo.spanY = specifiedParams.cellVSpan;
				hasDetected = true;
			}
		}
		
		destPage = page;
		
		if(hasDetected || findSingleSlot(cellInfo, destPage)){
			dFlipper.addInScreenWithAnim(view, destPage, cellInfo.cellX, cellInfo.cellY,
					cellInfo.spanX, cellInfo.spanY);
			
			ContentValues cv = new ContentValues();
			DeskPage.LayoutParams lp = (DeskPage.LayoutParams)view.getLayoutParams();
			
			writeLayoutParams(cv, lp);
			writeAppInfo(cv, info);
	    	// The row gets the cell, span, AppInfo and page; container is not written here, so
	    	// shortcuts rely on the table's default.
	    	writeScreen(cv, destPage);
			
			//And, write to database
			SQLiteDatabase db = dbHelper.getWritableDatabase();
	    	info.id = db.insert("desktop", null, cv);
	    	
	    	//a folder is its own container, and its id is only known after the insert
	    	if ((info.getType() & AppInfo.TYPE_FOLDER) == AppInfo.TYPE_FOLDER) {
	    		info.container = info.id;
	    		
	    		cv.clear();
	    		writeContainer(cv, info.container);
	    		
	    		db.update("desktop", cv, "(" + BaseColumns._ID + "="
						+ info.id + ")", null);
	    	}
	    	db.close();
	    	
	    	dFlipper.postInvalidate();
	    	
	    	// Folders are indexed by their container and shortcuts listed for refreshing. Other
	    	// types are only placed.
	    	if ((info.getType() & AppInfo.TYPE_FOLDER) == AppInfo.TYPE_FOLDER) {
				folderMap.put(info.container, view);
			} else if ((info.getType() & AppInfo.TYPE_SHORTCUTITEM) == AppInfo.TYPE_SHORTCUTITEM) {
				shortcutItemsList.add(view);
			}
	    	
	    	return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Inflates a desktop cell: the outer view and its inner IconTextView both carry info as tag,
	 * and the click and long-click listeners go on the inner text view.
	 */
	private View makeViewForShortcut(AppInfo info){
		View shortcut_view = inflater.inflate(R.layout.shortcutitem, null);
		IconTextView t = (IconTextView) shortcut_view
				.findViewById(R.id.sitem);
		t.setText(info.title);
		t.setCompoundDrawablesWithIntrinsicBounds(null, info.icon, null, null);
		t.setTag(info);
		
		// The holo outline effect takes priority over a skin's icon selector.
		if(main.enable_holooutline){
			t.setEffectType(IconTextView.EFFECT_SHADOWOUTLINE);
		}else if(main.enable_theme){
			StateListDrawable theme = makeSkinForIcon();
			if(theme != null){
				t.setEffectType(IconTextView.EFFECT_NONE);
				t.setBackgroundDrawable(theme);
				int iPadding = (int)getResources().getDimension(R.dimen.shortcutitem_padding);
				t.setPadding(iPadding, iPadding, iPadding, iPadding);
			}
		}
		
		t.setOnClickListener(textViewClickListener);
		t.setOnLongClickListener(textViewLongClickListener);
		t.setHapticFeedbackEnabled(false);
		shortcut_view.setTag(info);
		return shortcut_view;
	}
	
	/**
	 * Tells whether the area given by lp's cell and span is taken on the current page; an area
	 * past the page edge counts as taken. On a 4x4 portrait page, cell (3,0) with span 2x1 reaches
	 * column 5 and counts as taken.
	 */
	public boolean checkOccupied(DeskPage.LayoutParams lp){
		int pgno = dFlipper.getCurrentPage();
		DeskPage ts = (DeskPage)dFlipper.getChildAt(pgno);
		// The occupancy grid is indexed [row][column].
		boolean[][] mOccupied = ts.mOccupied;
		int locX = lp.cellX, locY = lp.cellY, spanX = lp.cellHSpan, spanY = lp.cellVSpan;
		int xmax = locX + spanX, ymax = locY + spanY;
		// a region reaching outside the page counts as occupied
		if(port ? (xmax > shortCells || ymax > longCells) : (xmax > longCells || ymax > shortCells)){
			return true;
		}
		for(int j = locY; j < ymax; j++){
			for(int i = locX; i < xmax; i++){
				if(mOccupied[j][i]){
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean findSingleSlot(DeskPage.CellInfo cellInfo, int pgno){
		return findSlot(cellInfo, pgno, 1, 1);
	}
	
	/**
	 * @param cellInfo receives the position and span of the slot found
	 * @param pgno must be not less than 0 less than pagecount
	 * @param spanX must be not less than 0 less than shortCells
	 * @param spanY must be not less than 0 less than longCells
	 * @return rect spaned by x and y found or not
	 */
	private boolean findSlot(DeskPage.CellInfo cellInfo, int pgno, int spanX, int spanY){
		// Scans the page row by row, left to right, and stops at the first free cell whose area
		// findDFS confirms. With columns 0 and 1 of row 0 taken, a 1x1 item gets (2,0).
		DeskPage ts = (DeskPage)dFlipper.getChildAt(pgno);
		boolean[][] mOccupied = ts.mOccupied;
		boolean findPosition = false;
		int smax, lmax;
		if(port){
			smax = shortCells;
			lmax = longCells;
		}else{
			lmax = shortCells;
			smax = longCells;
		}
		for(int j = 0; j < lmax; j++){
			for(int i = 0; i < smax; i++){
				if(mOccupied[j][i]){
					continue;
				}else{
					findPosition = findDFS(mOccupied, i, j, spanX, spanY);
					if(findPosition){
						cellInfo.cellX = i;
						cellInfo.cellY = j;
						cellInfo.spanX = spanX;
						cellInfo.spanY = spanY;
						break;
					}
				}
			}
			if(findPosition){
				break;
			}
		}
		return findPosition;
	}
	
	/**
	 * Tells whether the sx by sy area starting at (x, y) is free. It checks (x, y), recurses one
	 * step right on the same row for the rest of the width, and one step down for the rest of the
	 * height.
	 */
	private boolean findDFS(boolean[][] o, int x, int y, int sx, int sy){
		boolean fx = true, fy = true;
		int mxmax, mymax;
		if(!port){
			mxmax = longCells;
			mymax = shortCells;
		}else{
			mxmax = shortCells;
			mymax = longCells;
		}
		if(o[y][x])
			return false;
		
		// An area that would run past the right or bottom edge fails. For sx 2 and sy 2 at (0,0)
		// the calls check (0,0), (1,0), (0,1) and then (1,1).
		if(sx > 1){
			if(x == mxmax - 1)
				return false;
			fx = findDFS(o, x + 1, y, sx - 1, 1);
		}
		if(sy > 1){
			if(y == mymax - 1)
				return false;
			fy = findDFS(o, x, y + 1, sx, sy - 1);
		}
		
		return fx && fy;
	}
	
	/**
	 * Closes the operation bar if it is fully shown.
	 */
	private void cancelContextMenuOperation(){
		if(isOprBarShown()){
			performToggleOprBar();
		}
	}
	
	private void setMenuListeners(){
		addBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Items added from the main menu ignore the last pressed cell and use the first
				// free slot.
				hasSpecifiedParams = false;
				specifiedParams = null;
				
				createComponentDialog();
				
				if(isMenuLayoutShown())
					performToggleMenuLayout();
			}
			
		});
		
		ctBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The theme button switches the tab page to the theme picker, and opens the tab
				// layout when it is closed. The posted messages run in order, so the picker is
				// shown before the tab layout opens.
				if(isTabLayoutShown()){
					performToggleTLTheme();
				}else{
					performToggleTLTheme();
					
					performToggleTabLayout();
				}
				
				if(isMenuLayoutShown())
					performToggleMenuLayout();
			}
			
		});

		cwpBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// Offers the system choosers for setting a wallpaper through Main's guarded start.
				Intent imWallPaper = new Intent(Intent.ACTION_SET_WALLPAPER);
		        main.startActivitySafely(mContext, 
		        		Intent.createChooser(imWallPaper, getString(R.string.menu_changewallpaper)));
		        
		        if(isMenuLayoutShown())
					performToggleMenuLayout();
			}
			
		});
		
		dsBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				startActivity(settIntent);
				
				if(isMenuLayoutShown())
					performToggleMenuLayout();
			}
			
		});
		
		ssBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				main.startActivitySafely(mContext, new Intent(android.provider.Settings.ACTION_SETTINGS));
				
				MainActivity.this.overridePendingTransition(
			       R.anim.activity_in, R.anim.activity_out);
				
				if(isMenuLayoutShown())
					performToggleMenuLayout();
			}
			
		});
		
		helpBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				startActivity(helpIntent);
				
				if(isMenuLayoutShown())
					performToggleMenuLayout();
			}
			
		});
	}

	/**
	 * Adding or clearing components unlocks the desktop and saves that.
	 */
	private void unlockDesktop(){
        main.desktop_lock_state = false;
        main.putDesktopSettings();
	}
	
	private void setNewCompBtnListeners(){
		shortcutBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				createShortcutDialog();
				
				unlockDesktop();
				if(isNewCompLayoutShown())
					performToggleNewCompLayout();
			}
			
		});
		
		widgetBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				createWidgetDialog();
				
				unlockDesktop();
				if(isNewCompLayoutShown())
					performToggleNewCompLayout();
			}
			
		});
		
		folderBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				createFolderDialog();
				
				unlockDesktop();
			}
			
		});
		
		clearallBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				
				clearAllElements();
				
				unlockDesktop();
				if(isNewCompLayoutShown())
					performToggleNewCompLayout();
			}
			
		});

		closeNewCompBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				if(isNewCompLayoutShown())
					performToggleNewCompLayout();
			}
			
		});
	}
	
	/**
	 * Clears the whole desktop after two confirmations: the user must type a code of four random
	 * digits, then confirm again.
	 */
	private void clearAllElements(){
		View inputVericode = inflater.inflate(R.layout.verificationcode_input, null);
		final EditText inputEdit = (EditText)inputVericode.findViewById(R.id.inputedit);
		// four random digits the user has to type before the desktop is cleared
		StringBuilder sb = new StringBuilder();
		// (int)(Math.random() * 100) % 10 gives one digit from 0 to 9 per step.
		for(int i = 0; i < 4; i++)
			sb.append(String.valueOf((int)(Math.random() * 100) % 10));
		final String vericode = sb.toString();
		inputEdit.setHint(getString(R.string.pleaseinput_space) + vericode);
		
		AlertDialog inputcode = new AlertDialog.Builder(mContext)
			.setTitle(R.string.inputvericode_title)
			.setView(inputVericode)
			.setPositiveButton(R.string.ok_title, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if(inputEdit.getText().toString().equals(vericode)){
						AlertDialog ad = new AlertDialog.Builder(mContext)
							.setTitle(R.string.confirm_cleardesktop_title)
							.setMessage(R.string.confirm_cleardesktop)
							.setPositiveButton(R.string.okiconfirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Deleting the widget host releases every widget id it holds
									// before the rows go.
									mAppWidgetHost.deleteHost();
			
									dbHelper.getWritableDatabase().delete("desktop", null, null);
									
									// The reload is started here, so the preview frame's pending
									// refresh is cancelled.
									needRefreshDesktop = false;
									dFlipper.post(new Runnable(){

										public void run() {
											if(main.show_hints)
												Toast.makeText(mContext, R.string.finish_refreshdesktop, 
														Toast.LENGTH_LONG).show();
											
											// Rebuilds empty pages, then reloads folder data,
											// which is now empty too.
											initDeskFlipper();
											loadFoldersData();
											
											dFlipper.setCurrentPageDirectly(main.default_page);
										}
										
									});
									Toast.makeText(mContext, R.string.finish_cleardesktop, 
											Toast.LENGTH_SHORT).show();
								}
							})
							.setNegativeButton(R.string.noicancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									if(main.show_hints)
										Toast.makeText(mContext, R.string.oprcanceled,
												Toast.LENGTH_SHORT).show();
									
									dialog.dismiss();
								}
							})
							.create();
						ad.show();
					}else{
						if(main.show_hints)
							Toast.makeText(mContext, R.string.oprcanceled,
									Toast.LENGTH_SHORT).show();
					}
					
					dialog.dismiss();
				}
			})
			
			.setNegativeButton(R.string.cancel_title, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if(main.show_hints)
						Toast.makeText(mContext, R.string.oprcanceled,
								Toast.LENGTH_SHORT).show();
					
					dialog.dismiss();
				}
			})
			.create();
		inputcode.show();
	}
	
	/**
	 * rename folder
	 */
	private void renameFolder() {
		// Renames the folder shown by curContainer: the new title goes to its FolderInfo, the
		// icon's AppInfo and label, its row, and the label strip. An empty name is refused with a
		// toast.
		View nameFolder = inflater.inflate(R.layout.renamefolder_input, null);
		
		final EditText inputEdit = (EditText) nameFolder.findViewById(R.id.inputnewfoldernameedit);
		// containerToFolderPage returns the folder's index in folderInfoList, or 0 when the
		// container is not found.
		final int folderIndex = containerToFolderPage(curContainer);
		final FolderInfo fi = folderInfoList.get(folderIndex);
		final TextView text = (TextView) folderMap.get(curContainer).findViewById(R.id.sitem);
		
		inputEdit.setText(fi.title);
		inputEdit.selectAll();
		
		AlertDialog createFolderDialog = new AlertDialog.Builder(mContext)
		.setTitle(R.string.renamefolder_title)
		.setView(nameFolder)
		.setPositiveButton(R.string.ok_title,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String str = inputEdit.getText().toString();
					if (!str.equals("")) {
						fi.title = str;
						Object obj = text.getTag();
						if(obj instanceof AppInfo) {
							AppInfo i = (AppInfo) obj;
							if(i != null)
								i.title = str;
						}
						// update database
						ContentValues values = new ContentValues();  
	 					writeTitle(values, fi.title);
	 					SQLiteDatabase db = dbHelper.getWritableDatabase();
						// Content rows carry screen -1, so matching container and the folder's
						// screen updates only the folder's own row.
						db.update("desktop", values, "(container=" + fi.container + " and screen=" + fi.screen + ")", null);
						db.close();
						text.setText(str);
						makeLabels();
						System.out.println("prepare to refresh label state in rename folder!");
						// Labels are rebuilt and the highlight forced so the new title shows at
						// once.
						refreshLabelState(true); // force refresh
						if(main.show_hints)
							Toast.makeText(mContext, R.string.renamefolder_success, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, R.string.failedofnamenull_folder, Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				}
			})
		.setNegativeButton(R.string.cancel_title,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(main.show_hints)
							Toast.makeText(mContext, R.string.oprcanceled, Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
				}).create();
		createFolderDialog.show();
	}
	
	/**
	 * rename fav tag
	 * @param index
	 */
	private void renameFavTag(final int index) {
		// Renames tag index after checking the index; an empty name is refused.
		if(index >= 0 && index < main.favInfoList.size()) {
			// nothing to do
		} else {
			if(main.show_hints)
				Toast.makeText(mContext, R.string.failedofinvalidindex_tag, Toast.LENGTH_SHORT).show();
			return;
		}
		View nameTag = inflater.inflate(R.layout.renametag_input, null);
		final EditText inputEdit = (EditText) nameTag.findViewById(R.id.inputnewtagnameedit);
		final FavInfo info = main.favInfoList.get(index);
		inputEdit.setText(info.name);
		inputEdit.selectAll();
		
		AlertDialog renameTagDialog = new AlertDialog.Builder(mContext)
		.setTitle(R.string.renametag_title)
		.setView(nameTag)
		.setPositiveButton(R.string.ok_title,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String str = inputEdit.getText().toString();
					if (!str.equals("")) {
						info.name = str;
						// The current tag's name is cached on Main, and the title follows it while
						// the favourites tab shows.
						main.putFavTagName(info);
						if(index == main.curFavTagIndex) {
							main.fav_tag_name = info.name;
						}
						if(curTabIndex == 2) {
							topTitleText.setText(main.fav_tag_name);
						}
						if(main.show_hints)
							Toast.makeText(mContext, R.string.renametag_success, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, R.string.failedofnamenull_tag, Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				}
			})
		.setNegativeButton(R.string.cancel_title,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(main.show_hints)
							Toast.makeText(mContext, R.string.oprcanceled, Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
				}).create();
		renameTagDialog.show();
	}
	
	/**
	 * resize operation
	 */
	private void resizeElement() {
		// only widget items can be resized
		if(targetView == null || targetAppInfo == null || (targetAppInfo.getType() & AppInfo.TYPE_WIDGETITEM) != AppInfo.TYPE_WIDGETITEM) {
			// Only a widget with a target view can be resized.
			Toast.makeText(mContext, R.string.errorinresize, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The widget must still sit on a DeskPage.
		ViewParent vp = targetView.getParent();
		if(vp == null || !(vp instanceof DeskPage)) {
			Toast.makeText(mContext, R.string.errorinresize, Toast.LENGTH_SHORT).show();
			return;
		}
		
		final DeskPage page = (DeskPage) vp;
		final DeskPage.LayoutParams oriParams = (DeskPage.LayoutParams)targetView.getLayoutParams();
		final boolean[][] occupied = page.mOccupied;
		final int cR = oriParams.cellVSpan;
		final int cC = oriParams.cellHSpan;
		final int fMaxR;
		final int fMaxC;
		
		if(port) {
			fMaxR = longCells;
			fMaxC = shortCells;
		} else {
			fMaxR = shortCells;
			fMaxC = longCells;
		}
		
		View view = inflater.inflate(R.layout.resizeelement_input, null);
		final SeekBar sbR = (SeekBar) view.findViewById(R.id.seekBar_r);
		final SeekBar sbC = (SeekBar) view.findViewById(R.id.seekBar_c);
		final TextView rowText = (TextView) view.findViewById(R.id.resizertext);
		final TextView colText = (TextView) view.findViewById(R.id.resizectext);
		final int x = oriParams.cellX;
		final int y = oriParams.cellY;
		// Seek bar values are span - 1, with maxima so the widget can reach the page edge. At row
		// 1 of a 4-row page the maximum is 2, so the span goes up to 3, covering rows 1 to 3.
		sbR.setMax(fMaxR - y - 1);
		sbC.setMax(fMaxC - x - 1);
		sbR.setProgress(cR - 1);
		sbC.setProgress(cC - 1);
		final String prefixR = getString(R.string.resize_r_prefix);
		final String prefixC = getString(R.string.resize_c_prefix);
		rowText.setText(prefixR + cR);
		colText.setText(prefixC + cC);
		
		sbR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					rowText.setText(prefixR + (progress + 1));
				}
			});
		sbC.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					colText.setText(prefixC + (progress + 1));
				}
			});
		
		// The OK handler checks the new area, then moves occupancy, layout params and the row to
		// the new span.
		AlertDialog createFolderDialog = new AlertDialog.Builder(mContext)
		.setTitle(R.string.renamefolder_title)
		.setView(view)
		.setPositiveButton(R.string.ok_title,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int dR = sbR.getProgress() + 1;
					int dC = sbC.getProgress() + 1;
					int x = oriParams.cellX;
					int y = oriParams.cellY;
					boolean flag = true;
					
					// check whether the newly covered cells are free
					for(int i = y; i < Math.min(y + dR, fMaxR); ++i)
						for(int j = x; j < Math.min(x + dC, fMaxC); ++j) {
							// Cells inside the old span are the widget's own and are skipped; any
							// other taken cell blocks the resize.
							if((i < cR + y && j < cC + x) || (!occupied[i][j]))
								continue;
							flag = false;
							break;
						}
					
					if (flag) {
						// Old cells are freed before the new span is marked, so a smaller span
						// leaves no stale marks.
						dFlipper.setOccupied(page, oriParams.cellX,
		                        oriParams.cellY, oriParams.cellHSpan,
		                        oriParams.cellVSpan, false);
						oriParams.cellVSpan = dR; // update layoutparams
						oriParams.cellHSpan = dC;
						dFlipper.setOccupied(page, oriParams.cellX,
		                        oriParams.cellY, oriParams.cellHSpan,
		                        oriParams.cellVSpan, true);
						page.requestLayout();
						// update database
						ContentValues values = new ContentValues();
	 					writeLayoutParams(values, oriParams);
	 					SQLiteDatabase db = dbHelper.getWritableDatabase();
	 					// The row is updated by _id with the new span.
	 					int r = db.update("desktop", values, "(_id=" + targetAppInfo.id + ")", null);
	 					System.out.println("updated: " + r);
						db.close();
						Toast.makeText(mContext, R.string.resizesuccessful, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, R.string.sizenotsuitable, Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				}
			})
		.setNegativeButton(R.string.cancel_title,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(main.show_hints)
							Toast.makeText(mContext, R.string.oprcanceled, Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
				}).create();
		createFolderDialog.show();
	}
	
	/**
	 * set  app widget host
	 */
	private void setWidgetHost() {
		// The widget host uses Main's host id and listens from creation until onDestroy.
		mAppWidgetHost = new LauncherAppWidgetHost(mContext, Main.HOST_ID);
		mAppWidgetHost.startListening();
		appWidgetManager = AppWidgetManager.getInstance(mContext);
	}
	
	
	/**
	 * do some settings after loading preferences
	 */
	private void performSettings() {
		// Applies Main's preferences to this screen. It runs at creation and after every
		// preference reload.
		System.out.println("perform settings!");
		// orientation
		if(main.permit_orientate) {
			// Replaces the orientation request made in onCreate: USER when rotation is allowed,
			// portrait otherwise. The layout sizes were already chosen from port at creation.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		config = getResources().getConfiguration(); // supply updated config
		main.orientation = config.orientation;
		// lower quality
		if(main.lower_quality) {
			// Drawing cache quality of both flippers and the drag layer follows the lower-quality
			// setting.
			dFlipper.setCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
			appGrid.setCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
			mainLayer.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
		} else {
			dFlipper.setCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
			appGrid.setCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
			mainLayer.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
		}
		// flipper cycle
		dFlipper.setCycleFlipping(main.desk_cycle_flipping);
		appGrid.setCycleFlipping(main.app_cycle_flipping);
		// draw border
		if(main.show_page_border) {
			appGrid.setWillDrawBorder(true);
		} else {
			appGrid.setWillDrawBorder(false);
		}
		// show fps
		dFlipper.setShowFPS(main.show_fps);
		appGrid.setShowFPS(main.show_fps);
		// fast scroll
		dFlipper.setFastScroll(main.desk_fast_scroll);
		appGrid.setFastScroll(main.app_fast_scroll);
		// fast scroll sensibility
		dFlipper.setVScaleRatioLevel(main.desk_fs_sensitivity);
		appGrid.setVScaleRatioLevel(main.app_fs_sensitivity);
		
		// scroll wallpaper
		if(main.scroll_wp) {
			dFlipper.setWMAvailable(true);
		} else {
			dFlipper.setWMAvailable(false);
		}
		// show empty page hint
		int dCount = dFlipper.getChildCount();
		// The empty page hint is compared against the first page only and pushed to every page
		// when it differs.
		if(dCount > 0) {
			DeskPage page = (DeskPage) dFlipper.getChildAt(0);
			if(main.show_empty_page_hint != page.getShowEmptyPageHint()) {
				for(int i = 0; i < dCount; ++i) {
					page = (DeskPage) dFlipper.getChildAt(i);
					page.setShowEmptyPageHint(main.show_empty_page_hint);
				}
			}
		}
		// service
		if(main.run_service && !main.isServiceRunning) {
			// The service is started or stopped to match the setting and Main's running flag;
			// failures are only logged.
			try{
				startService(main.svcIntent);
			} catch(Exception e) {
				System.out.println("start service error!");
			}
		} else if(!main.run_service && main.isServiceRunning) {
			try {
				stopService(main.svcIntent);
			} catch(Exception e) {
				System.out.println("stop service error!");
			}
		}
		// sort
		if(folder_item_sort_by_name != main.folder_item_sort_by_name) {
			// The local copy is updated and folder data reloaded when the sort setting changed.
			folder_item_sort_by_name = main.folder_item_sort_by_name;
			loadFoldersData();
		}
		// The floating bar is shown or removed to match its setting.
		if(main.enable_floatbar && !main.floatBottombar.isShown()) {
			main.showFloatTouchArea();
		} else if(!main.enable_floatbar && main.floatBottombar.isShown()) {
			main.wManager.removeView(main.floatBottombar);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// When Main asks the app to exit, the service is stopped and the activity finishes.
		if(main.requestExit) {
			if(main.isServiceRunning) {
				stopService(main.svcIntent);
			}
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Tasks and recent apps reload on every resume, and the broadcasts redraw the sidebar and
		// drawer; setDisplay resets the visible panels.
		System.out.println("onResume!");
		// load tasks and recent
		main.loadTasks();
		main.loadRecent();
		
		// refresh all
		setDisplay();
	}
	
	public void onPreferencesLoaded() {
		System.out.println("on preferrences loaded!");
		// perform settings
		performSettings();
	}
	
	/**
	 * start animation for MainBtn
	 */
	private void startMainBtnAnim() {
		// animation for start-btn
		mainBtn.post(new Runnable() {
			// Pulses the main button's alpha between 0.65 and 1 over 2 s, reversing forever, and
			// posts it so it starts on the main thread.
			public void run() {
				mainBtn.clearAnimation();
				AlphaAnimation anim = new AlphaAnimation(0.65f, 1f);
				anim.setDuration(2000);
				anim.setRepeatCount(Animation.INFINITE);
				anim.setRepeatMode(Animation.REVERSE);
				mainBtn.setAnimation(anim);
			}
		});
	}
	
	/**
	 * set WallPaperManager's Dimension
	 */
	@SuppressWarnings("deprecation")
	private void setWallpaperDimension() {
		WallpaperManager wpm = (WallpaperManager) getSystemService(WALLPAPER_SERVICE);
		Display display = getWindowManager().getDefaultDisplay();
		// The wallpaper is asked for twice the width of the short side in portrait, or of the long
		// side in landscape, with the other side as height.
		int width = port ? display.getWidth() : display.getHeight();
		wpm.suggestDesiredDimensions(width * WALLPAPER_SCREENS_SPAN, port ? display.getHeight() : display.getWidth());
	}
	
	/**
	 * postUpdateAppList
	 */
	public void postUpdateAppList() {
		// updateAppList runs on the main thread through appGrid, so not before the posted
		// initAppFlipper has set the cells of the app pages.
		appGrid.post(new Runnable () {
			// Runs updateAppList on the main thread through appGrid's queue.
			public void run() {
				updateAppList();
			}
		});
	}
	
	/**
	 * set the current display
	 */
	private void setDisplay() {
		// The main button pulses only when enabled and the drawer is not open.
		synchronized ("SMBA") {
			if (!main.mainbtn_anim) {
				mainBtn.clearAnimation();
			} else if(!mainBtn.isSelected()) {
				startMainBtnAnim();
			}
		}
		// Resuming closes the operation bar and menu and shows the desk unless the drawer is open.
		if(isOprBarShown()) {
			performToggleOprBar();
		}
		if(isMenuLayoutShown()) {
			performToggleMenuLayout();
		}
		if(!isTabLayoutShown() && !isDeskFlipperShown()) {
			performToggleDeskFlipper();
		}
		// base status shown
		if(!isTabLayoutShown()) {
			// The sidebar entry animation replays when the drawer is closed.
			sGrid.clearAnimation();
			sGrid.startAnimation(sidebarAnim);
		}
	}
	
	/**
	 * set the tab index, not regard whether the tabLayout is shown
	 * @param index
	 * @param forceDirectly
	 */
	private void setTabIndex(int index, boolean forceDirectly) {
		// Selects a drawer section by jumping appGrid to its first page; index is clamped to 0..2.
		// It has no effect before the app list loads.
		final int destIndex = Math.max(0, Math.min(index, 2));
		if(destIndex != curTabIndex) {
			tabIndexChanged = true;
		}
		if(main.appListLoaded) { // only take effect when applist loaded
			int[] startIndex = new int[]{recentStartIndex, appListStartIndex, myFavStartIndex};
			int toPageIndex = startIndex[destIndex];
			// An open drawer scrolls to the section, or jumps directly when show_page_directly is
			// set. Tapping the favourites tab while already on it opens the tag menu instead.
			if(isTabLayoutShown() && !forceDirectly) {
				if(main.show_page_directly) {
					appGrid.setCurrentPageDirectly(toPageIndex);
				} else {
					appGrid.setCurrentPage(toPageIndex);
				}
				if(!tabIndexChanged && curTabIndex == 2) { // myfav page
					topBarTagMenu.performClick();
				}
			} else { // for fast setCurrentPage()
				// While the drawer is hidden, or when forced, the page is set directly so no
				// scroll animation runs.
				appGrid.setCurrentPageDirectly(toPageIndex);
			}
		}
		// perform oprBar if it's shown
		Animation anim = oprBar.getAnimation();
		// Any tab change closes a fully shown operation bar.
		if(isOprBarShown() && (anim == null || anim.hasEnded())) {
			performToggleOprBar();
		}
	}
	
	/**
	 * resize the tab slider
	 */
	private void resizeTabSlider() {
		// The slider takes the size of the recent tab frame, once.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabSlider.getLayoutParams();
		View refView = frameRecent;
		Rect rect = new Rect();
		refView.getHitRect(rect);
		params.width = rect.width();
		params.height = rect.height();
		tabSlider.setLayoutParams(params);
		hasResizedTabSlider = true;
	}
	
	/**
	 * set tabSlider position
	 */
	private void setTabSliderPosition(int leftMargin, int topMargin) {
		// Only after the slider was sized: portrait moves it horizontally by leftMargin, landscape
		// vertically by topMargin.
		if(hasResizedTabSlider) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabSlider.getLayoutParams();
			if(port) {
				params.leftMargin = leftMargin;
			} else {
				params.topMargin = topMargin;
			}
			tabSlider.setLayoutParams(params);
		}
	}
	/**
	 * refresh the slider state (include whether show top tag menu)
	 */
	private void refreshTabState() {
		refreshTabState(false);
	}
	/**
	 * refresh the slider state (include whether show top tag menu)
	 * @param force
	 */
	private void refreshTabState(boolean force) {
		// resize tab slider if required
		if(!hasResizedTabSlider) {
			// With force, the tab is derived from the drawer's current page. With recent at page
			// 0, apps at pages 1 to 3 and favourites from 4, page 2 means tab 1.
			resizeTabSlider();
		}
		// change in current page index, synchronize tab index
		if(force) {
			int pageIndex = appGrid.getCurrentPage();
			// obtain the new tab index
			int tmpIndex;
			if(pageIndex < appListStartIndex) {
				tmpIndex = 0;
			} else {
				if(pageIndex < myFavStartIndex) {
					tmpIndex = 1;
				} else {
					tmpIndex = 2;
				}
			}
			if(tmpIndex != curTabIndex) {
				tabIndexChanged = true;
			}
			curTabIndex = tmpIndex;
		}
		if(curTabIndex < 0 || curTabIndex >= 3) {
			return;
		}
		// move tabSlider to current index
		final View[] tabs = new View[]{frameRecent, frameAppList, frameMyFav};		
		int left = tabSlider.getLeft();
		int top = tabSlider.getTop();
		View destTab = tabs[curTabIndex];
		// The slider moves to the current tab's frame. Without a change it only jumps there, and
		// only when no slide animation is running.
		int destLeft = destTab.getLeft(), destTop = destTab.getTop();
		// refresh display
		if(!tabIndexChanged && !force) { // set left and top immediately
			Animation anim = tabSlider.getAnimation();
			if(anim == null || (anim != null && anim.hasEnded())) {	
				setTabSliderPosition(destLeft, destTop);
				tabLayout.invalidate();
			}
		} else {			
			// top title text and top tag menu
			if(main.appListLoaded) {
				// The title shows the tab name, or for favourites the tag name when one is set.
				if(curTabIndex <= 1) { // recent and applist
					topTitleText.setText(topTitleStrings[curTabIndex]);
				} else { // myfav
					if(main.fav_tag_name != null) {
						topTitleText.setText(main.fav_tag_name);						
					} else {
						topTitleText.setText(topTitleStrings[curTabIndex]);
					}
				}
			}
			tabSlider.clearAnimation();
			// The slider is placed at its destination first, then drawn sliding in from the old
			// position over 500 ms.
			setTabSliderPosition(destLeft, destTop);
			
			tabLayout.invalidate();
			int dx = 0, dy = 0;
			if(port) {
				dx = left - destLeft;
			} else {
				dy = top - destTop;
			}
			Animation newAnim = new TranslateAnimation(dx, 0, dy, 0);
			newAnim.setInterpolator(dInterpolator);
			newAnim.setDuration(500);
			tabSlider.startAnimation(newAnim);
		}
		if(main.appListLoaded) {
			// The tag menu button shows always when that setting is on, otherwise only on the
			// favourites tab, and never before the app list loads.
			if(main.always_show_fav_tags_btn) {
				if(!topBarTagMenu.isShown()) {
					topBarTagMenu.setVisibility(View.VISIBLE);
				}
			} else {
				if(curTabIndex <= 1) {
					if(topBarTagMenu.isShown()) {
						topBarTagMenu.setVisibility(View.GONE);
					}
				} else {
					if(!topBarTagMenu.isShown()) {
						topBarTagMenu.setVisibility(View.VISIBLE);
					}
				}
			}
		} else {
			if(topBarTagMenu.isShown()) {
				topBarTagMenu.setVisibility(View.GONE);
			}
		}
		tabIndexChanged = false;
	}
	/**
	 * Called on every drawer page change: derives the tab from pageIndex as refreshTabState(true)
	 * does and posts a refresh.
	 */
	public void refreshTabState(final int pageIndex) {
		if(main.appListLoaded) {
			// obtain the new tab index
			int tmpIndex;
			if(pageIndex < appListStartIndex) {
				tmpIndex = 0;
			} else {
				if(pageIndex < myFavStartIndex) {
					tmpIndex = 1;
				} else {
					tmpIndex = 2;
				}
			}
			if(tmpIndex != curTabIndex) {
				tabIndexChanged = true;
			}
			curTabIndex = tmpIndex;
			dcHandler.sendPresetMessage(DeskComponentHandler.MESSAGE_REFRESH_TABSTATE);
		}
	}
	/**
	 * register receivers
	 */
	private void registerIntentReceivers() {
		System.out.println("activity register receiver!");
		IntentFilter filter = new IntentFilter();
		filter.addAction("djun.action.AppsLoaded");
		filter.addAction("djun.action.TasksLoaded");
		filter.addAction("djun.action.RecentLoaded");
		filter.addAction("djun.action.AcceptCreateShortcutForApplication");
		
		try {
			// Registration failures are only logged.
			registerReceiver(mReceiver, filter);
		} catch (Throwable t) {
			System.out.println("Exception:" + t.toString());
		}
	}
	/**
	 * onDestroy
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver and the widget host's listening end with the activity.
		unregisterReceiver(mReceiver);
		// stop listening for app widget updates
		mAppWidgetHost.stopListening();
	}

	public void updateAppList() {
		// Rebuilds the three drawer sections from Main's recent, all and favourite lists, filtered
		// by system flag and hidden icons. It locks "UPDATELIST", shared with updateFolderList,
		// and runs only after the app list first loaded.
		synchronized ("UPDATELIST") {
			if (main.appListLoaded && main.appListFirstLoaded) {
				int curPage = appGrid.getCurrentPage();
				boolean pageCountAboveZero = false;
				if (appGrid.getChildCount() > 0) {
					pageCountAboveZero = true;
				}

				long time1 = SystemClock.uptimeMillis();

				if ( appsFilterState != APPSFILTER_ALL ) {
					// In the user and system modes each list is rebuilt into a reused cache. Apps
					// whose ApplicationInfo cannot be found are dropped.
					int flag = ApplicationInfo.FLAG_SYSTEM;

					// filter recent apps list
					if ( recentCache == null ) recentCache = new ArrayList<AppInfo>();
					if ( appsCache == null ) appsCache = new ArrayList<AppInfo>();
					if ( favCache == null ) favCache = new ArrayList<AppInfo>();

					recentFiltered = recentCache;
					recentCache.clear();

					ApplicationInfo aInfo;
					for ( AppInfo app : main.mRecent ) {
						// The ApplicationInfo is looked up once and kept on the AppInfo for later
						// filters.
						if ( app.aInfo == null ) {
							try {
								if (app.pkg != null){
									app.aInfo = main.mManager.getApplicationInfo( app.pkg, 0 );
								}

							} catch(NameNotFoundException e1){
							}
						}

						if ( (aInfo = app.aInfo) != null ) {
							int curFlags = aInfo.flags;
							if ( appsFilterState == APPSFILTER_SYS ) {
								if ((curFlags & flag) == flag)
									recentFiltered.add(app);
							}
							else {
								if ((curFlags & flag) != flag)
									recentFiltered.add(app);
							}
						}
					}

					// filter apps list
					appsFiltered = appsCache;
					appsCache.clear();

					for ( AppInfo app : main.mApps ) {
						if ( app.aInfo == null ) {
							try {
								if (app.pkg != null){
									app.aInfo = main.mManager.getApplicationInfo( app.pkg, 0 );
								}

							} catch(NameNotFoundException e1){
							}
						}

						if ( (aInfo = app.aInfo) != null ) {
							int curFlags = aInfo.flags;
							if ( appsFilterState == APPSFILTER_SYS ) {
								if ((curFlags & flag) == flag)
									appsFiltered.add(app);
							}
							else {
								if ((curFlags & flag) != flag)
									appsFiltered.add(app);
							}
						}
					}

					// Hidden apps are removed from the all-apps section only; recent and
					// favourites still show them. The index steps back after each removal so no
					// entry is skipped.
					for (int i=0; i<appsFiltered.size(); ++i) {
						AppInfo app = appsFiltered.get(i);
						String s = app.intent.getComponent().flattenToString();
						if (s != null && main.hideIconsMap.containsKey(s) && main.hideIconsMap.get(s) == true) {
							appsFiltered.remove(i);
							--i;
						}
					}

					// filter fav apps list
					favFiltered = favCache;
					favCache.clear();

					for ( AppInfo app : main.mFav ) {
						if ( app.aInfo == null ) {
							try {
								if (app.pkg != null){
									app.aInfo = main.mManager.getApplicationInfo( app.pkg, 0 );
								}

							} catch(NameNotFoundException e1){
							}
						}

						if ( (aInfo = app.aInfo) != null ) {
							int curFlags = aInfo.flags;
							if ( appsFilterState == APPSFILTER_SYS ) {
								if ((curFlags & flag) == flag)
									favFiltered.add(app);
							}
							else {
								if ((curFlags & flag) != flag)
									favFiltered.add(app);
							}
						}
					}
				}
				else {
					recentFiltered = main.mRecent;
					// In ALL mode Main's lists are shown directly, unless some icons are hidden,
					// when all apps are copied without the hidden ones.
					if ( main.hideIconsCompList == null || main.hideIconsCompList.size() <= 0 ) {
						appsFiltered = main.mApps;
					}
					else {
						if ( appsCache == null ) appsCache = new ArrayList<AppInfo>();
						appsFiltered = appsCache;
						appsCache.clear();

						for (int i=0; i<main.mApps.size(); ++i) {
							AppInfo app = main.mApps.get(i);

							String s = app.intent.getComponent().flattenToString();
							if (s == null || !main.hideIconsMap.containsKey(s) || main.hideIconsMap.get(s) == false) {
								appsFiltered.add(app);
							}

						}
					}

					favFiltered = main.mFav;
				}

				System.out.println("filter processing time: " + (SystemClock.uptimeMillis() - time1));

				long time2 = SystemClock.uptimeMillis();
				recentStartIndex = 0;
				// Sections go back to back, each starting one page after the previous one ended.
				// With 20 cells per page, 10 recent apps end on page 0, 50 apps fill pages 1 to 3,
				// and empty favourites still get page 4.
				appListStartIndex = appendFlipperContent( appGrid, recentFiltered, recentStartIndex ) + 1;
				myFavStartIndex = appendFlipperContent( appGrid, appsFiltered, appListStartIndex ) + 1;
				int endIndex = appendFlipperContent( appGrid, favFiltered, myFavStartIndex ) + 1;

				// Pages after the last section go to the page cache, and the current page is
				// clamped into the new range.
				clearFlipperUnneededPage( appGrid, endIndex );
				adaptFlipperPageIndex( appGrid );

				System.out.println("appending flipper content time: " + (SystemClock.uptimeMillis() - time2));


				// The loading indicator gives way to the tab slider.
				pgLayout.setVisibility(View.GONE);
				tabSlider.setVisibility(View.VISIBLE);


				defaultTabIndex = 1;
				// The start tab comes from prior_show. Favourites gives 2, recent gives 0 when
				// recent apps exist, else 1, and recent-always gives 0; any other value gives 1.
				if ( main.prior_show.equals("ps_fav") ) {
					defaultTabIndex = 2;
				} else if ( main.prior_show.equals("ps_recent") ) {
					if ( main.mRecent.size() > 0 ) {
						defaultTabIndex = 0;
					} else {
						defaultTabIndex = 1;
					}
				} else if ( main.prior_show.equals("ps_recent_always") ) {
					defaultTabIndex = 0;
				}


				System.out.println("default tab index=" + defaultTabIndex);

				// The first build selects the start tab and forces the tab state. Later builds
				// keep the current page while the drawer is open, else go back to the start tab.
				if (!appListFirstUpdated) {
					appListFirstUpdated = true;

					this.setTabIndex( defaultTabIndex, true );
					this.refreshTabState(true);
				}
				else {
					if ( this.isTabLayoutShown() && pageCountAboveZero )
						appGrid.setCurrentPageDirectly( curPage );
					else
						this.setTabIndex( defaultTabIndex, true );
				}
			}

			tabLayout.invalidate();

			System.gc();
		}
	}


	public void postUpdateFolderList() {
		System.out.println("post update folderlist!");
		// Posts updateFolderList to DeskComponentHandler's queue.
		dcHandler.post(new Runnable() {

			@Override
			public void run() {
				MainActivity.this.updateFolderList();
			}

		});
	}

	public void updateFolderList() {
		// Lays out each folder's items on consecutive pages, each folder starting on a new page,
		// and records each start page. An empty folder still takes one page.
		synchronized ("UPDATELIST") {
			folderPageStartIndex.clear();

			int startIndex = 0;
			for ( FolderInfo fi : folderInfoList ) {
				long container = fi.container;
				ArrayList<AppInfo> list = folderDataMap.get( container );
				folderPageStartIndex.put( container, startIndex );
				// With the sort setting on, the folder's list itself is sorted in place.
				if (main.folder_item_sort_by_name) {
					Collections.sort( list );
				}

				startIndex = appendFlipperContent( folderFlipper, list, startIndex ) + 1;
			}


			clearFlipperUnneededPage( folderFlipper, startIndex );

			adaptFlipperPageIndex( folderFlipper );

			System.gc();
		}

	}




	/**
	 * Updates each attached desktop shortcut that has a package and intent from the package
	 * manager: title, icon and launch intent, and its row. A package with no activities left gets
	 * an empty title and the default icon, with no row change.
	 */
	private void refreshDesktopShortcut() {
		// Locks "INITDESKTOP" so a desktop reload cannot clear the list during the walk.
		synchronized ( "INITDESKTOP" ) {
			System.out.println("refresh desktop shortcut items list size=" + shortcutItemsList.size());

			if ( main.appListLoaded && main.appListFirstLoaded && shortcutItemsList.size() > 0 ) {
				for ( View v : shortcutItemsList ) {
					if (v == null || (v != null && v.getParent() == null) )
						continue;

					AppInfo app = (AppInfo)v.getTag();
					TextView t = (TextView)v.findViewById( R.id.sitem );

					if ( app!= null && app.pkg != null && !app.pkg.equals("") && app.intent != null ) {
						List<ResolveInfo> lri = main.queryResolveInfo(app.pkg);
						if ( lri != null && lri.size() > 0 ) {
							Iterator<ResolveInfo> it = lri.iterator();

							while ( lri != null && it.hasNext() ) {
								ResolveInfo ri = it.next();

								// Only the resolved activity with the same class name as the
								// shortcut's component is applied.
								if ( ri != null && app.intent.getComponent().getClassName().equals(ri.activityInfo.name) ) {
									Intent intent = this.main.queryIntent( ri );
									CharSequence title = ri.loadLabel( main.mManager );
									String c = app.intent.getComponent().flattenToString();
									Drawable icon;
									// Icons are shared through Main's weak icon map; a collected
									// or missing entry is loaded again and stored.
									WeakReference<Drawable> owr = main.mAppIconsMap.get( c );
									if ( owr == null || owr.get() == null ) {
										icon = ri.loadIcon( main.mManager );
										icon = PicUtil.zoomDrawable( icon, main.iconsize, main.iconsize );
										WeakReference<Drawable> wr = new WeakReference<Drawable>( icon );
										main.mAppIconsMap.put( c, wr );
									} else {
										icon = owr.get();
										icon = PicUtil.zoomDrawable( icon, main.iconsize, main.iconsize );
									}

									app.title = title;
									app.filtered = true;
									app.icon = icon;
									app.intent = intent;

									try {
										if (app.pkg != null){
											app.aInfo = main.mManager.getApplicationInfo( app.pkg, 0 );
										}

									} catch(NameNotFoundException e1){
									}

									v.setTag( app );

									t.setText( app.title );
									t.setCompoundDrawablesWithIntrinsicBounds( null, app.icon, null, null );
									v.postInvalidate();

									ContentValues values = new ContentValues();
									DeskPage page = (DeskPage)v.getParent();
									writeAppInfo( values, app );

									SQLiteDatabase db = dbHelper.getWritableDatabase();
									// The row is matched by id and the page index of the view's
									// parent.
									db.update("desktop", values, "(_id=" + app.id + " and screen=" + page.getPageIndex() + ")",
											null);
									db.close();
								}
							}
						} else {
							app.title = "";
							Drawable icon = PicUtil.zoomDrawable(
									getResources().getDrawable(R.drawable.ic_launcher_application),
									main.iconsize,
									main.iconsize );

							app.filtered = true;
							app.icon = icon;

							v.setTag( app );

							t.setText( app.title );
							t.setCompoundDrawablesWithIntrinsicBounds( null, app.icon, null, null );
							v.postInvalidate();
						}
					}
				}
			}
		}
	}


	/**
	 * Same refresh for items inside folders, matching rows by id and container. Only memory and
	 * rows change; the folder pages show the result at their next updateFolderList.
	 */
	private void refreshFolderShortcut() {
		synchronized ( "INITFOLDERS" ) {
			System.out.println("refresh folder info list size=" + folderInfoList.size());

			if ( main.appListLoaded && main.appListFirstLoaded && folderInfoList.size() > 0 ) {
				for ( FolderInfo f : folderInfoList ) {
					long i = f.container;
					ArrayList<AppInfo> list = folderDataMap.get( i );
					for ( AppInfo app : list ) {
						if ( app.pkg != null && !app.pkg.equals("") && app.intent != null ) {
							List<ResolveInfo> lri = main.queryResolveInfo( app.pkg );
							if ( lri != null && lri.size() > 0 ) {
								Iterator<ResolveInfo> it = lri.iterator();

								while ( lri != null &&  it.hasNext() ) {
									ResolveInfo ri = it.next();

									if ( ri != null && app.intent.getComponent().getClassName().equals(ri.activityInfo.name) ) {
										Intent intent = this.main.queryIntent( ri );
										CharSequence title = ri.loadLabel( main.mManager );
										String c = app.intent.getComponent().flattenToString();
										Drawable icon;
										WeakReference<Drawable> owr = main.mAppIconsMap.get( c );
										if ( owr == null || owr.get() == null ) {
											icon = ri.loadIcon( main.mManager );
											icon = PicUtil.zoomDrawable( icon, main.iconsize, main.iconsize );
											WeakReference<Drawable> wr = new WeakReference<Drawable>( icon );
											main.mAppIconsMap.put( c, wr );
										} else {
											icon = owr.get();
											icon = PicUtil.zoomDrawable( icon, main.iconsize, main.iconsize );
										}

										app.title = title;
										app.filtered = true;
										app.icon = icon;
										app.intent = intent;

										try {
											if (app.pkg != null){
												app.aInfo = main.mManager.getApplicationInfo( app.pkg, 0 );
											}

										} catch(NameNotFoundException e1){
										}

										ContentValues values = new ContentValues();
										writeAppInfo( values, app );

										SQLiteDatabase db = dbHelper.getWritableDatabase();
										db.update("desktop", values, "(_id=" + app.id + " and container=" + app.container + ")",
												null);
										db.close();
									}
								}
							} else {
								app.title = "";
								Drawable icon = PicUtil.zoomDrawable(
										getResources().getDrawable(R.drawable.ic_launcher_application),
										main.iconsize,
										main.iconsize );

								app.filtered = true;
								app.icon = icon;
							}
						}
					}


				}
			}
		}
	}




	/**
	 * Reuses a cached drawer page when one exists, hiding all its cells for appendFlipperContent
	 * to fill; otherwise creates one.
	 */
	private DeskPage acquireAppPage(int index) {
		DeskPage page;

		if ( appPagesCache.size() > 0 ) {
			page = appPagesCache.poll();
			page.setPageIndex(index);

			int count = page.getChildCount();
			for (int i=0;i<count;++i) page.getChildAt(i).setVisibility(View.GONE);

			return page;
		}

		// type 1: app page
		page = createNewAppPage( index, FLIPPER_TYPE_APPGRID );
		return page;
	}

	/**
	 * Same reuse for folder pages, from the folder page cache.
	 */
	private DeskPage acquireFolderPage(int index) {
		DeskPage page;
		if ( folderPagesCache.size() > 0 ) {
			page = folderPagesCache.poll();
			page.setPageIndex(index);

			int count = page.getChildCount();
			for (int i=0;i<count;++i) page.getChildAt(i).setVisibility(View.GONE);

			return page;
		}

		// type 2: folder page
		page = createNewAppPage( index, FLIPPER_TYPE_FOLDERFLIPPER );
		return page;
	}


	/**
	 * Fills list into flipper from page startIndex on, adding pages as needed, and returns the
	 * index of the last page used. Cells past the list are hidden.
	 */
	private int appendFlipperContent(DeskFlipper flipper, ArrayList<AppInfo> list, int startIndex) {
		if ( appPagesCache == null ) appPagesCache = new LinkedList<DeskPage>();
		if ( folderPagesCache == null ) folderPagesCache = new LinkedList<DeskPage>();

		int count = flipper.getChildCount();
		int itemMaxCount = appShortCells * appLongCells;
		// Pages needed is the list size divided by cells per page, rounded up: 45 apps at 20 per
		// page need 3.
		int requiredCount = list.size() / itemMaxCount + ( (list.size() % itemMaxCount > 0) ? 1 : 0 );
		// An empty list still gets one page with all cells hidden, so each section has at least
		// one page; a missing page is added first.
		if ( requiredCount == 0 ) {
			if ( count <= startIndex ) {
				if ( flipper == appGrid ) {
					flipper.addView( acquireAppPage( count ) );
				} else if (flipper == folderFlipper) {
					flipper.addView( acquireFolderPage( count ) );
				}

				startIndex = count;
			}

			DeskPage page = (DeskPage)flipper.getChildAt(startIndex);
			for (int j=0;j<itemMaxCount;++j) {
				View v = page.getChildAt(j);

				if ( v.getVisibility() == View.GONE ) continue;

				v.setVisibility(View.GONE);
			}

			return startIndex;
		} else {
			int endIndex = startIndex + requiredCount - 1;

			// add pages if needed
			for (int i=count;i<=endIndex;++i) {
				if ( flipper == appGrid ) {
					flipper.addView( acquireAppPage( i ) );
				} else if ( flipper == folderFlipper ) {
					flipper.addView( acquireFolderPage( i ) );
				}
			}


			// fill app information into page
			for (int i=0;i<Math.max(list.size(), requiredCount*itemMaxCount);++i) {
				// Item i goes to page startIndex + i / perPage, cell i % perPage. This relies on
				// createNewAppPage adding cells row by row, so child order matches reading order.
				int pageIndex = startIndex + i / itemMaxCount;
				int itemIndex = i % itemMaxCount;


				DeskPage page = (DeskPage)flipper.getChildAt( pageIndex );


				View v = page.getChildAt(itemIndex);

				if ( i < list.size() ) {
					AppInfo info = list.get(i);

					if ( v.getVisibility() != View.VISIBLE ) v.setVisibility(View.VISIBLE);
					TextView text = (TextView)v.findViewById(R.id.sitem);
					if ( text.getVisibility() != View.VISIBLE ) text.setVisibility(View.VISIBLE);
					Object tag = text.getTag();
					AppInfo tagInfo = null;
					if (tag != null && tag instanceof AppInfo) {
						tagInfo = (AppInfo)tag;
					}

					// A cell already showing the same item by hashCode is left alone, which saves
					// rebinding unchanged cells.
					if ( tagInfo == null || tagInfo.hashCode() != info.hashCode() ) {

						text.setText( info.title );
						text.setTag(info);


						Drawable d = info.icon;
						int width = d.getIntrinsicWidth();
						int height = d.getIntrinsicHeight();
						// An icon already at the system icon size needs no scaling and is marked
						// filtered.
						if ( width == main.iconsize && height == main.iconsize )
							info.filtered = true;

						if ( !info.filtered ) {
							// Unscaled icons show a placeholder while FormatIconTask scales them
							// in the background.
							text.setCompoundDrawablesWithIntrinsicBounds( null, getResources().getDrawable(R.drawable.main), null, null );


							String flag = new String("ITEM" + itemIndex);

							synchronized ( flag ) {
								try {
									(new FormatIconTask()).execute( text, info );
								} catch (RejectedExecutionException e){
									// When the task executor refuses the work, the icon is scaled
									// here on the main thread.
									info.filtered = true;
									info.icon = PicUtil.zoomDrawable( info.icon, main.iconsize, main.iconsize );
									text.setCompoundDrawablesWithIntrinsicBounds( null, info.icon, null, null );
									System.out.println("RejectedExecutionException!");
								}
							}

						} else {
							text.setCompoundDrawablesWithIntrinsicBounds( null, info.icon, null, null );
						}

						v.setTag(info);
					}
				} else {
					if ( v.getVisibility() != View.GONE ) v.setVisibility(View.GONE);
				}
			}



			return endIndex;
		}
	}



	private void adaptFlipperPageIndex(DeskFlipper flipper) {
		int index = flipper.getCurrentPage();

		// Clamps the current page after the page count changed.
		flipper.setCurrentPage( Math.max(0, Math.min(index, flipper.getChildCount()-1)) );
	}

	/**
	 * Removes pages from the end until startIndex pages remain, putting each into the matching
	 * page cache.
	 */
	private void clearFlipperUnneededPage(DeskFlipper flipper, int startIndex) {
		// delete unused page
		while ( flipper.getChildCount() > startIndex ) {
			int i = flipper.getChildCount() - 1;
			DeskPage page = (DeskPage)flipper.getChildAt(i);
			if ( flipper == appGrid ) {
				appPagesCache.add(page);
			} else if ( flipper == folderFlipper) {
				folderPagesCache.add(page);
			}
			flipper.removeViewAt(i);
		}
	}





	/**
	 * Creates a page filled with a hidden cell view for every grid position, row by row, so
	 * appendFlipperContent can address cells by index. Drawer pages use shortcutitem2, folder
	 * pages shortcutitem.
	 */
	private DeskPage createNewAppPage(int index, int type) {
		DeskPage page = new DeskPage(mContext);
		page.setPageIndex(index);
		page.initSize( cellWidth, cellHeight, longPadding, shortPadding );
		page.initCells( appShortCells, appLongCells, port );
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
		page.setLayoutParams( params );

		int rowMax, colMax;

		if (port) {
			rowMax = appLongCells;
			colMax = appShortCells;
		} else {
			rowMax = appShortCells;
			colMax = appLongCells;
		}

		// One click listener serves every cell of the page.
		AppItemClickListener l = new AppItemClickListener();
		for (int i = 0; i < rowMax; i++) {
			for (int j = 0; j < colMax; j++) {
				DeskPage.LayoutParams dparams = new DeskPage.LayoutParams(j, i, 1, 1);
				View shortcut_view;
				if ( type == FLIPPER_TYPE_APPGRID )
					// create shortcut item view
					shortcut_view = inflater.inflate(R.layout.shortcutitem2, null);
				else
					shortcut_view = inflater.inflate(R.layout.shortcutitem, null);

				IconTextView text = (IconTextView)shortcut_view.findViewById( R.id.sitem );
				if ( main.enable_holooutline ) {
					text.setEffectType(IconTextView.EFFECT_SHADOWOUTLINE);


				} else if ( main.enable_theme ) {
					StateListDrawable iconSelector = makeSkinForIcon();

					if ( iconSelector != null ) {
						text.setEffectType(IconTextView.EFFECT_NONE);

						text.setBackgroundDrawable(iconSelector);
						int iPadding = (int)getResources().getDimension( R.dimen.shortcutitem_padding );
						text.setPadding( iPadding, iPadding, iPadding, iPadding );
					}
				}

				text.setOnClickListener( l );
				text.setOnLongClickListener( l );
				text.setHapticFeedbackEnabled( false );

				page.addView( shortcut_view, dparams );
				shortcut_view.setVisibility(View.GONE);

			}
		}

		if ( type == FLIPPER_TYPE_APPGRID ) {
			page.setOnLongClickListener( appPageOnLongClickListener );
		} else if ( type == FLIPPER_TYPE_FOLDERFLIPPER ) {
			page.setOnCreateContextMenuListener( folderPageContextMenuListener );
			page.setOnLongClickListener( folderPageOnLongClickListener );
		}

		page.setHapticFeedbackEnabled( false );

		return page;
	}



	private void showFolder() {
		// Sorting changes the folder indexes, so pages and labels are rebuilt right after it.
		Collections.sort( folderInfoList );
		updateFolderList();
		makeLabels();
	}
	
	/**
	 * Rebuilds the label strip from folderInfoList. Each label reads "[screen+1] title", so a
	 * folder on screen 0 titled Games shows "[1] Games".
	 */
	private void makeLabels()
	{
		if(null == folderLabelList) {
			folderLabelList = new ArrayList<CharSequence>();
		}
		folderLabelList.clear();
		for(FolderInfo fi : folderInfoList)
		{
			final int screen = fi.screen;
			final CharSequence title = fi.title;
			folderLabelList.add("[" + (screen + 1) + "] " + title);
		}
		if(labelLayouts == null) {
			labelLayouts = new ArrayList<FrameLayout>();
		}
		// No label is highlighted until refreshLabelState picks one.
		curLabel = -1;
		folderSwitchLayout.removeAllViews();
		for (int i = 0; i < folderLabelList.size(); i++)
		{
			CharSequence label = folderLabelList.get(i);
			FrameLayout frame;
			if(i >= labelLayouts.size())
			{
				frame = (FrameLayout) inflater.inflate(R.layout.folderlabel, null);
				frame.setOnClickListener(folderLabelFrameOnClickListener);
			}
			else
				frame = labelLayouts.get(i);
			TextView text = (TextView) frame.findViewById(R.id.folderlabeltext);
			text.setText(label);
			// The frame's tag is the folder index read by folderLabelFrameOnClickListener.
			frame.setTag(i);
			frame.setSelected(false);
			folderSwitchLayout.addView(frame);
		}
	}
	
	private void setCurrentLabelIndex(int index, boolean fast) {
		FolderInfo fi = folderInfoList.get(index);
		// Jumps directly or scrolls to the folder's first page.
		int pageIndex = folderPageStartIndex.get(fi.container);
		if(fast)
			folderFlipper.setCurrentPageDirectly(pageIndex);
		else
			folderFlipper.setCurrentPage(pageIndex);
	}
	
	public void refreshLabelState() {
		this.refreshLabelState(false);
	}
	/**
	 * With force, the highlighted label is recomputed from the current folder page. When the label
	 * changed or force is set, the label is highlighted and the title and curContainer follow it;
	 * the strip is scrolled either way.
	 */
	public void refreshLabelState(boolean force) {
		if(force) {
			int pageIndex = folderFlipper.getCurrentPage();
			int i = folderPageToFolderInfoIndex(pageIndex);
			int labelIndex = Math.max(0, Math.min(i, (folderLabelList.size()-1)));
			curLabel = labelIndex;
		}
		if(labelIndexChanged || force)
		{	
			if(curLabel < 0 || curLabel >= folderLabelList.size())
				return;
			
			((FrameLayout)folderSwitchLayout.getChildAt(curLabel)).setSelected(true);
			FolderInfo fi = folderInfoList.get(curLabel);
			curContainer = fi.container;
			CharSequence c = fi.title;
			folderTitleText.setText(c);
		}
		setLabelScrollOffset(curLabel);
		folderFrame.invalidate();
		labelIndexChanged = false;
	}
	
	/**
	 * Called on every folder page change: moves the highlight flag to the folder owning pageIndex
	 * and posts a label refresh.
	 */
	public void refreshLabelState(int pageIndex) {
		int i = folderPageToFolderInfoIndex(pageIndex);
		int labelIndex = Math.max(0, Math.min(i, (folderLabelList.size()-1)));
		if(curLabel != labelIndex) {
			labelIndexChanged = true;
			if(curLabel >= 0 && curLabel < folderSwitchLayout.getChildCount())
			{
				FrameLayout oriFrame = (FrameLayout)folderSwitchLayout.getChildAt(curLabel);
				oriFrame.setSelected(false);
			}
			curLabel = labelIndex;
		}
		dcHandler.sendPresetMessage(DeskComponentHandler.MESSAGE_REFRESH_LABELSTATE);
	}
	
	/**
	 * Finds the folder owning a folder page: searching backwards, the first folder whose start
	 * page is at or below index. With starts [0,2,3], page 2 belongs to folder 1 and page 4 to
	 * folder 2. Every folder needs a start entry, as updateFolderList sets.
	 */
	public int folderPageToFolderInfoIndex(int index) {
		int result = 0;
		for(int i=folderInfoList.size()-1; i>=0; --i) // search backwards
		{
			FolderInfo fi = folderInfoList.get(i);
			long container = fi.container;
			int startIndex = folderPageStartIndex.get(container);
			if(index >= startIndex) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Returns the folderInfoList index of the folder with this container, or 0 when none matches.
	 */
	public int containerToFolderPage(long container)
	{
		int index = 0;
		for(int i=0; i<folderInfoList.size(); ++i)
		{
			FolderInfo fi = folderInfoList.get(i);
			if (fi.container == container) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	// Scrolls the label strip so that the label at index sits near the middle.
	private void setLabelScrollOffset(final int index) {
		final int i = Math.max(0, Math.min(index, (this.folderSwitchLayout.getChildCount()-1)));
		this.folderLabelScroll.post(new Runnable() { @Override public void run() {
			int sPadding = folderLabelScroll.getPaddingLeft() + folderLabelScroll.getPaddingRight();
			int smax = folderSwitchLayout.getWidth() - (folderLabelScroll.getWidth()-sPadding);
			int sx = 0;
			for (int j = 0; j < i; j++) {
				int width = folderSwitchLayout.getChildAt(j).getWidth();
				sx += width;
			}
			int iWidth = folderSwitchLayout.getChildAt(i).getWidth();
			// Example: labels 100 px wide, a 300 px viewport without padding and index 3 give 300
			// - (300 - 100) / 2 = 200, capped by the strip's scroll range.
			sx = Math.max(0, Math.min(sx - ((folderLabelScroll.getWidth()-iWidth-sPadding)/2), smax));
			folderLabelScroll.smoothScrollTo(sx, 0);
			folderLabelScroll.invalidate();
		}});
	}
	/**
	 * Makes view and app the clipboard target, fills the operation bar with its icon, title and
	 * storage badge, and shows the bar near the view.
	 */
	private void setTargetAndShow(View view, AppInfo app)
	{
		targetView = view;
		targetAppInfo = app;
		targetIconView.setImageDrawable(app.icon);
		targetTextView.setText(app.title);
		targetAppSrc.setVisibility(View.GONE);
		int type = targetAppInfo.getType();
		// The storage badge is shown only for entries that are neither widgets nor
		// folders and with a package name.
		if((type & AppInfo.TYPE_WIDGETITEM) != AppInfo.TYPE_WIDGETITEM && (type & AppInfo.TYPE_FOLDER) != AppInfo.TYPE_FOLDER
				&& app.pkg != null) {
			if(app.aInfo == null) {
				try {
					app.aInfo = main.mManager.getApplicationInfo(app.pkg, 0);
				} catch (PackageManager.NameNotFoundException e) { }
			}
			boolean inInternal = main.appInInternal(app.aInfo);
			if(inInternal) {
				targetAppSrc.setImageDrawable(main.inInternalImg);
			} else {
				targetAppSrc.setImageDrawable(main.inExternalImg);
			}
			targetAppSrc.setVisibility(View.VISIBLE);
		}
		hasTarget = true;
		// The bar's params are captured the first time with its measured size;
		// findDropDownPosition needs that size.
		if(oprBarParams == null) {
			oprBarParams = (FrameLayout.LayoutParams)oprBar.getLayoutParams();
			oprBarParams.width = oprBar.getWidth();
			oprBarParams.height = oprBar.getHeight();
		}
		oprBar.clearAnimation();
		// The bar is hidden here, so the check below always passes and the bar reopens at the new
		// position.
		oprBar.setVisibility(View.GONE);
		if(!isOprBarShown()) {
			hasResetOprLocation = false;
			this.findDropDownPosition(view, oprBarParams);
			this.performToggleOprBar();
		}
		main.vibrateIfNeeded(Main.VIB_NORMAL);
	}
	/**
	 * Rebuilds the sidebar: sticked items first when enabled, then running tasks, reusing inflated
	 * item views by position. It does nothing until tasks are loaded.
	 */
	@SuppressWarnings("deprecation")
	public void showTasks(ArrayList<AppInfo> taskList,
			ArrayList<AppInfo> stickedList) {
		if(!main.taskLoaded)
			return;
		if(taskbtnViewList == null)
			taskbtnViewList = new ArrayList<View>();
		int vcount = 0;
		LayoutInflater layoutInflater = this.inflater;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int margin = (int) getResources().getDimension(R.dimen.taskitem_margin);
		int margin2 = (int) getResources().getDimension(R.dimen.taskitem_margin2);
		// Items are centred across the bar, with margins swapped between orientations.
		if (port) {
			params.setMargins(margin, margin2, margin, margin2);
			params.gravity = Gravity.CENTER_VERTICAL;
		} else {
			params.setMargins(margin2, margin, margin2, margin);
			params.gravity = Gravity.CENTER_HORIZONTAL;
		}
		sGrid.removeAllViews();

		TaskBtn btn;
		TaskBtnListener listener = new TaskBtnListener();
		if (main.show_stick_items && stickedList.size() > 0) {
			for(AppInfo app : stickedList) {
				View v;
	        	if(vcount >= taskbtnViewList.size()) {
	        		v = layoutInflater.inflate(R.layout.taskitem, null);
	        		taskbtnViewList.add(v);
	        		vcount++;
	        	}
	        	else
	        		v = taskbtnViewList.get(vcount++);
	        	v.requestLayout();
	        	v.setTag(app);
	        	btn = (TaskBtn) v.findViewById(R.id.taskicon);
	        	ImageView killIcon = (ImageView) v.findViewById(R.id.killicon);
	        	killIcon.setVisibility(View.GONE);
	        	if(!app.filtered) {
	        		app.icon = PicUtil.zoomDrawable(app.icon, main.iconsize, main.iconsize);
	    			app.filtered = true;
	        	}
	        	btn.setImageDrawable(app.icon);
	        	btn.setTag(app);
	        	btn.setOnClickListener(listener);
	        	btn.setOnLongClickListener(listener);
	       		btn.setHapticFeedbackEnabled(false);
	        	// Only items that are also task buttons get the swipe-to-kill touch listener and
	        	// the task button background; pure sticked items get the sticked background.
	        	if((app.getType() & AppInfo.TYPE_TASKBTN) == AppInfo.TYPE_TASKBTN ) {
	        		btn.setOnTouchListener(listener);
	        		if(main.enable_theme) {
	        			StateListDrawable taskBtnSelector = makeSkinForTaskBtn();
	            		if(taskBtnSelector != null)
	            			btn.setBackgroundDrawable(taskBtnSelector);
	            		else
	            			btn.setBackgroundResource(R.drawable.taskbtn_selector);
	        		} else {
	        			btn.setBackgroundResource(R.drawable.taskbtn_selector);
	        		}
	        	} else {
	        		btn.setOnTouchListener(null);
	        		if(main.enable_theme) {
	        			StateListDrawable stickedBtnSelector = makeSkinForStickedBtn();
	            		if(stickedBtnSelector != null)
	            			btn.setBackgroundDrawable(stickedBtnSelector);
	            		else
	            			btn.setBackgroundResource(R.drawable.stickedbtn_selector);
	        		} else {
	        			btn.setBackgroundResource(R.drawable.stickedbtn_selector);
	        		}
	        	}

				btn.setPadding(0, 0, 0, 0);
				v.setLayoutParams(params);
				sGrid.addView(v);
			}
		}
		// Without running tasks the bar ends after the sticked items.
		if(taskList.size() <= 0)
			return;
		for (AppInfo app : taskList) {
			View v;
        	if(vcount >= taskbtnViewList.size()) {
        		v = layoutInflater.inflate(R.layout.taskitem, null);
        		taskbtnViewList.add(v);
        		vcount++;
        	}
        	else
        		v = taskbtnViewList.get(vcount++);
        	v.requestLayout();
        	v.setTag(app);
        	btn = (TaskBtn) v.findViewById(R.id.taskicon);
        	ImageView killIcon = (ImageView) v.findViewById(R.id.killicon);
        	killIcon.setVisibility(View.GONE);
        	if(!app.filtered) {
        		app.icon = PicUtil.zoomDrawable(app.icon, main.iconsize, main.iconsize);
    			app.filtered = true;
        	}
        	btn.setImageDrawable(app.icon);
        	btn.setTag(app);
        	btn.setOnClickListener(listener);
        	btn.setOnLongClickListener(listener);
        	btn.setOnTouchListener(listener);
       		btn.setHapticFeedbackEnabled(false);
    		if(main.enable_theme) {
    			StateListDrawable taskBtnSelector = makeSkinForTaskBtn();
        		if(taskBtnSelector != null)
        			btn.setBackgroundDrawable(taskBtnSelector);
        		else
        			btn.setBackgroundResource(R.drawable.taskbtn_selector);
    		} else {
    			btn.setBackgroundResource(R.drawable.taskbtn_selector);
    		}

			btn.setPadding(0, 0, 0, 0);
			v.setLayoutParams(params);
			sGrid.addView(v);
		}
	}

	/**
	 * Shows list as fresh cells in the search grid; it returns early when tasks are not loaded or
	 * the list is null.
	 */
	@SuppressWarnings("deprecation")
	public void showSearchResult(ArrayList<AppInfo> list) {
		if(!main.taskLoaded || list == null)
			return;
		LinearLayout.LayoutParams params;
		params = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.cell_width),
					(int) getResources().getDimension(R.dimen.cell_height));
		params.gravity = Gravity.CENTER;
		itemGrid.removeAllViews();
		AppItemClickListener clickListener = new AppItemClickListener();
		if(list.size() > 0) {
			for(AppInfo app : list) {
				View itemView = inflater.inflate(R.layout.shortcutitem, null);
				IconTextView itemText = (IconTextView) itemView.findViewById(R.id.sitem);
	        	// Unscaled icons are scaled here once and marked filtered.
	        	if(!app.filtered) {
	        		app.filtered = true;
	        		app.icon = PicUtil.zoomDrawable(app.icon, main.iconsize, main.iconsize);
	        	}
				itemView.setTag(app);
				itemText.setText(app.title);
				itemText.setCompoundDrawablesWithIntrinsicBounds(null, app.icon, null, null);
				itemText.setTag(app);
				itemText.setOnClickListener(clickListener);
				itemText.setOnLongClickListener(clickListener);
				itemText.setHapticFeedbackEnabled(false);
	        	if(main.enable_holooutline) {
	        		itemText.setEffectType(IconTextView.EFFECT_SHADOWOUTLINE);
	        	} else if(main.enable_theme) {
            		StateListDrawable iconSelector = makeSkinForIcon();
            		if(iconSelector != null) {
            			itemText.setEffectType(IconTextView.EFFECT_NONE);
            			itemText.setBackgroundDrawable(iconSelector);
            			int iPadding = (int)getResources().getDimension(R.dimen.shortcutitem_padding);
            			itemText.setPadding(iPadding, iPadding, iPadding, iPadding);
            		}
	        	}
				itemView.setLayoutParams(params);
				itemGrid.addView(itemView);
			}
		}
	}

	public boolean isTabLayoutShown() {
		Animation anim = this.tabLayout.getAnimation(); 
		return (tabLayout.getVisibility() == View.VISIBLE && (anim == null || (anim != null && anim.hasEnded())));
	}
	
	/**
	 * Opening the drawer hides the desk, closes an open folder (remembering it) and the new
	 * component panel, and stops the main button pulse. Closing reshows the desk after a delay. A
	 * toggle while an animation runs is ignored.
	 */
	public void toggleTabLayout() {
		if(tabLayoutIn == null || tabLayoutOut == null) {
			tabLayoutIn = AnimationUtils.loadAnimation(mContext, R.anim.fast_zoomin);
			tabLayoutOut = AnimationUtils.loadAnimation(mContext, R.anim.fast_zoomout);
			// The drawer is hidden only when its out animation ends, so it stays visible while
			// animating.
			tabLayoutOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					tabLayout.post(new Runnable() {public void run() {
						tabLayout.setVisibility(View.GONE);
						tabLayout.invalidate();
					}});
				}
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationStart(Animation animation) { }
			});
		}
		synchronized("TP") {
			Animation curAnim = tabLayout.getAnimation();
			if(curAnim == null || curAnim.hasEnded()) {
				tabLayout.clearAnimation();
				tabLayout.invalidate();
				if (!isTabLayoutShown()) {
					if(isDeskFlipperShown())
						toggleDeskFlipper();
					if(isFolderFrameShown()) {
						folderShownState = true;
						toggleFolderFrame();
					}
					if(isNewCompLayoutShown()) {
						toggleNewCompLayout();
					}
					synchronized("SMBA") { mainBtn.clearAnimation(); }
					mainBtn.setSelected(true);
					tabLayout.setVisibility(View.VISIBLE);
					// The tab state is forced so the slider and title match the page the drawer
					// opens on.
					this.refreshTabState(true);
					tabLayout.startAnimation(tabLayoutIn);
				} else {
					// On close, the desk flipper and any previously open folder are reopened after
					// showFlipperDelayTime.
					if(!isDeskFlipperShown()) {
						dFlipper.postDelayed(tdfRunnable, showFlipperDelayTime);
						if(folderShownState && !isFolderFrameShown()) {
							folderFrame.postDelayed(tffRunnable, showFlipperDelayTime);
						}
						// The remembered folder state is consumed by this close.
						folderShownState = false;
					}
					tabLayout.startAnimation(tabLayoutOut);
					mainLayer.invalidate();
					mainBtn.setSelected(false);
					synchronized("SMBA") {
						if(main.mainbtn_anim) this.startMainBtnAnim();
					}
				}
			}
		}
	}
	
	public void performToggleTabLayout() {
		dcHandler.sendPresetMessage(DeskComponentHandler.MESSAGE_TOGGLE_TABLAYOUT);
	}
	
	/**
	 * Shows the layout at index inside the tab page and hides the others.
	 */
	public void toggleLayoutInsideTabPage(int index) {
		RelativeLayout[] layouts = {appListLayout, themeLayout};
		for(int i=0; i < MAX_LAYOUT_INSIDE_TAB; i++) {
			RelativeLayout l = layouts[i];
			if(i == index) {
				if(l.getVisibility() != View.VISIBLE)
					l.setVisibility(View.VISIBLE);
			} else {
				if(l.getVisibility() != View.GONE)
					l.setVisibility(View.GONE);
			}
		}
	}

	public void performToggleTLApplist() {
		dcHandler.sendPresetMessage(DeskComponentHandler.MESSAGE_TOGGLE_LAYOUTINSIDETABPAGE_APPLIST);
	}
	public void performToggleTLTheme() {
		dcHandler.sendPresetMessage(DeskComponentHandler.MESSAGE_TOGGLE_LAYOUTINSIDETABPAGE_THEME);
	}
	/**
	 * Sets up the theme gallery the first time, or refreshes its list, and then loads skins again
	 * on a worker thread. It holds the "SKIN" lock.
	 */
	@SuppressWarnings("deprecation")
	final void prepareSkinsList() { synchronized("SKIN") {
			if(skinPreviewsAdapter == null) {
				main.skins = main.tHelper.initSkinsList();
				skinPreviewsAdapter = new SkinPreviewsAdapter(main.skins);
				themeGallery.setAdapter(skinPreviewsAdapter);
				themeGallery.setOnItemSelectedListener(themeGalleryOnItemSelectedListener);
				themeSwitcher.setFactory(new ViewSwitcher.ViewFactory(){
					@Override
					public View makeView() {
						ImageView image = new ImageView(mContext);
						image.setScaleType(ImageView.ScaleType.FIT_CENTER);
						image.setLayoutParams(new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.FILL_PARENT,
								FrameLayout.LayoutParams.FILL_PARENT));
						return image;
					}
				});
			} else {
				main.skins = main.tHelper.initSkinsList();
				skinPreviewsAdapter.notifyDataSetChanged();
			}
			// The worker thread runs prepareSkinsRunnable, which posts the gallery refresh back to
			// the UI thread.
			new Thread(prepareSkinsRunnable).start();
	} }

	/**
	 * Shows the title and preview of skin index; an entry without title is skipped.
	 */
	public void setThemeCurrentView(ArrayList<SkinInfo> list,
			int index) {
		if (list.size() > 0) {
			SkinInfo info = list.get(index);
			if (info == null || info.title == null)
				return;
			themeTitle.setText(info.title);
			if (info.preview != null) {
				themeSwitcher.setImageDrawable(info.preview);
			} else {
				themeSwitcher.setImageDrawable(null);
			}
		}
	}
	
	public boolean isFolderFrameShown() {
		Animation anim = this.folderFrame.getAnimation(); 
		return (folderFrame.getVisibility() == View.VISIBLE && (anim == null || (anim != null && anim.hasEnded())));
	}

    /**
     * Opening rebuilds folder pages and labels, jumps directly to the folder in curContainer and
     * remembers its label for the title click. Closing only animates out.
     */
    public void toggleFolderFrame() {
        if (folderFrameIn == null || folderFrameOut == null) {
            folderFrameIn = AnimationUtils.loadAnimation(mContext, R.anim.folder_popup);
            folderFrameOut = AnimationUtils.loadAnimation(mContext, R.anim.folder_pushdown);
            folderFrameOut.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    folderFrame.post(new Runnable() {
                        @Override
                        public void run() {
                            folderFrame.setVisibility(View.GONE);
                            folderFrame.invalidate();
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }
        synchronized ("FF") {
            Animation curAnim = folderFrame.getAnimation();
            if (curAnim == null || curAnim.hasEnded()) {
                folderFrame.clearAnimation();
                folderFrame.invalidate();
                if (!isFolderFrameShown()) {
                    targetInFolder = true;

                    showFolder();

                    // Opens on the folder of curContainer, or on the first folder when none
                    // matches.
                    int destLabelIndex = containerToFolderPage(curContainer);
                    folderJustOpenedIndex = destLabelIndex;
                    setCurrentLabelIndex(destLabelIndex, true);

                    folderFrame.setVisibility(View.VISIBLE);
                    refreshLabelState(true);

                    folderFrame.startAnimation(folderFrameIn);
                } else {
                    targetInFolder = false;
                    folderFrame.startAnimation(folderFrameOut);
                    mainLayer.invalidate();
                }
            }
        }
    }

    public void performToggleFolderFrame() {
        dcHandler.sendPresetMessage(DeskComponentHandler.MESSAGE_TOGGLE_FOLDERFRAME);
    }

    public boolean findDropDownPosition(View anchor, FrameLayout.LayoutParams p) {
        return findDropDownPosition(anchor, p, 0, 0);
    }

    /**
     * Places p below anchor, centred on it and kept on screen; when the anchor's centre is in the
     * lower half of the screen, p goes above it instead. It returns whether p went above.
     */
    public boolean findDropDownPosition(View anchor, FrameLayout.LayoutParams p, int xoff, int yoff) {
        boolean onTop;

        synchronized ("OPRBAR_LOC") {
            anchor.getLocationOnScreen(mScreenLocation);
            // Centring: an anchor at x 100 that is 80 px wide, with a 200 px bar, gives leftMargin
            // 100 - 60 = 40.
            p.leftMargin = mScreenLocation[0] - (p.width - anchor.getWidth()) / 2 + xoff;
            // Margins are relative to the content below the status bar, so its height is
            // subtracted.
            p.topMargin = mScreenLocation[1] + anchor.getHeight() + yoff - statusBarHeight;
            p.gravity = Gravity.TOP | Gravity.LEFT;

            if (p.leftMargin < 0) {
                p.leftMargin = 0;
            } else if (p.leftMargin + p.width > scrwidth) {
                p.leftMargin = scrwidth - p.width;
            }

            onTop = (mScreenLocation[1] + anchor.getHeight() / 2 > scrheight / 2 ? true : false);

            if (onTop) {
                p.topMargin = mScreenLocation[1] - p.height + yoff - statusBarHeight;
            }
        }

        return onTop;
    }

    /**
     * Moves the operation bar out of the way, animated from its old place. Portrait puts it in the
     * bottom-right corner once per showing. Landscape centres it beside the sidebar, on the half
     * of the screen away from the view, and flips it when the view crosses the middle.
     */
    public void resetOprLocation(View view) {
        if (oprBarParams == null) {
            oprBarParams = (FrameLayout.LayoutParams) oprBar.getLayoutParams();
            oprBarParams.width = oprBar.getWidth();
            oprBarParams.height = oprBar.getHeight();
        }

        synchronized ("OPRBAR_LOC") {
            if (port) { // port mode, at the bottom right corner
                if (!hasResetOprLocation) {
                    oprBar.clearAnimation();

                    int ol = oprBarParams.leftMargin;
                    int ot = oprBarParams.topMargin;
                    oprBarParams.leftMargin = scrwidth - oprBarParams.width;
                    oprBarParams.topMargin = scrheight - oprBarParams.height - statusBarHeight;
                    oprBar.setLayoutParams(oprBarParams);
                    mainLayer.invalidate();

                    int dl = oprBarParams.leftMargin;
                    int dt = oprBarParams.topMargin;

                    Animation ani = new TranslateAnimation(ol - dl, 0, ot - dt, 0);
                    ani.setInterpolator(dInterpolator);
                    ani.setDuration(500);
                    oprBar.startAnimation(ani);

                    hasResetOprLocation = true;
                }
            } else {// landscape mode, on the half of the screen away from the view
                view.getLocationOnScreen(viewLoc);

                int cy = viewLoc[1] - statusBarHeight + view.getHeight() / 2;

                if (!hasResetOprLocation) {
                    oprBar.clearAnimation();

                    int ol = oprBarParams.leftMargin;
                    int ot = oprBarParams.topMargin;
                    oprBarParams.leftMargin = (scrwidth - oprBarParams.width - sidebarHeight) / 2;

                    oprOnTop = (cy > scrheight / 2);
                    if (oprOnTop) {
                        oprBarParams.topMargin = oprMargin;
                    } else {
                        oprBarParams.topMargin = scrheight - oprBarParams.height - oprMargin
                                - statusBarHeight;
                    }

                    oprBar.setLayoutParams(oprBarParams);

                    mainLayer.invalidate();

                    int dl = oprBarParams.leftMargin;
                    int dt = oprBarParams.topMargin;

                    Animation ani = new TranslateAnimation(ol - dl, 0, ot - dt, 0);
                    ani.setInterpolator(dInterpolator);
                    ani.setDuration(500);
                    oprBar.startAnimation(ani);

                    hasResetOprLocation = true;
                } else {
                    if (oprOnTop != (cy > scrheight / 2)) {
                        oprBar.clearAnimation();

                        oprOnTop = (cy > scrheight / 2);

                        int ot = oprBarParams.topMargin;

                        if (oprOnTop) {
                            oprBarParams.topMargin = oprMargin;
                        } else {
                            oprBarParams.topMargin = scrheight - oprBarParams.height - oprMargin
                                    - statusBarHeight;
                        }

                        oprBar.setLayoutParams(oprBarParams);
                        mainLayer.invalidate();

                        int dt = oprBarParams.topMargin;

                        Animation ani = new TranslateAnimation(0, 0, ot - dt, 0);
                        ani.setInterpolator(dInterpolator);
                        ani.setDuration(500);
                        oprBar.startAnimation(ani);
                    }
                }
            }
        }
    }

    public boolean isOprBarShown() {
        Animation a = oprBar.getAnimation();
        return oprBar.getVisibility() == View.VISIBLE
                && (a == null || (a != null && a.hasEnded()));
    }

    /**
     * Shows the operation bar with a zoom in, or hides it with a zoom out that sets GONE when it
     * ends. A toggle while animating is ignored.
     */
    public void toggleOprBar() {
        if (oprBarIn == null || oprBarOut == null) {
            oprBarIn = AnimationUtils.loadAnimation(mContext, R.anim.zoomin);
            oprBarOut = AnimationUtils.loadAnimation(mContext, R.anim.zoomout);
            oprBarOut.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    oprBar.post(new Runnable() {
                        @Override
                        public void run() {
                            oprBar.setVisibility(View.GONE);
                            oprBar.invalidate();
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }

        synchronized ("OB") {
            Animation curAnim = oprBar.getAnimation();

            if (curAnim == null || curAnim.hasEnded()) {
                oprBar.clearAnimation();
                oprBar.invalidate();
                if (!isOprBarShown()) {
                    oprBar.setVisibility(View.VISIBLE);
                    oprBar.startAnimation(oprBarIn);
                } else {
                    oprBar.startAnimation(oprBarOut);
                }
            }
        }
    }

    public void performToggleOprBar() {
        dcHandler.sendPresetMessage(DeskComponentHandler.MESSAGE_TOGGLE_OPRBAR);
    }

    public boolean isDeskFlipperShown() {
        Animation a = dFlipper.getAnimation();
        return dFlipper.getVisibility() == View.VISIBLE
                && (a == null || (a != null && a.hasEnded()));
    }

    /**
     * Showing the desk clears fullscreen. Hiding it makes the window fullscreen when
     * fullscreen_applist is set.
     */
    public void toggleDeskFlipper() {
        synchronized ("DF") {
            if (!isDeskFlipperShown()) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dFlipper.setVisibility(View.VISIBLE);
                dFlipper.invalidate();
            } else {
                dFlipper.setVisibility(View.GONE);
                dFlipper.invalidate();

                if (main.fullscreen_applist) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

            }
        }
    }

    public void performToggleDeskFlipper() {
        dcHandler.sendPresetMessage(DeskComponentHandler.MESSAGE_TOGGLE_DESKFLIPPER);
    }

    public boolean isSearchFrameShown() {
        Animation a = searchFrame.getAnimation();
        return searchFrame.getVisibility() == View.VISIBLE
                && (a == null || (a != null && a.hasEnded()));
    }

    /**
     * Closes the menu and drawer, then opens search with a fresh field, recent apps and the
     * keyboard, or closes it and hides the keyboard.
     */
    public void toggleSearchFrame() {
        synchronized ("SF") {
            if (isMenuLayoutShown()) {
                toggleMenuLayout();
            }

            if (isTabLayoutShown()) {
                toggleTabLayout();
            }

            if (!isSearchFrameShown()) {
                searchFrame.setVisibility(View.VISIBLE);
                searchFrame.invalidate();
                initSearchFrame();
                imm.showSoftInput(searchEdit, 0);
            } else {
                searchFrame.setVisibility(View.GONE);
                searchEdit.invalidate();
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            }

        }
    }

    public void performToggleSearchFrame() {
        dcHandler.sendPresetMessage(DeskComponentHandler.MESSAGE_TOGGLE_SEARCHFRAME);
    }

    public boolean isNewCompLayoutShown() {
        Animation a = newCompLayout.getAnimation();
        return newCompLayout.getVisibility() == View.VISIBLE
                && (a == null || (a != null && a.hasEnded()));
    }

    public void toggleNewCompLayout() {
        if (newCompLayoutIn == null || newCompLayoutOut == null) {
            newCompLayoutIn = AnimationUtils.loadAnimation(mContext, R.anim.popup);
            newCompLayoutOut = AnimationUtils.loadAnimation(mContext, R.anim.pushdown);
            newCompLayoutOut.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    newCompLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            newCompLayout.setVisibility(View.GONE);
                            newCompLayout.invalidate();
                            mainLayer.invalidate();
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });

        }

        synchronized ("NCL") {
            Animation curAnim = newCompLayout.getAnimation();
            if (curAnim == null || curAnim.hasEnded()) {
                newCompLayout.clearAnimation();
                newCompLayout.invalidate();
                if (!isNewCompLayoutShown()) {
                    newCompLayout.setVisibility(View.VISIBLE);
                    newCompLayout.startAnimation(newCompLayoutIn);
                } else {
                    newCompLayout.startAnimation(newCompLayoutOut);
                    mainLayer.invalidate();
                }
            }

        }
    }

    public void performToggleNewCompLayout() {
        dcHandler.sendPresetMessage(DeskComponentHandler.MESSAGE_TOGGLE_NEWCOMPLAYOUT);
    }

    public boolean isPreviewFrameShown() {
        Animation a = previewFrame.getAnimation();
        return previewFrame.getVisibility() == View.VISIBLE
                && (a == null || (a != null && a.hasEnded()));
    }

    /**
     * Opening draws page snapshots and shows the strip at the current page. Closing after page
     * edits rebuilds the desktop and clamps the current page to the new count.
     */
    public void togglePreviewFrame() {
        if (previewFrameIn == null || previewFrameOut == null) {
            previewFrameIn = AnimationUtils.loadAnimation(mContext, R.anim.popup);
            previewFrameOut = AnimationUtils.loadAnimation(mContext, R.anim.pushdown);
            previewFrameOut.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    previewFrame.post(new Runnable() {
                        @Override
                        public void run() {
                            previewFrame.setVisibility(View.GONE);
                            previewFrame.invalidate();
                            mainLayer.postInvalidate();
                        }
                    });

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }

        synchronized ("PF") {
            Animation curAnim = previewFrame.getAnimation();
            if (curAnim == null || curAnim.hasEnded()) {
                previewFrame.clearAnimation();
                previewFrame.invalidate();
                if (!isPreviewFrameShown()) {
                    makePreview();
                    if (main.show_hints) {
                        Toast.makeText(mContext, R.string.hint_longclicktoeditpages,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    pageControlFrame.setVisibility(View.INVISIBLE);
                    // The strip scrolls to the current desk page when it opens.
                    setPreviewScrollOffset(dFlipper.getCurrentPage());
                    previewFrame.setVisibility(View.VISIBLE);
                    previewFrame.startAnimation(previewFrameIn);
                } else {
                    if (needRefreshDesktop) {
                        needRefreshDesktop = false;
                        final int cur = dFlipper.getCurrentPage();
                        dFlipper.post(new Runnable() {
                            @Override
                            public void run() {
                                if (main.show_hints) {
                                    Toast.makeText(mContext, R.string.finish_refreshdesktop,
                                            Toast.LENGTH_LONG).show();
                                }
                                initDeskFlipper();
                                loadFoldersData();
                                // The current page is clamped, since a delete may have removed the
                                // last page.
                                int fCur = Math.max(0,
                                        Math.min(cur, dFlipper.getChildCount() - 1));
                                dFlipper.setCurrentPageDirectly(fCur);
                            }
                        });
                    }
                    previewFrame.startAnimation(previewFrameOut);
                    mainLayer.invalidate();
                }
            }

        }
    }

    public void performTogglePreviewFrame() {
        dcHandler.sendPresetMessage(DeskComponentHandler.MESSAGE_TOGGLE_PREVIEWFRAME);
    }

    /**
     * Scrolls the preview strip so preview index sits near the middle. With 150 px previews, a 480
     * px viewport without padding and index 3: 450 - (480 - 150) / 2 = 285, capped by the strip's
     * scroll range.
     */
    private void setPreviewScrollOffset(int index) {
        final int i = Math.max(0, Math.min(index, previewLayout.getChildCount() - 1));

        previewFrame.post(new Runnable() {
            @Override
            public void run() {
                previewWidth = Math.max(
                        previewLayout.getChildAt(0).getWidth(), previewWidth);
                previewHeight = Math.max(
                        previewLayout.getChildAt(0).getHeight(), previewHeight);
                int sPadding = previewScroll.getPaddingLeft()
                        + previewScroll.getPaddingRight();
                int smax = previewLayout.getWidth()
                        - (previewScroll.getWidth() - sPadding);
                int sx = i
                        * previewWidth - (previewScroll.getWidth() - previewWidth - sPadding) / 2;
                int sxFinal = Math.max(0, Math.min(sx, smax));
                previewScroll.smoothScrollTo(sxFinal, 0);
                previewScroll.invalidate();
            }
        });
    }

    public boolean isMenuLayoutShown() {
        Animation a = menuLayout.getAnimation();
        return menuLayout.getVisibility() == View.VISIBLE
                && (a == null || (a != null && a.hasEnded()));
    }

    public void toggleMenuLayout() {
        if (menuLayoutIn == null || menuLayoutOut == null) {
            menuLayoutIn = AnimationUtils.loadAnimation(mContext, R.anim.fast_zoomin);
            menuLayoutOut = AnimationUtils.loadAnimation(mContext, R.anim.fast_zoomout);
            menuLayoutOut.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    menuLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            menuLayout.setVisibility(View.GONE);
                            menuLayout.invalidate();
                            mainLayer.postInvalidate();
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }

        synchronized ("ML") {
            Animation curAnim = menuLayout.getAnimation();
            if (curAnim == null || curAnim.hasEnded()) {
                menuLayout.clearAnimation();
                menuLayout.invalidate();
                if (!isMenuLayoutShown()) {
                    menuLayout.setVisibility(View.VISIBLE);
                    menuLayout.startAnimation(menuLayoutIn);
                } else {
                    menuLayout.startAnimation(menuLayoutOut);
                    mainLayer.invalidate();
                }
            }

        }
    }

    public void performToggleMenuLayout() {
        dcHandler.sendPresetMessage(DeskComponentHandler.MESSAGE_TOGGLE_MENULAYOUT);
    }

    public boolean isQuickToolsLayoutShown() {
        Animation a = quickToolsLayout.getAnimation();
        return quickToolsLayout.getVisibility() == View.VISIBLE
                && (a == null || (a != null && a.hasEnded()));
    }

    /**
     * Quick tools appear without an animation and leave with one; either way the main button's
     * pressed state is cleared.
     */
    public void toggleQuickToolsLayout() {
        if (quickToolsLayoutOut == null) {
            quickToolsLayoutOut = AnimationUtils.loadAnimation(mContext, R.anim.quicktool_out);
            quickToolsLayoutOut.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    quickToolsLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            quickToolsLayout.setVisibility(View.GONE);
                            quickToolsLayout.invalidate();
                            mainLayer.postInvalidate();
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }

        synchronized ("QT") {
            Animation curAnim = quickToolsLayout.getAnimation();
            if (curAnim == null || curAnim.hasEnded()) {
                quickToolsLayout.clearAnimation();
                quickToolsLayout.invalidate();
                if (!isQuickToolsLayoutShown()) {
                    quickToolsLayout.setVisibility(View.VISIBLE);
                    quickToolsLayout.invalidate();
                } else {
                    quickToolsLayout.startAnimation(quickToolsLayoutOut);
                }
                mainBtn.setPressed(false);
            }
        }
    }

    public void performToggleQuickTools() {
        dcHandler.sendPresetMessage(DeskComponentHandler.MESSAGE_TOGGLE_QUICKTOOLS);
    }

    /**
     * Unlike the other panels, the sidebar scroller counts as shown by visibility alone.
     */
    public boolean isSScrollShown() {
        if (!port) {
            return sScroll_land.getVisibility() == View.VISIBLE;
        } else {
            return sScroll_port.getVisibility() == View.VISIBLE;
        }
    }

    public void toggleSScroll() {
        synchronized ("SS") {
            if (!port) {
                if (!isSScrollShown()) {
                    sScroll_land.setVisibility(View.VISIBLE);
                } else {
                    sScroll_land.setVisibility(View.GONE);
                }
                sScroll_land.invalidate();
            } else {
                if (!isSScrollShown()) {
                    sScroll_port.setVisibility(View.VISIBLE);
                } else {
                    sScroll_port.setVisibility(View.GONE);
                }
                sScroll_port.invalidate();
            }
        }
    }

    public void performToggleSScroll() {
        dcHandler.sendPresetMessage(DeskComponentHandler.MESSAGE_TOGGLE_SSCROLL);
    }

    /**
     * Closes the drawer, menu and folder, then opens the preview strip.
     */
    private void showPreview() {
        if (isTabLayoutShown()) {
            folderShownState = false;
            performToggleTabLayout();
        }

        if (isMenuLayoutShown()) {
            performToggleMenuLayout();
        }

        if (isFolderFrameShown()) {
            performToggleFolderFrame();
        }

        if (!isPreviewFrameShown()) {
            performTogglePreviewFrame();
        }
    }
    
    private class ItemHolder
    {
    	IconTextView t;
    }
    
    /**
     * Marks the home page and the page at index in every cached preview, reading page indexes from
     * the image tags.
     */
    private void updateEditingState(int index)
    {
    	for (FrameLayout fl:previewImageLayouts)
    	{
        	LinearLayout frameLayout = (LinearLayout) fl.findViewById(R.id.editinghintframe);
        	LinearLayout homeLayout = (LinearLayout) fl.findViewById(R.id.homehintframe);
        	ImageView view = (ImageView) fl.findViewById(R.id.previewimage);
        	Object tag = view.getTag();
        	int pIndex = -1;
        	if (tag instanceof Integer)
        	{
        		pIndex = (Integer) tag;
        	}
        	pIndex = Math.max(0, Math.min(pIndex, main.pages_count -1));
        	if (pIndex == main.default_page && homeLayout != null)
        	{
        		homeLayout.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		homeLayout.setVisibility(View.GONE);
        	}
        	if ((index == pIndex) && (frameLayout != null))
        	{
        		frameLayout.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		frameLayout.setVisibility(View.GONE);
        	}
    	}
    }

	/**
	 * Draws a scaled snapshot of each desk page into the preview strip, reusing cached preview
	 * layouts. Snapshot height is a third of the screen height (minus the sidebar in portrait),
	 * and width keeps the page's aspect ratio.
	 */
	private void makePreview()
	{
		int oriHeight = dFlipper.getHeight();
		int oriWidth = dFlipper.getWidth();
		int width, height;
		if (port)
		{
			height	=  (scrheight - sidebarHeight)/ 3;
		}
		else
		{
			height = scrheight / 3;
		}
		// Example: 800 px portrait screen with an 80 px sidebar gives height 240; a 480x720 desk
		// gives scale 1/3 and width 160.
		float scale = (float) (height * 1.0 / oriHeight);
		width = (int) (oriWidth * scale);
		previewImageWidth = width;
		previewImageHeight = height;
		if (previewImageLayouts == null)
		{
			previewImageLayouts = new ArrayList<FrameLayout>();
		}
		
		previewLayout.removeAllViews();
		
		int count = dFlipper.getChildCount();
		for (int i = 0; i < count; i++)
		{
    		FrameLayout pLayout = null;
    		ImageView previewImage = null;
    		if (i < previewImageLayouts.size())
    		{
    			pLayout = previewImageLayouts.get(i);
    			previewImage = (ImageView) pLayout.findViewById(R.id.previewimage);
    		}
    		else
    		{
    			pLayout = (FrameLayout) inflater.inflate(R.layout.previewimagelayout, null);
    			previewImage = (ImageView) pLayout.findViewById(R.id.previewimage);
    			previewImage.setOnClickListener(previewImageClickListener);
    			previewImage.setOnLongClickListener(previewImageLongClickListener);
    			previewImage.setHapticFeedbackEnabled(false);
    			if (main.enable_theme)
    			{
    				StateListDrawable d = makeSkinForPagePreviewItem();
    				if (d != null)
    				{
    					previewImage.setBackgroundDrawable(d);
    				}
    			}
    			previewImageLayouts.add(pLayout);
    		}
    		previewImage.setTag(i);
    		LinearLayout frameLayout = (LinearLayout) pLayout.findViewById(R.id.editinghintframe);
    		LinearLayout homeLayout = (LinearLayout) pLayout.findViewById(R.id.homehintframe);
    		frameLayout.setVisibility(View.GONE);
    		homeLayout.setVisibility(View.GONE);
    		DeskPage page = (DeskPage)dFlipper.getChildAt(i);
			Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    	Canvas canvas = new Canvas(newBitmap);
	    	canvas.scale(scale, scale);
	    	// The page is drawn through a scaled canvas into the preview bitmap.
	    	page.dispatchDraw(canvas);
			previewImage.setImageBitmap(newBitmap);
			if (i == main.default_page)
	    	{
	    		homeLayout.setVisibility(View.VISIBLE);
	    	}
			if (i == dFlipper.getCurrentPage())
			{
				previewImage.setSelected(true);
			}
			else
			{
				previewImage.setSelected(false);
			}
	    	previewLayout.addView(pLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		// The cache is trimmed to the page count, dropping layouts of removed pages.
		while (previewImageLayouts.size() > main.pages_count)
		{
			previewImageLayouts.remove(previewImageLayouts.size() - 1);
		}
	}
	
	private void initSearchFrame()
	{
    	searchEdit.setText("");
    	showSearchResult(main.mRecent);
	}
	
	/**
	 * Collects apps whose title contains key, then apps whose alphabetic name from HanziUtil
	 * contains the alphabetic form of key. Title matches come first in the result.
	 */
	private void searchApps(String key)
	{
    	if (searchResultMain == null) searchResultMain = new ArrayList<AppInfo> ();
    	searchResultMain.clear();
    	if (searchResultSecond == null) searchResultSecond = new ArrayList<AppInfo> ();
    	searchResultSecond.clear();
    	if (searchResult == null) searchResult = new ArrayList<AppInfo> ();
    	searchResult.clear();
        // The alphabetic name list is rebuilt when its size no longer matches the app list.
        if (main.mApps.size() != main.mAppNamesList.size())
        {
        	main.initAppNamesList();
        }
        String pinyinKey = HanziUtil.String2Alpha(key);
        for (int i = 0; i < main.mApps.size(); i++)
        {
        	AppInfo app = main.mApps.get(i);
        	String title = app.title.toString();
        	if (title.indexOf(key) >= 0)
        	{
        		searchResultMain.add(app);
        	}
        	else if (!pinyinKey.equals(""))
        	{
        		if (main.mAppNamesList.get(i).indexOf(pinyinKey) >= 0)
        		{
        			searchResultSecond.add(app);
        		}
        	}
        }
        
        searchResult.addAll(searchResultMain);
        searchResult.addAll(searchResultSecond);
	}
	
    /**
     * The write helpers fill ContentValues with columns of the "desktop" table.
     */
    public static void writeContainerAndScreen(ContentValues values, long container, int screen)
    {
    	System.out.println("write container and screen=" + container + ", " + screen);
    	values.put("container", container);
    	values.put("screen", screen);
    }
    
    public static void writeContainer(ContentValues values, long container)
    {
    	System.out.println("write container=" + container);
    	values.put("container", container);
    }
    
    public static void writeScreen(ContentValues values, int screen)
    {
    	System.out.println("write screen=" + screen);
    	values.put("screen", screen);
    }
    
    public static void writeLayoutParams(ContentValues values, DeskPage.LayoutParams params)
    {
    	values.put("cellX", params.cellX);
    	values.put("cellY", params.cellY);
    	values.put("spanX", params.cellHSpan);
    	values.put("spanY", params.cellVSpan);
    }
    
    /**
     * Writes title, package, intent URI, type and icon. A folder stores no icon, and any other
     * icon must be a BitmapDrawable.
     */
    public static void writeAppInfo(ContentValues values, AppInfo info)
    {
    	if (info.title != null)
    	{
    		values.put("title", info.title.toString());
    	}
    	if (info.pkg != null)
    	{
    		values.put("pkg", info.pkg);
    	}
    	if (info.intent != null)
    	{
    		values.put("intent", info.intent.toURI());
    	}
    	values.put("type", info.getType());
    	// folders keep no icon of their own
    	if ((info.getType() & AppInfo.TYPE_FOLDER) != AppInfo.TYPE_FOLDER && info.icon != null)
    	{
    		BitmapDrawable db = (BitmapDrawable) info.icon;
    		writeBitmap(values, db.getBitmap());
    	}
    }
    
    public static void writeTitle(ContentValues values, CharSequence title)
    {
    	if (title == null) return;
    	System.out.println("write title=" + title);
    	values.put("title", title.toString());
    }
    
    public static void writeAppWidgetID(ContentValues values, int appWidgetId)
    {
    	System.out.println("write app widge tid=" + appWidgetId);
    	values.put("appWidgetId", appWidgetId);
    }
    
    public static void writeBitmap(ContentValues values, Bitmap bitmap)
    {
        if (bitmap != null)
        {
            byte[] data = flattenBitmap(bitmap);
            values.put("icon", data);
        }
    }
    
    /**
     * Encodes the bitmap as PNG, which ignores the quality value; the buffer starts at width x
     * height x 4 bytes. An IOException gives null, and writeBitmap then... passes null on only as
     * an absent icon check before, so the icon key is written with null.
     */
    public static byte[] flattenBitmap(Bitmap bitmap)
    {
        int size = bitmap.getWidth() * bitmap.getHeight() * 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        try 
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            return out.toByteArray();
        }
        catch (IOException e) 
        {
            System.out.println("Could not write icon");
            return null;
        }
    }

    /**
     * Appends a flattened component name to a "|" separated record. "" gives "a/b"; "x/y" gives
     * "x/y|a/b".
     */
    public static String addComponentNameItem(String record, AppInfo app)
    {
    	String cname = app.intent.getComponent().flattenToString();
		StringBuilder sb = new StringBuilder();
		sb.append(record);
		if (sb.length() == 0)
		{
			sb.append(cname);
		}
		else
		{
			sb.append("|" + cname);
		}
		return sb.toString();
    }
    
    public static String addComponentNameItem(String record, ComponentName comp)
    {
    	String cname = comp.flattenToString();
		StringBuilder sb = new StringBuilder();
		sb.append(record);
		if (sb.length() == 0)
		{
			sb.append(cname);
		}
		else
		{
			sb.append("|" + cname);
		}
		return sb.toString();
    }
    
    public static String addComponentNameItem(String record, String cname)
    {
		StringBuilder sb = new StringBuilder();
		sb.append(record);
		if (sb.length() == 0)
		{
			sb.append(cname);
		}
		else
		{
			sb.append("|" + cname);
		}
		return sb.toString();
    }
    
    public static String delComponentNameItem(String record, AppInfo app)
    {
		StringBuilder sb = new StringBuilder();
		// The record is framed by "|", so only a whole entry matches, the last one included.
		sb.append("|" + record + "|");
		String cname = app.intent.getComponent().flattenToString();
		int index = sb.indexOf("|" + cname + "|");
		if (index > -1)
		{
			// The entry goes with the "|" before it, so "a|b|c" minus "b" gives "a|c".
			sb.delete(index, index + cname.length() + 1);
		}
		// Strips the added outer "|" again. Removing "a" from "a" leaves "|" and gives ""; a name
		// not in the record returns it unchanged.
		return sb.substring(1, Math.max(1, sb.length() - 1));
    }
    
    public static String delComponentNameItem(String record, ComponentName comp)
    {
		StringBuilder sb = new StringBuilder();
		sb.append("|" + record + "|");
		String cname = comp.flattenToString();
		int index = sb.indexOf("|" + cname + "|");
		if (index > -1)
		{
			sb.delete(index, index + cname.length() + 1);
		}
		return sb.substring(1, Math.max(1, sb.length() - 1));
    }
    
    public static String delComponentNameItem(String record, String cname)
    {
		StringBuilder sb = new StringBuilder();
		sb.append("|" + record + "|");
		int index = sb.indexOf("|" + cname + "|");
		if (index > -1)
		{
			sb.delete(index, index + cname.length() + 1);
		}
		return sb.substring(1, Math.max(1, sb.length() - 1));
    }
    
    /**
     * Joins the flattened components of list with "|"; an empty list gives "".
     */
    public static String listToComponentNameString(ArrayList<AppInfo> list)
    {
    	StringBuilder sb = new StringBuilder();
		for (AppInfo app : list)
		{
			String cname = app.intent.getComponent().flattenToString();
			sb.append(cname + "|");
		}
		if (sb.length() > 0)
		{
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
    }
    
    /**
     * Starts an activity for a result and turns a missing activity or a permission failure into a
     * toast.
     */
    private void startActivityForResultSafely(Intent intent, int requestCode)
    {
        try 
        {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e)
        {
            Toast.makeText(mContext, R.string.activity_not_found, Toast.LENGTH_LONG).show();
        } 
        catch (SecurityException e) 
        {
            Toast.makeText(mContext, R.string.no_permission, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Home and Back key-downs are consumed. Back on release closes quick tools and the first fully
     * shown panel in this order: menu, search, operation bar, drawer, preview, folder, new
     * component panel. Search toggles the search frame; cancelled releases do nothing.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) 
    {
    	boolean bResult = true;
        int action = e.getAction();
        if (action == KeyEvent.ACTION_DOWN) 
        {
            switch (e.getKeyCode()) 
            {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            	return bResult;
            default:
            	break;
            }
        }
        else if (action == KeyEvent.ACTION_UP)
        {
        	switch (e.getKeyCode())
        	{
        	case KeyEvent.KEYCODE_BACK:
        		if (e.isCanceled()) return bResult;
        		// Any drag in progress ends before panels close.
        		mainLayer.dragEnd();
		    	if (isQuickToolsLayoutShown())
		    	{
		    		performToggleQuickTools();
		    	}
                if (isMenuLayoutShown())
        		{
        			performToggleMenuLayout();
        		}
                else if (isSearchFrameShown())
        		{
        			performToggleSearchFrame();
        		}
        		else if (isOprBarShown())
        		{
        			performToggleOprBar();
        		}
        		else if (isTabLayoutShown())
        		{
        			performToggleTabLayout();
        		}
                else if (isPreviewFrameShown())
        		{
        			performTogglePreviewFrame();
        		}
                else if (isFolderFrameShown())
        		{
        			performToggleFolderFrame();
        		}
        		else if (isNewCompLayoutShown())
        		{
        			performToggleNewCompLayout();
        		}
        		return bResult;
        	case KeyEvent.KEYCODE_SEARCH:
        		if (!e.isCanceled())
        		{
        			performToggleSearchFrame();
        		}
        		return bResult;
        	default:
        		break;
        	}
        }
        bResult = super.dispatchKeyEvent(e);
    	return bResult;
    }
    
    /**
     * D-pad keys page the drawer, the open folder or the desk. Menu opens the operation menu, the
     * drawer menu or the main menu, depending on what is showing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean bResult = true;
    	switch (keyCode)
    	{
    	case KeyEvent.KEYCODE_DPAD_LEFT:
    	case KeyEvent.KEYCODE_DPAD_UP:
    		if (isTabLayoutShown() && main.appListLoaded)
    		{
    			appGrid.scrollLeft();
    		}
    		else if (isFolderFrameShown())
    		{
    			folderFlipper.scrollLeft();
    		}
    		else if (dFlipper.isEnabled())
    		{
    			dFlipper.scrollLeft();
    		}
    		else
    		{
    			bResult = super.onKeyDown(keyCode, event);
    		}
    		break;
    	case KeyEvent.KEYCODE_DPAD_RIGHT:
    	case KeyEvent.KEYCODE_DPAD_DOWN:
    		if (isTabLayoutShown() && appGrid.isEnabled() && main.appListLoaded)
    		{
    			appGrid.scrollRight();
    		}
    		else if (isFolderFrameShown())
    		{
    			folderFlipper.scrollRight();
    		}
    		else if (dFlipper.isEnabled())
    		{
    			dFlipper.scrollRight();
    		}
    		else
    		{
    			bResult = super.onKeyDown(keyCode, event);
    		}
    		break;
    	case KeyEvent.KEYCODE_MENU:
    		if (isOprBarShown())
    		{
    			oprTextViewFirst.performClick();
    		}
    		else if (isTabLayoutShown())
    		{
    			topBarMenu.performClick();
    		}
    		else
    		{
    			performToggleMenuLayout();
    		}
    		break;
    	default:
    		bResult = super.onKeyDown(keyCode, event);
    		break;
    	}
    	return bResult;
    }
    
    /**
     * Click and long press for drawer, folder and search cells. A click starts the app or opens a
     * folder; a long press makes the item the target and starts a drag.
     */
    private class AppItemClickListener implements View.OnClickListener, View.OnLongClickListener
    {
        @Override
        public boolean onLongClick(View v)
        {
        	AppInfo app = (AppInfo)v.getTag();
        	if (app != null)
        	{
            	setTargetAndShow(v, app);
            	// The last startDrag argument is false only for non-folder items with a positive
            	// container, such as folder contents, and true for everything else.
            	if ((app.getType() & AppInfo.TYPE_FOLDER) != AppInfo.TYPE_FOLDER && app.container > 0)
            	{
            		mainLayer.startDrag(v, app, false);
            	}
            	else
            	{
            		mainLayer.startDrag(v, app, true);
            	}
        	}
            return true;
        }

		@Override
		public void onClick(View v)
		{
        	AppInfo app = (AppInfo)v.getTag();
        	if (app != null)
        	{
            	if ((app.getType() & AppInfo.TYPE_FOLDER) != AppInfo.TYPE_FOLDER)
            	{
                	main.startActivitySafely(mContext, app.intent);
        			overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
            	}
            	else
            	{
            		curContainer = app.container;
            		if (!isFolderFrameShown())
            		{
            			performToggleFolderFrame();
            		}
            	}
        	}
			return;
		}
    }

	/**
	 * Runs panel toggles and state refreshes on the main thread. It holds the activity weakly, so
	 * queued messages do nothing after the activity is gone.
	 */
	static class DeskComponentHandler extends Handler
	{
		WeakReference<MainActivity> mActivity;
		
		static final int MESSAGE_TOGGLE_TABLAYOUT = 0x00000a1;
		static final int MESSAGE_TOGGLE_FOLDERFRAME = 0x00000a3;
		static final int MESSAGE_TOGGLE_OPRBAR = 0x00000a4;
		static final int MESSAGE_TOGGLE_DESKFLIPPER = 0x00000a5;
		static final int MESSAGE_TOGGLE_SEARCHFRAME = 0x00000a6;
		static final int MESSAGE_TOGGLE_NEWCOMPLAYOUT = 0x00000a7;
		static final int MESSAGE_TOGGLE_PREVIEWFRAME = 0x00000a8;
		static final int MESSAGE_TOGGLE_MENULAYOUT = 0x00000a9;
		static final int MESSAGE_TOGGLE_QUICKTOOLS = 0x00000aa;
		static final int MESSAGE_TOGGLE_SSCROLL = 0x00000ab;
		static final int MESSAGE_TOGGLE_LAYOUTINSIDETABPAGE_APPLIST = 0x00001a2;
		static final int MESSAGE_TOGGLE_LAYOUTINSIDETABPAGE_THEME = 0x00002a2;
		static final int MESSAGE_REFRESH_TABSTATE = 0x0000a01;
		static final int MESSAGE_REFRESH_LABELSTATE = 0x0000a02;
		private static final int delayTime = 300;
		
		DeskComponentHandler(MainActivity activity)
		{
			mActivity = new WeakReference<MainActivity> (activity);
		}
		
		public void handleMessage(Message msg)
		{
			MainActivity activity = mActivity.get();
			if (activity == null) return;
			switch (msg.what)
			{
			case MESSAGE_TOGGLE_TABLAYOUT:
				activity.toggleTabLayout();
				break;
			case MESSAGE_TOGGLE_LAYOUTINSIDETABPAGE_APPLIST:
				activity.toggleLayoutInsideTabPage(INSIDE_TAB_APPLIST);
				break;
			case MESSAGE_TOGGLE_LAYOUTINSIDETABPAGE_THEME:
				activity.toggleLayoutInsideTabPage(INSIDE_TAB_THEME);
				// Showing the theme page also prepares the skin list after 300 ms; the runnable
				// retries every 300 ms until the app list has loaded.
				postDelayed(prepareSkinListRunnable, delayTime);
				break;
			case MESSAGE_TOGGLE_FOLDERFRAME:
				activity.toggleFolderFrame();
				break;
			case MESSAGE_TOGGLE_OPRBAR:
				activity.toggleOprBar();
				break;
			case MESSAGE_TOGGLE_DESKFLIPPER:
				activity.toggleDeskFlipper();
				break;
			case MESSAGE_TOGGLE_SEARCHFRAME:
				activity.toggleSearchFrame();
				break;
			case MESSAGE_TOGGLE_NEWCOMPLAYOUT:
				activity.toggleNewCompLayout();
				break;
			case MESSAGE_TOGGLE_PREVIEWFRAME:
				activity.togglePreviewFrame();
				break;
			case MESSAGE_TOGGLE_MENULAYOUT:
				activity.toggleMenuLayout();
				break;
			case MESSAGE_TOGGLE_QUICKTOOLS:
				activity.toggleQuickToolsLayout();
				break;
			case MESSAGE_TOGGLE_SSCROLL:
				activity.toggleSScroll();
				break;
			case MESSAGE_REFRESH_TABSTATE:
				activity.refreshTabState();
				break;
			case MESSAGE_REFRESH_LABELSTATE:
				activity.refreshLabelState();
				break;
			default:
				break;
			}
		}
		
		/**
		 * Sends a fresh Message with what set; each call queues one toggle or refresh.
		 */
		public void sendPresetMessage(int what)
		{
			Message msg = new Message();
			msg.what = what;
			sendMessage(msg);
		}
		
		private Runnable prepareSkinListRunnable = new Runnable()
		{
			@Override
			public void run() 
			{
				MainActivity activity = mActivity.get();
				if (activity == null) return;
				if (activity.main.appListLoaded)
				{
					activity.prepareSkinsList();
				}
				else
				{
					DeskComponentHandler.this.postDelayed(prepareSkinListRunnable, delayTime);
				}
			}		
		};
	}
	
	/**
	 * Scales an app icon in the background and caches it weakly in Main's icon map. Params are
	 * (TextView, AppInfo).
	 */
	class FormatIconTask extends AsyncTask<Object, Void, AppInfo>
	{
		TextView text = null;
		AppInfo app = null;
		@Override
		protected AppInfo doInBackground(Object... params) 
		{
			try
			{
				app = (AppInfo) params[1];
				text = (TextView) params[0];
				if (!app.filtered)
				{
					app.filtered =  true;
					Drawable icon = PicUtil.zoomDrawable(app.icon, main.iconsize, main.iconsize);
					boolean bChanged = false;
					if (app.icon != icon) bChanged = true;
					app.icon = icon;
					// cache the resized icon only when zooming produced a new drawable
					if (app.intent != null && app.intent.getComponent() != null && bChanged)
					{
						String cname = app.intent.getComponent().flattenToString();
						WeakReference<Drawable> weakDrawable = new WeakReference<Drawable> (app.icon);
						main.mAppIconsMap.put(cname, weakDrawable);
					}
				}
				return app;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		@Override
        protected void onPostExecute(AppInfo param)
		{
			// The icon is applied only when the text view still shows the same title, since cells
			// are reused and may show another app by then.
			if (param != null && text.getText().equals(param.title))
			{
				text.setCompoundDrawablesWithIntrinsicBounds(null, param.icon, null, null);
			}
		}
	}


	/**
	 * Grid adapter for the send-to popup. Cells are reused through convertView, and the selection
	 * array is recreated when the list size changes.
	 */
	class SendToItemsAdapter extends BaseAdapter {
		private ArrayList<AppInfo> list;

		SendToItemsAdapter(Context context, ArrayList<AppInfo> list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;

			if (list != null && list.size() > 0) {
				ItemHolder holder;
				if (convertView == null) {
					// if it's not recycled, initialize some attributes
					convertView = inflater.inflate(
							R.layout.shortcutitemforgird, null);
					holder = new ItemHolder();
					holder.t = (IconTextView) convertView
							.findViewById(R.id.sitem);
					holder.t.setClickable(false);
					if (main.enable_holooutline) {
						holder.t
								.setEffectType(IconTextView.EFFECT_SHADOWOUTLINE);
					} else {
						if (main.enable_theme) {
							StateListDrawable iconSelector = makeSkinForIcon();
							if (iconSelector != null) {
								holder.t
										.setEffectType(IconTextView.EFFECT_NONE);
								holder.t
										.setBackgroundDrawable(iconSelector);

								int iPadding = (int) getResources()
										.getDimension(
												R.dimen.shortcutitem_padding);
								holder.t.setPadding(iPadding, iPadding,
										iPadding, iPadding);
							}
						}
					}

					convertView.setTag(holder);
				}

				holder = (ItemHolder) convertView.getTag();

				AppInfo app = list.get(position);

				holder.t.setText(app.title);
				if (!app.filtered) {
					try {
						new FormatIconTask().execute(holder.t, app);
					} catch (RejectedExecutionException rejectex) {
						app.filtered = true;
						app.icon = PicUtil.zoomDrawable(app.icon,
								main.iconsize, main.iconsize);
						holder.t.setCompoundDrawablesWithIntrinsicBounds(
								null, app.icon, null, null);
						System.out.println("RejectedExecutionException!");
					}
				} else {
					holder.t.setCompoundDrawablesWithIntrinsicBounds(
							null, app.icon, null, null);
				}
				if (sendToItemsSelected == null
						|| list.size() != sendToItemsSelected.length) {
					sendToItemsSelected = new boolean[list.size()];
				}
				if (sendToItemsSelected[position]) {
					holder.t.setSelected(true);
				} else {
					holder.t.setSelected(false);
				}

				view = convertView;
			}

			return (view);
		}
	}


	/**
	 * Grid adapter for the hide icons popup, built like SendToItemsAdapter over
	 * hideIconItemsSelected.
	 */
	class HideItemsAdapter extends BaseAdapter {
		private ArrayList<AppInfo> list;

		HideItemsAdapter(Context context, ArrayList<AppInfo> list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;

			if (list != null && list.size() > 0) {
				ItemHolder holder;
				if (convertView == null) {
					// if it's not recycled, initialize some attributes
					convertView = inflater.inflate(
							R.layout.shortcutitemforgird, null);
					holder = new ItemHolder();
					holder.t = (IconTextView) convertView
							.findViewById(R.id.sitem);
					holder.t.setClickable(false);
					if (main.enable_holooutline) {
						holder.t
								.setEffectType(IconTextView.EFFECT_SHADOWOUTLINE);
					} else {
						if (main.enable_theme) {
							StateListDrawable iconSelector = makeSkinForIcon();
							if (iconSelector != null) {
								holder.t
										.setEffectType(IconTextView.EFFECT_NONE);
								holder.t
										.setBackgroundDrawable(iconSelector);

								int iPadding = (int) getResources()
										.getDimension(
												R.dimen.shortcutitem_padding);
								holder.t.setPadding(iPadding, iPadding,
										iPadding, iPadding);
							}
						}
					}

					convertView.setTag(holder);
				}

				holder = (ItemHolder) convertView.getTag();

				AppInfo app = list.get(position);

				holder.t.setText(app.title);
				if (!app.filtered) {
					try {
						new FormatIconTask().execute(holder.t, app);
					} catch (RejectedExecutionException rejectex) {
						app.filtered = true;
						app.icon = PicUtil.zoomDrawable(app.icon,
								main.iconsize, main.iconsize);
						holder.t.setCompoundDrawablesWithIntrinsicBounds(
								null, app.icon, null, null);
						System.out.println("RejectedExecutionException!");
					}
				} else {
					holder.t.setCompoundDrawablesWithIntrinsicBounds(
							null, app.icon, null, null);
				}
				if (hideIconItemsSelected == null
						|| list.size() != hideIconItemsSelected.length) {
					hideIconItemsSelected = new boolean[list.size()];
				}
				if (hideIconItemsSelected[position]) {
					holder.t.setSelected(true);
				} else {
					holder.t.setSelected(false);
				}

				view = convertView;
			}

			return (view);
		}
	}

	public class RecentViewHolder {
		TextView text;
		AppInfo app;
	}


	/**
	 * Main button: a click opens or closes the drawer or closes the top panel; a long press opens
	 * quick tools; a drag past the touch slop opens quick tools and highlights the tool under the
	 * finger, which is clicked on release.
	 */
	private class MainBtnListener implements View.OnTouchListener, View.OnClickListener,
			View.OnLongClickListener {
		TextView[] quickToolsViews = {quickMenu,quickSearch, quickMainBtn, quickPreview};

		public boolean onLongClick(View v) {
			hasLongClickOnMainBtn = true;
			if (!isQuickToolsLayoutShown()) {
				performToggleQuickTools();
			}
			main.vibrateIfNeeded(Main.VIB_NORMAL);
			return true;
		}

		public void onClick(View v) {
			singleClick();
		}

		public boolean onTouch(View v, MotionEvent event) {
			int actionType = event.getAction();
			switch (actionType & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mainBtnFirstX = (int) event.getRawX();
				mainBtnFirstY = (int) event.getRawY();
				// Each touch starts with no drag and no long press; a fully shown operation bar
				// closes.
				quickToolsLayoutTaken = false;
				hasLongClickOnMainBtn = false;
				if (rectForCheck == null) {
					rectForCheck = new Rect();
				}
				if (locationOnScreen == null) {
					locationOnScreen = new int[2];
				}
				Animation anim = oprBar.getAnimation();
				if(isOprBarShown()){
					if(anim == null || anim.hasEnded()){
						performToggleOprBar();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Releasing over a highlighted tool clicks it. Without a long press, quick tools
				// close.
				if (selectedQuickToolView != null) {
					selectedQuickToolView.performClick();
				}else{
					if(!hasLongClickOnMainBtn){
						if(isQuickToolsLayoutShown()){
							performToggleQuickTools();
						}
					}
				}
				resetHitView();
				// Returning true after a drag consumes the release, so no click follows.
				return quickToolsLayoutTaken;

			case MotionEvent.ACTION_MOVE:
				mainBtnLastX = (int) event.getRawX();
				mainBtnLastY = (int) event.getRawY();
				int xMoved = Math.abs(mainBtnLastX - mainBtnFirstX);
				int yMoved = Math.abs(mainBtnLastY - mainBtnFirstY);
				// The first move past the slop cancels the pending long press and opens quick
				// tools.
				if (!quickToolsLayoutTaken
						&& (xMoved >= mTouchSlop || yMoved >= mTouchSlop)) {
					quickToolsLayoutTaken = true;
					mainBtn.cancelLongPress();
					main.vibrateIfNeeded(Main.VIB_SHORT);
					if(!isQuickToolsLayoutShown()){
						performToggleQuickTools();
					}
				}
				if (quickToolsLayoutTaken) {
					checkAndSetHitView();
				}
				return quickToolsLayoutTaken;
			}

			return false;
		}

		/**
		 * Highlights the tool whose on-screen rectangle holds the finger's raw position.
		 */
		private void checkAndSetHitView() {
			boolean checked = false;
			for (TextView t : quickToolsViews) {
				t.getLocationOnScreen(locationOnScreen);
				int left = locationOnScreen[0];
				int top = locationOnScreen[1];
				int right = left + t.getWidth();
				int bottom = top + t.getHeight();
				rectForCheck.set(left, top, right, bottom);
				if (rectForCheck.contains(mainBtnLastX, mainBtnLastY)) {
					t.setSelected(true);
					checked = true;
					selectedQuickToolView = t;
				} else {
					t.setSelected(false);
				}
			}
			if (!checked) {
				selectedQuickToolView = null;
			}
		}
		
		private void resetHitView(){
			for (TextView t : quickToolsViews) {
				t.setSelected(false);
			}
			selectedQuickToolView = null;
		}

		/**
		 * Closes the first open panel among menu, search and preview; if none is open, toggles the
		 * drawer, showing the app list page first when opening.
		 */
		private void singleClick() {
			if (!isMenuLayoutShown() && !isSearchFrameShown() && !isPreviewFrameShown()) {
				if(!isTabLayoutShown()){
					performToggleTLApplist();
				}
				performToggleTabLayout();
			} else {
				if (isMenuLayoutShown()) {
					performToggleMenuLayout();
				} else if(isSearchFrameShown()){
					performToggleSearchFrame();
				}else if(isPreviewFrameShown()){
					performTogglePreviewFrame();
				}
			}
		}
	}

	/**
	 * Swipe-to-kill for task buttons: right in landscape, down in portrait. The button follows the
	 * finger; a release past confirmKillTaskRatio kills the task and slides it off, while a
	 * shorter swipe slides it back.
	 */
	private class TaskBtnListener implements View.OnClickListener,
			View.OnLongClickListener, View.OnTouchListener {

		private int ox, oy, pox, poy;// first touch x,y / view's original left,top
		private int cx, cy;// current x,y
		private int dx, dy;// distance between c- and o-
		private boolean xMoved = false;
		private boolean yMoved = false;
		private boolean hasPerformMoving = false;
		private int width, height;

		private TranslateAnimation anim = null;

		public boolean onTouch(View view, MotionEvent event) {
			if (view instanceof TaskBtn) {
				TaskBtn tb = (TaskBtn) view;
				AppInfo cur = (AppInfo) tb.getTag();
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					pox = view.getLeft();
					poy = view.getTop();
					width = view.getWidth();
					height = view.getHeight();
					if (!port) {
						ox = (int) event.getRawX();
						xMoved = false;
					} else {
						oy = (int) event.getRawY();
						yMoved = false;
					}
					hasPerformMoving = false;
					break;
				case MotionEvent.ACTION_MOVE:
					ImageView killIcon = null;
					if (tb.getParent() != null) {
						killIcon = (ImageView) ((View) tb.getParent())
								.findViewById(R.id.killicon);
					}
					if (!port) {
						cx = (int) event.getRawX();
						dx = Math.abs(cx - ox);
						// Only movement past the slop in the positive direction counts; moving
						// back shows the button at rest again.
						xMoved = dx > mTouchSlop && cx > ox ? true : false;
						int toX;
						if (xMoved) {
							hasPerformMoving = true;
							tb.setPressed(false);
							toX = pox + dx;
							if (killIcon != null) {
								killIcon.setVisibility(View.VISIBLE);
							}
						} else {
							toX = pox;
							if (killIcon != null) {
								killIcon.setVisibility(View.GONE);
							}
						}
						view.layout(toX, poy, toX + width, poy + height);
					} else {
						cy = (int) event.getRawY();
						dy = Math.abs(cy - oy);
						yMoved = dy > mTouchSlop && cy > oy ? true : false;
						int toY;
						if (yMoved) {
							hasPerformMoving = true;
							tb.setPressed(false);
							toY = poy + dy;
							if (killIcon != null) {
								killIcon.setVisibility(View.VISIBLE);
							}
						} else {
							toY = poy;
							if (killIcon != null) {
								killIcon.setVisibility(View.GONE);
							}
						}
						view.layout(pox, toY, pox + width, toY + height);
					}

					if (hasPerformMoving) {
						tb.cancelLongPress();
						return true;
					}
					break;
				case MotionEvent.ACTION_UP:
					ImageView killIcon1 = null;
					if (tb.getParent() != null) {
						killIcon1 = (ImageView) ((View) tb.getParent())
								.findViewById(R.id.killicon);
					}
					if (killIcon1 != null) {
						killIcon1.setVisibility(View.GONE);
					}
					anim = null;
					if (!port) {
						if (xMoved) {
							// Example: on an 80 px button, a 30 px swipe passes 28 px, so the task
							// is killed and the button slides from 30 to 80 over 750 * 50 / 80 =
							// 468 ms before tasks reload.
							if (dx >= width * confirmKillTaskRatio) {
								main.vibrateIfNeeded(Main.VIB_SHORT);
								AppInfo app = (AppInfo) view.getTag();
								main.killTask(app.pkg);
								if (dx < width) {
									anim = new TranslateAnimation(dx, width, 0,
											0);
									int duration = (int) (750 * (width - dx)
											* 1.0 / width);
									anim.setDuration(duration);
									view.postDelayed(loadTaskRunnable, duration);
								} else {
									// A swipe of the full width or more needs no animation; tasks
									// reload at once.
									view.post(loadTaskRunnable);
								}
								if (main.show_hints) {
									Toast.makeText(
											mContext,
											new StringBuilder()
													.append(getString(R.string.task_space))
													.append(cur.title)
													.append(getString(R.string.killed_space))
													.toString(),
											Toast.LENGTH_SHORT).show();
								}
							} else {
								anim = new TranslateAnimation(dx, 0, 0, 0);
								// The snap-back takes time in proportion to the distance, out of
								// maxDuration (500 ms). For example, dx 50 on width 200 gives 125 ms.
								int duration = (int) (dx * maxDuration * 1.0 / width);
								anim.setDuration(duration);
								anim.setInterpolator(dInterpolator);
							}
							view.requestLayout();
							if (anim != null) {
								view.startAnimation(anim);
							}
						}
					} else {
						if (yMoved) {
							if (dy >= height * confirmKillTaskRatio) {
								main.vibrateIfNeeded(Main.VIB_SHORT);
								AppInfo app = (AppInfo) view.getTag();
								main.killTask(app.pkg);
								if (dy < height) {
									anim = new TranslateAnimation(0, 0, dy,
											height);
									int duration = (int) (750 * (height - dy)
											* 1.0 / height);
									anim.setDuration(duration);
									view.postDelayed(loadTaskRunnable, duration);
								} else {
									view.post(loadTaskRunnable);
								}
								if (main.show_hints) {
									Toast.makeText(
											mContext,
											new StringBuilder()
													.append(getString(R.string.task_space))
													.append(cur.title)
													.append(getString(R.string.killed_space))
													.toString(),
											Toast.LENGTH_SHORT).show();
								}
							} else {
								anim = new TranslateAnimation(0, 0, dy, 0);
								int duration = (int) (dy * maxDuration * 1.0 / height);
								anim.setDuration(duration);
								anim.setInterpolator(dInterpolator);
							}
							view.requestLayout();
							if (anim != null) {
								view.startAnimation(anim);
							}
						}
					}
					if (hasPerformMoving) {
						tb.cancelLongPress();
						return true;
					}
					break;
				default:
					ImageView cancelKillIcon = null;
					if (tb.getParent() != null) {
						cancelKillIcon = (ImageView) ((View) tb.getParent())
								.findViewById(R.id.killicon);
					}
					// Any other action, such as a cancel, puts the button back and hides the kill
					// icon.
					view.layout(pox, poy, pox + width, poy + height);
					if (cancelKillIcon != null) {
						cancelKillIcon.setVisibility(View.GONE);
					}
					break;
				}
			}

			return false;
		}

		/**
		 * Long press on a task or sticked button: closes the menu, empties the clipboard, makes
		 * the item the target and starts a drag.
		 */
		public boolean onLongClick(View v) {
			oprState = OPR_NONE;
			if (isMenuLayoutShown()) {
				performToggleMenuLayout();
			}
			AppInfo app = (AppInfo) v.getTag();
			if (app != null) {
				setTargetAndShow(v, app);
				mainLayer.startDrag(v, app, true);
			}

			return true;
		}

		public void onClick(View v) {
			if (isMenuLayoutShown()) {
				performToggleMenuLayout();
			}
			AppInfo app = (AppInfo) v.getTag();
			// A click starts the item's intent when it has one.
			if (app.intent != null) {
				main.startActivitySafely(mContext, app.intent);
				overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
			}
		}
	}


	/**
	 * Gallery adapter for skins: each entry shows its preview thumbnail, or nothing when the skin
	 * has no preview.
	 */
	public class SkinPreviewsAdapter extends BaseAdapter {
		private ArrayList<SkinInfo> list;

		SkinPreviewsAdapter(ArrayList<SkinInfo> list) {
			setList(list);
		}

		public void setList(ArrayList<SkinInfo> list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public SkinInfo getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;
			SkinViewHolder holder;

			if (convertView == null) {
				holder = new SkinViewHolder();
				holder.image = new ImageView(mContext);

				view = holder.image;
				view.setTag(holder);
				holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				view = convertView;
				holder = (SkinViewHolder) view.getTag();
			}
			SkinInfo info = list.get(position);
			if (info.preview == null) {
				holder.image.setImageDrawable(null);
			} else {
				holder.image.setImageDrawable(info.previewThumb);
			}

			return view;
		}

		class SkinViewHolder {
			ImageView image;
		}
	}
}
