/*
 * Draws an ST trend chart. Bars of values clamped to ±0.5 mV grow green upward or red downward
 * from a dashed zero line at mid-height. Below them runs a time axis whose scale follows type. The
 * type sets the width of one data slot (dif_X), so the bars line up with the ticks of the chosen
 * axis. Data can arrive through the constructor or through upData, and either way asks for a
 * redraw.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obvifen.R;

public class STTrendView extends View {
	private int width;
	public  int height;
	private Paint mPaint_ST;
	private Paint mPaint_X;
	private Paint mPaint_dottedLine;
	private Paint mPaint_average;
	private Paint mPaint_averegedata;
	private int type=0;//横轴刻度：0为60min,1为12h,2为48h
	/**
	 * One value per horizontal slot; onDraw clamps it to ±0.5 in the caller's array.
	 */
	private double[] data;

	public STTrendView(Context context) {
		super(context);
		init(context, null);
	}
	/**
	 * type and data are stored before init, so the first draw already has them.
	 */
	public STTrendView(Context context,int type,double[]data) {
		super(context);
				this.type=type;
		this.data=data;
		init(context, null);
		postInvalidate();
	}

	public STTrendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	/**
	 * Replaces the scale and the values, then asks for a redraw.
	 */
	public void upData(int type,double []data){
		this.type=type;
		this.data=data;
		postInvalidate();
	}
	private void init(Context context, AttributeSet attrs) {
		mPaint_ST=new Paint();
		mPaint_ST.setColor(getResources().getColor(R.color.st_green));
		mPaint_ST.setAntiAlias(true);
		mPaint_ST.setStrokeWidth(2);
		mPaint_X=new Paint();
		mPaint_X.setColor(getResources().getColor(R.color.gray_16));
		mPaint_X.setStrokeWidth(2);
		mPaint_X.setStyle(Style.STROKE);
		mPaint_X.setAntiAlias(true);
		mPaint_dottedLine=new Paint();
		mPaint_dottedLine.setColor(getResources().getColor(R.color.gray_16));
		mPaint_dottedLine.setStrokeWidth(1);
		// Dashes of 6 px on and 6 px off, with a phase of 1.
		PathEffect effects = new DashPathEffect(new float[]{6,6,6,6},1);
		mPaint_dottedLine.setStyle(Style.STROKE);
		mPaint_dottedLine.setPathEffect(effects);
		mPaint_dottedLine.setAntiAlias(true);
		mPaint_average=new Paint();
		mPaint_average.setColor(getResources().getColor(R.color.gray_16));
		mPaint_average.setAntiAlias(true);
		mPaint_average.setStrokeWidth(3);
		mPaint_average.setTextSize(25);

		mPaint_averegedata=new Paint();
		mPaint_averegedata.setTextSize(25);
		mPaint_averegedata.setColor(Color.GRAY);
		mPaint_averegedata.setTextAlign(Align.CENTER);
		
	}


	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    canvas.drawColor(Color.WHITE);
	    width = getWidth();
	    height = getHeight();
		// Pixel span of one millivolt. Half of it, 0.5 mV, reaches from mid-height to the +0.5
		// line at y = 30.
		float dif_Y= (float) ((height - 60) / 1);
		float dif_X;
		switch (type){
			case 0:
				// Sixty one-minute slots between x = 65 and width - 35.
				dif_X = (float) ((width - 100) / 60.0);
			  	canvas.drawLine(65,height-30,  width-35,height-30,mPaint_X);
				for (int i=0;i<=60;i++){
					float skillsize_length=65+i*dif_X;

					// Every 15th tick is longer and labelled 15, 30 and 45, then "60min" at the
					// end. The other minutes get short ticks.
					if(i>0&(i%15)==0){
						canvas.drawLine(skillsize_length,height-30,  skillsize_length,height-38,mPaint_X);
						if(i==60){
							canvas.drawText(""+i+"min",skillsize_length-5*5,height-10,mPaint_average);
						}else{
							canvas.drawText(""+i,skillsize_length-8,height-10,mPaint_average);
						}

					}else{
						canvas.drawLine(skillsize_length,height-30,  skillsize_length,height-34,mPaint_X);
					}



				}
				break;
			case 1:
				// 144 slots, with a tick every fourth one. Major ticks every 36 slots are labelled
				// i/12, so 3, 6 and 9, then "12h".
				dif_X = (float) ((width - 100) / 144.0);
				canvas.drawLine(65,height-30,  width-35,height-30,mPaint_X);
				for (int i=0;i<=144;i=i+4){
					float skillsize_length=65+i*dif_X;

					if(i>0&(i%36)==0){
						canvas.drawLine(skillsize_length,height-30,  skillsize_length,height-38,mPaint_X);
						if(i==144){
							canvas.drawText(""+i/12+"h",skillsize_length-4*4,height-10,mPaint_average);
						}else{
							canvas.drawText(""+i/12,skillsize_length-8,height-10,mPaint_average);
						}

					}else{
						canvas.drawLine(skillsize_length,height-30,  skillsize_length,height-34,mPaint_X);
					}

				}
				break;
			case 2:
				// The same 144-slot layout as the 12 h scale, but labelled i/3: 12, 24 and 36,
				// then "48h".
				dif_X = (float) ((width - 100) / 144.0);
				canvas.drawLine(65,height-30,  width-35,height-30,mPaint_X);
				for (int i=0;i<=144;i=i+4){
					float skillsize_length=65+i*dif_X;

					if(i>0&(i%36)==0){
						canvas.drawLine(skillsize_length,height-30,  skillsize_length,height-38,mPaint_X);
						if(i==144){
							canvas.drawText(""+i/3+"h",skillsize_length-4*4,height-10,mPaint_average);
						}else{
							canvas.drawText(""+i/3,skillsize_length-4*4,height-10,mPaint_average);
						}
					}else{
						canvas.drawLine(skillsize_length,height-30,  skillsize_length,height-34,mPaint_X);
					}

				}
				break;
			// Any other type draws no time axis and sets the slot width to 0, so the bars get no
			// width.
			default:
				dif_X=0;

				break;
		}


		//贯穿全轴的虚线
		Path path = new Path();
		// The zero line at mid-height; path1 below marks +0.5 at y = 30.
		path.moveTo( 65,height/2);
		path.lineTo(width - 50, height/2);
		canvas.drawPath(path, mPaint_dottedLine);

		Path path1 = new Path();
		path1.moveTo( 65,30);
		path1.lineTo(width - 50,30);
		canvas.drawPath(path1, mPaint_dottedLine);


		//纵轴及刻度
		canvas.drawLine(65,height-30,  65,20,mPaint_X);
       canvas.drawLine(65,30,69,30,mPaint_X);
		canvas.drawLine(65, height / 2,69, height / 2,mPaint_X);


		// The label positions match the bar mapping: +0.5 at y = 30, 0 at mid-height and -0.5 at
		// the axis (height - 30).
		canvas.drawText("+0.5",5,38,mPaint_average);
		canvas.drawText("0",35,height/2+10,mPaint_average);
		canvas.drawText("-0.5",5,height-30+8,mPaint_average);
		canvas.drawText("(单位：mV)",width-150,20,mPaint_average);
		RectF rectF=new RectF();
		// Slot i covers x from 67 + i*dif_X to 67 + (i+1)*dif_X. One RectF is reused for every
		// slot.
		for (int i =0;data!=null&&i<data.length;i++){

			 rectF.left=67+i*dif_X;
			 rectF.right=67+i*dif_X+dif_X;
			rectF.bottom=height/2;
			// Clamping keeps every bar between the ±0.5 lines.
			if(data[i]>=0.5){
				data[i]=0.5;
			}
			if(data[i]<=-0.5){
				data[i]=-0.5;
			}
			// For example, 0.5 gives height/2 - (height-60)/2 = 30, and -0.5 gives height - 30.
			rectF.top= (float) (height/2-data[i]*dif_Y);
			// The colour follows the sign; a value of exactly 0 draws nothing.
			if(data[i]>0){
				mPaint_ST.setColor(getResources().getColor(R.color.st_green));
				canvas.drawRect(rectF,mPaint_ST);
			}else if(data[i]<0){
				mPaint_ST.setColor(getResources().getColor(R.color.st_red));
				canvas.drawRect(rectF,mPaint_ST);
			}

		}

	}

}
