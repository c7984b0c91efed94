/*
 * Robolectric tests of AndroidTunnelCoreProbe finding a packaged libbox.so. ready turns true at
 * exactly 1 MiB, whether the file is in the native library folder or is the APK entry
 * lib/arm64-v8a/libbox.so. unavailableMessage changes once a core is found.
 */
package com.galvofen.galvofen_app;

import static org.junit.Assert.*;

import com.galvofen.galvofen_app.tunnel.AndroidTunnelCoreProbe;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Finding a packaged native core. */
@RunWith(RobolectricTestRunner.class)
public class AndroidTunnelCoreProbeTest {

    /**
     * The message the probe gives while no core is found.
     */
    private static final String MISSING = "Android 真实代理内核未打包，当前 APK 不会假装已连接。";

    private final AppHost.Host host = new AppHost.Host();
    private final AndroidTunnelCoreProbe probe = new AndroidTunnelCoreProbe(host.activity);

    /**
     * Writes a one-entry zip and points the app's sourceDir at it, so the probe reads it as the
     * installed APK. Each call replaces the previous file.
     */
    private void apkWith(String entry, int bytes) throws Exception {
        File apk = new File(host.app.getFilesDir(), "base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(new byte[bytes]);
        }
        host.app.getApplicationInfo().sourceDir = apk.getPath();
    }

    @Test
    public void nativeLibraryFolderCoreCountsFromOneMebibyte() throws Exception {
        assertFalse(probe.ready());
        assertEquals(MISSING, probe.unavailableMessage());
        // 1048575 bytes, one short of 1 MiB, still counts as missing; 1048576 counts as ready.
        host.nativeCore((1 << 20) - 1);
        assertFalse(probe.ready());
        host.nativeCore(1 << 20);
        assertTrue(probe.ready());
        assertEquals("Android 真实代理内核文件已发现，但启动生命周期尚未接入；当前 APK 不会假装已连接。",
                probe.unavailableMessage());
    }

    @Test
    public void apkCoreCountsOnlyUnderItsOwnNameFromOneMebibyte() throws Exception {
        // A name that only ends in libbox.so, or one outside lib/, is not taken.
        apkWith("lib/arm64-v8a/mylibbox.so", 1 << 20);
        assertFalse(probe.ready());
        apkWith("assets/libbox.so", 1 << 20);
        assertFalse(probe.ready());
        // The right name is still rejected below 1 MiB.
        apkWith("lib/arm64-v8a/libbox.so", (1 << 20) - 1);
        assertFalse(probe.ready());
        apkWith("lib/arm64-v8a/libbox.so", 1 << 20);
        assertTrue(probe.ready());
    }
}
