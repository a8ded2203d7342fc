/*
 * Lets the user reorder a working copy of the sticked or favourite app list by tapping a source
 * row and then a destination row; nothing reaches Main until OK is pressed. onCreate must run
 * getConstance first, because it reads the intent extras and builds the list and adapter that
 * setView and the click listeners use. OK saves the new order into Main and rebuilds its items,
 * while Cancel or Back with no source chosen discards it; both go through sendResult, which closes
 * the activity.
 */
package com.ixdalia.SlideOnDesk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SequenceChanger extends Activity {
	/**
	 * Read by sendResult to choose between saving and discarding.
	 */
	boolean confirm = false;
	/**
	 * False while waiting for the source tap, true while waiting for the destination tap.
	 */
	boolean sourceSelected = false;
	boolean inSettings = false;
	/**
	 * Also indexes the three-entry array in showTips, so any value outside 0 to 2 throws there.
	 */
	int list_id = 0;
	int sourceIndex = 0;
	int destinationIndex = 0;
	ArrayList<AppInfo> list = null;
	AppInfo targetAppInfo = null;
	ListAdapter adapter = null;
	Main main;
	Intent mIntent;
	Context mContext;
	private TextView scTip;
	private ListView scList;
	private Button btnOK;
	private Button btnCancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sequence_changer);
		getConstance();
		findViewGroup();
		setListener();
		setView();
	}
	
	/**
	 * getExtras must be non-null or the getInt call fails. The list holds new AppInfo objects, so
	 * reordering it leaves main.mSticked and main.mFav in their old order until saveList runs.
	 */
	private void getConstance() {
		main = (Main) getApplicationContext();
		mContext = this;
		mIntent = new Intent(mContext, MainActivity.class);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		list_id = bundle.getInt("_id");
		inSettings = bundle.getBoolean("inSettings");
		prepareList();
		adapter = new ListAdapter(list, mContext);
	}

	private void findViewGroup() {
		scTip = (TextView) findViewById(R.id.sctip);
		scList = (ListView) findViewById(R.id.sclist);
		btnOK = (Button) findViewById(R.id.scok);
		btnCancel = (Button) findViewById(R.id.sccancel);
	}
	
	private void setListener() {
		btnOK.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirm = true;
				sendResult();
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirm = false;
				sendResult();
			}
		});
		scList.setOnItemClickListener(new ListSelector());
	}
	
	private void prepareList() {
		if (list == null) {
			list = new ArrayList<AppInfo>();
			list.clear();
		}
		// An unknown list_id leaves the list empty.
		switch (list_id) {
		case Main.ID_STICKED:
			for (AppInfo i : main.mSticked)
				list.add(new AppInfo(i));
			break;
		case Main.ID_FAV:
			for (AppInfo i : main.mFav)
				list.add(new AppInfo(i));
			break;
		default:
			break;
		}
	}
	
	/**
	 * The reordered list becomes a component-name string; favourites are also stored under the id
	 * of the favourite tag at main.curFavTagIndex before being written and rebuilt.
	 */
	private void saveList() {
		String s = MainActivity.listToComponentNameString(list);
		switch (list_id) {
		case Main.ID_STICKED:
			main.sticked_items = s;
			main.putStickItemsSettings();
			main.performSetupStickedItems();
			break;
		case Main.ID_FAV:
			main.fav_items = s;
			FavInfo info = main.favInfoList.get(main.curFavTagIndex);
			main.favDataMap.put(info.id, main.fav_items);
			main.putFavTagContent(info.id);
			main.performSetupFavItems();
			break;
		default:
			break;
		}
	}
	
	private void setView() {
		showTips();
		if (adapter == null)
			adapter = new ListAdapter(list, mContext);
		scList.setAdapter(adapter);
	}
	
	private void showTips() {
		String[] prefStrings = new String[] {"", getString(R.string.prefs1), getString(R.string.prefs2)};
		if (!sourceSelected)
			scTip.setText(getString(R.string.hint_nowchange) + prefStrings[list_id] + "\n" + getString(R.string.sc_selectsource));
		else
			scTip.setText(getString(R.string.hint_nowselected) + targetAppInfo.title + "\n" + getString(R.string.sc_selectdestination));
		scTip.invalidate();
	}
	
	/**
	 * The launching intent is returned as the result in both cases; when not opened from settings,
	 * MainActivity is started before this activity finishes.
	 */
	private void sendResult() {
		Intent it = getIntent();
		if (confirm) {
			saveList();
			Toast.makeText(mContext, getString(R.string.settingssaved), Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK, it);
		} else {
			setResult(RESULT_CANCELED, it);
			Toast.makeText(mContext, getString(R.string.settingsaborted), Toast.LENGTH_SHORT).show();
		}
		if (!inSettings)
			startActivity(mIntent);
		finish();
	}
	
	/**
	 * Back first clears a pending source choice and its highlight; only a Back with no source
	 * chosen cancels the whole edit. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (!sourceSelected) {
				confirm = false;
				sendResult();
			} else {
				sourceSelected = false;
				targetAppInfo = null;
				destinationIndex = sourceIndex = 0;
				adapter.setSourceIndex(-1);
				adapter.notifyDataSetChanged();
				showTips();
			}
			handled = true;
			break;
		}
		if (!handled)
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}
	
	/**
	 * Its sourceIndex and destinationIndex are only highlight positions, kept apart from the
	 * activity's fields, with -1 meaning none. It shares the activity's list object, so a reorder
	 * shows after notifyDataSetChanged.
	 */
	private class ListAdapter extends BaseAdapter {
		
		private List<AppInfo> list = new ArrayList<AppInfo>();
		private Context context;
		private LayoutInflater la;
		
		int sourceIndex = -1;
		int destinationIndex = -1;
		
		public ListAdapter(List<AppInfo> list, Context context) {
			this.list = list;
			this.context = context;
		}
		
		public int getCount() {
			return list.size();
		}
		
		public Object getItem(int position) {
			return list.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position >= list.size()) {
				return null;
			}
			if (convertView == null) {
				la = LayoutInflater.from(context);
				convertView = la.inflate(R.layout.normallistitem, null);
				ListViewHolder holder = new ListViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.normallisttitletext);
				convertView.setTag(holder);
			}
			ListViewHolder holder = (ListViewHolder) convertView.getTag();
			AppInfo info = list.get(position);
			holder.text.setCompoundDrawablePadding(5);
			holder.text.setText(info.title);
			// Each icon is scaled to main.iconsize once and flagged, so later calls reuse the
			// scaled drawable stored back into the AppInfo.
			if(!info.filtered) {
				info.icon = PicUtil.zoomDrawable(info.icon, main.iconsize, main.iconsize);
				info.filtered = true;
			}
			holder.text.setCompoundDrawablesWithIntrinsicBounds(info.icon, null, null, null);
			
			// Destination is checked first, so a row that is both gets the destination colour.
			if (position == destinationIndex)
				convertView.setBackgroundColor(getResources().getColor(R.color.aquamarine));
			else if (position == sourceIndex)
				convertView.setBackgroundColor(getResources().getColor(R.color.tomato));
			else
				convertView.setBackgroundColor(0x00000000);
			
			return convertView;
		}
		
		public void setSourceIndex(int sourceIndex) {
			this.sourceIndex = sourceIndex;
		}
		
		public void setDestinationIndex(int destinationIndex) {
			this.destinationIndex = destinationIndex;
		}
	}
	
	private class ListViewHolder {
		TextView text;
	}
	
	/**
	 * The first tap records and highlights the source; the second moves that item to the tapped
	 * position and resets to wait for a new source.
	 */
	private class ListSelector implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			AppInfo app = (AppInfo)parent.getItemAtPosition(position);
			if(!sourceSelected) {
				sourceIndex = position;
				AppInfo sourceAppInfo = app;
				targetAppInfo = sourceAppInfo;
				sourceSelected = true;
				adapter.setSourceIndex(sourceIndex);
				adapter.setDestinationIndex(-1);
				adapter.notifyDataSetChanged();
			} else {
				destinationIndex = position;
				adapter.setDestinationIndex(destinationIndex);
				adapter.setSourceIndex(-1);
				// Tapping the source again only shows a toast; the list is unchanged.
				if (sourceIndex == destinationIndex) {
					Toast.makeText(mContext, getString(R.string.doubleselected), Toast.LENGTH_SHORT).show();
				} else {
					AppInfo source = list.get(sourceIndex);
					// Moving down inserts before removing: with [A,B,C,D], source 1 and
					// destination 3, add gives [A,B,C,B,D] and remove gives [A,C,B,D], so B lands
					// at 2, which is why the highlight becomes destination minus one. Moving up
					// removes first: source 3 and destination 1 give [A,B,C] then [A,D,B,C], with
					// D at the tapped row.
					if (sourceIndex < destinationIndex) {
						list.add(destinationIndex, source);
						list.remove(sourceIndex);
						adapter.setDestinationIndex(Math.max(0, destinationIndex - 1));
					} else {
						list.remove(sourceIndex);
						list.add(destinationIndex, source);
					}
					scList.post(new Runnable() {
						
						@Override
						public void run() {
							if (adapter == null)
								adapter = new ListAdapter(list, mContext);
							adapter.notifyDataSetChanged();
						}
					});
					Toast.makeText(mContext, getString(R.string.seqchanged), Toast.LENGTH_SHORT).show();
				}
				adapter.notifyDataSetChanged();
				sourceSelected = false;
				targetAppInfo = null;
				// Back to the two-tap start state, so the next tap picks a new source.
				destinationIndex = sourceIndex = 0;
			}
			showTips();
		}
	}
}
