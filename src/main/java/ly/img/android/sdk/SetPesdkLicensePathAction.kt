/*
 * Enables the received product info, then assigns the held path to its license path.
 */
package ly.img.android.sdk

import org.gradle.api.Action

private class SetPesdkLicensePathAction(private val path: String?) : Action<IMGLYProductInfo> {
    override fun execute(productInfo: IMGLYProductInfo) {
        productInfo.isEnabled = true
        productInfo.licensePath = path
    }
}
