/*
 * Entry activity that sets the Compose App as its content, passing the default server and username
 * read from string resources on each onCreate.
 */
package app.galnetor

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent { App(getString(R.string.galnetor_default_server), username = getString(R.string.galnetor_default_username)) }
  }
}
