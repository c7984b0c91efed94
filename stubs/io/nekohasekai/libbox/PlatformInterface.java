// Stand-in for the sing-box core's libbox binding (an engine that no registry here serves).
package io.nekohasekai.libbox;

/**
 * What the core asks of the platform it runs on.
 */
public interface PlatformInterface {

    void autoDetectInterfaceControl(int fd) throws Exception;

    int openTun(TunOptions options) throws Exception;

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
            String destinationAddress, int destinationPort) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    boolean underNetworkExtension();

    boolean includeAllNetworks();

    void clearDNSCache();

    WIFIState readWIFIState();

    StringIterator systemCertificates();

    boolean usePlatformAutoDetectInterfaceControl();

    boolean useProcFS();

    LocalDNSTransport localDNSTransport();

    void sendNotification(Notification notification) throws Exception;
}
