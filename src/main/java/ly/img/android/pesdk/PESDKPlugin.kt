/*
 * Deprecated plugin entry point with no behaviour of its own; everything comes from IMGLYPlugin.
 */
package ly.img.android.pesdk

import javax.inject.Inject
import ly.img.android.sdk.IMGLYPlugin
import org.gradle.internal.reflect.Instantiator

@Suppress("DeprecatedCallableAddReplaceWith", "unused")
@Deprecated("")
class PESDKPlugin @Inject constructor(instantiator: Instantiator) : IMGLYPlugin(instantiator)
