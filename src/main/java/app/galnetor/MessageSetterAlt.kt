package app.galnetor

import androidx.compose.runtime.MutableState

/**
 * Callback form of a plain write of value into messageDelegate.
 */
private class MessageSetterAlt(private val messageDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        messageDelegate.value = value
    }
}
