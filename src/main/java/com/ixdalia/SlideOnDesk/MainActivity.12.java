package com.ixdalia.SlideOnDesk;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class MainActivity extends Activity implements Main.LoadPreferencesListener {

	private Main main;

	private LayoutInflater inflater;

	private ImageView tabSlider;
	private DeskFlipper appGrid;
	private FrameLayout tabLayout;
	private DeskFlipper folderFlipper;
	private LinearLayout pgLayout;

	private ArrayList<View> shortcutItemsList;

	private Context mContext;

	boolean port;

	public void updateAppList() {
		// The literal is interned, so this method and updateFolderList lock the same monitor and
		// never rebuild pages at the same time.
		synchronized ("UPDATELIST") {
			if (main.appListLoaded && main.appListFirstLoaded) {
				// Captured before the rebuild so a later update can return to the same page. It is
				// reused only if the grid already had pages.
				int curPage = appGrid.getCurrentPage();
				boolean pageCountAboveZero = false;
				if (appGrid.getChildCount() > 0) {
					pageCountAboveZero = true;
				}

				long time1 = SystemClock.uptimeMillis();

				// 0 shows everything. 2 keeps only apps flagged FLAG_SYSTEM, and any other value
				// keeps only apps without that flag. In both filtered modes, apps whose
				// ApplicationInfo cannot be loaded are dropped.
				if ( appsFilterState != 0 ) {
					int flag = ApplicationInfo.FLAG_SYSTEM;

					// filter recent apps list
					if ( recentCache == null ) recentCache = new ArrayList<AppInfo>();
					if ( appsCache == null ) appsCache = new ArrayList<AppInfo>();
					if ( favCache == null ) favCache = new ArrayList<AppInfo>();

					// The filtered list is the reusable cache itself, so clearing it discards the
					// previous pass.
					recentFiltered = recentCache;
					recentCache.clear();

					ApplicationInfo aInfo;
					for ( AppInfo app : main.mRecent ) {
						// ApplicationInfo is looked up once and stored on the AppInfo; later
						// passes reuse it.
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
							if ( appsFilterState == 2 ) {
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
							if ( appsFilterState == 2 ) {
								if ((curFlags & flag) == flag)
									appsFiltered.add(app);
							}
							else {
								if ((curFlags & flag) != flag)
									appsFiltered.add(app);
							}
						}
					}

					// Hidden components are removed only from the apps section, not from recent or
					// favourites. Stepping i back rechecks the element that shifted into slot i.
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
							if ( appsFilterState == 2 ) {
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
					// Without a filter, the sections alias main's lists directly, so nothing here
					// may modify them.
					recentFiltered = main.mRecent;
					// With no hidden icons, the apps list is used without a copy.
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
				// Sections share one flipper in the order recent, apps, favourites. Each append
				// returns the last page it used, so +1 is the next section's first page. For
				// example, with 16 cells per page, 20 recent apps fill pages 0-1 and apps start at
				// page 2. An empty section still takes one blank page.
				recentStartIndex = 0;
				appListStartIndex = appendFlipperContent( appGrid, recentFiltered, recentStartIndex ) + 1;
				myFavStartIndex = appendFlipperContent( appGrid, appsFiltered, appListStartIndex ) + 1;
				int endIndex = appendFlipperContent( appGrid, favFiltered, myFavStartIndex ) + 1;

				// Pages past the favourites section are left over from a longer previous list and
				// go back to the page cache.
				clearFlipperUnneededPage( appGrid, endIndex );
				adaptFlipperPageIndex( appGrid );

				System.out.println("appending flipper content time: " + (SystemClock.uptimeMillis() - time2));


				pgLayout.setVisibility(View.GONE);
				tabSlider.setVisibility(View.VISIBLE);


				// ps_recent falls back to tab 1 when there are no recent apps; ps_recent_always
				// selects tab 0 even when it is empty.
				defaultTabIndex = 1;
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

				if (!appListFirstUpdated) {
					appListFirstUpdated = true;

					this.setTabIndex( defaultTabIndex, true );
					this.refreshTabState(true);
				}
				else {
					// On later updates, the current page is kept only while the tab layout is
					// visible and the grid had pages before the rebuild.
					if ( this.isTabLayoutShown() && pageCountAboveZero )
						appGrid.setCurrentPageDirectly( curPage );
					else
						this.setTabIndex( defaultTabIndex, true );
				}
			}

			// Runs even when the app lists are not loaded yet.
			tabLayout.invalidate();

			System.gc();
		}
	}


	public void postUpdateFolderList() {
		System.out.println("post update folderlist!");
		// Runs updateFolderList later on the thread of dcHandler's looper instead of the caller's
		// thread.
		dcHandler.post(new Runnable() {

			@Override
			public void run() {
				MainActivity.this.updateFolderList();
			}

		});
	}

	public void updateFolderList() {
		synchronized ("UPDATELIST") {
			// Rebuilt from scratch, with each folder's first page keyed by its container id in
			// folderInfoList order. Every container in that list needs an entry in folderDataMap.
			folderPageStartIndex.clear();

			int startIndex = 0;
			for ( FolderInfo fi : folderInfoList ) {
				long container = fi.container;
				ArrayList<AppInfo> list = folderDataMap.get( container );
				folderPageStartIndex.put( container, startIndex );
				if (main.folder_item_sort_by_name) {
					// Sorts the list stored in folderDataMap in place.
					Collections.sort( list );
				}

				startIndex = appendFlipperContent( folderFlipper, list, startIndex ) + 1;
			}


			clearFlipperUnneededPage( folderFlipper, startIndex );

			adaptFlipperPageIndex( folderFlipper );

			System.gc();
		}

	}




	private void refreshDesktopShortcut() {
		synchronized ( "INITDESKTOP" ) {
			System.out.println("refresh desktop shortcut items list size=" + shortcutItemsList.size());

			if ( main.appListLoaded && main.appListFirstLoaded && shortcutItemsList.size() > 0 ) {
				for ( View v : shortcutItemsList ) {
					// Only views attached to a DeskPage are refreshed, because the parent's page
					// index selects the database row.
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

								// A matching activity refreshes title, icon, intent and
								// ApplicationInfo from the package manager. These are written back
								// to the row with this _id on this screen.
								if ( ri != null && app.intent.getComponent().getClassName().equals(ri.activityInfo.name) ) {
									Intent intent = this.main.queryIntent( ri );
									CharSequence title = ri.loadLabel( main.mManager );
									String c = app.intent.getComponent().flattenToString();
									Drawable icon;
									WeakReference<Drawable> owr = main.mAppIconsMap.get( c );
									// Icons are cached by flattened component behind weak
									// references; a missing or cleared entry reloads and scales
									// the icon.
									if ( owr == null || owr.get() == null ) {
										icon = ri.loadIcon( main.mManager );
										icon = PicUtil.zoomDrawable( icon, main.iconsize, main.iconsize );
										WeakReference<Drawable> wr = new WeakReference<Drawable>( icon );
										main.mAppIconsMap.put( c, wr );
									} else {
										icon = (Drawable)owr.get();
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
									db.update("desktop", values, "(_id=" + app.id + " and screen=" + page.getPageIndex() + ")",
											null);
									db.close();
								}
							}
						} else {
							// The package resolves no activities, so an empty title and the
							// default icon are shown. The database row is left unchanged.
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
	 * Same refresh as for desktop shortcuts, applied to folder contents. Rows are matched by _id
	 * and container, and no views are updated here.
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
											icon = (Drawable)owr.get();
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




	private DeskPage acquireAppPage(int index) {
		DeskPage page;

		// A reused page keeps its old cell views, so all of them are hidden here;
		// appendFlipperContent shows only the cells it fills.
		if ( appPagesCache.size() > 0 ) {
			page = appPagesCache.poll();
			page.setPageIndex(index);

			int count = page.getChildCount();
			for (int i=0;i<count;++i) page.getChildAt(i).setVisibility(View.GONE);

			return page;
		}

		// type 1: app page
		page = createNewAppPage( index, 1 );
		return page;
	}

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
		page = createNewAppPage( index, 2 );
		return page;
	}


	private int appendFlipperContent(DeskFlipper flipper, ArrayList<AppInfo> list, int startIndex) {
		if ( appPagesCache == null ) appPagesCache = new LinkedList<DeskPage>();
		if ( folderPagesCache == null ) folderPagesCache = new LinkedList<DeskPage>();

		int count = flipper.getChildCount();
		int itemMaxCount = appShortCells * appLongCells;
		// Ceiling division. For example, 4 x 4 = 16 cells and 33 items need 2 + 1 = 3 pages.
		int requiredCount = list.size() / itemMaxCount + ( (list.size() % itemMaxCount > 0) ? 1 : 0 );
		// An empty list still occupies one page with every cell hidden. If the flipper has no page
		// at startIndex yet, one is appended and its index is returned instead.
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
					flipper.addView( acquireAppPage( count ) );
				} else if ( flipper == folderFlipper ) {
					flipper.addView( acquireFolderPage( count ) );
				}
			}


			// fill app information into page
			for (int i=0;i<Math.max(list.size(), requiredCount*itemMaxCount);++i) {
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

					// Skips rebinding when the cell already shows an item with the same hashCode,
					// which avoids loading its icon again.
					if ( tagInfo == null || tagInfo.hashCode() != info.hashCode() ) {

						text.setText( info.title );
						text.setTag(info);


						Drawable d = info.icon;
						int width = d.getIntrinsicWidth();
						int height = d.getIntrinsicHeight();
						// An icon that is already iconsize in both dimensions needs no scaling.
						if ( width == main.iconsize && height == main.iconsize )
							info.filtered = true;

						if ( !info.filtered ) {
							// The placeholder stays until FormatIconTask replaces it.
							text.setCompoundDrawablesWithIntrinsicBounds( null, getResources().getDrawable(R.drawable.main), null, null );


							String flag = new String("ITEM" + itemIndex);

							synchronized ( flag ) {
								try {
									(new FormatIconTask()).execute( (Object)text, (Object)info );
								} catch (RejectedExecutionException e){
									// If the executor refuses the task, the icon is scaled right
									// here on the current thread.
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

		// Clamps to the existing pages; with no pages the result is 0.
		flipper.setCurrentPage( Math.max(0, Math.min(index, flipper.getChildCount()-1)) );
	}

	/**
	 * Removes from the end so the remaining pages keep their positions. Each removed page goes to
	 * the cache of its own flipper for reuse.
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
	 * type 1 builds an app page and type 2 a folder page. Each cell gets a shortcut view that
	 * starts hidden.
	 */
	private DeskPage createNewAppPage(int index, int type) {
		DeskPage page = new DeskPage(mContext);
		page.setPageIndex(index);
		page.initSize( cellWidth, cellHeight, longPadding, shortPadding );
		page.initCells( appShortCells, appLongCells, port );
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
		page.setLayoutParams( params );

		int rowMax, colMax;

		// In portrait the long side runs vertically, so the long cell count gives the rows.
		if (port) {
			rowMax = appLongCells;
			colMax = appShortCells;
		} else {
			rowMax = appShortCells;
			colMax = appLongCells;
		}

		// One listener instance serves every cell on the page.
		AppItemClickListener l = new AppItemClickListener();
		for (int i = 0; i < rowMax; i++) {
			for (int j = 0; j < colMax; j++) {
				DeskPage.LayoutParams dparams = new DeskPage.LayoutParams(j, i, 1, 1);
				View shortcut_view;
				if ( type == 1 )
					// create shortcut item view
					shortcut_view = inflater.inflate(R.layout.shortcutitem2, null);
				else
					shortcut_view = inflater.inflate(R.layout.shortcutitem, null);

				IconTextView text = (IconTextView)shortcut_view.findViewById( R.id.sitem );
				// The holo outline effect takes precedence over the theme skin. The skin is
				// applied only if makeSkinForIcon returns one.
				if ( main.enable_holooutline ) {
					text.setEffectType(1);


				} else if ( main.enable_theme ) {
					StateListDrawable iconSelector = makeSkinForIcon();

					if ( iconSelector != null ) {
						text.setEffectType(0);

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

		if ( type == 1 ) {
			page.setOnLongClickListener( appPageOnLongClickListener );
		} else if ( type == 2 ) {
			page.setOnCreateContextMenuListener( folderPageContextMenuListener );
			page.setOnLongClickListener( folderPageOnLongClickListener );
		}

		page.setHapticFeedbackEnabled( false );

		return page;
	}





	View.OnLongClickListener appPageOnLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Always consumes the long press and clears the grid's long-press permission.
			if ( appGrid.allowLongPress() ) {
				appGrid.setAllowLongPress(false);
			}
			return true;
		}
	};



	private void showFolder() {
		// Sorted first so folder pages are laid out in the list's sorted order.
		Collections.sort( folderInfoList );
		updateFolderList();
		makeLabels();
	}



	private DeskComponentHandler dcHandler;
	private DatabaseHelper dbHelper;
	public HashMap<Long, ArrayList<AppInfo>> folderDataMap;
	public ArrayList<FolderInfo> folderInfoList;
	private HashMap<Long, Integer> folderPageStartIndex;
	private int defaultTabIndex = 0;
	private int recentStartIndex = 0;
	private int appListStartIndex = 0;
	private int myFavStartIndex = 0;
	private boolean appListFirstUpdated = false;

	int cellWidth = 0, cellHeight = 0;
	int longPadding = 0, shortPadding = 0;
	/**
	 * 4 x 4 gives 16 cells per page.
	 */
	int appShortCells = 4, appLongCells = 4;

	private int appsFilterState = 0;
	private ArrayList<AppInfo> recentCache = null;
	private ArrayList<AppInfo> appsCache = null;
	private ArrayList<AppInfo> favCache = null;
	private ArrayList<AppInfo> recentFiltered = null;
	private ArrayList<AppInfo> appsFiltered = null;
	private ArrayList<AppInfo> favFiltered = null;

	private LinkedList<DeskPage> appPagesCache = null;
	private LinkedList<DeskPage> folderPagesCache = null;

}
