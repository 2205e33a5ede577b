/*
 * Static helpers for notification buttons: icon returns the platform's close-and-clear menu icon
 * as a resource Icon, and action wraps an icon, title and PendingIntent in an Action builder that
 * the caller finishes with build().
 */
package a9;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;

/** 通知按钮：停止按钮的图标（系统图标）与 Action 构建器。 */
public final class NotificationActions {

    private NotificationActions() {}

    public static Icon icon(Context context) {
        return Icon.createWithResource(context, android.R.drawable.ic_menu_close_clear_cancel);
    }

    public static Notification.Action.Builder action(Icon icon, CharSequence title, PendingIntent intent) {
        return new Notification.Action.Builder(icon, title, intent);
    }
}
