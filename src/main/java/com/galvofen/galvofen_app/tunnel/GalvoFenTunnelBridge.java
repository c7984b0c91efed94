/*
 * Handles the Flutter method-channel calls for an Android VPN tunnel. It checks VPN consent
 * through VpnService.prepare and whether the native core probe is ready. It asks the user for
 * consent through a system activity, starts or stops the foreground tunnel service, and replies
 * with state maps. Session state lives in the shared TunnelStateStore singleton: connect,
 * disconnect and status write snapshots through transitionTo and reply with the last snapshot's
 * map. A consent request's reply is parked in pendingPermissionResult until handleActivityResult
 * answers it, and a second request is refused while one is waiting.
 */
package com.galvofen.galvofen_app.tunnel;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GalvoFenTunnelBridge {
    private final Activity activity;

    private final AndroidTunnelCoreProbe nativeCore;

    /**
     * Reply for the consent dialog that is currently open; non-null means a dialog is waiting. A
     * Flutter Result must be answered once, so it is held here until handleActivityResult or a
     * launch failure answers and clears it.
     */
    private MethodChannel.Result pendingPermissionResult;

    public GalvoFenTunnelBridge(Activity activity) {
        this.activity = activity;

        this.nativeCore = new AndroidTunnelCoreProbe(activity);
    }

    // True when the text holds only whitespace or space characters.
    private static boolean isBlank(String value) {
        // An empty string returns true because the loop never runs. Checking isSpaceChar as well
        // means a no-break space (U+00A0), which isWhitespace rejects, still counts as blank.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                return false;
            }
        }
        return true;
    }

    private final Map<String, Object> currentPreparationSnapshot() {
        // prepare returns a non-null Intent while consent is still missing.
        boolean permissionRequired = VpnService.prepare(this.activity) != null;
        boolean ready = this.nativeCore.ready();

        Map<String, Object> snapshot = new LinkedHashMap<>();
        // Ready needs both conditions; for example, consent granted but core missing gives
        // ready=false and permissionRequired=false.
        snapshot.put("ready", !permissionRequired && ready);
        snapshot.put("permissionRequired", permissionRequired);
        snapshot.put("platform", "android");
        // The message follows the same priority as the flags: missing consent is reported before a
        // missing core.
        snapshot.put(
                "message",
                permissionRequired ? "需要先完成 Android VPN 权限授权。"
                        : !ready ? "Android 真实代理内核未打包，当前 APK 不会假装已连接。"
                                : "Android VPN 权限与代理内核已就绪。");
        return snapshot;
    }

    private final void requestVpnPermission(MethodChannel.Result result) {
        Intent prepareIntent = VpnService.prepare(this.activity);
        // A null Intent means consent is already held, so the caller is answered at once with no
        // dialog.
        if (prepareIntent == null) {
            Log.i("GalvoFenTunnel", "VPN permission already granted.");
            result.success(currentPreparationSnapshot());
            return;
        }
        // Refusing here, instead of overwriting the field, keeps the first caller's Result from
        // being dropped unanswered.
        if (this.pendingPermissionResult != null) {
            result.error("PERMISSION_IN_PROGRESS",
                    "Android VPN 权限确认窗口已经打开，请先完成系统授权。", currentPreparationSnapshot());
            return;
        }
        // Stored before launching so handleActivityResult can find it, and cleared on a failed
        // launch so later requests are not blocked as "in progress".
        this.pendingPermissionResult = result;
        try {
            Log.i("GalvoFenTunnel", "Launching Android VPN permission activity.");
            this.activity.startActivityForResult(prepareIntent, GalvoFenTunnelBridgeKt.VPN_PERMISSION_REQUEST_CODE);
        } catch (Exception e) {
            this.pendingPermissionResult = null;
            Log.e("GalvoFenTunnel", "Unable to launch Android VPN permission activity.", e);
            result.error(
                    "PERMISSION_LAUNCH_FAILED",
                    "无法打开 Android VPN 权限确认：" + (e.getMessage() == null ? "未知错误" : e.getMessage()),
                    currentPreparationSnapshot());
        }
    }

    public final void connect(MethodCall call, MethodChannel.Result result) {
        TunnelConnectRequest request = TunnelConnectRequest.Companion.fromMethodCall(call);
        Log.i(
                "GalvoFenTunnel",
                "connect requested node=" + request.getNodeId() + " mode=" + request.getProxyMode()
                        + " configKeys="
                        + String.join(",", request.getConnectionConfig().keySet()));

        // Validation comes before the consent check, so a bad request never opens the dialog.
        if (isBlank(request.getNodeId()) || isBlank(request.getRegionCode())) {
            result.error("INVALID_REQUEST", "nodeId and regionCode are required for tunnel connect.", null);
            return;
        }
        Intent prepareIntent = VpnService.prepare(this.activity);
        // Without consent, connect does not start; the caller gets the consent flow's reply (a
        // preparation snapshot or PERMISSION_IN_PROGRESS) and must call connect again.
        if (prepareIntent != null) {
            requestVpnPermission(result);
            return;
        }
        if (!this.nativeCore.ready()) {
            result.error("UNAVAILABLE", this.nativeCore.unavailableMessage(), currentPreparationSnapshot());
            return;
        }
        // The request is stored before the service starts.
        TunnelStateStore.INSTANCE.setLastRequest(request);

        // A "connecting" snapshot with a new session id is recorded before the start. The success
        // reply is therefore this snapshot, not a connected state, and the protocol is always
        // VLESS_WS here.
        TunnelStateStore.INSTANCE.transitionTo(new TunnelSessionSnapshot("connecting", TunnelProtocolName.VLESS_WS,
                TunnelStateStore.INSTANCE.nextSessionId(), request.getNodeName(), TunnelClock.INSTANCE.nowIso(),
                null, null, null, "正在启动 Android VPN 代理内核。", request.getNodeId(),
                request.getRegionCode()));
        try {
            // Success means the start was dispatched, not that the tunnel is up.
            GalvoFenTunnelService.Companion.start(this.activity.getApplicationContext(), request);
            Log.i("GalvoFenTunnel", "Android VPN foreground service start dispatched.");
            result.success(TunnelStateStore.INSTANCE.getLastSnapshot().toMap());
        } catch (Exception e) {
            Log.e("GalvoFenTunnel", "Android VPN foreground service start failed.", e);

            // The failure snapshot has a null session id and the exception message, or a fallback
            // text when that is null; the error reply reuses the same message.
            TunnelStateStore.INSTANCE.transitionTo(new TunnelSessionSnapshot("disconnected", TunnelProtocolName.VLESS_WS, null, request.getNodeName(),
                    TunnelClock.INSTANCE.nowIso(), null, null, null, "Android VPN 服务启动失败："
                            + (e.getMessage() == null ? "未知错误" : e.getMessage()),
                    request.getNodeId(), request.getRegionCode()));
            result.error("START_FAILED", TunnelStateStore.INSTANCE.getLastSnapshot().getMessage(),
                    currentPreparationSnapshot());
        }
    }

    public final void disconnect(MethodCall call, MethodChannel.Result result) {
        String nodeId = call.argument("nodeId");
        // A missing nodeId becomes "", which isBlank treats as absent, so the previous node id is
        // kept.
        if (nodeId == null)
            nodeId = "";
        // Captured once so that both transitions copy fields from the state before disconnect.
        TunnelSessionSnapshot previous = TunnelStateStore.INSTANCE.getLastSnapshot();
        TunnelStateStore.INSTANCE.transitionTo(
                new TunnelSessionSnapshot("disconnecting", previous.getProtocol(),
                        previous.getSessionId(), previous.getNodeName(),
                        TunnelClock.INSTANCE.nowIso(), previous.getConnectedAt(),
                        previous.getLatencyMs(), previous.getThroughputMbps(),
                        "正在断开当前连接路径。",
                        isBlank(nodeId) ? previous.getNodeId() : nodeId,
                        previous.getRegionCode()));
        // Stop is issued whether or not a session was active, and the reply is always success.
        GalvoFenTunnelService.Companion.stop(this.activity.getApplicationContext());

        // The final snapshot keeps the session id but clears connectedAt, latency and throughput.
        TunnelStateStore.INSTANCE
                .transitionTo(new TunnelSessionSnapshot("disconnected", previous.getProtocol(), previous.getSessionId(), previous.getNodeName(),
                        TunnelClock.INSTANCE.nowIso(), null, null, null, "当前连接路径已断开。",
                        isBlank(nodeId) ? previous.getNodeId() : nodeId,
                        previous.getRegionCode()));

        result.success(TunnelStateStore.INSTANCE.getLastSnapshot().toMap());
    }

    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes return false so the caller can hand them elsewhere.
        if (requestCode != GalvoFenTunnelBridgeKt.VPN_PERMISSION_REQUEST_CODE)
            return false;
        Log.i("GalvoFenTunnel", "Android VPN permission activity returned resultCode=" + resultCode + ".");

        // The reply is a fresh snapshot whatever the resultCode; its permissionRequired flag shows
        // whether the user granted consent. True is returned even when nothing was pending.
        MethodChannel.Result result = this.pendingPermissionResult;
        if (result != null)
            result.success(currentPreparationSnapshot());
        this.pendingPermissionResult = null;
        return true;
    }

    public final void prepare(MethodChannel.Result result) {
        // Read-only check; unlike requestPermission it never opens the dialog.
        result.success(currentPreparationSnapshot());
    }

    public final void requestPermission(MethodChannel.Result result) {
        requestVpnPermission(result);
    }

    public final void status(MethodChannel.Result result) {
        // When the core is not ready, the stored state is forced to "disconnected", keeping
        // protocol, session, node and region. Otherwise the stored snapshot is returned unchanged.
        if (!this.nativeCore.ready()) {
            TunnelStateStore.INSTANCE.transitionTo(new TunnelSessionSnapshot("disconnected",
                    TunnelStateStore.INSTANCE.getLastSnapshot().getProtocol(),
                    TunnelStateStore.INSTANCE.getLastSnapshot().getSessionId(),
                    TunnelStateStore.INSTANCE.getLastSnapshot().getNodeName(),
                    TunnelClock.INSTANCE.nowIso(), null, null, null,
                    "Android 真实代理内核未打包，当前 APK 不会假装已连接。",
                    TunnelStateStore.INSTANCE.getLastSnapshot().getNodeId(),
                    TunnelStateStore.INSTANCE.getLastSnapshot().getRegionCode()));
        }

        result.success(TunnelStateStore.INSTANCE.getLastSnapshot().toMap());
    }
}
