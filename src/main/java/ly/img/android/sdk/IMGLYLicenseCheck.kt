/*
 * Logs license hints for each enabled product. The public method calls the private overload for
 * PESDK and then for VESDK, each with its own license path. That overload gets the license from
 * the config and checks it three separate times, so one license can log several warnings.
 */
package ly.img.android.sdk

import ly.img.android.sdk.license.Product
import org.gradle.api.Project

/**
 * Only a hint: each problem found with the license of an enabled product is logged as a warning,
 * and the build goes on.
 */
class IMGLYLicenseCheck {
    fun checkLicense(project: Project, config: IMGLYConfig) {
        if (config.hasPESDK()) checkLicense(project, config, Product.PESDK, config.getPesdkLicensePath())
        if (config.hasVESDK()) checkLicense(project, config, Product.VESDK, config.getVesdkLicensePath())
    }

    private fun checkLicense(project: Project, config: IMGLYConfig, product: Product, path: String?) {
        val license = config.getLicense(product, path)
        // This is null when the android extension or its default config is missing, and then the
        // application id check is skipped.
        val applicationId = config.android?.defaultConfig?.applicationId
        if (license.isUnlicensed) {
            // A null path is printed as empty quotes.
            project.logger.warn("License hint: no valid ${product.value} license found at licensePath \"${path ?: ""}\" in src/main/assets, the demo license is used")
        }
        if (!license.fitProduct(product)) {
            project.logger.warn("License hint: the license at \"$path\" is not a ${product.value} license")
        }
        if (applicationId != null && !license.hasAppIdentifier(applicationId)) {
            project.logger.warn("License hint: the applicationId \"$applicationId\" is not in the ${product.value} license at \"$path\"")
        }
    }
}
