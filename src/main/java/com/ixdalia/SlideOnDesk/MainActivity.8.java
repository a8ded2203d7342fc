package com.ixdalia.SlideOnDesk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity
implements Main.LoadPreferencesListener {
	private Main main;
	public DeskFlipper dFlipper;
	public HashMap<Long, ArrayList<AppInfo>> folderDataMap;
	public ArrayList<FolderInfo> folderInfoList;
	private HashMap<Long, View> folderMap;
	private TextView addPage;
	private TextView moveLeft;
	private TextView moveRight;
	private TextView delPage;
	private TextView setHome;
	private LinearLayout previewLayout;
	private TextView folderTitleText;
	private TextView editFolderTitle;
	private TextView closeFolderTitle;
	AppInfo targetAppInfo = null;
	View targetView = null;
	boolean hasTarget = false;
	private LauncherAppWidgetHost mAppWidgetHost = null;
	private LayoutInflater inflater;
	private int previewImageWidth = 1;
	private int previewImageHeight = 1;
	private ArrayList<FrameLayout> previewImageLayouts = null;
	private int editingPageIndex = -1;
	private Context mContext;
	private ArrayList<View> shortcutItemsList;
	private ArrayList<View> appWidgetsList;
	private DatabaseHelper dbHelper;
	private boolean needRefreshDesktop = false;
	private int folderJustOpenedIndex = -1;

	private void deletePage(int deletePageIndex){
		int pageCount = main.pages_count;
		if (pageCount > 1){
			//先完成底层数据更改，再在当前显示的做后续处理
			//=============================================================
			//首先清空待删除的屏幕的所有desktop.container，包括小部件和文件夹
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Widget ids and folder contents are released before the screen's rows are deleted
			// below. Folder contents are kept with screen=-1, so the screen-based delete would not
			// reach them.
			Cursor c = db.query("desktop", new String[]{
					"container", "type", "appWidgetId"
			}, "(screen="+deletePageIndex+")", null, null, null, null);
			try {
				int containerIndex = c.getColumnIndexOrThrow("container");
				int typeIndex = c.getColumnIndexOrThrow("type");
				int appWidgetIDIndex = c.getColumnIndexOrThrow("appWidgetId");
				long container;
				int type;
				// String literals are interned, so any other block synchronizing on the literal
				// "INITDESKTOP" shares this same lock.
				synchronized ("INITDESKTOP") {//与初始化桌面数据互斥
					try {
						while (c.moveToNext()) {
							type = c.getInt(typeIndex);
							// The widget bit is tested before the folder bit, so a row carrying
							// both bits is treated only as a widget.
							if ((type & 0x40) == 0x40){//是小部件
								int appWidgetID = c.getInt(appWidgetIDIndex);
								if (appWidgetID >= 0){
									mAppWidgetHost.deleteAppWidgetId(appWidgetID);
								}
							} else if ((type & 0x80) == 0x80){
								//就是文件夹
								container = c.getInt(containerIndex);
								// This removes every row carrying this container value, including
								// the folder's contents, which the screen-based delete below would
								// miss.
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
			// The read handle is closed before a writable one is opened for the delete and the
			// renumbering.
			db.close();
			//=============================================================
			//然后清空待删除的屏幕，自动往前移动余下的屏幕
			db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			db.delete("desktop", "(screen="+deletePageIndex+")", null);
			// Rows are shifted in ascending order so each target screen is already empty. For
			// example, with 5 pages and page 1 deleted, rows move 2→1, then 3→2, then 4→3.
			for (int i = deletePageIndex + 1; i < pageCount; i++){
				values.clear();
				writeScreen(values, i - 1);
				db.update("desktop", values, "(screen="+i+")", null);
			}
			db.close();
			//=============================================================
			//主页位于被删除页面之后时，前移一位
			if (main.default_page >= deletePageIndex + 1){
				main.default_page--;
			}
			pageCount--;
			main.pages_count = pageCount;
			// The page count and home page are saved only after both have been adjusted.
			main.putDesktopSettings();
			//删除对应预览窗口
			deletePreview(deletePageIndex);
			//最后准备刷新桌面
			needRefreshDesktop = true;
		} else {
			// At least one page is always kept, and the count is forced back to 1.
			main.pages_count = 1;
			Toast.makeText(mContext, R.string.cannot_delallpages, Toast.LENGTH_LONG).show();
		}
	}

	private void pageSetToDefault(int pageIndex) {
		main.default_page = pageIndex;
		main.putDesktopSettings();
		setHomePreview(pageIndex);
		if (main.show_hints){
			Toast.makeText(mContext, R.string.sethomepage_success, Toast.LENGTH_LONG).show();
		}
	}

	View.OnClickListener previewImageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The preview frame is closed before the flipper changes page.
			if (isPreviewFrameShown()){
				performTogglePreviewFrame();
			}
			// The tag is the preview's position, rewritten by refreshPreviewsTag after every
			// insert, move or remove.
			int index = (Integer) v.getTag();
			dFlipper.setCurrentPage(index);
		}
	};

	private void addPreview(int pageIndex, int offset) {
		FrameLayout previewImageLayout = (FrameLayout) inflater.inflate(R.layout.previewimagelayout, null);
		ImageView image = (ImageView) previewImageLayout.findViewById(R.id.previewimage);
		image.setOnClickListener(previewImageClickListener);
		image.setOnLongClickListener(previewImageLongClickListener);
		image.setHapticFeedbackEnabled(false);
		// A blank bitmap of the current preview size fills the slot until a real snapshot is set.
		Bitmap emptyImage = Bitmap.createBitmap(previewImageWidth, previewImageHeight, Bitmap.Config.ARGB_8888);
		image.setImageBitmap(emptyImage);
		// This list is always appended to, whatever destIndex is, so its order does not follow the
		// child order of previewLayout.
		previewImageLayouts.add(previewImageLayout);

		// Negative offsets are folded to 0, so the new preview goes before the current one. With
		// pageIndex 2 and offset -1, the new preview lands at 2 and the edited page moves to 3.
		// With offset 1, it lands at 3 and editing stays at 2.
		if (offset < 0){
			offset ++;
		}
		int destIndex = pageIndex + offset;
		previewLayout.addView(previewImageLayout, destIndex, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		refreshPreviewsTag();
		// The editing index follows the page that was being edited, not the newly inserted one.
		if (offset <= 0){
			editingPageIndex = pageIndex + 1;
		}else {
			editingPageIndex = pageIndex;
		}
		updateEditingState(editingPageIndex);
		setPreviewScrollOffset(editingPageIndex);
		previewLayout.postInvalidate();
	}

	private void movePreview(int pageIndex, int offset) {
		FrameLayout previewImageLayout = (FrameLayout) previewLayout.getChildAt(pageIndex);
		// The view is detached before it is re-added, since it cannot have two parents. destIndex
		// therefore counts positions after the removal.
		previewLayout.removeViewAt(pageIndex);

		int destIndex = pageIndex + offset;
		previewLayout.addView(previewImageLayout, destIndex, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		refreshPreviewsTag();
		editingPageIndex = destIndex;
		updateEditingState(editingPageIndex);
		setPreviewScrollOffset(editingPageIndex);
		previewLayout.postInvalidate();
	}

	private void deletePreview(int pageIndex) {
		previewLayout.removeViewAt(pageIndex);
		refreshPreviewsTag();
		// This is clamped to the new child range. Deleting the last of 4 previews (index 3) leaves
		// editing at 2.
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
	 * This must run after any change to previewLayout's children, or clicks would open the wrong
	 * page.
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
	 * widget id are kept. The exceptions are folder entries (0x100), which are always deleted, and
	 * widgets, which are dropped from appWidgetsList either way.
	 */
	public void delItem(boolean isCut){
		if (hasTarget){
			int type = targetAppInfo.getType();
			// The bit tests run in order, so the first matching branch wins. A type with both bits
			// 2 and 0x10 skips the uninstall dialog and is handled as a sticked item.
			if ((type & 0x100) == 0x100){
				if (targetView != null){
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
					// For folder entries, isCut only suppresses the toast. The row is deleted
					// either way.
					if (!isCut && main.show_hints){
						Toast.makeText(mContext, getString(R.string.removeshortcut_space)+app.title+getString(R.string.success_space), Toast.LENGTH_SHORT).show();
					}
				}
			} else if (((type & 1) == 1)
				|| (((type & 2) == 2)
				&& ((type & 0x10) != 0x10))
				|| ((type & 4) == 4)){
				//针对不可直接移除的列表项目，只能提示进行卸载操作
				Dialog dialog = new AlertDialog.Builder(mContext)
						.setTitle(R.string.cannot_remove_title)
						.setMessage(R.string.cannot_remove_requestuninstall)
						.setPositiveButton(R.string.ok4_title, new DialogInterface.OnClickListener() {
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
			} else if ((type & 8) == 8){
				main.fav_items = delComponentNameItem(main.fav_items, targetAppInfo);
				// The removal is written back under the currently selected favourite tag only.
				FavInfo info = main.favInfoList.get(main.curFavTagIndex);
				main.favDataMap.put(info.id, main.fav_items);
				main.putFavTagContent(info.id);
				main.performSetupFavItems();
				postUpdateAppList();
				if (main.show_hints){
					Toast.makeText(mContext, R.string.removefromfav, Toast.LENGTH_LONG).show();
				}
			} else if ((type & 0x10) == 0x10){
				main.sticked_items = delComponentNameItem(main.sticked_items, targetAppInfo);
				main.performSetupStickedItems();
				main.putStickItemsSettings();
				//刷新任务列表
				main.loadTasks();
				if (main.show_hints){
					Toast.makeText(mContext, R.string.removefromsticked, Toast.LENGTH_LONG).show();
				}
			}else if ((type & 0x40) == 0x40) {
				if (targetView != null){
					Object[] tag = (Object[]) targetView.getTag();
					AppInfo app = (AppInfo) tag[0];
					int ID = (Integer) tag[1];
					LauncherAppWidgetHostView hostView = (LauncherAppWidgetHostView) targetView;
					ViewParent parent = hostView.getParent();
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
						// The cell span comes from layout params captured before removeView, and
						// it frees those cells on the page's flipper index.
						dFlipper.setOccupied(dFlipper.indexOfChild(page), x, y, spanX, spanY, false);
						mAppWidgetHost.startListening();
						page.postInvalidate();
						if (!isCut){
							//从数据库删除对应行
							SQLiteDatabase db = dbHelper.getWritableDatabase();
							// The row is matched by both id and the page index the view was
							// attached to.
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
			} else if ((type & 0x20) == 0x20) {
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
								// A cut shortcut stays in shortcutItemsList, unlike a deleted one.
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
			} else if ((type & 0x80) == 0x80){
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
								// folderMap is keyed by targetAppInfo.container, while the rows
								// and lists below use the tag's app.container.
								folderMap.remove(targetAppInfo.container);
								//从desktop数据库删除自身和其内容
								SQLiteDatabase db = dbHelper.getWritableDatabase();
								db.delete("desktop", "(_id="+app.id+" and screen="+page.getPageIndex()+")", null);
								// Folder contents are stored with screen=-1 under the folder's
								// container value.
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
			// This is cleared on every path, including failures, so repeated calls do nothing
			// until a new target is set.
			hasTarget = false;
		}
	}
}
