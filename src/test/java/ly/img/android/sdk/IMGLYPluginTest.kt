/*
 * JUnit tests that build throwaway Android app projects, fill imglyConfig or the deprecated
 * pesdkConfig and vesdkConfig, and fire finishEvaluation. They then check what the plugin leaves
 * behind: dependencies per configuration, applied plugins, the vector drawable flag, config-class
 * tasks and their generated source, license warnings and build failures. The private helpers wrap
 * that sequence, and the companion license() helper supplies license JSON that LicenseTest also
 * uses.
 */
package ly.img.android.sdk

import com.android.build.gradle.AppExtension
import java.io.File
import ly.img.android.pesdk.PESDKConfig
import ly.img.android.vesdk.VESDKConfig
import org.gradle.api.GradleException
import org.gradle.api.GradleScriptException
import org.gradle.api.Project
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.logging.LogLevel
import org.gradle.internal.logging.events.LogEvent
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.slf4j.LoggerFactory

class IMGLYPluginTest {

    private fun Project.imgly(block: IMGLYConfig.() -> Unit) = extensions.configure<IMGLYConfig>("imglyConfig") { it.block() }

    /**
     * Project dependencies become their path, such as ":processor", and external ones become
     * group:name:version, so the assertions compare plain strings.
     */
    private fun Project.dependencies(configuration: String) =
            configurations.getByName(configuration).dependencies.map { if (it is ProjectDependency) it.dependencyProject.path else "${it.group}:${it.name}:${it.version}" }

    /**
     * The modules are included first and the block runs after them in the same configure call.
     * Evaluation comes last, so the returned project is already evaluated.
     */
    private fun appWithModules(vararg includes: String, block: IMGLYConfig.() -> Unit = {}) = createAppProject().also { app ->
        app.imgly {
            modules { modules -> includes.forEach { modules.include(it) } }
            block()
        }
        app.finishEvaluation()
    }

    /**
     * Writes the JSON to src/main/assets/license, so a licensePath of "license" points at it. It
     * returns the project so the call can be chained.
     */
    private fun Project.withLicense(json: String) = also {
        File(projectDir, "src/main/assets").mkdirs()
        File(projectDir, "src/main/assets/license").writeText(json)
    }

    private fun assertFailure(type: Class<out Throwable>, message: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            // Walks the whole cause chain, so a matching exception that is wrapped by Gradle still
            // counts. If nothing matches, the original exception is rethrown with its trace.
            if (generateSequence(e) { it.cause }.any { type.isInstance(it) && it.message!!.contains(message) }) return
            throw e
        }
        // Reached only when the block finished without throwing.
        fail("the build did not stop with \"$message\"")
    }

    @Test
    fun modulesBecomeDependenciesWithExtrasAndKotlinPlugins() {
        val app = appWithModules("ui:text", "assets:font-basic") { pesdk { it.isEnabled = true } }
        val implementation = app.dependencies("implementation")
        // Besides the two included modules, core, build-annotations and photo-core are added
        // because PESDK is enabled.
        listOf("ly.img.android.sdk.ui.mobile_ui:text:10.2.0", "ly.img.android.sdk.assets:font-basic:10.2.0",
                "ly.img.android.sdk:core:10.2.0", "ly.img.android.sdk:build-annotations:10.2.0",
                "ly.img.android.sdk.operation:photo-core:10.2.0").forEach { assertTrue(it, it in implementation) }
        // video-core stays out because VESDK is not enabled.
        assertFalse("ly.img.android.sdk.operation:video-core:10.2.0" in implementation)
        assertEquals(listOf("ly.img.android.sdk:build-processor:10.2.0"), app.dependencies("kapt"))
        assertTrue(app.plugins.hasPlugin("kotlin-android") && app.plugins.hasPlugin("kotlin-kapt"))
        assertEquals(true, app.extensions.getByType(AppExtension::class.java).defaultConfig.vectorDrawables.useSupportLibrary)

        // An unknown module name stops the build, and the message names the module.
        assertFailure(GradleException::class.java, "Unknown sdk package nothing:here") { appWithModules("nothing:here") }
    }

    @Test
    fun legacyNamesAreMappedFirst() {
        // The legacy pesdk group names are rewritten to the sdk group before the lookup, so both
        // modules resolve.
        val implementation = appWithModules("ly.img.android.pesdk.ui.mobile_ui:text", "ly.img.android.pesdk:serializer")
                .dependencies("implementation")
        assertTrue("ly.img.android.sdk.ui.mobile_ui:text:10.2.0" in implementation)
        assertTrue("ly.img.android.sdk:serializer:10.2.0" in implementation)
    }

    @Test
    fun autoIncludesFollowTheLicenseFeatures() {
        // With no license file the demo license drives auto:ui, which brings in core, text, brush,
        // camera and sticker but not video-trim.
        val demo = appWithModules("auto:ui") { pesdk { it.isEnabled = true } }.dependencies("implementation")
        listOf("core", "text", "brush", "camera", "sticker").forEach { assertTrue(it, "ly.img.android.sdk.ui.mobile_ui:$it:10.2.0" in demo) }
        assertFalse("ly.img.android.sdk.ui.mobile_ui:video-trim:10.2.0" in demo)

        // A license listing only the text feature makes auto:backend add operation:text but not
        // brush.
        val app = createAppProject().withLicense(license(features = "\"text\""))
        app.imgly {
            modules { it.include("auto:backend") }
            pesdk { it.licensePath = "license"; it.isEnabled = true }
        }
        app.finishEvaluation()
        val licensed = app.dependencies("implementation")
        assertTrue("ly.img.android.sdk.operation:text:10.2.0" in licensed)
        assertFalse("ly.img.android.sdk.operation:brush:10.2.0" in licensed)
    }

    @Test
    fun sourceVersionUsesProjectsAndOtherVersionsFail() {
        val root = ProjectBuilder.builder().build()
        // Sibling projects are named after the source modules, so version "source" can map modules
        // to these projects.
        listOf("pesdk-mobile_ui-text", "pesdk-backend-core", "annotations", "processor").forEach {
            ProjectBuilder.builder().withName(it).withParent(root).build()
        }
        val app = createAppProject(root)
        app.imgly { modules { it.include("ui:text") }; version("source") }
        app.finishEvaluation()
        // In source mode ui:text maps to three sibling projects, and the processor project goes to
        // kapt.
        assertEquals(setOf(":pesdk-mobile_ui-text", ":pesdk-backend-core", ":annotations"), app.dependencies("implementation").toSet())
        assertEquals(listOf(":processor"), app.dependencies("kapt"))

        // Any version other than 10.2.0 or "source" that the plugin does not support fails the
        // build, as 10.1.0 does here.
        assertFailure(GradleException::class.java, "do not support version 10.1.0") { appWithModules("ui:text") { version("10.1.0") } }
    }

    @Test
    fun flavourModulesAndInheritance() {
        val app = createAppProject()
        app.extensions.getByType(AppExtension::class.java).apply {
            flavorDimensions("tier")
            productFlavors.create("free") { it.dimension = "tier" }
        }
        // Modules given for the "free" flavour go to freeImplementation and kaptFree and leave
        // implementation empty.
        app.imgly { modules("free") { it.include("ui:text") } }
        app.finishEvaluation()
        assertTrue("ly.img.android.sdk.ui.mobile_ui:text:10.2.0" in app.dependencies("freeImplementation"))
        assertEquals(listOf("ly.img.android.sdk:build-processor:10.2.0"), app.dependencies("kaptFree"))
        assertTrue(app.dependencies("implementation").isEmpty())

        // With inheritance dependencies on, the modules go to api instead of implementation.
        val inheriting = appWithModules("ui:text") { useInheritanceDependencies(true) }
        assertTrue("ly.img.android.sdk.ui.mobile_ui:text:10.2.0" in inheriting.dependencies("api"))
        assertTrue(inheriting.dependencies("implementation").isEmpty())
    }

    @Test
    fun configClassIsGeneratedForEachVariant() {
        // The license path is set without enabling PESDK, and it still reaches the generated
        // class.
        val app = appWithModules("ui:text") { pesdk { it.licensePath = "my-license" } }
        val variant = app.extensions.getByType(AppExtension::class.java).applicationVariants.first { it.name == "debug" }
        val task = app.tasks.getByName("generateIMGLYConfigClassDebug") as IMGLYCreateConfigClassTask
        assertTrue("AGP ${com.android.builder.model.Version.ANDROID_GRADLE_PLUGIN_VERSION} is not seen as 7 or later",
                (app.extensions.getByName("imglyConfig") as IMGLYConfig).isMinAgp7())
        assertTrue(app.tasks.names.contains("generateIMGLYConfigClassRelease"))
        // Each variant gets its own output directory under build/generated/source/imgly.
        assertEquals(File(app.buildDir, "generated/source/imgly/debug"), task.outputDir)
        // The directory is registered as a Java source folder of the debug variant, so the compile
        // sees the generated file.
        assertTrue(variant.getSourceFolders(com.android.build.gradle.api.SourceKind.JAVA).any { it.dir == task.outputDir })
        task.runActions()
        val generated = File(task.outputDir, "_IMGLYInternalConfig_.kt").readText()
        assertTrue(generated, generated.contains("pesdkLicensePath: String = \"my-license\""))
    }

    @Test
    fun licenseHintWarnsAndTheBuildGoesOn() {
        // The license lists com.other.app while the app id is com.example.app, which should bring
        // up the app id warning.
        val app = createAppProject().withLicense(license(appIds = "\"com.other.app\""))
        val warnings = StringBuilder()
        val logging = LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext
        val console = logging.outputEventListener
        // Swaps the SLF4J output listener to record WARN messages, while forwarding every event to
        // the original console.
        logging.setOutputEventListener { if (it is LogEvent && it.logLevel == LogLevel.WARN) warnings.append(it.message); console.onOutput(it) }
        app.imgly {
            modules { it.include("ui:text") }
            pesdk { it.licensePath = "license"; it.isEnabled = true }
        }
        try {
            app.finishEvaluation()
        } finally {
            // The listener is restored even if evaluation throws, so later tests are not captured.
            logging.setOutputEventListener(console)
        }
        assertTrue(warnings.toString(), warnings.contains("\"com.example.app\" is not in the pesdk license"))
        // The build goes on despite the warning, because the module is still added.
        assertTrue("ly.img.android.sdk.ui.mobile_ui:text:10.2.0" in app.dependencies("implementation"))
    }

    @Test
    fun deprecatedBlocksDriveTheBuildAndMayNotBeCombined() {
        // Applying the plugin by its legacy id makes the pesdkConfig block available.
        val app = createAppProject(pluginId = "ly.img.android.pesdk")
        app.extensions.configure<PESDKConfig>("pesdkConfig") {
            it.modules { modules -> modules.include("ui:text") }
            it.licensePath = "pesdk-license"
        }
        app.finishEvaluation()
        assertTrue("ly.img.android.sdk.ui.mobile_ui:text:10.2.0" in app.dependencies("implementation"))
        // The deprecated block alone is enough for photo-core to be added.
        assertTrue("ly.img.android.sdk.operation:photo-core:10.2.0" in app.dependencies("implementation"))
        assertEquals("pesdk-license", (app.tasks.getByName("generateIMGLYConfigClassDebug") as IMGLYCreateConfigClassTask).pesdkLicensePathValue)

        // The mix of both deprecated blocks is expected to surface as a GradleScriptException when
        // the project is evaluated.
        assertFailure(GradleScriptException::class.java, "instead of using pesdkConfig and vesdkConfig together") {
            val both = createAppProject()
            both.extensions.configure<PESDKConfig>("pesdkConfig") { it.modules { modules -> modules.include("ui:text") } }
            both.extensions.configure<VESDKConfig>("vesdkConfig") { it.modules { modules -> modules.include("ui:text") } }
            both.finishEvaluation()
        }
    }

    @Test
    fun constPluginLeavesTheProjectAsItIs() {
        val project = ProjectBuilder.builder().build()
        // This plugin adds no imglyConfig extension and no configurations.
        project.plugins.apply(IMGLYConstPlugin::class.java)
        assertTrue(project.extensions.findByName("imglyConfig") == null)
        assertTrue(project.configurations.isEmpty())
    }

    /**
     * license() builds license JSON with one product, pesdk. features and appIds go verbatim
     * inside arrays, so callers pass already-quoted lists. extra is appended after features and
     * must start with ", ". For example, features="\"text\"" gives "features": ["text"].
     */
    companion object {
        /** Made-up license data for these tests; it is no key and ships with nothing. */
        fun license(features: String = "\"text\", \"brush\"", appIds: String = "\"com.example.app\"", extra: String = "") = """
            {"owner": "Test Owner", "domains": [], "platform": "android", "api_token": "token", "enterprise_license": false,
             "app_identifiers": [$appIds], "products": ["pesdk"], "features": [$features]$extra, "signature": "c2lnbmF0dXJl"}
            """.trimIndent()
    }
}
