package ly.img.android.sdk

import com.android.build.gradle.AppExtension
import java.io.File
import java.nio.file.Files
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.project.ProjectStateInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does the part of Gradle's command line that no distribution can do here: an Android app
 * project with this plugin applied by id, and its evaluation once the build script has run.
 */
fun createAppProject(parent: Project? = null, pluginId: String = "ly.img.android.sdk"): Project {
    // Each call gets a fresh temp directory, so projects never share files such as a license under
    // src/main/assets.
    val dir = Files.createTempDirectory("app").toFile()
    File(dir, "src/main").mkdirs()
    // The main source set gets a manifest, even one with only an empty root element.
    File(dir, "src/main/AndroidManifest.xml").writeText("<manifest/>\n")
    val project = ProjectBuilder.builder().withProjectDir(dir).withName("app")
            .apply { if (parent != null) withParent(parent) }.build()
    project.plugins.apply("com.android.application")
    project.plugins.apply("kotlin-android")
    // This plugin is applied after the Android and Kotlin plugins, as in an app build script.
    project.plugins.apply(pluginId)
    project.extensions.getByType(AppExtension::class.java).apply {
        namespace = "com.example.app"
        compileSdkVersion(33)
        // The tests' license data lists this same identifier, so the license hint only fires when
        // a test changes it.
        defaultConfig.applicationId = "com.example.app"
    }
    return project
}

/**
 * Gradle's own evaluate() needs a distribution in its beforeEvaluate step, so the state is moved
 * by hand and the afterEvaluate broadcast fired, as Gradle does after the build script.
 */
fun Project.finishEvaluation() {
    val project = this as ProjectInternal
    val state = project.state as ProjectStateInternal
    // The states are stepped through in the order Gradle uses, ending in configured only after the
    // afterEvaluate listeners have run.
    state.toBeforeEvaluate()
    state.toEvaluate()
    state.toAfterEvaluate()
    project.projectEvaluationBroadcaster.afterEvaluate(project, state)
    state.configured()
}

/** Runs the task's actions, after creating its output directories as Gradle does. */
fun Task.runActions() {
    outputs.files.forEach { it.mkdirs() }
    // Actions run in their registered order, each given this task.
    actions.forEach { it.execute(this) }
}
