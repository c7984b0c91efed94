/*
 * Holds the latest connect request and session snapshot in static fields for the whole process,
 * and numbers sessions. Nothing is persisted, so a new process starts from the idle snapshot and
 * from session 1.
 */
package com.galvofen.galvofen_app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class TunnelStateStore {
    public static final TunnelStateStore INSTANCE = new TunnelStateStore();
    private static TunnelConnectRequest lastRequest;
    /**
     * Created when the class initializes, so its timestamp records that moment, not the first
     * read.
     */
    private static TunnelSessionSnapshot lastSnapshot = new TunnelSessionSnapshot(
            "disconnected",
            TunnelProtocolName.AUTO,
            null,
            null,
            TunnelClock.INSTANCE.nowIso(),
            null,
            null,
            null,
            "Native tunnel bridge is idle.",
            null,
            null
    );
    private static int sessionCounter;

    private TunnelStateStore() {
    }

    public final TunnelConnectRequest getLastRequest() {
        return lastRequest;
    }

    public final TunnelSessionSnapshot getLastSnapshot() {
        return lastSnapshot;
    }

    /**
     * Pre-increment makes the first id "android-session-1" and the next "android-session-2". The
     * counter is never reset.
     */
    public final String nextSessionId() {
        sessionCounter += 1;
        return "android-session-" + sessionCounter;
    }

    /**
     * No null check here, so a null request can be stored. getLastRequest also returns null until
     * this is first called.
     */
    public final void setLastRequest(TunnelConnectRequest tunnelConnectRequest) {
        lastRequest = tunnelConnectRequest;
    }

    public final void setLastSnapshot(TunnelSessionSnapshot tunnelSessionSnapshot) {
        Intrinsics.checkNotNullParameter(tunnelSessionSnapshot, "<set-?>");
        lastSnapshot = tunnelSessionSnapshot;
    }

    public final void transitionTo(TunnelSessionSnapshot snapshot) {
        Intrinsics.checkNotNullParameter(snapshot, "snapshot");
        lastSnapshot = snapshot;
    }
}
