/*
 * Checks NotificationProvider's scheduling, display and cancelling under Robolectric. schedule()
 * derives each notification's title, message and trigger time from its id. The tests then inspect
 * ShadowAlarmManager for pending alarms and ShadowNotificationManager for posted notifications.
 * fireAll delivers every alarm and drains the main looper so the notifications exist before they
 * are read. pendingIds identifies alarms by their PendingIntent request codes, which the
 * assertions compare with the notification ids.
 */
package com.selritra.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationProviderTest {

    /**
     * In seconds; a notification triggers at this plus its id, so id 7 triggers at TRIGGER_TIME +
     * 7 seconds.
     */
    private static final long TRIGGER_TIME = 4102444800L;

    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;
    private NotificationProvider provider;

    @Before
    public void startUnity() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        shown = shadowOf(activity.getSystemService(NotificationManager.class));
        provider = new NotificationProvider();
    }

    /**
     * Null icon names and a null category are passed through as given; the activity to open is
     * always UnityPlayerActivity.
     */
    private void schedule(int id, String category, String smallIcon, String largeIcon) {
        provider.ScheduleNotification(new CustomNotification(id, "Title " + id, "Message " + id, category,
                TRIGGER_TIME + id, smallIcon, largeIcon, UnityPlayerActivity.class.getName()));
    }

    private void fireAll() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        // The receiver work runs on the main looper, so idling is needed before the posted
        // notifications can be read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Integer> pendingIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ids.add(shadowOf(alarm.operation).getRequestCode());
        }
        return ids;
    }

    private int appIcon() {
        // The id of the drawable named app_icon, or 0 when no such drawable exists.
        return activity.getResources().getIdentifier("app_icon", "drawable", "com.selritra");
    }

    @Test
    public void firedAlarmShowsTheNotificationWithTheAppIcon() {
        schedule(7, "daily", null, null);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The alarm holds milliseconds: (TRIGGER_TIME + 7) * 1000.
        assertEquals((TRIGGER_TIME + 7) * 1000, alarm.triggerAtTime);
        fireAll();

        Notification notification = shown.getNotification(7);
        assertEquals("Title 7", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message 7", notification.extras.getString(Notification.EXTRA_TEXT));
        // Without this, a missing icon would compare 0 with 0 and pass below.
        assertTrue(appIcon() != 0);
        assertEquals(appIcon(), notification.getSmallIcon().getResId());
        assertNull(notification.getLargeIcon());
        // Auto-cancel is set, so a tap dismisses the notification.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void namedIconsAreLookedUpByDrawableName() {
        // 8 names both icons; 9 names only a large icon.
        schedule(8, "daily", "app_icon", "app_icon");
        schedule(9, "daily", null, "app_icon");
        fireAll();

        Notification notification = shown.getNotification(8);
        assertEquals(appIcon(), notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        // A notification without a small icon is refused, so app_icon stands in for it.
        assertEquals(appIcon(), shown.getNotification(9).getSmallIcon().getResId());
    }

    @Test
    public void broadcastWithoutTheMarkerShowsNothing() {
        // This intent carries no "log_tag"; the second call adds one other than
        // "Turbine.Notification", and neither call may post anything.
        Intent intent = new Intent(activity, NotificationProvider.class).putExtra("id", 3).putExtra("title", "x")
                .putExtra("activity", UnityPlayerActivity.class.getName());
        provider.onReceive(activity, intent);
        provider.onReceive(activity, intent.putExtra("log_tag", "other"));

        assertEquals(0, shown.size());
    }

    @Test
    public void unknownActivityShowsNothing() {
        // The marker is correct here, but the named activity class does not exist.
        provider.onReceive(activity, new Intent(activity, NotificationProvider.class).putExtra("id", 3)
                .putExtra("log_tag", "Turbine.Notification").putExtra("activity", "com.selritra.NoSuchActivity"));

        assertEquals(0, shown.size());
    }

    @Test
    public void cancelledIdsLeaveNoPendingAlarm() {
        schedule(1, "daily", null, null);
        schedule(2, "daily", null, null);
        schedule(3, "daily", null, null);
        schedule(4, "daily", null, null);

        provider.CancelNotification(1);
        // Single and bulk cancels both remove the alarm, leaving only id 4 pending.
        provider.CancelBulkNotifications(new int[] {2, 3});

        assertEquals(List.of(4), pendingIds());
    }

    @Test
    public void cancelByCategoryReturnsAndCancelsOnlyThatCategory() {
        schedule(1, "daily", null, null);
        schedule(2, "event", null, null);
        schedule(3, "daily", null, null);
        schedule(4, null, null, null);

        // 5 was never scheduled.
        assertArrayEquals(new int[] {1, 3}, provider.CancelNotificationByCategory("daily", new int[] {1, 2, 3, 4, 5}));
        // Alarms of other categories, and the one with none, stay scheduled.
        assertEquals(List.of(2, 4), pendingIds());
    }

    @Test
    public void clearAllRemovesShownNotifications() {
        schedule(1, "daily", null, null);
        schedule(2, "event", null, null);
        fireAll();
        // Both alarms fired and both notifications are shown before ClearAll.
        assertEquals(2, shown.size());

        provider.ClearAll();

        assertEquals(0, shown.size());
    }
}
