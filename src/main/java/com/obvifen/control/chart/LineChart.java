/*
 * Android View that stores chart settings: a two-level float array of points, a mask flag and a
 * mask width. The methods shown only store these values and hand them back, and no drawing code
 * uses them in this class.
 */
package com.obvifen.control.chart;

import android.content.Context;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

public class LineChart extends View{
    private float[][] dataSourceXY;
    private boolean enableMask = false;
    /**
     * Width used for the mask; it is 10 until setMaskWidth changes it.
     */
    private float maskWidth = 10.0f;
    private List<Object> dataList = new LinkedList<>();

    public LineChart(Context context) {
        super(context);
    }

    public float[][] getDataSourceXY() {
        return dataSourceXY;
    }

    public void setDataSourceXY(float[][] dataSourceXY) {
        this.dataSourceXY = dataSourceXY;
    }

    public void setEnableMask(boolean enableMask) {
        this.enableMask = enableMask;
    }

    public float getMaskWidth() {
        return maskWidth;
    }

    public void setMaskWidth(float maskWidth) {
        this.maskWidth = maskWidth;
    }
}
