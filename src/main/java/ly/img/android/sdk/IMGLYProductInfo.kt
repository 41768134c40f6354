package ly.img.android.sdk

open class IMGLYProductInfo {
    var licensePath: String? = null
    var product: String? = null
    var enabled = false

    fun enabled(isEnabled: Boolean) {
        this.enabled = isEnabled
    }

    /**
     * Alternate spelling kept as an alias; it writes the same licensePath field.
     */
    @Deprecated("")
    fun licencePath(value: String?) {
        licensePath = value
    }

    fun licensePath(value: String?) {
        licensePath = value
    }
}
