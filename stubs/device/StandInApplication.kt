// Stands in for the process start-up of an Android device, which registers the "AndroidKeyStore" JCA
// provider before any app code runs; Robolectric's default Application does not. The app has no
// Application class of its own, so robolectric.properties names this one (application=device.StandInApplication).
// Robolectric makes a new Application for every test, so this also gives each test an empty key store and
// resets the static controls of the shadows here.
package device

import android.app.Application

class StandInApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidKeyStoreProvider.install()
        ShadowBiometricSensor.reset()
        ShadowGoBackend.reset()
    }
}
