/*
 * Exposes publicKey for an alias under a separate suspend name.
 */
package app.galnetor

suspend fun encodedPublicKey(alias: String): String = publicKey(alias)
