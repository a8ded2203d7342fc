package com.ixdalia.SlideOnDesk;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main Launcher Activity
 */
public class MainActivity extends Activity 
		implements Main.LoadPreferencesListener {

	/**
	 * 加载界面上按钮风格
	 */
	private void loadBtnSkins() {
		StateListDrawable new_mainbtn_selector = makeSkinForMainBtn();
		if (new_mainbtn_selector != null) {
			mainBtn.setImageDrawable(new_mainbtn_selector);
			// Each view gets its own drawable from a fresh make call, because a Drawable carries
			// one state and one callback; one instance shared by two views would mirror one view's
			// pressed state on the other.
			main.fMainBtn.setImageDrawable(makeSkinForMainBtn());
		}
		StateListDrawable new_taskbtn_selector = makeSkinForTaskBtn();
		if (new_taskbtn_selector != null) {
			int aiPadding = (int) getResources()
					.getDimension(R.dimen.appicon_padding);
			// Padding is set after the background because setting a background drawable applies
			// the drawable's own padding to the view.
			targetIconView.setBackgroundDrawable(new_taskbtn_selector);
			targetIconView.setPadding(aiPadding, aiPadding, 
					aiPadding, aiPadding);
			main.fAppIcon.setBackgroundDrawable(makeSkinForTaskBtn());
			main.fAppIcon.setPadding(aiPadding, aiPadding,
					aiPadding, aiPadding);
		}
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
		// The border drawables are first fetched only to check that both exist in the skin; the
		// references are then cleared and fetched again, so each ImageView gets its own instance.
		borderLine4Port = main.tHelper
				.getSkinDrawable(28);
		borderLine4Land = main.tHelper
				.getSkinDrawable(29);
		if (borderLine4Port != null && borderLine4Land != null) {
			ImageView ncBorderLine = (ImageView) findViewById(R.id.nc_bline);
			// This line always takes borderLine4Land, whatever the orientation.
			ncBorderLine.setImageDrawable(borderLine4Land);
			borderLine4Port = null;
			borderLine4Land = null;
			// The two border drawables swap places with orientation: the main tab border takes the
			// drawable matching the current orientation, and the two side lines take the other
			// one.
			if (this.port) {
				ImageView imgView = (ImageView) findViewById(
						R.id.tab_borderline);
				borderLine4Port = main.tHelper.getSkinDrawable(28);
				imgView.setImageDrawable(borderLine4Port);
				borderLine4Land = main.tHelper.getSkinDrawable(29);
				imgView = (ImageView) findViewById(R.id.tab_bline1);
				imgView.setImageDrawable(borderLine4Land);
				imgView = (ImageView) findViewById(R.id.tab_bline2);
				imgView.setImageDrawable(borderLine4Land);
			} else {
				ImageView imgView = (ImageView) findViewById(
						R.id.tab_borderline);
				borderLine4Land = main.tHelper.getSkinDrawable(29);
				imgView.setImageDrawable(borderLine4Land);
				borderLine4Port = main.tHelper.getSkinDrawable(28);
				imgView = (ImageView) findViewById(R.id.tab_bline1);
				imgView.setImageDrawable(borderLine4Port);
				imgView = (ImageView) findViewById(R.id.tab_bline2);
				imgView.setImageDrawable(borderLine4Port);
			}
		}
		Drawable slider;
		if (port) {
			slider = main.tHelper.getSkinDrawable(30);
		} else {
			slider = main.tHelper.getSkinDrawable(31);
		}
		if (slider != null)
			tabSlider.setImageDrawable(slider);
		Drawable skinDrawable = main.tHelper
				.getSkinDrawable(32);
		if (skinDrawable != null) {
			// The folder icon is scaled to iconsize by iconsize, the same size as the app icons.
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
		// The flag is set before initDefaultSkin runs, so the default skin is built at most once
		// per Main.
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
		if (app != null) {
			AppInfo newapp = new AppInfo(app);
			// The copy gets type 256 and the folder's container, so the original item is left as
			// it was.
			newapp.setType(256);
			int curPage = folderFlipper.getCurrentPage();
			int fiIndex = folderPageToFolderInfoIndex(curPage);
			FolderInfo fi = folderInfoList.get(fiIndex);
			newapp.container = fi.container;
			ContentValues values = new ContentValues();
			// Screen -1 marks the row as folder content, so loadDesktopData's screen >= 0 query
			// skips it and loadFoldersData's screen < 0 query picks it up.
			writeContainerAndScreen(values, newapp.container, -1);
			writeAppInfo(values, newapp);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			newapp.id = db.insert("desktop", null, values);
			db.close();
			// insert returns -1 on failure, and then the in-memory folder list is left unchanged.
			if (newapp.id != -1) {
				// This map holds a list for every folder registered by loadDesktopData, keyed by
				// the folder's container.
				ArrayList<AppInfo> folderDataList = folderDataMap
						.get(fi.container);
				folderDataList.add(newapp);
				updateFolderList();
				if (main.show_hints) {	//是否显示提示
					if (oprState == 1) {
						Toast.makeText(mContext, R.string.oprcut_success,
								Toast.LENGTH_LONG).show();
					} else if (oprState == 2) {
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
		// Clamps the default page into [0, pages_count - 1] and saves it; for example,
		// default_page 7 with 5 pages becomes 4, and 0 pages gives 0.
		main.default_page = Math.max(0, 
				Math.min(main.default_page, main.pages_count - 1));
		main.putDesktopSettings();
		dFlipper.setLauncher(this);
		if (main.scroll_wp) {
			dFlipper.setWMAvailable(true);
		} else {
			dFlipper.setWMAvailable(false);
		}
		dFlipper.setWillClearCacheAfterScrolling(true);
		dFlipper.setCycleFlipping(main.desk_cycle_flipping);
		longPadding = (int) getResources().getDimension(
				R.dimen.longpadding);
		shortPadding = (int) getResources().getDimension(
				R.dimen.shortpadding);
		cellWidth = (int) getResources().getDimension(
				R.dimen.cell_width);
		cellHeight = (int) getResources().getDimension(
				R.dimen.cell_height);
		// The running scroll is stopped before the pages it animates are removed.
		dFlipper.abortScrollAnimation();
		dFlipper.removeAllViews();
		for (int i = 0; i < main.pages_count; i++) {
			DeskPage page = new DeskPage(mContext);
			page.setPageIndex(i);
			page.initSize(cellWidth, cellHeight, 
					longPadding, shortPadding);
			// Both cell counts come from numColumns, so the grid has the same number of cells on
			// both axes in either orientation.
			shortCells = longCells = main.numColumns;
			page.initCells(shortCells, longCells, port);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			page.setLayoutParams(params);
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
		// Data is loaded only after every page exists, because items are placed by screen index.
		loadDesktopData();
	}

	/**
	 * 加载桌面数据
	 */
	private void loadDesktopData() {
		// Synchronizing on a string literal locks the one interned String instance, so this block
		// also excludes any other code in the process that synchronizes on the same literal.
		synchronized ("INITDESKTOP") {
			// All collections are cleared first so that a reload replaces items instead of
			// duplicating them.
			shortcutItemsList.clear();
			appWidgetsList.clear();
			folderMap.clear();
			folderInfoList.clear();
			folderDataMap.clear();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// The screen >= 0 filter skips folder contents, which are stored with a negative
			// screen; ordering by screen adds items page by page.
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
						if (intentUri != null && !intentUri.equals("")) {
							app.intent = Intent.parseUri(intentUri, 0);
						}
						Bitmap iconBitmap = getIconFromCursor(cursor,
								iconIndex);
						if (iconBitmap != null) {
							// Density 0 marks the bitmap as having no density, so it is not
							// rescaled by the display density.
							iconBitmap.setDensity(0);
							BitmapDrawable bd = new BitmapDrawable(iconBitmap);
							app.icon = bd;
							app.filtered = true;
						}
						cellInfo.cellX = cx;
						cellInfo.cellY = cy;
						cellInfo.spanX = sx;
						cellInfo.spanY = sy;
						app.setType(type);
						// shortcut (0x20) or folder (0x80)
						if ((type & 0x20) == 0x20
								|| (type & 0x80) == 0x80) {
							if ((type & 0x80) 
									== 0x80) {
								// A folder row registers its FolderInfo and an empty content list
								// under its container; the contents are filled in later by
								// loadFoldersData.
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
						// app widget (0x40)
						if ((type & 0x40) == 0x40) {
							int appWidgetID = cursor.getInt(appWidgetIDIndex);
							// Rows with a negative widget id get no widget view.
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
				cursor.close();
			}
			db.close();
		}
	}

	/**
	 * 加载文件夹里快捷方式数据
	 */
	private void loadFoldersData() {
		// Folder contents are ordered by _id, which keeps insertion order.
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
				// The list is created if missing and then cleared, so each folder's list always
				// ends up holding exactly what the database holds.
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
		// A null blob makes data.length throw, and the catch turns that into a null return;
		// decodeByteArray also returns null for bytes it cannot decode.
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
		View view = makeViewForShortcut(app);
		view.setTag(app);
		dFlipper.addInScreen(view, screen, cellInfo.cellX, cellInfo.cellY,
				cellInfo.spanX, cellInfo.spanY);
		// Folder views are kept in folderMap by container, and all other shortcut views in
		// shortcutItemsList.
		if ((app.getType() & 0x80) != 0x80) {
			shortcutItemsList.add(view);
		} else {
			folderMap.put(app.container, view);
		}
		dFlipper.postInvalidate();
		// This always returns true, so the failure message in loadDesktopData is never printed for
		// a false result.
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
		AppWidgetHostView hostView = mAppWidgetHost
				.createView(mContext, appWidgetId, appWidgetProviderInfo);
		// The tag is an array in the fixed order {app, appWidgetId, appWidgetProviderInfo}; code
		// that reads it depends on this order.
		hostView.setTag(new Object[] {app, appWidgetId,
				appWidgetProviderInfo});
		hostView.setOnLongClickListener(hostViewOnLongClickListener);
		hostView.setHapticFeedbackEnabled(false);
		dFlipper.addInScreen(hostView, screen, cellInfo.cellX, cellInfo.cellY,
				cellInfo.spanX, cellInfo.spanY);
		appWidgetsList.add(hostView);
		// The host is started again for each widget so that it receives widget updates.
		mAppWidgetHost.startListening();
		dFlipper.postInvalidate();
	}

	//================================Folder代码==============================================
	
	/** The window bg. */
	private Drawable windowBG = null;
	
	/** The border line4 port. */
	private Drawable borderLine4Port = null;
	
	/** The border line4 land. */
	private Drawable borderLine4Land = null;
	
	/** The folder icon. */
	private Drawable folderIcon = null;
	
	/** The add btn. */
	private TextView addBtn;
	
	/** The ct btn. */
	private TextView ctBtn;
	
	/** The cwp btn. */
	private TextView cwpBtn;
	
	/** The ds btn. */
	private TextView dsBtn;
	
	/** The ss btn. */
	private TextView ssBtn;
	
	/** The help btn. */
	private TextView helpBtn;
	
	/** The quick main btn. */
	private TextView quickMainBtn;
	
	/** The quick menu. */
	private TextView quickMenu;
	
	/** The quick preview. */
	private TextView quickPreview;
	
	/** The quick search. */
	private TextView quickSearch;
	
	/** The shortcut btn. */
	private TextView shortcutBtn;
	
	/** The widget btn. */
	private TextView widgetBtn;
	
	/** The folder btn. */
	private TextView folderBtn;
	
	/** The clear all btn. */
	private TextView clearallBtn;
	
	/** The folder title text. */
	private TextView folderTitleText;
	
	/** The edit folder title. */
	private TextView editFolderTitle;
	
	/** The close new comp btn. */
	private TextView closeNewCompBtn;
	
	/** The search btn. */
	private Button searchBtn;
	
	/** The folder flipper. */
	private DeskFlipper folderFlipper;
	
	/** The target icon view. */
	private ImageButton targetIconView;
	
	/** The apply theme btn. */
	private TextView applyThemeBtn;
	
	/** The top bar menu. */
	private TextView topBarMenu;
	
	/** The top bar tag menu. */
	private TextView topBarTagMenu;
	
	/** The opr text view more. */
	private TextView oprTextViewMore;
	
	/** The folder data map. */
	public HashMap<Long, ArrayList<AppInfo>> folderDataMap;
	
	/** The folder info list. */
	public ArrayList<FolderInfo> folderInfoList;
	
	/** The folder map. */
	private HashMap<Long, View> folderMap;

	/** The opr text view first. */
	private TextView oprTextViewFirst;

	/** The main btn. */
	private MainBtn mainBtn;
	
	/** The tab slider. */
	private ImageView tabSlider;

	//================================Shortcut代码==============================================
	/** The shortcut items list. */
	private ArrayList<View> shortcutItemsList;

	/** The app widgets list. */
	private ArrayList<View> appWidgetsList;

	//================================Main代码==============================================
	/** The main. */
	private Main main;
	
	/** The d flipper. */
	public DeskFlipper dFlipper;
	
	/** The dbHelper. */
	private DatabaseHelper dbHelper;
	
	/** The context. */
	private Context mContext;
	
	/** oprState: 0 normal, 1 cut, 2 copy. */
	int oprState = 0;
	
	/** The close folder title. */
	private TextView closeFolderTitle;

	/** The cell width. */
	int cellWidth = 0;
	
	/** The cell height. */
	int cellHeight = 0;
	
	/** The longpadding. */
	int longPadding = 0;
	
	/** The shortpadding. */
	int shortPadding = 0;
	
	/** The short cells. */
	int shortCells = 4;
	
	/** The long cells. */
	int longCells = 4;

	/** Whether the layout is in portrait orientation. */
	boolean port;

	//================================Widget代码==============================================
	// Widgets and shortcuts
	/** The m app widget host. */
	private LauncherAppWidgetHost mAppWidgetHost = null;
	
	/** The app widget manager. */
	private AppWidgetManager appWidgetManager = null;

}
