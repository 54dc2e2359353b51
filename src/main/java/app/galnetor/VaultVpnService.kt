/*
 * Runs the VPN as a foreground service. Each start command posts an ongoing, low-importance
 * notification. A volatile started flag is set once the service is in the foreground and cleared
 * in onDestroy, so other threads can poll it.
 */
package app.galnetor

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Servicio en primer plano que mantiene viva la VPN mientras el túnel está activo.
 * AndroidNativeVpn espera a started antes de levantar el túnel.
 */
class VaultVpnService : VpnService() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannel(CHANNEL, "VPN de GalneTor", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.galnetor_launcher_foreground)
            .setContentTitle("GalneTor VPN")
            .setContentText("Túnel activo hacia tu servidor")
            .setOngoing(true)
            .build()
        // startForeground comes before started = true, so a reader that sees true knows the
        // notification is already posted.
        startForeground(NOTIFICATION_ID, notification)
        started = true
        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // started stays false until the next explicit start.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        started = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "galnetor-vpn"
        private const val NOTIFICATION_ID = 7701

        @Volatile
        var started = false
            private set
    }
}
