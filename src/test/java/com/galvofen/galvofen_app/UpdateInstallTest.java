/*
 * Checks installApk on the update channel: an existing APK under a provider root goes to the
 * installer as a content URI, while a missing file, a path under no root, or a lack of install
 * permission is refused with an error code. Paths are canonicalised before the root match, so
 * parent segments and symbolic links are resolved first.
 */
package com.galvofen.galvofen_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Installing a downloaded update through "galvofen/update". */
@RunWith(RobolectricTestRunner.class)
public class UpdateInstallTest {

    /**
     * Expected URIs are this prefix, then the root name, then the path below that root.
     */
    private static final String PROVIDER = "content://com.galvofen.galvofen_app.fileprovider/";

    private final AppHost.Host host = new AppHost.Host();

    private AppHost.Host.Reply install(String path) {
        return host.call("galvofen/update", "installApk", Map.of("apkPath", path));
    }

    private Intent lastActivity() {
        return host.activities.get(host.activities.size() - 1);
    }

    @Test
    public void installApkHandsTheProviderUriToTheInstaller() throws Exception {
        host.step("allow-installs");
        File apk = host.file(host.app.getCacheDir() + "/updates/galvofen-2.1.0.apk", 4096);
        assertEquals("success", install(apk.getPath()).kind);
        Intent intent = lastActivity();
        assertEquals("android.intent.action.INSTALL_PACKAGE", intent.getAction());
        // The file lies in updates under the cache root, so the URI is PROVIDER +
        // "cache/updates/galvofen-2.1.0.apk".
        assertEquals(PROVIDER + "cache/updates/galvofen-2.1.0.apk", intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The flags must match exactly: the URI read grant plus a new task, and nothing more.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    @Test
    public void installApkRefusesMissingAndUnpermittedFiles() throws Exception {
        // A path with no file behind it gives INVALID_APK.
        AppHost.Host.Reply missing = install(host.app.getCacheDir() + "/none.apk");
        assertEquals("INVALID_APK", missing.code);
        assertEquals("APK file does not exist.", missing.value);

        File apk = host.file(host.app.getCacheDir() + "/galvofen.apk", 10);
        // Robolectric keeps this answer from test to test.
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(false);
        // Without install permission the app opens the unknown-sources settings screen for its own
        // package and answers INSTALL_PERMISSION_REQUIRED.
        assertEquals("INSTALL_PERMISSION_REQUIRED", install(apk.getPath()).code);
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", lastActivity().getAction());
        assertEquals("package:com.galvofen.galvofen_app", lastActivity().getDataString());
    }

    @Test
    public void installApkMatchesTheCanonicalPathOnTheLongestRoot() throws Exception {
        host.step("allow-installs");
        host.file(host.app.getDataDir() + "/left.apk", 10);
        // The parent segment leads out of the cache folder to a file under no configured root, so
        // it is refused.
        AppHost.Host.Reply unrooted = install(host.app.getCacheDir() + "/../left.apk");
        assertEquals("INVALID_APK", unrooted.code);
        assertTrue(((String) unrooted.value).startsWith("Failed to find configured root that contains "));
        host.file(host.app.getCacheDir() + "/a.apk", 10);
        // files/../cache/a.apk canonicalises into the cache folder, so the URI names the cache
        // root, not files.
        install(host.app.getFilesDir() + "/../cache/a.apk");
        assertEquals(PROVIDER + "cache/a.apk", lastActivity().getDataString());

        // The cache folder as a link into the files folder nests the "cache" root in "files".
        File nested = new File(host.app.getFilesDir(), "nested");
        nested.mkdirs();
        java.nio.file.Path cache = host.app.getCacheDir().toPath();
        Files.delete(cache.resolve("a.apk"));
        Files.delete(cache);
        Files.createSymbolicLink(cache, nested.toPath());
        // Canonically b.apk sits in files/nested, under both the files root and the cache root
        // that now resolves there; the expected cache URI shows the longer root wins.
        File apk = host.file(nested + "/b.apk", 10);
        assertEquals("success", install(apk.getPath()).kind);
        assertEquals(PROVIDER + "cache/b.apk", lastActivity().getDataString());
    }
}
