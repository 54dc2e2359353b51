/*
 * Defines the galnetor_mark drawable and a collector that registers it in a caller-supplied map.
 */
package galnetor.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Same prefix Res.readBytes and Res.getUri prepend, so all three resolve identical paths.
 */
private const val MD: String = "composeResources/galnetor.composeapp.generated.resources/"

@OptIn(InternalResourceApi::class)
internal val Res.drawable.galnetor_mark: DrawableResource by lazy {
  // A single item with an empty qualifier set.
  DrawableResource(
    "drawable:galnetor_mark",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/galnetor_mark.png", -1, -1),
    )
  )
}

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("galnetor_mark", Res.drawable.galnetor_mark)
}
