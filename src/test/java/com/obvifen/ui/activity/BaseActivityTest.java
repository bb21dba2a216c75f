package com.obvifen.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Checks BaseActivity's permission helper: a request for a permission not yet held goes to the
 * system, and permissionSuccess is reached only once the permission is granted. The Screen
 * subclass records every request code that reaches permissionSuccess. The test drives it through a
 * first request, a denied result, and a second request made after the grant.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    public static class Screen extends BaseActivity {
        final List<Integer> granted = new ArrayList<>();

        @Override
        public void permissionSuccess(int requestCode) {
            // The base behaviour still runs; the list only records which codes reported success.
            super.permissionSuccess(requestCode);
            granted.add(requestCode);
        }
    }

    @Test
    public void asksForMissingPermissionsAndReportsSuccessOnlyWhenAllAreGranted() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        String[] wanted = {Manifest.permission.CAMERA};

        screen.requestPermission(wanted, 3);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(screen).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(3, request.requestCode);
        assertTrue(screen.granted.isEmpty());

        // A denied result must not count as success.
        screen.onRequestPermissionsResult(3, wanted, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(screen.granted.isEmpty());

        // Once the shadow holds the grant, the same request reports success at once, giving
        // exactly one entry with code 3.
        Shadows.shadowOf(screen).grantPermissions(Manifest.permission.CAMERA);
        screen.requestPermission(wanted, 3);
        assertEquals(1, screen.granted.size());
        assertEquals(3, (int) screen.granted.get(0));
    }
}
