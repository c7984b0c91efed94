/*
 * Names the tunnel protocols and maps each constant to its text form. Companion.fromWireName turns
 * that text back into a constant and falls back to AUTO when nothing matches.
 */
package com.galvofen.galvofen_app.tunnel;

import java.util.Iterator;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.Intrinsics;

public enum TunnelProtocolName {
    AUTO("auto"),
    WIRE_GUARD("wireGuard"),
    VLESS_WS("vlessWs"),
    REALITY("reality");

    /**
     * Built once in declaration order, which is the order fromWireName scans.
     */
    private static final EnumEntries<TunnelProtocolName> entries;
    public static final Companion Companion = new Companion();
    private final String wireName;

    static {
        entries = EnumEntriesKt.enumEntries(values());
    }

    private TunnelProtocolName(String wireName) {
        this.wireName = wireName;
    }

    public static EnumEntries<TunnelProtocolName> getEntries() {
        return entries;
    }

    public final String getWireName() {
        return this.wireName;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The scan compares exactly and is case-sensitive. areEqual accepts null, so null,
         * "VLESS_WS" or any unknown text yields AUTO, while "vlessWs" yields VLESS_WS.
         */
        public final TunnelProtocolName fromWireName(String value) {
            Iterator<TunnelProtocolName> iterator = TunnelProtocolName.getEntries().iterator();
            TunnelProtocolName next = null;

            while (iterator.hasNext()) {
                TunnelProtocolName item = iterator.next();
                if (Intrinsics.areEqual(item.getWireName(), value)) {
                    next = item;
                    break;
                }
            }

            return next == null ? TunnelProtocolName.AUTO : next;
        }
    }
}
