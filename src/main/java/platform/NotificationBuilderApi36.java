package platform;

import android.app.Notification;

/**
 * Notification.Builder calls of API 36, which the SDK this builds against does not declare.
 */
public final class NotificationBuilderApi36 {

    private NotificationBuilderApi36() {
    }

    public static void applyRequestPromotedOngoing(Notification.Builder builder) {
        try {
            Notification.Builder.class.getMethod("setRequestPromotedOngoing", boolean.class)
                    .invoke(builder, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
