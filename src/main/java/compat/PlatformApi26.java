package compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Base64;

/**
 * The app's compiled-in API 26 calls: foreground service start, the tunnel's notification
 * channel and the PEM Base64 encoder.
 */
public final class PlatformApi26 {

    private PlatformApi26() {
    }

    /**
     * The tunnel service's notification channel.
     */
    public static NotificationChannel newTunnelChannel(String id) {
        return new NotificationChannel(id, "examplevpn 连接状态",
                NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * MIME Base64 with 64-character lines, as PEM writes them.
     */
    public static Base64.Encoder mimeEncoder(byte[] separator) {
        return Base64.getMimeEncoder(64, separator);
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
