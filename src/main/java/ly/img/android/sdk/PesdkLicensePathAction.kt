/*
 * Action that marks the product enabled and stores the given license path, even null.
 */
package ly.img.android.sdk

import org.gradle.api.Action

private class PesdkLicensePathAction(private val path: String?) : Action<IMGLYProductInfo> {
    override fun execute(productInfo: IMGLYProductInfo) {
        productInfo.isEnabled = true
        productInfo.licensePath = path
    }
}
