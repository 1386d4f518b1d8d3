/*
 * Draws a filled pie-slice sector: initView sets the start angle, sweep and colour, and onDraw
 * fills an arc bounded by the view's whole width and height, then invalidates itself so drawing
 * repeats.
 */
package com.mivinex.xinhaog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DefilateView extends View {

	private float startDegree;
	private float mDegree;
	private int mColor;

	public DefilateView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
	}

	public DefilateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DefilateView(Context context) {
		super(context);
	}

	/**
	 * Until called, both angles and the colour are 0, so nothing is visible.
	 */
	public void initView(float startDegree, float degree, int color) {
		this.startDegree = startDegree;
		mDegree = degree;
		mColor = color;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint p = new Paint();
		p.setColor(mColor);
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL);

		int width = getWidth();
		int height = getHeight();
		RectF oval = new RectF(0, 0, width, height);

		// useCenter true joins the arc to the centre, making a wedge; angles are degrees clockwise
		// from 3 o'clock, so start -90 with sweep 90 fills the top-right quarter.
		canvas.drawArc(oval, startDegree, mDegree, true, p);
		invalidate();
	}
}
