/*
 * Gradle task that writes one Kotlin source file declaring an object with three string fields
 * copied from its inputs. Gradle tracks the three @Input values and the @OutputDirectory to decide
 * whether the task is up to date. All of them should be set before the task runs.
 */
package ly.img.android.sdk

import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

open class IMGLYCreateConfigClassTask : DefaultTask() {

    @Input
    var versionName: String? = null

    @Input
    var pesdkLicensePathValue: String? = null

    @Input
    var vesdkLicensePathValue: String? = null

    @OutputDirectory
    var outputDir: File? = null

    @TaskAction
    fun generateConfig() {
        // File(parent, "/name") joins the child under the parent, giving
        // outputDir/_IMGLYInternalConfig_.kt.
        val outputFile = File(outputDir, "/_IMGLYInternalConfig_.kt")

        // Values are inserted raw into string literals, so a null input becomes the quoted text
        // "null". writeText replaces any earlier file, and trimIndent strips the shared
        // indentation.
        outputFile.writeText("""
            @file:Suppress("MayBeConstant") // Const not possible because this class overrides a header only file
            package ly.img.android.sdk
            
            import ly.img.android.pesdk.annotations.FinalEventCollection
            
            @Suppress("ClassName")
            @FinalEventCollection
            object _IMGLYInternalConfig_ {
                @JvmField val versionName: String = "$versionName"
                @JvmField val pesdkLicensePath: String = "$pesdkLicensePathValue"
                @JvmField val vesdkLicensePath: String = "$vesdkLicensePathValue"
            }
            """.trimIndent())

    }
}
