package com.ixdalia.SlideOnDesk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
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
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity implements Main.LoadPreferencesListener {
	/**
	 * Short tags used as identifiers for the desktop components and actions named by each
	 * constant.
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
	static final float confirmKillTaskRatio = 0.35f;

	private static final int FLIPPER_TYPE_APPGRID = 1;
	private static final int FLIPPER_TYPE_FOLDERFLIPPER = 2;
	static final int INVALID_PAGE_INDEX = -1;

	static final int maxDuration = 500;

	/**
	 * Send-to destinations: desk, favourites or task bar.
	 */
	static final int DEST_DESK = 0;
	static final int DEST_FAV = 1;
	static final int DEST_TASKBAR = 2;
	static final int WALLPAPER_SCREENS_SPAN = 2;
	static final int TEMP_INDEX = -100;
	static final int MAX_LAYOUT_INSIDE_TAB = 2;

	/**
	 * App list filter: all apps, user apps only, or system apps only.
	 */
	static final int APPSFILTER_ALL = 0;
	static final int APPSFILTER_USER = 1;
	static final int APPSFILTER_SYS = 2;

	static final int INSIDE_TAB_APPLIST = 0;
	static final int INSIDE_TAB_THEME = 1;

	/**
	 * States of the pending clipboard operation held in oprState. OPR_NONE means there is nothing
	 * to paste.
	 */
	static final int OPR_NONE = 0;
	static final int OPR_CUT = 1;
	static final int OPR_COPY = 2;

	private static final int INVALID_SCREEN = -1;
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

	private Drawable borderLine4Port = null;

	private Drawable borderLine4Land = null;
	private FrameLayout frameAppList;

	private FrameLayout frameMyFav;
	private FrameLayout frameRecent;
	private ArrayList<View> shortcutItemsList;
	private ArrayList<View> appWidgetsList;

	private DeskFlipper folderFlipper;
	private TextView folderTitleText;
	private RelativeLayout folderLayout;
	public ArrayList<FolderInfo> folderInfoList;
	private HashMap<Long, View> folderMap;
	public HashMap<Long, ArrayList<AppInfo>> folderDataMap;
	private LinearLayout folderSwitchLayout;
	private TextView editFolderTitle;
	private TextView closeFolderTitle;
	private ArrayList<CharSequence> folderLabelList;
	private HorizontalScrollView folderLabelScroll;

	private HashMap<Long, Integer> folderPageStartIndex;

	private TextView oprTextViewFirst;
	private TextView oprTextViewMore;

	private LinearLayout oprBar;

	/**
	 * targetAppInfo and targetView describe the item picked for cut or copy. hasTarget tells
	 * whether they are set.
	 */
	AppInfo targetAppInfo = null;

	View targetView = null;
	DeskPage.LayoutParams specifiedParams = null;
	boolean hasSpecifiedParams = false;

	boolean hasTarget = false;
	boolean targetInFolder = false;

	/**
	 * Holds one of OPR_NONE, OPR_CUT or OPR_COPY. A paste may switch it from cut to copy and
	 * always resets it to none.
	 */
	int oprState = OPR_NONE;

	private FrameLayout topBarLayout;

	int scrwidth;

	int scrheight;
	int DPI;
	boolean statusBarOnTop = true;

	int mTouchSlop;

	int mMaximumVelocity;

	int cellWidth = 0;
	int cellHeight = 0;
	int widthGap = 0;
	int heightGap = 0;

	int longPadding = 0;
	int shortPadding = 0;

	int shortCells = 4;
	int longCells = 4;

	int appShortCells = 4;
	int appLongCells = 4;

	private LauncherAppWidgetHost mAppWidgetHost = null;
	private AppWidgetManager appWidgetManager = null;

	private ArrayList<AppInfo> searchResult = null;

	private ArrayList<AppInfo> searchResultMain = null;

	private ArrayList<AppInfo> searchResultSecond = null;

	private int previewWidth = 1;
	private int previewHeight = 1;

	private int previewImageWidth = 1;
	private int previewImageHeight = 1;
	private ArrayList<FrameLayout> previewImageLayouts = null;

	/**
	 * INVALID_PAGE_INDEX means no page is being edited.
	 */
	private int editingPageIndex = INVALID_PAGE_INDEX;

	int statusBarHeight;

	float iratio;
	private boolean hasResizedTabSlider = false;
	private int curTabIndex = 0;
	private int defaultTabIndex = 0;

	boolean port;
	float sratio;

	private int recentStartIndex = 0;
	private int appListStartIndex = 0;
	private int myFavStartIndex = 0;
	private boolean appListFirstUpdated = false;

	public boolean folderShownState = false;
	private int mainBtnFirstX;

	private int mainBtnFirstY;
	private int mainBtnLastX;
	private int mainBtnLastY;
	private MainBtn mainBtn;
	private DragLayer mainLayer;
	Rect frame;
	private Context mContext;

	private TextView topTitleText;
	private FrameLayout delFrame;

	private boolean needRefreshDesktop = false;

	private int curLabel = -1;

	private long curContainer = 0;
	/**
	 * INVALID_PAGE_INDEX means no folder was just opened.
	 */
	private int folderJustOpenedIndex = INVALID_PAGE_INDEX;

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

	private int appsFilterState = 0;

	private String[] topTitleStrings = null;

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
	private int sendToDest = 0;

	private View changeSeqWindowView = null;
	private PopupWindow changeSeqWindow = null;

	private View hideIconWindowView = null;
	private PopupWindow hideIconWindow = null;
	private GridView hideIconItemsGrid = null;
	private int oprMargin = 0;

	private Drawable folderIcon = null;

	private Drawable windowBG = null;

	/**
	 * Builds the long-press menu of a folder page each time it opens. It offers pasting the
	 * pending cut or copy target into the current folder, plus a hint entry.
	 */
	View.OnCreateContextMenuListener folderPageContextMenuListener = new View.OnCreateContextMenuListener() {

		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.page_longclick_menu2, menu);
			MenuItem mi = menu.findItem(R.id.pastehere);
			// findItem returns null if the inflated menu has no such item. Each item is wired only
			// when present.
			if (mi != null) {
				mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					public boolean onMenuItemClick(MenuItem item) {
						int type = targetAppInfo.getType();
						if (oprState != OPR_NONE) {
							// Items with type bit 0x40 or 0x80 cannot go into a folder. The paste
							// is refused, but oprState is still cleared below, so the pending cut
							// or copy is dropped.
							if ((type & 0x40) == 0x40
									|| (type & 0x80) == 0x80) {
								// A duration of 1 is Toast.LENGTH_LONG.
								Toast.makeText(mContext,
										R.string.pastetofolder_failed, 1).show();
							} else {
								// for these item types a cut is turned into a copy
								if (((type & 1) == 1)
										|| ((type & 4) == 4)
										|| ((type & 2) == 2 && (type & 0x10) != 0x10)) {
									// The downgrade happens before addToCurrentFolder so that the
									// delItem(false) check below sees OPR_COPY and leaves the
									// source item in place.
									if (oprState == OPR_CUT) {
										Toast.makeText(
												mContext,
												R.string.paste_cutswitchtocopy,
												1).show();
										oprState = OPR_COPY;
									}
								}

								// Add to the folder before deleting the source, so a cut never
								// removes the item until the folder holds it.
								addToCurrentFolder(targetAppInfo);
								if (oprState == OPR_CUT) {
									delItem(false);
								}
							}
							// Every paste attempt ends the pending operation, whether it was
							// accepted or refused. A second paste then reports that no source
							// exists.
							oprState = OPR_NONE;
						} else {
							Toast.makeText(mContext,
									R.string.paste_sourcenotexists, 1).show();
						}

						// After a paste, a visible operation bar is hidden and the sidebar is
						// brought back if it is not showing, so the two are not hidden together.
						if (isOprBarShown()) {
							performToggleOprBar();
							if (!isSScrollShown()) {
								performToggleSScroll();
							}
						}

						return true;
					}
				});
				// The paste title names the pending item only when a target was recorded and a cut
				// or copy is still pending. Otherwise it keeps its resource text.
				if (hasTarget) {
					if (oprState != OPR_NONE) {
						CharSequence temp = mi.getTitle();
						// The title is re-read after this call so the cut or copy suffix is
						// appended after the quoted item title, not to the bare menu title.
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
			// The same local is reused for the hint item. The paste listener above is already
			// attached, so reassigning it loses nothing.
			mi = menu.findItem(R.id.folderpagehint);
			if (mi != null) {
				mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					public boolean onMenuItemClick(MenuItem item) {

						// A one-button hint dialog. The OK button only dismisses it.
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

}
