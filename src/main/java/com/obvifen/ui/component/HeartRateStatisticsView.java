/*
 * Draws a bar chart of integer readings, one rounded bar per entry, each topped with its value,
 * over gray grid lines and over a horizontal line at the mean of the positive entries. upData
 * clamps the readings to 300 and calls getText_Y. That call picks the label set and also sets
 * line_gray, the number of grid steps, which onDraw uses to space the rows, so data should go in
 * through upData. Each grid step stands for 50 units (data_Y_One). When the layout leaves the
 * height open, onMeasure gives the view 200 dp.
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

/**
 * 心率统计图
 */
public class HeartRateStatisticsView extends View {

    private int width;
    public int height;

    private Paint mPaint_X;
    private Paint mPaint_InsideLine;
    private Paint mPaint_TextX;
    private Paint mPaint_TextY;
    private Paint mPaint_Rec;
    private Paint mPaint_Y;

    private Paint mPaint_DataText;
    /**
     * Readings to draw; upData caps them at 300 in the caller's own array, not in a copy.
     */
    private int[] data;
    /**
     * Vertical axis labels, top first, one more than line_gray; getText_Y fills them.
     */
    private String[] mText_Y;
    /**
     * Number of 50-unit grid steps above the baseline; getText_Y sets it to match the label count.
     */
    private int line_gray=2;
    private int Y_max=50;
    private int data_Y_One=50;//y轴每格代表的数据
    private Paint mPaint_EveryData;
    private Paint mPaint_EveryDataText;
    private int data_every=0;
    /**
     * Goes through upData so that the labels and line_gray are set before the first draw.
     */
    public HeartRateStatisticsView(Context context,int[]data) {
        super(context);
        init(context, null);
        upData(data);
    }

    public HeartRateStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Replaces only the labels; line_gray and the row spacing stay as upData left them.
     */
    public void upDateTextForY(String[] text) {
        mText_Y = text;
        postInvalidate();
    }

    /**
     * Caps each entry at 300 in place, then builds the labels; getText_Y also resets line_gray,
     * which onDraw needs for spacing.
     */
    public void upData(int[] data) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] > 300) {
                data[i] = 300;
            }
        }
        this.data = data;
        mText_Y = getText_Y(data);
        postInvalidate();
    }

    private void init(Context context, AttributeSet attrs) {
        mPaint_X = new Paint();
        mPaint_InsideLine = new Paint();
        mPaint_TextX = new Paint();
        mPaint_TextY = new Paint();
        mPaint_Rec = new Paint();
        mPaint_Y = new Paint();
        mPaint_DataText = new Paint();
        mPaint_EveryData=new Paint();
        mPaint_EveryDataText=new Paint();

        mPaint_X.setColor(Color.DKGRAY);
        mPaint_X.setStrokeWidth(3);
        mPaint_Y.setColor(Color.GRAY);
        mPaint_InsideLine.setColor(Color.LTGRAY);
        mPaint_InsideLine.setAntiAlias(true);
        mPaint_EveryData.setColor(getResources().getColor(R.color.bluelight));
        mPaint_EveryData.setAntiAlias(true);
        mPaint_EveryData.setStrokeWidth(3);
        mPaint_TextX.setTextSize(20);
        mPaint_TextX.setColor(Color.GRAY);
        mPaint_TextX.setTextAlign(Paint.Align.CENTER);
        mPaint_TextY.setTextSize(25);
        mPaint_TextY.setColor(Color.GRAY);
        mPaint_TextY.setTextAlign(Paint.Align.CENTER);
        mPaint_DataText.setTextSize(25);
        mPaint_DataText.setColor(getResources().getColor(R.color.orange_normal));
        mPaint_DataText.setTextAlign(Paint.Align.CENTER);
        mPaint_EveryDataText.setTextSize(30);
        mPaint_EveryDataText.setColor(getResources().getColor(R.color.gray_14));
        mPaint_EveryDataText.setTextAlign(Paint.Align.CENTER);
        mPaint_Rec.setColor(getResources().getColor(R.color.orange_click));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        width = getWidth();
        height = getHeight();
        // Pixel height of one 50-unit step: the area above the baseline at height-10, less a 50 px
        // top margin, split into line_gray rows.
        int dif_Y = (height - 60) / line_gray;
        // Splits the plot width into ten slots, one per bar, with bar centres at 80 + i*dif_X.
        int dif_X = (width - 100) / 10;
        canvas.drawLine(50, height - 10, width - 50, height - 10, mPaint_X);
        for (int i = 1; i < line_gray + 1; i++) {
            canvas.drawLine(50, height - 10 - i * dif_Y, width - 50, height - 10 - i * dif_Y, mPaint_InsideLine);
        }
        // The labels and bars are drawn only when there is data; otherwise only the baseline and
        // grid appear.
        if (null != data && data.length > 0) {
            for (int i = 0; i < mText_Y.length; i++) {
                // Labels go top-down at y = 60 + i*dif_Y, so the last one ("0") sits just above
                // the baseline.
                canvas.drawText(mText_Y[i], 20,  i *dif_Y+60, mPaint_TextY);
            }
            for (int i = 0; i < data.length; i++) {
                // The value in grid steps. For example, 75 / 50 = 1.5, so with dif_Y = 100 the bar
                // is 150 px tall.
                double dif = ((double) data[i] / (double) data_Y_One);
                RectF rectF = new RectF();
                rectF.left = i * dif_X + 80 - 20;
                rectF.right = i * dif_X + 80 + 20;
                rectF.top = (height - 10 - (int) (dif_Y * dif));
                rectF.bottom = height - 10;

                // A zero reading still gets a 4 px stub, so its slot shows a bar.
                if (data[i] == 0) {
                    rectF.top =(height - 10-4);
                }
                canvas.drawRoundRect(rectF, 5, 5, mPaint_Rec);
                if (data[i] > 0) {

                    canvas.drawText("" + data[i], i * dif_X + 80, height - 10 - (int) (dif_Y * dif) - 5, mPaint_DataText);
                } else if (data[i] == 0) {

                    canvas.drawText("" + 0, i * dif_X + 80, height - 10 - 4 - 5, mPaint_DataText);
                } else if (data[i] == -1) {

                }
            }

            // The average line uses the mean of the positive entries only. Zero and negative
            // readings neither draw it nor pull it down.
            int x=getEveyrData(data);
            double dif = ((double) x / (double) data_Y_One);
            // The line and its "平均" caption with value show only when that mean is above zero.
            if(dif>0){
                canvas.drawLine( 50,height - 10 - (int) (dif_Y * dif),width - 70,height - 10 - (int) (dif_Y * dif),mPaint_EveryData);
                canvas.drawText("平均",width-40, height - 20 - (int) (dif_Y * dif),mPaint_TextY);
                canvas.drawText(""+getEveyrData(data),width-40, height+7 - (int) (dif_Y * dif),mPaint_TextY);
            }

        }

    }

    /**
     * The integer mean of the positive entries only. Example: {80, 0, 100, -1} gives 180/2 = 90.
     */
    public int getEveyrData(int[] data) {
        if(data.length!=0){
            int all=0;
            int index=0;
            for (int j=0;j<data.length;j++) {
                if(data[j]>0){
                    all = all + data[j];
                    index=index+1;
                }
            }
            if(index!=0){
                return all/index;
            }else{
                return 0;
            }

        }
        return 0;
     }

    /**
     * Returns 0 for an empty array, otherwise the largest entry. It caps entries from index 1 on
     * at 300 in place, as upData does.
     */
    public static int getMax(int[] data) {
        int max = 0;
      if(data.length!=0) {
          max=data[0];
          for (int i=1;i<data.length;i++) {
              if(data[i]>300){
                  data[i]=300;
              }
              if(data[i]>max){
                  max=data[i];
              }

          }
      }
        return max;
    }

    public String[] getText_Y(int[] data) {
        int max = getMax(data);
        // The minus one keeps exact multiples of 50 in the lower band. For example, 100 gives
        // 99/50 = 1, so the labels are 100/50/0. A max of 0 gives -1/50 = 0 (Java truncates), the
        // 50/0 set.
        max = max - 1;
        int s = max / 50;
        // Each band adds one 50-unit step. For example, a max of 120 gives 119/50 = 2: labels
        // 150..0 and line_gray = 3.
        switch (s) {
            case 0: {
                //1个
                line_gray=1;
                return new String[]{"50", "0"};

            }
            case 1: {
                //2个
                line_gray=2;
                return new String[]{"100", "50", "0"};
            }
            case 2: {
                //3个
                line_gray=3;
                return new String[]{"150", "100", "50", "0"};
            }
            case 3: {
                //4个
                line_gray=4;
                return new String[]{"200", "150", "100", "50", "0"};
            }
            case 4: {
                //5个
                line_gray=5;
                return new String[]{"250", "200", "150", "100", "50", "0"};
            }
            case 5: {
                //6个
                line_gray=6;
                return new String[]{"300", "250", "200", "150", "100", "50", "0"};
            }

        }

        // Returned when the max leaves bands 0 to 5. Capped readings (300 at most) give band 5 or
        // lower.
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Takes the offered width for EXACTLY and AT_MOST; UNSPECIFIED gets 0.
        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
            width = widthSize;
        } else {
            width = 0;
        }
        // Only an EXACTLY height is kept; wrap_content and unspecified heights become 200 dp.
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            height = dipToPx(200);
        } else {
            height = heightSize;
        }

        setMeasuredDimension(width, height);
    }

    /**
     * convert dips to pixels
     */
    private int dipToPx(int dipValue) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Rounds half away from zero. For example, 200 dp at density 2.0 gives 400.5, which
        // becomes 400 px.
        return (int) (dipValue * density + (dipValue >= 0 ? 1 : -1) * 0.5f);
    }
}
