// Stands in for the phone's launcher and the system's part of starting the app (the start).
package start;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obvifen.sdk.ble.BleManagerProvider;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.service.ble.FitPatchService;
import com.obvifen.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import stubs.backend.BackendServer;
import stubs.basestation.BaseStation;
import stubs.patch.PatchStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: stands in for the phone's launcher and does the host's part. It starts the backend, the
 * base-station and the patch stand-ins on this machine, points the app's address settings at them,
 * launches MainActivity under Robolectric as the launcher would (following the screens it hands on to),
 * prints the texts the screen shows and saves a picture of it to target/start.png.
 * Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Activity screen = host.launch().get();
        ShadowLooper.idleMainLooper();

        View root = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName() + " shows:");
        printTexts(root);
        int width = 720, height = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
        host.close();
    }

    /** The host's part, shared with the journey test: the stand-ins, the app's service bound, the launch. */
    public static class Host {
        public final BackendServer backend;
        public final BaseStation baseStation;
        public final PatchStandIn patch;
        public final FitPatchService service;

        public Host() throws Exception {
            // a new process: nothing kept from a test run before in this JVM
            ReflectionHelpers.setStaticField(AsynHttpClient.class, "mInstance", null);
            ReflectionHelpers.setStaticField(BleManagerProvider.class, "instance", null);
            backend = BackendServer.shared();
            baseStation = new BaseStation(0);
            System.setProperty(BaseStation.IP_PROPERTY, "127.0.0.1");
            System.setProperty(BaseStation.PORT_PROPERTY, String.valueOf(baseStation.getPort()));
            patch = new PatchStandIn("C0:11:22:33:44:55");
            System.out.println("backend stand-in on 127.0.0.1:" + backend.getPort()
                    + ", base station on 127.0.0.1:" + baseStation.getPort() + ", patch " + patch.address);

            // the host's part of starting and binding the app's service, which Robolectric leaves to the host
            Application app = RuntimeEnvironment.getApplication();
            service = Robolectric.setupService(FitPatchService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FitPatchService.class),
                    service.onBind(new Intent(app, FitPatchService.class)));
        }

        /** Launches MainActivity as the launcher would, following the screens it hands on to while it finishes. */
        public ActivityController<? extends Activity> launch() throws Exception {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(MainActivity.class, launch).setup();
            Intent next;
            while (screen.get().isFinishing() && (next = shadowOf(screen.get()).getNextStartedActivity()) != null) {
                shadowOf(screen.get()).getNextStartedActivityForResult(); // the same start, in the other list
                screen.pause().stop().destroy();
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup();
            }
            return screen;
        }

        public void close() throws Exception {
            patch.close();
            baseStation.close();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println("  " + text.getText());
            } else if (view instanceof EditText && text.getHint() != null) {
                System.out.println("  [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
