/*
 * Deprecated configuration block that forwards each pesdk-prefixed version call and each licence
 * or license path call to the matching IMGLYConfig method. Where the caller gives no flavour, it
 * passes a null or empty flavour instead.
 */
package ly.img.android.pesdk

import ly.img.android.sdk.IMGLYConfig
import ly.img.android.sdk.IMGLYModules
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.internal.reflect.Instantiator

@Suppress("unused", "DeprecatedCallableAddReplaceWith")
@Deprecated("")
open class PESDKConfig(projectRef: Project, instantiator: Instantiator) : IMGLYConfig(projectRef, instantiator) {

    fun pesdkVersion(version: String) =
            super.version(version, null)
    /**
     * The setter passes null as the flavour while the getter passes an empty string.
     */
    var pesdkVersion: String
        set(version) {
            super.setVersion(version, null)
        }
        get() = super.getVersion("")

    fun pesdkVersion(version: String, flavour: String?) {
        super.version(version, flavour)
    }

    fun setPesdkVersion(version: String, flavour: String?) {
        super.setVersion(version, flavour)
    }

    fun getPesdkVersion(flavour: String?): String =
            super.getVersion(flavour)


    /**
     * Both spellings reach the same parent call; only the British spelling is marked deprecated.
     */
    @Deprecated("")
    fun licencePath(path: String?) {
        super.pesdkLicensePath(path)
    }

    fun licensePath(path: String?) {
        super.pesdkLicensePath(path)
    }

    @Deprecated("")
    var licencePath: String?
        get() = super.getPesdkLicensePath("")
        set(path) = super.setPesdkLicensePath(path)

    var licensePath: String?
        get() = super.getPesdkLicensePath("")
        set(path) = super.setPesdkLicensePath(path)

    /**
     * Enables the pesdk product before delegating, so any modules block turns it on whatever
     * flavour is passed.
     */
    override fun modules(flavour: String, action: Action<IMGLYModules>) {
        super.pesdk("") {
            it.isEnabled = true
        }
        super.modules(flavour, action)
    }
}
