/*
 * Draws a progress ring: a thin green circle under a thick white arc that starts at twelve o'clock
 * and sweeps in proportion to number/max. setProgress stores both values and asks for a redraw.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obvifen.R;

public class RingAnimationView extends View {
	private int number;
	private int max=600;
    public RingAnimationView(Context context) {
		super(context);
	}



	public RingAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RingAnimationView(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs,defStyle);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        Paint pMask = new Paint();
        pMask.setAntiAlias(true);  
        pMask.setStyle(Paint.Style.STROKE);  
        pMask.setStrokeWidth(20);
        
        pMask.setColor(getResources().getColor(R.color.green_ring));
        // Both centre coordinates come from the measured width, so the ring assumes a square view.
        // The radius, width/2 - 15, keeps the 20 px stroke inside the bounds.
        canvas.drawCircle(getMeasuredWidth()/2, getMeasuredWidth()/2,getMeasuredWidth()/2-15, pMask);

        //画进度圆弧
        RectF oval2 = new RectF(0,0, getMeasuredWidth() , getMeasuredWidth());
        pMask.setColor(Color.WHITE);
        pMask.setStrokeWidth(55);
         
        // Integer division sets the sweep. For example, 150 of 600 gives 150*360/600 = 90 degrees
        // clockwise from the top.
        canvas.drawArc(oval2,-90, number*360/max,false, pMask);
        
    }

    /**
     * Takes effect on the next draw.
     */
    public void setProgress(int currentNumber,int max)
    {
    	this.number = currentNumber;
    	this.max=max;
    	postInvalidate();
    }

}
