package com.ixdalia.SlideOnDesk;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Desktop screen activity. It also holds a one-item clipboard: targetAppInfo and targetView with
 * oprState, where 0 means nothing pending, 1 means cut (the original is removed when pasted) and 2
 * means copy.
 */
public class MainActivity extends Activity implements Main.LoadPreferencesListener {
	private DragLayer mainLayer;
	private TextView cwpBtn;
	private TextView addPage;

	private Main main;

	public DeskFlipper dFlipper;
	private DeskFlipper folderFlipper;

	private Context mContext;

	public ArrayList<FolderInfo> folderInfoList;

	public HashMap<Long, ArrayList<AppInfo>> folderDataMap;

	private DatabaseHelper dbHelper;

	AppInfo targetAppInfo = null;

	View targetView = null;

	/**
	 * Set from the touch-down position and turned into a cell on long-press. A paste tries this
	 * cell first, with the source item's spans.
	 */
	DeskPage.LayoutParams specifiedParams = null;
	boolean hasSpecifiedParams = false;

	boolean hasTarget = false;

	/**
	 * 0 = none, 1 = cut, 2 = copy. Every paste resets it to 0.
	 */
	int oprState = 0;
	
	private int editingPageIndex = -1;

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
			// Cells are shown 1-based, so cellX 0 and cellY 2 appear as "(1,3)".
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
						// Type bits are tested in this order: 0x40 (widget view), then 0x80
						// (folder), then the rest. An item with several bits set takes the first
						// branch that matches.
						int tType = targetAppInfo.getType();
						if (oprState != 0) {
							if ((tType & 0x40) == 0x40) {
								// Widgets can only be moved. A widget copy always ends with a
								// failure toast.
								if (oprState == 1) {
									LauncherAppWidgetHostView view = (LauncherAppWidgetHostView)targetView;
									DeskPage.LayoutParams lp = (DeskPage.LayoutParams)view.getLayoutParams();
									int spanX = lp.cellHSpan;
									int spanY = lp.cellVSpan;
									DeskPage.CellInfo cInfo = new DeskPage.CellInfo();
									boolean isset = false;
									// The tapped cell is used only if the item's full span fits
									// there. Otherwise findSlot searches the current page for any
									// free area of that size.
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
										Toast.makeText(mContext, getString(R.string.movewidget_space) + targetAppInfo.title 
												+ getString(R.string.failedofpagefull_space), Toast.LENGTH_SHORT).show();
									} else {
										// delItem runs before addInScreen because the same view
										// object is added again at the new cell.
										delItem(true);
										dFlipper.addInScreen(view, index, cInfo.cellX, cInfo.cellY, cInfo.spanX, cInfo.spanY);
										// Only the cell and screen columns of the existing row
										// change. The id stays the same.
										long id = targetAppInfo.id;
										ContentValues values = new ContentValues();
										DeskPage.LayoutParams lpview = (DeskPage.LayoutParams)view.getLayoutParams();
										writeLayoutParams(values, lpview);
										writeScreen(values, index);
										SQLiteDatabase db = dbHelper.getWritableDatabase();
										db.update("desktop", values, "(" 
												+ "_id" + "=" + id 
												+ ")", null);
										db.close();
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
								} else if (oprState == 2) {
									Toast.makeText(mContext, R.string.copywidget_failed, Toast.LENGTH_LONG).show();
								}
							} else if ((tType & 0x80) == 0x80) {
								if (oprState == 1) {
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
									if (isset || findSlot(cInfo, index, spanX, spanY)) {
										delItem(true);
										dFlipper.addInScreen(pv, index, cInfo.cellX, cInfo.cellY, cInfo.spanX, cInfo.spanY);
										// Every FolderInfo with the same container follows the
										// folder to the new page.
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
								} else if (oprState == 2) {
									AppInfo nai = new AppInfo(targetAppInfo);
									if (createAndAddShortcutItem(nai)) {
										if (main.show_hints) {
											Toast.makeText(mContext, getString(R.string.copyfolder_space) + targetAppInfo.title 
													+ getString(R.string.success_space), Toast.LENGTH_SHORT).show();
										}
										// The copied folder uses its own new row id as its
										// container key, so its contents are kept apart from the
										// original folder's.
										nai.container = nai.id;
										FolderInfo finfo = new FolderInfo();
										finfo.container = nai.container;
										finfo.screen = dFlipper.getCurrentPage();
										finfo.title = nai.title;
										folderInfoList.add(finfo);
										ContentValues values = new ContentValues();
										// An empty list is stored even when the source folder has
										// no items, so the new container always has an entry in
										// folderDataMap.
										ArrayList<AppInfo> aiList = new ArrayList<AppInfo>();
										ArrayList<AppInfo> faiList = folderDataMap.get(targetAppInfo.container);
										if (faiList != null && faiList.size() > 0) {
											SQLiteDatabase db = dbHelper.getWritableDatabase();
											for (AppInfo faifoi : faiList) {
												AppInfo fainfo = new AppInfo(faifoi);
												fainfo.container = nai.container;
												aiList.add(fainfo);
												// Items inside a folder are stored with screen -1.
												// The same values object is reused, and each pass
												// overwrites the same keys before its insert.
												writeContainerAndScreen(values, fainfo.container, -1);
												writeAppInfo(values, fainfo);
												fainfo.id = db.insert("desktop", null, values);
											}
											db.close();
										}
										folderDataMap.put(nai.container, aiList);
									} else {
										Toast.makeText(MainActivity.this, R.string.failedofpagefull_shortcut, Toast.LENGTH_SHORT).show();
									}
								}
							} else {
								// && binds tighter than ||, so 0x2 counts only when 0x10 is clear.
								// These types cannot be cut, so a pending cut becomes a copy and
								// the original stays in place.
								if (((tType & 0x1) == 0x1 
										|| (tType & 0x4) == 0x4
										|| (tType & 0x2) == 0x2 && (tType & 0x10) != 0x10)
										&& oprState == 1) {
									oprState = 2;
									Toast.makeText(mContext, R.string.paste_cutswitchtocopy, Toast.LENGTH_LONG).show();
								}
								// 0x20 items are moved as views. Any other type is pasted as a new
								// 0x20 shortcut.
								if ((tType & 0x20) == 0x20) {
									if (oprState == 1) {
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
									} else if (oprState == 2) {
										AppInfo nai = new AppInfo(targetAppInfo);
										// 32 is 0x20, so the copy is stored as a plain shortcut
										// whatever the source type was.
										nai.setType(32);
										createAndAddShortcutItem(nai);
									}
								} else {
									AppInfo nai = new AppInfo(targetAppInfo);
									nai.setType(32);
									if (createAndAddShortcutItem(nai)) {
										if (main.show_hints) {
											Toast.makeText(mContext, getString(R.string.copyshortcut_space) + targetAppInfo.title 
													+ getString(R.string.success_space), Toast.LENGTH_SHORT).show();
										}
										// On a cut, the original is deleted only after the new
										// shortcut was created. A full page leaves the source
										// untouched.
										if (oprState == 1) {
											delItem(false);
										}
									} else {
										Toast.makeText(MainActivity.this, R.string.failedofpagefull_shortcut, Toast.LENGTH_SHORT).show();
									}
								}
							}
							// Reset after every paste, so a second paste reports that the source
							// no longer exists.
							oprState = 0;
						} else {
							Toast.makeText(mContext, R.string.paste_sourcenotexists, Toast.LENGTH_LONG).show();
						}
						// The operation bar closes after a paste, whether it succeeded or failed.
						if (isOprBarShown()){
							performToggleOprBar();
						}
						return true;
					}
				});
			}
			// The menu title shows which item is pending and whether it was cut or copied.
			if (hasTarget && oprState != 0) {
				CharSequence oriTitle = pastehere.getTitle();
				pastehere.setTitle(oriTitle + " “" + targetAppInfo.title + "”");
				oriTitle = pastehere.getTitle();
				if (oprState == 1) {
					pastehere.setTitle(oriTitle + "（被剪切）");
				} else if (oprState == 2) {
					pastehere.setTitle(oriTitle + "（被复制）");
				}
			}
			/* Change wallpaper item */
			MenuItem chwp = menu.findItem(R.id.changewallpaper);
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
			if (main.desktop_lock_state) {
				lockdp.setTitle(R.string.unlockdesktop_title);
			} else {
				lockdp.setTitle(R.string.lockdesktop_title);
			}
		}
	};

	View.OnTouchListener deskPageOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Only the pixel position is kept here. The cell is worked out on long-press.
				specifiedParams = new DeskPage.LayoutParams(0,0,0,0);
				specifiedParams.x = (int)ev.getX();
				specifiedParams.y = (int)ev.getY();
				hasSpecifiedParams = true;
			}
			// Returning false lets click and long-press handling still receive the event.
			return false;
		}
	};

	View.OnLongClickListener folderPageOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (folderFlipper.allowLongPress()) {
				folderFlipper.setAllowLongPress(false);
			}
			main.vibrateIfNeeded(40L);
			v.showContextMenu();
			return true;
		}
	};

	View.OnLongClickListener deskPageOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Converts the stored touch pixels into a cell on the page now shown.
			DeskPage dp = (DeskPage)dFlipper.getChildAt(dFlipper.getCurrentPage());
			dp.pointToCellExact(specifiedParams);
			if (dFlipper.allowLongPress()) {
				dFlipper.setAllowLongPress(false);
			}
			main.vibrateIfNeeded(40L);
			v.showContextMenu();
			return true;
		}
	};

	View.OnLongClickListener hostViewOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (dFlipper.allowLongPress()) {
				// A new long-press on a widget discards any pending cut or copy.
				oprState = 0;
				if (!(v instanceof LauncherAppWidgetHostView)) {
					return false;
				}
				// The widget's tag is an Object[] with its AppInfo at index 0.
				Object[] objs = (Object[])v.getTag();
				AppInfo ai = (AppInfo)objs[0];
				if (ai != null) {
					setTargetAndShow(v, ai);
					// A locked desktop still selects the target but starts no drag.
					if (!main.desktop_lock_state) {
						mainLayer.startDrag(v, ai, false);
					}
				}
			}
			return true;
		}
	};

	private boolean[] sendToItemsSelected = null;
	private SendToItemsAdapter sendToItemsAdapter = null;

	private boolean[] hideIconItemsSelected = null;
	private HideItemsAdapter hideItemsAdapter = null;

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
						// -1 inserts the page to the left of editingPageIndex and 1 inserts it to
						// the right.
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
}
