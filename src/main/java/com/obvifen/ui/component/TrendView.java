/*
 * Draws an integer series as a line chart on a white background, with the vertical axis stretched
 * so the smallest value sits 60 px above the bottom and the largest 40 px below the top. The
 * constructor or any upData overload stores the series and schedules a redraw, and onDraw does all
 * the work from the current fields. The type field picks the x spacing: -1 spreads the points
 * evenly across the width, while 0, 1 and 2 use a fixed grid of 60 or 144 slots and draw a
 * labelled time axis. When isShow is set, onDraw also marks the first minimum and first maximum
 * and draws the average line.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.obvifen.R;

public class TrendView extends View {

	private Paint mPaint_line;
	private Paint mPaint_X;
	private Paint mPaint_XText;
	private Paint mPaint_average;
	private Paint mPaint_averegedata;
	private Paint mPaint_dottedLine;

	private int width;
	public int height;
	private int average;
	private int[] data;
	/**
	 * -1 spaces points by data length; 0, 1 and 2 use a fixed grid with an axis; any other value
	 * draws no axis and leaves the point spacing at 0.
	 */
	private int type = -1;
	/**
	 * Controls the min/max markers and the average line together.
	 */
	private boolean isShow = false;

	public TrendView(Context context) {
		super(context);
		init(context);
	}

	public TrendView(Context context, int type, int average, int[] data,
					 boolean isShow) {
		super(context);
		this.type = type;
		this.average = average;
		this.data = data;
		this.isShow = isShow;
		init(context);
		postInvalidate();
	}

	public TrendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Each overload replaces only the fields it takes and keeps the rest. postInvalidate lets
	 * these be called from a non-UI thread.
	 */
	public void upData(int type, int average, int[] data) {
		this.type = type;
		this.average = average;
		this.data = data;
		postInvalidate();
	}

	public void upData(int type, int[] data) {
		this.type = type;
		this.data = data;
		postInvalidate();
	}

	public void upData(int[] data) {
		this.data = data;
		postInvalidate();
	}

	/**
	 * Unlike upData this does not invalidate, so the change shows only on the next redraw.
	 */
	public void isShowMaxMin(boolean isShow) {
		this.isShow = isShow;
	}

	private void init(Context context) {

		mPaint_line = new Paint();
		mPaint_line.setColor(getResources().getColor(R.color.orange_disable));
		mPaint_line.setAntiAlias(true);
		mPaint_line.setStrokeWidth(2);

		mPaint_X = new Paint();
		mPaint_X.setColor(getResources().getColor(R.color.gray_16));
		mPaint_X.setStrokeWidth(1);
		mPaint_X.setStyle(Paint.Style.STROKE);
		mPaint_X.setAntiAlias(true);

		// 虚线
		mPaint_dottedLine = new Paint();
		mPaint_dottedLine.setColor(getResources().getColor(R.color.gray_14));
		mPaint_dottedLine.setStrokeWidth(1);

		// The intervals alternate on and off lengths (1 on, 2 off, 4 on, 8 off), starting 1 px
		// into the pattern.
		DashPathEffect dashPathEffect = new DashPathEffect(new float[] { 1, 2,
				4, 8 }, 1);
		mPaint_dottedLine.setStyle(Paint.Style.STROKE);
		mPaint_dottedLine.setPathEffect(dashPathEffect);
		mPaint_dottedLine.setAntiAlias(true);

		// 平均线
		mPaint_average = new Paint();
		mPaint_average.setColor(getResources().getColor(R.color.bluelight));
		mPaint_average.setAntiAlias(true);
		mPaint_average.setStrokeWidth(3);

		// 平均线数据
		mPaint_averegedata = new Paint();
		mPaint_averegedata.setTextSize(25);
		mPaint_averegedata.setColor(Color.GRAY);
		mPaint_averegedata.setTextAlign(Paint.Align.CENTER);

		// X字体
		mPaint_XText = new Paint();
		mPaint_XText.setColor(getResources().getColor(R.color.gray_16));
		mPaint_XText.setAntiAlias(true);
		mPaint_XText.setStrokeWidth(3);
		mPaint_XText.setTextSize(25);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.WHITE);
		Paint p = new Paint();
		p.setColor(Color.RED);

		p.setTextSize(25);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTypeface(Typeface.DEFAULT_BOLD);

		// The size is read on every draw, so the chart follows layout changes without extra hooks.
		width = getWidth();
		height = getHeight();
		if (data == null || data.length == 0) {
			return;
		}
		int min = getMin(data);
		int max = getMax(data);
		int delY = max - min;
		// A flat series gives a range of 0; substituting 10 avoids dividing by zero, and every
		// point then plots at the min baseline, height - 60.
		if (delY == 0) {
			delY = 10;
		}
		float draM = 0;

		if (data != null && data.length > 0) {
			// A point's y is height - 60 - (v - min) * scale. For example, height 500, min 60 and
			// max 100 give scale 10, so 60 plots at 440 and 100 plots at 40.
			float scale = (float) ((height - 100.0) / delY);
			float start_x = 50;
			float w = 0;
			switch (type) {
			case -1:

				// Only n - 1 segments are drawn, so the last point lands at 50 + (n - 1) * draM,
				// one step short of width - 50.
				draM = (float) ((width - 100.0) / data.length);
				break;
			case 0:// 60分钟，每15分钟一个长刻度

				// The spacing is fixed at 60 slots whatever the data length, so a longer series
				// runs past the right margin. For example, width 700 gives 10 px per minute, with
				// long ticks at x = 50, 200, 350, 500 and 650.
				draM = (float) ((width - 100.0) / 60.0);

				canvas.drawLine(50, height - 30, width - 50, height - 30,
						mPaint_X);

				for (int i = 0; i <= 60; i++) {// 间隔1分钟
					w = 50 + i * draM;
					if (i % 15 == 0) {// 长线

						// 画刻度
						canvas.drawLine(w, height - 30, w, height - 38, mPaint_X);// 实线

						// 写刻度对应的时间
						if (i == 60) {
							canvas.drawText(i + "min", w - 25, height - 10,
									mPaint_XText);
						} else {
							canvas.drawText("" + i, w - 8, height - 10,
									mPaint_XText);
						}

					} else { // 短线
						canvas.drawLine(w, height - 30, w, height - 34, mPaint_X);
					}
				}
				break;

			case 1:// 12小时，每3小时一个长刻度
				// There are 144 slots with a tick every 4 and a long tick every 36, so the labels
				// are i / 12: 0, 3, 6, 9 and 12h.
				draM = (float) ((width - 100.0) / 144.0);
				// 画直线
				canvas.drawLine(50, height - 30, width - 50, height - 30,
						mPaint_X);

				for (int i = 0; i <= 144; i += 4) {
					w = 50 + i * draM;
					if (i % 36 == 0) {// 长线

						// 画刻度
						canvas.drawLine(w, height - 30, w, height - 38, mPaint_X);

						// 写刻度对应的时间
						if (i == 144) {
							canvas.drawText(i / 12 + "h", w - 16, height - 10,
									mPaint_XText);
						} else {
							canvas.drawText("" + i / 12, w - 8, height - 10,
									mPaint_XText);
						}

					} else {// 短线
						canvas.drawLine(w, height - 30, w, height - 34, mPaint_X);
					}
				}

				break;
			case 2:// 48小时，每12小时一个长刻度
				// The grid matches type 1, but the labels are i / 3, which gives 0, 12, 24, 36 and
				// 48h.
				draM = (float) ((width - 100.0) / 144.0);
				// 画直线
				canvas.drawLine(50, height - 30, width - 50, height - 30,
						mPaint_X);

				for (int i = 0; i <= 144; i += 4) {
					w = 50 + i * draM;
					if (i % 36 == 0) {// 长线

						// 画刻度
						canvas.drawLine(w, height - 30, w, height - 38, mPaint_X);

						// 写刻度对应的时间
						if (i == 144) {// 写时间
							canvas.drawText(i / 3 + "h", w - 16, height - 10,
									mPaint_XText);
						} else {
							canvas.drawText(i / 3 + "", w - 16, height - 10,
									mPaint_XText);
						}

					} else {// 短线
						canvas.drawLine(w, height - 30, w, height - 34, mPaint_X);
					}
				}

				break;
			default:
				break;
			}

			int tem;
			boolean isShowMin = false;
			boolean isShowMax = false;

			// Each pass draws the segment from point i to point i + 1, so the min/max checks
			// inside cover only the first n - 1 points. A single-point series draws nothing at
			// all.
			for (int i = 0; i < data.length - 1; i++) {
				tem = data[i] - min;
				canvas.drawLine(start_x, height - 60 - tem * scale, start_x
						+ draM, height - 60 - (data[i + 1] - min) * scale,
						mPaint_line);

				// 只显示第一个最小值！！！
				if (data[i] == min && isShow == true && isShowMin == false) {
					canvas.drawCircle(start_x, height - 60 - tem * scale, 5, p);
					canvas.drawText("min " + min, start_x, height - 60 - tem
							* scale + 25, p);
					isShowMin = true;
				}
				// 只显示第一个最大值！！！
				if (data[i] == max && isShow == true && isShowMax == false) {
					canvas.drawCircle(start_x, height - 60 - tem * scale, 5, p);
					canvas.drawText("max " + max, start_x, height - 60 - tem
							* scale - 10, p);
					isShowMax = true;
				}

				start_x += draM;
			}
			// 最小值或最大值只在最后一个点时，标在最后一个点
			if (data.length > 1 && isShow == true && isShowMin == false) {
				canvas.drawCircle(start_x, height - 60, 5, p);
				canvas.drawText("min " + min, start_x, height - 60 + 25, p);
			}
			if (data.length > 1 && isShow == true && isShowMax == false) {
				canvas.drawCircle(start_x, height - 60 - (max - min) * scale, 5, p);
				canvas.drawText("max " + max, start_x, height - 60 - (max - min)
						* scale - 10, p);
			}

			// 画平均线
			if (average > 0 && isShow == true) {

				canvas.drawLine(40, (height - 60 - (average - min) * scale),
						width - 70,
						(float) (height - 60 - (average - min) * scale),
						mPaint_average);
				canvas.drawText("平均", width - 50, (height - 60 - (average - min)
						* scale) - 5, mPaint_averegedata);
				canvas.drawText("" + average, width - 50, (float) (height - 60 - (average - min)
								* scale) + 18, mPaint_averegedata);
			}
		}

	}

	/**
	 * Both helpers read data[0] and so need a non-empty array, which onDraw checks before calling
	 * them.
	 */
	private int getMax(int[] data) {
		int result = data[0];
		for (int i = 1; i < data.length; i++) {
			if (data[i] > result) {
				result = data[i];
			}
		}

		return result;
	}

	private int getMin(int[] data) {
		int result = data[0];
		for (int i = 1; i < data.length; i++) {
			if (data[i] < result) {
				result = data[i];
			}
		}
		return result;
	}

}
