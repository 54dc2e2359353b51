// Stands in for the process start-up of an Android device, which registers the "AndroidKeyStore" JCA
// provider before any app code runs; Robolectric's default Application does not. The app has no
// Application class of its own, so robolectric.properties names this one (application=device.StandInApplication).
// Robolectric makes a new Application for every test, so this also gives each test an empty key store and
// resets the static controls of the shadows here. WorkManager's start-up provider (declared in the app's
// manifest) does not run under Robolectric, so WorkManager is initialised here for each test, as it would be.
// Robolectric's StatFs reports a disk with no space at all; the device's storage stands in as this machine's disk.
package device

import android.app.Application
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.shadows.ShadowStatFs

class StandInApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidKeyStoreProvider.install()
        ShadowBiometricSensor.reset()
        ShadowGoBackend.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val disk = dataDir
        fun blocks(bytes: Long) = minOf(bytes / 4096, Int.MAX_VALUE.toLong()).toInt()
        ShadowStatFs.registerStats("/", blocks(disk.totalSpace), blocks(disk.freeSpace), blocks(disk.usableSpace))
    }
}
