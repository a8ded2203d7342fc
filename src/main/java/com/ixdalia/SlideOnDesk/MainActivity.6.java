package com.ixdalia.SlideOnDesk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;

public class MainActivity extends Activity implements Main.LoadPreferencesListener {
	boolean port;
	private SidebarHScroll sScroll_port;
	private LinearLayout oprBar;
	private SidebarVScroll sScroll_land;
	////////////////operation bar
	private TextView quickMenu;
	private TextView quickSearch;
	private TextView quickMainBtn;
	private TextView quickPreview;
	////////////////bottom tabs
	private FrameLayout frameRecent, frameAppList, frameMyFav, topBarLayout;
	private TextView topBarMenu, topBarTagMenu;
	
	private MainBtn mainBtn;
	private Context mContext = null;
	private LayoutInflater inflater = null;
	private Main main = null;
	
	/*
	 * 
	 * appsFilterState: 
	 * 0 - show apps(all)
	 * 1 - show users' apps
	 * 2 - show system' apps
	 */
	private int appsFilterState = 0;
	
	private View topMenuView = null;
	private PopupWindow topMenuWindow = null;

	private View topTagMenuView = null;
	private PopupWindow topTagMenuWindow = null;
	private RadioGroup tagsGroup = null;
	private ArrayList<View> topTagItemsCache = null;

	private View changeSeqWindowView = null;
	private PopupWindow changeSeqWindow = null;
	
	private Drawable borderLine4Port = null;
	private Drawable windowBG = null;
	
	/**
	 * Only the scroll view for the current orientation gets the listener. The other one is not
	 * used in that layout.
	 */
	private void setScrollBarListener() {
		if(port) {
			sScroll_port.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Animation anim = oprBar.getAnimation();
					// Only close the operation bar when it is shown and no animation is still
					// running on it. Toggling mid-animation would start a second transition.
					// Returning false lets the scroll view still handle the touch.
					if(isOprBarShown() && (anim == null || anim.hasEnded()))
						performToggleOprBar();
					return false;
				}
			});
		} else {
			sScroll_land.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Animation anim = oprBar.getAnimation();
					if(isOprBarShown() && (anim == null || anim.hasEnded()))
						performToggleOprBar();
					return false;
				}
			});
		}
	}
	
	/**
	 * Caches the two child views of one tag row so they are looked up only once per row.
	 */
	private class TagHolder {
		RadioButton radio = null;
		ImageButton editName = null;
	}
	
	/**
	 * Each quick tool opens its target only if it is not already open, then closes the quick tools
	 * layout.
	 */
	private void setQuickToolsListeners() {
		quickMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isMenuLayoutShown())
					performToggleMenuLayout();
				if(isQuickToolsLayoutShown())
					performToggleQuickTools();
			}
		});
		quickSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isSearchFrameShown())
					performToggleSearchFrame();
				if(isQuickToolsLayoutShown())
					performToggleQuickTools();
			}
		});
		quickMainBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainBtn.performClick();
				if(isQuickToolsLayoutShown())
					performToggleQuickTools();
			}
		});
		quickPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPreview();
				if(isQuickToolsLayoutShown())
					performToggleQuickTools();
			}
		});
	}
	
	private void setTabBtnListeners() {
		frameRecent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tab indices are 0 for recent, 1 for the app list and 2 for favourites.
				setTabIndex(0, false);
			}
		});
		
		frameAppList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTabIndex(1, false);
			}
		});
		
		frameMyFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTabIndex(2, false);
			}
		});
		
		topBarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				main.expandStatusBar();
			}
		});
		
		topBarMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu content is inflated and wired only once. Later clicks reuse it.
				if(topMenuView==null) {
					topMenuView = inflater.inflate(R.layout.topmenu, null);
					RadioButton btn = (RadioButton)topMenuView.findViewById(R.id.radioallapps);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The filter values follow the appsFilterState meanings listed above.
							appsFilterState = 0;
							postUpdateAppList();
							topMenuWindow.dismiss();
						}
					});
					RadioButton btn1 = (RadioButton)topMenuView.findViewById(R.id.radiouserapps);
					btn1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							appsFilterState = 1;
							postUpdateAppList();
							topMenuWindow.dismiss();
						}
					});
					RadioButton btn2 = (RadioButton)topMenuView.findViewById(R.id.radiosysapps);
					btn2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							appsFilterState = 2;
							postUpdateAppList();
							topMenuWindow.dismiss();
						}
					});
					TextView sendToBtn = (TextView) topMenuView.findViewById(R.id.senditemsto);
					// The skin is applied only when theming is on and a selector was produced.
					// Otherwise the layout's own background stays.
					if(main.enable_theme) {
						StateListDrawable btnSelector = makeSkinForBtn();
						if(btnSelector != null)
							sendToBtn.setBackgroundDrawable(btnSelector);
					}
					sendToBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							createAndShowSendToPopupWindow();
							topMenuWindow.dismiss();
						}
					});
					TextView hideAppIcon = (TextView) topMenuView.findViewById(R.id.hideappiconbtn);
					if(main.enable_theme) {
						StateListDrawable btnSelector = makeSkinForBtn();
						if(btnSelector != null)
							hideAppIcon.setBackgroundDrawable(btnSelector);
					}
					hideAppIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							createAndShowHideIconPopupWindow();
							topMenuWindow.dismiss();
						}
					});
					TextView changeSeqBtn = (TextView) topMenuView.findViewById(R.id.changesequencebtn);
					if(main.enable_theme) {
						StateListDrawable btnSelector = makeSkinForBtn();
						if(btnSelector != null)
							changeSeqBtn.setBackgroundDrawable(btnSelector);
					}
					changeSeqBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							createAndShowChangeSeqPopupWindow();
							topMenuWindow.dismiss();
						}
					});
					if(main.enable_theme) {
						borderLine4Port = main.tHelper.getSkinDrawable(28);
						if(borderLine4Port != null) {
							ImageView bdLine = (ImageView) topMenuView.findViewById(R.id.topmenuborderline1);
							bdLine.setImageDrawable(borderLine4Port);
						}
					}
				}
				if(topMenuWindow==null) {
					topMenuWindow = new PopupWindow(topMenuView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					topMenuWindow.setBackgroundDrawable(windowBG);
					topMenuWindow.setAnimationStyle(R.style.dialog_slidedownmenu_anim);
					topMenuWindow.setOutsideTouchable(true);
					topMenuWindow.setTouchable(true);
					topMenuWindow.setFocusable(true);
				}
				// update() applies the window settings to an instance that may already exist.
				topMenuWindow.update();
				// The menu is shown only after the app list has loaded once, and never while
				// already showing.
				if(!topMenuWindow.isShowing() && main.appListFirstLoaded)
					topMenuWindow.showAsDropDown(v);
				topMenuView.invalidate();
			}
		});
		
		final View.OnClickListener radioItemListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object obj = v.getTag();
				// Ignore views without an Integer position tag.
				if(obj == null || !(obj instanceof Integer))
					return;
				int index = (Integer)obj;
				switchFavTag(index);
				topTagMenuWindow.dismiss();
			}
		};
		final View.OnClickListener editItemListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object obj = v.getTag();
				if(obj == null || !(obj instanceof Integer))
					return;
				int index = (Integer)obj;
				renameFavTag(index);
				topTagMenuWindow.dismiss();
			}
		};
		
		topBarTagMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(topTagMenuView==null) {
					topTagMenuView = inflater.inflate(R.layout.toptagmenu, null);
					tagsGroup = (RadioGroup) topTagMenuView.findViewById(R.id.tagsgroup);
					int tmiPadding = (int) getResources().getDimension(R.dimen.topmenuitem_padding);
					TextView addTagBtn = (TextView) topTagMenuView.findViewById(R.id.addtagbtn);
					if(main.enable_theme) {
						StateListDrawable btnSelector = makeSkinForBtn();
						if(btnSelector != null) {
							addTagBtn.setBackgroundDrawable(btnSelector);
							addTagBtn.setPadding(tmiPadding, tmiPadding, tmiPadding, tmiPadding);
						}
					}
					addTagBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FavInfo info = new FavInfo();
							// Advance favcounter until it yields an id not already in favDataMap.
							// For example, with favcounter at 3 and ids 3 and 4 taken, the new tag
							// gets id 5 and the counter ends at 6. The counter is saved right
							// after so ids are not reused.
							do {
								info.id = main.favcounter++;
							} while(main.favDataMap.containsKey(info.id));
							main.putFavCounterSetting();
							info.name = getString(R.string.newtagname);
							main.favInfoList.add(info);
							main.favDataMap.put(info.id,"");
							main.putNewTag(info);
							System.out.println("new tag: id="+info.id);
							// The new tag was appended, so it is the last index. It is selected
							// first and then opened for renaming.
							final int i = main.favInfoList.size()-1;
							if(i>=0) {
								switchFavTag(i);
								renameFavTag(i);
							}
							if(main.show_hints)
								Toast.makeText(mContext, R.string.addtag_success, Toast.LENGTH_SHORT).show();
							topTagMenuWindow.dismiss();
						}
					});
					TextView delTagBtn = (TextView) topTagMenuView.findViewById(R.id.deltagbtn);
					if(main.enable_theme) {
						StateListDrawable btnSelector = makeSkinForBtn();
						if(btnSelector != null) {
							delTagBtn.setBackgroundDrawable(btnSelector);
							delTagBtn.setPadding(tmiPadding, tmiPadding, tmiPadding, tmiPadding);
						}
					}
					delTagBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// At least one tag must always remain, so deleting is refused when one
							// or none is left.
							if(main.favInfoList.size()<=1)
								Toast.makeText(mContext, R.string.cannot_delalltags, Toast.LENGTH_SHORT).show();
							else {
								Dialog dialog = new AlertDialog.Builder(mContext)
								.setTitle(R.string.removetag_title)
								.setMessage(getString(R.string.removetag_msg)+"\r\n"+main.fav_tag_name)
								.setPositiveButton(R.string.ok6_title,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Take the info before removing it, because
												// removeFavTag needs its id.
												FavInfo info = main.favInfoList.get(main.curFavTagIndex);
												main.favInfoList.remove(main.curFavTagIndex);
												main.removeFavTag(info.id);
												// After the removal the same index now refers to the
												// tag that followed the deleted one, and that tag
												// becomes current.
												int i = main.curFavTagIndex;
												switchFavTag(i);
												if(main.show_hints)
													Toast.makeText(mContext, R.string.removetag_success, Toast.LENGTH_SHORT).show();
											}
									})
									.setNegativeButton(R.string.cancel6_title,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
									})
									.create();
								dialog.show();
							}
							topTagMenuWindow.dismiss();
						}
					});
				}
				// Row views are reused by position across openings of the menu. The cache only
				// grows, so rows beyond the current tag count stay cached but are not added.
				if(topTagItemsCache==null) {
					topTagItemsCache = new ArrayList<View>();
				}
				// Every row is detached before being added again, because a view can only have one
				// parent.
				tagsGroup.removeAllViews();
				int count = main.favInfoList.size();
				for(int i=0; i<count; ++i) {
					FavInfo info = main.favInfoList.get(i);
					View view;
					// A row is built the first time its position is reached. Its holder goes in
					// the row's tag, and the shared listeners are attached once here.
					if(i>=topTagItemsCache.size()) {
						view = inflater.inflate(R.layout.tagitem, null);
						TagHolder h = new TagHolder();
						h.radio = (RadioButton) view.findViewById(R.id.tagradioitem);
						h.editName = (ImageButton) view.findViewById(R.id.tagedititemname);
						view.setTag(h);
						h.radio.setOnClickListener(radioItemListener);
						h.editName.setOnClickListener(editItemListener);
						topTagItemsCache.add(view);
					} else {
						view = topTagItemsCache.get(i);
					}
					TagHolder holder = (TagHolder)view.getTag();
					holder.radio.setText(info.name);
					// The radio and edit button carry the list position as an Integer tag, which
					// the shared item listeners read back. Positions are refreshed on every
					// opening because tags may have been added or removed.
					holder.radio.setTag(i);
					holder.editName.setTag(i);
					if(main.enable_theme) {
						StateListDrawable btnSelector = makeSkinForBtn();
						if(btnSelector != null) {
							holder.editName.setBackgroundDrawable(btnSelector);
						}
					}
					// The check state is set explicitly because reused rows keep the state from
					// the previous opening.
					if(main.curFavTagIndex==i) {
						holder.radio.setChecked(true);
					} else {
						holder.radio.setChecked(false);
					}
					tagsGroup.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				}
				if(topTagMenuWindow==null) {
					topTagMenuWindow = new PopupWindow(topTagMenuView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					topTagMenuWindow.setBackgroundDrawable(windowBG);
					topTagMenuWindow.setAnimationStyle(R.style.dialog_slidedownmenu_anim);
					topTagMenuWindow.setOutsideTouchable(true);
					topTagMenuWindow.setTouchable(true);
					topTagMenuWindow.setFocusable(true);
				}
				topTagMenuWindow.update();
				if(!topTagMenuWindow.isShowing() && main.appListFirstLoaded)
					topTagMenuWindow.showAsDropDown(v, -90, 0);
			}
		});
	}
	
	/**
	 * The window is anchored to topBarMenu because the top menu that opens it is dismissed right
	 * afterwards.
	 */
	private void createAndShowChangeSeqPopupWindow() {
		if(changeSeqWindowView == null) {
			changeSeqWindowView = inflater.inflate(R.layout.changesequence_menu, null);
			
			TextView changeFavBtn = (TextView) changeSeqWindowView.findViewById(R.id.itemchangefav);
			if(main.enable_theme) {
				StateListDrawable btnSelector = makeSkinForBtn();
				if(btnSelector != null)
					changeFavBtn.setBackgroundDrawable(btnSelector);
			}
			changeFavBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendBundleToSequenceChanger(1, 2);
					changeSeqWindow.dismiss();
				}
			});
			TextView changeStickedBtn = (TextView) changeSeqWindowView.findViewById(R.id.itemchangesticked);
			if(main.enable_theme) {
				StateListDrawable btnSelector = makeSkinForBtn();
				if(btnSelector != null)
					changeStickedBtn.setBackgroundDrawable(btnSelector);
			}
			changeStickedBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendBundleToSequenceChanger(1, 1);
					changeSeqWindow.dismiss();
				}
			});
		}
		// The popup is created once and reused. It is focusable and outside-touchable so that a
		// touch elsewhere closes it.
		if(changeSeqWindow==null) {
			changeSeqWindow = new PopupWindow(changeSeqWindowView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			changeSeqWindow.setBackgroundDrawable(windowBG);
			changeSeqWindow.setAnimationStyle(R.style.dialog_slidedownmenu_anim);
			changeSeqWindow.setOutsideTouchable(true);
			changeSeqWindow.setTouchable(true);
			changeSeqWindow.setFocusable(true);
		}
		changeSeqWindow.update();
		if(!changeSeqWindow.isShowing())
			changeSeqWindow.showAsDropDown(topBarMenu);
	}
}
