package com.ixdalia.SlideOnDesk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity implements Main.LoadPreferencesListener{
	
	public DeskFlipper dFlipper; // desktop-flipper
	private DeskFlipper appGrid; // applist
	private LinearLayout sGrid; // sidebar buttons
	private LinearLayout oprBar; // operation bar
	private DragLayer mainLayer; 
	private FrameLayout tabLayout; 
	private FrameLayout frameAppList; //tab-mainmenu FrameLayout
	private FrameLayout frameRecent; //tab-recent FrameLayout
	private FrameLayout frameMyFav; //tab-myfav FrameLayout
	private ImageView tabSlider; // ImageBackground on tab-menu
	private TextView topTitleText; // top title text
	private TextView topBarTagMenu; // top menu 
	private MainBtn mainBtn; // main button
	
	private boolean hasResizedTabSlider = false; // whether tab slider is resized
	
	private Main main;
	private Context mContext;
	private LayoutInflater inflater;
	// handler
	private DeskComponentHandler dcHandler;
	
	// database
	private DatabaseHelper dbHelper;
	
	// activity status
	private int curTabIndex = 0, recentStartIndex = 0, appListStartIndex = 0, myFavStartIndex = 0; 
	public ArrayList<FolderInfo> folderInfoList; 
	private HashMap<Long, View> folderMap;
	
	// temporarily info
	AppInfo targetAppInfo = null;
	View targetView = null;
	int shortCells = 4;
	int longCells = 4;
	
	// widget manager
	private LauncherAppWidgetHost mAppWidgetHost = null;
	private AppWidgetManager appWidgetManager = null;
	
	// temporarily status
	private long curContainer = 0; // used in folder
	boolean port;
	private Configuration config;
	
	boolean folder_item_sort_by_name = false;
	private DecelerateInterpolator dInterpolator = null;
	private Animation sidebarAnim = null;
	
	private String[] topTitleStrings = null;
	private boolean tabIndexChanged = false;
	
	/**
	 * rename folder
	 */
	private void renameFolder() {
		View nameFolder = inflater.inflate(R.layout.renamefolder_input, null);
		
		final EditText inputEdit = (EditText) nameFolder.findViewById(R.id.inputnewfoldernameedit);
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
					// An empty name is rejected and the folder keeps its old title.
					if (!str.equals("")) {
						fi.title = str;
						Object obj = text.getTag();
						// The label's tag is updated too, when it holds an AppInfo, so it stays in
						// step with the folder title.
						if(obj instanceof AppInfo) {
							AppInfo i = (AppInfo) obj;
							if(i != null)
								i.title = str;
						}
						// update database
						ContentValues values = new ContentValues();  
	 					writeTitle(values, fi.title);
	 					SQLiteDatabase db = dbHelper.getWritableDatabase();
						// Every desktop row with this folder's container and screen gets the new
						// title.
						db.update("desktop", values, "(container=" + fi.container + " and screen=" + fi.screen + ")", null);
						db.close();
						text.setText(str);
						// Labels are rebuilt before the forced refresh so the refresh sees the new
						// title.
						makeLabels();
						System.out.println("prepare to refresh label state in rename folder!");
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
		// Out-of-range indexes, including any index on an empty list, stop here before get() is
		// called.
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
						main.putFavTagName(info);
						// If the renamed tag is the current one, the cached name follows it. The
						// title only shows it on tab 2 (myfav).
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
		// only widget items (type flag 0x40) can be resized
		if(targetView == null || targetAppInfo == null || (targetAppInfo.getType() & 0x40) != 64) {
			Toast.makeText(mContext, R.string.errorinresize, Toast.LENGTH_SHORT).show();
			return;
		}
		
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
		
		// In portrait, rows run along the long side and columns along the short side. Landscape
		// swaps them.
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
		// Each bar's progress is span minus one, capped so the span cannot run past the grid edge
		// from this cell. For example, 4 rows and cellY 1 give a max of 2, allowing spans 1 to 3.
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
							// Cells inside the item's current span are occupied by the item
							// itself, so only cells it would newly cover must be free.
							if((i < cR + y && j < cC + x) || (!occupied[i][j]))
								continue;
							flag = false;
							break;
						}
					
					if (flag) {
						// Release the old cells while the params still hold the old spans, then
						// mark the cells for the new spans. Doing it in the other order would
						// leave stale occupancy.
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
	 					// Only this item's row is updated, matched by its _id.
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
		// The host id binds allocated widget ids to this host. Changing it would detach widgets
		// already placed under the old id.
		mAppWidgetHost = new LauncherAppWidgetHost(mContext, 4095);
		mAppWidgetHost.startListening();
		appWidgetManager = AppWidgetManager.getInstance(mContext);
	}
	
	
	/**
	 * do some settings after loading preferences
	 */
	private void performSettings() {
		System.out.println("perform settings!");
		// orientation
		if(main.permit_orientate) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The configuration is re-read after the orientation request, so main.orientation matches
		// it.
		config = getResources().getConfiguration(); // supply updated config
		main.orientation = config.orientation;
		// lower quality
		if(main.lower_quality) {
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
		// Only the first page is checked, on the basis that all pages share the setting. With no
		// pages, nothing is done.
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
			folder_item_sort_by_name = main.folder_item_sort_by_name;
			loadFoldersData();
		}
		if(main.enable_floatbar && !main.floatBottombar.isShown()) {
			main.showFloatTouchArea();
		} else if(!main.enable_floatbar && main.floatBottombar.isShown()) {
			main.wManager.removeView(main.floatBottombar);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// An exit request stops the service, if it is running, before the activity finishes.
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
		// The suggestion is always in portrait terms: the short side doubled for wallpaper
		// scrolling, and the long side as height. For example, 480x800 portrait and 800x480
		// landscape both give 960x800.
		int width = port ? display.getWidth() : display.getHeight();
		wpm.suggestDesiredDimensions(width * 2, port ? display.getHeight() : display.getWidth());
	}
	
	/**
	 * postUpdateAppList
	 */
	public void postUpdateAppList() {
		// updateAppList runs through dcHandler rather than on the caller's thread.
		dcHandler.post(new Runnable () {
			public void run() {
				updateAppList();
			}
		});
	}
	
	/**
	 * set the current display
	 */
	private void setDisplay() {
		synchronized ("SMBA") {
			if (!main.mainbtn_anim) {
				mainBtn.clearAnimation();
			} else if(!mainBtn.isSelected()) {
				startMainBtnAnim();
			}
		}
		// Returns to the base state: the operation bar and menu are closed, and the desk flipper
		// is shown if neither it nor the tab layout is visible.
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
		// Clamped to the three tabs. For example, 5 becomes 2 and -1 becomes 0.
		final int destIndex = Math.max(0, Math.min(index, 2));
		if(destIndex != curTabIndex) {
			tabIndexChanged = true;
		}
		if(main.appListLoaded) { // only take effect when applist loaded
			// Order matches the tab indices: recent, app list, myfav.
			int[] startIndex = new int[]{recentStartIndex, appListStartIndex, myFavStartIndex};
			int toPageIndex = startIndex[destIndex];
			if(isTabLayoutShown() && !forceDirectly) {
				if(main.show_page_directly) {
					appGrid.setCurrentPageDirectly(toPageIndex);
				} else {
					appGrid.setCurrentPage(toPageIndex);
				}
				// Tapping the already-selected myfav tab opens the tag menu instead of changing
				// page.
				if(!tabIndexChanged && curTabIndex == 2) { // myfav page
					topBarTagMenu.performClick();
				}
			} else { // for fast setCurrentPage()
				appGrid.setCurrentPageDirectly(toPageIndex);
			}
		}
		// perform oprBar if it's shown
		Animation anim = oprBar.getAnimation();
		// The operation bar is closed only when it is not mid-animation, so a running toggle is
		// not reversed halfway.
		if(isOprBarShown() && (anim == null || anim.hasEnded())) {
			performToggleOprBar();
		}
	}
	
	/**
	 * resize the tab slider
	 */
	private void resizeTabSlider() {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabSlider.getLayoutParams();
		// The slider takes the size of the recent tab, which assumes all three tabs share one
		// size.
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
		// Positioning is ignored until the slider has been sized, so the first refresh must resize
		// first.
		if(hasResizedTabSlider) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabSlider.getLayoutParams();
			// Tabs run horizontally in portrait and vertically in landscape, so only one margin
			// applies.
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
			resizeTabSlider();
		}
		// change in current page index, synchronize tab index
		if(force) {
			int pageIndex = appGrid.getCurrentPage();
			// obtain the new tab index
			int tmpIndex;
			// Pages map to tabs by start index: below appListStartIndex is recent, below
			// myFavStartIndex is the app list, and the rest is myfav. For example, starts 0, 2, 5
			// put page 3 in tab 1.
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
		// The slider's position is read before it is moved, because the slide animation below
		// starts from this old offset.
		int left = tabSlider.getLeft();
		int top = tabSlider.getTop();
		View destTab = tabs[curTabIndex];
		int destLeft = destTab.getLeft(), destTop = destTab.getTop();
		// refresh display
		if(!tabIndexChanged && !force) { // set left and top immediately
			Animation anim = tabSlider.getAnimation();
			// Only snap into place when no slide is running, so an in-progress slide is not cut
			// off.
			if(anim == null || (anim != null && anim.hasEnded())) {	
				setTabSliderPosition(destLeft, destTop);
				tabLayout.invalidate();
			}
		} else {			
			// top title text and top tag menu
			if(main.appListLoaded) {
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
			// The slider jumps to the target tab at once, then a translate runs from the old
			// offset back to zero so it appears to slide. For example, left 0 and destLeft 160
			// give dx -160.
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
			// The tag menu shows on the myfav tab, or always if that preference is set. It stays
			// hidden until the app list loads.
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
		// Cleared after every refresh, so a change is animated once.
		tabIndexChanged = false;
	}
	public void refreshTabState(final int pageIndex) {
		if(main.appListLoaded) {
			// obtain the new tab index
			int tmpIndex;
			// Same page-to-tab mapping as refreshTabState(boolean), applied only once the app list
			// is loaded.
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
			// The new tab index is stored before the message is sent, so its handling sees the
			// current tab.
			dcHandler.sendPresetMessage(2561);
		}
	}
	/**
	 * register receivers
	 */
	private void registerIntentReceivers() {
		System.out.println("activity register receiver!");
		IntentFilter filter = new IntentFilter();
		filter.addAction("deskapp.action.AppsLoaded");
		filter.addAction("deskapp.action.TasksLoaded");
		filter.addAction("deskapp.action.RecentLoaded");
		filter.addAction("deskapp.action.AcceptCreateShortcutForApplication");
		
		// A failed registration is logged and does not stop startup.
		try {
			registerReceiver(mReceiver, filter);
		} catch (Throwable t) {
			System.out.println("Exception:" + t.toString());
		}
	}
	/**
	 * onDestroy
	 * @param savedInstanceState
	 */
	public void onDestroy(Bundle savedInstanceState) {
		unregisterReceiver(mReceiver);
		// stop listening for app widget updates
		mAppWidgetHost.stopListening();
	}
}
