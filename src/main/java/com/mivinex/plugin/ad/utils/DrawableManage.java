/*
 * Process-wide singleton that turns three asset images into a StateListDrawable with normal,
 * focused and pressed looks. It is created on the first getInstance call and keeps the context it
 * was first given.
 */
package com.mivinex.plugin.ad.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import java.io.InputStream;

public class DrawableManage extends View{
	private final String tag = DrawableManage.class.getName();
	private Context context; 
	private boolean preview;
	private static DrawableManage instance;
	
	private DrawableManage(Context context) {
		super(context);
		this.preview = false;
		this.context = context;
	}
	
	public static DrawableManage getInstance(Context context){
		if(instance == null){
			instance = new DrawableManage(context);
		}
		
		return instance;
	}
	
	/**
	 * Opens each asset in order inside one try block. A failure leaves that image and every later
	 * one null, and the state list is still built from whatever loaded.
	 */
	public Drawable loadAssetStateDrawable(String normalAsset,String focusedAsset,String pressedAsset) {
		Drawable normal = null;
		Drawable focused = null;
		Drawable pressed = null;
		
		try {
			InputStream in = context.getAssets().open(normalAsset);
			normal = Drawable.createFromStream(in, normalAsset);
			in.close();
			in = context.getAssets().open(focusedAsset);
			focused = Drawable.createFromStream(in, focusedAsset);
			in.close();
			in = context.getAssets().open(pressedAsset);
			pressed = Drawable.createFromStream(in, pressedAsset);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 

		return buildStateDrawable(normal, focused, pressed);
	}
	
	/**
	 * A StateListDrawable uses the first entry whose state set matches the view's state. The
	 * specific sets therefore go first, with EMPTY_STATE_SET last as the entry that matches any
	 * state.
	 */
	public Drawable buildStateDrawable(Drawable normal, Drawable focused,
			Drawable pressed) {
		StateListDrawable stateDrawable = new StateListDrawable();
		stateDrawable.addState(View.PRESSED_ENABLED_STATE_SET, pressed);
		stateDrawable.addState(View.ENABLED_FOCUSED_STATE_SET, pressed);
		stateDrawable.addState(View.ENABLED_SELECTED_STATE_SET, focused);
		stateDrawable.addState(View.ENABLED_STATE_SET, pressed);
		stateDrawable.addState(View.FOCUSED_STATE_SET, focused);
		stateDrawable.addState(View.EMPTY_STATE_SET, normal);
		
		return stateDrawable;
	}

	public void setPreview(boolean preview) {
		this.preview = preview;
	}
}
