// Stand-in for the GalneTor PC server (the real one can't be had here), written only from the
// Android app's own calls in src/main/java. Core: start/reset, persistence, HTTP plumbing, sessions.
package pcserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.*

const val GiB = 1L shl 30
const val MiB = 1L shl 20

class Fail(val status: Int, message: String) : Exception(message)
fun fail(status: Int, message: String): Nothing = throw Fail(status, message)

fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map(::js))
    is Unit -> obj("ok" to true)
    else -> error("No JSON for ${v::class}")
}
fun obj(vararg p: Pair<String, Any?>) = JsonObject(p.associate { it.first to js(it.second) })

private val random = SecureRandom()
fun bytes(n: Int) = ByteArray(n).also(random::nextBytes)
fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
fun token(n: Int = 32): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(n))
fun digits(n: Int) = (1..n).joinToString("") { random.nextInt(10).toString() }
fun now() = System.currentTimeMillis()
fun same(a: String?, b: String?) = a != null && b != null && MessageDigest.isEqual(a.toByteArray(), b.toByteArray())
fun sha256(input: InputStream): String = input.use {
    val d = MessageDigest.getInstance("SHA-256"); val buf = ByteArray(65536)
    while (true) { val n = it.read(buf); if (n < 0) break; d.update(buf, 0, n) }
    hex(d.digest())
}

private const val ITER = 60_000
private fun pbkdf2(p: String, salt: ByteArray, iter: Int) =
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(p.toCharArray(), salt, iter, 256)).encoded
fun hashPassword(p: String): String {
    val salt = bytes(16); val b = Base64.getEncoder()
    return "pbkdf2-sha256$$ITER$${b.encodeToString(salt)}$${b.encodeToString(pbkdf2(p, salt, ITER))}"
}
fun checkPassword(p: String, stored: String): Boolean = runCatching {
    val (_, iter, salt, hash) = stored.split('$'); val d = Base64.getDecoder()
    MessageDigest.isEqual(pbkdf2(p, d.decode(salt), iter.toInt()), d.decode(hash))
}.getOrDefault(false)

@Serializable class User(val id: String, var name: String, var hash: String, var admin: Boolean, var enabled: Boolean, var quotaBytes: Long)
@Serializable class Key(val id: String, val userId: String, val name: String, val publicKey: String, val created: Long)
@Serializable class Lib(val path: String, val name: String, val mime: String, val bytes: Long, val sha256: String, val modified: Long, val thumbnail: String? = null)
@Serializable class Peer(val name: String, val publicKey: String, val address: String)
@Serializable class Store(
    val users: MutableList<User> = mutableListOf(), val keys: MutableList<Key> = mutableListOf(),
    var reserveGb: Long = 1, var reservePercent: Long = 5, var limitGb: Long = 0,
    var name: String = "GalneTor PC", var publicAddress: String = "",
    val library: MutableMap<String, MutableList<Lib>> = mutableMapOf(), val peers: MutableList<Peer> = mutableListOf(),
)
class Session(val userId: String, val expires: Long)

/** One request: JSON body, query, path ids and the signed-in user. */
class Call(val ex: HttpExchange, val ids: List<String>) {
    var responded = false
    val query: Map<String, String> by lazy {
        (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split('=', limit = 2)
            URLDecoder.decode(kv[0], Charsets.UTF_8) to URLDecoder.decode(kv.getOrElse(1) { "" }, Charsets.UTF_8)
        }
    }
    val body: JsonObject by lazy {
        val text = ex.requestBody.readNBytes(1 shl 20).toString(Charsets.UTF_8)
        if (text.isBlank()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(text).jsonObject }.getOrElse { fail(400, "El cuerpo debe ser un objeto JSON") }
    }
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    fun s(k: String): String? = (body[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
    fun l(k: String): Long? = (body[k] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
    fun b(k: String): Boolean? = (body[k] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
    fun need(k: String): String = s(k) ?: fail(400, "Falta el campo '$k'")
    val bearer: String? get() = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.trim()
    val user: User by lazy { PcServer.sessionUser(bearer) ?: fail(401, "Sesión vencida o no válida. Inicia sesión de nuevo.") }
    fun admin(): User = user.also { if (!it.admin) fail(403, "Solo un administrador puede hacer esto") }

    fun json(status: Int, value: Any?) {
        val out = Json.encodeToString(JsonElement.serializer(), js(value)).toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, out.size.toLong()); ex.responseBody.use { it.write(out) }; responded = true
    }
    fun raw(file: File, mime: String) {
        ex.responseHeaders.set("Content-Type", mime)
        val size = file.length(); responded = true
        ex.sendResponseHeaders(200, if (size == 0L) -1 else size)
        ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out, 65536) } }
    }
}

class Route(val method: String, val re: Regex, val locked: Boolean, val h: Call.() -> Any?)
private val routes = ArrayList<Route>()
/** Registers a route; `{}` matches one path segment. Locked routes run under [PcServer.lock]. */
fun on(method: String, pattern: String, locked: Boolean = true, h: Call.() -> Any?) {
    routes += Route(method, Regex(pattern.replace("{}", "([^/]+)")), locked, h)
}

object PcServer {
    val lock = Any()
    val dataDir: File get() = File(System.getProperty("galnetor.data", "target/pc-data")).absoluteFile
    lateinit var store: Store
    var serverId = ""; private set
    var httpUrl = ""; private set
    var httpsUrl = ""; private set
    /** WireGuard-format (base64 of 32 raw bytes) X25519 public key of the VPN hub. */
    var hubPublicKey = ""; private set
    private var http: HttpServer? = null
    private var https: HttpsServer? = null
    val sessions = ConcurrentHashMap<String, Session>()
    val vpnInvitations = ConcurrentHashMap<String, Long>()

    init { registerAccountRoutes(); registerFileRoutes(); registerExtraRoutes() }

    @Synchronized fun ensureStarted(): PcServer {
        if (http != null) return this
        dataDir.mkdirs()
        serverId = File(dataDir, "server-id").let { f -> if (f.isFile) f.readText().trim() else UUID.randomUUID().toString().also(f::writeText) }
        hubPublicKey = File(dataDir, "vpn-hub.key").let { f ->
            if (!f.isFile) {
                val kp = KeyPairGenerator.getInstance("X25519").generateKeyPair()
                val b = Base64.getEncoder()
                // SubjectPublicKeyInfo of X25519 is a 12-byte header followed by the 32 raw key bytes.
                f.writeText(b.encodeToString(kp.private.encoded) + "\n" + b.encodeToString(kp.public.encoded.copyOfRange(12, 44)) + "\n")
            }
            f.readLines()[1]
        }
        val state = File(dataDir, "state.json")
        store = if (state.isFile) Json.decodeFromString(Store.serializer(), state.readText()) else freshStore()
        save()
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "pcserver").apply { isDaemon = true } }
        val host = "127.0.0.1"
        http = HttpServer.create(InetSocketAddress(host, Integer.getInteger("galnetor.port", 8765)), 64).apply {
            createContext("/", ::handle); executor = pool
        }
        https = HttpsServer.create(InetSocketAddress(host, Integer.getInteger("galnetor.httpsPort", 8766)), 64).apply {
            httpsConfigurator = HttpsConfigurator(sslContext()); createContext("/", ::handle); executor = pool
        }
        // Started from a daemon thread so the dispatcher threads are daemons too and never keep a test JVM alive.
        Thread { http!!.start(); https!!.start() }.apply { isDaemon = true; start(); join() }
        httpUrl = "http://127.0.0.1:${http!!.address.port}"
        // A host name, not a loopback one, so the phones' QR accepts it (stubs/hosts maps it here in tests).
        httpsUrl = "https://${System.getProperty("galnetor.host", "galnetor-pc.lan")}:${https!!.address.port}"
        return this
    }

    private fun sslContext(): SSLContext {
        val pass = "galnetor".toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        File(System.getProperty("galnetor.keystore", "stubs/galnetor-pc.p12")).inputStream().use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private fun freshStore() = Store().apply {
        users += User(UUID.randomUUID().toString(), System.getProperty("galnetor.admin", "admin"),
            hashPassword(System.getProperty("galnetor.adminPassword", "admin-password-1")), admin = true, enabled = true, quotaBytes = 1L shl 40)
    }

    /** Wipes accounts, files, sessions and tickets back to just the admin account; the server id stays. */
    fun reset() {
        ensureStarted()
        synchronized(lock) {
            dataDir.listFiles()?.filter { it.name != "server-id" && it.name != "vpn-hub.key" }?.forEach { it.deleteRecursively() }
            sessions.clear(); vpnInvitations.clear(); clearTickets(); resetServices()
            store = freshStore(); save()
        }
    }

    fun save() = synchronized(lock) {
        val tmp = File(dataDir, "state.json.tmp")
        tmp.writeText(Json.encodeToString(Store.serializer(), store))
        Files.move(tmp.toPath(), File(dataDir, "state.json").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun tokenKey(t: String) = hex(MessageDigest.getInstance("SHA-256").digest(t.toByteArray()))
    fun issueSession(u: User): JsonObject {
        val t = token()
        sessions[tokenKey(t)] = Session(u.id, now() + 30L * 24 * 3600 * 1000)
        return obj("token" to t, "userId" to u.id, "username" to u.name, "admin" to u.admin, "serverId" to serverId)
    }
    fun sessionUser(t: String?): User? {
        val s = t?.takeIf { it.isNotEmpty() }?.let { sessions[tokenKey(it)] } ?: return null
        if (s.expires < now()) { sessions.remove(tokenKey(t)); return null }
        return store.users.find { it.id == s.userId && it.enabled }
    }
    fun endSession(t: String?) { t?.let { sessions.remove(tokenKey(it)) } }
    fun revokeSessions(userId: String) { sessions.values.removeIf { it.userId == userId } }

    /** A single-use VPN invitation for `POST /v1/join`, valid one hour: `vpn-` + 32 lowercase hex. */
    fun vpnInvitation(): String = "vpn-" + hex(bytes(16)).also { vpnInvitations["vpn-$it"] = now() + 3_600_000 }

    private fun handle(ex: HttpExchange) {
        val call = Call(ex, emptyList())
        try {
            val path = ex.requestURI.rawPath
            val route = routes.firstOrNull { it.method == ex.requestMethod && it.re.matches(path) } ?: fail(404, "Ruta no encontrada")
            val ids = route.re.matchEntire(path)!!.groupValues.drop(1).map { URLDecoder.decode(it, Charsets.UTF_8) }
            val c = Call(ex, ids)
            val result = if (route.locked) synchronized(lock) { route.h(c) } else route.h(c)
            if (!c.responded) c.json(200, result)
        } catch (f: Fail) {
            runCatching { call.json(f.status, obj("message" to f.message)) }
        } catch (e: Exception) {
            runCatching { call.json(500, obj("message" to "Error interno del servidor: ${e.message}")) }
        } finally { ex.close() }
    }
}

fun main() {
    val s = PcServer.ensureStarted()
    println("GalneTor PC stand-in ${s.serverId} on ${s.httpUrl} and ${s.httpsUrl} (data ${s.dataDir})")
    CountDownLatch(1).await()
}
