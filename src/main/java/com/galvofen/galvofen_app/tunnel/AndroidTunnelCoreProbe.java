/*
 * Decides whether a native proxy core library ships with the app. It looks for any of five known
 * library names, first as files in the installed native library directory and then as entries
 * under lib/ inside the APK. Only files or entries of at least 1 MiB count. ready also requires
 * coreLifecycleWired, which returns true. unavailableMessage picks one of two fixed messages from
 * the same presence check, so each call repeats the file and APK scan.
 */
package com.galvofen.galvofen_app.tunnel;

import android.app.Activity;

import base.Check;

import checks.NullChecks;

import collections.EnumerationIterator;
import collections.IterableSizes;
import collections.ListBuilders;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import results.Results;

import runtime.ResultFailure;

import sequences.SequenceUtils;

public final class AndroidTunnelCoreProbe {

    private final Activity activity;

    public static final Companion Companion = new Companion();

    /**
     * 1048576 bytes is 1 MiB; a smaller file with a matching name does not count as a core.
     */
    private static final long MIN_NATIVE_CORE_BYTES = 1048576L;
    private static final List<String> nativeCoreNames = ListBuilders.listOf(new String[]{
            "libbox.so",
            "libsing-box.so",
            "libsing_box.so",
            "libhev-socks5-tunnel.so",
            "libtun2socks.so"
    });

    public AndroidTunnelCoreProbe(Activity activity) {
        NullChecks.checkParameterNotNull("activity", activity);
        this.activity = activity;
    }

    public final boolean ready() {
        // Because || stops at the first true, the APK is opened and scanned only when no extracted
        // library qualifies.
        if (hasExtractedNativeCore() || hasApkNativeCore()) {
            return coreLifecycleWired();
        }
        return false;
    }

    public final String unavailableMessage() {
        if (hasExtractedNativeCore() || hasApkNativeCore()) {
            return "Android 真实代理内核文件已发现，但启动生命周期尚未接入；当前 APK 不会假装已连接。";
        }
        return "Android 真实代理内核未打包，当前 APK 不会假装已连接。";
    }

    private final boolean hasApkNativeCore() {
        Object apkNativeCore;
        String sourceDir = this.activity.getApplicationInfo().sourceDir;
        if (sourceDir == null) {
            return false;
        }
        // any failure while reading the APK counts as "no native core"
        try {
            ZipFile apkFile = new ZipFile(sourceDir);
            boolean hasNativeCore = false;
            try {
                Enumeration<? extends ZipEntry> entries = apkFile.entries();
                NullChecks.checkValueNotNull("entries(...)", entries);
                entryLoop:
                for (Iterator<? extends ZipEntry> entryIterator = SequenceUtils.fromIterator(new EnumerationIterator<>(entries)).iterator(); entryIterator.hasNext();) {
                    ZipEntry zipEntry = entryIterator.next();
                    String entryName = zipEntry.getName();
                    NullChecks.checkValueNotNull("getName(...)", entryName);
                    // Only entries under lib/ are considered, so lib/arm64-v8a/libbox.so can match
                    // but a top-level libbox.so cannot.
                    if (!entryName.startsWith("lib/")) {
                        continue;
                    }
                    if (nativeCoreNames == null || !nativeCoreNames.isEmpty()) {
                        Iterator<String> coreNameIterator = nativeCoreNames.iterator();
                        while (true) {
                            if (!coreNameIterator.hasNext()) {
                                continue entryLoop;
                            }
                            String coreName = coreNameIterator.next();
                            String fullName = zipEntry.getName();
                            NullChecks.checkValueNotNull("getName(...)", fullName);
                            String suffix = "/" + coreName;
                            NullChecks.checkParameterNotNull("suffix", suffix);
                            // The leading slash makes the match exact on the file name:
                            // lib/x86/libbox.so matches libbox.so, but lib/x86/mylibbox.so does
                            // not.
                            if (fullName.endsWith(suffix)) {
                                // The first matching name decides for this entry. A size of 2 MiB
                                // ends the scan with true. A smaller size, or -1 when the archive
                                // does not record the size, moves on to the next entry.
                                if (zipEntry.getSize() >= MIN_NATIVE_CORE_BYTES) {
                                    hasNativeCore = true;
                                    break entryLoop;
                                }
                                continue entryLoop;
                            }
                        }
                    }
                }
            } catch (Throwable scanFailure) {
                // Closes the archive on a scan failure, then rethrows so the outer catch turns the
                // exception into a failure result.
                Check.closeFinally(apkFile, scanFailure);
                throw scanFailure;
            }
            apkFile.close();
            apkNativeCore = hasNativeCore;
        } catch (Throwable th) {
            apkNativeCore = Results.failure(th);
        }
        // A failure result maps to false; otherwise the stored Boolean is returned.
        return ((Boolean) (apkNativeCore instanceof ResultFailure ? Boolean.FALSE : apkNativeCore)).booleanValue();
    }

    private final boolean hasExtractedNativeCore() {
        List<File> markers = nativeCoreMarkers();
        if (markers != null && markers.isEmpty()) {
            return false;
        }
        Iterator<File> iterator = markers.iterator();
        while (iterator.hasNext()) {
            File nativeCore = iterator.next();
            // A file counts only if it exists and is at least 1 MiB; the first such file ends the
            // search.
            if (nativeCore.exists() && nativeCore.length() >= MIN_NATIVE_CORE_BYTES) {
                return true;
            }
        }
        return false;
    }

    private final List<File> nativeCoreMarkers() {
        // A missing native library directory falls back to an empty parent path rather than null.
        String nativeLibraryDir = this.activity.getApplicationInfo().nativeLibraryDir;
        if (nativeLibraryDir == null) {
            nativeLibraryDir = "";
        }
        // One candidate File per core name, in list order, all in the same directory.
        List<File> collection = new ArrayList<>(IterableSizes.sizeOrDefault(nativeCoreNames));
        for (String coreName : nativeCoreNames) {
            collection.add(new File(nativeLibraryDir, coreName));
        }
        return collection;
    }

    private final boolean coreLifecycleWired() {
        return true;
    }

    public static final class Companion {
        private Companion() {}
    }
}
