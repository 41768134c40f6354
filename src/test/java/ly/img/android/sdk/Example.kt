/*
 * Runs the plugin end to end from the command line. The arguments become module names in
 * imglyConfig, PESDK is enabled, and the project is evaluated. It then prints the implementation
 * and kapt dependencies, whether kotlin-kapt was applied, the config-class tasks and the generated
 * debug config source. It exits with 0, or with 1 on any throwable.
 */
package ly.img.android.sdk

import org.gradle.api.Action
import kotlin.system.exitProcess

/**
 * Stands in for a build author's `gradle` run: an app build script that applies the plugin by id
 * and fills imglyConfig, then what Gradle holds once the project is evaluated.
 */
fun main(args: Array<String>) {
    // Arguments are split on spaces and commas and blank pieces are dropped, so "ui:text, auto:ui"
    // gives two names. If nothing is left, the three defaults are used.
    val modules = args.flatMap { it.split(' ', ',') }.filter { it.isNotBlank() }
            .ifEmpty { listOf("ui:text", "ly.img.android.pesdk.assets:font-basic", "auto:ui") }
    try {
        val project = createAppProject()
        project.extensions.configure<IMGLYConfig>("imglyConfig") { config ->
            config.modules(action = Action { imglyModules -> modules.forEach { imglyModules.include(it) } })
            config.pesdk(action = Action { it.isEnabled = true })
        }
        // This is called after configure, so the afterEvaluate broadcast sees the filled-in
        // config.
        project.finishEvaluation()

        for (name in listOf("implementation", "kapt")) {
            println("$name:")
            // The dependencies are sorted so the output keeps the same order from run to run.
            project.configurations.getByName(name).dependencies.map { "${it.group}:${it.name}:${it.version}" }.sorted()
                    .forEach { println("  $it") }
        }
        println("kotlin-kapt applied: ${project.plugins.hasPlugin("kotlin-kapt")}")
        val tasks = project.tasks.names.filter { it.startsWith("generateIMGLYConfigClass") }
        println("tasks: $tasks")
        val task = project.tasks.getByName("generateIMGLYConfigClassDebug") as IMGLYCreateConfigClassTask
        task.runActions()
        println(task.outputDir!!.resolve("_IMGLYInternalConfig_.kt").readText())
        exitProcess(0)
    } catch (e: Throwable) {
        // Prints every link of the cause chain, so a wrapped build error still shows its root
        // message.
        var cause: Throwable? = e
        while (cause != null) {
            System.err.println("${cause.javaClass.name}: ${cause.message}")
            cause = cause.cause
        }
        exitProcess(1)
    }
}
