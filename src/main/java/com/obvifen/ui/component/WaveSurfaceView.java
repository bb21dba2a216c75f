/*
 * Draws a live ECG trace on a transparent, on-top surface as a sweeping cursor that wraps back to
 * the left edge. Data reaches it only when the FitPatchService constructor is used: surfaceCreated
 * registers bleDataStream and detectHandler, and each incoming batch is queued to a single-thread
 * executor that runs doDraw. doDraw locks only a narrow dirty rectangle at the cursor and plots
 * three samples in it. onMeasure has to run first, because it sets intervalPix and wavePagePoint,
 * which every x position is computed from. doDrawEvent and doDrawQRS draw text labels in bands
 * above the trace at positions derived from a sample offset.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mivatia.ecg.DetectHandler;
import com.mivatia.ecg.EventInfo;
import com.mivatia.ecg.OutPointsInfo;
import com.mivatia.ecg.QrsInfo;
import com.mivatia.ecg.StatisticElement;
import com.mivatia.ecg.TrendElement;
import com.obvifen.sdk.bgservice.BgService;
import com.obvifen.service.ble.FitPatchService;
import com.obvifen.utils.EcgEventCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WaveSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private ExecutorService drawServer = null;
	/**
	 * This is the sample column of the cursor. Its x is drawN * intervalPix, and it goes back to 0
	 * on reaching wavePagePoint.
	 */
	int drawN = 0;
	private int measuredWidth = 0;
	private int measuredHeight = 0;
	private boolean mIsRunning = false;
	private final static int GOLBulidTicks = 10;
	private Canvas canvas;
	// 画笔
	private Paint mPaint = null;
	private SurfaceHolder mholder;
	private TimerTask task;
	private boolean isDraw = true;
	private int intervalPix = 0;
	/**
	 * This is a gain that scales how far each sample lies from the vertical center.
	 */
	public double zengyi = 1;
	/**
	 * This is the number of samples that fit across the width, measured width / intervalPix.
	 */
	private int wavePagePoint = 0;
	List<QrsInfo> list_qrsInfo = new ArrayList<QrsInfo>();
	private float xBaseData;
	private int sum_point = 0;
	
	public WaveSurfaceView(Context context) {
		super(context);
		Init();
	}
	
	public WaveSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public WaveSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		Init();
	}
	
	/**
	 * Only this constructor sets fitPatchService, which surfaceCreated and surfaceDestroyed call
	 * into when it is set.
	 */
	public WaveSurfaceView(Context context, FitPatchService pFitPatchService,  boolean isOpenPACE) {
		super(context);
		fitPatchService=pFitPatchService;
		this.isOpenPACE=isOpenPACE;
		mholder = getHolder();
		mholder.addCallback(this);// 回调接口
		Init();
	}
	
	public  Handler timerHandler= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		Log.e("／／／／／／／／／／／／／／／／／／／／／／", "surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.e("／／／／／／／／／／／／／／／／／／／／／／", "surfaceCreated");
		mIsRunning = true;
		// A fresh single-thread executor on each creation keeps drawing off the UI thread and in
		// arrival order.
		drawServer = Executors.newSingleThreadExecutor();
		
		if (fitPatchService != null) {
			fitPatchService.addStreamCallback(this.bleDataStream);
			fitPatchService.addDetectHandler(detectHandler);
		}
		// This clears any old content to transparent so the sweep starts on an empty surface.
		canvas = holder.lockCanvas();
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		holder.unlockCanvasAndPost(canvas);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.e("／／／／／／／／／／／／／／／／／／／／／／", "surfaceDestroyed");
		mIsRunning = false;
		
		// With the executor field null, onStreamData drops new batches until the surface is
		// created again.
		drawServer = null;
		
		if (fitPatchService != null) {
			fitPatchService.removeStreamCallback(this.bleDataStream);
			fitPatchService.removeDetectHandler(detectHandler);
		}
	}

	private void Init() {
		// 初始化SurfaceHolder类
		mholder = getHolder();
		// Drawing on top with a translucent format lets pixels cleared to TRANSPARENT show what
		// lies beneath the view.
		setZOrderOnTop(true);
		// 设置透明度
		mholder.setFormat(PixelFormat.TRANSLUCENT);
		// 注册回调方法
		mholder.addCallback(this);
		if (mPaint == null) {
			mPaint = new Paint();
		}
		task = new TimerTask() {
			public void run() {
				Message message = new Message();
				message.what = GOLBulidTicks;
				timerHandler.sendMessage(message);
			}
		};
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		 measuredWidth = measure(widthMeasureSpec);
		 measuredHeight = measure(heightMeasureSpec);
		 // Each sample takes 2 px, so a width of 1080 holds 540 samples per sweep.
		 intervalPix = 2;
		 wavePagePoint = measuredWidth / intervalPix;
		 setMeasuredDimension(measuredWidth, measuredHeight);
	}

	private int measure(int measureSpec) {

		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// With no constraint from the parent, the fallback size is 200 px.
		if (specMode == MeasureSpec.UNSPECIFIED) {
			// 默认宽度
			result = 200;
		} else {
			result = specSize;
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	private void doDrawEvent(EventInfo eventInfo){
		Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setTextSize(25);
		paintText.setColor(Color.WHITE);
		paintText.setTextAlign(Paint.Align.LEFT);
		
		Paint paintBack = new Paint();
		paintBack.setStyle(Paint.Style.FILL_AND_STROKE);
		paintBack.setStrokeWidth(5);
		paintBack.setFlags(Paint.ANTI_ALIAS_FLAG);
		paintBack.setColor(0xFF436EEE);
		
		String rhythm= EcgEventCodes.getEventAbbreviation(eventInfo.eventType);
		
		//刷新画布矩形区域
		Rect rEvent = new Rect();
		rEvent.top = 35;
		rEvent.bottom = 55;
		// The column is initOffset / 8 wrapped to the page. For example, initOffset 4000 with 540
		// columns gives column 500, so left = 1000; the width allows 25 px per character plus 10.
		rEvent.left = (eventInfo.initOffset / 8 % wavePagePoint) * intervalPix;
		rEvent.right = rEvent.left + rhythm.toCharArray().length * 25 + 10;
		
		if (mholder != null) {
			canvas = mholder.lockCanvas(rEvent);
			// 画刷除矩形区域
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			canvas.drawRect(rEvent, paintBack);
			// 添加标识符
			canvas.drawText(rhythm, rEvent.left, 55, paintText);
			// 将图画提交并显示
			mholder.unlockCanvasAndPost(canvas);
		}
	}
	
	private void doDrawQRS(QrsInfo qrs) {
		// This shows the gap from the previous QRS offset; the first call measures from 0.
		qrsOffset = qrs.offset - offset;
		offset = qrs.offset;
		// 刷新画布矩形区域
		Rect rQrsInfo = new Rect();
		rQrsInfo.top = 0;
		rQrsInfo.bottom = 35;

		//心律失常
		Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setTextSize(25);
		paintText.setColor(Color.RED);
		paintText.setTextAlign(Paint.Align.LEFT);
		//偏移量
		Paint paintTextOffSet = new Paint();
		paintTextOffSet.setTextAlign(Paint.Align.LEFT);
		paintTextOffSet.setTextSize(20);
		paintTextOffSet.setFlags(Paint.ANTI_ALIAS_FLAG);
		paintTextOffSet.setColor(Color.RED);
		//背景板
		Paint paintBack = new Paint();
		paintBack.setStyle(Paint.Style.FILL_AND_STROKE);
		paintBack.setStrokeWidth(5);
		paintBack.setFlags(Paint.ANTI_ALIAS_FLAG);
		paintBack.setColor(Color.WHITE);
		//绘制背景板
		String rhythm= EcgEventCodes.getRhythmSymbol(qrs.type);
		// This uses the same column mapping as doDrawEvent, with a box 20 px per character plus
		// 20.
		rQrsInfo.left = (qrs.offset / 8 % wavePagePoint) * intervalPix;
		rQrsInfo.right = rQrsInfo.left + rhythm.toCharArray().length * 20 + 20;

		if (mholder != null) {
			canvas = mholder.lockCanvas(rQrsInfo);
			if (canvas != null) {
				canvas.drawRect(rQrsInfo, paintBack);
				// 画刷除矩形区域
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				// 绘制标识符
				canvas.drawText(rhythm, rQrsInfo.left, 18, paintText);
				//绘制偏移量
				canvas.drawText(qrsOffset+"", rQrsInfo.left, 35, paintTextOffSet);
				// 将图画提交并显示
				mholder.unlockCanvasAndPost(canvas);
			}
		}
	}

	public static class DeviceScreenPara {
		public static float dpiX = 0;
		public static float dpiY = 0;
	}
	
	/**
	 * This holds the previous sample's y. A stored 0 is treated as unset and replaced by the
	 * baseline.
	 */
	private float[] oldVal = new float[1];   //前一次Y值
	
	private void doDraw(OutPointsInfo[] pointsInfo) {
		// The baseline sits 3 px above the vertical middle and is used for flat segments.
		xBaseData = measuredHeight / 2 - 3;
		Rect rcWave = new Rect();
		rcWave.left = (drawN * intervalPix);
		rcWave.top = 0;
		rcWave.bottom = measuredHeight;
		// One call plots 3 samples, which is 6 px, but locks 38 px. The region ahead of the cursor
		// is cleared too, leaving a blank gap in front of the sweep.
		rcWave.right = rcWave.left + 38;
		Paint paintBack = new Paint();
		paintBack.setStyle(Paint.Style.FILL_AND_STROKE);
		paintBack.setStrokeWidth(5);
		paintBack.setFlags(Paint.ANTI_ALIAS_FLAG);
		paintBack.setColor(Color.WHITE);
		
		Paint paintBackQrs = new Paint();
		paintBackQrs.setStyle(Paint.Style.FILL_AND_STROKE);
		paintBackQrs.setStrokeWidth(5);
		paintBackQrs.setFlags(Paint.ANTI_ALIAS_FLAG);
		paintBackQrs.setColor(Color.BLACK);
		Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setTextSize(25);
		paintText.setColor(Color.RED);
		paintText.setTextAlign(Paint.Align.LEFT);
		//绘制波形画笔
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2);
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(0xFF000000);
		
		Rect rQrsInfo = new Rect();
		rQrsInfo.left =  drawN * intervalPix;
		rQrsInfo.top = 0;
		rQrsInfo.bottom =  20;
		
		if (mholder != null) {
			canvas = mholder.lockCanvas(rcWave);
			if (canvas != null) {
				canvas.drawRect(rcWave, paintBack);
				// 画刷除矩形区域
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				// Exactly the first three entries are read, so each batch must hold at least
				// three; onStreamData only rejects empty batches.
				for (int j = 0; j < 3; j++) {	
					//获取ecg实际数据点
					float ecgData = pointsInfo[j].ecgPoint[0];
					sum_point++;
					// Larger values plot higher. For example, with height 400 and gain 1, a sample
					// of 0 gives ((200 - 3 - 200) * 1.1) + 200 = 196.7, about the baseline of 197.
					float y = (float) (((512.0f - ecgData) / 1024.0f * measuredHeight - 3 - measuredHeight / 2) * 1.1 * zengyi + measuredHeight / 2);

					if (oldVal[0] == 0) {
						oldVal[0] = xBaseData;
					}

					//绘制波形
					if (pointsInfo[j].pnSQA[0] == 1) {
						y = xBaseData;
						canvas.drawLine((drawN) * intervalPix, oldVal[0], (drawN+1) * intervalPix, y, mPaint);
					} else if (y > 20) {
						canvas.drawLine((drawN) * intervalPix, oldVal[0], (drawN+1) * intervalPix, y, mPaint);
					}

					//绘制起搏信息
					if (pointsInfo[j].pnSQA[0] != 1) {
						// A pace mark is a 2 px black bar from y 20 to 80 at the cursor, drawn
						// only when the flag is not 1.
						if (pointsInfo[j].nIsPACE) {
							Rect rectQrsInfo = new Rect();
							rectQrsInfo.left =  drawN * intervalPix;
							rectQrsInfo.right = drawN * intervalPix + 2;
							rectQrsInfo.top = 20;
							rectQrsInfo.bottom = 80;
							canvas.drawRect(rectQrsInfo, paintBackQrs);
						}
					}

					// 旧值保存
					oldVal[0] = y;
					// The cursor advances once per sample and wraps to the left edge after the
					// last column.
					drawN++;
					if (drawN >= wavePagePoint)
						drawN = 0;
				
				}
				
				mholder.unlockCanvasAndPost(canvas);
			}

		}
	}

	

	private BgService.StreamCallback<OutPointsInfo> bleDataStream=new BgService.StreamCallback<OutPointsInfo>() {

		@Override
		public void onStreamData(final OutPointsInfo[] data) {
			// Batches that arrive before surfaceCreated or after surfaceDestroyed are dropped
			// here, and empty ones are dropped inside the task.
			if(drawServer != null)
				drawServer.execute(new Runnable() {
					@Override
					public void run() {
						if(data == null || data.length == 0) {
							return;
						}									
						doDraw(data);									
					}
				});
		}

		@Override
		public void connectionLoss() {

		}

	};

	protected FitPatchService fitPatchService;

	protected boolean isOpenPACE;

	private DetectHandler detectHandler = new DetectHandler() {

		@Override
		public void onGetTrend(TrendElement trendElement) {
		}

		@Override
		public void onGetIntervalStatistic(StatisticElement statisticElement) {
		}

		@Override
		public void onGetTotalStatistic(StatisticElement statisticElement) {
		}

		@Override
		public void onDetectQRS(QrsInfo qrsInfo) {
			byte type= qrsInfo.type;
		}

		@Override
		public void onDetectEventBegin(EventInfo eventInfo) {
			// Only event types 19 and 22 are logged; all other begin and end events are ignored.
			if(eventInfo.eventType == 19 ||	eventInfo.eventType ==22) {
				Log.e("=====心率失常 开始-",eventInfo.toString());
			}

		}
		@Override
		public void onDetectEventEnd(EventInfo eventInfo) {
			if(eventInfo.eventType == 19 ||	eventInfo.eventType ==22) {
				Log.e("=====心率失常 结束-",eventInfo.toString());
			}
		}

		@Override
		public void onGetTotalHRHist(TrendElement.StrHRhist strHRhist) {
		}
	};

	private int eventOffset=0;

	private int qrsOffset=0;
	private int offset=0;
	private boolean isTest=false;


}
