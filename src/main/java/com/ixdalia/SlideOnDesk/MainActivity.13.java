package com.ixdalia.SlideOnDesk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity
implements Main.LoadPreferencesListener {
	public ArrayList<FolderInfo> folderInfoList;

	private LinearLayout itemGrid;
	private LayoutInflater inflater;
	private LinearLayout sGrid, oprBar;
	private DragLayer mainLayer;
	private FrameLayout tabLayout;
	private RelativeLayout appListLayout, themeLayout;
	private MainBtn mainBtn;
	private Context mContext;
	private Main main;
	private DeskComponentHandler dcHandler;
	private Gallery themeGallery;
	Rect frame;
	private ImageSwitcher themeSwitcher;
	private TextView themeTitle, targetTextView, folderTitleText;
	private ImageView targetAppSrc;
	private ImageButton targetIconView;
	
	private FrameLayout folderFrame;
	private LinearLayout folderSwitchLayout;
	private DeskFlipper folderFlipper;
	public DeskFlipper dFlipper;
	private HorizontalScrollView folderLabelScroll;
	boolean port;
	public boolean folderShownState = false;
	AppInfo targetAppInfo = null;
	View targetView = null;
	private ArrayList<CharSequence> folderLabelList;
	private HashMap<Long, Integer> folderPageStartIndex;
	boolean hasTarget = false;
	private int curLabel = -1;
	private long curContainer = 0L;
	private ArrayList<FrameLayout> labelLayouts = null;
	
	View.OnClickListener folderLabelFrameOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			final Object obj = v.getTag();
			if(null == obj || !(obj instanceof Integer))
				return;
			final int index = (Integer)obj;
			setCurrentLabelIndex(index, false);
		}
		
	};
	private boolean labelIndexChanged = false;
	
	private void makeLabels()
	{
		if(null == folderLabelList) {
			folderLabelList = new ArrayList<CharSequence>();
		}
		folderLabelList.clear();
		for(FolderInfo fi : folderInfoList)
		{
			final int screen = fi.screen;
			final CharSequence title = fi.title;
			// A folder on screen 0 titled "Tools" gets the label "[1] Tools".
			folderLabelList.add("[" + (screen + 1) + "] " + title);
		}
		if(labelLayouts == null) {
			labelLayouts = new ArrayList<FrameLayout>();
		}
		// Reset so that the next forced refresh selects a label again after the strip is rebuilt.
		curLabel = -1;
		folderSwitchLayout.removeAllViews();
		for (int i = 0; i < folderLabelList.size(); i++)
		{
			CharSequence label = folderLabelList.get(i);
			FrameLayout frame;
			if(i >= labelLayouts.size())
			{
				frame = (FrameLayout) inflater.inflate(R.layout.folderlabel, null);
				frame.setOnClickListener(folderLabelFrameOnClickListener);
			}
			else
				frame = labelLayouts.get(i);
			TextView text = (TextView) frame.findViewById(R.id.folderlabeltext);
			text.setText(label);
			// The tag is the index into folderInfoList; the click listener ignores any tag that is
			// not an Integer.
			frame.setTag(i);
			frame.setSelected(false);
			folderSwitchLayout.addView(frame);
		}
	}
	
	private void setCurrentLabelIndex(int index, boolean fast) {
		FolderInfo fi = folderInfoList.get(index);
		// Every folder's container must have an entry in folderPageStartIndex; a missing key
		// unboxes null and throws NullPointerException.
		int pageIndex = folderPageStartIndex.get(fi.container);
		if(fast)
			folderFlipper.setCurrentPageDirectly(pageIndex);
		else
			folderFlipper.setCurrentPage(pageIndex);
	}
	
	public void refreshLabelState() {
		this.refreshLabelState(false);
	}
	public void refreshLabelState(boolean force) {
		if(force) {
			int pageIndex = folderFlipper.getCurrentPage();
			int i = folderPageToFolderInfoIndex(pageIndex);
			// With an empty list, min(i, -1) is -1 and max(0, -1) is 0, so curLabel becomes 0 and
			// the bounds check below returns early.
			int labelIndex = Math.max(0, Math.min(i, (folderLabelList.size()-1)));
			curLabel = labelIndex;
		}
		if(labelIndexChanged || force)
		{	
			// Returning here also skips the scroll, the invalidate and the reset of
			// labelIndexChanged.
			if(curLabel < 0 || curLabel >= folderLabelList.size())
				return;
			
			((FrameLayout)folderSwitchLayout.getChildAt(curLabel)).setSelected(true);
			FolderInfo fi = folderInfoList.get(curLabel);
			curContainer = fi.container;
			CharSequence c = fi.title;
			folderTitleText.setText(c);
		}
		setLabelScrollOffset(curLabel);
		folderFrame.invalidate();
		labelIndexChanged = false;
	}
	
	public void refreshLabelState(int pageIndex) {
		int i = folderPageToFolderInfoIndex(pageIndex);
		int labelIndex = Math.max(0, Math.min(i, (folderLabelList.size()-1)));
		if(curLabel != labelIndex) {
			// Only deselects the old label here; the set flag makes the next refreshLabelState()
			// call select the new label and update the title.
			labelIndexChanged = true;
			if(curLabel >= 0 && curLabel < folderSwitchLayout.getChildCount())
			{
				FrameLayout oriFrame = (FrameLayout)folderSwitchLayout.getChildAt(curLabel);
				oriFrame.setSelected(false);
			}
			curLabel = labelIndex;
		}
		dcHandler.sendPresetMessage(2562);
	}
	
	public int folderPageToFolderInfoIndex(int index) {
		int result = 0;
		// Searching from the end finds the last folder whose start page is at or below the given
		// page, so start pages must rise with list order. With starts 0, 3 and 5, page 4 gives
		// index 1. A page before every start, or an empty list, gives 0.
		for(int i=folderInfoList.size()-1; i>=0; --i) // search backwards
		{
			FolderInfo fi = folderInfoList.get(i);
			long container = fi.container;
			int startIndex = folderPageStartIndex.get(container);
			if(index >= startIndex) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	public int containerToFolderPage(long container)
	{
		// Returns the position in folderInfoList of the first folder with this container, or 0
		// when none matches, which cannot be told apart from the first folder.
		int index = 0;
		for(int i=0; i<folderInfoList.size(); ++i)
		{
			FolderInfo fi = folderInfoList.get(i);
			if (fi.container == container) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	// Scrolls the label strip so that the label at index sits near the middle.
	private void setLabelScrollOffset(final int index) {
		final int i = Math.max(0, Math.min(index, (this.folderSwitchLayout.getChildCount()-1)));
		// Posted so that child widths are read after layout has measured them.
		this.folderLabelScroll.post(new Runnable() { @Override public void run() {
			int sPadding = folderLabelScroll.getPaddingLeft() + folderLabelScroll.getPaddingRight();
			int smax = folderSwitchLayout.getWidth() - (folderLabelScroll.getWidth()-sPadding/2);
			int sx = 0;
			for (int j = 0; j < i; j++) {
				int width = folderSwitchLayout.getChildAt(j).getWidth();
				sx += width;
			}
			int iWidth = folderSwitchLayout.getChildAt(i).getWidth();
			// Subtracts half the spare viewport width so the label sits centred, then clamps to
			// [0, smax]. With 100-wide labels, a 300-wide unpadded strip and index 3: 300 -
			// (300-100)/2 = 200.
			sx = Math.max(0, Math.min(sx - ((folderLabelScroll.getWidth()-iWidth-sPadding)/2), smax));
			folderLabelScroll.smoothScrollTo(sx, 0);
			folderLabelScroll.invalidate();
		}});
	}


	public FrameLayout.LayoutParams oprBarParams = null;
	private void setTargetAndShow(View view, AppInfo app)
	{
		targetView = view;
		targetAppInfo = app;
		targetIconView.setImageDrawable(app.icon);
		targetTextView.setText(app.title);
		targetAppSrc.setVisibility(View.GONE);
		int type = targetAppInfo.getType();
		// The storage badge is shown only for entries with neither the 0x40 nor the 0x80 type bit
		// set and with a package name.
		if((type & 0x40) != 0x40 && (type & 0x80) != 0x80
				&& app.pkg != null) {
			// aInfo is looked up once and cached on the AppInfo; if the package is not found it
			// stays null.
			if(app.aInfo == null) {
				try {
					app.aInfo = main.mManager.getApplicationInfo(app.pkg, 0);
				} catch (PackageManager.NameNotFoundException e) { }
			}
			boolean inInternal = main.appInInternal(app.aInfo);
			if(inInternal) {
				targetAppSrc.setImageDrawable(main.inInternalImg);
			} else {
				targetAppSrc.setImageDrawable(main.inExternalImg);
			}
			targetAppSrc.setVisibility(View.VISIBLE);
		}
		hasTarget = true;
		// The layout params and the bar's size are captured on the first call only and reused for
		// every later placement.
		if(oprBarParams == null) {
			oprBarParams = (FrameLayout.LayoutParams)oprBar.getLayoutParams();
			oprBarParams.width = oprBar.getWidth();
			oprBarParams.height = oprBar.getHeight();
		}
		// The bar is hidden and its animation cleared before it is repositioned and toggled.
		oprBar.clearAnimation();
		oprBar.setVisibility(View.GONE);
		if(!isOprBarShown()) {
			hasResetOprLocation = false;
			this.findDropDownPosition(view, oprBarParams);
			this.performToggleOprBar();
		}
		main.vibrateIfNeeded(40L);
	}
	
	private ArrayList<View> taskbtnViewList = null;
	@SuppressWarnings("deprecation")
	public void showTasks(ArrayList<AppInfo> taskList,
			ArrayList<AppInfo> stickedList) {
		if(!main.taskLoaded)
			return;
		if(taskbtnViewList == null)
			taskbtnViewList = new ArrayList<View>();
		int vcount = 0;
		LayoutInflater layoutInflater = this.inflater;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int margin = (int) getResources().getDimension(R.dimen.taskitem_margin);
		int margin2 = (int) getResources().getDimension(R.dimen.taskitem_margin2);
		// Margins swap axes between portrait and landscape so the spacing runs along the strip's
		// direction.
		if (port) {
			params.setMargins(margin, margin2, margin, margin2);
			params.gravity = Gravity.CENTER_VERTICAL;
		} else {
			params.setMargins(margin2, margin, margin2, margin);
			params.gravity = Gravity.CENTER_HORIZONTAL;
		}
		// Views are reused by position through vcount, so they must be detached here before being
		// added again.
		sGrid.removeAllViews();

		TaskBtn btn;
		TaskBtnListener listener = new TaskBtnListener();
		// Stuck items always come before running tasks in the strip.
		if (main.show_stick_items && stickedList.size() > 0) {
			for(AppInfo app : stickedList) {
				View v;
	        	if(vcount >= taskbtnViewList.size()) {
	        		v = layoutInflater.inflate(R.layout.taskitem, null);
	        		taskbtnViewList.add(v);
	        		vcount++;
	        	}
	        	else
	        		v = taskbtnViewList.get(vcount++);
	        	v.requestLayout();
	        	v.setTag(app);
	        	btn = (TaskBtn) v.findViewById(R.id.taskicon);
	        	ImageView killIcon = (ImageView) v.findViewById(R.id.killicon);
	        	killIcon.setVisibility(View.GONE);
	        	// The filtered flag makes sure each icon is scaled to iconsize only once, however
	        	// often the strip is rebuilt.
	        	if(!app.filtered) {
	        		app.icon = PicUtil.zoomDrawable(app.icon, main.iconsize, main.iconsize);
	    			app.filtered = true;
	        	}
	        	btn.setImageDrawable(app.icon);
	        	btn.setTag(app);
	        	btn.setOnClickListener(listener);
	        	btn.setOnLongClickListener(listener);
	       		btn.setHapticFeedbackEnabled(false);
	        	// Items with type bit 2 get the touch listener and the task button skin; the rest
	        	// get the stuck button skin.
	        	if((app.getType() & 2) == 2 ) {
	        		btn.setOnTouchListener(listener);
	        		if(main.enable_theme) {
	        			StateListDrawable taskBtnSelector = makeSkinForTaskBtn();
	            		if(taskBtnSelector != null)
	            			btn.setBackgroundDrawable(taskBtnSelector);
	            		else
	            			btn.setBackgroundResource(R.drawable.taskbtn_selector);
	        		} else {
	        			btn.setBackgroundResource(R.drawable.taskbtn_selector);
	        		}
	        	} else {
	        		btn.setOnTouchListener(null);
	        		if(main.enable_theme) {
	        			StateListDrawable stickedBtnSelector = makeSkinForStickedBtn();
	            		if(stickedBtnSelector != null)
	            			btn.setBackgroundDrawable(stickedBtnSelector);
	            		else
	            			btn.setBackgroundResource(R.drawable.stickedbtn_selector);
	        		} else {
	        			btn.setBackgroundResource(R.drawable.stickedbtn_selector);
	        		}
	        	}

				btn.setPadding(0, 0, 0, 0);
				v.setLayoutParams(params);
				sGrid.addView(v);
			}
		}
		// An empty task list still leaves any stuck items already added.
		if(taskList.size() <= 0)
			return;
		for (AppInfo app : taskList) {
			View v;
        	if(vcount >= taskbtnViewList.size()) {
        		v = layoutInflater.inflate(R.layout.taskitem, null);
        		taskbtnViewList.add(v);
        		vcount++;
        	}
        	else
        		v = taskbtnViewList.get(vcount++);
        	v.requestLayout();
        	v.setTag(app);
        	btn = (TaskBtn) v.findViewById(R.id.taskicon);
        	ImageView killIcon = (ImageView) v.findViewById(R.id.killicon);
        	killIcon.setVisibility(View.GONE);
        	if(!app.filtered) {
        		app.icon = PicUtil.zoomDrawable(app.icon, main.iconsize, main.iconsize);
    			app.filtered = true;
        	}
        	btn.setImageDrawable(app.icon);
        	btn.setTag(app);
        	btn.setOnClickListener(listener);
        	btn.setOnLongClickListener(listener);
        	btn.setOnTouchListener(listener);
       		btn.setHapticFeedbackEnabled(false);
    		if(main.enable_theme) {
    			StateListDrawable taskBtnSelector = makeSkinForTaskBtn();
        		if(taskBtnSelector != null)
        			btn.setBackgroundDrawable(taskBtnSelector);
        		else
        			btn.setBackgroundResource(R.drawable.taskbtn_selector);
    		} else {
    			btn.setBackgroundResource(R.drawable.taskbtn_selector);
    		}

			btn.setPadding(0, 0, 0, 0);
			v.setLayoutParams(params);
			sGrid.addView(v);
		}
	}

	@SuppressWarnings("deprecation")
	public void showSearchResult(ArrayList<AppInfo> list) {
		if(!main.taskLoaded || list == null)
			return;
		LinearLayout.LayoutParams params;
		params = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.cell_width),
					(int) getResources().getDimension(R.dimen.cell_height));
		params.gravity = Gravity.CENTER;
		itemGrid.removeAllViews();
		AppItemClickListener clickListener = new AppItemClickListener();
		if(list.size() > 0) {
			for(AppInfo app : list) {
				// Unlike task buttons, search result views are inflated anew on every call.
				View itemView = inflater.inflate(R.layout.shortcutitem, null);
				IconTextView itemText = (IconTextView) itemView.findViewById(R.id.sitem);
	        	if(!app.filtered) {
	        		app.filtered = true;
	        		app.icon = PicUtil.zoomDrawable(app.icon, main.iconsize, main.iconsize);
	        	}
				itemView.setTag(app);
				itemText.setText(app.title);
				itemText.setCompoundDrawablesWithIntrinsicBounds(null, app.icon, null, null);
				itemText.setTag(app);
				itemText.setOnClickListener(clickListener);
				itemText.setOnLongClickListener(clickListener);
				itemText.setHapticFeedbackEnabled(false);
	        	// The hollow outline effect takes precedence over the theme skin.
	        	if(main.enable_holooutline) {
	        		itemText.setEffectType(1);
	        	} else if(main.enable_theme) {
            		StateListDrawable iconSelector = makeSkinForIcon();
            		if(iconSelector != null) {
            			itemText.setEffectType(0);
            			itemText.setBackgroundDrawable(iconSelector);
            			int iPadding = (int)getResources().getDimension(R.dimen.shortcutitem_padding);
            			itemText.setPadding(iPadding, iPadding, iPadding, iPadding);
            		}
	        	}
				itemView.setLayoutParams(params);
				itemGrid.addView(itemView);
			}
		}
	}


	private Animation tabLayoutIn = null, tabLayoutOut = null;

	public boolean isTabLayoutShown() {
		Animation anim = this.tabLayout.getAnimation(); 
		// A view that is still animating counts as not shown, even while it is visible.
		return (tabLayout.getVisibility() == View.VISIBLE && (anim == null || (anim != null && anim.hasEnded())));
	}
	
	public void toggleTabLayout() {
		// The animations are loaded once; the out animation hides the layout only after it ends.
		if(tabLayoutIn == null || tabLayoutOut == null) {
			tabLayoutIn = AnimationUtils.loadAnimation(mContext, R.anim.fast_zoomin);
			tabLayoutOut = AnimationUtils.loadAnimation(mContext, R.anim.fast_zoomout);
			tabLayoutOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// Visibility is changed in a posted runnable, after the animation callback has
					// returned.
					tabLayout.post(new Runnable() {public void run() {
						tabLayout.setVisibility(View.GONE);
						tabLayout.invalidate();
					}});
				}
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationStart(Animation animation) { }
			});
		}
		// String literals are interned, so this lock is shared with every synchronized block on
		// the same literal anywhere in the process.
		synchronized("TP") {
			Animation curAnim = tabLayout.getAnimation();
			// Toggling is ignored while an in or out animation is still running, so repeated taps
			// cannot stack animations.
			if(curAnim == null || curAnim.hasEnded()) {
				tabLayout.clearAnimation();
				tabLayout.invalidate();
				if (!isTabLayoutShown()) {
					if(isDeskFlipperShown())
						toggleDeskFlipper();
					if(isFolderFrameShown()) {
						// Remembers that a folder was open so closing the tab layout can reopen
						// it.
						folderShownState = true;
						toggleFolderFrame();
					}
					if(isNewCompLayoutShown()) {
						toggleNewCompLayout();
					}
					synchronized("SMBA") { mainBtn.clearAnimation(); }
					mainBtn.setSelected(true);
					tabLayout.setVisibility(View.VISIBLE);
					this.refreshTabState(true);
					tabLayout.startAnimation(tabLayoutIn);
				} else {
					// On close, the desk flipper and any previously open folder are reopened after
					// a 150 ms delay.
					if(!isDeskFlipperShown()) {
						dFlipper.postDelayed(tdfRunnable, 150);
						if(folderShownState && !isFolderFrameShown()) {
							folderFrame.postDelayed(tffRunnable, 150);
						}
						folderShownState = false;
					}
					tabLayout.startAnimation(tabLayoutOut);
					mainLayer.invalidate();
					mainBtn.setSelected(false);
					synchronized("SMBA") {
						if(main.mainbtn_anim) this.startMainBtnAnim();
					}
				}
			}
		}
	}
	
	public void performToggleTabLayout() {
		dcHandler.sendPresetMessage(161);
	}
	
	public void toggleLayoutInsideTabPage(int index) {
		RelativeLayout[] layouts = {appListLayout, themeLayout};
		// Index 0 shows the app list and 1 the theme page; any other index hides both. Visibility
		// is set only when it differs.
		for(int i=0; i < 2; i++) {
			RelativeLayout l = layouts[i];
			if(i == index) {
				if(l.getVisibility() != View.VISIBLE)
					l.setVisibility(View.VISIBLE);
			} else {
				if(l.getVisibility() != View.GONE)
					l.setVisibility(View.GONE);
			}
		}
	}

	public void performToggleTLApplist() {
		dcHandler.sendPresetMessage(418);
	}
	public void performToggleTLTheme() {
		dcHandler.sendPresetMessage(674);
	}

	/**
	 * Runs on a background thread; the gallery refresh is sent to the UI thread.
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
	@SuppressWarnings("deprecation")
	final void prepareSkinsList() { synchronized("SKIN") {
			// The first call wires the adapter, listener and view factory; later calls only reload
			// the skins and notify the adapter.
			if(skinPreviewsAdapter == null) {
				main.skins = main.tHelper.initSkinsList();
				skinPreviewsAdapter = new SkinPreviewsAdapter(main.skins);
				themeGallery.setAdapter(skinPreviewsAdapter);
				themeGallery.setOnItemSelectedListener(themeGalleryOnItemSelectedListener);
				themeSwitcher.setFactory(new ViewSwitcher.ViewFactory(){
					@Override
					public View makeView() {
						ImageView image = new ImageView(mContext);
						image.setScaleType(ImageView.ScaleType.FIT_CENTER);
						image.setLayoutParams(new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.FILL_PARENT,
								FrameLayout.LayoutParams.FILL_PARENT));
						return image;
					}
				});
			} else {
				main.skins = main.tHelper.initSkinsList();
				skinPreviewsAdapter.notifyDataSetChanged();
			}
			new Thread(prepareSkinsRunnable).start();
	} }

	public void setThemeCurrentView(ArrayList<SkinInfo> list,
			int index) {
		// index must lie within the list; only an empty list is guarded against.
		if (list.size() > 0) {
			SkinInfo info = list.get(index);
			if (info == null || info.title == null)
				return;
			themeTitle.setText(info.title);
			if (info.preview != null) {
				themeSwitcher.setImageDrawable(info.preview);
			} else {
				themeSwitcher.setImageDrawable(null);
			}
		}
	}
	
	public boolean isFolderFrameShown() {
		Animation anim = this.folderFrame.getAnimation(); 
		return (folderFrame.getVisibility() == View.VISIBLE && (anim == null || (anim != null && anim.hasEnded())));
	}
	Runnable tffRunnable = new Runnable() {@Override public void run() { toggleFolderFrame(); } };
	private boolean hasResetOprLocation = false;
	Runnable tdfRunnable = new Runnable() {@Override public void run() { toggleDeskFlipper(); } };
	
}
