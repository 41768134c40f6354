/*
 * Gradle action that enables a product info and copies its path into licensePath.
 */
package ly.img.android.sdk

import org.gradle.api.Action

private class VesdkLicencePathAction(private val path: String?) : Action<IMGLYProductInfo> {
    override fun execute(productInfo: IMGLYProductInfo) {
        productInfo.isEnabled = true
        productInfo.licensePath = path
    }
}
