package galnetor.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

internal object Res {
  /**
   * The path is relative. "drawable/galnetor_mark.png" resolves to the same full path as the
   * drawable item.
   */
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/galnetor.composeapp.generated.resources/" + path)

  @OptIn(InternalResourceApi::class)
  public fun getUri(path: String): String =
    getResourceUri("composeResources/galnetor.composeapp.generated.resources/" + path)

  public object array

  /**
   * This object only serves as a receiver for extension properties such as galnetor_mark.
   */
  public object drawable

  public object font

  public object plurals

  public object string
}
