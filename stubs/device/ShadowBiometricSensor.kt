// Stands in for the biometric sensor behind android.hardware.biometrics.BiometricPrompt (the framework
// prompt that androidx.biometric.BiometricPrompt drives on API 28+). Robolectric's own shadow never answers
// by itself and, when told to, hands back no CryptoObject; this one answers at once through the caller's
// executor (androidx passes one on the main thread) with the same CryptoObject, as a user touching the
// sensor would. Set `outcome` to a BiometricPrompt.BIOMETRIC_ERROR_* code to get that error instead.
// It replaces org.robolectric.shadows.ShadowBiometricPrompt (so that one's static controls do nothing).
package device

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = BiometricPrompt::class, minSdk = 28)
class ShadowBiometricSensor {
    @Implementation
    protected fun authenticate(
        crypto: BiometricPrompt.CryptoObject?,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) = answer(crypto, cancel, executor, callback)

    @Implementation
    protected fun authenticate(cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) =
        answer(null, cancel, executor, callback)

    private fun answer(
        crypto: BiometricPrompt.CryptoObject?,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        calls++
        val code = outcome
        executor.execute {
            when {
                cancel.isCanceled -> {}
                code == 0 -> callback.onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC),
                )
                else -> callback.onAuthenticationError(code, "Biometric stand-in error $code")
            }
        }
    }

    companion object {
        /** 0: the user authenticates; otherwise the error code the prompt reports. */
        @JvmStatic var outcome = 0

        /** How many prompts were shown in this test. */
        @JvmStatic var calls = 0

        /** Called by StandInApplication.onCreate: Robolectric runs @Resetter only for its own shadows. */
        @JvmStatic fun reset() {
            outcome = 0
            calls = 0
        }
    }
}
