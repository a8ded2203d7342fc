/*
 * Runs drag-and-drop of desk and folder items as an overlay layer. startDrag snapshots the pressed
 * view into a floating DragView, frees the item's grid cells and switches to the dragging state,
 * so the layer intercepts every later touch. onTouchEvent moves the snapshot, decides when the
 * drag has left its origin, tints it inside the delete strip, posts delayed page scrolls near the
 * side edges and asks for a redraw. draw then marks the target cell green or red, or outlines the
 * folder area. dragEnd, reached on UP or CANCEL, deletes, moves, copies or files the item into a
 * folder, writes the change to the "desktop" table and resets the gesture state. The activity,
 * both flippers, the delete frame and the drag-out area must be set through the setters before a
 * drag starts.
 */
package com.ixdalia.SlideOnDesk;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;

public class DragLayer extends FrameLayout {

	private static final int INVALID_SCREEN = -1;
	/**
	 * Directions handed to ScrollRunnable.setDirection.
	 */
	static final int SCROLL_LEFT = 0;
	static final int SCROLL_RIGHT = 1;

	private MainActivity mActivity = null;
	private DeskFlipper dFlipper = null;
	private DeskFlipper folderFlipper = null;
	private FrameLayout delFrame = null;
	private FrameLayout dragOutArea = null;

	private PorterDuffColorFilter pdcFilter;
	private Paint pNormal;
	private Paint pTrash;
	private Rect itemRect;
	private BlurMaskFilter blurMaskSolid;
	private Paint mPaintBlur;
	private Paint mPaintGreen, mPaintGreenStroke, mPaintRed;

	/**
	 * True in portrait, where the delete strip lies along the bottom and is tested with y. In
	 * landscape it lies along the right edge and is tested with x.
	 */
	private boolean port = true;

	/**
	 * SCROLL_WAITING_IN_ZONE while a delayed scroll is pending. ScrollRunnable acts only in that
	 * state and then resets it.
	 */
	private int mScrollState;
	static final int SCROLL_OUTSIDE_ZONE = 0;
	static final int SCROLL_WAITING_IN_ZONE = 1;
	private Handler mHandler;
	/**
	 * Width in pixels of the edge band that triggers scrolling. mDeleteZone is the depth of the
	 * delete strip.
	 */
	private int mScrollZone;
	private int mDeleteZone;
	private ScrollRunnable mScrollRunnable;
	/**
	 * Added to the target rect's top and bottom in draw so the highlight lines up with the page.
	 */
	private int scrollBarPadding = 0;

	private Context mContext;
	private DragView mDragView = null;
	/**
	 * Blurred alpha mask of the drag snapshot. draw tints it and centres it in the target cell. It
	 * is cleared when the DragView is removed.
	 */
	private Bitmap dragViewExtractAlpha = null;

	/**
	 * Gesture state. targetView is the dragged view, oldPageIndex is the desk or folder page where
	 * the touch went down, and loc is a reused point buffer. copy means the drop creates a
	 * shortcut instead of moving the item.
	 */
	private View targetView = null;
	private int oldPageIndex = 0;
	private int[] loc;
	private AppInfo targetAppInfo = null;
	private boolean copy = false;
	/**
	 * isMoving is set past the touch slop. isMovedOut is set past half the smaller cell dimension,
	 * and deleting, copying and scrolling all need it.
	 */
	private boolean isMoving = false;
	private boolean isMovedOut = false;
	/**
	 * Keeps one scroll runnable posted at a time instead of one per move event.
	 */
	private boolean readyToScroll = false;
	private boolean inDeleteRegion = false;
	private int startX = 0;
	private int startY = 0;
	private int lastX = 0;
	private int lastY = 0;
	/**
	 * Half the dragged view's size (per cell for widgets). It is added to the DragView position to
	 * get the point tested against the grid.
	 */
	private int hW = 0;
	private int hH = 0;
	/**
	 * Set by getFolderOnLocation when a folder icon sits under the tested cell.
	 */
	private AppInfo targetFolderAppInfo = null;
	private boolean onFolder = false;
	private int mTouchSlop = 0;// set up in init()

	static final int DRAGSTATE_REST = 0;
	static final int DRAGSTATE_DRAGGING = 1;

	/**
	 * DRAGGING from startDrag until dragEnd. While it is not REST, onInterceptTouchEvent claims
	 * every event.
	 */
	private int dragState = DRAGSTATE_REST;

	DatabaseHelper dbHelper;
	private Runnable mHideFolderFrameRunnable;

	private Rect dragOutAreaRect = null;
	private int[] dragOutAreaLocation = null;
	/**
	 * Limits the hide-folder runnable to one post per gesture. Reset on ACTION_DOWN.
	 */
	private boolean hasPostDragOutRunnable = false;
	private Animation scaleIn;
	/**
	 * Milliseconds before the folder frame hides after entering the drag-out area, and how long
	 * the finger must stay in an edge band before a page scroll.
	 */
	static final int DRAGOUT_DELAY = 100;
	static final int SCROLL_DELAY = 1000;

	/**
	 * Application object whose show_hints flag gates the success toasts.
	 */
	private Main main;
	
	public DragLayer(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	private void init() {
		// Assumes the application class is Main.
		main = (Main) mContext.getApplicationContext();

		mHandler = new Handler();
		mScrollZone = mContext.getResources().getDimensionPixelSize(
				R.dimen.scroll_zone);
		mDeleteZone = mContext.getResources().getDimensionPixelSize(
				R.dimen.delete_zone_size);

		mScrollRunnable = new ScrollRunnable();
		// Posted when the finger enters the drag-out area while the folder frame is shown. It hops
		// to the UI thread and runs the activity's tffRunnable.
		mHideFolderFrameRunnable = new Runnable() {
			public void run() {
				if (mActivity != null) {
					mActivity.runOnUiThread(mActivity.tffRunnable);
				}
			}
		};
		mTouchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();

		dbHelper = new DatabaseHelper(mContext, "slide_on_desk");
		// Opened and closed at once so the database is opened at construction rather than at the
		// first drop.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		db.close();

		scrollBarPadding = (int) getResources().getDimension(
				R.dimen.my_scrollbar_padding);

		int blurSolidRadius = (int) getResources().getDimension(
				R.dimen.blurmask_solid_radius);
		// SOLID draws the shape as is plus a blurred halo outside its edge, so the extracted mask
		// gets a soft glow.
		blurMaskSolid = new BlurMaskFilter(blurSolidRadius,
				BlurMaskFilter.Blur.SOLID);

		mPaintBlur = new Paint();
		mPaintBlur.setMaskFilter(blurMaskSolid);
		mPaintBlur.setAntiAlias(true);

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// The tiled pattern fills whatever shape it is drawn with. ARGB_8888 keeps alpha, and 0x87
		// is 135 of 255, about 53% opaque.
		Bitmap bmRect = BitmapFactory.decodeResource(getResources(),
				R.drawable.greenrect, opt);
		mPaintGreen = new Paint();
		mPaintGreen.setShader(new BitmapShader(bmRect,
				android.graphics.Shader.TileMode.REPEAT,
				android.graphics.Shader.TileMode.REPEAT));
		mPaintGreen.setAntiAlias(true);
		mPaintGreen.setFilterBitmap(false);
		mPaintGreen.setStyle(Paint.Style.FILL);
		mPaintGreen.setAlpha(0x87);

		int strokeWidth = (int) getResources().getDimension(
				R.dimen.rect_stroke_width);
		// Stroke version used to outline the whole folder flipper while the folder frame is shown.
		mPaintGreenStroke = new Paint();
		mPaintGreenStroke.setShader(new BitmapShader(bmRect,
				android.graphics.Shader.TileMode.REPEAT,
				android.graphics.Shader.TileMode.REPEAT));
		mPaintGreenStroke.setAntiAlias(true);
		mPaintGreenStroke.setFilterBitmap(false);
		mPaintGreenStroke.setStyle(Paint.Style.STROKE);
		mPaintGreenStroke.setAlpha(0x87);
		mPaintGreenStroke.setStrokeWidth(strokeWidth);
		mPaintGreenStroke.setMaskFilter(blurMaskSolid);

		bmRect = BitmapFactory.decodeResource(getResources(),
				R.drawable.redrect, opt);
		mPaintRed = new Paint();
		mPaintRed.setShader(new BitmapShader(bmRect,
				android.graphics.Shader.TileMode.REPEAT,
				android.graphics.Shader.TileMode.REPEAT));
		mPaintRed.setAntiAlias(true);
		mPaintRed.setFilterBitmap(false);
		mPaintRed.setStyle(Paint.Style.FILL);
		mPaintRed.setAlpha(0x87);

		pNormal = new Paint();
		// 218 of 255, about 85% opaque, for the drag view outside the delete strip.
		pNormal.setAlpha(218);
		pNormal.setAntiAlias(true);

		int srcColor = getResources().getColor(R.color.delete_color_filter);
		// SRC_ATOP paints the delete colour only where the drag view has pixels, so the icon shape
		// keeps its outline while tinted.
		pdcFilter = new PorterDuffColorFilter(srcColor, PorterDuff.Mode.SRC_ATOP);

		pTrash = new Paint();
		pTrash.setColorFilter(pdcFilter);
		pTrash.setAlpha(192);
		pTrash.setAntiAlias(true);

		// Played on a moved view once it lands in its new cell.
		scaleIn = AnimationUtils.loadAnimation(mContext, R.anim.b2s_scalein);
	}

	/**
	 * Starts a drag of v. It relies on startX/startY recorded by the preceding ACTION_DOWN in
	 * onInterceptTouchEvent.
	 */
	public void startDrag(View v, AppInfo app, boolean isShortcut) {
		targetView = v;
		targetAppInfo = app;
		copy = isShortcut;
		int type = targetAppInfo.getType();
		// drag start
		final boolean willNotCache = v.willNotCacheDrawing();
		v.setWillNotCacheDrawing(false);

		// Unpressed first so the snapshot does not show the pressed state.
		v.setPressed(false);
		v.buildDrawingCache();

		Bitmap bitmap = v.getDrawingCache();

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// TODO optimize this
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		// Grab offset inside the view, which keeps the grabbed point under the finger. A touch at
		// (130,420) on a view at (100,400) gives (30,20).
		int dX = startX - loc[0];
		int dY = startY - loc[1];

		mDragView = new DragView(mContext, bitmap, dX, dY, 0, 0, width, height);
		dragViewExtractAlpha = bitmap.extractAlpha(mPaintBlur, new int[2]);

		// For a widget spanning cells, the halves shrink to half of one cell. Example: 320 px wide
		// over 4 cells gives hW 160, then 40. The test point then becomes the centre of the
		// top-left cell.
		hW = v.getWidth() / 2;
		hH = v.getHeight() / 2;
		if ((type & AppInfo.TYPE_WIDGETITEM) == AppInfo.TYPE_WIDGETITEM) {
			// if the targetView is the drag View cloned please modify the
			// following code.
			if (targetView instanceof LauncherAppWidgetHostView
					&& targetView.getParent() != null) {
				DeskPage.LayoutParams params = (DeskPage.LayoutParams) targetView.getLayoutParams();
				if (hW > 0 && params.cellHSpan > 0) {
					hW /= params.cellHSpan;
				}
				if (hH > 0 && params.cellVSpan > 0) {
					hH /= params.cellVSpan;
				}
			}
		}

		mDragView.setPaint(pNormal);

		mDragView.show(getWindowToken(), startX, startY);
		dragState = DRAGSTATE_DRAGGING;

		if (dragOutArea != null) {
			dragOutArea.setVisibility(View.VISIBLE);
		}

		if (dragOutAreaRect == null) {
			dragOutAreaRect = new Rect();
		}
		if (dragOutAreaLocation == null) {
			dragOutAreaLocation = new int[2];
		}
		// The area's screen position is shifted up by the status bar into layer coordinates and
		// grown by the touch slop above and below. Example: screen y 60, height 80, status bar 25,
		// slop 16 gives top 19 and bottom 131.
		dragOutArea.getLocationOnScreen(dragOutAreaLocation);
		dragOutAreaLocation[1] -= mActivity.statusBarHeight;
		dragOutAreaRect.set(dragOutAreaLocation[0], dragOutAreaLocation[1]
				- mTouchSlop, dragOutAreaLocation[0] + dragOutArea.getWidth(),
				dragOutAreaLocation[1] + dragOutArea.getHeight() + mTouchSlop);

		v.destroyDrawingCache();
		v.setWillNotCacheDrawing(willNotCache);

		// A move hides the original during the drag. A copy leaves it visible.
		if (!isShortcut)
			v.setVisibility(GONE);

		showGridCrossIndicator();

		// Lets draw run so the target highlight is painted. dragEnd switches it back off.
		setWillNotDraw(false);

		onFolder = false;

		// The item's own cells are freed so its current spot tests as empty. dragEnd marks them
		// occupied again when the drop fails or lands on the same cell.
		if ((type & AppInfo.TYPE_SHORTCUTITEM) == AppInfo.TYPE_SHORTCUTITEM
				|| (type & AppInfo.TYPE_FOLDER) == AppInfo.TYPE_FOLDER
				|| (type & AppInfo.TYPE_WIDGETITEM) == AppInfo.TYPE_WIDGETITEM) {
			DeskPage.LayoutParams oldParams = (DeskPage.LayoutParams) targetView
					.getLayoutParams();
			int ox = oldParams.cellX;
			int oy = oldParams.cellY;
			int spanX = oldParams.cellHSpan;
			int spanY = oldParams.cellVSpan;
			dFlipper.setOccupied(oldPageIndex, ox, oy, spanX, spanY, false);
		}
	}

	// TODO optimize this
	private void getDragViewRealLocation(int[] location) {
		// Fills the field loc, which is what callers pass, with the DragView's top-left plus half
		// the item size, minus the status bar. Example: (200,300) with hW 40, hH 50 and status bar
		// 25 gives (240,325). It does nothing without a DragView.
		if (location != null && mDragView != null) {
			mDragView.getLocation(loc);
			loc[0] += hW;
			loc[1] += hH - mActivity.statusBarHeight;
		}
	}

	// TODO optimize this
	private boolean getFolderOnLocation(int screen, int cellX, int cellY) {
		// Matches only by top-left cell, skipping widget views and untagged children. It clears
		// targetFolderAppInfo first and sets it only on a folder hit.
		if (dFlipper != null) {
			targetFolderAppInfo = null;
			DeskPage page = (DeskPage) dFlipper.getChildAt(screen);
			int count = page.getChildCount();
			for (int i = 0; i < count; i++) {
				View view = page.getChildAt(i);
				if (view instanceof LauncherAppWidgetHostView)
					continue;
				DeskPage.LayoutParams params = (DeskPage.LayoutParams) view.getLayoutParams();
				if (params.cellX == cellX && params.cellY == cellY) {
					Object obj = view.getTag();
					if (obj == null)
						continue;
					AppInfo app = (AppInfo) obj;
					int type = app.getType();
					if ((type & AppInfo.TYPE_FOLDER) == AppInfo.TYPE_FOLDER) {
						// found
						targetFolderAppInfo = app;
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas) {
		// The highlight is painted after the children, so it sits on top of them.
		super.draw(canvas);
		if (mActivity == null || dFlipper == null
				|| folderFlipper == null)
			return;
		// Recomputes the delete-strip test from lastX/lastY with the same bounds onTouchEvent
		// uses, so no highlight shows over the strip.
		boolean inDeleteRegion2 =
				(port && lastY >= getHeight() - mDeleteZone - mTouchSlop
						&& isMovedOut)
						|| (!port && lastX >= getWidth() - mDeleteZone
								- mTouchSlop && isMovedOut);

		if (dragState == DRAGSTATE_DRAGGING
				&& (mActivity.port && lastY >= 0 && lastY <= dFlipper.getHeight() 
				|| !mActivity.port && lastX <= mActivity.scrwidth && lastX <= dFlipper.getWidth()) && !inDeleteRegion2) {
			canvas.save();

			if (loc == null)
				loc = new int[2];
			if (itemRect == null)
				itemRect = new Rect();

			int type = targetAppInfo.getType();

			// In the folder frame, drops are not placed by cell, so the whole folder flipper is
			// outlined instead.
			if (mActivity.isFolderFrameShown()) {
				// it's too slow, optimize it later
				folderFlipper.getLocationOnScreen(loc);
				loc[1] -= mActivity.statusBarHeight;
				itemRect.set(loc[0], loc[1],
						loc[0] + folderFlipper.getWidth(),
						loc[1] + folderFlipper.getHeight());
				canvas.drawRect(itemRect, mPaintGreenStroke);
			}
			else if (mActivity.isDeskFlipperShown()) {
				getDragViewRealLocation(loc);

				int index = dFlipper.getCurrentPage();
				DeskPage page = (DeskPage) dFlipper.getChildAt(index);

				// Zero params filled with the point and spans. pointToCellExact turns them into
				// cellX/cellY.
				DeskPage.LayoutParams specifiedParams = new DeskPage.LayoutParams(0, 0, 0, 0);
				specifiedParams.x = loc[0];
				specifiedParams.y = loc[1];

				// Widgets keep their full cell span for the target rect; everything
				// else is tested as one cell.
				if ((type & AppInfo.TYPE_WIDGETITEM) == AppInfo.TYPE_WIDGETITEM) {
					DeskPage.LayoutParams params = (DeskPage.LayoutParams) targetView.getLayoutParams();
					specifiedParams.cellHSpan = params.cellHSpan;
					specifiedParams.cellVSpan = params.cellVSpan;
				} else {
					specifiedParams.cellHSpan = 1;
					specifiedParams.cellVSpan = 1;
				}
				page.pointToCellExact(specifiedParams);

				page.getItemRect(itemRect, specifiedParams.cellX,
						specifiedParams.cellY, specifiedParams.cellHSpan,
						specifiedParams.cellVSpan);

				itemRect.top += scrollBarPadding;
				itemRect.bottom += scrollBarPadding;

				// The folder exception applies only to items that are neither widgets nor folders,
				// matching dragEnd, which looks for a folder only for those.
				if (mActivity.checkOccupied(specifiedParams)) {
					// red, unless a folder is under the dragged item
					if ((type & AppInfo.TYPE_WIDGETITEM) != AppInfo.TYPE_WIDGETITEM
							&& (type & AppInfo.TYPE_FOLDER) != AppInfo.TYPE_FOLDER
							&& getFolderOnLocation(index, specifiedParams.cellX,
									specifiedParams.cellY)) {
						// green
						if (dragViewExtractAlpha != null) {
							// Centres the mask in the cell. A cell 100 wide with a mask 80 wide
							// and left edge 20 gives left 30.
							int left = ((itemRect.width() - dragViewExtractAlpha
									.getWidth()) / 2)
									+ itemRect.left;
							int top = ((itemRect.height() - dragViewExtractAlpha
									.getHeight()) / 2)
									+ itemRect.top;
							canvas.drawBitmap(dragViewExtractAlpha, left, top,
									mPaintGreen);
						} else {
							// Without a mask the whole cell rect is filled.
							canvas.drawRect(itemRect, mPaintGreen);
						}
					} else {
						if (dragViewExtractAlpha != null) {
							int left = ((itemRect.width() - dragViewExtractAlpha
									.getWidth()) / 2)
									+ itemRect.left;
							int top = ((itemRect.height() - dragViewExtractAlpha
									.getHeight()) / 2)
									+ itemRect.top;
							canvas.drawBitmap(dragViewExtractAlpha, left, top,
									mPaintRed);
						} else {
							canvas.drawRect(itemRect, mPaintRed);
						}
					}
				} else {
					// green
					if (dragViewExtractAlpha != null) {
						int left = ((itemRect.width() - dragViewExtractAlpha
								.getWidth()) / 2) + itemRect.left;
						int top = ((itemRect.height() - dragViewExtractAlpha
								.getHeight()) / 2)
								+ itemRect.top;
						canvas.drawBitmap(dragViewExtractAlpha, left, top,
								mPaintGreen);
					} else {
						canvas.drawRect(itemRect, mPaintGreen);
					}
				}
			}
			canvas.restore();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Records the down position and origin page for every gesture, even before a drag starts,
		// because startDrag reads them.
		int x = (int) ev.getX();
		int y = (int) ev.getY();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			lastX = startX = x;
			lastY = startY = y;
			if (mActivity != null) {
				if (!mActivity.targetInFolder) {
					oldPageIndex = dFlipper.getCurrentPage();
				} else {
					oldPageIndex = folderFlipper.getCurrentPage();
				}
			}
			isMovedOut = false;
			isMoving = false;
			readyToScroll = false;
			hasPostDragOutRunnable = false;
			break;
		}

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			dragEnd();
			break;
		}

		}
		// True only while dragging, so children keep their touches until startDrag runs.
		return dragState != DRAGSTATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragState == DRAGSTATE_REST) {
			// At rest the layer behaves like a plain FrameLayout.
			return super.onTouchEvent(ev);
		}

		int x = (int) ev.getX();
		int y = (int) ev.getY();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			lastX = startX = x;
			lastY = startY = y;
			if (mActivity != null) {
				if (!mActivity.targetInFolder) {
					oldPageIndex = dFlipper.getCurrentPage();
				} else {
					oldPageIndex = folderFlipper.getCurrentPage();
				}
			}
			isMovedOut = false;
			isMoving = false;
			readyToScroll = false;
			hasPostDragOutRunnable = false;
			break;
		}

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			dragEnd();
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			lastX = x;
			lastY = y;
			if (dragState == DRAGSTATE_DRAGGING && mDragView != null) {
				mDragView.move(lastX, lastY);
				if (mActivity != null) {
					// Larger of the x and y distances from the down point. Moving 12 in x and 30
					// in y gives 30.
					int delta = Math.max(Math.abs(startX - lastX),
							Math.abs(startY - lastY));
					if (delta >= mTouchSlop) {
						isMoving = true;
					}

					if (!isMovedOut) {
						// Half the smaller cell dimension. An 80x100 cell gives 40. Once this is
						// passed, the tab layout and search frame are closed, and each later move
						// refreshes the opr location.
						int w = mActivity.cellWidth / 2;
						int h = mActivity.cellHeight / 2;
						int minValue = Math.min(w, h);
						if (delta >= minValue) {
							isMovedOut = true;
							mActivity.resetOprLocation(mDragView);
							if (mActivity.isTabLayoutShown()) {
								mActivity.performToggleTabLayout();
							}
							if (mActivity.isSearchFrameShown()) {
								mActivity.performToggleSearchFrame();
							}
						}
					} else {
						mActivity.resetOprLocation(mDragView);
						if (mActivity.isFolderFrameShown()) {
							synchronized ("DRAGOUT") {
								// Requires the drag-out rect built in startDrag.
								if (!hasPostDragOutRunnable
										&& dragOutAreaRect.contains(lastX,
												lastY)) {
									hasPostDragOutRunnable = true;
									dragOutArea.postDelayed(
											mHideFolderFrameRunnable,
											DRAGOUT_DELAY);
								}
							}

						}
					}
				}

				if (isMoving) {
					// The delete frame appears only after a real move, not on a plain long press.
					delFrame.setVisibility(View.VISIBLE);
				}

				if (port) {
					// delete part
					if (isMovedOut) {
						// Portrait delete test. Height 800, delete zone 100 and slop 16 mean any y
						// at or beyond 684.
						if (lastY >= getHeight() - mDeleteZone - mTouchSlop) {
							inDeleteRegion = true;
							mDragView.setPaint(pTrash);
						} else {
							inDeleteRegion = false;
							mDragView.setPaint(pNormal);

							// Leaving both edge bands cancels any pending scroll. Inside a band,
							// the direction is updated on every move, but the runnable is posted
							// only once until it fires or is cancelled.
							if (lastX > mScrollZone
									&& lastX < getWidth() - mScrollZone) {
								mScrollState = SCROLL_OUTSIDE_ZONE;
								mHandler.removeCallbacks(mScrollRunnable);
								readyToScroll = false;
							} else {
								if (lastX <= mScrollZone) {
									mScrollRunnable.setDirection(SCROLL_LEFT);
								} else {
									mScrollRunnable.setDirection(SCROLL_RIGHT);
								}

								if (!readyToScroll) {
									mScrollState = SCROLL_WAITING_IN_ZONE;
									mHandler.postDelayed(mScrollRunnable,
											SCROLL_DELAY);
									readyToScroll = true;
								}
							}
						}
					}
				} else {
					if (isMovedOut) {
						if (lastX >= getWidth() - mDeleteZone - mTouchSlop) {
							inDeleteRegion = true;
							mDragView.setPaint(pTrash);
						} else {
							inDeleteRegion = false;
							mDragView.setPaint(pNormal);

							// In landscape, the right scroll band sits just left of the delete
							// strip. Width 1280, delete 120 and scroll 40 give a band from 1120 up
							// to the delete test at 1144.
							if (lastX > mScrollZone
									&& lastX < getWidth() - mScrollZone
											- mDeleteZone) {
								mScrollState = SCROLL_OUTSIDE_ZONE;
								mHandler.removeCallbacks(mScrollRunnable);
								readyToScroll = false;
							} else {
								if (lastX <= mScrollZone) {
									mScrollRunnable.setDirection(SCROLL_LEFT);
								} else {
									mScrollRunnable.setDirection(SCROLL_RIGHT);
								}

								if (!readyToScroll) {
									mScrollState = SCROLL_WAITING_IN_ZONE;
									mHandler.postDelayed(mScrollRunnable,
											SCROLL_DELAY);
									readyToScroll = true;
								}
							}
						}
					}

				}
			}

			// Redraw so draw recomputes the highlight for the new position.
			invalidate();
			break;
		}
		}

		return true;
	}

	private boolean createNewShortcutForDesktop() {
		// Adds a one-cell shortcut copy at the cell under loc on the current desk page. loc must
		// already hold the drag point.
		boolean successful = false;
		DeskPage.LayoutParams specifiedParams = new DeskPage.LayoutParams(0, 0, 0, 0);
		specifiedParams.x = loc[0];
		specifiedParams.y = loc[1];
		specifiedParams.cellHSpan = 1;
		specifiedParams.cellVSpan = 1;

		DeskPage page = (DeskPage) dFlipper.getChildAt(dFlipper.getCurrentPage());
		page.pointToCellExact(specifiedParams);

		// The chosen cell is handed to the activity before createAndAddShortcutItem is called.
		mActivity.specifiedParams = specifiedParams;
		mActivity.hasSpecifiedParams = true;
		
		AppInfo app = targetAppInfo;
		if (app != null) {
			// The copy is typed as a shortcut with container 0. The original is removed only for a
			// move.
			AppInfo newApp = new AppInfo(app);
			newApp.setType(AppInfo.TYPE_SHORTCUTITEM);
			newApp.container = 0;
			if (mActivity.createAndAddShortcutItem(newApp)) {
				if (!copy) {
					mActivity.delItem(true);
				}
				successful = true;
			} else {
				Toast.makeText(mContext, R.string.failedofpagefull,
						Toast.LENGTH_LONG).show();
			}
		}

		// The opr bar is closed whether or not the shortcut was added.
		if (mActivity.isOprBarShown()) {
			mActivity.performToggleOprBar();
		}

		return successful;
	}

	@SuppressWarnings("deprecation")
	public void dragEnd() {
		// Returns at rest, so repeated calls do nothing.
		if (dragState == DRAGSTATE_REST) {
			return;
		}

		if (dragState == DRAGSTATE_DRAGGING && mDragView != null) {
			mDragView.remove();
			dragViewExtractAlpha = null;
		}

		// Scrolling is stopped and the drag-out area hidden before the drop is decided.
		hideGridCrossIndicator();
		mScrollState = SCROLL_OUTSIDE_ZONE;
		mHandler.removeCallbacks(mScrollRunnable);
		readyToScroll = false;

		if (dragOutArea != null) {
			dragOutArea.setVisibility(View.INVISIBLE);
		}

		if (delFrame != null) {
			delFrame.setVisibility(View.GONE);
			// Deleting needs both a real drag out and a release inside the strip.
			if (inDeleteRegion && isMovedOut) {
				if (mActivity != null) {
					mActivity.delItem(false);
					if (mActivity.isOprBarShown()) {
						mActivity.performToggleOprBar();
					}
				}else{
					Toast.makeText(mContext, getResources().getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
				}
			}
		}

		// Placement runs only when the item was not dropped in the delete strip.
		if (!inDeleteRegion) {
			if (mActivity != null) {
				if (loc == null)
					loc = new int[2];
				// loc now holds the drop point used by every test below.
				getDragViewRealLocation(loc);
				
				int type = targetAppInfo.getType();

				// A folder under the drop is looked for only on the desk and only for items with
				// neither widget nor folder. Finding one sends the drop to the folder branch
				// through targetInFolder.
				if (!mActivity.targetInFolder
						&& (type & AppInfo.TYPE_WIDGETITEM) != AppInfo.TYPE_WIDGETITEM
						&& (type & AppInfo.TYPE_FOLDER) != AppInfo.TYPE_FOLDER) {

					int index = dFlipper.getCurrentPage();
					DeskPage page = (DeskPage) dFlipper.getChildAt(index);

					DeskPage.LayoutParams specifiedParams = new DeskPage.LayoutParams(0, 0, 0, 0);
					specifiedParams.x = loc[0];
					specifiedParams.y = loc[1];
					specifiedParams.cellHSpan = 1;
					specifiedParams.cellVSpan = 1;
					page.pointToCellExact(specifiedParams);

					onFolder = getFolderOnLocation(index, specifiedParams.cellX,
							specifiedParams.cellY);
					if (onFolder) {
						mActivity.targetInFolder = true;
					}
				}

				if (!mActivity.targetInFolder) {
					if (!copy) {
						// Folder entries get this type below, so such an item becomes
						// a new desktop item instead of a moved view.
						if ((type & AppInfo.TYPE_FOLDERITEM) == AppInfo.TYPE_FOLDERITEM) {
							if (createNewShortcutForDesktop()) {
								if(main.show_hints)
									Toast.makeText(mContext,
										getResources().getString(R.string.move_success),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							
							// A desk item keeps its own spans, so its target cell is computed with
							// them.
							DeskPage.LayoutParams oldParams = (DeskPage.LayoutParams) targetView
									.getLayoutParams();
							int ox = oldParams.cellX;
							int oy = oldParams.cellY;
							int spanX = oldParams.cellHSpan;
							int spanY = oldParams.cellVSpan;

							long oldId = targetAppInfo.id;

							int curPageIndex = dFlipper.getCurrentPage();
							DeskPage curPage =  (DeskPage) dFlipper.getChildAt(curPageIndex);
							DeskPage.LayoutParams specifiedParams = new DeskPage.LayoutParams(0, 0, 0, 0);
							specifiedParams.x = loc[0];
							specifiedParams.y = loc[1];
							specifiedParams.cellHSpan = spanX;
							specifiedParams.cellVSpan = spanY;
							curPage.pointToCellExact(specifiedParams);

							int x = specifiedParams.cellX;
							int y = specifiedParams.cellY;

							// Dropped back on its own cell: the freed cells are only marked
							// occupied again.
							if(oldPageIndex == curPageIndex && ox == x && oy == y){
								dFlipper.setOccupied(oldPageIndex, ox, oy, spanX, spanY, true);
							}
							else if (mActivity.checkOccupied(specifiedParams)) {
								Toast.makeText(
										mContext,
										getResources().getString(
												R.string.failedofnotsuitable),
										Toast.LENGTH_SHORT).show();
								// Target taken: a toast is shown and the old cells are restored.
								// The view reappears further down.
								dFlipper.setOccupied(oldPageIndex, ox, oy, spanX, spanY, true);
							} else {
								
								mActivity.delItem(true);
								// The same view is placed at the new cell on the current page.
								dFlipper.addInScreen(targetView, curPageIndex, x, y,
										spanX, spanY);
								
								targetView.clearAnimation();
								targetView.startAnimation(scaleIn);
								
								
								// For a folder icon, FolderInfo entries sharing its container get
								// the new page.
								if ((type & AppInfo.TYPE_FOLDER) == AppInfo.TYPE_FOLDER) {
									ArrayList<FolderInfo> infoList = mActivity.folderInfoList;
									for(FolderInfo f : infoList){
										if(f.container == targetAppInfo.container){
											f.screen = curPageIndex;
										}
									}
								}
								
								ContentValues values = new ContentValues();
								MainActivity.writeScreen(values, curPageIndex);
								MainActivity.writeLayoutParams(values, specifiedParams);

								SQLiteDatabase db = dbHelper.getWritableDatabase();
								// The row is matched by id and the page the drag started on. The
								// result is the count of rows changed.
								int result = db.update("desktop",
										values,
										"(_id=" + oldId
												+ " and screen=" + oldPageIndex
												+ ")", null);
								System.out.println("[drag]database updated: "
										+ result);
								db.close();
								
								if(main.show_hints)
									Toast.makeText(mContext,
										getResources().getString(R.string.move_success),
										Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						// A copy is placed only after a real drag out.
						if(isMovedOut){
							if(createNewShortcutForDesktop()){
								if(main.show_hints)
									Toast.makeText(mContext,
										getResources().getString(R.string.createshortcut_success),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				} else {
					if (onFolder) {
						System.out.println("on folder!");
						FolderInfo fi = null;
						// The target folder is found by the container of the folder icon under the
						// drop.
						long container = targetFolderAppInfo.container;
						ArrayList<FolderInfo> flist = mActivity.folderInfoList;
						for (int i = 0; i < flist.size(); i++) {
							FolderInfo f = flist.get(i);
							if (f.container == container) {
								fi = f;
								break;
							}
						}
						if (fi != null) {
							// Same as !copy || isMovedOut.
							if (!copy || (copy && isMovedOut)) {
								AppInfo newApp = null;
								if (targetAppInfo != null) {
									newApp = new AppInfo(targetAppInfo);
									newApp.setType(AppInfo.TYPE_FOLDERITEM);
									newApp.container = fi.container;
									ContentValues values = new ContentValues();
									// A folder entry gets screen -1 and the new row id. It is
									// added to the folder's list and the folder list is refreshed.
									MainActivity.writeContainerAndScreen(values,
											newApp.container, -1);
									MainActivity.writeAppInfo(values, newApp);

									SQLiteDatabase db = dbHelper
											.getWritableDatabase();
									newApp.id = db.insert("desktop", null, values);
									db.close();
									mActivity.folderDataMap.get(fi.container)
											.add(newApp);
									mActivity.updateFolderList();

									if (!copy) {
										mActivity.delItem(false);
										if(main.show_hints)
											Toast.makeText(mContext,
												getResources().getString(R.string.move_success),
												Toast.LENGTH_SHORT).show();
									} else {
										if(main.show_hints)
											Toast.makeText(
											mContext,
											getResources()
													.getString(
															R.string.createshortcut_success),
											Toast.LENGTH_SHORT).show();
										if (mActivity.isOprBarShown()) {
											mActivity.performToggleOprBar();
										}
									}
								}
							}
						}
						// Clears the flag set for this drop when a folder was found under it.
						mActivity.targetInFolder = false;
					} else {
						if (!copy) {
							long oldId = targetAppInfo.id;

							int curPage = folderFlipper.getCurrentPage();
							// Maps both folder pages to folder indices. Only a move between
							// different folders changes anything: the entry moves lists and its
							// row gets the new container.
							int oldFIIndex = mActivity
									.folderPageToFolderInfoIndex(oldPageIndex);
							int newFIIndex = mActivity
									.folderPageToFolderInfoIndex(curPage);
							if(oldFIIndex != newFIIndex){
								FolderInfo oldFI = mActivity.folderInfoList
										.get(oldFIIndex);
								FolderInfo newFI = mActivity.folderInfoList
										.get(newFIIndex);
								ArrayList<AppInfo> oldList = mActivity.folderDataMap
										.get(oldFI.container);
								// Removes the first entry with the dragged id.
								for (int it = 0; it < oldList.size(); it++) {
									if (oldList.get(it).id == oldId) {
										oldList.remove(it);
										break;
									}
								}
								ArrayList<AppInfo> newList = mActivity.folderDataMap
										.get(newFI.container);
								targetAppInfo.container = newFI.container;
								newList.add(targetAppInfo);
								ContentValues values = new ContentValues();
								MainActivity.writeContainer(values,
										targetAppInfo.container);

								SQLiteDatabase db = dbHelper.getWritableDatabase();
								db.update("desktop", values, "(container="
										+ oldFI.container + " and _id=" + oldId
										+ ")", null);
								db.close();
								mActivity.postUpdateFolderList();
								if(main.show_hints)
									Toast.makeText(mContext,
										getResources().getString(R.string.move_success),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// A copy into the shown folder is inserted only after a real drag out,
							// into the folder of the current page.
							if (isMovedOut) {
								AppInfo newApp = null;
								if (targetAppInfo != null) {
									newApp = new AppInfo(targetAppInfo);
									newApp.setType(AppInfo.TYPE_FOLDERITEM);
									
									int curPage = folderFlipper
											.getCurrentPage();
									int fiIndex = mActivity
										.folderPageToFolderInfoIndex(curPage);
									
									FolderInfo fi = mActivity.folderInfoList
											.get(fiIndex);
									newApp.container = fi.container;
									ContentValues values = new ContentValues();
									MainActivity.writeContainerAndScreen(values,
											newApp.container, -1);
									MainActivity.writeAppInfo(values, newApp);

									SQLiteDatabase db = dbHelper
											.getWritableDatabase();
									newApp.id = db.insert("desktop", null, values);
									db.close();
									mActivity.folderDataMap.get(fi.container)
											.add(newApp);
									mActivity.updateFolderList();
									
									if(main.show_hints)
										Toast.makeText(
										mContext,
										getResources()
												.getString(
														R.string.createshortcut_success),
										Toast.LENGTH_SHORT).show();
								}
								if (mActivity.isOprBarShown()) {
									mActivity.performToggleOprBar();
								}
							}
						}
					}
				}

			}
			// A moved view reappears whatever the outcome. A copy's view was never hidden.
			if (targetView != null && !copy) {
				targetView.setVisibility(View.VISIBLE);
			}
		}

		// Final reset. Turning drawing back off stops the highlight.
		delFrame.setVisibility(View.GONE);
		dragState = DRAGSTATE_REST;
		targetView = null;
		mDragView = null;
		isMovedOut = false;
		isMoving = false;
		inDeleteRegion = false;
		onFolder = false;
		setWillNotDraw(true);
	}

	public void showGridCrossIndicator() {
		if (mActivity != null) {
			// Uses the activity's dFlipper, not the field set by setDFlipper.
			mActivity.dFlipper.showGridCrossIndicator();
		}
	}

	public void hideGridCrossIndicator() {
		if (mActivity != null) {
			mActivity.dFlipper.hideGridCrossIndicator();
		}
	}

	/**
	 * The setters below must be called before a drag: startDrag and onTouchEvent use these fields
	 * without null checks, and draw returns early while an activity or flipper is missing.
	 */
	public void setDFlipper(DeskFlipper df) {
		dFlipper = df;
	}

	public void setFFlipper(DeskFlipper ff) {
		folderFlipper = ff;
	}

	public void setDelFrame(FrameLayout df) {
		delFrame = df;
	}

	public void setDragOutArea(FrameLayout doa) {
		dragOutArea = doa;
	}

	public void setMainActivity(MainActivity ma) {
		mActivity = ma;
	}

	public void setPort(boolean port) {
		this.port = port;
	}

	/**
	 * Posted by onTouchEvent after SCROLL_DELAY. It scrolls the folder flipper when targetInFolder
	 * is set, otherwise the desk flipper, by one page per post. It then clears readyToScroll, so
	 * the next move in the band posts again.
	 */
	private class ScrollRunnable implements Runnable {

		private int mDirection;

		ScrollRunnable() {
		}

		public void run() {
			synchronized ("SCROLL") {
				// Acts only while still waiting. Leaving the band or ending the drag sets OUTSIDE
				// and removes the callback.
				if (mScrollState == SCROLL_WAITING_IN_ZONE) {
					 if (dFlipper != null && mActivity != null
					 && !mActivity.targetInFolder) {
						 if (mDirection == SCROLL_LEFT) {
							 dFlipper.scrollLeft();
						 } else if (mDirection == SCROLL_RIGHT) {
							 dFlipper.scrollRight();
						 }
					 } else if (folderFlipper != null && mActivity !=null &&
					 mActivity.targetInFolder) {
						 if (mDirection == SCROLL_LEFT) {
							 folderFlipper.scrollLeft();
						 } else if (mDirection == SCROLL_RIGHT) {
							 folderFlipper.scrollRight();
						 }
					 }

					mScrollState = SCROLL_OUTSIDE_ZONE;
					readyToScroll = false;
				}
			}
		}

		/**
		 * Called on every move inside a band, so run reads the latest direction.
		 */
		void setDirection(int direction) {
			mDirection = direction;
		}
	}

}
