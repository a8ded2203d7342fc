package com.ixdalia.SlideOnDesk;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Launcher screen that hosts the desk pages, folders and widgets, and drives the long-press
 * operation bar; implements Main.LoadPreferencesListener.
 */
public class MainActivity extends Activity implements Main.LoadPreferencesListener {
    public DeskFlipper dFlipper;
    public HashMap<Long, ArrayList<AppInfo>> folderDataMap;
    public ArrayList<FolderInfo> folderInfoList;
    private Main main;
    private ProgressDialogHandler pdHandler;
    private Context mContext;
    public boolean folderShownState = false;
    /**
     * Item the operation bar acts on; valid only while hasTarget is true.
     */
    AppInfo targetAppInfo = null; // auxiliary var
    boolean hasSpecifiedParams=false; // auxiliary var
    boolean hasTarget=false;  // to judge whether any operation is set
    /**
     * 0 means no pending cut or copy.
     */
    int oprState=0;  //1-cut,2-copy
    // for widget
    private LauncherAppWidgetHost mAppWidgetHost=null;
    private AppWidgetManager appWidgetManager=null;
    private Drawable folderIcon=null;

    // operation bar entries
    private TextView oprTextViewFirst;
    private TextView oprTextViewMore;

    // context menus of the operation bar
    private void setOprBarListener(){
        oprTextViewFirst.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){

            public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
                getMenuInflater().inflate(R.menu.first_menu, menu);

                MenuItem delItem= menu.findItem(R.id.delitem);
                if(delItem!=null){
                    delItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            MainActivity.this.delItem(false);
                            cancelContextMenuOperation();
                            return true;
                        }
                    });
                }

                MenuItem killTaskItem= menu.findItem(R.id.killtask);
                if(killTaskItem!=null){
                    killTaskItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            // Acts only when tasks have been loaded and a target is selected; the
                            // menu is cancelled either way.
                            if(!(main.taskLoaded == false || targetAppInfo==null)){
                                int type=targetAppInfo.getType();
                                // folders (0x80) and widgets (0x40) have no task
                                if(((type & 0x80) == 0x80)||
                                        ((type & 0x40) == 0x40)){
                                    Toast.makeText(mContext, R.string.task_type_wrong, Toast.LENGTH_SHORT).show();
                                }else{
                                    if(targetAppInfo.pkg == null || targetAppInfo.pkg.equals("")){
                                        Toast.makeText(mContext, R.string.task_pkg_null, Toast.LENGTH_SHORT).show();
                                    }else{
                                        main.killTask(targetAppInfo.pkg);
                                        // Reloads the task list so the killed package no longer
                                        // shows.
                                        main.loadTasks();
                                        if(main.show_hints){
                                            Toast.makeText(mContext, getString(R.string.task_space)+targetAppInfo.title+getString(R.string.killed_space), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                            cancelContextMenuOperation();
                            return true;
                        }
                    });
                }


                 MenuItem resizeItem= menu.findItem(R.id.resizeitem);
                 if(resizeItem!=null){
                     resizeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            MainActivity.this.resizeElement();
                            cancelContextMenuOperation();
                            return true;
                        }
                     });
                 }

                 MenuItem stick2sl= menu.findItem(R.id.stick2sidebar);
                 if(stick2sl!=null){
                     stick2sl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            // Without a selected target the menu item does nothing.
                            if(!hasTarget) return true;
                            int ttype=targetAppInfo.getType();
                            if(((ttype & 0x80) == 0x80) ||
                                    ((ttype & 0x40) == 0x40)||
                                    targetAppInfo.pkg==null||targetAppInfo.pkg.equals("")){
                                Toast.makeText(mContext, R.string.cannot_stick, Toast.LENGTH_LONG).show();
                            }else{
                                // Items are matched by the flattened component name, so one
                                // component is stuck at most once.
                                String cname=targetAppInfo.intent.getComponent().flattenToString();
                                if(main.sticked_items.indexOf(cname)>-1){
                                    Toast.makeText(mContext, R.string.exists_in_sticked, Toast.LENGTH_LONG).show();
                                }else{
                                    main.sticked_items = MainActivity.addComponentNameItem(main.sticked_items, cname);
                                    // refresh
                                    main.performSetupStickedItems();
                                    main.putStickItemsSettings();
                                    main.loadTasks();
                                    if(main.show_hints)
                                        Toast.makeText(mContext, R.string.stick_success, Toast.LENGTH_LONG).show();
                                }
                                hasTarget=false;
                                cancelContextMenuOperation();
                            }
                            return true;
                        }
                     });
                 }

                 MenuItem send2fav= menu.findItem(R.id.send2fav);
                 if(send2fav!=null){
                     send2fav.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            if(!hasTarget) return true;
                            int ttype=targetAppInfo.getType();
                            if(((ttype & 0x80) == 0x80) ||
                                    ((ttype & 0x40) == 0x40)||
                                    targetAppInfo.pkg==null||targetAppInfo.pkg.equals("")){
                                Toast.makeText(mContext, R.string.cannot_sendtofav, Toast.LENGTH_LONG).show();
                            }else{
                                String cname=targetAppInfo.intent.getComponent().flattenToString();
                                if(main.fav_items.indexOf(cname)>-1){
                                    Toast.makeText(mContext, R.string.exists_in_fav, Toast.LENGTH_LONG).show();
                                }else{
                                    main.fav_items = MainActivity.addComponentNameItem(main.fav_items, cname);
                                    // The favourite list is stored under the currently selected
                                    // favourite tag, persisted, then the favourite bar and app
                                    // list are refreshed.
                                    FavInfo fi=main.favInfoList.get(main.curFavTagIndex);
                                    main.favDataMap.put(fi.id, main.fav_items);
                                    main.putFavTagContent(fi.id);
                                    main.performSetupFavItems();
                                    postUpdateAppList();
                                    if(main.show_hints)
                                        Toast.makeText(mContext, R.string.sendtofav_success, Toast.LENGTH_LONG).show();
                                }
                                hasTarget=false;
                                cancelContextMenuOperation();
                            }
                            return true;
                        }
                     });
                 }

                 MenuItem send2desk= menu.findItem(R.id.send2desk);
                 if(send2desk!=null){
                     send2desk.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            if(!hasTarget) return true;
                            int ttype=targetAppInfo.getType();
                            if(((ttype & 0x80) == 0x80) ||
                                    ((ttype & 0x40) == 0x40)){
                                Toast.makeText(mContext, R.string.cannot_sendtodesk, Toast.LENGTH_LONG).show();
                            }else{
                                // The desk entry is a new AppInfo built from the target, with type
                                // 32.
                                AppInfo app=new AppInfo(targetAppInfo);
                                app.setType(32);
                                hasSpecifiedParams=false;
                                if(createAndAddShortcutItem(app)){
                                    if(main.show_hints)
                                        Toast.makeText(mContext, R.string.sendtodesk_success, Toast.LENGTH_LONG).show();
                                }else{
                                    // A false result from createAndAddShortcutItem means the
                                    // current page has no free space.
                                    Toast.makeText(mContext,R.string.failedofpagefull,Toast.LENGTH_LONG).show();
                                }
                                hasTarget=false;
                                cancelContextMenuOperation();
                            }
                            return true;
                        }
                     });
                 }


                MenuItem copyItem= menu.findItem(R.id.copyitem);
                if(copyItem!=null){
                    copyItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

                        public boolean onMenuItemClick(MenuItem item) {
                            if(hasTarget){
                                // Copy and cut only set oprState. They keep hasTarget and
                                // targetAppInfo and do not cancel the operation, so the pending
                                // operation outlives the menu.
                                oprState=2;
                                if(main.show_hints){
                                    Toast.makeText(mContext, R.string.settocopystate, Toast.LENGTH_LONG).show();
                                }
                                // for copyState,remain:  hasTarget,targetAppInfo
                            }
                            return true; 
                        }
                        
                    });
                }


                MenuItem cutItem= menu.findItem(R.id.cutitem);
                if(cutItem!=null){
                    cutItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

                        public boolean onMenuItemClick(MenuItem item) {
                            if(hasTarget){
                                oprState=1;
                                if(main.show_hints){
                                    Toast.makeText(mContext, R.string.settocutstate, Toast.LENGTH_LONG).show();
                                }
                                // for cutState, remain: hasTarget,targetAppInfo
                            }
                            return true; 
                        }
                        
                    });
                }
                MenuItem cancelItem= menu.findItem(R.id.cancelopr);
                if(cancelItem!=null){
                    cancelItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

                        public boolean onMenuItemClick(MenuItem item) {
                            // Clears the target before cancelling, so a pending cut or copy is
                            // dropped too.
                            hasTarget=false;
                            cancelContextMenuOperation();
                            return true; 
                        }
                    });
                }
            
            }
            
        });
        
        oprTextViewFirst.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // A plain click opens the same context menu as a long press.
                v.showContextMenu();
            }
        });
        
        
        oprTextViewMore.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){

            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                getMenuInflater().inflate(R.menu.more_menu, menu);

                MenuItem uninstItem= menu.findItem(R.id.uninst);
                if(uninstItem!=null){
                    uninstItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            if(hasTarget){
                                // Only folders are refused here. Widgets reach uninstApp with
                                // their pkg.
                                if((targetAppInfo.getType() & 0x80) == 0x80){
                                    Toast.makeText(MainActivity.this, R.string.cannot_uninstfolder, Toast.LENGTH_SHORT).show();
                                }else{
                                    main.uninstApp(mContext, targetAppInfo.pkg);
                                    // The custom transition applies to the activity that uninstApp
                                    // starts.
                                    overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                                }
                                hasTarget=false;
                                cancelContextMenuOperation();
                            }
                            return true;
                        }
                    });
                }

                MenuItem viewdetailItem= menu.findItem(R.id.viewdetail);
                if(viewdetailItem!=null){
                    viewdetailItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            if(hasTarget){
                                if((targetAppInfo.getType() & 0x80) == 0x80){
                                    Toast.makeText(MainActivity.this, R.string.cannot_folderviewappdetail, Toast.LENGTH_SHORT).show();
                                }else{
                                    main.viewAppDetail(mContext, targetAppInfo);
                                }
                                hasTarget=false;
                                cancelContextMenuOperation();
                            }
                            return true;
                        }
                    });
                }

                MenuItem findupdateItem= menu.findItem(R.id.findupdateingplay);
                if(findupdateItem!=null){
                    findupdateItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            if(hasTarget){
                                if((targetAppInfo.getType() & 0x80) == 0x80){
                                    Toast.makeText(MainActivity.this, R.string.cannot_folderviewappdetail, Toast.LENGTH_SHORT).show();
                                }else{
                                    String pkg=targetAppInfo.pkg;
                                    // Uses the pkg of the target; a null pkg opens nothing.
                                    System.out.println(pkg);
                                    if(pkg!=null){
                                        Intent pkgIntent = new Intent(android.content.Intent.ACTION_VIEW,
                                                Uri.parse("market://search?q=pname:"+pkg));
                                        main.startActivitySafely(mContext,pkgIntent);
                                    }
                                }
                                hasTarget=false;
                                cancelContextMenuOperation();
                            }
                            return true;
                        }
                    });
                }

                MenuItem changeStickedItem= menu.findItem(R.id.changesticked);
                if(changeStickedItem!=null){
                    changeStickedItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            // Request code 1. The _id 2 below belongs to the favourite menu item;
                            // the _id 1 here belongs to the sticked one.
                            sendBundleToSequenceChanger(1,1);
                            hasTarget=false;
                            cancelContextMenuOperation();
                            return true;
                        }
                    });
                }
                MenuItem changeFavItem= menu.findItem(R.id.changefav);
                if(changeFavItem!=null){
                    changeFavItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            sendBundleToSequenceChanger(1,2);
                            hasTarget=false;
                            cancelContextMenuOperation();
                            return true;
                        }
                    });
                }
            }

        });
        
        oprTextViewMore.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                v.showContextMenu();
            }
        });
        
    }

    /**
     * Opens SequenceChanger outside the settings screen. id selects which list it edits, and code
     * is the request code.
     */
    private void sendBundleToSequenceChanger(int code,int id){
        Intent intent=new Intent();
        intent.setClass(mContext, SequenceChanger.class);
        Bundle bundle=new Bundle();
        bundle.putInt("_id", id);
        // false marks that SequenceChanger was opened from the operation bar, not from settings.
        bundle.putBoolean("inSettings", false);
        intent.putExtras(bundle);
        startActivityForResultSafely(intent, code);
    }

    private void createComponentDialog(){
        // Closes the tab layout and clears folderShownState before the new-component layout is
        // shown. Each toggle runs only when needed, so calling this twice keeps the layout open.
        if(isTabLayoutShown()){
            this.folderShownState=false;
            performToggleTabLayout();
        }
        if(!isNewCompLayoutShown()){
            performToggleNewCompLayout();
        }
    }
    private void createShortcutDialog() {
        Intent intent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.chooseshortcut_title));
        Intent targetIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        intent.putExtra(Intent.EXTRA_INTENT, targetIntent);
        Bundle bundle = new Bundle();
        ArrayList<String> shortcutNames = new ArrayList<String>();
        shortcutNames.add(getString(R.string.pickapp_item));
        // The name and icon lists add one extra entry to the shortcut picker that leads to the app
        // picker.
        bundle.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);
        ArrayList<Intent.ShortcutIconResource> shortcutIcons = new ArrayList<Intent.ShortcutIconResource>();
        shortcutIcons.add(Intent.ShortcutIconResource.fromContext(mContext, R.drawable.ic_launcher_application));
        bundle.putParcelableArrayList(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcons);
        intent.putExtras(bundle);
        // Request 17; the chosen entry comes back to proceedAddShortcut.
        startActivityForResultSafely(intent, 17);
    }
    // this may be application now, not shortcut
    private void proceedAddShortcut(Intent data){
        String tmpname=data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        // The extra picker entry returns its own name. That name switches to the application
        // picker (request 19) instead of starting a shortcut activity.
        if(tmpname!=null&&tmpname.equals(getString(R.string.pickapp_item))){
            Intent intent = new Intent(Intent.ACTION_PICK_ACTIVITY);
            Intent targetIntent = new Intent();
            targetIntent.setAction(Intent.ACTION_MAIN);
            targetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra(Intent.EXTRA_INTENT, targetIntent);
            intent.putExtra(Intent.EXTRA_TITLE, "\u8bf7\u9009\u62e9\u5e94\u7528\u7a0b\u5e8f");
            startActivityForResultSafely(intent,19);
        }else{
        // Otherwise data is the chosen ACTION_CREATE_SHORTCUT activity; launching it returns the
        // shortcut under request 18.
        startActivityForResultSafely(data, 18);
        }
    }
    
    // pick up widget
    private void createWidgetDialog(){
        // On API 7 and below, one custom "search" entry is added to the system picker. Its extras
        // bundle is returned with the pick result when the user chooses it.
        if(main.apiLevel<=7){
            // The id is allocated before the picker opens. It must be deleted if the user cancels,
            // which the cancel branch of onActivityResult does.
            int newAppWidgetId = mAppWidgetHost.allocateAppWidgetId();
            Intent pickIntent=new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
            pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, newAppWidgetId);
            ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>();
            AppWidgetProviderInfo info=new AppWidgetProviderInfo();
            // This component name is not meant to resolve. The entry is identified by the custom
            // extras bundle instead.
            info.provider=new ComponentName(getPackageName(),"XXX.YYY");
            info.label=getString(R.string.group_search);
            info.icon=R.drawable.ic_search_widget;
            customInfo.add(info);
            pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
            // for customExtras
            ArrayList<Bundle> customExtras = new ArrayList<Bundle>();
            Bundle b=new Bundle();
            b.putString("custom_widget", "search_widget");
            customExtras.add(b);
            pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
            startActivityForResult(pickIntent, 20);
        }else{
            Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
            int newAppWidgetId = mAppWidgetHost.allocateAppWidgetId();
            System.out.println("widget id: "+newAppWidgetId);
            pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, newAppWidgetId);
            startActivityForResult(pickIntent, 20);
        }
    }
    
    
    private void createFolderDialog(){
        AppInfo app=new AppInfo();
        // 128 is 0x80, the folder bit tested in the operation bar.
        app.setType(128);
        app.title=getString(R.string.newfoldername);
        app.filtered=true;
        app.icon=this.folderIcon;
        // app.id is read only after a successful add. It becomes the folder's container key in
        // folderInfoList and folderDataMap.
        if(createAndAddShortcutItem(app)){
            app.container=app.id;
            System.out.println("new folder id="+app.id);
            FolderInfo fi=new FolderInfo();
            fi.container=app.container;
            fi.screen=dFlipper.getCurrentPage();
            fi.title = app.title;
            folderInfoList.add(fi);
            // A new folder starts with an empty content list under its container key.
            folderDataMap.put(app.container, new ArrayList<AppInfo>());
        }else{
            Toast.makeText(this, R.string.addfolder_failed, Toast.LENGTH_LONG).show();
        }
        // With continuous adding on, the component layout is reopened; otherwise it is closed if
        // still shown.
        if(main.continuously_add){ 
            createComponentDialog();
        }else{
            if(isNewCompLayoutShown())
                performToggleNewCompLayout();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hidden for every result first; requests 17 and 20 show it again because they launch
        // another activity.
        pdHandler.hideDialog();
        // Returns before either branch, so a cancelled widget result with no data never reaches
        // the id cleanup below.
        if(data==null){ // data may be null
            return;
        }
    	if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 18: {
                    this.completeAddShortCut(data);
                    if(main.continuously_add){ 
                        createComponentDialog();
                    }
                } break;
            
                case 19:{
                    this.completeAddApplication(data);
                    if(main.continuously_add){ 
                        createComponentDialog();
                    }
                }break;
                
                case 20:{
                    pdHandler.showDialog();
                    this.proceedAddWidget(data);
                } break;
                
                case 21: {
                	this.completeAddWidget(data);
                    	if(main.continuously_add){ 
                        createComponentDialog();
                    	}
                } break;
                case 17: {
                        pdHandler.showDialog();
                        proceedAddShortcut(data);
                } break;
                default: break;

            }
        } else if ((requestCode == 20 ||
                requestCode == 21) &&
                    resultCode == RESULT_CANCELED && data != null) {
            // Clean up the appWidgetId if we canceled
            int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            // -1 is the default above and means the result carried no id to release.
            if (appWidgetId != -1) {
                // Releases the id allocated in createWidgetDialog when picking or configuring is
                // cancelled.
                mAppWidgetHost.deleteAppWidgetId(appWidgetId);
            }
        }
    }
    
    private void completeAcceptCreateShortcutForApplication(Intent data){
        System.out.println("accept create shortcut!");
        Integer app_id=data.getIntExtra("extra.appinfo_id", -1);
        if(app_id==-1) Toast.makeText(this, R.string.invalid_extraappinfoid, Toast.LENGTH_LONG).show();
        if(main.shortcutAppInfoMap==null){
            Toast.makeText(this, R.string.invalid_infomap, Toast.LENGTH_LONG).show();
            return;
        }
        AppInfo app=main.shortcutAppInfoMap.get(app_id);
        if(app==null){
            Toast.makeText(this, R.string.invalid_shortcupinfo, Toast.LENGTH_LONG).show();
            return;
        }
        // Removed before adding, so an entry is used at most once even if every page is full.
        main.shortcutAppInfoMap.remove(app_id);
        // Reset before each add, as on the send-to-desk path.
        hasSpecifiedParams=false;
        // Tries the current page first, then pages 0 to total-1 in order, stopping at the first
        // that has room.
        if(!createAndAddShortcutItem(app)){
            // no space on the current page, try every page in turn
            int total=dFlipper.getChildCount();
            boolean finished=false;
            for(int i=0;i<total;i++){
                if(createAndAddShortcutItem(app,i)){
                    finished=true;
                    break;
                }
            }
            if(!finished){
                Toast.makeText(this, R.string.allpageshavenospaces, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void proceedAddWidget(Intent data){
        // 0 is the default here, so a result without an id adds nothing.
        int appWidgetId=data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        if(appWidgetId!=0){
            AppWidgetProviderInfo appWidgetProviderInfo=appWidgetManager.getAppWidgetInfo(appWidgetId);
            // Providers with a configure activity return through request 21.
            if(appWidgetProviderInfo.configure!=null){
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                intent.setComponent(appWidgetProviderInfo.configure);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                startActivityForResult(intent, 21);
            }else{
                // no configuration needed, finish adding directly
                onActivityResult(21, Activity.RESULT_OK, data);
            }
        }
    }
}
