/*
 * Connects the libbox core to Android by implementing the PlatformInterface callbacks that libbox
 * uses to open the tunnel, protect sockets, list networks, read CA certificates and post
 * notifications. openTun drives one VpnService.Builder through four steps in order: addresses,
 * routes, DNS servers and per-app rules. It then establishes the interface, gives the descriptor
 * object to the owning service and returns only the raw fd to libbox. Interface queries join
 * ConnectivityManager networks with java.net.NetworkInterface entries by interface name. Several
 * hooks return fixed answers or do nothing.
 */
package com.galvofen.galvofen_app.tunnel

import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.NetworkCapabilities
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.system.OsConstants
import android.util.Log

import compat.PlatformApi26

import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.RoutePrefix
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.security.KeyStore
import java.util.Collections

class AndroidLibboxPlatform(
    private val service: GalvoFenTunnelService,
) : PlatformInterface {
    /**
     * Called for each socket libbox opens because usePlatformAutoDetectInterfaceControl returns
     * true; protecting the fd keeps that socket's traffic out of the tunnel so it cannot loop back
     * into it.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        service.protect(fd)
    }

    override fun openTun(options: TunOptions): Int {
        // A non-null Intent from prepare means the user has not granted VPN consent; this callback
        // cannot show that dialog, so it fails before building anything.
        if (VpnService.prepare(service) != null) {
            throw IllegalStateException("Android VPN permission is missing.")
        }
        val mtu = options.mtu
        val autoRoute = options.autoRoute
        // The newline-separated server list is joined with commas only for this log line;
        // addDnsServers parses the raw value on its own.
        val dnsServers = options.getDNSServerAddress().value.replace('\n', ',')
        Log.i("GalvoFenTunnel", "openTun requested mtu=$mtu autoRoute=$autoRoute dnsServers=$dnsServers.")

        val builder = service.Builder().setSession("galvofen")
        // Zero or negative MTUs fall back to 9000, so mtu 0 gives 9000 while 1500 stays 1500.
        builder.setMtu(options.mtu.takeIf { it > 0 } ?: 9000)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        addAddresses(builder, options)
        addRoutes(builder, options)
        addDnsServers(builder, options)
        addPackageRules(builder, options)

        // On releases below Android 10 the HTTP proxy request is silently ignored even when
        // enabled.
        if (options.isHTTPProxyEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setHttpProxy(
                ProxyInfo.buildDirectProxy(
                    options.getHTTPProxyServer(),
                    options.getHTTPProxyServerPort(),
                    options.getHTTPProxyBypassDomain().toList(),
                ),
            )
        }

        // A null result becomes an exception, so libbox never receives an invalid fd.
        val descriptor = builder.establish()
            ?: throw IllegalStateException("Android VPN interface could not be established.")
        // The service keeps the ParcelFileDescriptor object; libbox only ever sees its integer fd.
        service.setTunDescriptor(descriptor)
        service.onTunEstablished()
        Log.i("GalvoFenTunnel", "Android VPN interface established fd=${descriptor.fd}.")
        return descriptor.fd
    }

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner {
        // No lookup is made: every connection, whatever its arguments, is reported with user id -1
        // and empty names.
        return ConnectionOwner().also { owner ->
            owner.setUserId(-1)
            owner.setUserName("")
            owner.setAndroidPackageName("")
        }
    }

    /**
     * Reports the default interface once and registers no callback, so later network changes are
     * never pushed; the matching close method does nothing.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        val connectivityManager = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val linkProperties = network?.let(connectivityManager::getLinkProperties)
        val name = linkProperties?.interfaceName
        // With no active network, no interface name, or a failing lookup, the index is -1 and the
        // name is empty.
        val index = name
            ?.let { runCatching { NetworkInterface.getByName(it).index }.getOrNull() }
            ?: -1
        listener.updateDefaultInterface(name ?: "", index, false, false)
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) = Unit

    override fun getInterfaces(): NetworkInterfaceIterator {
        val connectivityManager = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        val result = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()

        // Only networks that have link properties, capabilities and an interface name, and whose
        // name matches a native interface, are reported; all others are skipped.
        connectivityManager.allNetworks.forEach { network ->
            val linkProperties = connectivityManager.getLinkProperties(network) ?: return@forEach
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return@forEach
            val interfaceName = linkProperties.interfaceName ?: return@forEach
            val nativeInterface = interfaces.firstOrNull { it.name == interfaceName } ?: return@forEach

            result += io.nekohasekai.libbox.NetworkInterface().also { iface ->
                iface.name = interfaceName
                iface.index = nativeInterface.index
                // Interface type codes handed to libbox.
                iface.type = when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0

                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1

                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2

                    else -> 3
                }
                // A failed MTU read leaves the field at its default instead of dropping the
                // interface.
                runCatching { iface.mtu = nativeInterface.mtu }
                iface.setDNSServer(
                    GalvoFenStringIterator(
                        linkProperties.dnsServers.mapNotNull { it.hostAddress },
                    ),
                )
                iface.setAddresses(
                    GalvoFenStringIterator(
                        nativeInterface.interfaceAddresses.mapNotNull(::toPrefix),
                    ),
                )
                iface.flags = toLibboxFlags(nativeInterface, capabilities)
                // Metered is the inverse of NET_CAPABILITY_NOT_METERED.
                iface.setMetered(!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
            }
        }

        return GalvoFenNetworkInterfaceIterator(result)
    }

    override fun underNetworkExtension(): Boolean = false

    override fun includeAllNetworks(): Boolean = false

    override fun clearDNSCache() = Unit

    override fun readWIFIState(): WIFIState? = null

    /**
     * Each certificate is base64-encoded with "\n" line separators and wrapped in PEM markers. A
     * failure anywhere stops the loop and returns the certificates collected so far, possibly
     * none.
     */
    override fun systemCertificates(): StringIterator {
        val certificates = mutableListOf<String>()
        runCatching {
            val keyStore = KeyStore.getInstance("AndroidCAStore").also { it.load(null, null) }
            val aliases = keyStore.aliases()
            while (aliases.hasMoreElements()) {
                val certificate = keyStore.getCertificate(aliases.nextElement())
                val encoded = PlatformApi26.mimeEncoder("\n".toByteArray(Charsets.UTF_8)).encodeToString(certificate.encoded)
                certificates += buildString {
                    append("-----BEGIN CERTIFICATE-----\n")
                    append(encoded)
                    append("\n-----END CERTIFICATE-----")
                }
            }
        }.onFailure { error ->
            Log.w("GalvoFenPlatform", "Unable to read Android CA store.", error)
        }
        return GalvoFenStringIterator(certificates)
    }

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    /**
     * Connection owners are read from procfs only below Android 10.
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun sendNotification(notification: Notification) {
        // A blank notification title is replaced with the fixed connecting text.
        service.updateStatusNotification(notification.title.ifBlank { "galvofen 正在连接" })
    }

    /**
     * IPv4 addresses are added before IPv6 ones, each with its own prefix length.
     */
    private fun addAddresses(builder: VpnService.Builder, options: TunOptions) {
        options.getInet4Address().forEachRoute { route ->
            builder.addAddress(route.address(), route.prefix())
        }
        options.getInet6Address().forEachRoute { route ->
            builder.addAddress(route.address(), route.prefix())
        }
    }

    /**
     * Without autoRoute no routes are added. Android 13 and later take the IpPrefix path, because
     * the IpPrefix addRoute and excludeRoute calls only exist from that release.
     */
    private fun addRoutes(builder: VpnService.Builder, options: TunOptions) {
        if (!options.autoRoute) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            addModernRoutes(builder, options)
            return
        }

        var hasRange = false
        options.getInet4RouteRange().forEachRoute { route ->
            hasRange = true
            builder.addRoute(route.address(), route.prefix())
        }
        // Only IPv4 falls back to a full default route here; with no IPv6 ranges, no IPv6 route is
        // added on this path.
        if (!hasRange) builder.addRoute("0.0.0.0", 0)

        options.getInet6RouteRange().forEachRoute { route ->
            builder.addRoute(route.address(), route.prefix())
        }
    }

    private fun addModernRoutes(builder: VpnService.Builder, options: TunOptions) {
        val inet4Routes = mutableListOf<IpPrefix>()
        options.getInet4RouteAddress().forEachRoute { route ->
            inet4Routes += route.toIpPrefix()
        }
        if (inet4Routes.isEmpty()) {
            builder.addRoute("0.0.0.0", 0)
        } else {
            inet4Routes.forEach { builder.addRoute(it) }
        }

        val inet6Routes = mutableListOf<IpPrefix>()
        options.getInet6RouteAddress().forEachRoute { route ->
            inet6Routes += route.toIpPrefix()
        }
        if (inet6Routes.isEmpty()) {
            builder.addRoute("::", 0)
        } else {
            inet6Routes.forEach { builder.addRoute(it) }
        }

        options.getInet4RouteExcludeAddress().forEachRoute { route ->
            builder.excludeRoute(route.toIpPrefix())
        }
        options.getInet6RouteExcludeAddress().forEachRoute { route ->
            builder.excludeRoute(route.toIpPrefix())
        }
    }

    private fun addDnsServers(builder: VpnService.Builder, options: TunOptions) {
        val rawDnsServers = runCatching {
            options.getDNSServerAddress()
                .value
                .split("\n", ",", " ")
                .map(String::trim)
                .filter(String::isNotBlank)
        }.getOrElse { emptyList() }
        // An empty result uses the fixed fallback address, so the tunnel always has at least one
        // DNS server.
        val dnsServers = rawDnsServers.ifEmpty { listOf("172.19.0.2") }

        dnsServers.forEach { builder.addDnsServer(it) }
    }

    /**
     * Includes are added before excludes. A failure for any single package, such as an uninstalled
     * name, is swallowed so the remaining entries still apply.
     */
    private fun addPackageRules(builder: VpnService.Builder, options: TunOptions) {
        val includePackage = options.getIncludePackage()
        while (includePackage.hasNext()) {
            runCatching { builder.addAllowedApplication(includePackage.next()) }
        }
        val excludePackage = options.getExcludePackage()
        while (excludePackage.hasNext()) {
            runCatching { builder.addDisallowedApplication(excludePackage.next()) }
        }
    }

    /**
     * The address is a literal, so getByName parses it rather than resolving a host name.
     */
    private fun RoutePrefix.toIpPrefix(): IpPrefix =
        IpPrefix(InetAddress.getByName(address()), prefix())

    /**
     * Consumes the iterator; a second call on the same iterator sees no routes.
     */
    private fun RoutePrefixIterator.forEachRoute(block: (RoutePrefix) -> Unit) {
        while (hasNext()) {
            block(next())
        }
    }

    /**
     * Drains the iterator, so it cannot be read again afterwards.
     */
    private fun StringIterator.toList(): List<String> =
        mutableListOf<String>().also { values ->
            while (hasNext()) {
                values += next()
            }
        }

    /**
     * Produces CIDR text, for example fe80::1%wlan0 with prefix 64 becomes "fe80::1/64". It
     * returns null when the interface address has no InetAddress, and mapNotNull drops those
     * entries.
     */
    private fun toPrefix(address: java.net.InterfaceAddress): String? {
        val hostAddress = address.address?.hostAddress ?: return null
        // Rebuilding IPv6 addresses from their raw bytes drops the scope suffix.
        val normalizedAddress = if (address.address is Inet6Address) {
            InetAddress.getByAddress(address.address.address).hostAddress
        } else {
            hostAddress
        }
        return "$normalizedAddress/${address.networkPrefixLength}"
    }

    /**
     * UP and RUNNING come from the network's INTERNET capability, not from the interface's own
     * state; loopback, point-to-point and multicast come from the native interface.
     */
    private fun toLibboxFlags(
        networkInterface: NetworkInterface,
        capabilities: NetworkCapabilities,
    ): Int {
        var flags = 0
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            flags = flags or OsConstants.IFF_UP or OsConstants.IFF_RUNNING
        }
        if (networkInterface.isLoopback) flags = flags or OsConstants.IFF_LOOPBACK
        if (networkInterface.isPointToPoint) flags = flags or OsConstants.IFF_POINTOPOINT
        if (networkInterface.supportsMulticast()) flags = flags or OsConstants.IFF_MULTICAST
        return flags
    }
}
