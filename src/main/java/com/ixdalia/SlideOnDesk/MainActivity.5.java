package com.ixdalia.SlideOnDesk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Launcher screen holding the desk pages, app grid, folders, sidebar, search and theme picker. It
 * reacts to preference reloads from Main.
 */
public class MainActivity extends Activity implements Main.LoadPreferencesListener {

    int DPI;
    private TextView addBtn;
    private TextView addPage;
    private DeskFlipper appGrid;
    private RelativeLayout appListLayout;
    private ArrayList<View> appWidgetsList;
    private TextView applyThemeBtn;
    private CheckBox applyThemeWallpaperCheck;
    private RelativeLayout bottomBar;
    private TextView clearallBtn;
    private TextView closeFolderTitle;
    private TextView closeNewCompBtn;
    private Configuration config;
    private TextView ctBtn;
    private TextView cwpBtn;
    public DeskFlipper dFlipper;
    private DatabaseHelper dbHelper;
    private DeskComponentHandler dcHandler;
    private FrameLayout delFrame;
    private TextView delPage;
    private FrameLayout dragOutArea;
    private TextView dsBtn;
    private TextView editFolderTitle;
    private Dialog firstUseDialog;
    private TextView folderBtn;
    public HashMap<Long, ArrayList<AppInfo>> folderDataMap;
    private DeskFlipper folderFlipper;
    private FrameLayout folderFrame;
    public ArrayList<FolderInfo> folderInfoList;
    private HorizontalScrollView folderLabelScroll;
    private RelativeLayout folderLayout;
    private HashMap<Long, View> folderMap;
    private HashMap<Long, Integer> folderPageStartIndex;
    private LinearLayout folderSwitchLayout;
    private TextView folderTitleText;
    private FrameLayout frameAppList;
    private FrameLayout frameMyFav;
    private FrameLayout frameRecent;
    private TextView helpBtn;
    private Intent helpIntent;
    private InputMethodManager imm;
    private LayoutInflater inflater;
    float iratio;
    private LinearLayout itemGrid;
    private Context mContext;
    int mMaximumVelocity;
    int mTouchSlop;
    private Main main;
    private MainBtn mainBtn;
    private DragLayer mainLayer;
    private LinearLayout menuLayout;
    private TextView moveLeft;
    private TextView moveRight;
    private LinearLayout newCompLayout;
    private LinearLayout oprBar;
    private TextView oprTextViewFirst;
    private TextView oprTextViewMore;
    private FrameLayout pageControlFrame;
    private ProgressDialogHandler pdHandler;
    private LinearLayout pgLayout;
    boolean port;
    private LinearLayout previewFrame;
    private LinearLayout previewLayout;
    private SidebarHScroll previewScroll;
    private TextView quickMainBtn;
    private TextView quickMenu;
    private TextView quickPreview;
    private TextView quickSearch;
    private LinearLayout quickToolsLayout;
    private LinearLayout sGrid;
    private SidebarVScroll sScroll_land;
    private SidebarHScroll sScroll_port;
    int scrheight;
    int scrwidth;
    private Button searchBtn;
    private EditText searchEdit;
    private LinearLayout searchFrame;
    private TextView setHome;
    private Intent settIntent;
    private TextView shortcutBtn;
    private ArrayList<View> shortcutItemsList;
    int sidebarHeight;
    float sratio;
    private TextView ssBtn;
    int tabHeight;
    private FrameLayout tabLayout;
    private ImageView tabSlider;
    private ImageView targetAppSrc;
    private ImageButton targetIconView;
    private TextView targetTextView;
    private Gallery themeGallery;
    private RelativeLayout themeLayout;
    private ImageSwitcher themeSwitcher;
    private TextView themeTitle;
    private FrameLayout topBarLayout;
    private TextView topBarMenu;
    private TextView topBarTagMenu;
    private TextView topTitleText;
    private TextView widgetBtn;

    AppInfo targetAppInfo = null;
    int cellWidth = 0, cellHeight = 0, appShortCells = 4, appLongCells = 4;

    private ArrayList<AppInfo> searchResult=null;
    private DecelerateInterpolator dInterpolator=null;
    private Animation sidebarAnim=null;

    private String[] topTitleStrings = null;
    private int oprMargin = 0;


    /**
     * Derives the app grid size in cells from its current pixel size and the cell size, and links
     * page changes to the tab state.
     */
    private void initAppFlipper() {
        appGrid.setLauncher(this);

        appGrid.setCycleFlipping(main.app_cycle_flipping);

        // In portrait the short axis is the width. For example, a 480 px wide grid with 120 px
        // cells gives 4 short cells; in landscape the axes swap.
        if (port) {
            // If cellWidth or cellHeight is still 0, the float division yields Infinity (or NaN
            // when the grid size is also 0). The int cast and the clamp below then turn that into
            // the upper bound or 1.
            appShortCells = (int) (appGrid.getWidth() * 1.0f / cellWidth);
            appLongCells = (int) (appGrid.getHeight() * 1.0f / cellHeight);
        } else {
            appShortCells = (int) (appGrid.getHeight() * 1.0f / cellHeight);
            appLongCells = (int) (appGrid.getWidth() * 1.0f / cellWidth);
        }
        // Page dimensions are kept to 1..8 cells on the long axis and 1..6 on the short axis, so
        // even a tiny or huge grid gets at least one cell and a bounded page.
        appLongCells = Math.max(1, Math.min(appLongCells, 8));
        appShortCells=Math.max(1,Math.min(appShortCells,6));

        // Keeps the tab highlight in step with the page shown in the app grid.
        appGrid.setOnPageIndexChangedListener(new DeskFlipper.OnPageIndexChangedListener() {

            public void onPageIndexChanged(DeskFlipper flipper) {
                int index = flipper.getCurrentPage();
                refreshTabState(index);
            }
        });

    }

    private void initFolderFlipper() {
        folderFlipper.setLauncher(this);
        // Keeps the folder label row in step with the current folder page.
        folderFlipper.setOnPageIndexChangedListener(new DeskFlipper.OnPageIndexChangedListener() {

            public void onPageIndexChanged(DeskFlipper flipper) {
                int index = flipper.getCurrentPage();
                refreshLabelState(index);
            }
        });
        // Pages are cleared from cache after each scroll and fast scroll is off for folders.
        folderFlipper.setWillClearCacheAfterScrolling(true);
        folderFlipper.setFastScroll(false);

        // Folder data is loaded only after the flipper's listener and scroll settings are in
        // place.
        loadFoldersData();
    }



    /**
     * Expects config to be set before this runs, since port is read from it here and used by
     * findViewGroup afterwards.
     */
    private void getConstance() {
        main = (Main) getApplicationContext();
        mContext = this;
        inflater = LayoutInflater.from(this);
        // Every orientation other than landscape, including square or undefined, is treated as
        // portrait.
        port = (config.orientation != Configuration.ORIENTATION_LANDSCAPE);

        settIntent = new Intent(mContext, Settings.class);
        helpIntent = new Intent(mContext, UserGuide.class);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        dbHelper = new DatabaseHelper(this, "slide_on_desk");

        ViewConfiguration configuration = ViewConfiguration.get(mContext);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();

        topTitleStrings = new String[]{
                getString(R.string.recent_title),
                getString(R.string.allapp_title),
                getString(R.string.fav_title)
        };

        scrwidth = getWindowManager().getDefaultDisplay().getWidth();
        scrheight = getWindowManager().getDefaultDisplay().getHeight();

        DPI = getResources().getDisplayMetrics().densityDpi;
        // Scale factor against a 480 px wide reference, e.g. 720 px wide gives 1.5. sratio is
        // height over width, e.g. 480x800 gives about 1.667.
        iratio = (float) (scrwidth * 1.0 / 480.0);
        sratio = (float) (scrheight * 1.0 / scrwidth);

        // The measured values are copied into the application object so other components read the
        // same screen metrics.
        main.scrwidth = scrwidth;
        main.scrheight = scrheight;
        main.DPI = DPI;
        main.iratio = iratio;
        main.sratio = sratio;

        main.iconsize = (int) getResources().getDimension(android.R.dimen.app_icon_size);
        System.out.println("system icon size=" + main.iconsize);
        // When the platform gives no icon size, pick one from the density bucket: up to 120 dpi
        // gets 36 px, 160 gets 48, 240 gets 72, higher gets 96.
        if (main.iconsize <= 0) {
            if (DPI <= 120) {
                main.iconsize = 36;
            } else if (DPI <= 160) {
                main.iconsize = 48;
            } else if (DPI <= 240) {
                main.iconsize = 72;
            } else {
                main.iconsize = 96;
            }
        }
        // Either dimension reaching 1280 selects the largest tier, so the result does not depend
        // on orientation. For example, 800x1280 at 213 dpi gives 30 items in 6 columns.
        if (scrwidth >= 1280 || scrheight >= 1280) {
            main.maxItemCount = 30;
            if (DPI<=160) {
                main.numColumns = 8;
            }else if(DPI<=240) {
                main.numColumns = 6;
            }else{
                main.numColumns = 5;
            }
        } else if (scrwidth >= 1024 || scrheight >= 1024) {
            main.maxItemCount = 20;
            if (DPI<=160) {
                main.numColumns = 6;
            }else if(DPI<=240) {
                main.numColumns = 5;
            }else{
                main.numColumns = 4;
            }
        } else {
            // Screens below 1024 px in both dimensions always get 12 items in 4 columns, whatever
            // the density.
            main.maxItemCount = 12;
            main.numColumns = 4;
        }

        // getDimension returns pixels as a float; the int cast truncates the fraction.
        sidebarHeight = (int) getResources().getDimension(R.dimen.sidebar_height);
        main.sidebarHeight = sidebarHeight;
        tabHeight = (int) getResources().getDimension(R.dimen.tab_height);
        main.tabHeight = tabHeight;
        oprMargin = (int) getResources().getDimension(R.dimen.oprbar_margin);

        pdHandler = new ProgressDialogHandler(mContext);
        dcHandler = new DeskComponentHandler(this);

        // Built here but not shown here. OK opens the user guide. Cancel instead posts
        // notification 1000 that leads to the same guide.
        firstUseDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.firstusedialog_title)
                .setView(inflater.inflate(R.layout.firstuseguide, null))
                .setPositiveButton(R.string.ok2_title,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                startActivity(helpIntent);
                                overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.cancel2_title,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                String strTitle = getString(R.string.notify_suggestiontitle);
                                main.makeNotification(mContext, 1000, strTitle,
                                        strTitle, getString(R.string.notify_suggestioncontent),
                                        new Intent(mContext, UserGuide.class));
                                dialog.dismiss();
                            }
                        }).create();

        shortcutItemsList = new ArrayList<View>();
        appWidgetsList = new ArrayList<View>();

        folderMap = new HashMap<Long, View>();
        folderInfoList = new ArrayList<FolderInfo>();
        folderDataMap = new HashMap<Long, ArrayList<AppInfo>>();
        folderPageStartIndex = new HashMap<Long, Integer>();

        dInterpolator = new DecelerateInterpolator();
        // The sidebar animates from the bottom in landscape and from the right in portrait,
        // matching where the sidebar sits.
        if(!port) {
            sidebarAnim = AnimationUtils.loadAnimation(mContext, R.anim.bottomtoup);
        }
        else{
            sidebarAnim=AnimationUtils.loadAnimation(mContext,R.anim.righttoleft);
        }

    }

    private void findViewGroup() {
        mainLayer = (DragLayer) findViewById(R.id.mainlayer);
        dFlipper = (DeskFlipper) findViewById(R.id.dflipper);

        menuLayout = (LinearLayout) findViewById(R.id.menulayout);
        tabLayout = (FrameLayout) findViewById(R.id.tablayout);
        themeLayout = (RelativeLayout) findViewById(R.id.themelayout);
        appListLayout = (RelativeLayout) findViewById(R.id.applistlayout);

        themeSwitcher = (ImageSwitcher) findViewById(R.id.themeswitcher);
        themeGallery = (Gallery) findViewById(R.id.themegallery);
        themeTitle = (TextView) findViewById(R.id.themetitle);
        applyThemeBtn = (TextView) findViewById(R.id.applythemebtn);
        applyThemeWallpaperCheck = (CheckBox) findViewById(R.id.applythemewpcheck);

        appGrid = (DeskFlipper) findViewById(R.id.appgrid);
        folderFrame = (FrameLayout) findViewById(R.id.folderframe);
        folderLayout = (RelativeLayout) findViewById(R.id.folderrelativelayout);
        folderFlipper = (DeskFlipper) findViewById(R.id.folderflipper);
        folderSwitchLayout = (LinearLayout) findViewById(R.id.folderswitchlayout);
        folderTitleText = (TextView) findViewById(R.id.foldertitletext);
        folderLabelScroll = (HorizontalScrollView) findViewById(R.id.folderswitchscroll);
        editFolderTitle = (TextView) findViewById(R.id.editfoldertitle);
        closeFolderTitle = (TextView) findViewById(R.id.closefoldertitle);
        closeNewCompBtn = (TextView) findViewById(R.id.closenewcompbtn);

        frameRecent = (FrameLayout) findViewById(R.id.framerecent);
        frameAppList = (FrameLayout) findViewById(R.id.frameapplist);
        frameMyFav = (FrameLayout) findViewById(R.id.framemyfav);

        topTitleText = (TextView) findViewById(R.id.toptitletext);
        topBarMenu = (TextView) findViewById(R.id.topbarmenu);
        topBarTagMenu = (TextView) findViewById(R.id.topbartagmenu);
        topBarLayout = (FrameLayout) findViewById(R.id.topbarlayout);
        tabSlider = (ImageView) findViewById(R.id.tabslider);

        mainBtn = (MainBtn) findViewById(R.id.mainbtn);

        bottomBar = (RelativeLayout) findViewById(R.id.bottombar);
        delFrame = (FrameLayout) findViewById(R.id.deleteFrame);
        dragOutArea = (FrameLayout) findViewById(R.id.folderDragOutArea);
        oprBar = (LinearLayout) findViewById(R.id.oprbar);
        pgLayout = (LinearLayout) findViewById(R.id.pglayout);
        // The same id R.id.sScroll is a vertical sidebar in the landscape layout and a horizontal
        // one in portrait. Only the field matching the orientation is assigned; the other stays
        // null.
        if (!port) {
            sScroll_land = (SidebarVScroll) findViewById(R.id.sScroll);
        } else {
            sScroll_port = (SidebarHScroll) findViewById(R.id.sScroll);
        }
        sGrid = (LinearLayout) findViewById(R.id.sgrid);
        searchFrame = (LinearLayout) findViewById(R.id.searchlayout);
        searchEdit = (EditText) findViewById(R.id.searchedit);
        searchBtn = (Button) findViewById(R.id.searchbtn);
        itemGrid = (LinearLayout) findViewById(R.id.itemgrid);
        targetIconView = (ImageButton) findViewById(R.id.appicon);
        targetTextView = (TextView) findViewById(R.id.oprtargetname);
        oprTextViewFirst = (TextView) findViewById(R.id.oprfirst);
        oprTextViewMore = (TextView) findViewById(R.id.oprmore);

        targetAppSrc = (ImageView) findViewById(R.id.appsrcimg);

        previewFrame = (LinearLayout) findViewById(R.id.previewframe);
        previewScroll = (SidebarHScroll) findViewById(R.id.previewscroll);
        previewLayout = (LinearLayout) findViewById(R.id.previewlayout);
        pageControlFrame = (FrameLayout) findViewById(R.id.pagecontrolframe);
        moveLeft = (TextView) findViewById(R.id.moveleft);
        moveRight = (TextView) findViewById(R.id.moveright);
        delPage = (TextView) findViewById(R.id.delpage);
        addPage = (TextView) findViewById(R.id.newpage);
        setHome = (TextView) findViewById(R.id.sethome);

        quickToolsLayout = (LinearLayout) findViewById(R.id.quicktoolslayout);
        quickMenu = (TextView) findViewById(R.id.quickmenu);
        quickSearch = (TextView) findViewById(R.id.quicksearch);
        quickMainBtn = (TextView) findViewById(R.id.quickmainbtn);
        quickPreview = (TextView) findViewById(R.id.quickpreview);

        newCompLayout = (LinearLayout) findViewById(R.id.newcomplayout);
        shortcutBtn = (TextView) findViewById(R.id.shortcutbtn);
        widgetBtn = (TextView) findViewById(R.id.widgetbtn);
        folderBtn = (TextView) findViewById(R.id.folderbtn);
        clearallBtn = (TextView) findViewById(R.id.clearallbtn);
        addBtn = (TextView) findViewById(R.id.addbtn);
        ctBtn = (TextView) findViewById(R.id.ctbtn);
        cwpBtn = (TextView) findViewById(R.id.cwpbtn);
        dsBtn = (TextView) findViewById(R.id.dsbtn);
        ssBtn = (TextView) findViewById(R.id.ssbtn);
        helpBtn = (TextView) findViewById(R.id.helpbtn);

        // These setters need folderFlipper, delFrame and dragOutArea already looked up above, and
        // port already computed in getConstance.
        mainLayer.setDFlipper(dFlipper);
        mainLayer.setFFlipder(folderFlipper);
        mainLayer.setDelFrame(delFrame);
        mainLayer.setDragOutArea(dragOutArea);
        mainLayer.setMainActivity(this);
        mainLayer.setPort(port);

    }

    /**
     * Requires findViewGroup to have run, since every listener is attached to a view it looked up.
     */
    private void setListeners() {
        setMainBtnListeners();
        setScrollBarListener();
        setTabBtnListeners();
        setOprBarListener();
        setMenuListeners();
        setNewCompBtnListeners();
        setPageControlListeners();
        setFolderFrameListeners();
        setQuickToolsListeners();
        setThemeLayoutListeners();

        targetIconView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (targetAppInfo != null) {
                    // Items whose type has bit 0x80 set get no detail view; the click is ignored
                    // for them.
                    if ((targetAppInfo.getType() & 0x80) != 0x80) {
                        main.viewAppDetail(mContext, targetAppInfo);
                        overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                    }
                } else {
                    Toast.makeText(mContext,
                            R.string.targetinfonotexists, Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });
        // Enter runs the search through the button and is consumed so the EditText does not handle
        // it. All other keys pass through.
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER: {
                        searchBtn.performClick();
                        consumed = true;
                        break;
                    }
                }
                return consumed;
            }
        });
    }

    private void performSearch(){
        String key=searchEdit.getText().toString();
        // An empty query shows the recent list instead of matching everything.
        if(key.equals("")){
            showSearchResult(main.mRecent);
        }else{
            if(main.appListLoaded){
                // searchApps fills searchResult, which is shown next.
                searchApps(key);
                showSearchResult(searchResult);
            }
            else{
                showSearchResult(main.mRecent);
                Toast.makeText(mContext, R.string.applistnotready,
                        Toast.LENGTH_SHORT).show();
            }

        }
    }

    private void setThemeLayoutListeners() {
        applyThemeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Applying a theme may restart the process, so the user confirms first.
                Dialog dialog=new AlertDialog.Builder(mContext)
                        .setTitle(R.string.hint_title)
                        .setMessage(R.string.applythemehintcontent)
                        .setPositiveButton(R.string.ok3_title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                applyTheme();
                            }
                        })
                        .setNegativeButton(R.string.cancel3_title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                dialog.show();
            }
        });
    }

    private void applyTheme(){
        // With no skins loaded, nothing happens, including the restart check below.
        if(main.skins != null && main.skins.size() > 0) {
            Toast.makeText(mContext, R.string.applyingtheme_title, Toast.LENGTH_SHORT).show();
            int selectedIndex = themeGallery.getSelectedItemPosition();
            // An index beyond the skin list falls back to the first skin.
            if(selectedIndex >= main.skins.size()) {
                selectedIndex = 0;
            }
            SkinInfo info = main.skins.get(selectedIndex);
            // "#current" and "#default" are marker names checked against both fullFileName and
            // fileName; any other entry is treated as a skin to copy.
            if (!"#current".equals(info.fullFileName) && !"#current".equals(info.fileName))
            {
                if(!"#default".equals(info.fullFileName) && !"#default".equals(info.fileName))
                {
                    // 复制皮肤文件到内部存储
                    main.enable_theme = false;
                    main.putSkinSettings();

                    boolean applyFlag = main.tHelper.copySkinFilesToInternal(info);
                    if(!applyFlag) {
                        System.out.println("apply theme failed!");
                        Toast.makeText(mContext, R.string.applythemefailed_title, Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean check = applyThemeWallpaperCheck.isChecked();
                        main.editor.putBoolean("apply_theme_wallpaper", check);
                        main.enable_theme = true;
                        main.putSkinSettings();
                    }
                }
                else
                {
                    // The default entry disables the theme first, then removes the internal skin
                    // files. Failure to clear is only logged, and the restart dialog is still
                    // shown.
                    main.enable_theme = false;
                    main.putSkinSettings();

                    // 恢复为默认无皮肤
                    boolean clearFlag = main.tHelper.clearSkinFilesInInternal();
                    if(!clearFlag)
                    {
                        System.out.println("clear local skin files failed!");
                    }
                    // The wallpaper flag is cleared and committed before the restart dialog, so it
                    // survives the process being killed.
                    main.editor.putBoolean("apply_theme_wallpaper", false);
                    main.editor.commit();
                    main.showKillSelfDialog(mContext);
                }
            }
            else
            {
                // 当前选中是“使用当前皮肤”
                boolean check = applyThemeWallpaperCheck.isChecked();
                if(check) {
                    // Committed before the restart dialog so the choice is stored before the
                    // process ends.
                    main.editor.putBoolean("apply_theme_wallpaper", check);
                    main.editor.commit();
                    main.showKillSelfDialog(mContext);
                }
                else
                {
                    Toast.makeText(mContext, R.string.noneedtoapplycurrentthemeagain_title, Toast.LENGTH_SHORT).show();
                }
            }

            // Runs after every branch, so a detected skin change prompts the restart even when a
            // branch did not.
            themeApplyed();
        }
    }

    private void themeApplyed() {
        if(main.isSkinChanged()){
            System.out.println("kill process to restart and apply skin!");
            // 皮肤已更换立即更新皮肤
            main.showKillSelfDialog(mContext);
        }
    }

    /**
     * A single listener object handles touch, click and long click for the main button, so it sees
     * the whole gesture. Haptic feedback on long press is turned off.
     */
    private void setMainBtnListeners(){
        MainBtnListener mainBtnListener=new MainBtnListener();
        mainBtn.setOnTouchListener(mainBtnListener);
        mainBtn.setOnClickListener(mainBtnListener);
        mainBtn.setOnLongClickListener(mainBtnListener);
        mainBtn.setHapticFeedbackEnabled(false);
    }

}
