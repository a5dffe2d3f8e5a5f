package com.selritra.appinfo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Reads app and device details for Unity through the application context of Unity's current
 * activity; every getter below relies on that context.
 */
public class AppInfoProvider {

    private static final String LOG_TAG = "Turbine.AppInfoProvider";

    // the context that will be used to get all application related information
    public Context unityContext = null;

    public AppInfoProvider() throws Exception {

        // UnityPlayer.currentActivity must already be set when this runs, since it is dereferenced
        // before the null check.
        unityContext = UnityPlayer.currentActivity.getApplicationContext();
        if (unityContext != null) {
            Log.i(LOG_TAG, " constructed by Unity");
        } else {
            Log.e(LOG_TAG, " constructed by Unity, but no activity was found!");
        }
    }

    /**
     * This function returns the bundle id (aka App ID)
     */
    public String GetBundleID() {
        return unityContext.getPackageName();
    }

    /**
     * This function gets the country code of the device locale
     */
    public String GetPreferredLocale() {
        // Only the region part of the locale, not the language; e.g. for en_US this returns "US".
        return unityContext.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * This function gets the language code
     */
    public String GetPreferredLanguage() {
        return unityContext.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * This function gets the device volume
     */
    public int GetDeviceVolume() {
        AudioManager audioManager = (AudioManager) unityContext.getSystemService(Context.AUDIO_SERVICE);
        // The value is in device volume steps of the music stream, not a percentage; the top step
        // varies by device.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }


    /**
     * This function returns the current battery level
     * @return battery level as float percent value (no limits)
     */
    public float GetDeviceBattery() {
        // get battery status from the sticky battery broadcast
        Intent batteryIntent = unityContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // A null receiver only reads the sticky battery broadcast and registers nothing. Missing
        // extras default to -1. Example: level 45, scale 100 gives 45.0; level 9, scale 12 gives
        // 75.0; both missing gives -1 / -1 = 100.0.
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // avoid /0
        if (scale == 0)
            return 0.0f;

        // calculate percentage
        return (level / (float) scale)  * 100.0f;
    }



    /**
     * This function returns the current device manufacturer and model as string
     */
    public String GetDeviceName() {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        return manufacturer + " " + model;
    }

    /**
     * Not supported; always throws.
     */
    public void ChangeTaskBarColor() {
        throw new UnsupportedOperationException();
    }

    /**
     * This function returns true if given permission is granted
     * @param permission Manifest permission e.g. WRITE_EXTERNAL_STORAGE
     */
    public boolean IsPermissionGranted(String permission) {
        // Expects the full permission string, e.g. the value of Manifest.permission.CAMERA.
        int res = unityContext.checkCallingOrSelfPermission(permission);
        boolean result =  (res == PackageManager.PERMISSION_GRANTED);

        Log.d(LOG_TAG, " IsPermissionGranted for "+permission+" is ("+result+")");

        return result;
    }

    /**
     * This function should bring a popup from the OS asking for the permission, this should be before
     * doing any action requiring the permission (e.g. camera)
     *
     * @param permission Manifest permission e.g. WRITE_EXTERNAL_STORAGE
     */
    public void RequestPermission(String permission) {

        Log.i(LOG_TAG, " RequestPermission "+permission);
        // Runtime permissions start at API 23; below it nothing is requested and Unity never
        // gets OnPermissionResult.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  ) {

            try {
                final FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
                // headless fragment that requests the permission and removes itself once answered
                Fragment request = new Fragment() {
                    @Override
                    public void onStart() {
                        super.onStart();

                        Log.i(LOG_TAG, " fragment start");

                        String[] permissions = { permission };

                        Log.i(LOG_TAG, " fragment start " + permissions[0]);

                        // Request code 1 must match the check in onRequestPermissionsResult.
                        // onStart runs again whenever the activity restarts, so the request
                        // repeats until the fragment is removed.
                        requestPermissions(permissions, 1);
                    }

                    @Override
                    public void onRequestPermissionsResult(int requestCode,
                                                           String[] permissions, int[] grantResults){
                        Log.i(LOG_TAG,"onRequestPermissionsResult - permissions:" + permission);

                        // Only request code 1 is handled, and only then is the fragment removed;
                        // other codes leave it attached.
                        if (requestCode == 1) {
                            // An empty result array, which the system gives when a request is
                            // interrupted, is never treated as granted.
                            if (grantResults.length > 0
                                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                                Log.i(LOG_TAG, "Grant Results = Accepted"
                                        + " - Result code: " + grantResults[0]);

                                // Sends "<granted>-<rationale flag>" to the ZeppelinGame object;
                                // on a grant the second part is always "true".
                                UnityPlayer.UnitySendMessage("ZeppelinGame","OnPermissionResult", "true-true");

                            } else {
                                // True means the system will show the dialog again on a later
                                // request; false after a denial means it will not.
                                boolean showRationale = shouldShowRequestPermissionRationale(permission);

                                Log.i(LOG_TAG, "Grant Results = Denied"
                                        + " - (Permanently: " + showRationale + ") Result code: "
                                        + (grantResults.length > 0 ? grantResults[0] : "none"));

                                UnityPlayer.UnitySendMessage("ZeppelinGame","OnPermissionResult", "false-"+showRationale);
                            }

                            // Removes this headless fragment so it stops requesting; the commit is
                            // applied asynchronously.
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                            fragmentTransaction.remove(this);

                            fragmentTransaction.commit();
                        }
                    }
                };


                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // Container id 0 adds the fragment without attaching any view.
                fragmentTransaction.add(0, request);

                fragmentTransaction.commit();

            } catch(Exception se) {
                // On failure only a warning is logged and Unity gets no OnPermissionResult.
                Log.w(LOG_TAG, String.format("Unable to request permission: %s",
                        se.getMessage()));
            }
        } else {
            Log.i(LOG_TAG, " Not requesting permission because this API does not support it");
        }
    }

    /**
     * This function launches the app settings screen
     */
    public void LaunchAppSettings(){
        Log.d(LOG_TAG, " Requesting to start app's settings");

        // This screen is where the user can grant a permission that can no longer be requested by
        // dialog.
        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package",unityContext.getPackageName(), null);
        i.setData(uri);
        // Started from the activity rather than the application context, so no
        // FLAG_ACTIVITY_NEW_TASK is needed.
        UnityPlayer.currentActivity.startActivity(i);

    }

    /**
     * This function gets the API version of this device
     */
    public int GetAPIVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * This function is an internal helper that capitalizes first characters of incoming string
     * @param str The string to capitalize
     */
    private String Capitalize(String str) {

        // Null and empty input both give "", never null.
        if (str == null || str.length() == 0) {
            return "";
        }

        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            // Only the first character changes, e.g. "pixel" becomes "Pixel".
            return Character.toUpperCase(first) + str.substring(1);
        }
    }


}
