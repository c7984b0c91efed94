package com.galvofen.galvofen_app.tunnel;

import F0.f_2;
import F0.j_2;

import java.util.Iterator;

import r0.e_2;

import y0.a_2;

/**
 * Values are looked up by wireName, not by constant name, so changing a wireName breaks parsing of
 * values already sent or stored.
 */
public enum TunnelProtocolName {
    AUTO("auto"),
    WIRE_GUARD("wireGuard"),
    VLESS_WS("vlessWs"),
    REALITY("reality");

    private static final a_2 entries;
    public static final Companion Companion = new Companion(null);
    private final String wireName;

    static {
        TunnelProtocolName[] protocolNames = values();
        // Built once from values() in declaration order, which is also the order fromWireName
        // searches.
        entries = e_2.n(protocolNames);
    }

    private TunnelProtocolName(String wireName) {
        this.wireName = wireName;
    }

    public static a_2 getEntries() {
        return entries;
    }

    public final String getWireName() {
        return this.wireName;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(f_2 marker) {
            this();
        }

        /**
         * Returns the first entry whose wire name matches, and AUTO when none does.
         */
        public final TunnelProtocolName fromWireName(String value) {
            Iterator iterator = TunnelProtocolName.getEntries().iterator();
            Object next = null;

            while (iterator.hasNext()) {
                Object item = iterator.next();
                if (j_2.a(((TunnelProtocolName) item).getWireName(), value)) {
                    next = item;
                    break;
                }
            }

            Object protocolName = next;
            return protocolName == null ? TunnelProtocolName.AUTO : (TunnelProtocolName) protocolName;
        }
    }
}
