/*
 * Dialog that shows a title bar and a web view loading the given URL inside a relative layout,
 * with a close button laid over the top right. The chosen constructor sets a size mode: 0 keeps
 * the default window size, 1 uses a fixed pixel size and 2 uses fractions of the display. onCreate
 * applies that size, builds the views, starts the load and posts the close button. close releases
 * the title bar and web view and marks the dialog closed for Dismissible callers.
 */
package com.mivinex.plugin.credit.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mivinex.plugin.credit.cache.DeviceInfo;

import java.io.IOException;
import java.io.InputStream;

@SuppressLint("NewApi")
public class WallDialog extends AlertDialog implements Dismissible {
	
	private WallWebView webView = null;
	private Context context = null;
	private ImageView closeButton = null;
	private LinearLayout contentLayout = null;
	private RelativeLayout rootLayout = null;
	
	/**
	 * Created with the dialog, so it posts to the thread that constructed it.
	 */
	private Handler handler = new Handler();
	private String url = null;
	private TitleBar titleBar = null;
	private String title = null;
	private boolean closed = false;
	
	/**
	 * Pixel sizes, read only when sizeMode is 1.
	 */
	private int fixedWidth = 0;
	private int fixedHeight = 0;
	/**
	 * Fractions of the display size, read only when sizeMode is 2.
	 */
	private float widthRatio = 0;
	private float heightRatio = 0;
	/**
	 * 0 from the first constructor, 1 from the int one, 2 from the float one.
	 */
	private int sizeMode = 0;

	public WallDialog(Context context, String url, String title) {
		super(context);
		this.context = context;
		this.url = url;
		this.title = title;
	}
	
	public WallDialog(Context context, String url, float widthRatio, float heightRatio, String title) {
		super(context);
		this.context = context;
		this.url = url;
		this.widthRatio = widthRatio;
		this.heightRatio = heightRatio;
		this.title = title;
		this.sizeMode = 2;
	}
	
	public WallDialog(Context context, String url, int width, int height, String title) {
		super(context);
		this.context = context;
		this.url = url;
		this.fixedWidth = width;
		this.fixedHeight = height;
		this.title = title;
		this.sizeMode = 1;
	}
	
	private void setSizeByRatio(float widthRatio, float heightRatio) {
		
		WindowManager wm = (WindowManager) context.getSystemService(
				Service.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		
		LayoutParams params = getWindow().getAttributes();
		// For a 1080 by 1920 display with ratios 0.8 and 0.5, the window becomes 864 wide and 960
		// high; the casts drop any fraction.
		params.height = (int) (disp.getHeight() * heightRatio);
		params.width = (int) (disp.getWidth() * widthRatio);
		
		getWindow().setAttributes(params);
		
	}
	
	private void setSizeFixed(int width, int height) {
		LayoutParams params = getWindow().getAttributes();
		params.height = height;
		params.width = width;
		getWindow().setAttributes(params);
	}
	
	/**
	 * Releases the title bar and web view before hiding the window, and sets closed in finally so
	 * it reads true even if one of these steps throws.
	 */
	final void close() {
		
		try {
			
			if(titleBar != null) {
				titleBar.release();
			}
			
			if(webView != null) {
				webView.destroy();
			}
			if(isShowing()) {
				cancel();
			}
			dismiss();
		} finally {
			closed = true;
		}
	}
	
	/**
	 * The button is built and given images only on the first call; every call then adds it to
	 * rootLayout as a 35 dp square at the right edge.
	 */
	public void showCloseButton() {
		
		if(closeButton == null) {
			closeButton = new ImageButton(context);
			
			Bitmap normalBitmap = null;
			Bitmap pressedBitmap = null;
			
			try {
				
				InputStream in = context.getAssets().open("credit_close_button_normal.png");
				normalBitmap = BitmapFactory.decodeStream(in);
				in.close();
				in = context.getAssets().open("credit_close_button_pressed.png");
				pressedBitmap = BitmapFactory.decodeStream(in);
				in.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// The listener is attached only when both images decoded.
			if(normalBitmap != null && pressedBitmap != null) {
				
				BitmapDrawable normalDrawable = new BitmapDrawable(context.getResources(), normalBitmap);
				BitmapDrawable pressedDrawable = new BitmapDrawable(context.getResources(), pressedBitmap);
				
				StateListDrawable stateDrawable = new StateListDrawable();
				stateDrawable.addState(new int[] {-android.R.attr.state_pressed }, normalDrawable);
				stateDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
				
				if (android.os.Build.VERSION.SDK_INT > 16)  {  
					closeButton.setBackground(stateDrawable);
				}  else {  
					closeButton.setBackgroundDrawable(stateDrawable);
				}
				
				closeButton.setOnClickListener(new CloseClickListener(this));
			}
		}
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DeviceInfo.dpToPx(context, 35),
				DeviceInfo.dpToPx(context, 35));
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		// rootLayout exists only once onCreate has run, which is why the task is posted from
		// there.
		rootLayout.addView(closeButton, params);
	}
	
	@Override
	public void closeDialog() {
		close();
	}
	
	@Override
	public boolean isClosed() {
		return closed;
	}
	
	@Override
	public void onBackPressed() {
		
		if(webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			close();
			super.onBackPressed();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		if(sizeMode == 1) {
			setSizeFixed(fixedWidth, fixedHeight);
		}
		else if(sizeMode == 2) {
			setSizeByRatio(widthRatio, heightRatio);
		}
		
		rootLayout = new RelativeLayout(context);
		rootLayout.setBackgroundColor(Color.argb(255, 127, 127, 127));
		
		// The two-argument constructor gives theme 0, the solid background, and this bar hides its
		// back button and credit label.
		titleBar = new TitleBar(context, title);
		titleBar.setBackButtonVisibility(View.GONE);
		titleBar.setCreditVisibility(View.GONE);
		
		contentLayout = new LinearLayout(context);
		int padding = DeviceInfo.dpToPx(getContext(), 10);
		contentLayout.setPadding(padding, padding, padding, padding);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				DeviceInfo.dpToPx(context, 50));
		contentLayout.addView(titleBar, params);
		
		webView = new WallWebView(context);
		
		// Wrapped width and height let the web view size to its content inside the padded, centred
		// column.
		LinearLayout.LayoutParams wvParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		contentLayout.setGravity(Gravity.CENTER);
		contentLayout.addView(webView, wvParam);
		
		RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		rootLayout.addView(contentLayout, rootParams);
		
		setContentView(rootLayout);
		// Posting defers the close button until the queued task runs, after onCreate returns and
		// the content view is in place.
		handler.post(new ShowCloseButtonTask(this));
		
		webView.loadUrl(url);
		
	}

}
