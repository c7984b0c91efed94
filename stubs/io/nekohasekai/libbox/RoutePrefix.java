// Stand-in for the sing-box core's libbox binding (an engine that no registry here serves).
package io.nekohasekai.libbox;

/**
 * An address and its prefix length, read from "address/prefix".
 */
public final class RoutePrefix {

    private final String address;
    private final int prefix;

    public RoutePrefix(String cidr) {
        int slash = cidr.indexOf('/');
        this.address = cidr.substring(0, slash);
        this.prefix = Integer.parseInt(cidr.substring(slash + 1));
    }

    public String address() {
        return this.address;
    }

    public int prefix() {
        return this.prefix;
    }
}
