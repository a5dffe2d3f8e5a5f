/*
 * Schedules local notifications as RTC_WAKEUP alarms and posts them when they fire.
 * ScheduleNotification packs a CustomNotification into extras of a broadcast aimed back at this
 * receiver, with the notification ID as the PendingIntent request code. onReceive rebuilds the
 * data, resolves the target activity and icons, and posts the notification under that same ID.
 * Cancelling rebuilds a PendingIntent per ID with an extra-less Intent, which Android matches to
 * the scheduled one because extras are ignored in Intent matching. Cancelling by category reads
 * the stored extras back through a reflective call.
 */
package com.selritra.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationProvider extends BroadcastReceiver {

    private static final String LOG_TAG = "Turbine.Notification";
    private static final String unityActivityName = "com.unity3d.player.UnityPlayerActivity";


	/**
	 * Uses the activity Unity currently shows as the context and as the source of the alarm
	 * service.
	 */
	public void ScheduleNotification(CustomNotification notification) {
        Activity unityActivity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager) unityActivity.getSystemService(Context.ALARM_SERVICE);

        Intent notificationIntent = new Intent(unityActivity, NotificationProvider.class);
        notificationIntent.putExtra("title", notification.Title);
        notificationIntent.putExtra("message", notification.Message);
        notificationIntent.putExtra("id", notification.ID);
        notificationIntent.putExtra("category", notification.Category);
        notificationIntent.putExtra("l_icon", notification.LargeIconResource);
        notificationIntent.putExtra("s_icon", notification.SmallIconResource);
        notificationIntent.putExtra("activity", notification.Activity);
        // Tags the broadcast so onReceive can tell its own intents apart and ignore all others.
        notificationIntent.putExtra("log_tag", LOG_TAG);

        // Set date (input is in seconds)
		Date date = new Date(notification.TriggerTime*1000);

        // The ID doubles as the request code, so each ID gets its own PendingIntent, and
        // GetNotificationIntent finds it again with that ID.
        PendingIntent broadcast = PendingIntent.getBroadcast(unityActivity, notification.ID, notificationIntent, 0);

		//Setup alarm
        alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), broadcast);

        Log.d(LOG_TAG, "Notification Scheduled at: "+date.getTime()+" with message: "+notification.Message);
	}

    /**
     * This is the main listener for the broadcaster.
     * Builds and fires the Notification
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // A broadcast with no tag or a different tag ends here, before anything is read or posted.
        String logTag = intent.getStringExtra("log_tag");

        // ignore on different log tags
        if (logTag == null || !logTag.equals(LOG_TAG)) {
            return;
        }

        Log.d(LOG_TAG, "Notification Received!");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The trigger time is not carried in the extras, so 0 is passed; a missing id extra reads
        // as 0.
        CustomNotification notificationData = new CustomNotification(
                intent.getIntExtra("id", 0),
                intent.getStringExtra("title"),
                intent.getStringExtra("message"),
                intent.getStringExtra("category"),
                0,
                intent.getStringExtra("s_icon"),
                intent.getStringExtra("l_icon"),
                intent.getStringExtra("activity")
        );

        Resources res = context.getResources();

        Class<?> notificationActivity = null;

        // Activity must be a fully qualified class name; a missing or failing class ends the
        // receive without posting anything.
        try {
            // resolve the activity to open from the notification
            notificationActivity = Class.forName(notificationData.Activity);
        } catch (ClassNotFoundException e) {
            Log.d(LOG_TAG, "activity name not found", e);
            e.printStackTrace();
            return;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not get activity from notification", e);
            return;
        }

        Intent notificationIntent = new Intent(context, notificationActivity);

        // Request code 0 and flags 0 mean notifications opening the same activity class share one
        // content PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
		notificationBuilder.setContentIntent(contentIntent)
                .setAutoCancel(true)
				.setContentTitle(notificationData.Title)
				.setContentText(notificationData.Message);

        // Set icons
        // If the small icon is empty, fall back to the app icon, since a notification needs one
        if (isNullOrEmpty(notificationData.SmallIconResource)) {

            // getIdentifier returns 0 when the package has no drawable of that name.
            int icon = res.getIdentifier("app_icon", "drawable", context.getPackageName());
            notificationBuilder.setSmallIcon(icon);

        } else {
            notificationBuilder.setSmallIcon(res.getIdentifier(notificationData.SmallIconResource, "drawable", context.getPackageName()));
        }

        // A given large icon is resolved by drawable name too; it has no fallback.
        if (!isNullOrEmpty(notificationData.LargeIconResource)) {
            // Example: "icon_big" is looked up as a drawable named icon_big in the app package and
            // decoded to a bitmap.
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier(notificationData.LargeIconResource, "drawable", context.getPackageName())));
        }

        Notification notification = notificationBuilder.build();
        // Sets auto-cancel on the built notification too, so tapping it dismisses it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // notify
        notificationManager.notify(notificationData.ID, notification);

        Log.d(LOG_TAG, "Notification Triggered!");
    }



    /**
     * Only removes notifications already shown; alarms that are still pending stay scheduled and
     * will post later.
     */
    public void ClearAll()
    {
        NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        Log.d(LOG_TAG, "All notifications Cancelled! ");
    }

    /**
     * Only the pending alarm is cancelled; a notification already shown for this ID stays visible.
     */
    public void CancelNotification(int ID)
    {
        Log.d(LOG_TAG, "Notification Cancelled! ID: "+ID);

        // Cancel alarm
        PendingIntent intent = GetNotificationIntent(ID);
        AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        am.cancel(intent);
    }

    /**
     * IDs must be non-null; entries are cancelled in order, and a duplicate just cancels twice.
     */
    public void CancelBulkNotifications(int[] IDs) {

        for (int i = 0; i < IDs.length; i++)
            CancelNotification(IDs[i]);
    }

    /**
     * Alarms cannot be listed, so the caller supplies the IDs to check. Returns, in input order,
     * the stored IDs whose category equals i_category. Example: IDs {3, 7} where only 7 was
     * scheduled with category "daily" gives {7}.
     */
    public int[] CancelNotificationByCategory(String i_category, int[] IDs)
    {
        Log.d(LOG_TAG, "CancelNotificationByCategory: " + i_category);

        AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        List<PendingIntent> pendingIntentList = GetAllNotificationIntents(IDs);

        //Loop through all intent
        List<Integer> deletedIDs = new ArrayList<Integer>();
        for (PendingIntent item : pendingIntentList) {
            Intent intent = GetIntent(item);

            //If category matches; an ID with no pending alarm gives an Intent without extras
            if (i_category != null && i_category.equals(intent.getStringExtra("category"))) {

                //Cancel the intent
                am.cancel(item);
                // Read from the stored extra, which equals the request code used when scheduling.
                deletedIDs.add(intent.getIntExtra("id", 0));
            }
        }

        // Unboxes the collected IDs into the int array returned to the caller.
        int[] formattedDeletedIDs = new int[deletedIDs.size()];
        for(int index = 0; index < deletedIDs.size(); index++)
        {
            formattedDeletedIDs[index] = deletedIDs.get(index).intValue();
        }

        return formattedDeletedIDs;
    }

    /**
     * With flags 0 getBroadcast creates a PendingIntent when none exists, so every ID yields an
     * entry here.
     */
    private List<PendingIntent> GetAllNotificationIntents(int[] IDs)
    {
        List<PendingIntent> intents = new ArrayList<PendingIntent>();

        for (int ID : IDs)
        {
            PendingIntent p = GetNotificationIntent(ID);
            if (p != null) { intents.add(p); }
        }

        return intents;
    }

    /**
     * Same component Intent as scheduling but without extras; matching ignores extras, so this
     * gives the scheduled PendingIntent for the ID when one exists.
     */
    private PendingIntent GetNotificationIntent(int ID)
	{
        Activity unityActivity = UnityPlayer.currentActivity;
        Intent intent = new Intent(unityActivity, NotificationProvider.class);
        return PendingIntent.getBroadcast(unityActivity, ID, intent, 0);
    }

    // reads the wrapped Intent through the hidden PendingIntent.getIntent()
    private Intent GetIntent(PendingIntent pendingIntent) throws IllegalStateException {
        try {
            // getIntent is not public API; any reflection failure surfaces as
            // IllegalStateException, which CancelNotificationByCategory does not catch.
            Method method = PendingIntent.class.getDeclaredMethod("getIntent");
            return (Intent) method.invoke(pendingIntent);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isNullOrEmpty(String str) {
        return (str == null || str.length() == 0);
    }

}
