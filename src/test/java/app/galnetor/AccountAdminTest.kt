/*
 * Drives MainActivity under Robolectric through the Compose test rule against the in-process
 * PcServer. Its store is reset in the constructor, so each test starts from the same initial
 * state. Tests seed users straight into PcServer.store and sign in as the admin through the login
 * form. They then open the Admin screen, act on semantics nodes and check both the UI text and the
 * store. The helpers wait up to 15 seconds for a node before acting, and most tie a control to one
 * account's card by matching a sibling that shows its name.
 */
package app.galnetor

import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import app.galnetor.storage.VaultSettings
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pcserver.*

/** Account administration and storage limits through MainActivity against the PC-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountAdminTest {
    // The init block runs before the rule property is initialised, so the server is reset before
    // the activity is created.
    init { PcServer.reset() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val store get() = PcServer.store
    // type defaults to not being in a dialog, so a main-screen field is picked even when an open
    // dialog has a field with the same label.
    private val inDialog = hasAnyAncestor(isDialog())

    private fun has(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    // runCatching ignores the scroll failure for nodes that are not inside a scrollable container.
    private fun find(m: SemanticsMatcher) = rule.run { waitUntil(15_000) { has(m) }; onNode(m) }.apply { runCatching { performScrollTo() } }
    private fun waitFor(text: String) = find(hasText(text, substring = true))
    // Requiring isEnabled makes tap wait until a button is enabled, for example once a busy load
    // has finished.
    private fun tap(m: SemanticsMatcher) = find(m and isEnabled() and hasClickAction()).performClick()
    // performTextReplacement replaces the whole text, so typing "" clears the field.
    private fun type(label: String, value: String, m: SemanticsMatcher = !inDialog) = find(hasSetTextAction() and hasText(label) and m).performTextReplacement(value)
    private fun of(name: String) = hasAnySibling(hasText(name))
    // A seeded account has the password "<name>-password", is enabled and has a quota of gb GiB;
    // it is returned so the test can change it, as in seed("x", 5).enabled = false.
    private fun seed(name: String, gb: Long = 2, admin: Boolean = false) =
        User(UUID.randomUUID().toString(), name, hashPassword("$name-password"), admin, true, gb * GiB).also { store.users += it }
    private fun user(name: String) = store.users.find { it.name == name }
    // setLength creates a file of the given size without writing its bytes, so GiB + GiB / 2
    // yields a 1.5 GiB file cheaply.
    private fun upload(u: User, path: String, bytes: Long = 100) = File(userRoot(u), path).apply { parentFile!!.mkdirs(); RandomAccessFile(this, "rw").use { it.setLength(bytes) } }

    private fun admin() {
        // Only the address and password are typed; no username is entered for the admin login.
        type("Dirección del PC", PcServer.httpUrl)
        type("Contraseña", "admin-password-1")
        rule.onNodeWithText("Entrar").performScrollTo().performClick()
        find(hasText("Admin")).performClick()
        idle()
    }
    // The screen is no longer busy loading.
    private fun idle() = find(hasText("Actualizar cuentas y límites") and isEnabled())

    @Test
    fun createNeedsNameAndEightCharacters() {
        seed("carlos")
        admin()
        val create = hasText("Crear cuenta") and hasClickAction()
        // A 7-character password keeps Create disabled, and so does a blank name with an
        // 8-character password.
        type("Nombre de usuario", "bea"); type("Contraseña temporal", "1234567")
        find(create).assertIsNotEnabled()
        type("Nombre de usuario", " "); type("Contraseña temporal", "12345678")
        find(create).assertIsNotEnabled()
        // With the quota field emptied, the check below expects a quota of 1 GiB; the summary
        // shows 2 + 1 = 3.0 GB for the seeded 2 GiB account plus the new one.
        type("Nombre de usuario", "bea"); type("Cuota personal (GiB)", "")
        tap(create)
        waitFor("3 cuentas · 3.0 GB asignados")
        assertTrue(user("bea")!!.quotaBytes == GiB && checkPassword("12345678", user("bea")!!.hash))
    }

    @Test
    fun rename() {
        seed("bea"); seed("carlos")
        admin()
        // The field labelled Cuenta is found by the name it currently holds; after the edit, the
        // Rename button is matched through the new name its sibling now shows.
        type("Cuenta", "beatriz", hasText("bea"))
        tap(hasText("Renombrar") and of("beatriz"))
        rule.waitUntil(15_000) { user("beatriz") != null }
    }

    @Test
    fun quotaAndAssignedSum() {
        // The second account has 5 GiB but is disabled, and the summary below counts only the
        // enabled account's 2 GiB against a 1 GB shared limit.
        seed("bea"); seed("carlos", 5).enabled = false
        store.limitGb = 1
        admin()
        waitFor("3 cuentas · 2.0 GB asignados a cuentas personales. Límite compartido: 1.0 GB")
        waitFor("La suma de cuotas supera el límite compartido")
        val save = hasText("Guardar cuota") and of("bea")
        // Save is disabled before any edit, while the field still holds the stored quota.
        find(save).assertIsNotEnabled()
        type("Cuota (GiB)", "7", of("bea")); tap(save)
        waitFor("7.0 GB asignados")
        // Saving 0 shows 1.0 GB and stores GiB, so a zero quota is kept as 1 GiB.
        type("Cuota (GiB)", "0", of("bea")); tap(save)
        waitFor("1.0 GB asignados")
        assertEquals(GiB, user("bea")!!.quotaBytes)
    }

    @Test
    fun collectMovesThePreview() {
        val bea = seed("bea"); seed("carlos")
        // Both files sit under web/telefonos, one in a subfolder, and the preview counts 2.
        upload(bea, "web/telefonos/a.jpg"); upload(bea, "web/telefonos/fotos/b.jpg")
        admin()
        tap(hasText("Comprobar archivos del mes") and of("bea"))
        find(hasText("Traer 2 archivos al PC"))
        // A third file added after the preview is not moved, while the two previewed files end up
        // under telefono/ with their subfolder kept.
        upload(bea, "web/telefonos/c.jpg")
        tap(hasText("Traer 2 archivos al PC"))
        find(hasText("Comprobar archivos del mes") and of("bea"))
        val left = userRoot(bea).walk().filter { it.isFile }.map { it.relativeTo(userRoot(bea)).path }.toSet()
        assertEquals(setOf("telefono/a.jpg", "telefono/fotos/b.jpg", "web/telefonos/c.jpg"), left)
    }

    @Test
    fun collectOverQuotaDisabled() {
        val bea = seed("bea", 1); seed("carlos")
        // A 1.5 GiB file exceeds the 1 GiB quota, so collecting is disabled; typing 2 without
        // saving enables it, so the check follows the field's value.
        upload(bea, "web/telefonos/a.mp4", GiB + GiB / 2); upload(bea, "web/telefonos/b.jpg")
        admin()
        tap(hasText("Comprobar archivos del mes") and of("bea"))
        // Waiting for idle makes sure the button is disabled because of the quota and not because
        // a load is still running.
        find(hasText("Traer 2 archivos al PC")); idle()
        find(hasText("Traer 2 archivos al PC")).assertIsNotEnabled()
        type("Cuota (GiB)", "2", of("bea"))
        find(hasText("Traer 2 archivos al PC")).assertIsEnabled()
    }

    @Test
    fun flags() {
        seed("bea"); seed("carlos")
        admin()
        // The card has two toggles; clicking both and saving must leave the account an admin and
        // not enabled.
        val boxes = isToggleable() and of("bea")
        find(boxes); rule.onAllNodes(boxes)[0].performScrollTo().performClick()
        rule.onAllNodes(boxes)[1].performScrollTo().performClick()
        tap(hasText("Guardar acceso") and of("bea"))
        rule.waitUntil(15_000) { user("bea")!!.run { admin && !enabled } }
    }

    @Test
    fun resetRevokesAccess() {
        val bea = seed("bea"); val carlos = seed("carlos")
        // toString on a JSON string keeps its quotes, hence the trim.
        val tokens = listOf(bea, carlos).map { PcServer.issueSession(it)["token"].toString().trim('"') }
        store.keys += Key("k1", bea.id, "Teléfono", "pk", 0)
        admin()
        tap(hasText("Restablecer contraseña y revocar accesos") and of("bea"))
        type("Contraseña temporal", "1234567", inDialog)
        find(hasText("Restablecer") and inDialog).assertIsNotEnabled()
        type("Contraseña temporal", "12345678", inDialog)
        tap(hasText("Restablecer") and inDialog)
        waitFor("Contraseña restablecida y accesos revocados.")
        // After the reset, the first account's token no longer resolves to a user, while the other
        // account's token still does.
        assertEquals(listOf(null, "carlos"), tokens.map { PcServer.sessionUser(it)?.name })
        assertTrue(store.keys.isEmpty() && checkPassword("12345678", bea.hash))
    }

    @Test
    fun delete() {
        val bea = seed("bea"); seed("carlos")
        upload(bea, "nota.txt")
        admin()
        tap(hasText("Borrar cuenta") and of("bea"))
        rule.waitUntil(15_000) { !has(hasText("bea")) }
        assertTrue(user("bea") == null && !userRoot(bea).exists() && user("carlos") != null)
    }

    // Viewing an admin account keeps the Admin tab, but viewing a non-admin account removes it
    // until the admin returns; on return, the viewed account's server sessions are gone and the
    // saved connection is the admin's again.
    @Test
    fun viewFilesAndBack() {
        seed("bea", admin = true); val carlos = seed("carlos")
        upload(carlos, "nota.txt")
        admin()
        tap(hasText("Ver archivos") and of("bea"))
        waitFor("Hola, bea")
        find(hasText("Admin")).performClick()
        tap(hasText("Ver archivos") and of("carlos"))
        waitFor("Hola, carlos")
        rule.waitUntil(15_000) { !has(hasText("Admin")) }
        rule.onNodeWithText("Archivos").performClick()
        waitFor("nota.txt")
        tap(hasText("Volver a mi cuenta (admin)"))
        waitFor("Hola, admin"); find(hasText("Admin"))
        rule.waitUntil(15_000) { PcServer.sessions.values.none { it.userId == carlos.id } }
        assertEquals("admin", PcServer.sessionUser(VaultSettings(rule.activity).connection()!!.token)?.name)
    }

    @Test
    fun nonAdminLosesScreenAndCalls() {
        seed("bea", admin = true)
        admin()
        // The admin removes its own admin flag from its card.
        rule.onAllNodes(isToggleable() and of("admin"))[0].performScrollTo().performClick()
        tap(hasText("Guardar acceso") and of("admin"))
        rule.waitUntil(15_000) { !user("admin")!!.admin }
        // The main clock is moved past 3 seconds, so work the app delays or repeats within that
        // span gets to run.
        rule.mainClock.advanceTimeBy(3_100)
        rule.waitUntil(15_000) { !has(hasText("Admin")) && !has(hasText("Cuentas y almacenamiento")) }
        // A direct call with the saved connection must now be refused with status 403.
        val refused = runCatching { runBlocking { AccountApi(VaultSettings(rule.activity).connection()!!).users() } }
        assertEquals(403, (refused.exceptionOrNull() as AccountApiError).status)
    }

    @Test
    fun storageLimits() {
        admin()
        // The text "abc" is refused, the error quotes it, and the stored reserve stays at 1.
        type("Reserva (GB)", "abc")
        tap(hasText("Guardar reserva y límite"))
        waitFor("abc\"")
        assertEquals(1L, store.reserveGb)
        // "007" is stored as 7, and the field later shows "7" because refresh reloads the settings
        // text from the server.
        type("Reserva (GB)", "007"); type("Reserva (%)", "10"); type("Límite compartido (GB)", "50")
        rule.mainClock.advanceTimeBy(3_100)
        tap(hasText("Guardar reserva y límite"))
        waitFor("Reserva y límite actualizados")
        waitFor("Límite compartido: 50.0 GB")
        assertEquals(listOf(7L, 10L, 50L), store.run { listOf(reserveGb, reservePercent, limitGb) })
        find(hasText("Reserva (GB)") and hasText("7"))
    }

    // QuotaAdministration's simpler screen loads the list on opening, then creates an account (on a phone-sized screen, where its form fits).
    @Test @Config(qualifiers = "w411dp-h891dp")
    fun quotaScreenLoadsAndCreates() {
        seed("bea")
        // The admin session is issued directly on the server, and AccountApi is built without a
        // server id.
        val api = AccountApi(PcServer.httpUrl, PcServer.issueSession(user("admin")!!)["token"]!!.jsonPrimitive.content)
        rule.runOnUiThread { rule.activity.setContent { AccountAdministration(api, Modifier) {} } }
        waitFor("- bea:")
        type("Usuario", "dora"); type("Clave inicial", "doce-caracteres")
        tap(hasText("Crear"))
        // No quota was typed, and the account is created with 20 GiB.
        rule.waitUntil(15_000) { user("dora")?.quotaBytes == 20 * GiB }
    }
}
