package com.ixdalia.SlideOnDesk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class MainActivity extends Activity implements
		Main.LoadPreferencesListener {

	private Main main;
	private MainBtn mainBtn;
	private DragLayer mainLayer;
	private LinearLayout oprBar;
	private TextView quickMainBtn;
	private TextView quickMenu;
	private TextView quickPreview;
	private TextView quickSearch;

	private LayoutInflater inflater;
	private Context mContext;

	int oprState = 0;

	private DecelerateInterpolator dInterpolator = null;
	private boolean[] sendToItemsSelected = null;
	private boolean[] hideIconItemsSelected = null;

	
	private class ItemHolder {
		IconTextView t;
	}


	class SendToItemsAdapter extends BaseAdapter {
		private ArrayList<AppInfo> list;

		SendToItemsAdapter(Context context, ArrayList<AppInfo> list) {
			this.list = list;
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
			View view = null;

			if (list != null && list.size() > 0) {
				ItemHolder holder;
				// Styling is applied only to freshly inflated views. Recycled views keep the
				// styling they were created with.
				if (convertView == null) {
					// if it's not recycled, initialize some attributes
					convertView = inflater.inflate(
							R.layout.shortcutitemforgird, null);
					holder = new ItemHolder();
					holder.t = (IconTextView) convertView
							.findViewById(R.id.sitem);
					holder.t.setClickable(false);
					if (main.enable_holooutline) {
						holder.t
								.setEffectType(1);
					} else {
						if (main.enable_theme) {
							StateListDrawable iconSelector = makeSkinForIcon();
							if (iconSelector != null) {
								holder.t
										.setEffectType(0);
								holder.t
										.setBackgroundDrawable(iconSelector);

								int iPadding = (int) getResources()
										.getDimension(
												R.dimen.shortcutitem_padding);
								holder.t.setPadding(iPadding, iPadding,
										iPadding, iPadding);
							}
						}
					}

					convertView.setTag(holder);
				}

				holder = (ItemHolder) convertView.getTag();

				AppInfo app = list.get(position);

				holder.t.setText(app.title);
				if (!app.filtered) {
					try {
						// A rejected task means the icon is scaled synchronously on this thread
						// instead. It is marked filtered so it is never formatted again.
						new FormatIconTask().execute(holder.t, app);
					} catch (RejectedExecutionException rejectex) {
						app.filtered = true;
						app.icon = PicUtil.zoomDrawable(app.icon,
								main.iconsize, main.iconsize);
						holder.t.setCompoundDrawablesWithIntrinsicBounds(
								null, app.icon, null, null);
						System.out.println("RejectedExecutionException!");
					}
				} else {
					holder.t.setCompoundDrawablesWithIntrinsicBounds(
							null, app.icon, null, null);
				}
				// The selection array is rebuilt whenever the list size changes, which clears all
				// previous selections.
				if (sendToItemsSelected == null
						|| list.size() != sendToItemsSelected.length) {
					sendToItemsSelected = new boolean[list.size()];
				}
				if (sendToItemsSelected[position]) {
					holder.t.setSelected(true);
				} else {
					holder.t.setSelected(false);
				}

				view = convertView;
			}

			return (view);
		}
	}


	class SendToItemListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (sendToItemsSelected == null) {
				return;
			}
			// The selection array is created lazily in getView and may be shorter than the clicked
			// position.
			if (position >= sendToItemsSelected.length) {
				return;
			}
			sendToItemsSelected[position] = !sendToItemsSelected[position];

			ItemHolder holder = (ItemHolder) view.getTag();
			if (holder == null) {
				return;
			}
			if (sendToItemsSelected[position]) {
				holder.t.setSelected(true);
			} else {
				holder.t.setSelected(false);
			}
		}
	}


	class HideItemsAdapter extends BaseAdapter {
		private ArrayList<AppInfo> list;

		HideItemsAdapter(Context context, ArrayList<AppInfo> list) {
			this.list = list;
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
			View view = null;

			if (list != null && list.size() > 0) {
				ItemHolder holder;
				if (convertView == null) {
					// if it's not recycled, initialize some attributes
					convertView = inflater.inflate(
							R.layout.shortcutitemforgird, null);
					holder = new ItemHolder();
					holder.t = (IconTextView) convertView
							.findViewById(R.id.sitem);
					holder.t.setClickable(false);
					if (main.enable_holooutline) {
						holder.t
								.setEffectType(1);
					} else {
						if (main.enable_theme) {
							StateListDrawable iconSelector = makeSkinForIcon();
							if (iconSelector != null) {
								holder.t
										.setEffectType(0);
								holder.t
										.setBackgroundDrawable(iconSelector);

								int iPadding = (int) getResources()
										.getDimension(
												R.dimen.shortcutitem_padding);
								holder.t.setPadding(iPadding, iPadding,
										iPadding, iPadding);
							}
						}
					}

					convertView.setTag(holder);
				}

				holder = (ItemHolder) convertView.getTag();

				AppInfo app = list.get(position);

				holder.t.setText(app.title);
				if (!app.filtered) {
					try {
						new FormatIconTask().execute(holder.t, app);
					} catch (RejectedExecutionException rejectex) {
						app.filtered = true;
						app.icon = PicUtil.zoomDrawable(app.icon,
								main.iconsize, main.iconsize);
						holder.t.setCompoundDrawablesWithIntrinsicBounds(
								null, app.icon, null, null);
						System.out.println("RejectedExecutionException!");
					}
				} else {
					holder.t.setCompoundDrawablesWithIntrinsicBounds(
							null, app.icon, null, null);
				}
				// The array is recreated on every size change, so hide selections are lost when
				// the list changes.
				if (hideIconItemsSelected == null
						|| list.size() != hideIconItemsSelected.length) {
					hideIconItemsSelected = new boolean[list.size()];
				}
				if (hideIconItemsSelected[position]) {
					holder.t.setSelected(true);
				} else {
					holder.t.setSelected(false);
				}

				view = convertView;
			}

			return (view);
		}
	}


	boolean port;
	int mTouchSlop;

	public class RecentViewHolder {
		TextView text;
		AppInfo app;
	}


	private int mainBtnFirstX;
	private int mainBtnFirstY;
	private int mainBtnLastX;
	private int mainBtnLastY;

	private boolean quickToolsLayoutTaken = false;
	private boolean hasLongClickOnMainBtn = false;

	private Rect rectForCheck = null;
	private int[] locationOnScreen = null;

	private TextView selectedQuickToolView = null;


	private class MainBtnListener implements View.OnTouchListener, View.OnClickListener,
			View.OnLongClickListener {
		/**
		 * This array is filled when the listener is constructed, so the quick tool views must
		 * already be assigned by then.
		 */
		TextView[] quickToolsViews = {quickMenu,quickSearch, quickMainBtn, quickPreview};

		public boolean onLongClick(View v) {
			hasLongClickOnMainBtn = true;
			if (!isQuickToolsLayoutShown()) {
				performToggleQuickTools();
			}
			main.vibrateIfNeeded(40);
			return true;
		}

		public void onClick(View v) {
			singleClick();
		}

		public boolean onTouch(View v, MotionEvent event) {
			int actionType = event.getAction();
			switch (actionType & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mainBtnFirstX = (int) event.getRawX();
				mainBtnFirstY = (int) event.getRawY();
				quickToolsLayoutTaken = false;
				hasLongClickOnMainBtn = false;
				// Allocated once and reused by every move event.
				if (rectForCheck == null) {
					rectForCheck = new Rect();
				}
				if (locationOnScreen == null) {
					locationOnScreen = new int[2];
				}
				Animation anim = oprBar.getAnimation();
				// The operation bar is hidden on touch-down only when it has no running animation,
				// so an animation in progress is not interrupted.
				if(isOprBarShown()){
					if(anim == null || anim.hasEnded()){
						performToggleOprBar();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Up and cancel are treated alike. A highlighted quick tool is activated either
				// way.
				if (selectedQuickToolView != null) {
					selectedQuickToolView.performClick();
				}else{
					// After a long press the tools stay open for a tap. Otherwise releasing
					// without a target closes them.
					if(!hasLongClickOnMainBtn){
						if(isQuickToolsLayoutShown()){
							performToggleQuickTools();
						}
					}
				}
				resetHitView();
				// Returning true after a drag consumes the up event, so onClick does not fire.
				// Without a drag, the click and long-click handling still run.
				return quickToolsLayoutTaken;

			case MotionEvent.ACTION_MOVE:
				mainBtnLastX = (int) event.getRawX();
				mainBtnLastY = (int) event.getRawY();
				int xMoved = Math.abs(mainBtnLastX - mainBtnFirstX);
				int yMoved = Math.abs(mainBtnLastY - mainBtnFirstY);
				// Moving past touch slop in either axis switches to quick-tool selection. It
				// cancels the pending long press and opens the tools if they are hidden.
				if (!quickToolsLayoutTaken
						&& (xMoved >= mTouchSlop || yMoved >= mTouchSlop)) {
					quickToolsLayoutTaken = true;
					mainBtn.cancelLongPress();
					main.vibrateIfNeeded(20);
					if(!isQuickToolsLayoutShown()){
						performToggleQuickTools();
					}
				}
				if (quickToolsLayoutTaken) {
					checkAndSetHitView();
				}
				return quickToolsLayoutTaken;
			}

			return false;
		}

		private void checkAndSetHitView() {
			boolean checked = false;
			for (TextView t : quickToolsViews) {
				t.getLocationOnScreen(locationOnScreen);
				int left = locationOnScreen[0];
				int top = locationOnScreen[1];
				int right = left + t.getWidth();
				int bottom = top + t.getHeight();
				rectForCheck.set(left, top, right, bottom);
				// Raw screen coordinates are tested against each tool's on-screen bounds. If
				// bounds overlap, the last match in array order wins.
				if (rectForCheck.contains(mainBtnLastX, mainBtnLastY)) {
					t.setSelected(true);
					checked = true;
					selectedQuickToolView = t;
				} else {
					t.setSelected(false);
				}
			}
			if (!checked) {
				selectedQuickToolView = null;
			}
		}
		
		private void resetHitView(){
			for (TextView t : quickToolsViews) {
				t.setSelected(false);
			}
			selectedQuickToolView = null;
		}

		private void singleClick() {
			// With no overlay shown, this opens the tab layout, switching it to the app list first
			// if it is hidden. Otherwise it closes the first open overlay in the order menu,
			// search, preview.
			if (!isMenuLayoutShown() && !isSearchFrameShown() && !isPreviewFrameShown()) {
				if(!isTabLayoutShown()){
					performToggleTLApplist();
				}
				performToggleTabLayout();
			} else {
				if (isMenuLayoutShown()) {
					performToggleMenuLayout();
				} else if(isSearchFrameShown()){
					performToggleSearchFrame();
				}else if(isPreviewFrameShown()){
					performTogglePreviewFrame();
				}
			}
		}
	}

	private class TaskBtnListener implements View.OnClickListener,
			View.OnLongClickListener, View.OnTouchListener {

		private int ox, oy, pox, poy;// first touch x,y / view's original left,top
		private int cx, cy;// current x,y
		private int dx, dy;// distance between c- and o-
		private boolean xMoved = false;
		private boolean yMoved = false;
		private boolean hasPerformMoving = false;
		private int width, height;

		private TranslateAnimation anim = null;

		public boolean onTouch(View view, MotionEvent event) {
			if (view instanceof TaskBtn) {
				TaskBtn tb = (TaskBtn) view;
				AppInfo cur = (AppInfo) tb.getTag();
				int action = event.getAction();
				// The action is compared unmasked, so pointer and cancel actions land in default,
				// which restores the original position.
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					pox = view.getLeft();
					poy = view.getTop();
					width = view.getWidth();
					height = view.getHeight();
					// Landscape swipes horizontally and portrait swipes vertically. Only one axis
					// is tracked.
					if (!port) {
						ox = (int) event.getRawX();
						xMoved = false;
					} else {
						oy = (int) event.getRawY();
						yMoved = false;
					}
					hasPerformMoving = false;
					break;
				case MotionEvent.ACTION_MOVE:
					ImageView killIcon = null;
					if (tb.getParent() != null) {
						killIcon = (ImageView) ((View) tb.getParent())
								.findViewById(R.id.killicon);
					}
					if (!port) {
						cx = (int) event.getRawX();
						dx = Math.abs(cx - ox);
						// A move only counts toward the right, and only beyond touch slop.
						// Dragging left or back inside the slop puts the button at its original
						// left and hides the kill icon.
						xMoved = dx > mTouchSlop && cx > ox ? true : false;
						int toX;
						if (xMoved) {
							hasPerformMoving = true;
							tb.setPressed(false);
							toX = pox + dx;
							if (killIcon != null) {
								killIcon.setVisibility(View.VISIBLE);
							}
						} else {
							toX = pox;
							if (killIcon != null) {
								killIcon.setVisibility(View.GONE);
							}
						}
						// The view is moved with layout() directly, so nothing persists. The next
						// layout pass puts it back.
						view.layout(toX, poy, toX + width, poy + height);
					} else {
						cy = (int) event.getRawY();
						dy = Math.abs(cy - oy);
						yMoved = dy > mTouchSlop && cy > oy ? true : false;
						int toY;
						if (yMoved) {
							hasPerformMoving = true;
							tb.setPressed(false);
							toY = poy + dy;
							if (killIcon != null) {
								killIcon.setVisibility(View.VISIBLE);
							}
						} else {
							toY = poy;
							if (killIcon != null) {
								killIcon.setVisibility(View.GONE);
							}
						}
						view.layout(pox, toY, pox + width, toY + height);
					}

					// Once a drag has started, the long press is cancelled and the event is
					// consumed, so a drag never turns into a long click.
					if (hasPerformMoving) {
						tb.cancelLongPress();
						return true;
					}
					break;
				case MotionEvent.ACTION_UP:
					ImageView killIcon1 = null;
					if (tb.getParent() != null) {
						killIcon1 = (ImageView) ((View) tb.getParent())
								.findViewById(R.id.killicon);
					}
					if (killIcon1 != null) {
						killIcon1.setVisibility(View.GONE);
					}
					anim = null;
					if (!port) {
						if (xMoved) {
							// A swipe past 35% of the button's extent kills the task. For example,
							// width 200 needs dx of at least 70.
							if (dx >= width * 0.35f) {
								main.vibrateIfNeeded(20);
								AppInfo app = (AppInfo) view.getTag();
								main.killTask(app.pkg);
								if (dx < width) {
									anim = new TranslateAnimation(dx, width, 0,
											0);
									// The slide-out covers the rest of the way in proportion to
									// what is left of 750 ms. For example, width 200 and dx 100
									// give 375 ms. The task list reloads after the same delay, so
									// the reload follows the slide.
									int duration = (int) (750 * (width - dx)
											* 1.0 / width);
									anim.setDuration(duration);
									view.postDelayed(loadTaskRunnable, duration);
								} else {
									// Already dragged a full width or more, so there is nothing
									// left to animate and the list reloads at once.
									view.post(loadTaskRunnable);
								}
								if (main.show_hints) {
									Toast.makeText(
											mContext,
											new StringBuilder()
													.append(getString(R.string.task_space))
													.append(cur.title)
													.append(getString(R.string.killed_space))
													.toString(),
											Toast.LENGTH_SHORT).show();
								}
							} else {
								anim = new TranslateAnimation(dx, 0, 0, 0);
								// The snap-back takes time in proportion to the distance, out of
								// 500 ms. For example, dx 50 on width 200 gives 125 ms.
								int duration = (int) (dx * 500 * 1.0 / width);
								anim.setDuration(duration);
								anim.setInterpolator(dInterpolator);
							}
							// Requesting layout returns the view to its layout position, undoing
							// the manual layout() calls. The animation then starts from the
							// dragged offset, so the view appears to continue from where the
							// finger left it.
							view.requestLayout();
							if (anim != null) {
								view.startAnimation(anim);
							}
						}
					} else {
						if (yMoved) {
							if (dy >= height * 0.35f) {
								main.vibrateIfNeeded(20);
								AppInfo app = (AppInfo) view.getTag();
								main.killTask(app.pkg);
								if (dy < height) {
									anim = new TranslateAnimation(0, 0, dy,
											height);
									int duration = (int) (750 * (height - dy)
											* 1.0 / height);
									anim.setDuration(duration);
									view.postDelayed(loadTaskRunnable, duration);
								} else {
									view.post(loadTaskRunnable);
								}
								if (main.show_hints) {
									Toast.makeText(
											mContext,
											new StringBuilder()
													.append(getString(R.string.task_space))
													.append(cur.title)
													.append(getString(R.string.killed_space))
													.toString(),
											Toast.LENGTH_SHORT).show();
								}
							} else {
								anim = new TranslateAnimation(0, 0, dy, 0);
								int duration = (int) (dy * 500 * 1.0 / height);
								anim.setDuration(duration);
								anim.setInterpolator(dInterpolator);
							}
							view.requestLayout();
							if (anim != null) {
								view.startAnimation(anim);
							}
						}
					}
					if (hasPerformMoving) {
						tb.cancelLongPress();
						return true;
					}
					break;
				default:
					ImageView cancelKillIcon = null;
					if (tb.getParent() != null) {
						cancelKillIcon = (ImageView) ((View) tb.getParent())
								.findViewById(R.id.killicon);
					}
					view.layout(pox, poy, pox + width, poy + height);
					if (cancelKillIcon != null) {
						cancelKillIcon.setVisibility(View.GONE);
					}
					break;
				}
			}

			return false;
		}

		public boolean onLongClick(View v) {
			// A long press resets the operation state and closes the menu before dragging the
			// task's button. It does nothing further for a button without an AppInfo tag.
			oprState = 0;
			if (isMenuLayoutShown()) {
				performToggleMenuLayout();
			}
			AppInfo app = (AppInfo) v.getTag();
			if (app != null) {
				setTargetAndShow(v, app);
				mainLayer.startDrag(v, app, true);
			}

			return true;
		}

		public void onClick(View v) {
			if (isMenuLayoutShown()) {
				performToggleMenuLayout();
			}
			AppInfo app = (AppInfo) v.getTag();
			// A task without an intent is ignored. Only the menu is closed.
			if (app.intent != null) {
				main.startActivitySafely(mContext, app.intent);
				overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
			}
		}
	}

	/**
	 * Posted after a kill so the task list is reloaded once the slide-out ends.
	 */
	private Runnable loadTaskRunnable = new Runnable() {
		public void run() {
			main.loadTasks();
		}
	};

	private class TagHolder {
		RadioButton radio = null;
		ImageButton editName = null;
	}


	public class SkinPreviewsAdapter extends BaseAdapter {
		private ArrayList<SkinInfo> list;

		SkinPreviewsAdapter(ArrayList<SkinInfo> list) {
			setList(list);
		}

		public void setList(ArrayList<SkinInfo> list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public SkinInfo getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;
			SkinViewHolder holder;

			if (convertView == null) {
				holder = new SkinViewHolder();
				holder.image = new ImageView(mContext);

				view = holder.image;
				view.setTag(holder);
				holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				view = convertView;
				holder = (SkinViewHolder) view.getTag();
			}
			SkinInfo info = list.get(position);
			// A recycled ImageView may still show an earlier skin, so it is cleared explicitly
			// when there is no preview.
			if (info.preview == null) {
				holder.image.setImageDrawable(null);
			} else {
				holder.image.setImageDrawable(info.previewThumb);
			}

			return view;
		}

		class SkinViewHolder {
			ImageView image;
		}
	}
}
