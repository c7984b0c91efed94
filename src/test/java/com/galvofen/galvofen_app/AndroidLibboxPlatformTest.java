/*
 * Robolectric tests of AndroidLibboxPlatform against a real GalvoFenTunnelService. They open the
 * tunnel from TunOptions and read back the VpnService.Builder that ShadowVpnDevice captured. They
 * also check the refusal without VPN consent and drive interface reporting from shadow
 * ConnectivityManager data. The rest covers connection owners, notifications, and the system CA
 * store, which a test KeyStore provider serves.
 */
package com.galvofen.galvofen_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.*;

import com.android.internal.net.VpnConfig;
import com.galvofen.galvofen_app.tunnel.AndroidLibboxPlatform;
import com.galvofen.galvofen_app.tunnel.GalvoFenTunnelService;

import io.nekohasekai.libbox.*;

import java.io.*;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/** What AndroidLibboxPlatform does for the core. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnDevice.class)
public class AndroidLibboxPlatformTest {

    /**
     * The test certificate. CaStore parses it and systemCertificates must give it back text for
     * text. Its header lines, 64-column body and missing trailing newline therefore fix the
     * expected output format.
     */
    static final String PEM = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBLjCB4aADAgECAhRHn5+iRvLts+rRiwx7YXRK7Tr0iTAFBgMrZXAwDDEKMAgG\n"
            + "A1UEAwwBdDAgFw0yNjEyMTcxOTIwNDlaGA8yMTI2MTEyMzE5MjA0OVowDDEKMAgG\n"
            + "A1UEAwwBdDAqMAUGAytlcAMhAKAcO8trB9cdBsUEPfABEKqA9olt01Mzi5Y2GNYY\n"
            + "3ANLo1MwUTAdBgNVHQ4EFgQUnXGlWkKp/9J3keGxyoZZYRC/TqAwHwYDVR0jBBgw\n"
            + "FoAUnXGlWkKp/9J3keGxyoZZYRC/TqAwDwYDVR0TAQH/BAUwAwEB/zAFBgMrZXAD\n"
            + "QQAwZ1r/VYY7T938wYTCj7INku8PpAilERXhhE4ETTxPIzoVjfzyfVupqkVwCf0V\n"
            + "5PWbSpGOJIgxhmmifpYMKfID\n"
            + "-----END CERTIFICATE-----";

    /**
     * Built through Robolectric's service lifecycle. JUnit makes a new test instance per method,
     * so each test gets a fresh service.
     */
    private final GalvoFenTunnelService service = Robolectric.buildService(GalvoFenTunnelService.class).create().get();
    private final AndroidLibboxPlatform platform = new AndroidLibboxPlatform(service);

    /**
     * Requires a non-negative descriptor and a descriptor held by the service. It then returns
     * ShadowVpnDevice.lastEstablished, the builder that the assertions read.
     */
    private VpnService.Builder open(TunOptions options) throws Exception {
        assertTrue(platform.openTun(options) >= 0);
        assertNotNull(service.getTunDescriptor());
        return ShadowVpnDevice.lastEstablished;
    }

    /**
     * The builder keeps mtu, DNS servers, allowed applications and proxy in its private mConfig,
     * so they are read by reflection.
     */
    private static VpnConfig config(VpnService.Builder builder) {
        return ReflectionHelpers.getField(builder, "mConfig");
    }

    @Test
    public void openTunAppliesTheOptionsAndTheirFallbacks() throws Exception {
        // A null prepare result means consent is already given, so openTun goes ahead.
        ShadowVpnService.setPrepareResult(null);
        TunOptions options = new TunOptions();
        // First pass: one IPv4 address, automatic routing and one excluded prefix.
        options.inet4Address.add(new RoutePrefix("172.19.0.1/30"));
        options.autoRoute = true;
        options.inet4RouteExcludeAddress.add(new RoutePrefix("10.0.0.0/8"));
        // Only com.example.browser gets installed. The missing package, added first, must be
        // dropped from the allowed applications rather than fail the open.
        android.content.pm.PackageInfo browser = new android.content.pm.PackageInfo();
        browser.packageName = "com.example.browser";
        shadowOf(service.getPackageManager()).installPackage(browser);
        options.includePackage.add("com.example.missing");
        options.includePackage.add("com.example.browser");
        VpnService.Builder builder = open(options);
        // Leaving the mtu and DNS server unset gives 9000 and 172.19.0.2.
        assertEquals(9000, config(builder).mtu);
        assertEquals(List.of("172.19.0.2"), config(builder).dnsServers);
        assertEquals("[172.19.0.1/30]", ReflectionHelpers.getField(builder, "mAddresses").toString());
        assertEquals(List.of("com.example.browser"), config(builder).allowedApplications);
        // Each route is printed as its destination, with throw routes marked excluded.
        List<String> routes = new ArrayList<>();
        for (RouteInfo route : builder.routes()) {
            routes.add(route.getDestination() + (route.getType() == RouteInfo.RTN_THROW ? " excluded" : ""));
        }
        // Auto routing adds IPv4 and IPv6 default routes, and the excluded prefix becomes a throw
        // route.
        assertEquals(List.of("0.0.0.0/0", "0:0:0:0:0:0:0:0/0", "10.0.0.0/8 excluded"), routes);

        // The second pass reuses the same options with the address and package kept. It sets an
        // explicit mtu, turns auto routing off, gives two DNS servers one per line, and adds an
        // HTTP proxy.
        options.mtu = 1500;
        options.autoRoute = false;
        options.dnsServerAddress = "1.1.1.1\n8.8.8.8";
        options.isHTTPProxyEnabled = true;
        options.httpProxyServer = "127.0.0.1";
        options.httpProxyServerPort = 8080;
        builder = open(options);
        assertEquals(1500, config(builder).mtu);
        // The DNS string is split on newlines into separate servers.
        assertEquals(List.of("1.1.1.1", "8.8.8.8"), config(builder).dnsServers);
        // Without auto routing no routes are added, not even the excluded prefix.
        assertTrue(builder.routes().isEmpty());
        assertEquals(8080, config(builder).proxyInfo.getPort());
    }

    @Test
    public void openTunRefusesWithoutConsent() {
        // A non-null prepare intent means the user has not consented.
        ShadowVpnService.setPrepareResult(new android.content.Intent());
        // openTun must throw rather than return a descriptor.
        Exception error = assertThrows(IllegalStateException.class, () -> platform.openTun(new TunOptions()));
        assertEquals("Android VPN permission is missing.", error.getMessage());
    }

    @Test
    public void interfacesFollowWhatConnectivityReports() throws Exception {
        // An array cell, so the lambda can store what the listener reports.
        String[] seen = new String[1];
        // The listener runs before startDefaultInterfaceMonitor returns. With no link properties
        // set, name joined with index reads "-1".
        platform.startDefaultInterfaceMonitor((name, index, expensive, constrained) -> seen[0] = name + index);
        assertEquals("-1", seen[0]);
        // With no default network known, no interface is listed either.
        assertFalse(platform.getInterfaces().hasNext());

        // The host JVM's first real interface, so its name and index are ones the platform can
        // resolve.
        java.net.NetworkInterface nativeInterface = java.net.NetworkInterface.getNetworkInterfaces().nextElement();
        ConnectivityManager connectivity = service.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        LinkProperties link = new LinkProperties();
        link.setInterfaceName(nativeInterface.getName());
        link.addDnsServer(InetAddress.getByName("9.9.9.9"));
        shadowOf(connectivity).setLinkProperties(network, link);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);

        // Starting the monitor again reports the linked interface by its real name and index.
        platform.startDefaultInterfaceMonitor((name, index, expensive, constrained) -> seen[0] = name + index);
        assertEquals(nativeInterface.getName() + nativeInterface.getIndex(), seen[0]);
        NetworkInterfaceIterator interfaces = platform.getInterfaces();
        // Exactly one interface is listed: the one the active network links to.
        io.nekohasekai.libbox.NetworkInterface libboxInterface = interfaces.next();
        assertFalse(interfaces.hasNext());
        assertEquals(nativeInterface.getName(), libboxInterface.name);
        // Ethernet transport must come out as type 2.
        assertEquals(2, libboxInterface.type);
        // The DNS servers of the link properties pass through as a string iterator.
        assertEquals("9.9.9.9", libboxInterface.dnsServer.next());
        // Metered must be true when the capabilities carry only the ethernet transport.
        assertTrue(libboxInterface.metered);
    }

    @Test
    public void platformAnswersTheCoresOtherQuestions() throws Exception {
        // For a connection it cannot place, the platform answers userId -1 and empty names instead
        // of throwing.
        ConnectionOwner owner = platform.findConnectionOwner(6, "172.19.0.1", 40000, "1.1.1.1", 443);
        assertEquals(-1, owner.userId);
        assertEquals("", owner.userName);
        assertEquals("", owner.androidPackageName);

        io.nekohasekai.libbox.Notification notification = new io.nekohasekai.libbox.Notification();
        // A blank title must be replaced. The check reads the title of the service's last
        // foreground notification.
        notification.title = " ";
        platform.sendNotification(notification);
        assertEquals("galvofen 正在连接", shadowOf(service).getLastForegroundNotification().extras
                .getString(android.app.Notification.EXTRA_TITLE));

        // A throwaway JCA provider maps the KeyStore type AndroidCAStore to CaStore.
        // systemCertificates then reads the test certificate instead of a real system store.
        Provider provider = new Provider("TestCa", "1", "") {
            {
                put("KeyStore.AndroidCAStore", CaStore.class.getName());
            }
        };
        Security.addProvider(provider);
        try {
            StringIterator certificates = platform.systemCertificates();
            // The certificate must come back as PEM text equal to the source, and it must be the
            // only one.
            assertEquals(PEM, certificates.next());
            assertFalse(certificates.hasNext());
        } finally {
            // Removed in finally, so the provider does not stay registered for later tests in the
            // same JVM.
            Security.removeProvider(provider.getName());
        }
    }

    /** A CA store that holds the one test certificate. */
    public static final class CaStore extends KeyStoreSpi {
        /**
         * Null until KeyStore.load calls engineLoad.
         */
        private Certificate certificate;

        /**
         * Parses the PEM, whatever stream and password load was given.
         */
        @Override public void engineLoad(InputStream in, char[] password) throws java.security.cert.CertificateException {
            certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(PEM.getBytes(StandardCharsets.US_ASCII)));
        }
        /**
         * One alias, test, matching engineSize and engineContainsAlias.
         */
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(List.of("test")); }
        @Override public Certificate engineGetCertificate(String alias) { return certificate; }
        /**
         * No keys or chains: the store holds a single certificate entry.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * All writes are ignored, leaving the one certificate.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
        @Override public void engineDeleteEntry(String alias) { }
        @Override public boolean engineContainsAlias(String alias) { return "test".equals(alias); }
        @Override public int engineSize() { return 1; }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public boolean engineIsCertificateEntry(String alias) { return true; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return "test"; }
        @Override public void engineStore(OutputStream out, char[] password) { }
    }
}
