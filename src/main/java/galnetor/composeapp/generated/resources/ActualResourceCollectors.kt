/*
 * Builds, per resource kind, a map from bare resource names to Compose resource objects, attached
 * as lazy extension properties on Res. Only the drawable map gets entries: its mutable map is
 * passed to _collectCommonMainDrawable0Resources, which fills it in place. The string,
 * string-array, plural and font maps are returned empty. Each map is built on first read and the
 * same instance is reused afterwards.
 */
package galnetor.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Built once, on first access. Keys are bare names such as "galnetor_mark", without the
 * "drawable:" prefix in the resource id.
 */
@InternalResourceApi
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
  val map = mutableMapOf<String, DrawableResource>()
  // Adds "galnetor_mark", which triggers that drawable's own lazy initializer.
  _collectCommonMainDrawable0Resources(map)
  // Exposed only as read-only Map to callers.
  map
}

@InternalResourceApi
internal val Res.allStringResources: Map<String, StringResource> by lazy {
  val map = mutableMapOf<String, StringResource>()
  map
}

@InternalResourceApi
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
  val map = mutableMapOf<String, StringArrayResource>()
  map
}

@InternalResourceApi
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
  val map = mutableMapOf<String, PluralStringResource>()
  map
}

@InternalResourceApi
internal val Res.allFontResources: Map<String, FontResource> by lazy {
  val map = mutableMapOf<String, FontResource>()
  map
}
