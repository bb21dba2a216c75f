package com.obvifen.ui.component;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.mivatia.ecg.OutPointsInfo;
import com.obvifen.sdk.bgservice.BgService;
import com.obvifen.service.ble.BleCommands;
import com.obvifen.service.ble.BleConfigCommands;
import com.obvifen.service.ble.PatchTestBase;
import com.obvifen.utils.PrefsHelper;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.host.ShadowDisplaySurface;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWaveTest extends PatchTestBase {

    @Test
    public void thePatchStreamIsDrawnAsTheLiveWave() throws Exception {
        long userId = Long.parseLong(newUserLoggedIn());
        connect();
        // as the fast measurement screen does: the wave view on the service, then the start commands
        WaveSurfaceView wave = new WaveSurfaceView(context, service, false);
        wave.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(wave).getFakeSurfaceHolder();
        // the display's part: the surface comes up (Robolectric calls no surface callbacks)
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.TRANSLUCENT, 800, 400);
        // The list is synchronized so the stream callback can add points while the await condition
        // reads its size.
        final List<OutPointsInfo> points = Collections.synchronizedList(new ArrayList<OutPointsInfo>());
        service.addStreamCallback(new BgService.StreamCallback<OutPointsInfo>() {
            public void onStreamData(OutPointsInfo[] data) {
                Collections.addAll(points, data);
            }

            public void connectionLoss() {
            }
        });
        command(new BleCommands.RawAckCommand(new byte[]{0}));
        command(new BleConfigCommands.ConfigReadCommand(new byte[]{1}));
        command(new BleCommands.SetTimeCommand(new byte[]{1}, 42));
        service.startFastMeasure(PrefsHelper.getToken(context), userId, 42, false);
        final int n = 150;
        // Both counts must pass n. The check reads points 0..n and the pixels of samples 1..n, so
        // the points must have arrived and the view must have drawn them.
        await(() -> points.size() > n && wave.drawN > n);
        command(new BleCommands.SetTimeCommand(new byte[]{0}, 42));
        service.stopMeasure();

        // 2 px a sample from the left edge; on 400 px, 0 lies at 196.7 and a mV (205) 88 px higher;
        // the first segment starts on the baseline 197. A steep segment bleeds a column into its neighbours.
        Bitmap surface = ((ShadowDisplaySurface) shadowOf(wave)).getBitmap();
        // y[0] is the baseline where the first segment starts, and y[k + 1] holds point k. The n +
        // 2 slots give the last checked column a neighbour on the right.
        float[] y = new float[n + 2];
        y[0] = 197;
        for (int k = 0; k <= n; k++) {
            OutPointsInfo p = points.get(k);
            // A point flagged as poor quality (pnSQA[0] of 1) goes on the baseline 197. Otherwise,
            // for a value of 205: 205 × 400 × 1.1 / 1024 ≈ 88.1 px above 196.7, about 108.6.
            y[k + 1] = p.pnSQA[0] == 1 ? 197 : 196.7f - p.ecgPoint[0] * 400 * 1.1f / 1024;
        }
        float top = 400;
        for (int k = 1; k <= n; k++) {
            // This gives columns 1, 3, …, 299, all well inside the 800 px width.
            int x = 2 * k - 1;
            float low = Math.min(y[k - 1], Math.min(y[k], y[k + 1])) - 3, high = Math.max(y[k - 1], Math.max(y[k], y[k + 1])) + 3;
            boolean atSample = false;
            for (int row = 0; row < 400; row++) {
                // A pixel counts as ink only above alpha 0x40, so faint anti-aliased edges are
                // ignored.
                boolean ink = Color.alpha(surface.getPixel(x, row)) > 0x40;
                assertTrue("ink away from sample " + k + " at row " + row, !ink || row >= low && row <= high);
                // At least one inked row in the column must lie within 1.5 px of the sample's own
                // height.
                atSample |= ink && Math.abs(row - y[k]) <= 1.5f;
            }
            assertTrue("sample " + k + " not drawn at " + y[k], atSample);
            top = Math.min(top, y[k]);
        }
        // A height under 120 is more than 76.7 px above 196.7. That needs a value over about 178
        // (76.7 × 1024 / 440), so a peak must appear in the page.
        assertTrue("no R wave in the page", top < 120);
    }

    @Test
    public void waveViewsMadeWithoutTheServiceTakeTheirSurfaceAgain() {
        // Both view classes are built from the context alone, without the service.
        for (SurfaceView view : new SurfaceView[]{new WaveSurfaceView(context), new WaveSurfaceViewTest(context)}) {
            view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            // the app goes to the background and comes back
            for (int round = 0; round < 2; round++) {
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    callback.surfaceCreated(holder);
                }
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    callback.surfaceDestroyed(holder);
                }
            }
        }
    }
}
