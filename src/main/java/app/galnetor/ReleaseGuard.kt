package app.galnetor

object ReleaseGuard {
    fun mayRelease(automaticEnabled: Boolean, deletionApproved: Boolean, lowSpace: Boolean, sameAccount: Boolean,
        sameFolders: Boolean, metadataPersisted: Boolean, originalBytes: Long, originalHash: String,
        currentBytes: Long?, currentHash: String?, remoteBytes: Long?, remoteHash: String?,
        sameModifiedTime: Boolean): Boolean =
        automaticEnabled && deletionApproved && lowSpace && sameAccount && sameFolders && metadataPersisted &&
            originalBytes > 0 && originalHash.length == 64 && currentBytes == originalBytes &&
            remoteBytes == originalBytes && currentHash == originalHash && remoteHash == originalHash &&
            sameModifiedTime
}
