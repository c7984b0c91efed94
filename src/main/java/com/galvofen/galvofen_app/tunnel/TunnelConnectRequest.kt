/*
 * Turns a connect request arriving over a Flutter method channel into a typed value and back into
 * a map. fromMethodCall reads each argument by key and fills any gap with a default, while toMap
 * writes the same keys and sends the protocol as its wire name.
 */
package com.galvofen.galvofen_app.tunnel

import io.flutter.plugin.common.MethodCall

data class TunnelConnectRequest(
    val nodeId: String,
    val nodeName: String,
    val regionCode: String,
    val protocol: TunnelProtocolName,
    val proxyMode: String,
    val allowAutoFailover: Boolean,
    val connectionConfig: Map<String, Any?>,
) {
    /**
     * The keys match the ones fromMethodCall reads, and the protocol goes out as wireName, the
     * form that fromWireName takes in.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "nodeId" to nodeId,
        "nodeName" to nodeName,
        "regionCode" to regionCode,
        "protocol" to protocol.wireName,
        "proxyMode" to proxyMode,
        "allowAutoFailover" to allowAutoFailover,
        "connectionConfig" to connectionConfig,
    )

    companion object {
        // Absent arguments get defaults: a missing string becomes empty, a missing or blank
        // proxyMode becomes "smart", allowAutoFailover becomes true and connectionConfig becomes
        // an empty map.
        fun fromMethodCall(call: MethodCall): TunnelConnectRequest {
            return TunnelConnectRequest(
                nodeId = call.argument<String>("nodeId").orEmpty(),
                nodeName = call.argument<String>("nodeName").orEmpty(),
                regionCode = call.argument<String>("regionCode").orEmpty(),
                // "!!" makes Companion the Java enum's static field, not its nested class.
                protocol = TunnelProtocolName.Companion!!.fromWireName(call.argument<String>("protocol")),
                proxyMode = call.argument<String>("proxyMode").orEmpty().ifBlank { "smart" },
                allowAutoFailover = call.argument<Boolean>("allowAutoFailover") ?: true,
                connectionConfig = call.argument<Map<String, Any?>>("connectionConfig") ?: emptyMap(),
            )
        }
    }
}
