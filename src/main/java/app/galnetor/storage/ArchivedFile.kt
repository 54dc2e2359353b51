package app.galnetor.storage

/**
 * One row of the catalog's files table, field for field. id is the SHA-256 of the source URI (or of
 * "remote:" plus the path for copies listed only by the server); cloudOnly marks a file whose
 * original is no longer on the device.
 */
data class ArchivedFile(
    val scope: String,
    val id: String,
    val name: String,
    val mime: String,
    val uri: String,
    val remote: String,
    val bytes: Long,
    val hash: String,
    val modified: Long,
    val cloudOnly: Boolean,
)
