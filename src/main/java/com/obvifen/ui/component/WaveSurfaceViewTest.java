/*
 * A see-through SurfaceView that draws a scrolling square test wave from a background thread. Init
 * makes the view its own holder callback, and onMeasure fixes the size and how many 2-pixel
 * columns fit across it. surfaceCreated clears the surface, sets mIsRunning and starts the draw
 * loop; surfaceDestroyed clears the flag, so the loop stops after its current pass. The loop reads
 * the measured size and gain from the UI thread, and it alone advances drawN, sum_point and
 * oldVal.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class WaveSurfaceViewTest extends SurfaceView implements SurfaceHolder.Callback{
    
    /**
     * Index of the next sample column; its x position is drawN * intervalPix, and it wraps to 0 at
     * wavePagePoint.
     */
    int drawN =0;
    //屏幕的宽to width of screen
    private int measuredWidth = 0;
    // 屏幕的高to height of screen
    private int measuredHeight = 0;
    /**
     * The draw loop tests this once per pass, so clearing it does not stop a pass that is already
     * running.
     */
    private boolean mIsRunning = false;
    // 初始化线条画笔Initialize line brush
    private Paint mPaint = null;
    private SurfaceHolder mholder;
    private Canvas canvas ;
    /**
     * White fill used to paint over the strip that is about to be redrawn.
     */
    private Paint p = null;
    /**
     * Centre line of the test wave, set each time the draw loop starts.
     */
    private float baseData;
    // 采样点之间的像素间隔
    // Pixels between two sample points
    private int intervalPix = 0;
    /**
     * Gain on each sample's distance from the vertical centre: 1 leaves the wave as generated and
     * 2 doubles its swing. The draw thread reads it for every sample.
     */
    public double zengyi = 1;
    // 一屏可画的采样点数 sample points per screen width
    private int wavePagePoint = 0;

    /**
     * Holds the y of the previous sample, so each segment starts where the last one ended; it
     * starts at 0, the top edge.
     */
    private float[] oldVal = new float[1];
    /**
     * Counts every generated sample; the level flips when it is a multiple of 125.
     */
    private int sum_point=0;// 计数器 counter
    /**
     * false draws the low level (baseline + 48, since y grows downward) and true draws the high
     * level (baseline - 48).
     */
    private boolean isTest = false;
    public WaveSurfaceViewTest(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init();
    }
    public WaveSurfaceViewTest(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();

    }
    public WaveSurfaceViewTest(Context context) {
        super(context);
        Init();
    }

    /**
     * Clears the whole surface to transparent before the loop starts drawing strips into it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
        mIsRunning = true;
        canvas = arg0.lockCanvas();
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        arg0.unlockCanvasAndPost(canvas);
        // A Thread object can be started only once, so each new surface runs the draw loop on a
        // new thread.
        new Thread(drawEcgThread).start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
        mIsRunning = false;

    }

    /**
     * All three constructors share this setup. mPaint is the 2 px black trace and p is the white
     * fill.
     */
    private void Init() {
        mholder = this.getHolder();
        // 设置surfaceview背景透明To set the surfaceview background to be transparent
        this.setZOrderOnTop(true);
        mholder.setFormat(PixelFormat.TRANSPARENT);
        mholder.addCallback(this);

        if (mPaint == null) {
            mPaint = new Paint();
        }
        p = new Paint();
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setStrokeWidth(5);
        p.setFlags(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);


        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2f);
        // 抗锯齿 anti-aliasing
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.BLACK);
    }

    /**
     * A width of 720 gives wavePagePoint = 360 columns.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredWidth = measure(widthMeasureSpec);
        measuredHeight = measure(heightMeasureSpec);
        intervalPix = 2;
        wavePagePoint = measuredWidth / intervalPix;
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Both EXACTLY and AT_MOST return the offered size, so wrap_content takes all the room the
     * parent allows; UNSPECIFIED falls back to 200.
     */
    private int measure(int origin) {
        int result = 200;
        int specMode = MeasureSpec.getMode(origin);
        int specSize = MeasureSpec.getSize(origin);
        if (specMode == MeasureSpec.UNSPECIFIED) {
            // the parent has not imposed any constraint on the child.
            result = 200;
        } else {
            result = specSize;
        }
        return result;
    }

    /**
     * Nothing is drawn here; all drawing goes through the holder on the draw thread.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
    /**
     * Each pass locks a strip 38 px wide at the current column, clears it and draws three 2 px
     * segments. It then sleeps and posts the strip, so about 32 px of cleared space runs ahead of
     * the trace and erases the previous sweep.
     */
    Thread drawEcgThread = new Thread(new Runnable() {

        @Override
        public void run() {
            // Computed after measurement; a height of 400 gives 197.
            baseData =(float)measuredHeight/2-3;
        
            while (mIsRunning ) {
                Rect r = new Rect();

                r.left = drawN *intervalPix;
                r.top = 0;
                r.bottom = measuredHeight;
                r.right = r.left+38;

                if (mholder == null)
                    break;
                canvas = mholder.lockCanvas(r);//锁定画布，锁定局部更新
                if (null == canvas)
                    break;
                canvas.drawRect(r, p);//抹掉要画的位置的区域
                // Clearing to transparent inside the locked strip removes the old trace there.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);//清空画布 Empty the canvas

                {

                    for (int i=0;i<3;i++) {

                        float data;

                        // 在基线上下交替的方波测试信号 square test wave around the base line
                        if (isTest == false) {
                            // With baseData 197 the levels are 245 and 149. Sample 0 is low and
                            // flips the level at once; after that each level lasts 125 samples,
                            // which is 250 px.
                            data = baseData + 48;
                            if(sum_point%125==0){
                                isTest = true;
                            }
                        } else {
                            data = baseData - 48;
                            if(sum_point%125==0){
                                isTest = false;
                            }
                        }

                        sum_point ++;

                        float[] tempval = new float[1];
                        // With height 400, gain 2 and data 245: (245 - 200) * 2 + 200 = 290.
                        tempval[0] = (float) ((data - measuredHeight / 2) * zengyi + measuredHeight / 2);
                        if (null == oldVal) {
                            oldVal[0] = measuredHeight / 2;
                        }
                        // When the level flips, this segment forms the vertical edge of the square
                        // wave.
                        canvas.drawLine( drawN  *intervalPix, oldVal[0] , ( drawN +1 ) * intervalPix, tempval[0], mPaint);
                        oldVal[0] = tempval[0];

                        drawN++;
                        // With 360 columns, the step after column 359 returns to the left edge.
                        if(drawN>=wavePagePoint) {
                            drawN = 0;
                        }
                    }

                }


                try {
                    // The sleep runs while the strip is still locked and sets the pace of about 6
                    // px per frame.
                    Thread.sleep(24);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // 解锁画布并提交局部更新
                mholder.unlockCanvasAndPost(canvas);

            }
        }
    });


    /**
     * Static dpi values that start at 0 and are not read in this file.
     */
    public static class DeviceScreenPara {
        public static float dpiX = 0;
        public static float dpiY = 0;

    }

}
