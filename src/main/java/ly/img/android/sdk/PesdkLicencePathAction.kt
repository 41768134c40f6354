/*
 * Gradle action that enables a product info and sets its license path, null included.
 */
package ly.img.android.sdk

import org.gradle.api.Action

private class PesdkLicencePathAction(private val path: String?) : Action<IMGLYProductInfo> {
    override fun execute(productInfo: IMGLYProductInfo) {
        productInfo.isEnabled = true
        productInfo.licensePath = path
    }
}
