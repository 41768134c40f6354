/*
 * Unit tests for License, Feature, Product and License.SemVersion. They build license JSON with
 * the shared license() helper and check product and feature lookup, demo licenses, expiry, app
 * identifier matching and name and version parsing.
 */
package ly.img.android.sdk.license

import java.text.ParseException
import java.util.Date
import ly.img.android.sdk.IMGLYPluginTest.Companion.license
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenseTest {

    /**
     * The current time in epoch seconds. The expires_at values below are offsets from it in
     * seconds.
     */
    private val now = Date().time / 1000

    @Test
    fun productsAndFeaturesFromJson() {
        // In a version 2.3 license an unknown feature name maps to UNKNOWN_FEATURE, and
        // ALLOW_CUSTOM_ASSET and WHITE_LABEL count as present without being listed.
        val old = License(license(features = "\"text\", \"no-such-feature\"", extra = ", \"version\": \"2.3\""), false)
        assertEquals("Test Owner", old.owner)
        assertTrue(old.fitProduct(Product.PESDK))
        assertFalse(old.fitProduct(Product.VESDK))
        listOf(Feature.TEXT, Feature.UNKNOWN_FEATURE, Feature.ALLOW_CUSTOM_ASSET, Feature.WHITE_LABEL).forEach { assertTrue(it.name, old.hasFeature(it)) }
        assertFalse(old.hasFeature(Feature.BRUSH) || old.hasFeature(Feature.NO_EXPORT_TRACKING) || old.hasFeature(null))

        // Switching enterprise_license to true adds NO_EXPORT_TRACKING.
        val enterprise = License(license(extra = ", \"version\": \"2.3\"").replace("\"enterprise_license\": false", "\"enterprise_license\": true"), false)
        assertTrue(enterprise.hasFeature(Feature.NO_EXPORT_TRACKING))

        // The original products key is removed and a mixed-case list is appended. In version 2.4
        // WHITE_LABEL is no longer implied.
        val current = License(license(extra = ", \"version\": \"2.4\", \"products\": [\"PESDK\", \"vesdk\"]").replace("\"products\": [\"pesdk\"], ", ""), false)
        assertFalse(current.hasFeature(Feature.WHITE_LABEL))
        assertTrue(current.fitProduct(Product.VESDK))

        // The demo license for VESDK includes TRIM, but the one for PESDK does not.
        val demo = License(Product.VESDK)
        assertTrue(demo.isUnlicensed && demo.fitProduct(Product.VESDK) && demo.hasFeature(Feature.TRIM))
        assertFalse(License(Product.PESDK).hasFeature(Feature.TRIM))
    }

    @Test
    fun expiry() {
        // A license that expired 10 seconds ago counts as unlicensed and accepts any app id.
        val hardExpired = License(license(extra = ", \"expires_at\": ${now - 10}"), false)
        assertTrue(hardExpired.isUnlicensed)
        assertTrue(hardExpired.hasAppIdentifier("any.other.app"))

        // A license expiring in 60 seconds, or one with a null expires_at, is still licensed.
        val softExpired = License(license(extra = ", \"expires_at\": ${now + 60}"), false)
        assertFalse(softExpired.isUnlicensed)
        assertFalse(License(license(extra = ", \"expires_at\": null"), false).isUnlicensed)
    }

    @Test
    fun appIdentifiers() {
        val license = License(license(), false)
        // Matching ignores case and accepts a ".test" suffix, but not other suffixes.
        assertTrue(license.hasAppIdentifier("COM.Example.App"))
        assertTrue(license.hasAppIdentifier("com.example.app.test"))
        assertFalse(license.hasAppIdentifier("com.example.app.other"))
        assertFalse(license.hasAppIdentifier(null))
        assertTrue(License(Product.PESDK).hasAppIdentifier("any.other.app"))
    }

    @Test
    fun parsing() {
        assertEquals(Feature.WHITE_LABEL, Feature.parse("whitelabel"))
        // Feature.parse expects the lowercase license name, not the enum constant name.
        assertEquals(null, Feature.parse("WHITE_LABEL"))
        assertEquals(Product.VESDK, Product.parse("VeSDK"))
        assertEquals(null, Product.parse(null))
        val version = License.SemVersion.parse("v2.4")
        // A leading "v" is accepted and a missing patch number becomes 0.
        assertEquals(listOf(2, 4, 0), listOf(version.major, version.minor, version.patch))
        assertTrue(License.SemVersion.parse("2.3.9") < License.SemVersion(2, 4, 0))
        try {
            // Text with no number has to throw ParseException, and the empty catch lets the test
            // pass.
            License.SemVersion.parse("none")
            throw AssertionError("no ParseException")
        } catch (expected: ParseException) {
        }
    }
}
