package app.galnetor

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsLoginWithDefaultServerAndUser() {
        rule.onNodeWithText("http://localhost:8765").assertIsDisplayed()
        rule.onNodeWithText("admin").assertIsDisplayed()
        rule.onNodeWithText("Entrar").assertIsDisplayed()
    }
}
