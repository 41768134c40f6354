/*
 * Action setting isEnabled to true and licensePath to the stored path on each product info.
 */
package ly.img.android.sdk

import org.gradle.api.Action

private class VesdkLicensePathAction(private val path: String?) : Action<IMGLYProductInfo> {
    override fun execute(productInfo: IMGLYProductInfo) {
        productInfo.isEnabled = true
        productInfo.licensePath = path
    }
}
