/*
 * One local file entry: name, optional URI, byte size and optional archive record.
 */
package app.galnetor

import app.galnetor.storage.ArchivedFile

internal data class LocalRow(val name: String, val uri: String?, val bytes: Long, val record: ArchivedFile?)
