/*
 * Holds the connection QR fields; an empty invitation with zero expiry means there is no
 * invitation.
 */
package app.galnetor

data class QrServer(
    val id: String,
    val name: String,
    val address: String,
    val invitation: String = "",
    val expiresAt: Long = 0)
