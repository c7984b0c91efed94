/*
 * Holds one snapshot of a tunnel session and flattens it into a map keyed by field name, with the
 * protocol sent as its wire name. Only stage must be given; protocol defaults to AUTO and every
 * other field to null.
 */
package com.galvofen.galvofen_app.tunnel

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
     * Null fields stay in the map as null entries, so all eleven keys are always present.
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
