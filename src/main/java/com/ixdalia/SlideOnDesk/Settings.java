/*
 * Shows the launcher's preference screen, loaded from R.xml.settings, and saves it back only when
 * Back is pressed. onCreate must run its steps in order: getConstance fetches the shared Main
 * application object, findViewGroup binds each preference by key, setListeners attaches click
 * actions, and loadPreference copies stored values from main.sett into the widgets and fills
 * summaries. A change listener keeps summaries current while the screen is shown. On Back,
 * applyPreference writes every widget into main.editor and commits, then Main reloads its settings
 * and MainActivity is relaunched.
 */
package com.ixdalia.SlideOnDesk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Debug.MemoryInfo;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * Also listens to main.sett so summaries can be redrawn when a stored value changes.
 */
public class Settings extends PreferenceActivity implements OnSharedPreferenceChangeListener
{
	/**
	 * mContext is this activity, used wherever dialogs, toasts or intents need a Context.
	 */
	Context mContext;
	Main main;
	Intent mIntent;
	/**
	 * Reused on every setSummaries call; Debug.getMemoryInfo overwrites its fields each time.
	 */
	MemoryInfo dbm=new MemoryInfo();
		
	/**
	 * Preference key names under short aliases. Several equal the keys bound in findViewGroup,
	 * e.g. ORI and "permit_orientate", so renaming one side breaks the link.
	 */
	static final String 	
		PC="pages_count",
    DP="default_page",
    RS="run_service",
    DLS="desktop_lock_state",
    IBU="is_beta_user",
    STC="sent_task_cleaner",
    SEPH="show_empty_page_hint",
    SUG="shown_user_guide",
    EF="enable_floatbar",
    FC="fav_tags_counter",
    FT="fav_tags",
    FI="fav_items",
    FTI="fav_tag_item",
    CFTI="current_fav_tag_index",
    HFD="hide_floatbar_delay",
    SI="sticked_items",
    CA="continuously_add",
    SPB="show_page_border",
    SPD="show_page_directly",
    SSI="show_stick_item",
    LQ="lower_quality",
    ORI="permit_orientate",
    SWP="scroll_wp",
    SFPS="show_fps",
    RF="rotate_flipper",
    SH="show_hints",
    MBA="mainbtn_anim_a",
    HI="hide_icons",
    PS="prior_show",
    FSAL="fullscreen_applist",
    ASFTB="always_show_fav_tags_btn",
    EIS="edit_item_sequence",
    EFS="edit_fav_sequence",
    DFS="desk_fast_scroll",
    AFS="app_fast_scroll",
    DFSS="desk_fs_sensitivity",
    AFSS="app_fs_sensitivity",
    FISBN="folder_item_sort_by_name",
    VUL="viewed_update_log",
    ET="enable_theme",
    ATWP="apply_theme_wallpaper",
    EGESB="enable_gesb",
    EHFB="enable_hapticfeedback",
    ACF="app_cycle_flipping",
    DCF="desk_cycle_flipping",
    EGSM="enable_gsm",
    GR="gesture_reverse",
    EHO="enable_holooutline";
	/**
	 * Package names joined by '|'; the link is opened by the online user guide row.
	 */
	static final String 
	DEFAULT_STICKED_ITEMS="com.android.contacts|com.android.mms|com.android.camera|com.android.browser",
    LINK_ONLINEUSERGUIDE="http://docs.example/slideondesk_userguide.html";
	
	/**
	 * Plain rows that either run an action when clicked or only show debug figures in their
	 * summary.
	 */
	private Preference about,
	lapps,
	lrt,
	it,
	mem,
	cis,
	cfs,
	km,
	tl,
	ul,
	ugl,
	oug;
	/**
	 * Each checkbox is read in loadPreference and written in applyPreference; adding one needs
	 * both places.
	 */
	private CheckBoxPreference pori,
	pspb,
	pspd,
	pssi,
	plq,
	pca,
	pswp,
	psfps,
	prs,
	pdfs,
	pafs,
	psh,
	pmba,
	pfisbn,
	pef,
	pseph,
	pegesb,
	pegsm,
	pgr,
	prf,
	pasftb,
	pfsal,
	pehfb,
	pdcf,
	pacf,
	peho;
	private ListPreference ps,pdfss,pafss;
	private EditTextPreference eis,efs,hfd;
  /**
   * Entry values cached in loadPreference to pick default list values.
   */
  CharSequence[] psItems,fssItems;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before findViewGroup, since findPreference only finds keys in the inflated
		// hierarchy.
		addPreferencesFromResource(R.xml.settings);
		getConstance();
		findViewGroup();
		setListeners();
		loadPreference();
		CharSequence title=about.getTitle();
		// Turns a title T into "T (V" plus the version string plus ")".
		about.setTitle(title+" (V"+getString(R.string.version)+")");
	}
	
	// Registered on each resume and dropped in onPause, so summaries follow changes whenever the
	// screen is shown.
	protected void onResume()
	{
		super.onResume();
		System.out.println("register on shared preference change listener!");
		(main.sett).registerOnSharedPreferenceChangeListener(this);
	}
	
	protected void onPause() 
  {
		super.onPause();
    System.out.println("unregister on shared preference change listener!");
    (main.sett).unregisterOnSharedPreferenceChangeListener(this);
  }
	
	private void getConstance()
	{
		// The application object must be a Main, or this cast throws ClassCastException.
		main=(Main)getApplicationContext();
		mContext=this;
		// Kept for the Back handler, which relaunches MainActivity with it.
		mIntent=new Intent(mContext,MainActivity.class);
	}
	
	private void findViewGroup()
	{
		about=findPreference("about");
		lapps=findPreference("debug_lapps");
		lrt=findPreference("debug_lrt");
		it=findPreference("debug_it");
		mem=findPreference("debug_mem");
		cis=findPreference("change_item_sequence");
		cfs=findPreference("change_fav_sequence");
		km=findPreference("kill_me");
		tl=findPreference("thanks_list");
		ul=findPreference("update_log");
		ugl=findPreference("update_glink");
		oug=(Preference)findPreference("online_userguide");
		pori=(CheckBoxPreference)findPreference("permit_orientate");
		pspb=(CheckBoxPreference)findPreference("show_page_border");
		pspd=(CheckBoxPreference)findPreference("show_page_directly");
		pssi=(CheckBoxPreference)findPreference("show_stick_item");
		plq=(CheckBoxPreference)findPreference("lower_quality");
		pca=(CheckBoxPreference)findPreference("continuously_add");
		pswp=(CheckBoxPreference)findPreference("scroll_wp");
		psfps=(CheckBoxPreference)findPreference("show_fps");
		prs=(CheckBoxPreference)findPreference("run_service");
		pdfs=(CheckBoxPreference)findPreference("desk_fast_scroll");
		pafs=(CheckBoxPreference)findPreference("app_fast_scroll");
		psh=(CheckBoxPreference)findPreference("show_hints");
		pmba=(CheckBoxPreference)findPreference("mainbtn_anim_a");
		pfisbn=(CheckBoxPreference)findPreference("folder_item_sort_by_name");
		pef=(CheckBoxPreference)findPreference("enable_floatbar");
		pseph=(CheckBoxPreference)findPreference("show_empty_page_hint");
		pegesb=(CheckBoxPreference)findPreference("enable_gesb");
		pegsm=(CheckBoxPreference)findPreference("enable_gsm");
		pgr=(CheckBoxPreference)findPreference("gesture_reverse");
		prf=(CheckBoxPreference)findPreference("rotate_flipper");
		pasftb=(CheckBoxPreference)findPreference("always_show_fav_tags_btn");
		pfsal=(CheckBoxPreference)findPreference("fullscreen_applist");
		pehfb=(CheckBoxPreference)findPreference("enable_hapticfeedback");
		pdcf=(CheckBoxPreference)findPreference("desk_cycle_flipping");
		pacf=(CheckBoxPreference)findPreference("app_cycle_flipping");
		peho=(CheckBoxPreference)findPreference("enable_holooutline");
		eis=(EditTextPreference)findPreference("edit_item_sequence");
		efs=(EditTextPreference)findPreference("edit_fav_sequence");
		hfd=(EditTextPreference)findPreference("hide_floatbar_delay");
		ps=(ListPreference)findPreference("prior_show");
		pdfss=(ListPreference)findPreference("desk_fs_sensitivity");
    pafss=(ListPreference)findPreference("app_fs_sensitivity");
	}
	
	private void setListeners()
	{
		cis.setOnPreferenceClickListener(new OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference preference) 
	    {
      	// Both sequence rows share one request code and differ only by the list id sent, so
      	// onActivityResult treats them the same.
      	sendBundleToSequenceChanger(Main.CODE_SEQUENCECHANGER,Main.ID_STICKED);
        return true;
      }
    });

    cfs.setOnPreferenceClickListener(new OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference preference) 
      {
      	sendBundleToSequenceChanger(Main.CODE_SEQUENCECHANGER,Main.ID_FAV);
        return true;
      }
    });

    km.setOnPreferenceClickListener(new OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference preference) 
	    {
        Dialog dialog = new AlertDialog.Builder(mContext)
        .setTitle(getString(R.string.warning_title))
        .setMessage(getString(R.string.killme_message))
        .setPositiveButton(getString(R.string.ok5_title), new DialogInterface.OnClickListener() 
        {
          public void onClick(DialogInterface dialog, int whichButton)  
          {
          	// On API level ECLAIR_MR1 (7) or lower it only sets Main's requestExit flag. Newer
          	// levels show a hint toast and open this package's app detail page through Main. In
          	// both branches the settings screen then finishes.
          	if(main.apiLevel<=Build.VERSION_CODES.ECLAIR_MR1)
          	{
          		main.requestExit=true;
          	}
          	else
          	{
          		Toast.makeText(mContext, getString(R.string.hint_forcestop), Toast.LENGTH_SHORT).show();
          		AppInfo app=new AppInfo();
          		app.pkg=getPackageName();
          		main.viewAppDetail(mContext,app);
          	}
          	finish();
          }
        })
        .setNegativeButton(getString(R.string.cancel5_title), new DialogInterface.OnClickListener()  
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {
            dialog.dismiss();
          }
        })
        .create();
        dialog.show();
        return true;
      }
    });

    tl.setOnPreferenceClickListener(new OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference preference) 
      {
    	  main.showThanksListDialog(mContext);
    	  return true;
      }
    });

    ul.setOnPreferenceClickListener(new OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference preference) 
      {
        main.showUpdateLogDialog(mContext);
        return true;
      }
    });

    // Built once from this package's name and reused on every click of the update row.
    final Intent marketIntent=new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pname:"+getPackageName()));
    ugl.setOnPreferenceClickListener(new OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference preference) 
      {
        main.startActivitySafely(mContext,marketIntent);
        return true;
      }
    });

    final Intent linkIntent=new Intent(Intent.ACTION_VIEW,Uri.parse(Settings.LINK_ONLINEUSERGUIDE));
    oug.setOnPreferenceClickListener(new OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference preference) 
      {
        // No active network, or one that is not connected, gives only a toast. A connection that
        // is not Wi-Fi asks before opening the link, and Wi-Fi opens it at once.
        NetworkInfo nInfo=(main.cManager).getActiveNetworkInfo();
        if((nInfo==null)||(!nInfo.isConnected()))
        {
        	Toast.makeText(mContext,R.string.networknotavailable,Toast.LENGTH_SHORT).show();
        }
        else
        {
        	int type=nInfo.getType();
        	if(type!=ConnectivityManager.TYPE_WIFI)
        	{
        		AlertDialog.Builder dialog=new AlertDialog.Builder(mContext)
        		.setMessage(R.string.warningcostdatausage_content)
        		.setTitle(R.string.warning_title2)
        		.setPositiveButton(R.string.ok2_title,new DialogInterface.OnClickListener()
        		{
        			public void onClick(DialogInterface dialog,int which)
        			{
        				main.startActivitySafely(mContext,linkIntent);
        			}
        		})
        		.setNegativeButton(R.string.cancel2_title,new DialogInterface.OnClickListener()
        		{
        			public void onClick(DialogInterface dialog,int which)
        			{
        				dialog.dismiss();
        			}
        		});
        		dialog.show();
        	}
        	else
        	{
        		main.startActivitySafely(mContext,linkIntent);
        	}
        }
        return true;
      }
    });
	}
	
	private void loadPreference()
	{
		// The second argument is used only when the key is missing, so these literals are the
		// values a fresh install shows.
		pori.setChecked(main.sett.getBoolean(pori.getKey(),true));
		pssi.setChecked(main.sett.getBoolean(pssi.getKey(),true));
		plq.setChecked(main.sett.getBoolean(plq.getKey(),false));
		pca.setChecked(main.sett.getBoolean(pca.getKey(),true));
		pswp.setChecked(main.sett.getBoolean(pswp.getKey(),true));
		psfps.setChecked(main.sett.getBoolean(psfps.getKey(),false));
		prs.setChecked(main.sett.getBoolean(prs.getKey(),false));
		pdfs.setChecked(main.sett.getBoolean(pdfs.getKey(),true));
		pafs.setChecked(main.sett.getBoolean(pafs.getKey(),false));
		psh.setChecked(main.sett.getBoolean(psh.getKey(),true));
		pmba.setChecked(main.sett.getBoolean(pmba.getKey(),false));
		pfisbn.setChecked(main.sett.getBoolean(pfisbn.getKey(),false));
		pef.setChecked(main.sett.getBoolean(pef.getKey(),true));
		pspb.setChecked(main.sett.getBoolean(pspb.getKey(),false));
		pspd.setChecked(main.sett.getBoolean(pspd.getKey(),true));
		pseph.setChecked(main.sett.getBoolean(pseph.getKey(),true));
		pegesb.setChecked(main.sett.getBoolean(pegesb.getKey(),false));
		pegsm.setChecked(main.sett.getBoolean(pegsm.getKey(),false));
		pgr.setChecked(main.sett.getBoolean(pgr.getKey(),false));
		prf.setChecked(main.sett.getBoolean(prf.getKey(),false));
		pasftb.setChecked(main.sett.getBoolean(pasftb.getKey(),false));
		pfsal.setChecked(main.sett.getBoolean(pfsal.getKey(),false));
		pehfb.setChecked(main.sett.getBoolean(pehfb.getKey(),true));
		pdcf.setChecked(main.sett.getBoolean(pdcf.getKey(),true));
		pacf.setChecked(main.sett.getBoolean(pacf.getKey(),true));
		peho.setChecked(main.sett.getBoolean(peho.getKey(),false));
		// The first entry value of prior_show is its default.
		psItems=ps.getEntryValues();
		ps.setValue(main.sett.getString(ps.getKey(),psItems[0].toString()));
		fssItems=pdfss.getEntryValues();
    // fssItems comes only from pdfss's entries and index 2 is taken as the default for both
    // sensitivity lists, so desk_fs_sensitivity needs at least three entries.
    pdfss.setValue(main.sett.getString(pdfss.getKey(),fssItems[2].toString()));
    pafss.setValue(main.sett.getString(pafss.getKey(),fssItems[2].toString()));
		setSummaries();
	}
	
	private void setSummaries()
	{
		System.out.println("set summaries!");
		// Load timings kept by Main, shown as bare numbers without units.
		lapps.setSummary(Long.toString(main.load_apps_time));
		lrt.setSummary(Long.toString(main.load_recent_tasks_time));
		it.setSummary(Long.toString(main.bg_init_time));
		// Fills total PSS, private dirty and shared dirty, which Android reports in kilobytes,
		// joined as "a, b, c".
		Debug.getMemoryInfo(dbm);
		mem.setSummary(new StringBuilder().
				append(dbm.getTotalPss()).
				append(", ").
				append(dbm.getTotalPrivateDirty()).
				append(", ").
				append(dbm.getTotalSharedDirty()).
				toString());
		// The edit fields are reset from Main's copies, except on a preference change, where
		// they keep the text typed into them until Back applies it.
		if(!keepTypedTexts) eis.setText(main.sticked_items);
		// Summaries always show Main's stored values, so typed but unsaved text shows only in the
		// edit box.
		eis.setSummary(main.sticked_items);
		if(!keepTypedTexts) efs.setText(main.fav_items);
		efs.setSummary(main.fav_items);
		if(!keepTypedTexts) hfd.setText(String.valueOf(main.hide_floatbar_delay));
		hfd.setSummary(String.valueOf(main.hide_floatbar_delay));
		// getEntry gives the label shown for the current value, not the stored value.
		ps.setSummary(ps.getEntry());
		pdfss.setSummary(pdfss.getEntry());
    pafss.setSummary(pafss.getEntry());
	}
	
	private void applyPreference()
	{
		main.editor.putBoolean(pori.getKey(),pori.isChecked());
		main.editor.putBoolean(pssi.getKey(),pssi.isChecked());
		main.editor.putBoolean(plq.getKey(),plq.isChecked());
		main.editor.putBoolean(pca.getKey(),pca.isChecked());
		main.editor.putBoolean(pswp.getKey(),pswp.isChecked());
		main.editor.putBoolean(psfps.getKey(),psfps.isChecked());
		main.editor.putBoolean(prs.getKey(),prs.isChecked());
		main.editor.putBoolean(pdfs.getKey(),pdfs.isChecked());
		main.editor.putBoolean(pafs.getKey(),pafs.isChecked());
		main.editor.putBoolean(psh.getKey(),psh.isChecked());
		main.editor.putBoolean(pmba.getKey(),pmba.isChecked());
		main.editor.putBoolean(pfisbn.getKey(),pfisbn.isChecked());
		main.editor.putBoolean(pef.getKey(),pef.isChecked());
		main.editor.putBoolean(pspb.getKey(),pspb.isChecked());
		main.editor.putBoolean(pspd.getKey(),pspd.isChecked());
		main.editor.putBoolean(pseph.getKey(),pseph.isChecked());
		main.editor.putBoolean(pegesb.getKey(),pegesb.isChecked());
		main.editor.putBoolean(pegsm.getKey(),pegsm.isChecked());
		main.editor.putBoolean(pgr.getKey(),pgr.isChecked());
		main.editor.putBoolean(prf.getKey(),prf.isChecked());
		main.editor.putBoolean(pasftb.getKey(),pasftb.isChecked());
		main.editor.putBoolean(pfsal.getKey(),pfsal.isChecked());
		main.editor.putBoolean(pehfb.getKey(),pehfb.isChecked());
		main.editor.putBoolean(pdcf.getKey(),pdcf.isChecked());
		main.editor.putBoolean(pacf.getKey(),pacf.isChecked());
		main.editor.putBoolean(peho.getKey(),peho.isChecked());
		// Literal keys equal SI and FI; the fields' own keys are not used here.
		main.editor.putString("sticked_items",eis.getText());
		main.editor.putString("fav_items",efs.getText());
		main.editor.putString(ps.getKey(),ps.getValue());
		main.editor.putString(pdfss.getKey(),pdfss.getValue());
    main.editor.putString(pafss.getKey(),pafss.getValue());
		// A value that will not parse becomes -1, and any negative result falls back to 5000, e.g.
		// "abc" gives 5000, "-3" gives 5000, "0" stays 0.
		int delayTime;
		try
		{
			delayTime=Integer.parseInt(hfd.getText());
		}
		catch(NumberFormatException e)
		{
			delayTime=-1;
		}
		if(delayTime<0)
		{
			delayTime=5000;
		}
		// Stored as a string, not an int, so readers must parse it.
		main.editor.putString(hfd.getKey(),String.valueOf(delayTime));
		// commit writes at once and blocks, so the values are on disk before Main reloads them on
		// Back.
		main.editor.commit();
		Toast.makeText(this, getString(R.string.hint_settingssaved), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * True only while onSharedPreferenceChanged is redrawing summaries.
	 */
	private boolean keepTypedTexts=false;

	public void onSharedPreferenceChanged(SharedPreferences sp,String key) {
		System.out.println("on shared preference changed!");
		// Set and reset around the call so only this path keeps the typed texts.
		keepTypedTexts=true;
		setSummaries();
		keepTypedTexts=false;
	}
	
	private void sendBundleToSequenceChanger(int code,int id)
  {
    Intent intent=new Intent();
    intent.setClass(mContext,SequenceChanger.class);
    Bundle bundle=new Bundle();
    // Extras read by SequenceChanger: "_id" picks the list and "inSettings" marks that it was
    // opened from here.
    bundle.putInt("_id",id);
    bundle.putBoolean("inSettings",true);
    intent.putExtras(bundle);
    startActivityForResult(intent,code);
  }
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) 
	{
		switch(requestCode) 
		{
		case Main.CODE_SEQUENCECHANGER:
			// Only RESULT_OK redraws summaries, which read Main's sticked_items and fav_items, and
			// with keepTypedTexts false it also resets the edit boxes to those values.
			if(resultCode==Activity.RESULT_OK)
			{
				setSummaries();
			}
			break;
		}
	}
	
	public boolean onKeyDown(int keyCode,KeyEvent event)
  {
  	boolean handled=false;
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				// Back is the only exit that saves: widgets are committed first, getSettings runs
				// only after that, then MainActivity is started and this screen closes.
				applyPreference();
				main.getSettings();
				main.startActivitySafely(mContext,mIntent);
				finish();
				handled=true;
				break;
			}
		}
		// Other keys go to the default handling.
		return(handled||super.onKeyDown(keyCode,event));
  }
}
