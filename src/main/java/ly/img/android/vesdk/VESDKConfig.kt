/*
 * Keeps a deprecated open config class that passes its Gradle project and instantiator straight to
 * IMGLYConfig, adding no members of its own.
 */
package ly.img.android.vesdk

import ly.img.android.sdk.IMGLYConfig
import org.gradle.api.Project
import org.gradle.internal.reflect.Instantiator

/**
 * Deprecated.
 * @see ly.img.android.sdk.IMGLYConfig
 */
@Deprecated(
    message = ""
)
@Suppress("DeprecatedCallableAddReplaceWith", "unused")
open class VESDKConfig(projectRef: Project, instantiator: Instantiator) :
    IMGLYConfig(projectRef, instantiator)
