// Stand-in for the sing-box core's libbox binding (an engine that no registry here serves).
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the core's service for the app. This stand-in carries no traffic: starting the service
 * reads the "tun" inbound of the config and has the platform open that interface.
 */
public final class CommandServer {

    private final CommandServerHandler handler;
    private final PlatformInterface platform;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() throws Exception {
    }

    public void close() throws Exception {
    }

    public void closeService() throws Exception {
    }

    /**
     * Reads the config's "tun" inbound (address, mtu, auto_route) into TunOptions and has the
     * platform open the interface; what openTun throws reaches the caller.
     */
    public void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
        JSONArray inbounds = new JSONObject(configContent).optJSONArray("inbounds");
        TunOptions tun = new TunOptions();
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if (!"tun".equals(inbound.optString("type"))) {
                continue;
            }
            JSONArray addresses = inbound.optJSONArray("address");
            for (int j = 0; addresses != null && j < addresses.length(); j++) {
                RoutePrefix prefix = new RoutePrefix(addresses.getString(j));
                (prefix.address().contains(":") ? tun.inet6Address : tun.inet4Address).add(prefix);
            }
            tun.mtu = inbound.optInt("mtu");
            tun.autoRoute = inbound.optBoolean("auto_route");
        }
        this.platform.openTun(tun);
        this.handler.writeDebugMessage("service started, mtu " + tun.mtu);
    }
}
