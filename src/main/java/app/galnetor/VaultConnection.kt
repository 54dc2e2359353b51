/*
 * Holds connection values; serverId and username default to empty strings when omitted.
 */
package app.galnetor

data class VaultConnection(val address: String, val token: String, val userId: String,
    val serverId: String = "",
    val username: String = "")
