/*
 * Robolectric checks on the manifest and the permission screen. The launcher intent must open
 * MyPandoraEntry, and each listed activity must be declared and must start through setup.
 * PermissionActivity must ask for permissions only when one is missing and must finish once the
 * user answers.
 */
package com.zalvavan.bianminfuwu;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zalvavan.bianminfuwu.activity.*;
import com.zalvavan.bianminfuwu.alipush.MyPandoraEntry;
import com.zalvavan.bianminfuwu.alipush.ThirdPushActivity;
import com.zalvavan.bianminfuwu.wxapi.WXEntryActivity;
import com.zalvavan.bianminfuwu.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherAndEveryActivityStart() {
        // The static app context must be the very application instance Robolectric created.
        assertSame(app, BaseApplication.getAppContext());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MyPandoraEntry.class.getName(), launch.getComponent().getClassName());
        for (Class<? extends Activity> c : java.util.List.of(MyPandoraEntry.class, ThirdPushActivity.class,
                PermissionActivity.class, NotifyDetailActivity.class, XiaoMiNotifyDetailActivity.class,
                OppoNotifyDetailActivity.class, WXEntryActivity.class, WXPayEntryActivity.class)) {
            // An empty permissions extra is passed to every activity so that PermissionActivity
            // always has an array to read.
            Intent intent = new Intent(app, c).putExtra("permissions", new String[0]);
            // resolveActivity is non-null only when the manifest declares the class; the class
            // name serves as the failure message.
            assertNotNull(c.getName(), app.getPackageManager().resolveActivity(intent, 0));
            assertNotNull(Robolectric.buildActivity(c, intent).setup().get());
        }
    }

    @Test
    public void permissionsRequestedWhenOneIsMissingAndFinishedOnAnswer() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
        Intent intent = new Intent(app, PermissionActivity.class).putExtra("permissions", perms);
        // Only CAMERA is granted, yet the request carries both permissions, so the whole list is
        // asked for once any one is missing.
        shadowOf(app).grantPermissions(perms[0]);
        PermissionActivity a = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(perms, request.requestedPermissions);
        assertFalse(a.isFinishing());
        // The activity finishes on any answer, even when one permission is denied.
        a.onRequestPermissionsResult(request.requestCode, perms, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertTrue(a.isFinishing());

        // With every permission granted, no request is made at all.
        shadowOf(app).grantPermissions(perms);
        a = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        assertNull(shadowOf(a).getLastRequestedPermission());
    }
}
