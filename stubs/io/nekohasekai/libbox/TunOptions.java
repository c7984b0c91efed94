// Stand-in for the sing-box core's libbox binding (an engine that no registry here serves).
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The TUN interface that the core asks the platform to open. Parts that the config does not give
 * stay empty.
 */
public final class TunOptions {

    /**
     * In this stub, CommandServer reads only the tun inbound's address, mtu and auto_route into
     * these fields, so the route, package and HTTP proxy lists stay empty, unlike the sing-box
     * core, which also fills them from the config.
     */
    public int mtu;
    public boolean autoRoute;
    public boolean isHTTPProxyEnabled;
    public String httpProxyServer = "";
    public int httpProxyServerPort;
    public String dnsServerAddress = "";
    public final List<RoutePrefix> inet4Address = new ArrayList<>();
    public final List<RoutePrefix> inet6Address = new ArrayList<>();
    public final List<RoutePrefix> inet4RouteAddress = new ArrayList<>();
    public final List<RoutePrefix> inet6RouteAddress = new ArrayList<>();
    public final List<RoutePrefix> inet4RouteExcludeAddress = new ArrayList<>();
    public final List<RoutePrefix> inet6RouteExcludeAddress = new ArrayList<>();
    public final List<RoutePrefix> inet4RouteRange = new ArrayList<>();
    public final List<RoutePrefix> inet6RouteRange = new ArrayList<>();
    public final List<String> includePackage = new ArrayList<>();
    public final List<String> excludePackage = new ArrayList<>();
    public final List<String> httpProxyBypassDomain = new ArrayList<>();

    public StringBox getDNSServerAddress() {
        return new StringBox(this.dnsServerAddress);
    }

    public String getHTTPProxyServer() {
        return this.httpProxyServer;
    }

    public int getHTTPProxyServerPort() {
        return this.httpProxyServerPort;
    }

    public StringIterator getHTTPProxyBypassDomain() {
        return strings(this.httpProxyBypassDomain);
    }

    public StringIterator getIncludePackage() {
        return strings(this.includePackage);
    }

    public StringIterator getExcludePackage() {
        return strings(this.excludePackage);
    }

    public RoutePrefixIterator getInet4Address() {
        return routes(this.inet4Address);
    }

    public RoutePrefixIterator getInet6Address() {
        return routes(this.inet6Address);
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return routes(this.inet4RouteAddress);
    }

    public RoutePrefixIterator getInet6RouteAddress() {
        return routes(this.inet6RouteAddress);
    }

    public RoutePrefixIterator getInet4RouteExcludeAddress() {
        return routes(this.inet4RouteExcludeAddress);
    }

    public RoutePrefixIterator getInet6RouteExcludeAddress() {
        return routes(this.inet6RouteExcludeAddress);
    }

    public RoutePrefixIterator getInet4RouteRange() {
        return routes(this.inet4RouteRange);
    }

    public RoutePrefixIterator getInet6RouteRange() {
        return routes(this.inet6RouteRange);
    }

    private static RoutePrefixIterator routes(List<RoutePrefix> values) {
        Iterator<RoutePrefix> iterator = values.iterator();
        return new RoutePrefixIterator() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public RoutePrefix next() {
                return iterator.next();
            }
        };
    }

    private static StringIterator strings(List<String> values) {
        Iterator<String> iterator = values.iterator();
        return new StringIterator() {
            @Override
            public int len() {
                return values.size();
            }

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public String next() {
                return iterator.next();
            }
        };
    }
}
