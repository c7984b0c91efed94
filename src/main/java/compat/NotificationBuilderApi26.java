/*
 * Wraps Notification.Builder calls added in API 26. One makes a builder on a fixed channel id.
 * Each apply writes one fixed value into the given builder in place: badge icon none, null
 * settings text, null shortcut id, timeout 0 and group alerts for all.
 */
package compat;

import android.app.Notification;
import android.content.Context;

/**
 * Notification.Builder calls of API 26; each apply sets its field to the default.
 */
public final class NotificationBuilderApi26 {

    private NotificationBuilderApi26() {
    }

    /**
     * A builder on the tunnel service's channel.
     */
    public static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, "galvofen_connection");
    }

    public static void applyBadgeIconType(Notification.Builder builder) {
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
    }

    public static void applySettingsText(Notification.Builder builder) {
        builder.setSettingsText(null);
    }

    public static void applyShortcutId(Notification.Builder builder) {
        builder.setShortcutId(null);
    }

    public static void applyTimeoutAfter(Notification.Builder builder) {
        builder.setTimeoutAfter(0);
    }

    public static void applyGroupAlertBehavior(Notification.Builder builder) {
        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
    }
}
