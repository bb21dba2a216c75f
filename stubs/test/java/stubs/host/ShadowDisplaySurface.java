// Stands in for the device's display surface behind a SurfaceView (see the class comment).
package stubs.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for the device's display surface behind a SurfaceView (Robolectric's holder has none, so
 * lockCanvas() gives null); registered in robolectric.properties. The holder draws on a bitmap of the
 * view's measured size: lockCanvas(Rect) clips to the rect as a surface does, and the bitmap keeps what
 * was posted with unlockCanvasAndPost, readable with getBitmap(). Before the view is measured there is
 * no surface yet, and lockCanvas gives null as on a device.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurface extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private Bitmap bitmap;
    private Canvas canvas;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            if (width <= 0 || height <= 0) {
                return null;
            }
            if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
            }
            canvas.save();
            if (dirty != null) {
                canvas.clipRect(dirty);
            }
            return canvas;
        }

        @Override
        public void unlockCanvasAndPost(Canvas posted) {
            posted.restore();
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    /** What the surface shows: the bitmap as posted (null before the first lockCanvas). */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
