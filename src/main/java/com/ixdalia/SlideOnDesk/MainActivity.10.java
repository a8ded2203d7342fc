package com.ixdalia.SlideOnDesk;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity implements Main.LoadPreferencesListener {
	
	private Main main;
	
	public DeskFlipper dFlipper;

	private Context mContext;
	
	private DatabaseHelper dbHelper;
	
	private ArrayList<View> shortcutItemsList;
	
	private HashMap<Long, View> folderMap;

	private Intent settIntent;
	private Intent helpIntent;

	private LayoutInflater inflater;

	private TextView addBtn;
	private TextView ctBtn;
	private TextView cwpBtn;
	private TextView dsBtn;
	private TextView ssBtn;
	private TextView helpBtn;

	private TextView shortcutBtn;
	private TextView widgetBtn;
	private TextView folderBtn;
	private TextView clearallBtn;
	private TextView closeNewCompBtn;

	boolean port;
	DeskPage.LayoutParams specifiedParams = null;
	boolean hasSpecifiedParams = false;	
	int cellWidth = 0, cellHeight = 0;//dimension before translation
	int shortCells = 4, longCells = 4;//cell number in DeskPage

	private LauncherAppWidgetHost mAppWidgetHost = null;
	private AppWidgetManager appWidgetManager = null;
	
	private boolean needRefreshDesktop = false;
	
	private void completeAddWidget(Intent data) {
		// A missing id extra gives -1, which is reported instead of being bound.
		int appWidgetId = data.getExtras().getInt(
				AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		if (appWidgetId == -1) {
			Toast.makeText(this, R.string.invalid_appwidgetid, Toast.LENGTH_LONG).show();
		} else {
			AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
	        createAndAddWidget(appWidgetId, appWidgetInfo);
		}
	}
	
	private void createAndAddWidget(int appWidgetId, AppWidgetProviderInfo appWidgetInfo) {
		AppWidgetHostView hostView = mAppWidgetHost.createView(mContext, appWidgetId, appWidgetInfo);
		
		int[] spanXY = rectToCell(appWidgetInfo.minWidth,
				appWidgetInfo.minHeight);
		
		DeskPage.CellInfo cellInfo = new DeskPage.CellInfo();
		int destPage = 0;
		boolean hasDetected = false;
		
		//check hasSpecifiedParams first
		if(hasSpecifiedParams){
			// A position chosen by the user is tried first, with the widget's own span. The page
			// search runs only if that block is taken or out of bounds.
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
		
		// The widget always goes on the page currently shown, even when the chosen position is
		// used.
		destPage = dFlipper.getCurrentPage();
		
		if(hasDetected || findSlot(cellInfo, destPage, spanXY[0], spanXY[1])){
			
			AppInfo appInfo = new AppInfo();
			appInfo.title = appWidgetInfo.label;
			appInfo.pkg = appWidgetInfo.provider.getPackageName();
			
			int iconID = appWidgetInfo.icon;
			
			// An icon id of 0 means the provider declares no icon, so none is looked up.
			if(iconID != 0){
				appInfo.icon = main.mManager.getDrawable(appInfo.pkg, iconID, null);
			}else{
				appInfo.icon = null;
			}
			
			appInfo.filtered = true;
			
			if(appInfo.icon != null){
				appInfo.icon = PicUtil.zoomDrawable(appInfo.icon, main.iconsize, main.iconsize);
			}
			
			// 64 marks a widget. Shortcuts use 32, and folders carry 0x80, which is tested bitwise
			// when items are added.
			appInfo.setType(64);
			
			try {
				if(appInfo.pkg != null)
					appInfo.aInfo = main.mManager.getApplicationInfo(appInfo.pkg, 0);
			} catch (NameNotFoundException e) {}
			
			// Later handlers read the tag as this three-element array in this order: item info,
			// widget id, provider info.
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
			// The stored row takes its cells from the view's layout params as they stand after the
			// add.
			DeskPage.LayoutParams lp = (DeskPage.LayoutParams)hostView.getLayoutParams();
	    	
			writeLayoutParams(cv, lp);
			writeAppInfo(cv, appInfo);
	    	writeAppWidgetID(cv, appWidgetId);
			writeContainerAndScreen(cv, 0, destPage);
			
			//And, write to database
			SQLiteDatabase db = dbHelper.getWritableDatabase();
	    	appInfo.id = db.insert("desktop", null, cv);
	    	db.close();
			
			// startListening lets the host deliver updates to the new view.
			mAppWidgetHost.startListening();
			
			dFlipper.postInvalidate();
		}else{
			//release the widget id that was allocated for this widget
			if(appWidgetId != -1)
				mAppWidgetHost.deleteAppWidgetId(appWidgetId);
			// The allocated id has been released above, so a full page leaves nothing bound.
			Toast.makeText(this, R.string.failedofpagefull_widget, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Converts a widget's minimum size in pixels to a cell span, measuring both axes against the
	 * smaller cell side. The result is always width / w + 1, so with w = 80 a width of 150 gives
	 * 230 / 80 = 2 and a width of 160 gives 3. cellWidth and cellHeight must both be nonzero
	 * before this is called, or the integer division throws ArithmeticException.
	 */
	public int[] rectToCell(int width, int height) {
		int w = Math.min(cellWidth, cellHeight);

		int spanX = (width + w) / w;
		int spanY = (height + w) / w;

		return new int[] { spanX, spanY };
	}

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
					Resources resources = main.mManager
							.getResourcesForApplication(iconResource.packageName);

					final int id = resources.getIdentifier(
							iconResource.resourceName, null, null);
					icon = resources.getDrawable(id);
				} catch (NameNotFoundException e) {
					Toast.makeText(mContext, R.string.name_not_found,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		if (icon == null) {
			// failed to acquire the specified icon
			Toast.makeText(mContext, R.string.shortcutnoicon,
					Toast.LENGTH_SHORT).show();
		} else {
			info.filtered = true;// mark shortcuts from other applications as
									// filtered

			info.icon = PicUtil.zoomDrawable(
					icon, main.iconsize, main.iconsize);
			
			info.intent = (Intent)data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			
			info.pkg = "";
			
			info.setType(32);
			
			if(createAndAddShortcutItem(info))
				Toast.makeText(this, R.string.createshortcut_success, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, R.string.failedofpagefull_shortcut, Toast.LENGTH_SHORT).show();
		}

	}

	private void completeAddApplication(Intent data) {
		AppInfo info = new AppInfo();
		// The query result replaces the fresh AppInfo. Its icon and package are used below.
		info = main.queryAppInfo(data);
		info.intent = data;
		info.filtered = true;// mark shortcuts from other applications as filtered

		info.icon = PicUtil.zoomDrawable(
				info.icon, main.iconsize, main.iconsize);
		
		info.setType(32);
		
		// If the package cannot be found, aInfo stays unset and the item is still added.
		try {
			if(info.pkg != null)
				info.aInfo = main.mManager.getApplicationInfo(info.pkg, 0);
		} catch (NameNotFoundException e) {}
		
		if(createAndAddShortcutItem(info))
			Toast.makeText(this, R.string.createshortcut_success, Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(this, R.string.failedofpagefull_shortcut, Toast.LENGTH_SHORT).show();
	}
	
	public boolean createAndAddShortcutItem(AppInfo appInfo){
		return createAndAddShortcutItem(appInfo, dFlipper.getCurrentPage());
	}
	
	public boolean createAndAddShortcutItem(AppInfo info, int page) {
		View view = makeViewForShortcut(info);
		view.setTag(info);
		
		DeskPage.CellInfo cellInfo = new DeskPage.CellInfo();
		int destPage = 0;
		boolean hasDetected = false;
		
		//check hasSpecifiedParams first
		if(hasSpecifiedParams){
			// A shortcut or folder always takes exactly one cell.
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
	    	writeScreen(cv, destPage);
			
			//And, write to database
			SQLiteDatabase db = dbHelper.getWritableDatabase();
	    	// The row id returned by insert becomes the item's id. A folder needs this id before
	    	// it can name itself as its own container.
	    	info.id = db.insert("desktop", null, cv);
	    	
	    	//a folder is its own container, and its id is only known after the insert
	    	if ((info.getType() & 0x80) == 128) {
	    		info.container = info.id;
	    		
	    		cv.clear();
	    		writeContainer(cv, info.container);
	    		
	    		// Only the container column changes, and the row is matched by its new id.
	    		db.update("desktop", cv, "(" + BaseColumns._ID + "="
						+ info.id + ")", null);
	    	}
	    	db.close();
	    	
	    	dFlipper.postInvalidate();
	    	
	    	// Folders are tracked by container id and plain shortcuts in a list. An item with
	    	// neither bit set is placed and stored but not tracked.
	    	if ((info.getType() & 0x80) == 128) {
				folderMap.put(info.container, view);
			} else if ((info.getType() & 0x20) == 32) {
				shortcutItemsList.add(view);
			}
	    	
	    	return true;
		}else{
			return false;
		}
	}
	
	private View makeViewForShortcut(AppInfo info){
		View shortcut_view = inflater.inflate(R.layout.shortcutitem, null);
		IconTextView t = (IconTextView) shortcut_view
				.findViewById(R.id.sitem);
		t.setText(info.title);
		t.setCompoundDrawablesWithIntrinsicBounds(null, info.icon, null, null);
		t.setTag(info);
		
		// The holo outline takes precedence over a theme. The theme skin and its padding apply
		// only when a skin could be built.
		if(main.enable_holooutline){
			t.setEffectType(1);
		}else if(main.enable_theme){
			StateListDrawable theme = makeSkinForIcon();
			if(theme != null){
				t.setEffectType(0);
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
	 * Tests the region against the page currently shown, not a page passed in. The bound check
	 * runs first, so the loop never indexes past mOccupied.
	 */
	public boolean checkOccupied(DeskPage.LayoutParams lp){
		int pgno = dFlipper.getCurrentPage();
		DeskPage ts = (DeskPage)dFlipper.getChildAt(pgno);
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
		// Cells are scanned row by row from the top left, so the first free block in reading order
		// wins.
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
	 * Succeeds only if every cell of the sx by sy block whose top-left is (x, y) is free. It walks
	 * right along row y with a height of one, then steps down a row keeping the full width, so
	 * each row of the block is checked in turn. A block that would run past the last column or row
	 * fails. o is indexed [row][column].
	 */
	private boolean findDFS(boolean[][] o, int x, int y, int sx, int sy){
		boolean fx = true, fy = true;
		int mxmax, mymax;
		if(port){
			mxmax = longCells;
			mymax = shortCells;
		}else{
			mxmax = shortCells;
			mymax = longCells;
		}
		if(o[y][x])
			return false;
		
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
	
	private void cancelContextMenuOperation(){
		if(isOprBarShown()){
			performToggleOprBar();
		}
	}
	
	private void setMenuListeners(){
		addBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Adding from the menu drops any position chosen earlier, so the new item goes to
				// the first free slot.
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
				// The theme is toggled in both branches. The tab layout is opened only when it was
				// hidden.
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
				main.startActivitySafely(mContext, new Intent(Settings.ACTION_SETTINGS));
				
				// Applies the custom transition to the settings screen just started.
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

	private void unlockDesktop(){
        // Stored immediately, so the unlocked state persists.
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
	
	private void clearAllElements(){
		View iputVericode = inflater.inflate(R.layout.verificationcode_input, null);
		final EditText inputEdit = (EditText)iputVericode.findViewById(R.id.inputedit);
		// four random digits the user has to type before the desktop is cleared
		StringBuilder sb = new StringBuilder();
		// Each digit comes from a 0 to 99 value taken mod 10. For example, 0.537 * 100 = 53.7
		// truncates to 53, which gives 3.
		for(int i = 0; i < 4; i++)
			sb.append(String.valueOf((int)(Math.random() * 100) % 10));
		final String vericode = sb.toString();
		inputEdit.setHint(getString(R.string.pleaseinput_space) + vericode);
		
		AlertDialog inputcode = new AlertDialog.Builder(mContext)
			.setTitle(R.string.inputvericode_title)
			.setView(iputVericode)
			.setPositiveButton(R.string.ok_title, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The text must match the code exactly, and anything else cancels. On a match,
					// a second dialog asks for final confirmation before anything is deleted.
					if(inputEdit.getText().toString().equals(vericode)){
						AlertDialog ad = new AlertDialog.Builder(mContext)
							.setTitle(R.string.confirm_cleardesktop_title)
							.setMessage(R.string.confirm_cleardesktop)
							.setPositiveButton(R.string.okiconfirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Widget ids are released through the host before the rows
									// that refer to them are deleted.
									mAppWidgetHost.deleteHost();
			
									dbHelper.getWritableDatabase().delete("desktop", null, null);
									
									needRefreshDesktop = false;
									// The rebuild is posted so that it runs on the UI thread after
									// this click handler returns.
									dFlipper.post(new Runnable(){

										public void run() {
											if(main.show_hints)
												Toast.makeText(mContext, R.string.finish_refreshdesktop, 
														Toast.LENGTH_LONG).show();
											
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
					
					// The code dialog is dismissed on both outcomes. The confirmation dialog is a
					// separate one.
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
}
