package com.ixdalia.SlideOnDesk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MainActivity extends Activity implements Main.LoadPreferencesListener 
{
	private DragLayer mainLayer = null;
	private int sidebarHeight;
	boolean port;
	int scrheight;
	private LinearLayout previewLayout = null;
	private Main main = null;
	private Context mContext = null;
	public DeskFlipper dFlipper = null;
	private DeskFlipper appGrid = null;
	private DeskFlipper folderFlipper = null;
	private ArrayList<AppInfo> searchResult = null;
	private ArrayList<AppInfo> searchResultMain = null;
	private ArrayList<AppInfo> searchResultSecond = null;
	private EditText searchEdit = null;
	private int previewImageWidth = 1;
	private int previewImageHeight = 1;
	private LayoutInflater inflater = null;
	private ArrayList<FrameLayout> previewImageLayouts = null;
	private TextView oprTextViewFirst = null;
	private long curContainer = 0L;
	private boolean[] hideIconItemsSelected = null;
	private TextView topBarMenu = null;
	
	View.OnClickListener previewImageClickListener = new View.OnClickListener()
	{
        @Override
        public void onClick(View v)
        {
        	// The preview frame is closed before the page is switched.
        	if (isPreviewFrameShown()) performTogglePreviewFrame();
        	int index = (Integer) v.getTag();
        	dFlipper.setCurrentPage(index);
        	return;
        }		
	};
    
    private class ItemHolder
    {
    	IconTextView t;
    }
    
    class HideItemListener implements AdapterView.OnItemClickListener
    {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// Positions beyond the selection array are ignored.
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
     * The home hint shows on the default page, and the editing frame shows only on the page equal
     * to index.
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
        	// The tag is clamped to a valid page index, so an untagged image (-1) is treated as
        	// page 0.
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

	private void makePreview()
	{
		int oriHeight = dFlipper.getHeight();
		int oriWidth = dFlipper.getWidth();
		int width, height;
		if (port)
		{
			// In portrait the sidebar takes part of the screen height, so each preview is a third
			// of what remains; in landscape it is a third of the full height.
			height	=  (scrheight - sidebarHeight)/ 3;
		}
		else
		{
			height = scrheight / 3;
		}
		// The scale comes from height alone and the width follows it, which keeps the page's
		// aspect ratio. For example, scrheight 1280 and sidebarHeight 200 give a height of 360;
		// with a 720 px page that is a scale of 0.5, so a 480 px wide page becomes 240.
		float scale = (float) (height * 1.0 / oriHeight);
		width = (int) (oriWidth * scale);
		previewImageWidth = width;
		previewImageHeight = height;
		if (previewImageLayouts == null)
		{
			previewImageLayouts = new ArrayList<FrameLayout>();
		}
		
		// Cached frames are added again below. A view that still has a parent cannot be added to
		// another one, so the container is emptied first.
		previewLayout.removeAllViews();
		
		int count = dFlipper.getChildCount();
		for (int i = 0; i < count; i++)
		{
    		FrameLayout pLayout = null;
    		ImageView previewImage = null;
    		// Frames inflated on an earlier call are reused, so listeners and the theme background
    		// are attached once per frame. New frames are inflated only for pages beyond the
    		// cache.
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
    		// The page index is stored as the tag; the click listener and updateEditingState read
    		// it back.
    		previewImage.setTag(i);
    		LinearLayout frameLayout = (LinearLayout) pLayout.findViewById(R.id.editinghintframe);
    		LinearLayout homeLayout = (LinearLayout) pLayout.findViewById(R.id.homehintframe);
    		frameLayout.setVisibility(View.GONE);
    		homeLayout.setVisibility(View.GONE);
    		DeskPage page = (DeskPage)dFlipper.getChildAt(i);
			Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    	Canvas canvas = new Canvas(newBitmap);
	    	// The canvas is scaled so that the whole page is drawn into the smaller thumbnail
	    	// bitmap.
	    	canvas.scale(scale, scale);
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
		// The cache is trimmed to pages_count, so frames for pages that no longer exist are
		// dropped.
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
	
	private void searchApps(String key)
	{
    	// The result lists are reused across searches and cleared each time.
    	if (searchResultMain == null) searchResultMain = new ArrayList<AppInfo> ();
    	searchResultMain.clear();
    	if (searchResultSecond == null) searchResultSecond = new ArrayList<AppInfo> ();
    	searchResultSecond.clear();
    	if (searchResult == null) searchResult = new ArrayList<AppInfo> ();
    	searchResult.clear();
        // mAppNamesList is read by the same index i as mApps, so it is rebuilt whenever the two
        // sizes differ.
        if (main.mApps.size() != main.mAppNamesList.size())
        {
        	main.initAppNamesList();
        }
        String pinyinKey = HanziUtil.String2Alpha(key);
        for (int i = 0; i < main.mApps.size(); i++)
        {
        	AppInfo app = main.mApps.get(i);
        	String title = app.title.toString();
        	// A title match goes to the main list. The name-list match is tried only when the
        	// title did not match, so no app is added twice. Title matches come first in
        	// searchResult.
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
    	// The type is always written; the title, package and intent are written only when they are
    	// non-null.
    	values.put("type", info.getType());
    	// folders (type flag 0x80) keep no icon of their own
    	if ((info.getType() & 0x80) != 128 && info.icon != null)
    	{
    		// The icon must be a BitmapDrawable; any other Drawable type throws ClassCastException
    		// here.
    		BitmapDrawable db = (BitmapDrawable) info.icon;
    		writeBitmap(values, db.getBitmap());
    	}
    }
    
    public static void writeTitle(ContentValues values, CharSequence title)
    {
    	// A null title leaves values unchanged.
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
    
    public static byte[] flattenBitmap(Bitmap bitmap)
    {
        // The initial buffer size assumes 4 bytes per ARGB pixel, so a 72×72 icon gives 20736
        // bytes; the buffer grows if needed.
        int size = bitmap.getWidth() * bitmap.getHeight() * 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        try 
        {
            // PNG is lossless, so the quality value of 100 has no effect.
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

    public static String addComponentNameItem(String record, AppInfo app)
    {
    	String cname = app.intent.getComponent().flattenToString();
		StringBuilder sb = new StringBuilder();
		sb.append(record);
		// No separator is written before the first entry: "" plus "a/.B" gives "a/.B", then adding
		// "c/.D" gives "a/.B|c/.D".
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
		sb.append(record);
		String cname = app.intent.getComponent().flattenToString();
		// Only the first occurrence of the name is removed.
		int index = sb.indexOf(cname);
		if (index > -1)
		{
			sb.delete(index, index + cname.length());
			// After the name is deleted, the character now at index is the "|" that followed it,
			// so "a|b|c" minus "b" gives "a|c".
			if (index < sb.length()) sb.deleteCharAt(index);
		}
		return sb.toString();
    }
    
    public static String delComponentNameItem(String record, ComponentName comp)
    {
		StringBuilder sb = new StringBuilder();
		sb.append(record);
		String cname = comp.flattenToString();
		int index = sb.indexOf(cname);
		if (index > -1)
		{
			sb.delete(index, index + cname.length());
			if (index < sb.length()) sb.deleteCharAt(index);
		}
		return sb.toString();
    }
    
    public static String delComponentNameItem(String record, String cname)
    {
		StringBuilder sb = new StringBuilder();
		sb.append(record);
		int index = sb.indexOf(cname);
		if (index > -1)
		{
			sb.delete(index, index + cname.length());
			if (index < sb.length()) sb.deleteCharAt(index);
		}
		return sb.toString();
    }
    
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
			// Every entry is followed by "|", so the last one is removed here; an empty list
			// yields "".
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
    }
    
    /**
     * A missing activity or a permission failure is reported with a toast instead of being thrown.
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
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) 
    {
    	// true means the event is consumed and not passed on.
    	boolean bResult = true;
        int action = e.getAction();
        if (action == KeyEvent.ACTION_DOWN) 
        {
            switch (e.getKeyCode()) 
            {
            // Home and Back key-downs are swallowed, so Back is acted on only at key-up.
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
        		// A canceled Back press does nothing.
        		if (e.isCanceled()) return bResult;
        		// Any drag in progress is ended before a panel is closed.
        		mainLayer.dragEnd();
		    	// Quick tools close on their own; after that, only the first open layer in this
		    	// order is closed.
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
        	// The search key toggles the search frame on key-up unless the press was canceled.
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
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean bResult = true;
    	switch (keyCode)
    	{
    	case KeyEvent.KEYCODE_DPAD_LEFT:
    	case KeyEvent.KEYCODE_DPAD_UP:
    		// The app grid scrolls only after the app list has loaded; moving right also requires
    		// the grid to be enabled.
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
    	// The Menu key opens the opr bar's first entry, or the tab layout's menu, or otherwise
    	// toggles the menu layout.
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
    
    private class AppItemClickListener implements View.OnClickListener, View.OnLongClickListener
    {
        @Override
        public boolean onLongClick(View v)
        {
        	AppInfo app = (AppInfo)v.getTag();
        	if (app != null)
        	{
            	setTargetAndShow(v, app);
            	// A non-folder item with container > 0 starts its drag with false; folders and
            	// every other item use true.
            	if ((app.getType() & 0x80) != 128 && app.container > 0)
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
            	if ((app.getType() & 0x80) != 128)
            	{
                	main.startActivitySafely(mContext, app.intent);
        			overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
            	}
            	else
            	{
            		// The container is set before the folder frame is toggled. If the frame is
            		// already shown, only curContainer changes.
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
	 * The activity is held through a weak reference so that pending messages do not keep it alive.
	 * Each message code calls one toggle or refresh method.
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
			switch (msg.what)
			{
			case MESSAGE_TOGGLE_TABLAYOUT:
				activity.toggleTabLayout();
				break;
			case MESSAGE_TOGGLE_LAYOUTINSIDETABPAGE_APPLIST:
				activity.toggleLayoutInsideTabPage(0);
				break;
			case MESSAGE_TOGGLE_LAYOUTINSIDETABPAGE_THEME:
				activity.toggleLayoutInsideTabPage(1);
				// After switching to the theme tab, the skin list is filled once the app list has
				// loaded.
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
				if (activity.main.appListLoaded)
				{
					activity.populateSkinList();
				}
				else
				{
					// The runnable re-posts itself every delayTime (300 ms) until appListLoaded
					// becomes true.
					DeskComponentHandler.this.postDelayed(prepareSkinListRunnable, delayTime);
				}
			}		
		};
	}
	
	/**
	 * params[0] is the TextView and params[1] is the AppInfo.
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
				// The flag is set before zooming, so each app is resized at most once, even if
				// zooming then throws.
				if (!app.filtered)
				{
					app.filtered =  true;
					Drawable icon = PicUtil.zoomDrawable(app.icon, main.iconsize, main.iconsize);
					boolean bChanged = false;
					// A reference comparison tells whether zoomDrawable returned a different
					// object.
					if (app.icon != icon) bChanged = true;
					app.icon = icon;
					// cache the resized icon only when zooming produced a new drawable
					if (app.intent != null && app.intent.getComponent() != null && bChanged)
					{
						String cname = app.intent.getComponent().flattenToString();
						// A weak reference lets the cache entry clear once nothing else holds the
						// icon.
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
			// The view may have been rebound to another app while the task ran, so the icon is
			// applied only if the label still matches.
			if (text.getText().equals(param.title))
			{
				text.setCompoundDrawablesWithIntrinsicBounds(null, param.icon, null, null);
			}
		}
	}

}
