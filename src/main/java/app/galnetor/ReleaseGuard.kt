/*
 * Decides whether a local copy may be released. Every flag must be true, and the local length and
 * 64-character hash must match both the current and the remote values. A null value never matches.
 */
package app.galnetor

object ReleaseGuard {
    fun mayRelease(enabled: Boolean, release: Boolean, lowSpace: Boolean, secureTransport: Boolean,
        sameRegisteredTrees: Boolean, catalogRecordCurrent: Boolean, localLength: Long, localHash: String,
        currentLength: Long?, currentHash: String?, remoteLength: Long?, remoteHash: String?,
        sourceStable: Boolean): Boolean =
        enabled && release && lowSpace && secureTransport && sameRegisteredTrees && catalogRecordCurrent &&
            localLength > 0 && localHash.length == 64 && currentLength == localLength &&
            remoteLength == localLength && currentHash == localHash && remoteHash == localHash &&
            sourceStable
}
