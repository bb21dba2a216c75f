/*
 * Draws a bar histogram with dashed lines at the top and middle, a solid base line, tick marks and
 * a label under every other column. Callers supply bar values and labels through the
 * three-argument constructor or upData, and each of these schedules a redraw. On every draw,
 * onDraw rescales the bars against the maximum value rounded up to a multiple of ten. Data of any
 * length other than tallX-1 is logged, and then no bars are drawn.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.obvifen.R;

public class HeartBeatView extends View {
    private Paint mPaint_X,mPaint_XText,mPaint_Rec,mPaint_Xx;
    private int width,height;
    /**
     * A colour resource id, resolved to an actual colour in init.
     */
    private int RecColor = R.color.orange_click;
    private int everyX =10;
    /**
     * 270/10+2 = 29 column slots; data must hold exactly 28 values for bars to draw.
     */
    private int tallX = 270/everyX+2;
    /**
     * Top of the y-scale, set by getYMax before the bars are sized.
     */
    private int data_Y_All;
    private int[] data,mText_X;

    public HeartBeatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public HeartBeatView(Context context) {
        super(context);
        init(context,null);
    }

    public HeartBeatView(Context context,int[] data_,int[] temp_X) {
        super(context);
        data = data_;
        mText_X =temp_X;
        init(context,null);
        postInvalidate();



    }





    private void init(Context context, AttributeSet attrs) {
        mPaint_X = new Paint();
        mPaint_XText = new Paint();
        mPaint_Rec = new Paint();
        mPaint_Xx=new Paint();

        mPaint_X.setColor(Color.DKGRAY);
        mPaint_X.setStrokeWidth(1);
        mPaint_X.setStyle(Paint.Style.STROKE);
        DashPathEffect pathEffect = new DashPathEffect(new float[] { 5, 5 }, 1);
        mPaint_X.setPathEffect(pathEffect);
        mPaint_X.setAntiAlias(true);

        mPaint_XText.setTextSize(20);
        mPaint_XText.setColor(Color .GRAY);
        mPaint_XText.setTextAlign(Paint.Align.CENTER);

        mPaint_Rec.setColor(getResources().getColor(RecColor));
        mPaint_Xx.setColor(getResources().getColor(R.color.gray_16));
        mPaint_Xx.setStyle(Paint.Style.STROKE);
    }
    /**
     * Replaces both arrays and requests a redraw; postInvalidate can be called from a non-UI
     * thread.
     */
    public void upData(int[] data_,int[] temp_X){
        data = data_;
        mText_X = temp_X;
        postInvalidate();

    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        width = getWidth();
        height = getHeight();
        // Leaves 30 px margins top and bottom. A value equal to data_Y_All reaches the dashed top
        // line at y 30, and half of it reaches the middle line.
        int realHeight = height-60;
        // Column pitch after 50 px side margins, divided across the tallX slots; a width of 1000
        // gives 900/29 = 31 px.
        int eX = (width-100)/tallX;

        Path path_X = new Path();
        path_X.moveTo(50,height/2);
        path_X.lineTo(width-50,height /2);
        canvas.drawPath(path_X, mPaint_X);

        Path path_top = new Path();
        path_top.moveTo(50,30);
        path_top.lineTo(width-50,30);
        canvas.drawPath(path_top, mPaint_X);

        Path path_xx= new Path();
        path_xx.moveTo(50,height-30);
        path_xx.lineTo(width-50,height-30);
        canvas.drawPath(path_xx, mPaint_Xx);

        // Labels draw only at even indices, at the same x as the bar centres, 75+i*eX.
        if(mText_X!=null){
            for(int i=0;i<mText_X.length;i++){
                if(i%2==0){
                    canvas.drawText(""+mText_X[i],75+i*eX,height-10,mPaint_XText);

                }
            }
        }

        if(data!=null&&data.length>0){
            getYMax(data);
        }
        // A missing array and a wrong length both log an error and skip the bars, while the axes
        // and labels still draw.
        if(data==null||data.length!=tallX-1){
            Log.e("画图失败","直方图数据有误！");
        }else{
            for(int i=0;i<data.length;i++){
                // Dividing as double keeps the fraction; integer division would give 0 for every
                // bar below the maximum.
                double tallT = (double)data[i]/data_Y_All;
                RectF r = new RectF();
                r.left =75+i*eX-eX/2;
                r.right = 75+i*eX+eX/2;
                r.top = height-30-(int)(tallT*realHeight);
                r.bottom = height-30;
                canvas.drawRect(r,mPaint_Rec);
                // Ticks below the base line are 6 px at even (labelled) columns and 3 px at odd
                // ones.
                if(i%2==0){
                    canvas.drawLine(75+i*eX,height-30,75+i*eX,height-36,mPaint_Xx);

                }else{
                    canvas.drawLine(75+i*eX,height-30,75+i*eX,height-33,mPaint_Xx);
                }

            }
        }



    }
    /**
     * Reads data[0], so the array must not be empty; onDraw checks this before calling.
     */
    public void getYMax(int[] data) {
        int max = data[0];
        for(int i = 1 ; i<data.length;i++){
            if(data[i]>max){
                max = data[i];
            }
        }
        // Rounds max up to the next multiple of ten using integer division. 37 gives 40 and 40
        // stays 40, while 0 gives 10 because -1/10 truncates to 0.
        data_Y_All = ((((max-1)/10)+1)*10);;
    }
}
