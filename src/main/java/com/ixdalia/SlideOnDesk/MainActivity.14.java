package com.ixdalia.SlideOnDesk;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Every panel has an isXShown, toggleX and performToggleX trio. A panel counts as shown only while
 * it is visible and no animation is running. A toggle made while an animation is in flight is
 * ignored.
 */
public class MainActivity extends Activity implements Main.LoadPreferencesListener {

    int scrwidth, scrheight, statusBarHeight;
    int sidebarHeight;

    private Main main;
    private Context mContext;

    private DragLayer mainLayer;
    public DeskFlipper dFlipper;

    private FrameLayout folderFrame;

    private LinearLayout previewFrame;
    private LinearLayout previewLayout;
    private SidebarHScroll previewScroll;
    private FrameLayout pageControlFrame;

    private LinearLayout oprBar;

    private LinearLayout newCompLayout;
    private LinearLayout searchFrame;
    private EditText searchEdit;

    private LinearLayout menuLayout;
    private LinearLayout quickToolsLayout;
    private MainBtn mainBtn;

    private SidebarHScroll sScroll_port;
    private SidebarVScroll sScroll_land;

    private DeskComponentHandler dcHandler;

    private InputMethodManager imm;

    boolean port;

    public boolean folderShownState = false;

    boolean targetInFolder = false;

    private int previewWidth = 1, previewHeight = 1;

    private boolean needRefreshDesktop = false;

    private long curContainer = 0;

    private int folderJustOpenedIndex = -1;

    private DecelerateInterpolator dInterpolator = null;

    private int oprMargin = 0;

    public FrameLayout.LayoutParams oprBarParams = null;

    private Animation folderFrameIn = null;
    private Animation folderFrameOut = null;

    private int[] mScreenLocation = new int[2];
    private int[] viewLoc = new int[2];

    private boolean hasResetOprLocation = false;
    private boolean oprOnTop = false;

    private Animation oprBarIn = null;
    private Animation oprBarOut = null;
    private Animation newCompLayoutIn = null;
    private Animation newCompLayoutOut = null;
    private Animation previewFrameIn = null;
    private Animation previewFrameOut = null;
    private Animation menuLayoutIn = null;
    private Animation menuLayoutOut = null;
    private Animation quickToolsLayoutOut = null;

    public void toggleFolderFrame() {
        // Loaded once and reused; only the out animation has a listener, which hides the frame
        // when it ends.
        if (folderFrameIn == null || folderFrameOut == null) {
            folderFrameIn = AnimationUtils.loadAnimation(mContext, R.anim.folder_popup);
            folderFrameOut = AnimationUtils.loadAnimation(mContext, R.anim.folder_pushdown);
            folderFrameOut.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The hide is posted to the view's queue, so it runs after the animation
                    // callback has returned rather than inside it.
                    folderFrame.post(new Runnable() {
                        @Override
                        public void run() {
                            folderFrame.setVisibility(View.GONE);
                            folderFrame.invalidate();
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }
        // String literals are interned, so every block synchronizing on "FF" shares one lock.
        synchronized ("FF") {
            Animation curAnim = folderFrame.getAnimation();
            // A call during a running animation is dropped. Clearing an ended animation first
            // means the shown check depends on visibility alone.
            if (curAnim == null || curAnim.hasEnded()) {
                folderFrame.clearAnimation();
                folderFrame.invalidate();
                if (!isFolderFrameShown()) {
                    targetInFolder = true;

                    showFolder();

                    // The folder page for curContainer is remembered in folderJustOpenedIndex and
                    // selected before the frame becomes visible.
                    int destLabelIndex = containerToFolderPage(curContainer);
                    folderJustOpenedIndex = destLabelIndex;
                    setCurrentLabelIndex(destLabelIndex, true);

                    folderFrame.setVisibility(View.VISIBLE);
                    refreshLabelState(true);

                    folderFrame.startAnimation(folderFrameIn);
                } else {
                    targetInFolder = false;
                    // The frame stays VISIBLE until folderFrameOut ends; its listener then sets
                    // GONE.
                    folderFrame.startAnimation(folderFrameOut);
                    mainLayer.invalidate();
                }
            }
        }
    }

    public void performToggleFolderFrame() {
        // The toggle is sent to dcHandler as preset message 163 instead of being run directly.
        dcHandler.sendPresetMessage(163);
    }

    public boolean findDropDownPosition(View anchor, FrameLayout.LayoutParams p) {
        return findDropDownPosition(anchor, p, 0, 0);
    }

    /**
     * Places p just below anchor, centred on it horizontally and clamped to the screen width. If
     * the anchor's centre is in the lower half of the screen, p goes above the anchor instead, and
     * true is returned. Margins are in parent coordinates, so statusBarHeight is subtracted from
     * the screen y.
     */
    public boolean findDropDownPosition(View anchor, FrameLayout.LayoutParams p, int xoff, int yoff) {
        boolean onTop;

        // mScreenLocation is a shared buffer, and this lock is the same one resetOprLocation
        // takes.
        synchronized ("OPRBAR_LOC") {
            anchor.getLocationOnScreen(mScreenLocation);
            // Worked example: anchor at x=100, width 60, with p.width 200 gives 100 - 70 = 30. An
            // anchor at x=0 gives -70, clamped to 0. On a 480-wide screen, an anchor at x=440
            // gives 370, and 370+200 > 480 moves it to 280.
            p.leftMargin = mScreenLocation[0] - (p.width - anchor.getWidth()) / 2 + xoff;
            p.topMargin = mScreenLocation[1] + anchor.getHeight() + yoff - statusBarHeight;
            p.gravity = Gravity.TOP | Gravity.LEFT;

            // If p.width exceeds scrwidth, the right-edge branch leaves leftMargin negative.
            if (p.leftMargin < 0) {
                p.leftMargin = 0;
            } else if (p.leftMargin + p.width > scrwidth) {
                p.leftMargin = scrwidth - p.width;
            }

            // Worked example: an anchor at y=600 with height 80 on an 800-high screen has centre
            // 640 > 400, so p is placed above. An exact tie at the midline places p below.
            onTop = (mScreenLocation[1] + anchor.getHeight() / 2 > scrheight / 2 ? true : false);

            if (onTop) {
                p.topMargin = mScreenLocation[1] - p.height + yoff - statusBarHeight;
            }
        }

        return onTop;
    }

    /**
     * Moves oprBar to its resting place and animates it from where it was. The first call copies
     * the layout params and fixes width and height at the current measured size, so the bar must
     * already be laid out. Otherwise both sizes are 0.
     */
    public void resetOprLocation(View view) {
        if (oprBarParams == null) {
            oprBarParams = (FrameLayout.LayoutParams) oprBar.getLayoutParams();
            oprBarParams.width = oprBar.getWidth();
            oprBarParams.height = oprBar.getHeight();
        }

        synchronized ("OPRBAR_LOC") {
            if (port) { // port mode, at the bottom right corner
                // In portrait only the first call moves the bar; hasResetOprLocation turns later
                // calls into no-ops.
                if (!hasResetOprLocation) {
                    oprBar.clearAnimation();

                    int ol = oprBarParams.leftMargin;
                    int ot = oprBarParams.topMargin;
                    oprBarParams.leftMargin = scrwidth - oprBarParams.width;
                    oprBarParams.topMargin = scrheight - oprBarParams.height - statusBarHeight;
                    oprBar.setLayoutParams(oprBarParams);
                    mainLayer.invalidate();

                    int dl = oprBarParams.leftMargin;
                    int dt = oprBarParams.topMargin;

                    // The params already hold the new spot, so translating from (old - new) to 0
                    // makes the bar slide out of its old position. For example, old left 0 and new
                    // left 300 start it at an offset of -300.
                    Animation ani = new TranslateAnimation(ol - dl, 0, ot - dt, 0);
                    ani.setInterpolator(dInterpolator);
                    ani.setDuration(500);
                    oprBar.startAnimation(ani);

                    hasResetOprLocation = true;
                }
            } else {// landscape mode, on the half of the screen away from the view
                view.getLocationOnScreen(viewLoc);

                // Vertical centre of view in parent coordinates.
                int cy = viewLoc[1] - statusBarHeight + view.getHeight() / 2;

                if (!hasResetOprLocation) {
                    oprBar.clearAnimation();

                    int ol = oprBarParams.leftMargin;
                    int ot = oprBarParams.topMargin;
                    // Worked example: centred within the width left after sidebarHeight, so
                    // scrwidth 800, bar 200 and sidebar 100 give 250.
                    oprBarParams.leftMargin = (scrwidth - oprBarParams.width - sidebarHeight) / 2;

                    // The bar goes to the half away from the view. A view centred in the lower
                    // half puts the bar at the top, oprMargin from the edge.
                    oprOnTop = (cy > scrheight / 2);
                    if (oprOnTop) {
                        oprBarParams.topMargin = oprMargin;
                    } else {
                        oprBarParams.topMargin = scrheight - oprBarParams.height - oprMargin
                                - statusBarHeight;
                    }

                    oprBar.setLayoutParams(oprBarParams);

                    mainLayer.invalidate();

                    int dl = oprBarParams.leftMargin;
                    int dt = oprBarParams.topMargin;

                    Animation ani = new TranslateAnimation(ol - dl, 0, ot - dt, 0);
                    ani.setInterpolator(dInterpolator);
                    ani.setDuration(500);
                    oprBar.startAnimation(ani);

                    hasResetOprLocation = true;
                } else {
                    // After the first placement, landscape calls keep the horizontal position.
                    // They move the bar only when the view's centre has crossed the midline, so x
                    // translation is 0.
                    if (oprOnTop != (cy > scrheight / 2)) {
                        oprBar.clearAnimation();

                        oprOnTop = (cy > scrheight / 2);

                        int ot = oprBarParams.topMargin;

                        if (oprOnTop) {
                            oprBarParams.topMargin = oprMargin;
                        } else {
                            oprBarParams.topMargin = scrheight - oprBarParams.height - oprMargin
                                    - statusBarHeight;
                        }

                        oprBar.setLayoutParams(oprBarParams);
                        mainLayer.invalidate();

                        int dt = oprBarParams.topMargin;

                        Animation ani = new TranslateAnimation(0, 0, ot - dt, 0);
                        ani.setInterpolator(dInterpolator);
                        ani.setDuration(500);
                        oprBar.startAnimation(ani);
                    }
                }
            }
        }
    }

    /**
     * During the zoomout animation this returns false, even though the bar is still visible.
     */
    public boolean isOprBarShown() {
        Animation a = oprBar.getAnimation();
        return oprBar.getVisibility() == View.VISIBLE
                && (a == null || (a != null && a.hasEnded()));
    }

    public void toggleOprBar() {
        if (oprBarIn == null || oprBarOut == null) {
            oprBarIn = AnimationUtils.loadAnimation(mContext, R.anim.zoomin);
            oprBarOut = AnimationUtils.loadAnimation(mContext, R.anim.zoomout);
            oprBarOut.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    oprBar.post(new Runnable() {
                        @Override
                        public void run() {
                            oprBar.setVisibility(View.GONE);
                            oprBar.invalidate();
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }

        synchronized ("OB") {
            Animation curAnim = oprBar.getAnimation();

            if (curAnim == null || curAnim.hasEnded()) {
                oprBar.clearAnimation();
                oprBar.invalidate();
                if (!isOprBarShown()) {
                    oprBar.setVisibility(View.VISIBLE);
                    oprBar.startAnimation(oprBarIn);
                } else {
                    oprBar.startAnimation(oprBarOut);
                }
            }
        }
    }

    public void performToggleOprBar() {
        dcHandler.sendPresetMessage(164);
    }

    public boolean isDeskFlipperShown() {
        Animation a = dFlipper.getAnimation();
        return dFlipper.getVisibility() == View.VISIBLE
                && (a == null || (a != null && a.hasEnded()));
    }

    /**
     * This toggle has no animation. Showing always clears fullscreen, and hiding restores it
     * according to main.fullscreen_applist.
     */
    public void toggleDeskFlipper() {
        synchronized ("DF") {
            if (!isDeskFlipperShown()) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dFlipper.setVisibility(View.VISIBLE);
                dFlipper.invalidate();
            } else {
                dFlipper.setVisibility(View.GONE);
                dFlipper.invalidate();

                if (main.fullscreen_applist) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

            }
        }
    }

    public void performToggleDeskFlipper() {
        dcHandler.sendPresetMessage(165);
    }

    public boolean isSearchFrameShown() {
        Animation a = searchFrame.getAnimation();
        return searchFrame.getVisibility() == View.VISIBLE
                && (a == null || (a != null && a.hasEnded()));
    }

    /**
     * The menu and tab layout are closed first, so the search frame does not open over them.
     */
    public void toggleSearchFrame() {
        synchronized ("SF") {
            if (isMenuLayoutShown()) {
                toggleMenuLayout();
            }

            if (isTabLayoutShown()) {
                toggleTabLayout();
            }

            if (!isSearchFrameShown()) {
                searchFrame.setVisibility(View.VISIBLE);
                searchFrame.invalidate();
                initSearchFrame();
                imm.showSoftInput(searchEdit, 0);
            } else {
                searchFrame.setVisibility(View.GONE);
                searchEdit.invalidate();
                // The window token of searchEdit tells the input manager which window's keyboard
                // to hide.
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            }

        }
    }

    public void performToggleSearchFrame() {
        dcHandler.sendPresetMessage(166);
    }

    public boolean isNewCompLayoutShown() {
        Animation a = newCompLayout.getAnimation();
        return newCompLayout.getVisibility() == View.VISIBLE
                && (a == null || (a != null && a.hasEnded()));
    }

    public void toggleNewCompLayout() {
        if (newCompLayoutIn == null || newCompLayoutOut == null) {
            newCompLayoutIn = AnimationUtils.loadAnimation(mContext, R.anim.popup);
            newCompLayoutOut = AnimationUtils.loadAnimation(mContext, R.anim.pushdown);
            newCompLayoutOut.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    newCompLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            newCompLayout.setVisibility(View.GONE);
                            newCompLayout.invalidate();
                            mainLayer.invalidate();
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });

        }

        synchronized ("NCL") {
            Animation curAnim = newCompLayout.getAnimation();
            if (curAnim == null || curAnim.hasEnded()) {
                newCompLayout.clearAnimation();
                newCompLayout.invalidate();
                if (!isNewCompLayoutShown()) {
                    newCompLayout.setVisibility(View.VISIBLE);
                    newCompLayout.startAnimation(newCompLayoutIn);
                } else {
                    newCompLayout.startAnimation(newCompLayoutOut);
                    mainLayer.invalidate();
                }
            }

        }
    }

    public void performToggleNewCompLayout() {
        dcHandler.sendPresetMessage(167);
    }

    public boolean isPreviewFrameShown() {
        Animation a = previewFrame.getAnimation();
        return previewFrame.getVisibility() == View.VISIBLE
                && (a == null || (a != null && a.hasEnded()));
    }

    public void togglePreviewFrame() {
        if (previewFrameIn == null || previewFrameOut == null) {
            previewFrameIn = AnimationUtils.loadAnimation(mContext, R.anim.popup);
            previewFrameOut = AnimationUtils.loadAnimation(mContext, R.anim.pushdown);
            previewFrameOut.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    previewFrame.post(new Runnable() {
                        @Override
                        public void run() {
                            previewFrame.setVisibility(View.GONE);
                            previewFrame.invalidate();
                            mainLayer.postInvalidate();
                        }
                    });

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }

        synchronized ("PF") {
            Animation curAnim = previewFrame.getAnimation();
            if (curAnim == null || curAnim.hasEnded()) {
                previewFrame.clearAnimation();
                previewFrame.invalidate();
                // Thumbnails are built, page controls hidden, and the strip centred on the current
                // page before the fade-in.
                if (!isPreviewFrameShown()) {
                    makePreview();
                    if (main.show_hints) {
                        Toast.makeText(mContext, R.string.hint_longclicktoeditpages,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    pageControlFrame.setVisibility(View.INVISIBLE);
                    setPreviewScrollOffset(dFlipper.getCurrentPage());
                    previewFrame.setVisibility(View.VISIBLE);
                    previewFrame.startAnimation(previewFrameIn);
                } else {
                    // If pages were edited while the preview was open, the desk is rebuilt after
                    // it closes. The rebuild is posted so it runs after this toggle returns.
                    if (needRefreshDesktop) {
                        needRefreshDesktop = false;
                        final int cur = dFlipper.getCurrentPage();
                        dFlipper.post(new Runnable() {
                            @Override
                            public void run() {
                                if (main.show_hints) {
                                    Toast.makeText(mContext, R.string.finish_refreshdesktop,
                                            Toast.LENGTH_LONG).show();
                                }
                                initDeskFlipper();
                                loadFoldersData();
                                // The page count may have shrunk, so the saved page is clamped.
                                // For example, cur 5 with 3 children gives 2, and 0 children gives
                                // max(0, -1) = 0.
                                int fCur = Math.max(0,
                                        Math.min(cur, dFlipper.getChildCount() - 1));
                                dFlipper.setCurrentPageDirectly(fCur);
                            }
                        });
                    }
                    previewFrame.startAnimation(previewFrameOut);
                    mainLayer.invalidate();
                }
            }

        }
    }

    public void performTogglePreviewFrame() {
        dcHandler.sendPresetMessage(168);
    }

    /**
     * Scrolls the preview strip so page index sits in the middle of the visible area. The index is
     * clamped to the existing children, and the work is posted so widths are read after layout. It
     * requires at least one child, because the first child's size is used for every page.
     * previewWidth and previewHeight start at 1 and only ever grow.
     */
    private void setPreviewScrollOffset(int index) {
        final int i = Math.max(0, Math.min(index, previewLayout.getChildCount() - 1));

        previewFrame.post(new Runnable() {
            @Override
            public void run() {
                previewWidth = Math.max(
                        previewLayout.getChildAt(0).getWidth(), previewWidth);
                previewHeight = Math.max(
                        previewLayout.getChildAt(0).getHeight(), previewHeight);
                int sPadding = previewScroll.getPaddingLeft()
                        + previewScroll.getPaddingRight();
                int smax = previewLayout.getWidth()
                        - (previewScroll.getWidth() - sPadding / 2);
                // Worked example: with i=3, previewWidth 120, scroll width 480 and no padding, sx
                // = 360 - (480-120)/2 = 180. Page 3 then covers 180..300 of the 480-wide view,
                // centred on 240. The result is then clamped to [0, smax].
                int sx = i
                        * previewWidth - (previewScroll.getWidth() - previewWidth - sPadding) / 2;
                int sxFinal = Math.max(0, Math.min(sx, smax));
                previewScroll.smoothScrollTo(sxFinal, 0);
                previewScroll.invalidate();
            }
        });
    }

    public boolean isMenuLayoutShown() {
        Animation a = menuLayout.getAnimation();
        return menuLayout.getVisibility() == View.VISIBLE
                && (a == null || (a != null && a.hasEnded()));
    }

    public void toggleMenuLayout() {
        if (menuLayoutIn == null || menuLayoutOut == null) {
            menuLayoutIn = AnimationUtils.loadAnimation(mContext, R.anim.fast_zoomin);
            menuLayoutOut = AnimationUtils.loadAnimation(mContext, R.anim.fast_zoomout);
            menuLayoutOut.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    menuLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            menuLayout.setVisibility(View.GONE);
                            menuLayout.invalidate();
                            mainLayer.postInvalidate();
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }

        synchronized ("ML") {
            Animation curAnim = menuLayout.getAnimation();
            if (curAnim == null || curAnim.hasEnded()) {
                menuLayout.clearAnimation();
                menuLayout.invalidate();
                if (!isMenuLayoutShown()) {
                    menuLayout.setVisibility(View.VISIBLE);
                    menuLayout.startAnimation(menuLayoutIn);
                } else {
                    menuLayout.startAnimation(menuLayoutOut);
                    mainLayer.invalidate();
                }
            }

        }
    }

    public void performToggleMenuLayout() {
        dcHandler.sendPresetMessage(169);
    }

    public boolean isQuickToolsLayoutShown() {
        Animation a = quickToolsLayout.getAnimation();
        return quickToolsLayout.getVisibility() == View.VISIBLE
                && (a == null || (a != null && a.hasEnded()));
    }

    /**
     * The quick tools appear at once with no animation; only hiding animates. mainBtn is released
     * either way, but only when the toggle was not ignored.
     */
    public void toggleQuickToolsLayout() {
        if (quickToolsLayoutOut == null) {
            quickToolsLayoutOut = AnimationUtils.loadAnimation(mContext, R.anim.quicktool_out);
            quickToolsLayoutOut.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    quickToolsLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            quickToolsLayout.setVisibility(View.GONE);
                            quickToolsLayout.invalidate();
                            mainLayer.postInvalidate();
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }

        synchronized ("QT") {
            Animation curAnim = quickToolsLayout.getAnimation();
            if (curAnim == null || curAnim.hasEnded()) {
                quickToolsLayout.clearAnimation();
                quickToolsLayout.invalidate();
                if (!isQuickToolsLayoutShown()) {
                    quickToolsLayout.setVisibility(View.VISIBLE);
                    quickToolsLayout.invalidate();
                } else {
                    quickToolsLayout.startAnimation(quickToolsLayoutOut);
                }
                mainBtn.setPressed(false);
            }
        }
    }

    public void performToggleQuickTools() {
        dcHandler.sendPresetMessage(170);
    }

    /**
     * Only the scroll for the current orientation is checked or toggled; the other keeps its
     * state.
     */
    public boolean isSScrollShown() {
        if (!port) {
            return sScroll_land.getVisibility() == View.VISIBLE;
        } else {
            return sScroll_port.getVisibility() == View.VISIBLE;
        }
    }

    public void toggleSScroll() {
        synchronized ("SS") {
            if (!port) {
                if (!isSScrollShown()) {
                    sScroll_land.setVisibility(View.VISIBLE);
                } else {
                    sScroll_land.setVisibility(View.GONE);
                }
                sScroll_land.invalidate();
            } else {
                if (!isSScrollShown()) {
                    sScroll_port.setVisibility(View.VISIBLE);
                } else {
                    sScroll_port.setVisibility(View.GONE);
                }
                sScroll_port.invalidate();
            }
        }
    }

    public void performToggleSScroll() {
        dcHandler.sendPresetMessage(171);
    }

    /**
     * Closes the tab layout, menu and folder, then opens the preview. Each step is sent as a
     * handler message rather than run here. folderShownState is cleared before the tab layout is
     * closed.
     */
    private void showPreview() {
        if (isTabLayoutShown()) {
            folderShownState = false;
            performToggleTabLayout();
        }

        if (isMenuLayoutShown()) {
            performToggleMenuLayout();
        }

        if (isFolderFrameShown()) {
            performToggleFolderFrame();
        }

        if (!isPreviewFrameShown()) {
            performTogglePreviewFrame();
        }
    }
}
