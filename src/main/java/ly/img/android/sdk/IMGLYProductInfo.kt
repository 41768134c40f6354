/*
 * Holds a product name, license path and enabled flag; licencePath and licensePath both set the
 * same field.
 */
package ly.img.android.sdk

open class IMGLYProductInfo {
    var licensePath: String? = null
    var product: String? = null
    var isEnabled = false

    fun enabled(isEnabled: Boolean) {
        this.isEnabled = isEnabled
    }

    @Deprecated("")
    fun licencePath(value: String?) {
        licensePath = value
    }

    fun licensePath(value: String?) {
        licensePath = value
    }
}
