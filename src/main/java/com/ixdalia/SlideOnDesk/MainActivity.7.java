package com.ixdalia.SlideOnDesk;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;

public class MainActivity extends Activity implements Main.LoadPreferencesListener {
	
	private LayoutInflater inflater = null;
	private Context mContext = null;
	private DragLayer mainLayer = null;
	
	private TextView topTitleText = null;	// 在顶部显示的标题
	private int curTabIndex = 0;	// 当前tab index
	boolean hasSpecifiedParams = false;

	private TextView addPage = null;
	public DeskFlipper dFlipper = null;
	private int editingPageIndex = -1;	// 当前编辑页index
	private boolean needRefreshDesktop = false;

	private DatabaseHelper dbHelper = null;
	private Main main = null;
	
	private View sendToWindowView = null;
	private PopupWindow sendToWindow = null;
	private RadioButton[] sendToRadioBtns = null;
	private GridView sendToItemsGrid = null;
	private int sendToDest = 0;

	private View hideIconWindowView = null;
	private PopupWindow hideIconWindow = null;
	private GridView hideIconItemsGrid = null;
	
	private Drawable windowBG = null;	// Popupwindow的背景
	private boolean[] sendToItemsSelected = null;	// 选定要发送的项
	private SendToItemsAdapter sendToItemsAdapter = null;
	private boolean[] hideIconItemsSelected = null;	// 要隐藏的项
	private HideItemsAdapter hideItemsAdapter = null;
	
	private ArrayList<AppInfo> appsFiltered = null;	// 过滤的应用item供Popupwindow中使用


	
	/**
	 * The view, its buttons and the window are built once and reused. Only the selection and the
	 * adapter data are refreshed on each show.
	 */
	private void createAndShowHideIconPopupWindow() {
		if (!main.appListLoaded) {
			Toast.makeText(mContext, R.string.failedofappsnotloadedandretry, Toast.LENGTH_SHORT).show();
			return;
		}

		if (hideIconWindowView == null) {
			hideIconWindowView = inflater.inflate(R.layout.hideappiconlayout, null);
			
			hideIconItemsGrid = (GridView) hideIconWindowView.findViewById(R.id.hideappiconsgrid);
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
						Toast.makeText(mContext, R.string.oprcanceled, 0).show();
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
		
		// The selection is rebuilt from the saved hide map on every show, so toggles from a
		// cancelled session are discarded.
		ArrayList<AppInfo> apps = main.mApps;
		int appCount = apps.size();
		hideIconItemsSelected = new boolean[appCount];
		for (int i = 0; i < appCount; i++) {
			AppInfo app = apps.get(i);
			String s = app.intent.getComponent().flattenToString();
			if (s != null  && main.hideIconsMap.containsKey(s) && main.hideIconsMap.get(s).booleanValue()) {
				hideIconItemsSelected[i] = true;
			}
		}
		// The first show attaches the adapter and listener. Later shows swap in the current list
		// on the existing adapter.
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

		// update() lets an already open window pick up the refreshed contents; it is only shown
		// when not already showing.
		hideIconWindow.update();
		if (!hideIconWindow.isShowing()) {
			hideIconWindow.showAtLocation(mainLayer, Gravity.CENTER, 0, 0);
		}
	}

	class HideItemListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// This guards against a stale position after the array has been reallocated to a
			// different length.
			if (hideIconItemsSelected == null || position >= hideIconItemsSelected.length)
				return;
			
			hideIconItemsSelected[position] = !hideIconItemsSelected[position];
			
			// Updates the tapped cell in place instead of redrawing the whole grid.
			ItemHolder holder = (ItemHolder) view.getTag();
			if (holder != null) {
				if (hideIconItemsSelected[position]) {
					holder.t.setSelected(true);
				} else {
					holder.t.setSelected(false);
				}
			}
		}
		
	}

	private void startHideIcon() {
		// The selection array runs parallel to main.mApps. If the app list has changed size since
		// the popup opened, the indices are stale.
		if (!main.appListLoaded || main.mApps.size() != hideIconItemsSelected.length) {
			Toast.makeText(mContext, R.string.failedofappsnotloadedandretry, Toast.LENGTH_SHORT).show();
			return;
		}

		// Both hide collections are rebuilt from scratch, so apps left unselected become visible
		// again.
		main.hideIconsCompList.clear();
		main.hideIconsMap.clear();
		
		for (int i = 0; i < main.mApps.size(); i++) {
			if (hideIconItemsSelected[i]) {
				AppInfo app = main.mApps.get(i);
				String s = app.intent.getComponent().flattenToString();
				
				main.hideIconsCompList.add(app.intent.getComponent());
				main.hideIconsMap.put(s, true);
			}
		}
		
		main.putHideIconSettings();
		
		postUpdateAppList();
	}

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
			// Any unrecognised id falls back to destination 0.
			View.OnClickListener l = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (v.getId() == radioDesk.getId())
						sendToDest = 0;
					else if (v.getId() == radioFav.getId())
						sendToDest = 1;
					else if (v.getId() == radioTaskbar.getId())
						sendToDest = 2;
					else sendToDest = 0;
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
						Toast.makeText(mContext, R.string.oprcanceled, 0).show();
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
		
		// When no filtered list has been set, all loaded apps are offered.
		if (appsFiltered == null) appsFiltered = main.mApps;	// 默认使用全部应用

		// The selection starts empty on every show, while sendToDest persists between shows.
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
		
		// Restores the radio button for the remembered destination; any value other than 1 or 2
		// checks the desktop button.
		if (sendToRadioBtns != null) {
			switch (sendToDest) {
			case 1:
				if (sendToRadioBtns[1] != null)
					sendToRadioBtns[1].setChecked(true);
				break;
			case 2:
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
	
	class SendToItemListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (sendToItemsSelected == null || position >= sendToItemsSelected.length)
				return;
			
			sendToItemsSelected[position] = !sendToItemsSelected[position];
			
			ItemHolder holder = (ItemHolder) view.getTag();
			if (holder != null) {
				if (sendToItemsSelected[position]) {
					holder.t.setSelected(true);
				} else {
					holder.t.setSelected(false);
				}
			}
		}
		
	}

	private void startSendTo() {
		// The selection array was sized when the popup opened. If the list has changed size since
		// then, the indices no longer match the apps, so nothing is sent.
		if (!main.appListLoaded || appsFiltered.size() != sendToItemsSelected.length) {
			Toast.makeText(mContext, R.string.failedofappsnotloadedandretry, Toast.LENGTH_SHORT).show();
			return;
		}
		
		hasSpecifiedParams = false;
		int length = sendToItemsSelected.length;
		// sendToDest is 0 for the desktop, 1 for favourites and 2 for the taskbar, matching the
		// radio buttons.
		switch (sendToDest) {
		case 1:{	// 发送到收藏
			for (int i = 0; i < length; i++) {
				if (sendToItemsSelected[i]) {
					AppInfo app = appsFiltered.get(i);
					Intent intent = app.intent;
					if (intent == null)
						return;

					String cname = intent.getComponent().flattenToString();
					System.out.println(cname);
					// A component is only appended when it is not already present, so sending the
					// same app twice leaves one entry.
					if (main.fav_items.indexOf(cname) < 0) {
						main.fav_items = addComponentNameItem(main.fav_items, cname);
					}
				}
			}
			
			// The merged list is stored under the current favourite tag's id and saved before the
			// view is rebuilt.
			FavInfo info = main.favInfoList.get(main.curFavTagIndex);
			main.favDataMap.put(info.id, main.fav_items);
			main.putFavTagContent(info.id);
			main.performSetupFavItems();
			
			postUpdateAppList();
			Toast.makeText(mContext, R.string.sendtofavinbulk_success, 0).show();
			break;
		}
		case 2: {	// 发送到任务栏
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
			main.loadTasks();
			Toast.makeText(mContext, R.string.sendtotaskbarinbulk_success, 0).show();
			break;
		}
		case 0:{	// 发到桌面
			for (int i = 0; i < length; i++) {
				if (sendToItemsSelected[i]) {
					AppInfo oriApp = appsFiltered.get(i);
					// Works on a copy, so changing the type does not alter the entry in the shared
					// app list.
					AppInfo app = new AppInfo(oriApp);
					app.setType(32);
					System.out.println(app.intent.toString());
					// Tries the current page first, then every page from 0 upward.
					if (!createAndAddShortcutItem(app)) {
						// 当前页放不下时，依次尝试其他页
						int count = dFlipper.getChildCount();
						boolean flag = false;
						for (int j = 0; j < count; j++) {
							if (createAndAddShortcutItem(app, j)) {
								flag = true;
								break;
							}
						}
						
						if (!flag) {
							Toast.makeText(this, R.string.allpageshavenospaces, 1).show();
							// This breaks out of the loop over the selected apps, so once no page
							// has room the remaining apps are not placed.
							break;
						}
					}
				}
			}
			
			Toast.makeText(mContext, R.string.sendtodeskinbulk_success, 0).show();
			break;
		}
		default:
			break;
		}
	}

	private void switchFavTag(int index) {
		// Clamps the index into the tag list. With 3 tags, 5 becomes 2 and -1 becomes 0.
		main.curFavTagIndex = Math.max(0, Math.min(index, main.favInfoList.size() - 1));
		FavInfo info = main.favInfoList.get(main.curFavTagIndex);
		
		main.fav_items = main.favDataMap.get(info.id);
		main.fav_tag_name = info.name;
		// The top title only shows the tag name while tab 2 is current.
		if (curTabIndex == 2) {
			topTitleText.setText(main.fav_tag_name);
		}
		
		main.performSetupFavItems();
		
		postUpdateAppList();
		
		main.putCurFavTabIndexSetting();
	}
	
	/**
	 * Inserts an empty page next to pageIndex. A positive offset puts it after that page and a
	 * negative one puts it before. Offset is clamped so startIndex never goes below 0.
	 */
	private void addPage(int pageIndex, int offset) {
		if (offset < 0) {
			offset = Math.max((0 - pageIndex - 1), offset);
		} else if (offset > 0) {
			offset = Math.min(offset, (main.pages_count));
		}
		if (offset == 0 || pageIndex < 0 || pageIndex >= main.pages_count) {
			if (main.show_hints) {
				Toast.makeText(mContext, R.string.pagenotchanged, 1).show();
			}
			return;
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// startIndex is the screen the new page takes. With pageIndex 1, offset 1 gives 2, and
		// offset -1 gives 0 + 1 = 1, so the new page goes in front of page 1.
		int startIndex = (pageIndex + offset);
		if (offset < 0) startIndex++;
		
		// Shifts from the highest screen down, so each update targets a screen that has already
		// been vacated and no row moves twice. With 4 pages and startIndex 2, screen 3 becomes 4,
		// then 2 becomes 3.
		for (int i = main.pages_count - 1; i >= startIndex; i--) {
			values.clear();
			writeScreen(values, i + 1);
			db.update("desktop", values, "(screen=" + i + ")", null);
		}
		db.close();
		
		main.pages_count++;
		// The default page keeps pointing at the same content after the shift.
		if (main.default_page >= startIndex)
			main.default_page++;
		main.putDesktopSettings();
		
		if (main.show_hints) {
			Toast.makeText(mContext, R.string.addpage_success, 1).show();
		}
		
		addPreview(pageIndex, offset);

		needRefreshDesktop = true;
	}
	
	/**
	 * Moves one page by offset places. Offset is clamped so the page lands in 0..pages_count-1;
	 * for example, with 5 pages, pageIndex 3 and offset 4 become offset 1.
	 */
	private void movePage(int pageIndex, int offset) {
		if (offset < 0) {
			offset = Math.max((0 - pageIndex), offset);
		} else if (offset > 0) {
			offset = Math.min(offset, (main.pages_count - 1 - pageIndex));
		}		
		if (offset == 0 || pageIndex < 0 || pageIndex >= main.pages_count) {
			if (main.show_hints) {
				Toast.makeText(mContext, R.string.pagenotchanged, 1).show();
			}
			return;
		}

		boolean setDefaultFlag = (editingPageIndex == main.default_page);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		writeScreen(values, -100);

		// Parks the moving page's rows on screen -100 so the neighbours shifted below cannot merge
		// with them.
		db.update("desktop", values, "(screen=" + pageIndex + ")", null);	// 先暂存一下
		
		int endIndex = pageIndex + offset;
		// The pages between the source and the destination each move one step towards pageIndex.
		// With pageIndex 1 and offset 2, screens 2 and 3 become 1 and 2, and the parked rows then
		// become 3.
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

		// The parked rows take the destination screen only after every neighbour has been shifted.
		writeScreen(values, pageIndex + offset);
		db.update("desktop", values, "(screen=-100)", null);					
		db.close();
		
		int destIndex = pageIndex + offset;
		// If the default page lay inside the shifted range, it moves one step the opposite way,
		// just as its rows did.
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
}
