package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * The app's compiled-in foreground start of API 34 and later, which needs the service's type.
 */
public final class ServiceApi34 {

    private ServiceApi34() {
    }

    public static void startForeground(Service service, int id, Notification notification) {
        service.startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }
}
