/*
 * Shows a screen listing killable tasks and passes the chosen package names to Main.killTask. On
 * creation it asks the Main application object to refresh its task data. It then inflates one
 * selectable cell for each sticked task button and each running task, and pairs every cell with a
 * TaskItem in tasks at the index stored in the cell's tag. Tapping a cell toggles both its
 * selected state and that item's willBeKilled flag. The kill button sends every still-selected
 * package to Main and closes the screen; the close button and a BACK release close it without
 * killing anything.
 */
package com.ixdalia.SlideOnDesk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class TaskManager extends Activity {
	
	/**
	 * Holds one entry per inflated cell, in the same order as the cells; a cell's Integer tag is
	 * its index here, so the two must always be built together.
	 */
	private ArrayList<TaskItem> tasks = null;
	private Context mContext = null;
	private Main main = null;
	private LinearLayout tasksLayout = null;
	private TextView killSelected = null;
	private TextView closeBtn = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.tmanager_main);
        
        mContext = this;
        // The application object is cast to Main, which supplies the task lists, icon size,
        // settings and the killTask call used below.
        main = (Main)getApplicationContext();
        
        init();
	}
	
	private void init() {
		tasksLayout = (LinearLayout)findViewById(R.id.taskslayout);
		killSelected=(TextView)findViewById(R.id.killselected);
		closeBtn=(TextView)findViewById(R.id.closetaskmanagertitle);
		tasks=new ArrayList<TaskItem>();
		
		killSelected.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				// Only entries still marked willBeKilled with a non-empty package name are passed
				// on; the success toast appears whenever any entry was listed, even if every entry
				// was deselected.
				if(tasks.size()>0){
					for(TaskItem t : tasks){
						String pkgName = t.pkgName;
						
						if(t.willBeKilled&&pkgName!=null&&!pkgName.equals("")){
							main.killTask(pkgName);
						}
					}
					
					Toast.makeText(mContext, R.string.kill_success, Toast.LENGTH_SHORT).show();
				}else
					Toast.makeText(mContext, R.string.kill_none, Toast.LENGTH_SHORT).show();
				
				finish();
			}
		});
		
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				finish();
			}
		});
		
		loadTasksAndList();
	}
	
	private void loadTasksAndList() {
		LayoutInflater catalogInflater=LayoutInflater.from(mContext);
		// Views and entries are both emptied first so that tags restart at 0 and stay aligned with
		// tasks.
		tasksLayout.removeAllViews();
		tasks.clear();
		
		// Main is asked to refresh its lists; nothing is shown unless it reports taskLoaded
		// afterwards.
		main.performGetRunningTask();
		
		if(main.taskLoaded){
			int pad=(int)getResources().getDimension(R.dimen.tmanagericon_padding);
			// pos numbers cells across both sections: with 2 sticked task buttons and 3 running
			// tasks the tags run from 0 to 4 and tasks holds 5 entries.
			int pos=0;
			
			//stick items
			ArrayList<AppInfo> sticked=main.mStickedMixed;
			int stkCount=sticked.size();
			if(main.show_stick_items&&stkCount>0){
				AppInfo info;
				int type;
				TextView textView;
				View v = null;
					
				for(int j=0; j<stkCount; j++){
					info=sticked.get(j);
					type=info.getType();
					
					// Only sticked items whose type includes the TYPE_TASKBTN bit are listed;
					// other sticked items are skipped and take no position.
					if((type & AppInfo.TYPE_TASKBTN)==AppInfo.TYPE_TASKBTN){
						TaskItem item=new TaskItem();
		        		item.pkgName=info.pkg;
		        		item.willBeKilled=true;
		        		tasks.add(item);
		        		
		        		v=catalogInflater.inflate(R.layout.shortcutitem, null);
						textView=(TextView)v.findViewById(R.id.sitem);
				        
				        // The filtered flag marks an icon as already scaled to main.iconsize, so
				        // reopening this screen does not zoom the shared AppInfo icon a second
				        // time.
				        if(!info.filtered){
				        	info.filtered=true;
				        	info.icon=PicUtil.zoomDrawable(info.icon, main.iconsize, main.iconsize);
				        }
				        
				        v.setTag(pos);
				        
				        textView.setCompoundDrawablesWithIntrinsicBounds(null, info.icon, null, null);
				        textView.setText(info.title);
				        textView.setPadding(pad, pad, pad, pad);
				        textView.setTag(pos);
				        textView.setOnClickListener(textViewOnClickListener);
				        // Entries start marked for killing, so the cell starts selected to match.
				        textView.setSelected(item.willBeKilled);
				        
				        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.cell_width), 
				        		(int)getResources().getDimension(R.dimen.cell_height));
				        params.gravity=Gravity.CENTER;
				        v.setLayoutParams(params);
				        tasksLayout.addView(v);
				        pos++;
					}
				}
			}
			
			// Running tasks follow the sticked ones and continue the same pos count; the cell
			// setup mirrors the loop above.
			ArrayList<AppInfo> runnedTaskSource=main.mTasks;
			int rCount=runnedTaskSource.size();
			if(rCount>0){
				AppInfo t;
				View v = null;
				TextView textView;
				
				for(int i=0; i<rCount; i++){
					t=runnedTaskSource.get(i);
	        		TaskItem item=new TaskItem();
	        		item.pkgName=t.pkg;
	        		item.willBeKilled=true;
	        		tasks.add(item);
	        		
	        		v=catalogInflater.inflate(R.layout.shortcutitem, null);
					textView=(TextView)v.findViewById(R.id.sitem);
			        
			        if(!t.filtered){
			        	t.filtered=true;
			        	t.icon=PicUtil.zoomDrawable(t.icon, main.iconsize, main.iconsize);
			        }
			        
			        v.setTag(pos);
			        
			        textView.setCompoundDrawablesWithIntrinsicBounds(null, t.icon, null, null);
			        textView.setText(t.title);
			        textView.setPadding(pad, pad, pad, pad);
			        textView.setTag(pos);
			        textView.setOnClickListener(textViewOnClickListener);
			        textView.setSelected(item.willBeKilled);
			        
			        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.cell_width), 
			        		(int)getResources().getDimension(R.dimen.cell_height));
			        params.gravity=Gravity.CENTER;
			        v.setLayoutParams(params);
					tasksLayout.addView(v);
					pos++;
				}
			}
		}
	}
	
	View.OnClickListener textViewOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// A missing tag leaves index at -1, which fails the range check, so the tap does
        	// nothing.
        	int index = -1;
        	
            if (v.getTag()!=null){
                index = (Integer)v.getTag();
            }
            
            if(index>=0&&index<tasks.size()){
            	// The selected state is flipped first and then copied into the matching entry, so
            	// the view and willBeKilled stay in agreement.
            	v.setSelected(!v.isSelected());
            	
            	TaskItem item=tasks.get(index);
        		item.willBeKilled=v.isSelected();
            }
        }
    };
	
	/**
	 * Selection state for one cell: the package to pass to killTask and whether it is still
	 * selected.
	 */
	class TaskItem{
		String pkgName=null;
		boolean willBeKilled=false;
	}
	
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
		// HOME and BACK presses are consumed here and never reach the default handling; BACK acts
		// only on release.
		boolean handled = true;

		if(event.getAction()==KeyEvent.ACTION_DOWN){
			int keyCode=event.getKeyCode();
			
			switch(keyCode){
				case KeyEvent.KEYCODE_HOME:
				case KeyEvent.KEYCODE_BACK:
					break;
				default:
					handled=super.dispatchKeyEvent(event);
					break;
			}
		}else if(event.getAction()==KeyEvent.ACTION_UP){
        	int keyCode=event.getKeyCode();
        	
        	switch(keyCode){
        		case KeyEvent.KEYCODE_BACK:
        			// A canceled BACK release does not close the screen.
        			if (!event.isCanceled())
        				this.finish();
        			
					break;
        		default:
        			handled=super.dispatchKeyEvent(event);
					break;
        	}
		}else
			handled=super.dispatchKeyEvent(event);

		return handled;
	}

	
}
