/*
 * Gradle plugin that registers three configuration blocks, picks one active block after the build
 * script is evaluated, and runs its configure() step. The afterEvaluate callback rejects
 * conflicting blocks, replaces config with the ready product block, then pre-configures. The
 * preConfigureDone and configureDone flags are shared with the task-added callback to keep
 * configure() from running twice.
 */
package ly.img.android.sdk

import javax.inject.Inject
import ly.img.android.pesdk.PESDKConfig
import ly.img.android.vesdk.VESDKConfig
import org.gradle.api.GradleScriptException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.internal.reflect.Instantiator

open class IMGLYPlugin @Inject constructor(protected var instantiator: Instantiator) : Plugin<Project> {
    protected lateinit var config: IMGLYConfig
    protected var preConfigureDone = false
    protected var configureDone = false

    override fun apply(project: Project) {

        // The lateinit config is assigned here, before either callback can run and read it.
        this.config = project.extensions.create("imglyConfig", IMGLYConfig::class.java, project, instantiator)
        val pesdkConfig = project.extensions.create("pesdkConfig", PESDKConfig::class.java, project, this.instantiator)
        val vesdkConfig = project.extensions.create("vesdkConfig", VESDKConfig::class.java, project, this.instantiator)


        // Runs once the script has been evaluated, so each block's isReady reflects what the user
        // set.
        project.afterEvaluate {
            // Together with the two checks below, this rejects any two ready blocks, such as
            // pesdkConfig with vesdkConfig, or either one with imglyConfig.
            if (pesdkConfig.isReady && vesdkConfig.isReady) {
                throw GradleScriptException("Please use imglyConfig, instead of using pesdkConfig and vesdkConfig together. \$pesdkConfig, \$vesdkConfig", IllegalArgumentException())
            }

            if (pesdkConfig.isReady) {
                if (this.config.isReady) {
                    throw GradleScriptException("Please don't use imglyConfig together with pesdkConfig", IllegalArgumentException())
                }
            }
            if (vesdkConfig.isReady) {
                if (this.config.isReady) {
                    throw GradleScriptException("Please don't use imglyConfig together with vesdkConfig", IllegalArgumentException())
                }
            }

            // Fall back to the product specific configuration when imglyConfig is not used
            if (!config.isReady) {

                // The checks above leave at most one product block ready, so this branch order
                // never has to choose between two.
                if (pesdkConfig.isReady) {
                    this.config = pesdkConfig
                } else if (vesdkConfig.isReady) {
                    this.config = vesdkConfig
                }
            }

            preConfigureIfNeeded()
        }

        // Fires for each added task; configure() runs on the first one added while config is
        // ready.
        project.tasks.whenTaskAdded {

            if (!configureDone && config.isReady) {
                configureDone = true
                config.configure()
            }
        }
    }

    /**
     * Does nothing while no block is ready.
     */
    private fun preConfigureIfNeeded() {
        if (!this.preConfigureDone) {
            if (this.config.isReady) {
                // Set before the license check, so a later call skips both the check and
                // configure(), and a task added later does not run configure() again.
                this.preConfigureDone = true
                this.configureDone = true
                if (config.showLicenseHint) {
                    IMGLYLicenseCheck().checkLicense(config.projectRef, config)
                }

                config.configure()
            }
        }
    }

}
