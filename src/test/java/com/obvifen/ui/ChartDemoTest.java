package com.obvifen.ui;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obvifen.R;
import com.obvifen.ui.activity.TestEricActivity;
import com.obvifen.ui.component.STTrendView;
import com.obvifen.ui.component.TrendView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The chart demo screen: its fixed arrays go into a TrendView and an STTrendView, which draw them (J28). */
@RunWith(RobolectricTestRunner.class)
public class ChartDemoTest {

    @Test
    public void demoDrawsTheTrendAndStCharts() {
        TestEricActivity demo = Robolectric.buildActivity(TestEricActivity.class).setup().get();
        View trend = demo.findViewById(R.id.trendview);
        View st = demo.findViewById(R.id.sttrendview);
        assertTrue(trend instanceof TrendView && st instanceof STTrendView);
        for (View chart : new View[]{trend, st}) {
            chart.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            chart.layout(0, 0, 720, 400);
            chart.draw(new Canvas(Bitmap.createBitmap(720, 400, Bitmap.Config.ARGB_8888)));
            assertTrue(chart.isShown());
        }
    }
}
