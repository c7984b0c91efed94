/*
 * Checks small tunnel model pieces: per-region latency and throughput estimates, protocol wire
 * names and their parsing, defaults filled by fromMethodCall, and session ids from the state
 * store.
 */
package com.galvofen.galvofen_app.tunnel;

import static org.junit.Assert.*;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;

import org.junit.Test;

/** Region estimates, protocol wire names, requests and session ids. */
public class TunnelModelTest {

    @Test
    public void regionEstimatesIgnoreCase() {
        // Region codes match in any case: US and us both give 34 ms and 128 Mbps.
        assertEquals(34, TunnelMetricsEstimator.INSTANCE.latencyMs("US"));
        assertEquals(49, TunnelMetricsEstimator.INSTANCE.latencyMs("jp"));
        assertEquals(58, TunnelMetricsEstimator.INSTANCE.latencyMs("de"));
        assertEquals(128.0, TunnelMetricsEstimator.INSTANCE.throughputMbps("us"), 0);
        assertEquals(102.0, TunnelMetricsEstimator.INSTANCE.throughputMbps("JP"), 0);
        assertEquals(86.0, TunnelMetricsEstimator.INSTANCE.throughputMbps("de"), 0);
    }

    @Test
    public void wireNamesReadBackAndUnknownIsAuto() {
        for (TunnelProtocolName name : TunnelProtocolName.values()) {
            assertEquals(name, TunnelProtocolName.Companion.fromWireName(name.getWireName()));
        }
        // Parsing matches wire names exactly, so the constant name VLESS_WS and null both give
        // AUTO.
        assertEquals(TunnelProtocolName.AUTO, TunnelProtocolName.Companion.fromWireName("VLESS_WS"));
        assertEquals(TunnelProtocolName.AUTO, TunnelProtocolName.Companion.fromWireName(null));
    }

    @Test
    public void requestFromMethodCallFillsDefaults() {
        // A missing node name becomes empty, a blank proxy mode becomes smart, failover defaults
        // to on and the config to empty, while the protocol keeps its wire name.
        TunnelConnectRequest request = TunnelConnectRequest.Companion.fromMethodCall(new MethodCall("connect",
                Map.of("nodeId", "jp-1", "protocol", "reality", "proxyMode", " ")));
        assertEquals("", request.getNodeName());
        assertEquals("smart", request.getProxyMode());
        assertTrue(request.getAllowAutoFailover());
        assertTrue(request.getConnectionConfig().isEmpty());
        assertEquals("reality", request.toMap().get("protocol"));
    }

    @Test
    public void sessionIdsCountUp() {
        // The starting number depends on earlier calls, so it is read from the first id and the
        // next must be one higher.
        String first = TunnelStateStore.INSTANCE.nextSessionId();
        int number = Integer.parseInt(first.substring("android-session-".length()));
        assertEquals("android-session-" + (number + 1), TunnelStateStore.INSTANCE.nextSessionId());
    }
}
