// Stand-in for the GalneTor PC server (the real one can't be had here), written only from the
// Android app's own calls in src/main/java. Each account's files on disk, library, storage, phone collection.
package pcserver

import java.io.File
import java.net.URLConnection
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private val store get() = PcServer.store
private val SHA = Regex("[0-9a-f]{64}")
private const val PHONE_AREA = "web/telefonos"
private const val COLLECTED = "telefono"

fun userRoot(u: User) = File(PcServer.dataDir, "files/${u.id}")
private fun File.size() = walkTopDown().filter { it.isFile }.sumOf { it.length() }
fun usedBytes(u: User) = userRoot(u).size()

/** What the PC may still receive: free disk minus the reserve, and under the shared limit when one is set. */
fun receiveBytes(): Long {
    val d = PcServer.dataDir
    val reserve = maxOf(store.reserveGb * GiB, d.totalSpace / 100 * store.reservePercent)
    var r = d.usableSpace - reserve
    if (store.limitGb > 0) r = minOf(r, store.limitGb * GiB - File(d, "files").size())
    return maxOf(0, r)
}
fun availableBytes(u: User) = maxOf(0, minOf(u.quotaBytes - usedBytes(u), receiveBytes()))

/** Normalises a relative path with '/' ("" = root), refusing absolute paths, `.`/`..` and backslashes. */
fun rel(p: String?): String {
    val v = p ?: ""
    if (v.startsWith("/") || v.contains('\\') || v.contains('\u0000')) fail(400, "Ruta no válida")
    val parts = v.split('/').filter { it.isNotEmpty() }
    if (parts.any { it == "." || it == ".." }) fail(400, "Ruta no válida")
    return parts.joinToString("/")
}
private fun nonRoot(p: String?) = rel(p).ifEmpty { fail(400, "Indica una ruta dentro de tu cuenta") }
private fun mime(f: File) = if (f.isDirectory) "inode/directory" else URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream"
private fun entry(f: File, path: String) = obj("name" to f.name, "path" to path, "directory" to f.isDirectory,
    "bytes" to (if (f.isFile) f.length() else 0L), "modified" to f.lastModified(), "mime" to mime(f))
private fun storage() = obj(
    "settings" to obj("reserveGb" to store.reserveGb, "reservePercent" to store.reservePercent, "limitGb" to store.limitGb),
    "receiveBytes" to receiveBytes(), "totalBytes" to PcServer.dataDir.totalSpace, "freeBytes" to PcServer.dataDir.usableSpace,
    "assignedBytes" to store.users.filter { !it.admin && it.enabled }.sumOf { it.quotaBytes })
private fun Call.locked(): User = synchronized(PcServer.lock) { user }
private fun Call.existingFile(u: User) = File(userRoot(u), nonRoot(query["path"])).takeIf { it.isFile } ?: fail(404, "El archivo no existe")
private fun library(u: User) = store.library.getOrPut(u.id) { mutableListOf() }
private fun under(path: String, prefix: String) = path == prefix || path.startsWith("$prefix/")

/** Phone uploads of this month under web/telefonos/, keyed by their account-relative path. */
private fun phoneUploads(u: User): Map<String, File> {
    val root = userRoot(u); val month = YearMonth.now()
    return File(root, PHONE_AREA).walkTopDown().filter {
        it.isFile && YearMonth.from(Instant.ofEpochMilli(it.lastModified()).atZone(ZoneId.systemDefault())) == month
    }.associateBy { it.relativeTo(root).invariantSeparatorsPath }.toSortedMap()
}

fun registerFileRoutes() {
    on("GET", "/api/overview") {
        val u = user
        obj("userId" to u.id, "username" to u.name, "admin" to u.admin, "usedBytes" to usedBytes(u), "quotaBytes" to u.quotaBytes,
            "availableBytes" to availableBytes(u), "services" to serviceList())
    }
    on("GET", "/api/storage") { user; storage() }
    on("PUT", "/api/storage") {
        admin()
        val reserveGb = l("reserveGb"); val reservePercent = l("reservePercent"); val limitGb = l("limitGb")
        if (reserveGb !in 0L..100_000L || reservePercent !in 0L..90L || limitGb !in 0L..1_000_000L)
            fail(400, "Reserva (0-100000 GB), porcentaje (0-90) y límite (0-1000000 GB) deben ser números enteros")
        store.reserveGb = reserveGb!!; store.reservePercent = reservePercent!!; store.limitGb = limitGb!!
        PcServer.save(); storage()
    }

    on("GET", "/api/files") {
        val path = rel(query["path"]); val dir = File(userRoot(user).also { it.mkdirs() }, path)
        if (!dir.isDirectory) fail(404, "La carpeta no existe")
        dir.listFiles()!!.sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
            .map { entry(it, if (path.isEmpty()) it.name else "$path/${it.name}") }
    }
    on("PUT", "/api/files", locked = false) {
        val u = locked(); val path = nonRoot(query["path"])
        val expected = header("X-GalneTor-Sha256")?.trim()?.lowercase()?.takeIf { SHA.matches(it) }
            ?: fail(400, "Falta la cabecera X-GalneTor-Sha256 con el SHA-256 del archivo")
        val target = File(userRoot(u), path)
        if (target.isDirectory) fail(409, "Ya existe una carpeta con ese nombre")
        val old = if (target.isFile) target.length() else 0L
        val allowed = synchronized(PcServer.lock) { availableBytes(u) } + old
        val declared = header("Content-Length")?.toLongOrNull()
        if (declared != null && declared > allowed) fail(413, "No hay espacio suficiente en tu cuota o en el disco del PC")
        val tmpDir = File(PcServer.dataDir, "tmp").apply { mkdirs() }
        val tmp = File.createTempFile("upload", ".part", tmpDir)
        try {
            val digest = java.security.MessageDigest.getInstance("SHA-256"); var size = 0L; val buf = ByteArray(65536)
            tmp.outputStream().use { out ->
                ex.requestBody.use { input ->
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        size += n; if (size > allowed) fail(413, "No hay espacio suficiente en tu cuota o en el disco del PC")
                        digest.update(buf, 0, n); out.write(buf, 0, n)
                    }
                }
            }
            val actual = hex(digest.digest())
            if (actual != expected) fail(422, "El contenido recibido no coincide con su SHA-256")
            synchronized(PcServer.lock) {
                if (size > availableBytes(u) + (if (target.isFile) target.length() else 0L)) fail(413, "No hay espacio suficiente en tu cuota o en el disco del PC")
                target.parentFile.mkdirs()
                if (!target.parentFile.isDirectory) fail(409, "La carpeta de destino no es válida")
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                if (library(u).removeIf { it.path == path }) PcServer.save()
            }
            obj("path" to path, "bytes" to size, "sha256" to actual)
        } finally { tmp.delete() }
    }
    on("POST", "/api/folders") {
        val path = nonRoot(need("path")); val dir = File(userRoot(user), path)
        if (dir.isFile) fail(409, "Ya existe un archivo con ese nombre")
        if (!dir.isDirectory && !dir.mkdirs()) fail(409, "No se pudo crear la carpeta")
        obj("path" to path)
    }
    on("POST", "/api/files/move") {
        val u = user; val root = userRoot(u)
        val from = nonRoot(s("source") ?: need("path")); val to = nonRoot(need("destination"))
        val src = File(root, from); val dst = File(root, to)
        if (!src.exists()) fail(404, "El elemento no existe")
        if (dst.exists()) fail(409, "Ya existe un elemento con ese nombre")
        if (!dst.parentFile.isDirectory) fail(404, "La carpeta destino no existe")
        if (under(to, from)) fail(400, "No puedes mover una carpeta dentro de sí misma")
        Files.move(src.toPath(), dst.toPath())
        library(u).replaceAll { if (under(it.path, from)) Lib(to + it.path.removePrefix(from), it.name, it.mime, it.bytes, it.sha256, it.modified, it.thumbnail) else it }
        PcServer.save(); obj("path" to to)
    }
    on("POST", "/api/files/delete") {
        val u = user; val path = nonRoot(need("path")); val f = File(userRoot(u), path)
        if (b("confirmPermanent") != true) fail(400, "Confirma la eliminación permanente")
        if (!f.exists()) fail(404, "El elemento no existe")
        f.deleteRecursively(); library(u).removeIf { under(it.path, path) }
        PcServer.save(); obj("message" to "Elemento eliminado del PC")
    }
    on("GET", "/api/download", locked = false) { val f = existingFile(locked()); raw(f, mime(f)) }
    on("GET", "/api/file-info", locked = false) { val f = existingFile(locked()); obj("bytes" to f.length(), "sha256" to sha256(f.inputStream())) }

    on("POST", "/api/library", locked = false) {
        val u = locked(); val path = nonRoot(need("path")); val f = File(userRoot(u), path)
        if (!f.isFile) fail(404, "El archivo no existe")
        val thumbnail = s("thumbnail")?.let { t -> nonRoot(t).also { if (!File(userRoot(u), it).isFile) fail(404, "La miniatura no existe") } }
        val bytes = l("bytes"); val hash = s("sha256")?.lowercase()
        if (bytes != f.length() || hash != sha256(f.inputStream())) fail(409, "La ficha no coincide con el archivo guardado")
        val lib = Lib(path, need("name").take(255), need("mime").take(255), bytes, hash, l("modified") ?: f.lastModified(), thumbnail)
        synchronized(PcServer.lock) { library(u).removeIf { it.path == path }; library(u) += lib; PcServer.save() }
        obj("path" to path, "sha256" to hash)
    }
    on("GET", "/api/library") {
        val u = user
        library(u).filter { File(userRoot(u), it.path).isFile }.sortedByDescending { it.modified }.map {
            obj("path" to it.path, "name" to it.name, "mime" to it.mime, "bytes" to it.bytes, "sha256" to it.sha256,
                "modified" to it.modified).let { o -> if (it.thumbnail == null) o else JsonObject(o + ("thumbnail" to JsonPrimitive(it.thumbnail))) }
        }
    }
    on("GET", "/api/preview", locked = false) {
        val u = locked(); val path = nonRoot(query["path"])
        val thumb = synchronized(PcServer.lock) { library(u).find { it.path == path }?.thumbnail }
            ?.let { File(userRoot(u), it) }?.takeIf { it.isFile && it.length() in 1..4_194_304 } ?: fail(404, "No hay miniatura para este archivo")
        raw(thumb, "image/jpeg")
    }

    // Phone uploads of the month (web/telefonos/...) that an admin brings into the account's PC files (telefono/...).
    on("GET", "/api/users/{}/collection") {
        admin(); val u = store.users.find { it.id == ids[0] } ?: fail(404, "La cuenta no existe")
        phoneUploads(u).map { (p, f) -> obj("vaultRelativePath" to p, "storedSize" to f.length()) }
    }
    on("POST", "/api/users/{}/collection") {
        admin(); val u = store.users.find { it.id == ids[0] } ?: fail(404, "La cuenta no existe")
        val limit = l("limitBytes") ?: fail(400, "Falta el campo 'limitBytes'")
        val paths = (body["paths"] as? JsonArray)?.map { (it as? JsonPrimitive)?.content ?: "" }?.distinct()
            ?.takeIf { it.isNotEmpty() } ?: fail(400, "Indica los archivos que quieres traer")
        val pending = phoneUploads(u)
        val files = paths.map { p -> p to (pending[p] ?: fail(409, "El archivo ya no está pendiente: $p")) }
        val total = files.sumOf { it.second.length() }
        if (total > limit) fail(413, "El lote supera el límite indicado")
        if (total > u.quotaBytes) fail(413, "El lote supera la cuota de la cuenta")
        val moves = files.map { (p, f) -> f to File(userRoot(u), COLLECTED + p.removePrefix(PHONE_AREA)) }
        moves.firstOrNull { it.second.exists() }?.let { fail(409, "Ya existe ${it.second.relativeTo(userRoot(u)).invariantSeparatorsPath}") }
        moves.forEach { (f, d) -> d.parentFile.mkdirs(); Files.move(f.toPath(), d.toPath()) }
        obj("moved" to moves.size, "bytes" to total)
    }
}
