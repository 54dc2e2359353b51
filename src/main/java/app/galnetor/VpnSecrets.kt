package app.galnetor

import android.content.Context
import android.content.SharedPreferences
import app.galnetor.storage.VaultSettings
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Identidad y perfil de la VPN, cifrados como la sesión de VaultSettings pero con su propia clave.
 */
class VpnSecrets(val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("galnetor-vpn", Context.MODE_PRIVATE)

    /** Clave AES del Keystore de Android propia de la VPN, como la de la sesión. */
    private fun key(): SecretKey = VaultSettings(context).key("galnetor-vpn")

    /** Null si no se guardó nada con ese nombre; un fallo al descifrar se propaga. */
    @Synchronized
    fun load(name: String): String? {
        val raw = prefs.getString(name, null) ?: return null
        val parts = raw.split(':')
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.getDecoder().decode(parts[0])))
        return String(cipher.doFinal(Base64.getDecoder().decode(parts[1])))
    }

    @Synchronized
    fun save(name: String, value: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val stored = Base64.getEncoder().encodeToString(cipher.iv) + ":" +
            Base64.getEncoder().encodeToString(cipher.doFinal(value.toByteArray()))
        if (!prefs.edit().putString(name, stored).commit()) error("No se pudo guardar la identidad VPN")
    }
}
