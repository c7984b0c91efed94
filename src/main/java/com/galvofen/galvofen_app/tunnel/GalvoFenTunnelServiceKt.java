/*
 * Declares only a private holder for the tunnel log tag.
 */
package com.galvofen.galvofen_app.tunnel;

public final class GalvoFenTunnelServiceKt {
    private static final String TUNNEL_TAG = "ExampleVpnTunnel";
}
