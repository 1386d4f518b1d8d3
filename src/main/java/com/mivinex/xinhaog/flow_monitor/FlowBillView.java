/*
 * Draws one segment of a line chart: a green line between the two constructor points, a dot at the
 * end point, and, when either point sits above the baseline, a translucent filled shape down to
 * it. Coordinates come only from the five-float constructor; the XML constructor leaves all of
 * them at zero.
 */
package com.mivinex.xinhaog.flow_monitor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class FlowBillView extends View {
	
	private float mStartX;
	private float mStartY;
	private float mEndX;
	private float mEndY;
	private float mBottomY;  //直方图的底部Y坐标
	private final float RADIUS = 3;
	
	public FlowBillView(Context context,float startx, float starty, float endx, float endy, float bottomy) {
		super(context);
		this.mStartX = startx;
		this.mStartY = starty;
		this.mEndX = endx;
		this.mEndY = endy;
		this.mBottomY = bottomy;
	}
	
	public FlowBillView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
	
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.GREEN);
		//画两个点之间的线 
		canvas.drawLine(mStartX, mStartY, mEndX, mEndY, paint);
		canvas.drawCircle(mEndX, mEndY, RADIUS, paint);
		// Screen Y grows downward, so a Y smaller than mBottomY lies above the baseline; when both
		// points are on or below it, no fill is drawn.
		if(mStartY < mBottomY || mEndY < mBottomY){
			Path path = new Path();  
	        path.moveTo(mStartX, mStartY);// 此点为多边形的起点  
	        path.lineTo(mStartX, mBottomY);  
	        path.lineTo(mEndX, mBottomY);  
	        path.lineTo(mEndX, mEndY);  
	        path.close(); // 使这些点构成封闭的多边形  
	        // Alpha 70 of 255 is set only after the line and dot are drawn, so those stay opaque.
	        paint.setAlpha(70);
	        canvas.drawPath(path, paint);  
		}
	}
	
	
	
}
