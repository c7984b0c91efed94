/*
 * Turns a TunnelConnectRequest into one JSON configuration string for a tunnel engine. The result
 * has a TUN inbound, a VLESS-over-WebSocket outbound with TLS, a direct outbound, DNS servers and
 * routing rules. build reads node fields from the request's connection-config map through
 * stringValue and intValue, fills blank values with defaults, and rejects a node that lacks uuid
 * or host before assembling the document in one chained expression. Smart proxy mode adds the
 * suffix list from buildChinaDomainSuffixes to both the DNS rules and the route rules; other modes
 * leave it out. The builder keeps no state between calls.
 */
package com.galvofen.galvofen_app.tunnel;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SingBoxConfigBuilder {
    public static final SingBoxConfigBuilder INSTANCE = new SingBoxConfigBuilder();

    private SingBoxConfigBuilder() {
    }

    public final String build(TunnelConnectRequest request) {
        try {
            Intrinsics.checkNotNullParameter(request, "request");
            Map<String, Object> config = request.getConnectionConfig();
            String uuid = stringValue(config, "uuid");
            String host = stringValue(config, "host");
            // A missing or unparseable port yields 443: "8443" as text gives 8443, and "abc" gives
            // 443.
            int port = intValue(config, "port", 443);
            String path = stringValue(config, "path");
            // Defaults are filled before the uuid/host check. A blank path becomes "/", and a
            // blank fp becomes "chrome". A blank sni takes the host, so both the TLS server_name
            // and the WebSocket Host header then equal host.
            if (StringsKt.isBlank(path)) {
                path = "/";
            }

            String sni = stringValue(config, "sni");
            if (StringsKt.isBlank(sni)) {
                sni = host;
            }
            String fingerprint = stringValue(config, "fp");
            if (StringsKt.isBlank(fingerprint)) {
                fingerprint = "chrome";
            }
            // The mode comparison ignores case. A blank mode becomes "smart", and "SMART" also
            // selects smart mode. Any other text, such as "global", drops the suffix rules.
            String resolvedProxyMode = request.getProxyMode();
            if (StringsKt.isBlank(resolvedProxyMode)) {
                resolvedProxyMode = "smart";
            }
            boolean isSmartMode = resolvedProxyMode.equalsIgnoreCase("smart");

            // Only uuid and host are required. stringValue turns a non-string value into "", so a
            // numeric uuid also fails here.
            if (StringsKt.isBlank(uuid) || StringsKt.isBlank(host)) {
                throw new IllegalArgumentException("Selected node is missing Android connection config.");
            }

            // Tags tie the sections together. The "remote" DNS server and the route's final both
            // use the "proxy" outbound. "cn-direct" answers smart-mode suffix queries and is the
            // default domain resolver. "direct" receives private-address and suffix traffic. The
            // type-28 reject is appended after buildDnsRules returns, so it is always the last DNS
            // rule: the only rule outside smart mode, the second one in it.
            JSONObject payload = new JSONObject()
                    .put("log", new JSONObject().put("level", "warn"))
                    .put("dns", new JSONObject()
                            .put("servers", new JSONArray()
                                    .put(new JSONObject()
                                            .put("type", "https")
                                            .put("tag", "remote")
                                            .put("server", "1.1.1.1")
                                            .put("server_port", 443)
                                            .put("path", "/dns-query")
                                            .put("headers", new JSONObject().put("Host", "cloudflare-dns.com"))
                                            .put("tls", new JSONObject().put("server_name", "cloudflare-dns.com"))
                                            .put("detour", "proxy"))
                                    .put(new JSONObject()
                                            .put("type", "udp")
                                            .put("tag", "cn-direct")
                                            .put("server", "223.5.5.5")
                                            .put("server_port", 53)))
                            .put("rules", buildDnsRules(isSmartMode)
                                    .put(new JSONObject().put("query_type", 28).put("action", "reject")))
                            .put("final", "remote")
                            .put("strategy", "ipv4_only"))
                    .put("inbounds", new JSONArray()
                            .put(new JSONObject()
                                    .put("type", "tun")
                                    .put("tag", "tun-in")
                                    .put("interface_name", "galvofen0")
                                    .put("address", new JSONArray()
                                            .put("172.19.0.1/30")
                                            .put("fdfe:dcba:9876::1/126"))
                                    .put("mtu", 9000)
                                    .put("auto_route", true)
                                    .put("strict_route", true)
                                    .put("stack", "mixed")))
                    .put("outbounds", new JSONArray()
                            .put(new JSONObject()
                                    .put("type", "vless")
                                    .put("tag", "proxy")
                                    .put("server", host)
                                    .put("server_port", port)
                                    .put("uuid", uuid)
                                    .put("flow", "")
                                    .put("tls", new JSONObject()
                                            .put("enabled", true)
                                            .put("server_name", sni)
                                            .put("utls", new JSONObject()
                                                    .put("enabled", true)
                                                    .put("fingerprint", fingerprint)))
                                    .put("transport", new JSONObject()
                                            .put("type", "ws")
                                            .put("path", path)
                                            .put("headers", new JSONObject().put("Host", sni))))
                            .put(new JSONObject().put("type", "direct").put("tag", "direct")))
                    .put("route", new JSONObject()
                            .put("rules", buildRouteRules(isSmartMode))
                            .put("default_domain_resolver", "cn-direct")
                            .put("auto_detect_interface", true)
                            .put("final", "proxy"));

            String json = payload.toString();
            Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
            return json;
        } catch (Throwable thrown) {
            // Every failure leaves through rethrow unchanged, including JSONException from put and
            // the IllegalArgumentException above. rethrow never returns; the throw keyword only
            // lets the method end without a return value.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (e.g. JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so no ClassCastException occurs, and the original throwable
        // propagates with its own type and stack trace.
        throw (T) thrown;
    }

    /**
     * Outside smart mode this returns an empty array, and build still appends its reject rule. In
     * smart mode one rule sends names ending in a listed suffix to the "cn-direct" server.
     */
    private final JSONArray buildDnsRules(boolean isSmartMode) throws JSONException {
        JSONArray rules = new JSONArray();
        if (!isSmartMode) {
            return rules;
        }
        return rules.put(new JSONObject().put("domain_suffix", buildChinaDomainSuffixes())
                .put("action", "route")
                .put("server", "cn-direct"));
    }

    /**
     * Three base rules come first in every mode: sniffing, DNS hijacking, and private addresses to
     * "direct". Smart mode appends a fourth rule that sends listed suffixes direct. Traffic that
     * matches no rule goes to "proxy" through the route's final.
     */
    private final JSONArray buildRouteRules(boolean isSmartMode) throws JSONException {
        JSONArray rules = new JSONArray()
                .put(new JSONObject().put("action", "sniff"))
                .put(new JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
                .put(new JSONObject().put("ip_is_private", true).put("outbound", "direct"));
        if (isSmartMode) {
            rules.put(new JSONObject()
                    .put("domain_suffix", buildChinaDomainSuffixes())
                    .put("outbound", "direct"));
        }
        return rules;
    }

    /**
     * Each call builds a fresh array of 62 suffixes, so the DNS rule and the route rule hold
     * separate instances. An entry added here affects both in smart mode.
     */
    private final JSONArray buildChinaDomainSuffixes() {
        JSONArray domains = new JSONArray()
                .put("cn")
                .put("baidu.com")
                .put("bdstatic.com")
                .put("qq.com")
                .put("qpic.cn")
                .put("gtimg.com")
                .put("weixin.qq.com")
                .put("wechat.com")
                .put("taobao.com")
                .put("tmall.com")
                .put("alicdn.com")
                .put("alipay.com")
                .put("aliyun.com")
                .put("jd.com")
                .put("360buyimg.com")
                .put("bilibili.com")
                .put("bilivideo.com")
                .put("iqiyi.com")
                .put("youku.com")
                .put("douyin.com")
                .put("iesdouyin.com")
                .put("byteimg.com")
                .put("bytedance.com")
                .put("toutiao.com")
                .put("xiaohongshu.com")
                .put("xhscdn.com")
                .put("meituan.com")
                .put("dianping.com")
                .put("pinduoduo.com")
                .put("pddpic.com")
                .put("netease.com")
                .put("163.com")
                .put("126.com")
                .put("sina.com.cn")
                .put("weibo.com")
                .put("sohu.com")
                .put("amap.com")
                .put("autonavi.com")
                .put("mi.com")
                .put("xiaomi.com")
                .put("huawei.com")
                .put("hicloud.com")
                .put("oppo.com")
                .put("vivo.com")
                .put("cctv.com")
                .put("china.com")
                .put("people.com.cn")
                .put("xinhuanet.com")
                .put("gov.cn")
                .put("edu.cn")
                .put("cnki.net")
                .put("csdn.net")
                .put("gitee.com")
                .put("oschina.net")
                .put("aliyuncs.com")
                .put("tencentcloud.com")
                .put("myqcloud.com")
                .put("qcloud.com")
                .put("volces.com")
                .put("jdcloud.com")
                .put("kingsoft.com")
                .put("ksyuncdn.com");
        Intrinsics.checkNotNullExpressionValue(domains, "put(...)");
        return domains;
    }

    /**
     * Absent keys, null values and non-string values all come back as "", which is why callers
     * test with isBlank rather than for null.
     */
    private final String stringValue(Map<String, ? extends Object> config, String key) {
        Object value = config.get(key);
        return value instanceof String ? (String) value : "";
    }

    /**
     * Integer, Long, Double and decimal text are read. Any other type, such as Short or Float,
     * returns defaultValue.
     */
    private final int intValue(Map<String, ? extends Object> config, String key, int defaultValue) {
        Object value = config.get(key);
        if (value instanceof Integer) {
            return ((Number) value).intValue();
        }
        if (value instanceof Long) {
            // The narrowing cast keeps the low 32 bits, so 4294967739L becomes 443 rather than the
            // default.
            return (int) ((Number) value).longValue();
        }
        if (value instanceof Double) {
            // The cast truncates toward zero, so 443.9 becomes 443, and NaN becomes 0.
            return (int) ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            // Decimal parse; invalid or out-of-range text falls back to the default.
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
