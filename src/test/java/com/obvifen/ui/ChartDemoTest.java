package com.obvifen.ui;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.obvifen.R;
import com.obvifen.ui.activity.TestEricActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The chart demo screen: its fixed arrays go into a TrendView and an STTrendView, which draw them (J28). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartDemoTest {

    @Test
    public void demoDrawsTheTrendAndStCharts() {
        TestEricActivity demo = Robolectric.buildActivity(TestEricActivity.class).setup().get();
        // the trend view draws only its white background without data
        assertTrue(pixels(demo.findViewById(R.id.trendview), Color.WHITE, false) > 0);
        // the ST bars: green above the baseline, red below
        View st = demo.findViewById(R.id.sttrendview);
        assertTrue(pixels(st, demo.getResources().getColor(R.color.st_green), true) > 0);
        assertTrue(pixels(st, demo.getResources().getColor(R.color.st_red), true) > 0);
    }

    /** Draws the chart at 720x400 and counts the pixels of the colour (same), or of any other colour. */
    private static int pixels(View chart, int color, boolean same) {
        chart.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 720, 400);
        Bitmap bitmap = Bitmap.createBitmap(720, 400, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < 720; x++) {
            for (int y = 0; y < 400; y++) {
                if ((bitmap.getPixel(x, y) == color) == same) {
                    count++;
                }
            }
        }
        return count;
    }
}
