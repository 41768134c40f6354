/*
 * Collects module names per flavour; include appends to that flavour's list, keeping duplicates.
 */
package ly.img.android.sdk

open class IMGLYModules {
    var flavour: String = ""

    val flavourIncludes = HashMap<String, MutableList<String>>()

    @JvmOverloads
    fun include(value: String, flavour: String = this.flavour) {
        flavourIncludes.getOrPut(flavour, { mutableListOf() }).add(value)
    }
}
