/*
 * Answers Dart calls on a Flutter method channel. Any method but installApk gets notImplemented.
 * For installApk, the apkPath argument goes to MainActivity.installApk and the reply is success
 * with null. An IllegalArgumentException becomes INVALID_APK and an IllegalStateException becomes
 * INSTALL_PERMISSION_REQUIRED, each carrying the exception message. Other exceptions propagate
 * without a reply.
 */
package update;

import com.galvofen.galvofen_app.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Handles the "galvofen/update" channel: installApk hands the downloaded APK to the installer.
 */
public final class UpdateCallHandler implements MethodChannel.MethodCallHandler {

    private final MainActivity activity;

    public UpdateCallHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!"installApk".equals(call.method)) {
            result.notImplemented();
            return;
        }
        try {
            this.activity.installApk(call.argument("apkPath"));
            result.success(null);
        } catch (IllegalArgumentException e) {
            result.error("INVALID_APK", e.getMessage(), null);
        } catch (IllegalStateException e) {
            result.error("INSTALL_PERMISSION_REQUIRED", e.getMessage(), null);
        }
    }
}
