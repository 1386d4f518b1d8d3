/*
 * Horizontal header bar with a back button, a centred title and a credit label, built in
 * setupViews from either constructor. Theme 1 uses an asset image as the background, and any other
 * theme uses a solid orange. setCredits shows a count and subscribes to the shared
 * CreditObservable so later updates reach the label. release clears those subscriptions, and
 * onDetachedFromWindow recycles the decoded bitmaps.
 */
package com.mivinex.plugin.credit.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivinex.plugin.credit.cache.CreditObservable;
import com.mivinex.plugin.credit.cache.DeviceInfo;

import java.io.IOException;
import java.io.InputStream;

public class TitleBar extends LinearLayout {
	
	private Context context = null;
	private ImageView backButton = null;
	private TextView titleView = null;
	/**
	 * Package-visible, like title, so CreditObserver can rewrite the label.
	 */
	TextView creditView = null;
	private Bitmap backgroundBitmap = null;
	private Bitmap normalBitmap = null;
	private Bitmap pressedBitmap = null;
	
	String title;
	private int padding = 0;
	/**
	 * 1 selects the image background; 0, the default from the two-argument constructor, selects
	 * the solid colour.
	 */
	private int themeType = 0;
	
	public TitleBar(Context context, String title) {
		super(context);
		this.context = context;
		this.title = title;
		this.padding = DeviceInfo.dpToPx(this.context, 10);
		setupViews();
	}
	
	public TitleBar(Context context, int theme, String title) {
		super(context);
		this.context = context;
		this.themeType = theme;
		this.title = title;
		this.padding = DeviceInfo.dpToPx(this.context, 10);
		setupViews();
	}

	@SuppressLint("NewApi")
	private void setupViews() {
		
		if(themeType ==1) {
			
			try {
				// If opening fails, the stack trace is printed and backgroundBitmap stays null, so
				// the drawable below wraps a null bitmap.
				InputStream in = context.getAssets().open("credit_title_back.png");
				backgroundBitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			BitmapDrawable backDrawable = new BitmapDrawable(context.getResources(), backgroundBitmap);
			
			setBackgroundDrawable(backDrawable);
		} else {
			setBackgroundColor(Color.rgb(255, 127, 0));
		}
		
		backButton = new ImageView(context);
		
		try {
			
			// Both states are decoded before either is used; if either is missing, the button is
			// left without an image.
			InputStream in = context.getAssets().open("credit_title_back_btn_normal.png");
			normalBitmap = BitmapFactory.decodeStream(in);
			in.close();
			in = context.getAssets().open("credit_title_back_btn_pressed.png");
			pressedBitmap = BitmapFactory.decodeStream(in);
			in.close();
			
			if(normalBitmap != null && pressedBitmap != null) {
				
				BitmapDrawable normalDrawable = new BitmapDrawable(context.getResources(), normalBitmap);
				BitmapDrawable pressedDrawable = new BitmapDrawable(context.getResources(), pressedBitmap);
				
				StateListDrawable stateDrawable = new StateListDrawable();
				
				// A negated attribute matches when that state is absent, so the first entry covers
				// the unpressed button and the second covers the pressed one.
				stateDrawable.addState(new int[] {-android.R.attr.state_pressed }, normalDrawable);
				stateDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
				
				backButton.setImageDrawable(stateDrawable);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		LinearLayout.LayoutParams bParams = new LinearLayout.LayoutParams(DeviceInfo.dpToPx(context, 40),
				DeviceInfo.dpToPx(context, 20));
		bParams.gravity = Gravity.CENTER;
		bParams.leftMargin = DeviceInfo.dpToPx(context, 8);
		
		addView(backButton, bParams);
		
		titleView = new TextView(context);
		titleView.setGravity(Gravity.CENTER);
		// The title view shows a fixed prefix before title, while the credit view shows only the
		// bare title until setCredits adds a count.
		titleView.setText("免费赚取"+title);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(20);
		LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		tParams.weight = 1;
		addView(titleView, tParams);
		
		creditView = new TextView(context);
		creditView.setGravity(Gravity.CENTER);
		creditView.setText(title);
		creditView.setTextColor(Color.WHITE);
		LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(DeviceInfo.dpToPx(context, 50),
				LayoutParams.MATCH_PARENT);
		addView(creditView, cParams);
	}
	
	/**
	 * Removes every observer on the shared CreditObservable, not only those this bar added, then
	 * drops its child views; both dialogs call it from close.
	 */
	public void release() {
		CreditObservable.getInstance().deleteObservers();
		removeAllViews();
	}
	
	public void setBackButtonVisibility(int visibility) {
		this.backButton.setVisibility(visibility);
	}
	
	public void setBackButtonListener(OnClickListener l) {
		backButton.setOnClickListener(l);
	}
	
	public void setCreditVisibility(int visibility) {
		this.creditView.setVisibility(visibility);
	}
	
	/**
	 * Each call registers another CreditObserver for this bar. The label becomes the title, CR LF
	 * and the count, so Gold and 120 show Gold above 120.
	 */
	public void setCredits(int credits) {
		CreditObservable.getInstance().addObserver(new CreditObserver(this));
		creditView.setText(String.format("%s\r\n%d", title, credits));
	}
	
	@Override
	protected void onDetachedFromWindow() {
		
		// Each bitmap is recycled at most once, and its field is cleared, so a later detach finds
		// null and skips it.
		if(backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		if(normalBitmap != null && !normalBitmap.isRecycled()) {
			normalBitmap.recycle();
			normalBitmap = null;
		}
		if(pressedBitmap != null && !pressedBitmap.isRecycled()) {
			pressedBitmap.recycle();
			pressedBitmap = null;
		}
		
		super.onDetachedFromWindow();
	}
	
}
