package com.galvofen.galvofen_app.tunnel;

public final class GalvoFenTunnelBridgeKt {

    /**
     * The request code the bridge uses to launch and match consent.
     */
    static final int VPN_PERMISSION_REQUEST_CODE = 24150;

    private static final String TUNNEL_TAG = "GalvoFenTunnel";

}
