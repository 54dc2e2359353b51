/*
 * Provides a Runnable whose run cancels the given biometric prompt's authentication.
 */
package app.galnetor

import androidx.biometric.BiometricPrompt

private class BiometricCancelRunnable(
    private val prompt: BiometricPrompt,
) : Runnable {
    override fun run() {
        prompt.cancelAuthentication()
    }
}
