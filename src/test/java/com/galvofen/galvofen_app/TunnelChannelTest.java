/*
 * Drives the tunnel channel's prepare, status and requestPermission methods through a test host
 * and checks the maps they answer with. Readiness needs two things in turn, VPN consent and a
 * native core, and prepare names the first one missing. Status must read disconnected while no
 * core is present, even when the state store holds a connected snapshot.
 */
package com.galvofen.galvofen_app;

import static org.junit.Assert.*;

import com.galvofen.galvofen_app.tunnel.TunnelProtocolName;
import com.galvofen.galvofen_app.tunnel.TunnelSessionSnapshot;
import com.galvofen.galvofen_app.tunnel.TunnelStateStore;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Readiness and VPN consent through the tunnel channel. */
@RunWith(RobolectricTestRunner.class)
public class TunnelChannelTest {

    private final AppHost.Host host = new AppHost.Host();

    /**
     * Calls a tunnel method with no arguments, fails the test unless the reply is a success, and
     * returns the reply's value as a map.
     */
    private Map<?, ?> call(String method) {
        AppHost.Host.Reply reply = host.call("galvofen/tunnel", method, null);
        assertEquals("success", reply.kind);
        return (Map<?, ?>) reply.value;
    }

    @Test
    public void prepareNamesWhatIsMissingFirst() throws Exception {
        Map<?, ?> prepare = call("prepare");
        assertEquals(true, prepare.get("permissionRequired"));
        assertEquals(false, prepare.get("ready"));
        assertEquals("android", prepare.get("platform"));
        assertEquals("需要先完成 Android VPN 权限授权。", prepare.get("message"));

        // After consent the message moves on to the missing core, and ready stays false.
        host.answerConsent(true);
        prepare = call("prepare");
        assertEquals(false, prepare.get("ready"));
        assertEquals("Android 真实代理内核未打包，当前 APK 不会假装已连接。", prepare.get("message"));

        host.nativeCore(1 << 20);
        prepare = call("prepare");
        assertEquals(true, prepare.get("ready"));
        assertEquals(false, prepare.get("permissionRequired"));
    }

    @Test
    public void statusIsForcedDisconnectedOnlyWithoutCore() throws Exception {
        // The stored snapshot says connected, but with no core the reply's stage is disconnected,
        // while its node id and protocol wire name still come from the snapshot.
        TunnelStateStore.INSTANCE.transitionTo(new TunnelSessionSnapshot("connected", TunnelProtocolName.VLESS_WS,
                "s-1", "Tokyo", null, null, null, null, "up", "jp-1", "jp"));
        Map<?, ?> status = call("status");
        assertEquals("disconnected", status.get("stage"));
        assertEquals("jp-1", status.get("nodeId"));
        assertEquals("vlessWs", status.get("protocol"));
        assertEquals("Android 真实代理内核未打包，当前 APK 不会假装已连接。", status.get("message"));

        TunnelStateStore.INSTANCE.transitionTo(new TunnelSessionSnapshot("connected", TunnelProtocolName.VLESS_WS,
                "s-1", "Tokyo", null, null, null, null, "up", "jp-1", "jp"));
        host.nativeCore(1 << 20);
        assertEquals("connected", call("status").get("stage"));
    }

    @Test
    public void requestPermissionWaitsForTheConsentDialog() {
        // The first request opens the consent dialog (one activity started) and gets no answer
        // yet, so kind stays null until the dialog is answered.
        AppHost.Host.Reply first = host.call("galvofen/tunnel", "requestPermission", null);
        assertNull(first.kind);
        assertEquals(1, host.activities.size());

        // A second request while the dialog is open fails at once and starts no second dialog, as
        // the later count of two shows.
        AppHost.Host.Reply second = host.call("galvofen/tunnel", "requestPermission", null);
        assertEquals("PERMISSION_IN_PROGRESS", second.code);

        // Refusing consent completes the first, pending reply, which still reports permission
        // required.
        host.answerConsent(false);
        assertEquals(true, ((Map<?, ?>) first.value).get("permissionRequired"));

        AppHost.Host.Reply again = host.call("galvofen/tunnel", "requestPermission", null);
        assertEquals(2, host.activities.size());
        host.answerConsent(true);
        assertEquals(false, ((Map<?, ?>) again.value).get("permissionRequired"));

        // Once consent is held, a request answers at once without starting a third activity.
        assertEquals(false, call("requestPermission").get("permissionRequired"));
        assertEquals(2, host.activities.size());
        assertEquals(false, host.activity.tunnelChannel.handleActivityResult(1, 0, null));
    }
}
