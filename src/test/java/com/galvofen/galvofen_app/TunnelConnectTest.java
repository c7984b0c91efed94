/*
 * Exercises connect and disconnect on the tunnel channel against the VPN service, with
 * VpnService.Builder shadowed so the service can establish an interface. The connect helper
 * supplies core and consent, expects the first answer to be connecting, waits, and expects
 * connected, returning the running service. Other tests drive the service's own events and check
 * the stage and message left in the state store.
 */
package com.galvofen.galvofen_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import com.galvofen.galvofen_app.tunnel.GalvoFenTunnelService;
import com.galvofen.galvofen_app.tunnel.TunnelProtocolName;
import com.galvofen.galvofen_app.tunnel.TunnelSessionSnapshot;
import com.galvofen.galvofen_app.tunnel.TunnelStateStore;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Connect, disconnect and the service's events. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnDevice.class)
public class TunnelConnectTest {

    private final AppHost.Host host = new AppHost.Host();

    /**
     * Builds connect arguments for node jp-1 over vlessWs. A null uuid leaves that key out, and
     * the config is copied into a HashMap because Map.of gives an immutable map that could not
     * take the uuid.
     */
    private static Map<String, Object> node(String uuid, String regionCode) {
        Map<String, Object> config = new HashMap<>(Map.of("host", "edge.example.org", "port", "8443"));
        if (uuid != null) {
            config.put("uuid", uuid);
        }
        return Map.of("nodeId", "jp-1", "nodeName", "Tokyo", "regionCode", regionCode, "protocol", "vlessWs",
                "connectionConfig", config);
    }

    private static TunnelSessionSnapshot last() {
        return TunnelStateStore.INSTANCE.getLastSnapshot();
    }

    private GalvoFenTunnelService connect() throws Exception {
        host.nativeCore(1 << 20);
        host.answerConsent(true);
        AppHost.Host.Reply reply = host.call("galvofen/tunnel", "connect", node("0b8a2f4e", "jp"));
        assertEquals("connecting", ((Map<?, ?>) reply.value).get("stage"));
        host.waitWhileConnecting();
        // The stored message is the failure text, so a connect that did not reach connected shows
        // why.
        assertEquals(last().getMessage(), "connected", last().getStage());
        return host.service.get();
    }

    @Test
    public void connectReachesConnectedThenDisconnectStopsTheService() throws Exception {
        GalvoFenTunnelService service = connect();
        assertEquals("jp-1", last().getNodeId());
        assertEquals("jp", last().getRegionCode());
        // Two notifications are expected in order, one while connecting and one once connected.
        assertEquals("examplevpn 正在连接", host.notifications.get(0));
        assertEquals("examplevpn 已连接", host.notifications.get(1));
        assertNotNull(service.getTunDescriptor());

        AppHost.Host.Reply reply = host.call("galvofen/tunnel", "disconnect", null);
        assertEquals("disconnected", ((Map<?, ?>) reply.value).get("stage"));
        assertEquals("jp-1", ((Map<?, ?>) reply.value).get("nodeId"));
        // Disconnect stops the service, drops the host's reference, clears the interface
        // descriptor and removes every notification.
        assertNull(host.service);
        assertNull(service.getTunDescriptor());
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void secondConnectWhileConnectingEndsConnected() throws Exception {
        // A connect is left in progress here, and the helper's connect started during it must
        // still end connected.
        host.nativeCore(1 << 20);
        host.answerConsent(true);
        host.call("galvofen/tunnel", "connect", node("0b8a2f4e", "jp"));
        connect();
    }

    @Test
    public void connectRefusesWhatIsMissing() throws Exception {
        // A blank region code or a blank node id is refused as INVALID_REQUEST, and no consent
        // dialog is opened for either.
        assertEquals("INVALID_REQUEST", host.call("galvofen/tunnel", "connect", node("u", " ")).code);
        Map<String, Object> unnamed = new HashMap<>(node("u", "jp"));
        unnamed.put("nodeId", " ");
        assertEquals("INVALID_REQUEST", host.call("galvofen/tunnel", "connect", unnamed).code);

        // A valid node without consent waits on the dialog and is answered with success once
        // consent is granted.
        AppHost.Host.Reply consent = host.call("galvofen/tunnel", "connect", node("u", "jp"));
        assertNull(consent.kind);
        assertEquals(1, host.activities.size());
        host.answerConsent(true);
        assertEquals("success", consent.kind);

        // With consent but no core, connect fails as UNAVAILABLE and no service starts.
        assertEquals("UNAVAILABLE", host.call("galvofen/tunnel", "connect", node("u", "jp")).code);
        assertNull(host.service);

        host.nativeCore(1 << 20);
        // With a core but no uuid, the failure happens in the service: the config builder's
        // exception text ends up in the disconnected message.
        host.call("galvofen/tunnel", "connect", node(null, "jp"));
        host.waitWhileConnecting();
        assertEquals("disconnected", last().getStage());
        assertEquals("Android VPN 启动失败：Selected node is missing Android connection config.", last().getMessage());
        assertNull(host.service);
    }

    @Test
    public void coreEventsEndInTheirStates() throws Exception {
        GalvoFenTunnelService service = connect();
        Object firstDevice = ShadowVpnDevice.lastEstablished;
        // Reload establishes a new interface through a different builder while the stage stays
        // connected.
        service.serviceReload();
        assertEquals("connected", last().getStage());
        assertNotSame(firstDevice, ShadowVpnDevice.lastEstablished);

        service.serviceStop();
        assertEquals("disconnected", last().getStage());
        assertEquals("代理核心已停止。", last().getMessage());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // After the host settles, the core-stopped message is still the last one.
        host.settle();
        assertEquals("代理核心已停止。", last().getMessage());

        connect();
        // A revoke disconnects with its own message and the service goes away.
        host.step("revoke");
        assertEquals("Android VPN 权限已被系统撤销。", last().getMessage());
        assertNull(host.service);
    }

    @Test
    public void serviceRequestsAndDestroyEndDisconnected() throws Exception {
        GalvoFenTunnelService service = connect();
        // An intent whose action the service does not know disconnects it and clears the
        // descriptor.
        host.app.startService(new Intent(host.app, GalvoFenTunnelService.class).setAction("com.example.UNKNOWN"));
        host.settle();
        assertEquals("Android VPN 服务收到未知请求，已断开。", last().getMessage());
        assertNull(service.getTunDescriptor());

        service = connect();
        host.service.destroy();
        assertEquals("disconnected", last().getStage());
        assertEquals("Android VPN 服务已关闭。", last().getMessage());
        assertNull(service.getTunDescriptor());
    }

    @Test
    public void reloadWithoutRequestDoesNothing() {
        TunnelStateStore.INSTANCE.transitionTo(new TunnelSessionSnapshot("disconnected",
                TunnelProtocolName.AUTO, null, null, null, null, null, null, "idle", null, null));
        // A service created alone, with no connect request, ignores reload and leaves the idle
        // snapshot untouched.
        GalvoFenTunnelService service = org.robolectric.Robolectric.buildService(GalvoFenTunnelService.class).create().get();
        service.serviceReload();
        assertEquals("idle", last().getMessage());
    }
}
