package com.galvofen.galvofen_app.tunnel

import F0.f_2

/**
 * Only stage is required. Protocol defaults to AUTO and every other field to null.
 */
data class TunnelSessionSnapshot(
    val stage: String,
    val protocol: TunnelProtocolName = TunnelProtocolName.AUTO,
    val sessionId: String? = null,
    val nodeName: String? = null,
    val updatedAt: String? = null,
    val connectedAt: String? = null,
    val latencyMs: Int? = null,
    val throughputMbps: Double? = null,
    val message: String? = null,
    val nodeId: String? = null,
    val regionCode: String? = null,
) {
    /**
     * Java's form of a call with default arguments: each bit of mask names a parameter that takes
     * its default. Callers pass null for those, so only the protocol's default, AUTO, is applied.
     */
    constructor(
        stage: String,
        protocol: TunnelProtocolName?,
        sessionId: String?,
        nodeName: String?,
        updatedAt: String?,
        connectedAt: String?,
        latencyMs: Int?,
        throughputMbps: Double?,
        message: String?,
        nodeId: String?,
        regionCode: String?,
        mask: Int,
        marker: f_2?,
    ) : this(
        stage,
        if (mask and 2 != 0) TunnelProtocolName.AUTO else protocol!!,
        sessionId,
        nodeName,
        updatedAt,
        connectedAt,
        latencyMs,
        throughputMbps,
        message,
        nodeId,
        regionCode,
    )

    /**
     * Null fields stay in the map as keys with null values instead of being left out.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "stage" to stage,
        "protocol" to protocol.wireName,
        "sessionId" to sessionId,
        "nodeName" to nodeName,
        "updatedAt" to updatedAt,
        "connectedAt" to connectedAt,
        "latencyMs" to latencyMs,
        "throughputMbps" to throughputMbps,
        "message" to message,
        "nodeId" to nodeId,
        "regionCode" to regionCode,
    )
}
