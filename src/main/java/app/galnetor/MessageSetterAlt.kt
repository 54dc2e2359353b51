package app.galnetor

import androidx.compose.runtime.MutableState

/**
 * Callback form of a plain write of value into message.
 */
private class MessageSetterAlt(private val message: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        message.value = value
    }
}
