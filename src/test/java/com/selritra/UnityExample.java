/*
 * Drives the plug-in end to end under Robolectric as a single test. It builds the activity, sets
 * UnityPlayer.currentActivity, and fakes a battery broadcast, a permission dialog and alarms
 * through Robolectric shadows. Messages to Unity are read back from ShadowLog under the tag
 * "Unity", where UnityPlayer.UnitySendMessage writes them; printedUnityMessages records how far
 * they have been printed, so each appears once. The static helpers are shared with the other test
 * classes.
 */
package com.selritra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.selritra.appinfo.AppInfoProvider;
import com.selritra.notifications.CustomNotification;
import com.selritra.notifications.NotificationProvider;
import com.selritra.wwwplugin.TurbineWWWInterface;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays Unity's part, and the phone's, for the plug-in, and prints every answer:
 * mvn -q test -Dtest=UnityExample [-Dpermission=... -Dgrant=true|false -Dbattery.level=80
 * -Dtitle1=... -Dmessage1=... -Dtitle2=... -Dmessage2=... -Durl=http://127.0.0.1:8000/]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * Index into unityMessages() of the first message not yet printed; it only grows, because the
     * log list keeps every earlier message.
     */
    private int printedUnityMessages = 0;

    @Test
    public void run() throws Exception {
        // Unity starts its activity and hands it to the plug-in.
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The phone's battery broadcast.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, Integer.getInteger("battery.level", 80))
                .putExtra(BatteryManager.EXTRA_SCALE, 100));

        AppInfoProvider info = new AppInfoProvider();
        print("GetBundleID", info.GetBundleID());
        print("GetPreferredLocale", info.GetPreferredLocale());
        print("GetPreferredLanguage", info.GetPreferredLanguage());
        print("GetDeviceVolume", info.GetDeviceVolume());
        print("GetDeviceBattery", info.GetDeviceBattery());
        print("GetDeviceName", info.GetDeviceName());
        print("GetAPIVersion", info.GetAPIVersion());

        // CAMERA unless -Dpermission names another; the second IsPermissionGranted prints true
        // only when the dialog granted it.
        String permission = System.getProperty("permission", Manifest.permission.CAMERA);
        print("IsPermissionGranted", info.IsPermissionGranted(permission));
        info.RequestPermission(permission);
        answerPermissionDialog(activity, Boolean.parseBoolean(System.getProperty("grant", "true")));
        printUnityMessages();
        print("IsPermissionGranted", info.IsPermissionGranted(permission));

        info.LaunchAppSettings();
        // Takes the most recent intent the activity started, which LaunchAppSettings has just
        // sent.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        print("LaunchAppSettings started", settings.getAction() + " " + settings.getData());

        NotificationProvider notifications = new NotificationProvider();
        // Trigger times are in seconds: NotificationProviderTest expects an alarm at the trigger
        // time multiplied by 1000.
        long now = System.currentTimeMillis() / 1000;
        notifications.ScheduleNotification(new CustomNotification(1, System.getProperty("title1", "Daily reward"),
                System.getProperty("message1", "Your reward is waiting"), "daily", now + 60, null, null,
                UnityPlayerActivity.class.getName()));
        notifications.ScheduleNotification(new CustomNotification(2, System.getProperty("title2", "New event"),
                System.getProperty("message2", "An event starts soon"), "event", now + 120, null, null,
                UnityPlayerActivity.class.getName()));
        // The phone fires the first alarm.
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // Firing delivers the alarm's PendingIntent; idling the main looper then lets the receiver
        // post the notification before it is read.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(notificationManager).getNotification(1);
        print("Notification 1 shown", shown.extras.getString(Notification.EXTRA_TITLE) + " / "
                + shown.extras.getString(Notification.EXTRA_TEXT) + ", opens "
                + shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        print("CancelNotificationByCategory(event)",
                Arrays.toString(notifications.CancelNotificationByCategory("event", new int[] {1, 2})));
        notifications.ClearAll();
        // The count of notifications still shown, 0 after ClearAll, as NotificationProviderTest
        // checks.
        print("Notifications shown after ClearAll", shadowOf(notificationManager).size());

        String url = System.getProperty("url");
        // The WWW part needs a live server at the given URL, so it runs only when -Durl is set.
        if (url == null) {
            System.out.println("WWW: no -Durl given, skipped");
            return;
        }
        TurbineWWWInterface._TurbineSetMessageObjectName("WWWReceiver");
        TurbineWWWInterface._TurbineWWWEnableDebugLogging();
        // The header array holds one name/value pair, so the count is 1.
        TurbineWWWInterface._TurbineCreateWWWConnection(1, url, 1, new String[] {"X-Unity-Example", "1"});
        TurbineWWWInterface._TurbineStartWWWGetConnection(1);
        // The request finishes on its own thread; "(1:" matches both OnTurbineWWWDone and
        // OnTurbineWWWFailed for id 1.
        awaitUnityMessage("(1:");
        printUnityMessages();
        // Null when the request failed.
        byte[] data = TurbineWWWInterface._TurbineGetWWWData(1);
        print("_TurbineGetWWWData", data == null ? null : new String(data, "UTF-8"));
        print("_TurbineGetWWWDataLength", TurbineWWWInterface._TurbineGetWWWDataLength(1));
        print("_TurbineGetWWWURL", TurbineWWWInterface._TurbineGetWWWURL(1));
        TurbineWWWInterface._TurbineDestroyWWWConnection(1);

        TurbineWWWInterface._TurbineCreateWWWConnection(2, url, 0, null);
        // With a file name, the bytes are sent as a multipart file part named hello.txt.
        TurbineWWWInterface._TurbineStartWWWPostConnection(2, "POST", "hello.txt", "hello from Unity".getBytes("UTF-8"));
        awaitUnityMessage("(2:");
        printUnityMessages();
        print("_TurbineGetWWWDataLength", TurbineWWWInterface._TurbineGetWWWDataLength(2));
        // As TurbineWWWInterfaceTest shows, after cleanup a remaining connection gives null data
        // and length 0 but keeps its URL.
        TurbineWWWInterface._TurbineWWWCleanup();
    }

    /** The phone's permission dialog answers the request that the plug-in made. */
    public static void answerPermissionDialog(Activity activity, boolean grant) {
        // Drains the main looper so the plug-in's pending permission request has been started
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The requested permission names; the same names are sent back in the result intent.
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        // One result per requested name, all granted or all denied.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Grants on the shadow application so that later permission checks answer true; a
            // denial leaves permissions unchanged.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        // Delivers the answer as the result for that request intent, which is how the plug-in's
        // result callback is reached.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // Idles again so work the callback posts, such as the message to Unity and the fragment
        // removal, runs before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Unity has received so far, as "GameObject.Method(message)". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<String>();
        // Entries appear in the order they were logged, each as gameObject.method(message).
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Waits up to 10 s for a message to Unity that contains the given text, and returns it. */
    public static String awaitUnityMessage(String part) throws InterruptedException {
        // 200 rounds of 50 ms make the 10 s limit; the first match in log order wins, so text that
        // also matches an earlier message returns that earlier one.
        for (int i = 0; i < 200; i++) {
            for (String message : unityMessages()) {
                if (message.contains(part)) {
                    return message;
                }
            }
            Thread.sleep(50);
        }
        // Failing the test lists every message received, to show what arrived instead.
        throw new AssertionError("Unity got no message with " + part + ": " + unityMessages());
    }

    private void printUnityMessages() {
        List<String> messages = unityMessages();
        // Starts at the first unprinted message, so each message is printed once across calls.
        for (; printedUnityMessages < messages.size(); printedUnityMessages++) {
            print("UnitySendMessage", messages.get(printedUnityMessages));
        }
    }

    private static void print(String call, Object answer) {
        System.out.println(call + ": " + answer);
    }
}
