// Stand-in for the sing-box core's libbox binding (an engine that no registry here serves).
package io.nekohasekai.libbox;

public final class NetworkInterface {

    public String name;
    public int index;
    public int type;
    public int mtu;
    public int flags;
    public StringIterator dnsServer;
    public StringIterator addresses;
    public boolean metered;

    public void setDNSServer(StringIterator dnsServer) {
        this.dnsServer = dnsServer;
    }

    public void setAddresses(StringIterator addresses) {
        this.addresses = addresses;
    }

    public void setMetered(boolean metered) {
        this.metered = metered;
    }
}
