/*
 * Keeps a deprecated plugin class whose injected instantiator is handed straight to IMGLYPlugin;
 * it adds no behavior.
 */
package ly.img.android.vesdk

import javax.inject.Inject
import ly.img.android.sdk.IMGLYPlugin
import org.gradle.internal.reflect.Instantiator

/**
 * Deprecated.
 * @see IMGLYPlugin
 */
@Deprecated(
    message = ""
)
@Suppress("DeprecatedCallableAddReplaceWith", "unused")
class VESDKPlugin @Inject constructor(instantiator: Instantiator) :
    IMGLYPlugin(instantiator)
