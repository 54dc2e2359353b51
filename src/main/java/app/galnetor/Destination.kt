/*
 * Immutable value of key, label and glyph, compared by all three fields.
 */
package app.galnetor

internal data class Destination(val key: String, val label: String, val glyph: String)
