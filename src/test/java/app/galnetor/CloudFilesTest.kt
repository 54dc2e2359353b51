/*
 * Exercises the files tab of MainActivity under Robolectric against PcServer. It also calls the
 * file helpers directly with a VaultConnection issued by the server. The constructor resets the
 * server and adds a 2000dp screen-height qualifier for the activity the rule creates. Most tests
 * sign in, open the files tab over a root holding a docs folder and two text files, then act by
 * label and check both the UI and the disk under the first user's root. Downloads answer the
 * CreateDocument intent through the shadow activity with a file in filesDir.
 */
package app.galnetor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import pcserver.PcServer
import pcserver.sha256
import pcserver.userRoot

/** The cloud files tab through MainActivity against the PC-server stand-in, and the rules under it. */
@RunWith(RobolectricTestRunner::class)
class CloudFilesTest {
    init {
        PcServer.reset()
        RuntimeEnvironment.setQualifiers("+h2000dp")
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val root get() = userRoot(PcServer.store.users[0])
    private val shadow get() = shadowOf(rule.activity)

    /**
     * waitFor matches a substring, while gone needs the exact text to disappear.
     */
    private fun waitFor(text: String) = rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    /**
     * index picks among buttons sharing a label in list order; with docs, a.txt and b.txt listed,
     * Move index 1 is a.txt's.
     */
    private fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performClick()
    /**
     * Only a node inside a dialog matches, so the dialog's button is clicked rather than the row
     * button with the same text.
     */
    private fun confirm(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    private fun signInToFiles() {
        // The files are created before login so the first listing already shows them; "hola" is 4
        // bytes, which is the "4 B" waited for below.
        File(root, "docs").mkdirs(); File(root, "a.txt").writeText("hola"); File(root, "b.txt").writeText("adiós")
        type("Dirección del PC", PcServer.httpUrl)
        type("Contraseña", "admin-password-1")
        rule.onNodeWithText("Entrar").performScrollTo().performClick()
        waitFor("Mi cuota en el PC")
        click("Archivos")
        waitFor("b.txt")
    }

    private fun connection() = PcServer.issueSession(PcServer.store.users[0]).let {
        VaultConnection(PcServer.httpUrl, it["token"]!!.jsonPrimitive.content, it["userId"]!!.jsonPrimitive.content, it["serverId"]!!.jsonPrimitive.content)
    }

    // Answers the CreateDocument request with a file.
    private fun saveAs(name: String): File {
        // nextStartedActivity consumes the pending intent, and receiveResult answers it with a
        // file URI as if the user had picked that location.
        val asked = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.action)
        return File(rule.activity.filesDir, name).also { shadow.receiveResult(asked, Activity.RESULT_OK, Intent().setData(Uri.fromFile(it))) }
    }

    @Test
    fun listOpenFolderUpAndCreateFolder() {
        signInToFiles()
        waitFor("4 B")
        // docs is the only folder, so the first Open enters it, and a.txt disappearing confirms
        // the listing changed.
        click("Abrir")
        gone("a.txt")
        rule.onNodeWithText("/docs").assertExists()
        type("Nueva carpeta", "fotos")
        click("Crear carpeta")
        waitFor("Abrir")
        assertTrue(File(root, "docs/fotos").isDirectory)
        click("Subir nivel")
        waitFor("a.txt")
        rule.onNodeWithText("/").assertExists()
    }

    @Test
    fun moveFailureKeepsDialogThenMoveAndDeleteChangeTheDisk() {
        signInToFiles()
        click("Mover", 1)
        // The dialog's field is labelled with the current path; a target in a folder that does not
        // exist fails and leaves the dialog open for a second try.
        type("a.txt", "falta/a.txt")
        confirm("Mover")
        waitFor("La carpeta destino no existe")
        type("a.txt", "docs/c.txt")
        confirm("Mover")
        waitFor("Operación completada")
        assertTrue(File(root, "docs/c.txt").isFile && !File(root, "a.txt").exists())
        gone("a.txt")
        // After the move, the rows are docs and b.txt, so delete index 1 is b.txt.
        click("Eliminar del dispositivo", 1)
        confirm("Eliminar")
        gone("b.txt")
        assertTrue(!File(root, "b.txt").exists())
    }

    @Test
    fun downloadIsVerifiedAndViewerOpensTheCachedFile() {
        signInToFiles()
        // Download index 1 saves b.txt, whose content is "adiós", so folders carry no download
        // button.
        click("Descargar", 1)
        val saved = saveAs("b.txt")
        waitFor("Archivo descargado y verificado")
        assertEquals("adiós", saved.readText())
        // The first View is a.txt: it is copied into cacheDir/viewer and opened through a content
        // URI with type text/plain.
        click("Ver")
        rule.waitUntil(15_000) { shadow.peekNextStartedActivity() != null }
        val view = shadow.nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "content://app.galnetor.viewer/viewer/a.txt", "text/plain"), listOf(view.action, view.data.toString(), view.type))
        assertEquals("hola", File(rule.activity.cacheDir, "viewer/a.txt").readText())
    }

    @Test
    fun newFolderPathIsJoinedWithoutLeadingSlashAndBlankNameAtRootIsRefused() {
        val c = connection()
        // An empty path is the account root, which starts empty here.
        val path = mutableStateOf(""); val folder = mutableStateOf("fotos"); val files = mutableStateOf(JsonArray(emptyList()))
        val create = suspend {
            createFolderAndRefresh(path, folder, mutableStateOf(c.address), mutableStateOf(c.serverId), mutableStateOf(c.token), false,
                mutableStateOf<JsonObject?>(null), mutableStateOf<JsonObject?>(null), mutableStateOf<JsonObject?>(null),
                mutableStateOf(""), mutableStateOf(""), mutableStateOf(""), files, mutableStateOf(false))
        }
        runBlocking { create() }
        // After creating, the folder field is cleared and the refreshed list holds the single new
        // folder.
        assertEquals("" to 1, folder.value to files.value.size)
        assertTrue(File(root, "fotos").isDirectory)
        folder.value = " "
        // A blank name at the root throws, leaves the field as typed and creates nothing on disk.
        val refused = runCatching { runBlocking { create() } }.exceptionOrNull()
        assertEquals("Indica una ruta dentro de tu cuenta" to " ", refused?.message to folder.value)
        assertEquals(listOf("fotos"), root.list()!!.toList())
    }

    @Test
    fun changedOrShortDownloadIsRefused() {
        // The handler reads body on every request, so each loop turn changes what the download
        // sends.
        var body = ""
        val sha = sha256("hola".byteInputStream())
        // A server whose receipt is for "hola" and whose download sends the body set below.
        val fake = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        fake.createContext("/") { ex ->
            val bytes = (if (ex.requestURI.path == "/api/file-info") """{"bytes":4,"sha256":"$sha"}""" else body).toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
        }
        fake.start()
        try {
            val c = VaultConnection("http://127.0.0.1:${fake.address.port}", "t", "u")
            val message = mutableStateOf("")
            rule.runOnUiThread { rule.activity.setContent { SaveCloudFileButton(c, "a.txt", "a.txt") { message.value = it } } }
            // The three cases are same length with different bytes, shorter and longer; each
            // message must start with the same prefix and name its reason.
            for ((sent, refusal) in listOf("holo" to "archivo modificado", "hol" to "Descarga incompleta o", "hola!" to "cambió durante la descarga")) {
                // message is cleared first so the wait below sees only the new answer.
                body = sent; message.value = ""
                click("Descargar")
                saveAs("copia.txt")
                rule.waitUntil(15_000) { message.value.isNotEmpty() }
                assertTrue(message.value, message.value.startsWith("Descarga incompleta: ") && refusal in message.value)
            }
        } finally {
            fake.stop(0)
        }
    }

    @Test
    fun viewerCacheRefusesFilesOverAQuarterOfFreeSpaceOr64Mb() {
        val c = connection(); val context = rule.activity
        root.mkdirs(); File(root, "k.bin").writeBytes(ByteArray(1024)); File(root, "k1.bin").writeBytes(ByteArray(1025))
        RandomAccessFile(File(root, "big.bin"), "rw").use { it.setLength(64L * 1024 * 1024 + 1) }
        // ShadowStatFs blocks are 4096 bytes, so one free block allows up to a quarter, 1024
        // bytes: k.bin at 1024 passes and k1.bin at 1025 is refused.
        ShadowStatFs.registerStats(context.cacheDir, 1, 1, 1)
        assertEquals(1024L, runBlocking { downloadToViewerCache(context, "k.bin", c, "k.bin") }.length())
        val tooBig = "Archivo demasiado grande para la caché temporal (máximo 64 MB)."
        assertEquals(tooBig, runCatching { runBlocking { downloadToViewerCache(context, "k1.bin", c, "k1.bin") } }.exceptionOrNull()?.message)
        // With 1 << 20 blocks free, a quarter is 1 GiB, so big.bin at 64 MiB + 1 is refused by the
        // 64 MB cap instead.
        ShadowStatFs.registerStats(context.cacheDir, 1 shl 20, 1 shl 20, 1 shl 20)
        assertEquals(tooBig, runCatching { runBlocking { downloadToViewerCache(context, "big.bin", c, "big.bin") } }.exceptionOrNull()?.message)
        assertEquals(0, File(context.cacheDir, "viewer").list()!!.size)
    }
}
