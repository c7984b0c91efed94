/*
 * Supplies the current moment as ISO-8601 text in UTC, ending in "Z"; fractional seconds appear
 * only when nonzero.
 */
package com.galvofen.galvofen_app.tunnel;

import kotlin.jvm.internal.Intrinsics;

import java.time.Instant;

public final class TunnelClock {
    public static final TunnelClock INSTANCE = new TunnelClock();

    private TunnelClock() {
    }

    public final String nowIso() {
        String instant = Instant.now().toString();
        Intrinsics.checkNotNullExpressionValue(instant, "toString(...)");
        return instant;
    }
}
