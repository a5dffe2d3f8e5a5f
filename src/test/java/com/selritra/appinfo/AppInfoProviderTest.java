/*
 * Checks AppInfoProvider under Robolectric. Each test builds a fresh activity and sets it as
 * UnityPlayer.currentActivity, fakes device state through shadows or broadcasts, and then reads
 * the provider's answers. Permission tests answer the dialog with
 * UnityExample.answerPermissionDialog and read the message to Unity with
 * UnityExample.awaitUnityMessage, then check that the request's fragment is gone.
 */
package com.selritra.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.selritra.UnityExample;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppInfoProviderTest {

    private Activity activity;

    /**
     * Runs before each test, so no test sees another's activity or fragments.
     */
    @Before
    public void startUnity() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    /**
     * Sticky, so the provider can read the last value at any later time; the result is level
     * divided by scale times 100.
     */
    private void sendBattery(int level, int scale) {
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void detailsComeFromTheAppAndDevice() throws Exception {
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        sendBattery(9, 12);
        // The device name joins manufacturer and model with a space: "Acme Rocket 2".
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Rocket 2");

        AppInfoProvider info = new AppInfoProvider();

        assertEquals("com.selritra", info.GetBundleID());
        assertEquals("CA", info.GetPreferredLocale());
        assertEquals("fr", info.GetPreferredLanguage());
        assertEquals(5, info.GetDeviceVolume());
        // 9 of 12 is 0.75, reported as 75.0.
        assertEquals(75.0f, info.GetDeviceBattery(), 0.001f);
        assertEquals("Acme Rocket 2", info.GetDeviceName());
        // Holds only while Robolectric runs this test at SDK 35.
        assertEquals(35, info.GetAPIVersion());
    }

    @Test
    public void batteryWithScaleZeroIsZero() throws Exception {
        sendBattery(50, 0);
        // A scale of 0 yields 0 rather than a division result.
        assertEquals(0.0f, new AppInfoProvider().GetDeviceBattery(), 0.0f);
    }

    @Test
    public void grantedRequestTellsUnityAndRemovesItsFragment() throws Exception {
        AppInfoProvider info = new AppInfoProvider();
        // A freshly built app has not been granted CAMERA.
        assertFalse(info.IsPermissionGranted(Manifest.permission.CAMERA));

        info.RequestPermission(Manifest.permission.CAMERA);
        UnityExample.answerPermissionDialog(activity, true);

        assertTrue(info.IsPermissionGranted(Manifest.permission.CAMERA));
        assertEquals("ZeppelinGame.OnPermissionResult(true-true)", UnityExample.awaitUnityMessage("OnPermissionResult"));
        // The request is made through a fragment added to the activity, which is removed once the
        // result has been sent to Unity.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void deniedRequestTellsUnityTheRationaleFlag() throws Exception {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);

        new AppInfoProvider().RequestPermission(Manifest.permission.CAMERA);
        UnityExample.answerPermissionDialog(activity, false);

        // The denial gives false first; the second value follows the rationale flag set above.
        assertEquals("ZeppelinGame.OnPermissionResult(false-true)", UnityExample.awaitUnityMessage("OnPermissionResult"));
    }

    @Test
    public void interruptedRequestIsADenial() throws Exception {
        new AppInfoProvider().RequestPermission(Manifest.permission.CAMERA);
        shadowOf(Looper.getMainLooper()).idle();

        // Calls the fragment's callback directly with empty arrays, as when a request is
        // interrupted; zero results count as a denial.
        activity.getFragmentManager().getFragments().get(0).onRequestPermissionsResult(1, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ZeppelinGame.OnPermissionResult(false-false)", UnityExample.awaitUnityMessage("OnPermissionResult"));
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void noRequestBeforeRuntimePermissions() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 22, LOLLIPOP_MR1, for the call and restored in finally so that later
        // tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            new AppInfoProvider().RequestPermission(Manifest.permission.CAMERA);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // Below runtime permissions no request activity is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void launchAppSettingsOpensThisAppsDetails() throws Exception {
        new AppInfoProvider().LaunchAppSettings();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The data URI is "package:" followed by the app's package name.
        assertEquals("package:com.selritra", started.getDataString());
    }
}
