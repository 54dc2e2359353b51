/*
 * Wraps the account and access HTTP API of a paired PC. The constructor rejects any address that
 * is not a bare http or https origin, so each route can be appended to it directly. Every call
 * goes through request: when a serverId is stored, it first checks that the health endpoint
 * reports that same ID, then sends the call with the bearer token and JSON body, and turns a
 * non-success status into AccountApiError. The wrappers only choose the route, verb and body
 * fields, and the later group converts MiB quotas or gives alias names.
 */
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
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * An empty token sends no Authorization header, and a blank serverId skips the health check.
 */
class AccountApi(val address: String, val token: String = "", val serverId: String = "") {
    init {
        val url = Url(address)
        val valid = url.protocol in setOf(URLProtocol.HTTP, URLProtocol.HTTPS) &&
            url.user.isNullOrEmpty() && url.password.isNullOrEmpty() &&
            url.encodedPath.let { it.isEmpty() || it == "/" } &&
            url.parameters.isEmpty() && url.fragment.isEmpty()
        // require throws IllegalArgumentException with this message, so no instance exists with an
        // unusable address.
        require(valid) { "Usa la dirección base del PC, sin rutas, credenciales ni parámetros" }
    }
    /**
     * This delegates to the primary constructor, so connection values go through the same address
     * check.
     */
    constructor(connection: VaultConnection): this(connection.address, connection.token, connection.serverId)

    fun secureAccess() {
        val url = Url(address)
        // Plain http is accepted only when the host is one of these three literal names. Otherwise
        // this throws IllegalArgumentException.
        require(url.protocol == URLProtocol.HTTPS || url.host in setOf("localhost", "", "::1")) {
            "Configura HTTPS en tu PC para usar biometría o códigos de acceso."
        }
    }

    /**
     * Any body, success or error, is parsed as JSON first. An empty or non-JSON body therefore
     * makes this throw the parser's exception rather than AccountApiError.
     */
    suspend fun request(route: String, method: HttpMethod = HttpMethod.Get, data: JsonObject? = null): JsonElement {
        // Make sure the paired server is still the same one before sending anything
        if (serverId.isNotBlank()) {
            // This check is sent without the bearer token. It costs one extra round trip on every
            // call when serverId is set.
            val health = accountClient.request {
                url("${address.trimEnd('/')}/api/health")
                this.method = HttpMethod.Get
            }
            // A missing serverId field compares as null, so it also counts as a changed server.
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
            // When the body is not an object or has no message, the text falls back to the code,
            // e.g. "Error 404".
            throw AccountApiError(response.status.value, (body as? JsonObject)?.get("message")?.jsonPrimitive?.content ?: "Error ${response.status.value}")
        }
        // Callers that add .jsonArray or .jsonObject throw IllegalArgumentException if the server
        // returns the other shape.
        return body
    }

    // Account administration (admin token). Quotas travel in bytes.
    suspend fun users(): JsonArray = request("/api/users").jsonArray
    suspend fun storage(): JsonObject = request("/api/storage").jsonObject
    suspend fun create(name: String, password: String, quotaBytes: Long) = request("/api/users", HttpMethod.Post, buildJsonObject { put("name", name); put("password", password); put("quotaBytes", quotaBytes) })
    /**
     * rename, setRole, setStatus and reset all PUT to the same route, each with a body holding
     * only the one field it changes.
     */
    suspend fun rename(id: String, name: String) = request("/api/users/$id", HttpMethod.Put, buildJsonObject { put("name", name) })
    suspend fun setRole(id: String, admin: Boolean) = request("/api/users/$id", HttpMethod.Put, buildJsonObject { put("admin", admin) })
    suspend fun setStatus(id: String, enabled: Boolean) = request("/api/users/$id", HttpMethod.Put, buildJsonObject { put("enabled", enabled) })
    suspend fun reset(id: String, password: String) = request("/api/users/$id", HttpMethod.Put, buildJsonObject { put("password", password) })
    suspend fun setQuota(id: String, bytes: Long) = request("/api/users/$id/quota", HttpMethod.Put, buildJsonObject { put("quotaBytes", bytes) })
    suspend fun delete(id: String) = request("/api/users/$id", HttpMethod.Delete)
    suspend fun collectionPreview(id: String): JsonArray = request("/api/users/$id/collection").jsonArray
    /**
     * Paths are sent as a JSON array of strings, in list order.
     */
    suspend fun collect(id: String, limitBytes: Long, paths: List<String>) = request("/api/users/$id/collection", HttpMethod.Post, buildJsonObject { put("limitBytes", limitBytes); putJsonArray("paths") { paths.forEach { add(it) } } })
    // Opens a session on that user's files: {"token","userId","username","admin","serverId"}.
    suspend fun openUser(id: String): ServerSession = request("/api/users/$id/access", HttpMethod.Post).jsonObject

    // The same calls in the forms of the other screen versions. A quota in MiB; null is "Sin límite",
    // sent as the largest quota.
    suspend fun listUsers(): List<UserSummary> = users().map { UserSummary(it.jsonObject) }
    suspend fun createUser(name: String, password: String, mib: Long?) = create(name, password, quotaInBytes(mib))
    suspend fun changeQuota(id: String, mib: Long?) = setQuota(id, quotaInBytes(mib))
    /**
     * Overloads choose the unit: setQuota("u", 10) takes this Int version and means 10 MiB, while
     * setQuota("u", 10L) sends 10 bytes.
     */
    suspend fun setQuota(id: String, mb: Int) = setQuota(id, quotaInBytes(mb.toLong()))
    suspend fun setActive(id: String, enabled: Boolean) = setStatus(id, enabled)
    suspend fun setEnabled(id: String, enabled: Boolean) = setStatus(id, enabled)

    // Access tickets and phone registration.
    suspend fun requestAccess(kind: String, username: String, clientName: String, accountId: String? = null) = request("/api/access/start", HttpMethod.Post, buildJsonObject { put("kind", kind); put("username", username); put("clientName", clientName); put("accountId", accountId) })
    /**
     * keyId is likewise sent as JSON null when absent.
     */
    suspend fun approveRequest(id: String, signature: String, keyId: String?) = request("/api/access/$id/signature", HttpMethod.Post, buildJsonObject { put("keyId", keyId); put("signature", signature) })
    suspend fun denyRequest(id: String) = request("/api/access/$id/deny", HttpMethod.Post)
    suspend fun requestRegistration(username: String, device: String, invitation: String): JsonObject = request("/api/pairing/start", HttpMethod.Post, buildJsonObject { put("invitation", invitation); put("username", username); put("deviceName", device) }).jsonObject
}
