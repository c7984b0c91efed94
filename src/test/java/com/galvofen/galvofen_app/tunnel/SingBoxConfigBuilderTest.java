/*
 * Builds sing-box configurations for one VLESS-over-WebSocket node and checks the JSON: DNS and
 * route rules chosen by proxy mode, the proxy outbound's port, TLS and transport settings, and
 * refusal of a node without uuid or host. Every build goes through buildNode, which adds the uuid
 * and host the builder requires.
 */
package com.galvofen.galvofen_app.tunnel;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The sing-box config that the service hands to the core. */
public class SingBoxConfigBuilderTest {

    /**
     * Sets only the port, which may be null, a number or text, and leaves every other node setting
     * to its default.
     */
    private static JSONObject build(String proxyMode, Object port) throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put("port", port);
        return buildNode(proxyMode, config);
    }

    /**
     * Writes uuid and host into the given map, which must therefore be mutable, then parses the
     * builder's JSON string.
     */
    private static JSONObject buildNode(String proxyMode, Map<String, Object> config) throws Exception {
        config.put("uuid", "0b8a2f4e");
        config.put("host", "edge.example.org");
        return new JSONObject(SingBoxConfigBuilder.INSTANCE.build(new TunnelConnectRequest("jp-1", "Tokyo", "jp",
                TunnelProtocolName.VLESS_WS, proxyMode, true, config)));
    }

    /**
     * The proxy outbound is expected first in outbounds.
     */
    private static JSONObject proxy(JSONObject config) throws Exception {
        return config.getJSONArray("outbounds").getJSONObject(0);
    }

    /** The SNI is also the WebSocket Host header. */
    private static void assertNodeSettings(JSONObject proxy, String sni, String fingerprint, String path) throws Exception {
        assertEquals(sni, proxy.getJSONObject("tls").get("server_name"));
        assertEquals(fingerprint, proxy.getJSONObject("tls").getJSONObject("utls").get("fingerprint"));
        assertEquals(path, proxy.getJSONObject("transport").get("path"));
        assertEquals(sni, proxy.getJSONObject("transport").getJSONObject("headers").get("Host"));
    }

    @Test
    public void blankModeIsSmartAndTheNodeTakesItsDefaults() throws Exception {
        // A blank mode gets the smart rules: two DNS rules, .cn names to cn-direct and then a
        // reject, plus a direct route for listed domain suffixes at rule index 3.
        JSONObject config = build(" ", null);
        JSONArray dnsRules = config.getJSONObject("dns").getJSONArray("rules");
        assertEquals(2, dnsRules.length());
        assertEquals("cn", dnsRules.getJSONObject(0).getJSONArray("domain_suffix").get(0));
        assertEquals("cn-direct", dnsRules.getJSONObject(0).get("server"));
        assertEquals("reject", dnsRules.getJSONObject(1).get("action"));
        JSONArray routeRules = config.getJSONObject("route").getJSONArray("rules");
        assertEquals("direct", routeRules.getJSONObject(3).get("outbound"));
        assertTrue(routeRules.getJSONObject(3).has("domain_suffix"));

        JSONObject proxy = proxy(config);
        // With no port the outbound uses 443; with no sni, fp or path, the SNI is the host, the
        // fingerprint chrome and the path "/".
        assertEquals(443, proxy.get("server_port"));
        assertNodeSettings(proxy, "edge.example.org", "chrome", "/");
    }

    @Test
    public void smartInCapitalsKeepsTheNodesOwnPathSniAndFingerprint() throws Exception {
        // Mode names match regardless of case, and the node's path, sni and fp keys replace the
        // defaults.
        JSONObject config = buildNode("SMART", new HashMap<>(Map.of("path", "/ws", "sni", "cdn.example.net", "fp", "firefox")));
        assertEquals(2, config.getJSONObject("dns").getJSONArray("rules").length());
        assertEquals("direct", config.getJSONObject("route").getJSONArray("rules").getJSONObject(3).get("outbound"));
        assertNodeSettings(proxy(config), "cdn.example.net", "firefox", "/ws");
    }

    @Test
    public void otherModesSendAllButPrivateAddressesThroughTheProxy() throws Exception {
        // A non-smart mode such as global keeps only the reject DNS rule and three route rules,
        // the last matching private addresses, with proxy as the final outbound.
        JSONObject config = build("global", 443);
        JSONArray dnsRules = config.getJSONObject("dns").getJSONArray("rules");
        assertEquals(1, dnsRules.length());
        assertEquals("reject", dnsRules.getJSONObject(0).get("action"));
        JSONArray routeRules = config.getJSONObject("route").getJSONArray("rules");
        assertEquals(3, routeRules.length());
        assertEquals(true, routeRules.getJSONObject(2).get("ip_is_private"));
        assertEquals("proxy", config.getJSONObject("route").get("final"));
    }

    @Test
    public void portIsReadFromNumbersAndDecimalText() throws Exception {
        assertEquals(8443, proxy(build("smart", 8443)).get("server_port"));
        assertEquals(8443, proxy(build("smart", 8443L)).get("server_port"));
        // Numbers of any type are truncated, so 8443L and 8443.9 both give 8443.
        assertEquals(8443, proxy(build("smart", 8443.9)).get("server_port"));
        assertEquals(8443, proxy(build("smart", "8443")).get("server_port"));
        // Text that does not parse as a whole decimal number falls back to the default 443.
        assertEquals(443, proxy(build("smart", "84x3")).get("server_port"));
    }

    @Test
    public void nodeWithoutUuidOrHostIsRefused() {
        // Removing either required key alone gives the same exception, whose message the tunnel
        // service later shows after a failed connect.
        for (String key : new String[] {"uuid", "host"}) {
            Map<String, Object> config = new HashMap<>();
            config.put("uuid", "0b8a2f4e");
            config.put("host", "edge.example.org");
            config.remove(key);
            TunnelConnectRequest request = new TunnelConnectRequest("jp-1", "Tokyo", "jp",
                    TunnelProtocolName.VLESS_WS, "smart", true, config);
            Exception error = assertThrows(IllegalArgumentException.class, () -> SingBoxConfigBuilder.INSTANCE.build(request));
            assertEquals("Selected node is missing Android connection config.", error.getMessage());
        }
    }
}
