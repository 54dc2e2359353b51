/*
 * Serializable VPN profile that checks its fields and renders a WireGuard config; wireguard()
 * calls validate() first, so bad fields throw IllegalArgumentException instead of producing text.
 */
package app.galnetor

import kotlinx.serialization.Serializable

@Serializable class NativeVpnProfile(val address: String, val hubKey: String, val endpoint: String, val endpointPort: Int, val privateKey: String) {
  /**
   * Leaves out both keys, so logging a profile never prints them.
   */
  override fun toString(): String = "NativeVpnProfile(address=$address, keys=redacted)"

  fun validate() {
    require(Regex("10\\.77\\.0\\.[0-9]{1,3}").matches(address) &&
      address.substringAfterLast('.').toInt().let { it in 2..254 }) { "Dirección VPN fuera de la red de GalneTor" }
    require(Regex("[A-Za-z0-9+/]{43}=").matches(hubKey) && Regex("[A-Za-z0-9+/]{43}=").matches(privateKey)) { "Clave VPN no válida" }
    require(Regex("[a-zA-Z0-9][a-zA-Z0-9.-]{0,252}").matches(endpoint) && endpointPort in 1..65535) { "Destino VPN no válido" }
  }

  fun wireguard(): String {
    validate()
    return "[Interface]\nPrivateKey = $privateKey\nAddress = $address/32\nMTU = 1280\n\n[Peer]\nPublicKey = $hubKey\nEndpoint = $endpoint:$endpointPort\nAllowedIPs = 10.77.0.0/24\nPersistentKeepalive = 25\n"
  }
}
