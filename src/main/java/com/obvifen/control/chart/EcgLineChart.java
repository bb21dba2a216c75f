/*
 * Subclass of LineChart that adds only a constructor taking a context.
 */
package com.obvifen.control.chart;

import android.content.Context;

public class EcgLineChart extends LineChart {
    public EcgLineChart(Context context) {
        super(context);
    }

}
