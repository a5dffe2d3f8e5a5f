/*
 * Plain data holder for one notification, which NotificationProvider spreads into alarm extras
 * when scheduling and rebuilds from them when the alarm fires.
 */
package com.selritra.notifications;

public class CustomNotification {
    public String Title;
    public String Message;
    public String Category;
    public String LargeIconResource;
    public String SmallIconResource;
    public String Activity;

    public int ID;
    /**
     * Seconds since the epoch; scheduling multiplies it by 1000, and rebuilt copies carry 0.
     */
    public long TriggerTime;

    public CustomNotification(int i_id, String i_title, String i_message, String i_category, long i_triggerTime, String i_SmallIconResource, String i_LargeIconResource, String i_Activity) {
        this.ID = i_id;
        this.Title = i_title;
        this.Message = i_message;
        this.Category = i_category;

        this.TriggerTime = i_triggerTime;
        this.LargeIconResource = i_LargeIconResource;
        this.SmallIconResource = i_SmallIconResource;
        this.Activity = i_Activity;
    }
}
