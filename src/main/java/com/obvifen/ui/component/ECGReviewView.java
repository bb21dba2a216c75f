/*
 * Draws a scrollable page of a stored ECG recording on a transparent SurfaceView placed above the
 * window. The sample count is taken from the byte writer when the surface changes. Each horizontal
 * drag turns its pixel delta into a sample offset, reads one screen of points from the writer, and
 * redraws the waveform, grid, calibration step and labels. Drawing happens directly inside the
 * touch handler by locking the holder's canvas. start_flag, currentX and oldVal carry state from
 * one redraw to the next. The page size wavePagePoint is set from the measured width in onMeasure.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mivatia.ecg.EcgBytesReader;
import com.mivatia.ecg.OutPointsInfo;
import com.obvifen.utils.EcgByteWriter;
import com.obvifen.utils.TimeFormatUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ECGReviewView extends SurfaceView implements SurfaceHolder.Callback {

    private Canvas canvas;
    private SurfaceHolder mholder;

    private int measuredWidth = 0;
    private int measuredHeight = 0;
    /**
     * Number of samples that fit across one screen at intervalPix pixels each; a width of 1080
     * gives 540.
     */
    private int wavePagePoint = 0;

    /**
     * Horizontal pixels per sample; five of them make one small grid square of 10 px.
     */
    private int intervalPix = 2;
    private Paint ecg_paint;
    private Paint ruler_paint;
    private Paint big_grid_paint, small_grid_paint;

    private Rect bounds;
    private Paint text_paint;
    /**
     * Sample count of the record, taken as half the byte length, matching the doubled offsets used
     * when reading.
     */
    private int allTime = 0;


    private String text_zengyi = "增益X1.0 走速25.0mm/s";
    private  int x_start = 0;
    private  int y_start = 0;
    private List<OutPointsInfo> list_ecgPoint = new ArrayList<OutPointsInfo>();
    /**
     * Index of the first sample on screen, kept between redraws and clamped in drawEcg; it also
     * shifts the timestamp shown by drawGrid.
     */
    private int start_flag = 0;
    /**
     * Pixel delta of the latest move event; paintIndicator negates it before passing it on.
     */
    private int currentX;

    private boolean isOpenPACE;
    private long ecgId;
    private EcgByteWriter ecgByteWriter;
    private Date startDate;
    private float xBaseData;
    /**
     * Y of the previous point, kept across frames, so a frame's first segment starts where the
     * last frame ended; 0 means not yet set.
     */
    private float[] oldVal = new float[1];

    /**
     * Leaves ecgByteWriter null, so the lookup in surfaceChanged throws, is logged, and allTime
     * stays 0; only the grid and labels are then drawn.
     */
    public ECGReviewView(Context context, long ecgId) {
        super(context);
        this.ecgId = ecgId;
        mholder = getHolder();
        mholder.addCallback(this);

        init();
    }

    public ECGReviewView(Context context, long ecgId, EcgByteWriter ecgByteWriter, Date date, boolean isOpenPACE) {
        super(context);
        this.ecgId = ecgId;
        this.ecgByteWriter = ecgByteWriter;
        this.startDate = date;
        this.isOpenPACE = isOpenPACE;
        mholder = getHolder();
        mholder.addCallback(this);

        init();
    }

    public ECGReviewView(Context context) {
        super(context);
        mholder = getHolder();
        mholder.addCallback(this);

        init();
    }

    private void init() {
        // A transparent format with Z-order on top lets the faint grid colours show what lies
        // beneath the surface.
        mholder.setFormat(PixelFormat.TRANSPARENT);
        setZOrderOnTop(true);
        setFocusable(true);

        ecg_paint = new Paint();
        ecg_paint.setStyle(Paint.Style.STROKE);
        ecg_paint.setStrokeWidth(2.0f);
        ecg_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        ecg_paint.setColor(Color.BLACK);

        ruler_paint = new Paint();
        ruler_paint.setStyle(Paint.Style.STROKE);
        ruler_paint.setStrokeWidth(4.0f);
        ruler_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        ruler_paint.setColor(Color.BLACK);

        text_paint = new Paint();
        text_paint.setTextSize(32.0f);
        text_paint.setStrokeWidth(2.0f);
        text_paint.setColor(Color.GRAY);
        text_paint.setTextAlign(Paint.Align.LEFT);
        bounds = new Rect();

        small_grid_paint = new Paint();
        small_grid_paint.setStyle(Paint.Style.STROKE);
        small_grid_paint.setStrokeWidth(1.0f);
        small_grid_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Alpha 0x33 keeps the red grid faint; both grid paints share this colour and differ only
        // in stroke width.
        small_grid_paint.setColor(0x33FF0000);

        big_grid_paint = new Paint();
        big_grid_paint.setStyle(Paint.Style.STROKE);
        big_grid_paint.setStrokeWidth(3.0f);
        big_grid_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        big_grid_paint.setColor(0x33FF0000);
    }

    /**
     * Clears once, so a new surface shows nothing until surfaceChanged draws.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        canvas = holder.lockCanvas();
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        holder.unlockCanvasAndPost(canvas);

    }

    /**
     * Runs on each size or format change and redraws at the current position; a failure to read
     * the record is only logged and leaves allTime unchanged.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        try {
            allTime = ecgByteWriter.getData(ecgId).length/2;//获得心电数据点数
        }catch (Exception ex){
            Log.e("surfaceChanged", ex.toString());
        }

        paintIndicator();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredWidth = measure(widthMeasureSpec);
        measuredHeight = measure(heightMeasureSpec);
        wavePagePoint = measuredWidth / intervalPix;
        // MUST CALL THIS
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private int measure(int measureSpec) {
        int result = 0;
        int mode = MeasureSpec.getMode(measureSpec);

        int size = MeasureSpec.getSize(measureSpec);

        // UNSPECIFIED falls back to 200 px; EXACTLY and AT_MOST both take the full offered size.
        if (mode == MeasureSpec.UNSPECIFIED) {

            result = 200;
        } else {

            result = size;
        }

        return result;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        super.setOnTouchListener(l);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returns true for every event so the view keeps receiving the rest of the gesture.
        int action = event.getAction();
        int x = (int) event.getX();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                x_start = x;


                break;
            case MotionEvent.ACTION_CANCEL:

                clearCavas();
                break;
            case MotionEvent.ACTION_MOVE:

                // Offset from the previous move event (or the gesture's start), so a drag scrolls
                // by the distance moved.
                currentX = x - x_start;
                paintIndicator();
                x_start = x;
                break;
            case MotionEvent.ACTION_UP:
                x_start = 0;
                break;
        }
        return true;
    }

    private void paintIndicator() {
        canvas = mholder.lockCanvas();
        // drawColor with TRANSPARENT in the default SRC_OVER mode leaves pixels unchanged; the
        // CLEAR paint below is what erases the previous frame.
        canvas.drawColor(Color.TRANSPARENT);
        Paint pen = new Paint();
        pen.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(pen);

        // With no samples drawEcg is skipped, so only the grid and labels appear.
        if(allTime >0){
            // A left drag gives a negative currentX; negating it moves forward through the record.
            drawEcg(list_ecgPoint, -currentX);
        }

        // The grid is drawn after the waveform, so grid lines lie over the trace.
        drawGrid();
        Log.e("EcgReviewView ------",currentX+"");
        mholder.unlockCanvasAndPost(canvas);
    }

    private void clearCavas() {
        canvas = mholder.lockCanvas();
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mholder.unlockCanvasAndPost(canvas);
    }

    private void drawGrid() {

        // Horizontal lines every 10 px, starting at the top edge, with every fifth drawn bold at
        // 50 px spacing; a height of 600 gives 60 lines.
        for (int i = 0; i < measuredHeight / intervalPix / 5; ++i) {
            if (i % 5 != 0) {
                canvas.drawLine(0, intervalPix * i * 5, measuredWidth,
                        intervalPix * i * 5, small_grid_paint);
            } else {
                canvas.drawLine(0, intervalPix * i * 5, measuredWidth,
                        intervalPix * i * 5, big_grid_paint);
            }
        }

        // Vertical lines start at i=1, so none is drawn on the left edge.
        for (int i = 1; i < measuredWidth / intervalPix / 5; ++i) {
            if (i % 5 != 0) {
                canvas.drawLine(intervalPix * i * 5, 0, intervalPix * i * 5,
                        measuredHeight, small_grid_paint);
            } else {
                canvas.drawLine(intervalPix * i * 5, 0, intervalPix * i * 5,
                        measuredHeight, big_grid_paint);
            }
        }

        // Calibration step in five segments. With intervalPix 2 it runs from x 50 to 60 at y 250,
        // up to y 150, across to x 80, down to 250, then on to x 90. That makes it 10 small
        // squares high and 2 wide.
        canvas.drawLine(intervalPix * 1 * 5 * 5, intervalPix * 5 * 5 * 5,
                intervalPix * 1 * 5 * 5 + intervalPix * 5, intervalPix * 5 * 5
                        * 5, ruler_paint);
        canvas.drawLine(intervalPix * 1 * 5 * 5 + intervalPix * 5,
                intervalPix * 5 * 5 * 5, intervalPix * 1 * 5 * 5 + intervalPix
                        * 5, intervalPix * 3 * 5 * 5, ruler_paint);
        canvas.drawLine(intervalPix * 1 * 5 * 5 + intervalPix * 5,
                intervalPix * 3 * 5 * 5, intervalPix * 1 * 5 * 5 + intervalPix
                        * 3 * 5, intervalPix * 3 * 5 * 5, ruler_paint);
        canvas.drawLine(intervalPix * 1 * 5 * 5 + intervalPix * 3 * 5,
                intervalPix * 3 * 5 * 5, intervalPix * 1 * 5 * 5 + intervalPix
                        * 3 * 5, intervalPix * 5 * 5 * 5, ruler_paint);
        canvas.drawLine(intervalPix * 1 * 5 * 5 + intervalPix * 3 * 5,
                intervalPix * 5 * 5 * 5, intervalPix * 1 * 5 * 5 + intervalPix
                        * 4 * 5, intervalPix * 5 * 5 * 5, ruler_paint);

        String date = "";
        if(startDate != null){
            // Each sample of offset adds 8 ms, so a start_flag of 125 advances the shown time by
            // one second.
            date = TimeFormatUtils.formatTimestampSlash(startDate.getTime() + start_flag*8);
        }

        text_paint.getTextBounds(date, 0, date.length(), bounds);
        canvas.drawText(date, 5, 30,
                text_paint);

        text_paint.getTextBounds(text_zengyi, 0, text_zengyi.length(), bounds);
        // Places the gain and speed label 335 px plus its character count in from the right edge.
        canvas.drawText(text_zengyi, measuredWidth-text_zengyi.length()-335, 30,
                text_paint);
    }


    private void getEcgData(int flag){
        list_ecgPoint.clear();
        Log.e("ECGReviewView    ","offset  " + flag);
        // Offsets of 0 or below become 1, so the requested range never starts before byte offset
        // 2.
        if(flag<=0){
            flag = 1;
        }
        EcgBytesReader reader ;
         // A record shorter than one page asks for allTime samples; otherwise it asks for exactly
         // one page. Both arguments are doubled to byte counts.
         if(allTime > 0 && allTime < wavePagePoint){
             reader = new  EcgBytesReader(ecgByteWriter.readRange(flag*2, allTime*2 ),1);
         }else{
             reader = new  EcgBytesReader(ecgByteWriter.readRange( flag*2,wavePagePoint*2 ),1);
         }

        // Decodes points until the reader reports none left; the list was cleared first, so it
        // holds only this page.
        while (reader.readAvailable(OutPointsInfo.class)) {
            OutPointsInfo ecgPoint = reader.readEcgPoint();
            list_ecgPoint.add(ecgPoint);
        }
        Log.e("ECGReviewView ","list_ecgPoint.size    "+list_ecgPoint.size());
    }




    /**
     * size is a pixel offset, and halving it gives samples because each sample takes intervalPix
     * (2) px. A 10 px left drag gives size 10 and moves start_flag forward by 5.
     */
    private void drawEcg(List<OutPointsInfo> list, int size) {

        int sizep = size/2;
        start_flag += sizep;
        // The upper clamp runs before the lower one. When the record is shorter than a page the
        // upper bound is negative, and the second check then brings start_flag to 0.
        if(start_flag > allTime - wavePagePoint){
            start_flag = allTime - wavePagePoint;
        }
        if(start_flag <0){
            start_flag = 0;
        }
        // Refills list_ecgPoint, which is the same list passed in as list, so the loop below sees
        // the new page.
        getEcgData(start_flag);
        Log.e("drawEcg--- ","list.size"+list.size() +"  start_flag:"+(start_flag) +"／"+allTime+"  size:"+sizep);
        xBaseData = measuredHeight/2;

        for(int i = 0; i<list.size(); i++){
            // Maps a raw value to screen y. It is inverted so larger values draw higher, scaled so
            // 1024 units span the height, shifted 3 px up, then stretched 1.1 times about the
            // midline. With a height of 600, a raw 0 gives (300-3-300)*1.1+300 = 296.7.
            float pointVal = (float) (((512 - list.get(i).ecgPoint[0]) / 1024f
                    * measuredHeight - 3 - measuredHeight / 2)*1.1 + measuredHeight / 2);

            // Zero also stands for no previous point, so a real y of exactly 0 is reset to the
            // midline as well.
            if (oldVal[0] == 0) {

                oldVal[0] = xBaseData;
                Log.e("drawEcg--- ","oldVal[0]"+oldVal[0]);
            }
            if(list.get(i).pnSQA[0] == 1){//质量标记为1时画基线
                pointVal = xBaseData;
            }else{
                // Pacing marks draw only for points not flattened to the baseline and only when
                // isOpenPACE is set. Each mark is a 2 px-wide box from y 40 to 100 at the sample's
                // x.
                if(list.get(i).nIsPACE && isOpenPACE) {//是起搏

                    Rect rect = new Rect();
                    rect.left = intervalPix*i;
                    rect.right = intervalPix*i+2;
                    rect.top = 40;
                    rect.bottom = 40+60;
                    canvas.drawRect(rect,ecg_paint);
                }
            }

            // Each segment joins the previous y to this one across intervalPix pixels.
            canvas.drawLine(intervalPix * i, oldVal[0], intervalPix * (i+1), pointVal, ecg_paint);
            oldVal[0] = pointVal;

        }

        Log.e("drawEcg--- "," over !!!");
    }

}
