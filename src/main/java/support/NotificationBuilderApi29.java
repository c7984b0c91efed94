package support;

import android.app.Notification;

/**
 * Notification.Builder calls of API 29; each apply sets its field to the default.
 */
public final class NotificationBuilderApi29 {

    private NotificationBuilderApi29() {
    }

    public static void applyContextualActions(Notification.Builder builder) {
        builder.setAllowSystemGeneratedContextualActions(true);
    }

    public static void applyBubbleMetadata(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }
}
