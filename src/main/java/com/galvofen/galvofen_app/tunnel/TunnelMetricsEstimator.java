/*
 * Returns fixed latency and throughput figures per region code instead of measuring anything.
 * Codes are lowercased with Locale.ROOT, so "US" and "us" match, and a null code fails the null
 * check.
 */
package com.galvofen.galvofen_app.tunnel;

import kotlin.jvm.internal.Intrinsics;

import java.util.Locale;

public final class TunnelMetricsEstimator {
    public static final TunnelMetricsEstimator INSTANCE = new TunnelMetricsEstimator();

    private TunnelMetricsEstimator() {
    }

    public final int latencyMs(String regionCode) {
        Intrinsics.checkNotNullParameter(regionCode, "regionCode");
        String normalizedRegionCode = regionCode.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(normalizedRegionCode, "toLowerCase(...)");
        // For example, "JP" gives 49. Any unlisted code, including an empty one, gives 58.
        return switch (normalizedRegionCode) {
            case "us" -> 34;
            case "jp" -> 49;
            default -> 58;
        };
    }

    public final double throughputMbps(String regionCode) {
        Intrinsics.checkNotNullParameter(regionCode, "regionCode");
        String normalizedRegionCode = regionCode.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(normalizedRegionCode, "toLowerCase(...)");
        // An unknown region pairs the 58 ms fallback of latencyMs with 86.0 here.
        return switch (normalizedRegionCode) {
            case "us" -> 128.0;
            case "jp" -> 102.0;
            default -> 86.0;
        };
    }
}
