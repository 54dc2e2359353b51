package app.galnetor

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AccountApi(val address: String, val token: String = "", val serverId: String = "") {
    init {
        val url = Url(address)
        val valid = url.protocol in setOf(URLProtocol.HTTP, URLProtocol.HTTPS) &&
            url.user.isNullOrEmpty() && url.password.isNullOrEmpty() &&
            url.encodedPath.let { it.isEmpty() || it == "/" } &&
            url.parameters.isEmpty() && url.fragment.isEmpty()
        require(valid) { "Usa la dirección base del PC, sin rutas, credenciales ni parámetros" }
    }
    constructor(connection: VaultConnection): this(connection.address, connection.token, connection.serverId)

    fun secureAccess() {
        val url = Url(address)
        require(url.protocol == URLProtocol.HTTPS || url.host in setOf("localhost", "", "::1")) {
            "Configura HTTPS en tu PC para usar biometría o códigos de acceso."
        }
    }

    suspend fun request(route: String, method: HttpMethod = HttpMethod.Get, data: JsonObject? = null): JsonElement {
        // Make sure the paired server is still the same one before sending anything
        if (serverId.isNotBlank()) {
            val health = accountClient.request {
                url("${address.trimEnd('/')}/api/health")
                this.method = HttpMethod.Get
            }
            if (!health.status.isSuccess() || Json.parseToJsonElement(health.bodyAsText()).jsonObject["serverId"]?.jsonPrimitive?.content != serverId)
                throw IllegalStateException("El ID del servidor cambió. Vuelve a enlazar tu PC.")
        }
        val response = accountClient.request {
            url("${address.trimEnd('/')}$route")
            this.method = method
            if (token.isNotEmpty()) bearerAuth(token)
            if (data != null) {
                contentType(ContentType.Application.Json)
                setBody(data.toString())
            }
        }
        val body = Json.parseToJsonElement(response.bodyAsText())
        if (!response.status.isSuccess()) {
            throw AccountApiError(response.status.value, (body as? JsonObject)?.get("message")?.jsonPrimitive?.content ?: "Error ${response.status.value}")
        }
        return body
    }
}
