package io.flutter.view;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Base64;

/**
 * The app's compiled-in platform helpers: foreground service start, the tunnel's notification
 * channel and the PEM Base64 encoder.
 */
public final class n {

    private static NotificationChannel channel;

    private n() {
    }

    /**
     * Builds the tunnel service's notification channel; b() hands it over.
     */
    public static void h() {
        channel = new NotificationChannel("galvofen_connection", "examplevpn 连接状态",
                NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel b() {
        return channel;
    }

    /**
     * MIME Base64 with 64-character lines, as PEM writes them.
     */
    public static Base64.Encoder g(byte[] separator) {
        return Base64.getMimeEncoder(64, separator);
    }

    public static void j(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
