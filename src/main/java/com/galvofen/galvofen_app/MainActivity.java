/*
 * Hosts the Flutter UI and bridges it to native code. configureFlutterEngine attaches a tunnel
 * channel and registers a handler on the galvofen/update method channel. onActivityResult offers
 * each result to the tunnel channel first, and onDestroy detaches both channels before the base
 * teardown. installApk turns a local APK path into a content URI under one of the app's
 * FileProvider roots and starts the system package installer with read access to it.
 */
package com.galvofen.galvofen_app;

import checks.NullChecks;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.galvofen.galvofen_app.tunnel.GalvoFenTunnelBridge;
import com.galvofen.galvofen_app.tunnel.GalvoFenTunnelChannel;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import paths.RootPaths;

import update.UpdateCallHandler;

public final class MainActivity extends FlutterActivity {

    public static final int REQUEST_CODE = 0;

    public GalvoFenTunnelChannel tunnelChannel;
    public MethodChannel updateChannel;

    /**
     * Throws IllegalArgumentException when the file is missing, its canonical path cannot be
     * resolved, or it lies outside every root. Throws IllegalStateException after opening settings
     * when installs from this app are not yet allowed.
     */
    public final void installApk(String apkPath) {
        File apkFile = new File(apkPath);
        if (!apkFile.exists()) {
            throw new IllegalArgumentException("APK file does not exist.");
        }
        // From Android 8.0 on, the user must grant this app permission to install packages. This
        // branch opens that settings screen and still throws, so the install can only happen on a
        // later call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            Intent settingsIntent = new Intent(
                    "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                    Uri.parse("package:" + getPackageName())
            );
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(settingsIntent);
            throw new IllegalStateException("\u8bf7\u5148\u5141\u8bb8 galvofen \u5b89\u88c5\u672a\u77e5\u6765\u6e90\u5e94\u7528\uff0c\u7136\u540e\u91cd\u65b0\u70b9\u51fb\u66f4\u65b0\u3002");
        }
        // The path strategy supplies the authority and the named roots registered for it.
        RootPaths fileProvider = FileProvider.getPathStrategy(this, getPackageName() + ".fileprovider");
        String apkCanonicalPath;
        try {
            apkCanonicalPath = apkFile.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + apkFile);
        }
        // pick the longest configured root that contains the APK
        Map.Entry<String, File> matchedRoot = null;
        // Appending a slash to each root means /data/files matches /data/files/a.apk but not
        // /data/files2/a.apk. Only a strictly longer root replaces an earlier match, so with roots
        // /data/files and /data/files/apk the APK /data/files/apk/u.apk maps to the latter.
        for (Map.Entry<String, File> root : fileProvider.roots.entrySet()) {
            String rootPath = root.getValue().getPath();
            String rootPrefix = FileProvider.removeTrailingSlash(rootPath) + "/";
            if (!FileProvider.removeTrailingSlash(apkCanonicalPath).startsWith(rootPrefix)) {
                continue;
            }
            if (matchedRoot != null && rootPath.length() <= matchedRoot.getValue().getPath().length()) {
                continue;
            }
            matchedRoot = root;
        }
        if (matchedRoot == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + apkCanonicalPath);
        }
        String matchedRootPath = matchedRoot.getValue().getPath();
        // Skips the separator after the root whether or not the root path ends with a slash,
        // giving u.apk in the example above.
        String relativePath = matchedRootPath.endsWith("/")
                ? apkCanonicalPath.substring(matchedRootPath.length())
                : apkCanonicalPath.substring(matchedRootPath.length() + 1);
        String encodedFileName = Uri.encode(matchedRoot.getKey()) + "/" + Uri.encode(relativePath, "/");
        Uri finalFileUri = new Uri.Builder().scheme("content").authority(fileProvider.authority)
                .encodedPath(encodedFileName).build();
        NullChecks.checkValueNotNull("getUriForFile(...)", finalFileUri);

        Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
        intent.setData(finalFileUri);
        // setDataAndType replaces the data set just above and adds the APK MIME type.
        intent.setDataAndType(finalFileUri, "application/vnd.android.package-archive");
        intent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
        // So the installer can open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        NullChecks.checkParameterNotNull("flutterEngine", flutterEngine);
        super.configureFlutterEngine(flutterEngine);

        // Kept in a field so that activity results and onDestroy can reach it.
        GalvoFenTunnelChannel channel = new GalvoFenTunnelChannel(this, flutterEngine, new GalvoFenTunnelBridge(this));
        channel.attach();
        this.tunnelChannel = channel;

        // self-update channel
        this.updateChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "galvofen/update"
        );
        this.updateChannel.setMethodCallHandler(new UpdateCallHandler(this));
    }

    /**
     * Routes Activity results first to the tunnel channel and falls through to the base
     * implementation when the tunnel channel does not handle them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.tunnelChannel == null || !this.tunnelChannel.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // The fields are nulled after detaching, so any later onActivityResult goes straight to
        // the base implementation.
        GalvoFenTunnelChannel channel = this.tunnelChannel;
        if (channel != null) {
            channel.detach();
        }
        this.tunnelChannel = null;

        MethodChannel localUpdateChannel = this.updateChannel;
        if (localUpdateChannel != null) {
            // Clearing the handler stops update calls from reaching this destroyed activity.
            localUpdateChannel.setMethodCallHandler(null);
        }
        this.updateChannel = null;

        super.onDestroy();
    }

}
