/*
 * Composable VPN controls that connect a form's enroll, connect and disconnect actions to
 * AndroidNativeVpn and run each action as a coroutine. When first shown, it loads the saved
 * identity and then polls traffic stats until it leaves the screen. Connecting first asks the
 * system for VPN consent when needed. A shared busy flag and the onMessage callback report
 * progress and errors back to the form.
 */
package app.galnetor

import android.app.Activity
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun RemoteSetupButton(onMessage: (String) -> Unit) {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // Remembered across recompositions; it is true while a runWork coroutine is running, and the
    // form receives it as busy.
    val busy = remember { mutableStateOf(false) }

    // Receives the result of the system VPN consent screen launched from onConnect; only RESULT_OK
    // goes on to connect.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            runWork(scope, onMessage, busy) { AndroidNativeVpn.connect(context) }
        } else {
            onMessage("Permiso VPN cancelado. No se cambió la conexión.")
        }
    }

    // The Unit key starts this effect once per entry into composition; leaving cancels it, which
    // stops the polling loop.
    LaunchedEffect(Unit) {
        try { AndroidNativeVpn.load(context) } catch (_: Exception) { onMessage("No se pudo leer la identidad VPN guardada") }
        // Refresh the VPN stats every 3 seconds while the effect is active
        while (isActive) {
            // runCatching keeps one failed stats read from ending the polling.
            runCatching { AndroidNativeVpn.updateStats() }
            delay(3_000)
        }
    }

    NativeVpnForm(
        status = AndroidNativeVpn.status,
        address = AndroidNativeVpn.profile?.address,
        busy = busy.value,
        onEnroll = { url, invitation, name -> runWork(scope, onMessage, busy) { AndroidNativeVpn.enroll(context, url, invitation, name) } },
        onConnect = {
            val intent = VpnService.prepare(context)
            if (intent == null) runWork(scope, onMessage, busy) { AndroidNativeVpn.connect(context) }
            else launcher.launch(intent)
        },
        onDisconnect = { runWork(scope, onMessage, busy) { AndroidNativeVpn.disconnect(context) } },
    )
}

/**
 * Exceptions reach onMessage, with a fallback text when the message is null; finally clears busy
 * on success, failure or cancellation.
 */
private fun runWork(scope: CoroutineScope, onMessage: (String) -> Unit, busy: MutableState<Boolean>, block: suspend () -> Unit) {
    scope.launch {
        busy.value = true
        try { block() } catch (e: Exception) { onMessage(e.message ?: "No se pudo configurar la VPN") } finally { busy.value = false }
    }
}
