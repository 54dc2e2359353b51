/*
 * Talks to a paired server over HTTP, using the connection's address and bearer token, and keeps
 * the local catalog in step with the server's library. Each request first checks the server's
 * health id against the stored one, unless no id is stored. Generic requests go through call,
 * which turns any non-2xx answer into an exception. The folder, register and importLibrary methods
 * are built on call; receipt and upload make their own requests, so that a 404 can return null and
 * an upload body can be streamed. Every request uses one shared client defined in the companion.
 */
package app.galnetor.storage

import android.content.Context

import androidx.documentfile.provider.DocumentFile

import app.galnetor.VaultConnection

import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import okio.BufferedSink

class CloudHttp(val connection: VaultConnection) {
    /**
     * The route is appended to the address with trailing slashes removed, so a trailing slash
     * never doubles. The optional path becomes a query parameter named path, and a malformed
     * address makes toHttpUrl throw.
     */
    fun url(route: String, path: String? = null) = (connection.address.trimEnd('/') + route)
        .toHttpUrl().newBuilder().apply { path?.let { addQueryParameter("path", it) } }.build()

    // Refuses to talk to a server whose id differs from the one paired with this connection.
    private fun verifyIdentity() {
        // With no stored id, the identity check is skipped entirely.
        if (connection.serverId.isBlank()) return
        // The health request carries no Authorization header, and a non-2xx answer counts as a
        // mismatch.
        val current = client.newCall(Request.Builder().url(connection.address.trimEnd('/') + "/api/health").build())
            .execute().use { response -> response.isSuccessful && Json.parseToJsonElement(response.body!!.string()).jsonObject["serverId"]?.jsonPrimitive?.content == connection.serverId }
        if (!current) error("El ID del PC cambió. Vuelve a escanear su QR antes de transferir archivos.")
    }

    fun call(
        route: String,
        method: String = "GET",
        body: RequestBody? = null,
        path: String? = null
    ): Response {
        // Every call costs one extra health round trip before the real request.
        verifyIdentity()
        val response = client.newCall(
            Request.Builder().url(url(route, path)).header("Authorization", "Bearer ${connection.token}")
                .method(method, body).build()
        ).execute()
        // The body is read up to 200 characters and the response is closed before throwing, so the
        // failed connection is released. A 401 gets its own message.
        if (!response.isSuccessful) {
            val code = response.code
            val detail = response.body?.string()?.take(200)
            response.close()
            error(
                if (code == HTTP_UNAUTHORIZED) "Sesión vencida. Vuelve a iniciar sesión."
                else "Servidor $code: $detail"
            )
        }
        // The caller owns the returned response and must close it, as folder and register do.
        return response
    }

    fun folder(path: String) {
        call(
            "/api/folders",
            "POST",
            buildJsonObject { put("path", path) }.toString().toRequestBody("application/json".toMediaType())
        ).close()
    }

    fun register(file: ArchivedFile, thumbnail: String?) {
        call(
            "/api/library",
            "POST",
            buildJsonObject {
                put("path", file.remote); put("name", file.name); put("mime", file.mime); put("bytes", file.bytes)
                put("sha256", file.hash); put("modified", file.modified)
                // When thumbnail is null the key is left out of the JSON rather than sent as null.
                if (thumbnail != null) put("thumbnail", thumbnail)
            }.toString().toRequestBody("application/json".toMediaType())
        ).close()
    }

    fun importLibrary(context: Context) {
        val scope = VaultSettings(context).scope(connection)
        // This snapshot is taken before syncing and is used both for matching and for finding
        // stale entries.
        val previous = VaultCatalog(context).use { it.list(scope) }
        val array = call("/api/library").use { Json.parseToJsonElement(it.body!!.string()).jsonArray }
        VaultCatalog(context).use { db ->
            val retained = linkedSetOf<String>()
            for (item in array) {
                val value = item.jsonObject
                val remote = value.getValue("path").jsonPrimitive.content
                val hash = value.getValue("sha256").jsonPrimitive.content
                val bytes = value.getValue("bytes").jsonPrimitive.long
                // Entries are matched by remote path first. Failing that, they are matched by
                // equal hash and size, but only when exactly one unclaimed entry fits, so two
                // local copies with the same hash both stay unmatched.
                val existing =
                    previous.firstOrNull { it.remote == remote } ?: previous.filter { it.hash == hash && it.bytes == bytes && it.id !in retained }
                    .singleOrNull()
                // A matched record keeps its id and other fields and takes the server's name and
                // path. A new record gets an id from sha over "remote:" plus the path.
                val record = existing?.copy(name = value.getValue("name").jsonPrimitive.content, remote = remote)
                    ?: ArchivedFile(
                        scope, sha("remote:$remote".toByteArray()), value.getValue("name").jsonPrimitive.content,
                        value.getValue("mime").jsonPrimitive.content, "", remote, bytes, hash,
                        value.getValue("modified").jsonPrimitive.long, true
                    )
                db.save(record)
                // Recording the id stops one local entry from being claimed twice through the hash
                // fallback.
                retained += record.id
            }
            // Local entries no longer listed by the server are dropped, unless they changed meanwhile.
            previous.filter { it.id !in retained }.forEach { stale ->
                if (db.find(scope, stale.id) == stale) {
                    db.ignore(scope, stale.uri, stale.hash)
                    db.remove(scope, stale.id)
                    thumbnailFile(context, scope, stale.id).delete()
                }
            }
        }
    }

    /**
     * This returns size and hash for an existing file and null on 404; any other failure throws.
     */
    fun receipt(path: String): Pair<Long, String>? {
        verifyIdentity()
        client.newCall(
            Request.Builder().url(url("/api/file-info", path)).header("Authorization", "Bearer ${connection.token}")
                .build()
        ).execute().use { response ->
            if (response.code == HTTP_NOT_FOUND) return null
            if (!response.isSuccessful) error("No se pudo verificar la copia: ${response.code}")
            val info = Json.parseToJsonElement(response.body!!.string()).jsonObject
            return info.getValue("bytes").jsonPrimitive.long to info.getValue("sha256").jsonPrimitive.content
        }
    }

    fun upload(context: Context, document: DocumentFile, remote: String, expected: Pair<Long, String>) {
        verifyIdentity()
        val body = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()
            // The declared length is the announced size, not the file's current size.
            override fun contentLength() = expected.first
            // Streams the document and checks that size and hash still match what was announced.
            override fun writeTo(sink: BufferedSink) {
                val digest = MessageDigest.getInstance("SHA-256")
                var copied = 0L
                // If the resolver returns null, the !! throws before anything is written.
                context.contentResolver.openInputStream(document.uri)!!.use { input ->
                    val buffer = ByteArray(BUFFER)
                    while (true) {
                        val size = input.read(buffer)
                        if (size < 0) break
                        copied += size; digest.update(buffer, 0, size); sink.write(buffer, 0, size)
                    }
                }
                // The hash is compared as lowercase hex after all bytes are sent, so a changed
                // file fails the request during writeTo.
                if (copied != expected.first || digest.digest().joinToString("") { "%02x".format(it) } != expected.second) {
                    error("El archivo cambió durante la subida")
                }
            }
        }
        client.newCall(
            Request.Builder().url(url("/api/files", remote)).header("Authorization", "Bearer ${connection.token}")
                .header("X-GalneTor-Sha256", expected.second).put(body).build()
        ).execute().use { if (!it.isSuccessful) error("No se pudo subir: ${it.code}") }
    }

    companion object {
        private const val HTTP_UNAUTHORIZED = 401
        private const val HTTP_NOT_FOUND = 404
        private const val BUFFER = 65536
        /**
         * Redirects are disabled, so a 3xx answer is not successful and fails like any other
         * error.
         */
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS).followRedirects(false).build()
    }
}
