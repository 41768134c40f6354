/*
 * Gradle plugin whose apply does nothing, so applying it changes no project state.
 */
package ly.img.android.sdk

import org.gradle.api.Plugin
import org.gradle.api.Project

class IMGLYConstPlugin : Plugin<Project> {
    override fun apply(project: Project) {
    }
}
