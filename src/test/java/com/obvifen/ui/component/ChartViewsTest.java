/*
 * Tests for the chart views that run on Robolectric's legacy graphics. Each test draws a view onto
 * a bitmap-backed canvas and checks what the shadow canvas recorded. It checks the tops of the
 * drawn rectangles and the texts with their positions against values worked out from the view size
 * and data. draw lays out and paints a view, and text looks up one drawn string.
 */
package com.obvifen.ui.component;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ChartViewsTest {

    /**
     * The view is laid out at w by h before drawing, so its size is set when it computes its
     * scales. The returned shadow holds the record of every rectangle and text drawn.
     */
    private static ShadowCanvas draw(View view, int w, int h) {
        view.layout(0, 0, w, h);
        // the legacy canvas records rectangles given by their sides, so RectF ones are passed on so
        Canvas canvas = new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(RectF r, Paint paint) {
                drawRect(r.left, r.top, r.right, r.bottom, paint);
            }
        };
        view.draw(canvas);
        return shadowOf(canvas);
    }

    /**
     * Returns the first text event whose string matches exactly. If there is none it throws an
     * AssertionError, so a bare call such as the one for "30" works as an assertion.
     */
    private static ShadowCanvas.TextHistoryEvent text(ShadowCanvas c, String s) {
        for (int i = 0; i < c.getTextHistoryCount(); i++) {
            if (c.getDrawnTextEvent(i).text.equals(s)) {
                return c.getDrawnTextEvent(i);
            }
        }
        throw new AssertionError("no text " + s);
    }

    @Test
    public void heartBeatViewDrawsEachBinScaledToTheRoundedMaximum() {
        // The bins are 30, 40, …, 300 bpm. Every count is zero except bins 5 and 12.
        int[] bpm = new int[28], val = new int[28];
        for (int i = 0; i < 28; i++) {
            bpm[i] = 30 + 10 * i;
        }
        val[5] = 20;
        val[12] = 37;
        ShadowCanvas c = draw(new HeartBeatView(RuntimeEnvironment.getApplication(), val, bpm), 1000, 260);
        // Each bin gets a rectangle, the zero-count ones too.
        assertEquals(28, c.getRectPaintHistoryCount());
        // maximum 37 rounds up to 40; 200 px between the lines
        assertEquals(230 - 100, c.getDrawnRect(5).top, 0.01);
        assertEquals(230 - 185, c.getDrawnRect(12).top, 0.01);
        assertEquals(230, c.getDrawnRect(0).top, 0.01);
        text(c, "30");
    }

    @Test
    public void trendViewMarksAMaximumAtTheLastPoint() {
        TrendView view = new TrendView(RuntimeEnvironment.getApplication(), -1, 0, new int[]{60, 80, 70, 120}, true);
        ShadowCanvas c = draw(view, 500, 400);
        // scale 300/60 = 5, 100 px a point from x 50
        ShadowCanvas.TextHistoryEvent max = text(c, "max 120");
        // The last point has index 3, so it sits at 50 + 3 × 100 = 350.
        assertEquals(350, max.x, 0.01);
        // The span is 120 − 60 = 60, and at 5 px a unit that is 300 px. The label is drawn a
        // further 10 px above, measured from 60 px over the bottom of the 400 px view.
        assertEquals(400 - 60 - 300 - 10, max.y, 0.01);
        assertEquals(50, text(c, "min 60").x, 0.01);
    }

    @Test
    public void stTrendViewClampsBarsToHalfAMillivoltOnTheFirstDraw() {
        // With 300 px a mV, 0.8 is held to 0.5, which is 150 px up, so its top is at 30. −0.2 is
        // 60 px down, so its top is at 240. 0.1 is 30 px up, so its top is at 150. The two zeros
        // draw no rectangle, which gives a count of 3.
        ShadowCanvas c = draw(new STTrendView(RuntimeEnvironment.getApplication(), 0,
                new double[]{0.8, -0.2, 0.1, 0, 0}), 500, 360);
        // 300 px a mV around the midline at 180
        assertEquals(3, c.getRectPaintHistoryCount());
        assertEquals(30, c.getDrawnRect(0).top, 0.01);
        assertEquals(240, c.getDrawnRect(1).top, 0.01);
        assertEquals(150, c.getDrawnRect(2).top, 0.01);
    }

    @Test
    public void heartRateStatisticsViewAveragesOnlyTheRecordsThere() {
        // The cast selects the AttributeSet constructor. A bare null would be ambiguous with the
        // int[] constructor used in the last test.
        HeartRateStatisticsView view = new HeartRateStatisticsView(RuntimeEnvironment.getApplication(), (android.util.AttributeSet) null);
        int[] data = new int[10];
        // −1 marks a slot with no record. The average must come from 65, 80 and 72 only: 217 / 3 =
        // 72.3, shown as "72".
        Arrays.fill(data, -1);
        data[7] = 65;
        data[8] = 80;
        data[9] = 72;
        view.upData(data);
        ShadowCanvas c = draw(view, 600, 300);
        ShadowCanvas.TextHistoryEvent label = text(c, "平均");
        boolean average = false;
        for (int i = 0; i < c.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent e = c.getDrawnTextEvent(i);
            // Any other text drawn in the same column as the label must be the average. The flag
            // then proves it was drawn at least once.
            if (e.x == label.x && !e.text.equals("平均")) {
                assertEquals("72", e.text);
                average = true;
            }
        }
        assertTrue(average);
    }

    @Test
    public void heartRateStatisticsViewDrawsTheDataItIsMadeWith() {
        // The data is passed to the constructor here rather than given through upData. The single
        // record 80 must still be drawn.
        int[] data = {-1, -1, -1, -1, -1, -1, -1, -1, -1, 80};
        text(draw(new HeartRateStatisticsView(RuntimeEnvironment.getApplication(), data), 600, 300), "80");
    }
}
