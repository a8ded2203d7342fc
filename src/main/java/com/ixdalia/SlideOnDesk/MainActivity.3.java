package com.ixdalia.SlideOnDesk;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.LinkedList;

public class MainActivity extends Activity implements Main.LoadPreferencesListener {
	private DeskFlipper appGrid;
	private RelativeLayout bottomBar;
	private Configuration config;
	public DeskFlipper dFlipper;
	private Dialog firstUseDialog;
	private DeskFlipper folderFlipper;
	private RelativeLayout folderLayout;
	Rect frame;
	private Context mContext;
	private Main main;
	private MainBtn mainBtn;
	private DragLayer mainLayer;
	private LinearLayout menuLayout;
	private LinearLayout newCompLayout;
	private LinearLayout oprBar;
	private FrameLayout pageControlFrame;
	private ProgressDialogHandler pdHandler;
	boolean port;
	private SidebarHScroll previewScroll;
	private LinearLayout quickToolsLayout;
	int scrheight;
	private LinearLayout searchFrame;
	int statusBarHeight;
	private FrameLayout tabLayout;
	private ImageView tabSlider;
	private Gallery themeGallery;
	private FrameLayout topBarLayout;
	int oprState = 0;
	boolean statusBarOnTop = true;
	/**
	 * Holds -1 until a page preview is long-pressed, then the clamped page index.
	 */
	private int editingPageIndex = -1;
	private long curContainer = 0L;
	private Drawable windowBG = null;

	View.OnClickListener textViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AppInfo app = (AppInfo) v.getTag();
			if (app != null) {
				// items flagged 0x80 are folders and open the folder frame instead of an activity
				if ((app.getType() & 0x80) != 128) {
					main.startActivitySafely(mContext, app.intent);
					overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
				} else {
					// Synchronizing on the literal "FF" locks the interned String, so this block
					// shares its lock with any other code in the process that synchronizes on the
					// same literal.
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

	View.OnLongClickListener textViewLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// A long press always resets oprState and is always consumed, even when the view has
			// no AppInfo tag.
			oprState = 0;
			AppInfo app = (AppInfo) v.getTag();
			if (app != null) {
				setTargetAndShow(v, app);

				// The target is shown even on a locked desktop; only the drag needs it unlocked.
				if (!main.desktop_lock_state) {
					mainLayer.startDrag(v, app, false);
				}
			}
			return true;
		}
	};

	private boolean tabIndexChanged = false;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("djun.action.AppsLoaded")) {
				System.out.println("broadcast apploaded received!");
				postUpdateAppList();
				
				// After the app list loads, tasks and both shortcut sets are refreshed before
				// appListFirstLoaded is set.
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
	private ArrayList<AppInfo> recentCache = null;
	private ArrayList<AppInfo> appsCache = null;
	private ArrayList<AppInfo> favCache = null;
	private ArrayList<AppInfo> recentFiltered = null;
	private ArrayList<AppInfo> appsFiltered = null;
	private ArrayList<AppInfo> favFiltered = null;
	private LinkedList<DeskPage> appPagesCache = null;
	private LinkedList<DeskPage> folderPagesCache = null;

	View.OnLongClickListener appPageOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// A long press on an app page is consumed and turns further long presses off on the
			// grid.
			if (appGrid.allowLongPress()) {
				appGrid.setAllowLongPress(false);
			}
			return true;
		}
	};
	private ArrayList<FrameLayout> labelLayouts = null;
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
	private boolean quickToolsLayoutTaken = false;
	private boolean hasLongClickOnMainBtn = false;
	private Rect rectForCheck = null;
	private int[] locationOnScreen = null;
	private TextView selectedQuickToolView = null;

	private Runnable loadTaskRunnable = new Runnable() {
		@Override
		public void run() {
			main.loadTasks();
		}
	};

	public FrameLayout.LayoutParams oprBarParams = null;
	private ArrayList<View> taskbtnViewList = null;
	private Animation tabLayoutIn = null;
	private Animation tabLayoutOut = null;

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
	 * loadSkinsList runs on the calling thread; runOnUiThread runs the refresh at once on the UI
	 * thread or queues it from another thread, so hideDialog may come before the gallery updates.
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

	Runnable tffRunnable = new Runnable() {
		@Override
		public void run() {
			toggleFolderFrame();
		}
	};

	private int[] mScreenLocation = new int[2];
	private int[] viewLoc = new int[2];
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

	View.OnClickListener previewImageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isPreviewFrameShown()) {
				performTogglePreviewFrame();
			}
			// The tag must be a non-null Integer; unboxing a null tag or casting any other type
			// throws here.
			int index = (Integer) v.getTag();
			dFlipper.setCurrentPage(index);
		}
	};

	View.OnLongClickListener previewImageLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			main.vibrateIfNeeded(40L);
			Object obj = v.getTag();
			if (obj instanceof Integer) {
				// Clamps the tag into 0..pages_count-1, for example tag 7 with 5 pages gives 4 and
				// tag -2 gives 0; with 0 pages min yields -1 and max lifts it to 0.
				int index = Math.max(0, Math.min(((Integer) obj).intValue(), main.pages_count - 1));
				// The editing state and scroll offset are set before the page control frame is
				// shown and the index recorded.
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 0 and 1 are the landscape and portrait orientation constants, so the activity stays
			// locked to the orientation it was created in.
			setRequestedOrientation(0);
		} else {
			setRequestedOrientation(1);
		}
		getConstance();
		findViewGroup();
		long loadSkinTime = SystemClock.uptimeMillis();
		// The theme path needs both a skin request and loaded skin bitmaps; failing either falls
		// back to the default skin.
		if (main.needLoadSkin() && main.tHelper.skinBitmaps != null) {
			loadSkin();
		} else {
			loadSkinDefault();
		}
		// bg_init_time covers only the skin loading between the two uptime readings, in
		// milliseconds.
		main.bg_init_time = SystemClock.uptimeMillis() - loadSkinTime;
		System.out.println("load skin init time: " + main.bg_init_time);
		setWallpaperDimension();
		setListeners();
		setWidgetHost();
		tabSlider.setVisibility(View.INVISIBLE);
		performSettings();
		main.setOnLoadPreferencesListener(this);
		// Posted so it runs after onCreate returns and the flipper is attached; the default page
		// is set only after initDeskFlipper.
		dFlipper.post(new Runnable() {
			@Override
			public void run() {
				initDeskFlipper();
				dFlipper.setCurrentPage(main.default_page);
			}
		});
		// make sure the task cleaner is sticked and in the favourites once
		if (!main.sent_task_cleaner) {
			ComponentName comp = new ComponentName(getPackageName(), TaskManager.class.getName());
			String cname = comp.flattenToString();
			if (main.sticked_items.indexOf(cname) < 0) {
				// The indexOf guards keep the task cleaner from being added twice.
				main.sticked_items = addComponentNameItem(main.sticked_items, cname);
				main.performSetupStickedItems();
				main.putStickItemsSettings();
			}
			if (main.fav_items.indexOf(cname) < 0) {
				main.fav_items = addComponentNameItem(main.fav_items, cname);
				// curFavTagIndex must index favInfoList; the updated list is stored under that
				// tag's id before it is written out.
				FavInfo info = main.favInfoList.get(main.curFavTagIndex);
				main.favDataMap.put(info.id, main.fav_items);
				main.putFavTagContent(info.id);
				main.performSetupFavItems();
			}
			// Set even when both lists already held the entry, so this block runs at most once
			// while the flag persists.
			main.sent_task_cleaner = true;
		}
		appGrid.post(new Runnable() {
			@Override
			public void run() {
				Window window = getWindow();
				int windowFlag = window.getAttributes().flags;
				// 1024 is FLAG_FULLSCREEN; it is cleared first so the status bar is showing when
				// the visible display frame is measured below.
				int FULLSCREEN = 1024;
				if ((windowFlag & FULLSCREEN) == FULLSCREEN) {
					window.clearFlags(FULLSCREEN);
				}
				frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// A positive frame.top means the status bar sits on top with that height;
				// otherwise it is taken from the bottom, e.g. scrheight 800 and frame.bottom 762
				// give 38.
				statusBarOnTop = frame.top > 0;
				if (statusBarOnTop) {
					statusBarHeight = frame.top;
				} else {
					statusBarHeight = scrheight - frame.bottom;
				}
				// Both values are stored in main before initAppFlipper runs, in this same
				// runnable.
				main.statusBarHeight = statusBarHeight;
				main.statusBarOnTop = statusBarOnTop;
				System.out.println("statusBarHeight=" + statusBarHeight + ", ontop=" + statusBarOnTop);
				initAppFlipper();
			}
		});
		folderFlipper.post(new Runnable() {
			@Override
			public void run() {
				initFolderFlipper();
			}
		});
		registerIntentReceivers();
		bottomBar.post(new Runnable() {
			@Override
			public void run() {
				main.loadTasks();
				main.loadAllApps();
			}
		});
		// Only a user who has seen the guide and is a beta user skips the first-use dialog, and
		// sees the update log only if it hasn't been viewed yet.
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

	private void loadBackgroundSkins() {
		Drawable sidebar;
		// The sidebar skin has separate portrait (16) and landscape (17) images.
		if (port) {
			sidebar = main.tHelper.getSkinDrawable(16);
		} else {
			sidebar = main.tHelper.getSkinDrawable(17);
		}
		if (sidebar != null) {
			bottomBar.setBackgroundDrawable(sidebar);
		}
		Drawable applist = main.tHelper.getSkinDrawable(18);
		if (applist != null) {
			tabLayout.setBackgroundDrawable(applist);
		}
		Drawable topbar = main.tHelper.getSkinDrawable(19);
		if (topbar != null) {
			topBarLayout.setBackgroundDrawable(topbar);
		}
		Drawable window = main.tHelper.getSkinDrawable(20);
		if (window != null) {
			int oPadding = (int) getResources().getDimension(R.dimen.oprbar_padding);
			oprBar.setBackgroundDrawable(window);
			oprBar.setPadding(oPadding, oPadding, oPadding, oPadding);
			// windowBG gets its own drawable from a second fetch instead of sharing the one now on
			// oprBar; without a skin it falls back to main.windowBG.
			windowBG = main.tHelper.getSkinDrawable(20);
		} else {
			windowBG = main.windowBG;
		}
		Drawable menu = main.tHelper.getSkinDrawable(21);
		if (menu != null) {
			menuLayout.setBackgroundDrawable(menu);
			int mPTop = (int) getResources().getDimension(R.dimen.menu_paddingtop);
			int mPBottom = (int) getResources().getDimension(R.dimen.menu_paddingbottom);
			int mPLeft = (int) getResources().getDimension(R.dimen.menu_paddingleft2);
			int mPRight = (int) getResources().getDimension(R.dimen.menu_paddingright2);
			menuLayout.setPadding(mPLeft, mPTop, mPRight, mPBottom);
		}
		Drawable quicktools = main.tHelper.getSkinDrawable(22);
		if (quicktools != null) {
			quickToolsLayout.setBackgroundDrawable(quicktools);
			int qtPadding = (int) getResources().getDimension(R.dimen.quicktools_padding);
			quickToolsLayout.setPadding(qtPadding, qtPadding, qtPadding, qtPadding);
		}
		Drawable component = main.tHelper.getSkinDrawable(23);
		if (component != null) {
			newCompLayout.setBackgroundDrawable(component);
			int ncPadding = (int) getResources().getDimension(R.dimen.newcomplayout_padding);
			newCompLayout.setPadding(ncPadding, ncPadding, ncPadding, ncPadding);
		}
		Drawable search = main.tHelper.getSkinDrawable(24);
		if (search != null) {
			searchFrame.setBackgroundDrawable(search);
		}
		Drawable floatbar = main.tHelper.getSkinDrawable(25);
		if (floatbar != null) {
			int fbbPadding = (int) getResources().getDimension(R.dimen.fbottombar_padding);
			RelativeLayout fBottomBarLayout = (RelativeLayout) main.floatBottombar.findViewById(R.id.fbottombar);
			fBottomBarLayout.setBackgroundDrawable(floatbar);
			// Only top and right padding are applied to the floating bottom bar.
			fBottomBarLayout.setPadding(0, fbbPadding, fbbPadding, 0);
			// a second drawable instance, one drawable can't back two views
			floatbar = main.tHelper.getSkinDrawable(25);
			main.fTaskScroll.setBackgroundDrawable(floatbar);
		}
		Drawable pagepreview = main.tHelper.getSkinDrawable(26);
		if (pagepreview != null) {
			previewScroll.setBackgroundDrawable(pagepreview);
			int psPadding = (int) getResources().getDimension(R.dimen.previewscroll_padding);
			previewScroll.setPadding(psPadding, psPadding, psPadding, psPadding);
			// Fetched again so pageControlFrame does not share the drawable set on previewScroll.
			pagepreview = main.tHelper.getSkinDrawable(26);
			pageControlFrame.setBackgroundDrawable(pagepreview);
		}
		Drawable folderpage = main.tHelper.getSkinDrawable(27);
		if (folderpage != null) {
			folderLayout.setBackgroundDrawable(folderpage);
			int fPadding = (int) getResources().getDimension(R.dimen.window_padding);
			folderLayout.setPadding(fPadding, fPadding, fPadding, fPadding);
		}
	}

	/**
	 * Needs both the default and pressed images; on success it also puts the selector on mainBtn,
	 * and null means no skin selector was built.
	 */
	private StateListDrawable makeSkinForMainBtn() {
		Drawable mainbtn_default = main.tHelper.getSkinDrawable(4);
		Drawable mainbtn_pressed = main.tHelper.getSkinDrawable(5);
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
	 * Only the pressed image is required; the default may be null and the last state gets no
	 * drawable.
	 */
	private StateListDrawable makeSkinForTaskBtn() {
		Drawable taskbtn_default = main.tHelper.getSkinDrawable(6);
		Drawable taskbtn_pressed = main.tHelper.getSkinDrawable(7);
		StateListDrawable taskBtnSelector;
		if (taskbtn_pressed != null) {
			taskBtnSelector = PicUtil.generateStatesDrawable(taskbtn_default, taskbtn_pressed, taskbtn_pressed, null);
		} else {
			taskBtnSelector = null;
		}
		return taskBtnSelector;
	}

	/**
	 * Same pressed image as the task button but with no default drawable.
	 */
	private StateListDrawable makeSkinForStickedBtn() {
		Drawable taskbtn_pressed = main.tHelper.getSkinDrawable(7);
		StateListDrawable stickedBtnSelector;
		if (taskbtn_pressed != null) {
			stickedBtnSelector = PicUtil.generateStatesDrawable(null, taskbtn_pressed, taskbtn_pressed, null);
		} else {
			stickedBtnSelector = null;
		}
		return stickedBtnSelector;
	}

	/**
	 * Only the pressed image is required; it backs every non-default state.
	 */
	private StateListDrawable makeSkinForIcon() {
		Drawable icon_default = main.tHelper.getSkinDrawable(8);
		Drawable icon_pressed = main.tHelper.getSkinDrawable(9);
		StateListDrawable iconSelector;
		if (icon_pressed != null) {
			iconSelector = PicUtil.generateStatesDrawable(icon_default, icon_pressed, icon_pressed, icon_pressed);
		} else {
			iconSelector = null;
		}
		return iconSelector;
	}

	/**
	 * Needs both images, unlike the other item selectors.
	 */
	private StateListDrawable makeSkinForPagePreviewItem() {
		Drawable pagepreviewitem_default = main.tHelper.getSkinDrawable(14);
		Drawable pagepreviewitem_pressed = main.tHelper.getSkinDrawable(15);
		StateListDrawable pagePreviewItemSelector;
		if (pagepreviewitem_default != null && pagepreviewitem_pressed != null) {
			pagePreviewItemSelector = PicUtil.generateStatesDrawable(pagepreviewitem_default, pagepreviewitem_pressed,
					pagepreviewitem_pressed, pagepreviewitem_pressed);
		} else {
			pagePreviewItemSelector = null;
		}
		return pagePreviewItemSelector;
	}

	private StateListDrawable makeSkinForBtn() {
		Drawable btn_default = main.tHelper.getSkinDrawable(2);
		Drawable btn_pressed = main.tHelper.getSkinDrawable(3);
		StateListDrawable btnSelector;
		if (btn_pressed != null) {
			btnSelector = PicUtil.generateStatesDrawable(btn_default, btn_pressed, btn_pressed, btn_pressed);
		} else {
			btnSelector = null;
		}
		return btnSelector;
	}

	private StateListDrawable makeSkinForMenuItem() {
		Drawable menuitem_default = main.tHelper.getSkinDrawable(10);
		Drawable menuitem_pressed = main.tHelper.getSkinDrawable(11);
		StateListDrawable menuitem_selector;
		if (menuitem_pressed != null) {
			menuitem_selector = PicUtil.generateStatesDrawable(menuitem_default, menuitem_pressed, menuitem_pressed,
					menuitem_pressed);
		} else {
			menuitem_selector = null;
		}
		return menuitem_selector;
	}

	private StateListDrawable makeSkinForQuickToolItem() {
		Drawable quicktoolitem_default = main.tHelper.getSkinDrawable(12);
		Drawable quicktoolitem_pressed = main.tHelper.getSkinDrawable(13);
		StateListDrawable quicktoolitem_selector;
		if (quicktoolitem_pressed != null) {
			quicktoolitem_selector = PicUtil.generateStatesDrawable(quicktoolitem_default, quicktoolitem_pressed,
					quicktoolitem_pressed, quicktoolitem_pressed);
		} else {
			quicktoolitem_selector = null;
		}
		return quicktoolitem_selector;
	}
}
