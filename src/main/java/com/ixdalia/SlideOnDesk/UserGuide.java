/*
 * Shows a paged picture guide and leaves it for MainActivity. At creation it loads the drawables
 * guide1 to guide5 that exist into a ViewFlipper with fade transitions, and shows a
 * "current/total" indicator. Touches go through a GestureDetector: a fast horizontal fling pages
 * back or forward, and a tap pages forward. A tap on the last page or the back key starts
 * MainActivity through the application object and finishes this activity.
 */
package com.ixdalia.SlideOnDesk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class UserGuide extends Activity implements GestureDetector.OnGestureListener {
	Context mContext;
	Intent mIntent;
	TextView backView;
	ViewFlipper guideFlipper;
	TextView indiView;
	/**
	 * Upper bound of the guideN numbering; absent numbers are skipped, so the flipper may hold
	 * fewer pages.
	 */
	static final int IMAGE_COUNT = 5;////////////////图片数
	int mTouchSlop = 0;
	GestureDetector mGestureDetector;
	Main main;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guideview);
		// Must precede findViewGroup, which sets the animations loaded here on the flipper.
		getConstance();
		findViewGroup();
		initViewFlipper();
	}
	
	private void getConstance(){
		main = (Main)getApplicationContext();
		mContext = this;
		mIntent = new Intent(mContext, MainActivity.class);
		mTouchSlop = ViewConfiguration.getTouchSlop();
		preAnim = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
		nextAnim = AnimationUtils.loadAnimation(mContext,  android.R.anim.fade_in);
		mGestureDetector = new GestureDetector(this);
	}
	
	private void findViewGroup(){
		indiView = (TextView)findViewById(R.id.indiview);
	
		guideFlipper = (ViewFlipper)findViewById(R.id.guideflipper);
		guideFlipper.setAnimationCacheEnabled(true);
		guideFlipper.setInAnimation(nextAnim);
		guideFlipper.setOutAnimation(preAnim);
		
		
	}
	
	private void setIndicator(){
		// Displayed index is zero-based, so the third of five pages reads "3/5".
		indiView.setText((guideFlipper.getDisplayedChild() + 1) + "/"
				+ guideFlipper.getChildCount());
	}
	
	private void initViewFlipper(){
		 BitmapFactory.Options opt = new BitmapFactory.Options();
		 // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory;
		 // dithering softens the resulting colour banding.
		 opt.inPreferredConfig = Bitmap.Config.RGB_565; 
		 opt.inDither = true; 
		for(int i = 1; i <= IMAGE_COUNT; i++){
			int drawableId = getResources().getIdentifier("guide"+i, "drawable", getApplication().getPackageName());
			// getIdentifier returns 0 when no drawable has that name.
			if(drawableId != 0){
				FrameLayout frame = new FrameLayout(mContext);
				ImageView image = new ImageView(mContext);
				 Bitmap bm = BitmapFactory.decodeResource(getResources(),  
	                      drawableId,opt);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				image.setImageBitmap(bm);
				frame.addView(image);
				guideFlipper.addView(frame);
			}
		}
		setIndicator();
	}
	
	private void goBack(){
		// Shared exit path for the back key and a tap on the last page.
		main.startActivitySafely(mContext, mIntent);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goBack();
			return true;

		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}
	

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A positive X velocity is a rightward swipe. Speeds between -600 and 600 leave the page
		// unchanged but still consume the event. ViewFlipper wraps, so flinging forward from the
		// last page returns to the first.
		if (velocityX > 600) {
            guideFlipper.showPrevious();
        }  
        else if (velocityX < -600) {
            guideFlipper.showNext();
        }
		setIndicator();
		return true;
	}
	
	
	Animation preAnim;
	Animation nextAnim;

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Unlike a fling, a tap on the last page leaves the guide instead of wrapping.
		if(guideFlipper.getDisplayedChild() == guideFlipper.getChildCount() -1){
			goBack();
		}else{
		guideFlipper.showNext();
		setIndicator();
		}
		return true;
	}

}
