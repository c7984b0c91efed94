package com.galvofen.galvofen_app.tunnel;

public final class GalvoFenTunnelBridgeKt {

    /**
     * Must equal the literal request code the bridge uses to launch and match consent.
     */
    private static final int VPN_PERMISSION_REQUEST_CODE = 24150;

    private static final String TUNNEL_TAG = "GalvoFenTunnel";

}
