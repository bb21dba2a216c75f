/*
 * Checks that ECGReviewView draws a stored record. It saves samples under id 4242 with
 * EcgFileUtils, loads them through an EcgByteWriter and builds the view on that writer. It then
 * drives the surface callbacks by hand and picks the trace segments out of the line record of the
 * surface canvas. The segment count, the sample heights and the baseline drawn for a flagged
 * sample are then checked.
 */
package com.obvifen.ui.component;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.View;

import com.obvifen.utils.EcgByteWriter;
import com.obvifen.utils.EcgFileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubs.ecg.EcgSignal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ECGReviewViewTest {

    @Test
    public void reviewDrawsTheStoredSamplesOfTheRecord() {
        // All samples are zero apart from two peaks of 300, at 10 and 20.
        short[] samples = new short[300];
        samples[10] = 300;
        samples[20] = 300;
        byte[] bytes = EcgSignal.toPatchBytes(samples);
        bytes[40] |= (byte) 0x80; // sample 20 flagged poor quality
        // The same id keys the saved file, the writer's load and the view.
        EcgFileUtils.saveEcgFile(4242L, bytes);
        EcgByteWriter writer = new EcgByteWriter();
        writer.loadFromFile(4242L);

        ECGReviewView view = new ECGReviewView(RuntimeEnvironment.getApplication(), 4242L, writer, new Date(), false);
        // The view is measured at exactly the size the surface reports below, 400 × 300.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) view.getHolder();
        // The fake holder calls no callbacks itself, so they are run here in the order the system
        // would use.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.TRANSPARENT, 400, 300);

        Canvas surface = holder.lockCanvas();  // the surface's canvas, with what was drawn on it
        holder.unlockCanvasAndPost(surface);
        ShadowCanvas c = shadowOf(surface);
        List<ShadowCanvas.LinePaintHistoryEvent> trace = new ArrayList<>();
        for (int i = 0; i < c.getLinePaintHistoryCount(); i++) {
            ShadowCanvas.LinePaintHistoryEvent line = c.getDrawnLine(i);
            if (line.paint.getColor() == Color.BLACK && line.paint.getStrokeWidth() == 2f) {
                trace.add(line);
            }
        }
        // one page: 400 px at 2 px a sample; 0 lies at 146.7 and 300 at 50.0, poor quality on the baseline 150;
        // the first segment starts on the baseline
        assertEquals(200, trace.size());
        assertEquals(150, trace.get(0).startY, 0.01);
        assertEquals(146.7, trace.get(0).stopY, 0.01);
        // Segment k ends at sample k, at x = 2 × (k + 1), so segment 10 ends at 22 with the 300
        // peak near 50.
        assertEquals(22, trace.get(10).stopX, 0.01);
        assertEquals(50.02, trace.get(10).stopY, 0.01);
        // Sample 20 is also 300, but because it is flagged it is drawn on the baseline.
        assertEquals(150, trace.get(20).stopY, 0.01);
    }
}
