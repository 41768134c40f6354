/*
 * Parses a license JSON into queryable grants, or builds a demo license for one product. The JSON
 * constructor reads the required keys and derives the expiry flags from the current clock. It uses
 * SemVersion to add legacy features for license versions below 2.4.0, and falls back to PESDK when
 * the product list is absent or unreadable. Callers then query the finished object through
 * hasFeature, fitProduct and hasAppIdentifier. The signature is exposed next to the JSON text with
 * its signature member cut out.
 */
package ly.img.android.sdk.license

import java.text.ParseException
import java.util.Date
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

class License {
  val domains: Array<String>
  val owner: String
  val signature: String?
  private val appIdentifiers: Array<String>
  val platform: String
  val apiToken: String
  val licenseStringWithoutSignature: String?
  val isEnterprise: Boolean
  private val version: String
  val minSDKVersion: String?
  private var isSoftExpired: Boolean
  private var isHardExpired: Boolean
  /**
   * True for demo licenses and for hard-expired JSON licenses, and in both cases hasAppIdentifier
   * accepts any identifier.
   */
  var isUnlicensed: Boolean
    private set
  private val availableActions: Array<Feature>

  private var products: Array<Product>

  /**
   * A null feature never matches; otherwise this checks membership in the list built from the
   * features key plus any legacy additions.
   */
  fun hasFeature(feature: Feature?): Boolean {
    return feature != null && feature in availableActions
  }

  fun fitProduct(product: Product): Boolean {
    return product in products
  }

  /**
   * Removes CR and LF characters so that a signature wrapped over several lines becomes one
   * continuous string.
   */
  private fun normalizedSignature(signature: String): String {
    return signature.replace("\n", "").replace("\r", "")
  }

  /**
   * Cuts from the character just before the first "signature" key up to, but not including, the
   * last character, so the closing brace survives; {"a":1,"signature":"x"} becomes {"a":1}. Any
   * member after the signature is dropped too. Returns an empty string when the key is absent.
   */
  private fun jsonStringWithoutSignature(jsonString: String): String {
    val indexOfSecondSignature = jsonString.indexOf("\"signature\"", startIndex = 0)
    return if (indexOfSecondSignature >= 0) {
      StringBuilder(jsonString).apply {
        delete(
          indexOfSecondSignature - 1,
          length - 1
        )
      }.toString()
    } else ""
  }

  /**
   * Creates a demo license
   */
  constructor(product: Product) {
    // Only PESDK gets the PESDK set; any other product, UNKNOWN included, gets the VESDK set.
    availableActions = if (product === Product.PESDK) DEFAULT_PESDK_FEATURE_SET else DEFAULT_VESDK_FEATURE_SET
    domains = arrayOf("none")
    owner = "DEMO"
    signature = null
    appIdentifiers = arrayOf()
    platform = "android"
    apiToken = ""
    licenseStringWithoutSignature = null
    isEnterprise = false
    isSoftExpired = false
    isHardExpired = false
    isUnlicensed = true
    version = "2.4"
    minSDKVersion = null
    products = arrayOf(product)
  }

  /**
   * Creates a License from the given license JSON
   *
   * @param jsonString the license as JSON string
   * @param isResFile  whether the license was read from a resource file
   */
  constructor(jsonString: String, isResFile: Boolean) {
    // Taken from the raw text before parsing, so it keeps the exact source characters rather than
    // a re-serialized JSONObject.
    licenseStringWithoutSignature = this.jsonStringWithoutSignature(jsonString)


    // Each org.json getX call below throws JSONException for a missing or mistyped key, so
    // signature, domains, owner, platform, api_token, enterprise_license and app_identifiers are
    // required.
    val licenseObject = JSONObject(jsonString)
    signature = normalizedSignature(licenseObject.getString(ATTRIBUTE_NAME_SIGNATURE))
    domains = licenseObject.getJSONArray(ATTRIBUTE_NAME_DOMAINS).run { Array(length()) { getString(it) ?: "#MISSING#" } }
    owner = licenseObject.getString(ATTRIBUTE_NAME_OWNER)
    // The "2.0" fallback is below 2.4.0, so a license without a version key gets the legacy
    // features added further down.
    version =
      if (licenseObject.has(ATTRIBUTE_NAME_LICENSE_VERSION))
        licenseObject.getString(ATTRIBUTE_NAME_LICENSE_VERSION)
      else
        "2.0" // Default version

    platform = licenseObject.getString(ATTRIBUTE_NAME_APP_PLATFORM)
    apiToken = licenseObject.getString(ATTRIBUTE_NAME_APP_API_TOKEN)
    isEnterprise = licenseObject.getBoolean(ATTRIBUTE_NAME_ENTERPRISE_FLAG)
    minSDKVersion =
      if (licenseObject.has(ATTRIBUTE_NAME_MIN_SDK_VERSION))
        licenseObject.getString(ATTRIBUTE_NAME_MIN_SDK_VERSION)
      else
        null

    appIdentifiers =
      licenseObject.getJSONArray(ATTRIBUTE_NAME_APP_IDENTIFIERS).run { Array(length()) { getString(it) ?: "#MISSING#" } }
    // The do/while(false) lets each branch break out once its flags are set, so exactly one of the
    // three flag combinations applies.
    do {
      // A missing or null expires_at is treated as Long.MAX_VALUE, which keeps both comparisons
      // below false.
      val expireTime =
          if (licenseObject.has(ATTRIBUTE_NAME_EXPIRES_AT) && licenseObject.isNull(ATTRIBUTE_NAME_EXPIRES_AT) == false)
            licenseObject.getLong(ATTRIBUTE_NAME_EXPIRES_AT)
          else
            Long.MAX_VALUE

      // Converted from milliseconds to seconds, so expires_at is compared as seconds since the
      // epoch.
      val currentTime = Date().time / 1000
      if (expireTime < currentTime) {
        isHardExpired = true
        isSoftExpired = false
        isUnlicensed = true

        break
      }

      // Licenses close to their expiry time are only soft expired

      val expireSoftCoolDown = expireTime - INTERVAL_DAY * 2
      // The margin is INTERVAL_DAY * 2 = 17,280,000. With expireTime 100,000,000 the soft state
      // starts after 82,720,000 and the hard state after 100,000,000.
      if (expireSoftCoolDown < currentTime) {
        isHardExpired = false
        isSoftExpired = true
        isUnlicensed = false

        break
      }

      isHardExpired = false
      isSoftExpired = false
      isUnlicensed = false
    } while (false)

    // A parsed version below 2.4.0 adds ALLOW_CUSTOM_ASSET and WHITE_LABEL, plus
    // NO_EXPORT_TRACKING for enterprise licenses; "2.3.9" compares below and qualifies. An
    // unparseable version adds nothing.
    val addFeatures: Array<Feature> = try {
      if (SemVersion.parse(version) < SemVersion(2, 4, 0)) {
        if (isEnterprise) {
          arrayOf(Feature.NO_EXPORT_TRACKING, Feature.ALLOW_CUSTOM_ASSET, Feature.WHITE_LABEL)
        } else {
          arrayOf(Feature.ALLOW_CUSTOM_ASSET, Feature.WHITE_LABEL)
        }
      } else arrayOf()
    } catch (e: ParseException) {
      arrayOf()
    }

    // Listed names come first and the legacy additions are appended: 2 names and 2 additions give
    // length 4, with indices 2 and 3 taking addFeatures[0] and [1]. Unrecognised names become
    // UNKNOWN_FEATURE. Without a features key the result is empty and the additions are not
    // applied.
    availableActions =
        if (licenseObject.has(ATTRIBUTE_NAME_APP_AVAILABLE_ACTIONS)) {
          licenseObject.getJSONArray(ATTRIBUTE_NAME_APP_AVAILABLE_ACTIONS).run {
            val lastElementIndex = length()
            Array(lastElementIndex + addFeatures.size) {
              if (it < lastElementIndex)
                Feature.parse(getString(it)) ?: Feature.UNKNOWN_FEATURE
              else addFeatures[it - lastElementIndex]
            }
          }
        } else arrayOf()

    // Unknown product names become Product.UNKNOWN. A missing key or any exception while reading
    // the key yields PESDK alone.
    try {
      products =
          if (licenseObject.has(ATTRIBUTE_NAME_APP_PRODUCT)) {
            licenseObject.getJSONArray(ATTRIBUTE_NAME_APP_PRODUCT).run {
              Array(length()) { Product.parse(getString(it)) ?: Product.UNKNOWN }
            }
          } else arrayOf(Product.PESDK)
    } catch (e: Exception) {
      products = arrayOf(Product.PESDK)
    }


  }

  /**
   * Matching ignores case, and each identifier also accepts itself with a ".test" suffix, so
   * "com.app" matches "COM.APP.test".
   */
  fun hasAppIdentifier(identifier: String?): Boolean {
    if (isUnlicensed) {
      return true
    }
    appIdentifiers.forEach { singleIdentifier ->
      if (
        singleIdentifier.equals(identifier, ignoreCase = true)
        || "$singleIdentifier.test".equals(identifier, ignoreCase = true)
      ) {
        return true
      }
    }
    return false
  }

  companion object {
    /**
     * 86,400,000 fits in an Int, and dividing it by 10L gives the Long 8,640,000.
     */
    private const val INTERVAL_DAY = (1000 * 60 * 60 * 24) / 10L
    private const val ATTRIBUTE_NAME_OWNER = "owner"
    private const val ATTRIBUTE_NAME_DOMAINS = "domains"
    private const val ATTRIBUTE_NAME_SIGNATURE = "signature"
    private const val ATTRIBUTE_NAME_EXPIRES_AT = "expires_at"
    private const val ATTRIBUTE_NAME_APP_PRODUCT = "products"
    private const val ATTRIBUTE_NAME_APP_PLATFORM = "platform"
    private const val ATTRIBUTE_NAME_APP_API_TOKEN = "api_token"
    private const val ATTRIBUTE_NAME_LICENSE_VERSION = "version"
    private const val ATTRIBUTE_NAME_APP_IDENTIFIERS = "app_identifiers"
    private const val ATTRIBUTE_NAME_ENTERPRISE_FLAG = "enterprise_license"
    private const val ATTRIBUTE_NAME_MIN_SDK_VERSION = "minimum_sdk_version"
    private const val ATTRIBUTE_NAME_APP_AVAILABLE_ACTIONS = "features"
    private const val QUOTE = "\""
    private val DEFAULT_PESDK_FEATURE_SET: Array<Feature> = arrayOf(
      Feature.TEXT,
      Feature.BRUSH,
      Feature.FOCUS,
      Feature.FRAME,
      Feature.MAGIC,
      Feature.CAMERA,
      Feature.FILTER,
      Feature.STICKER,
      Feature.OVERLAY,
      Feature.TRANSFORM,
      Feature.ADJUSTMENTS,
      Feature.TEXT_DESIGN,
      Feature.ALLOW_CUSTOM_ASSET
    )

    private val DEFAULT_VESDK_FEATURE_SET: Array<Feature> = arrayOf(
      Feature.TRIM,
      Feature.TEXT,
      Feature.BRUSH,
      Feature.FOCUS,
      Feature.FRAME,
      Feature.MAGIC,
      Feature.CAMERA,
      Feature.FILTER,
      Feature.STICKER,
      Feature.OVERLAY,
      Feature.TRANSFORM,
      Feature.ADJUSTMENTS,
      Feature.TEXT_DESIGN,
      Feature.COMPOSITION,
      Feature.ALLOW_CUSTOM_ASSET
    )
  }


  /**
   * Instances are compared lexicographically by major, then minor, then patch.
   */
  class SemVersion(
    var major: Int, var minor: Int,
    var patch: Int
  ) : Comparable<SemVersion> {


    /**
     * For 2.3.9 against 2.4.0 the majors are equal and minor 3 < 4, so the result is -1.
     */
    override fun compareTo(other: SemVersion): Int {
      if (major < other.major) return -1
      if (major > other.major) return 1
      if (minor < other.minor) return -1
      if (minor > other.minor) return 1
      if (patch < other.patch) return -1
      return if (patch > other.patch) 1 else 0
    }


    companion object {
      /**
       * Matches the first run of digits, optionally followed by dot-separated minor and patch
       * parts; those parts may match empty.
       */
      private val REGEX: Pattern = Pattern.compile("([0-9]+)[.]?([0-9]*)[.]?([0-9]*)")
      @Throws(ParseException::class)
      fun parse(version: String): SemVersion {
        val matcher: Matcher = REGEX.matcher(version)
        try {
          if (matcher.find()) {
            val result = matcher.toMatchResult()
            // This pattern always has three groups, so the "1"/"0" fallbacks are never taken. An
            // empty group becomes "0" through the '0' prefix: "2.4" gives "02", "04", "0", which
            // is 2.4.0.
            val major = if (result.groupCount() >= 1) result.group(1) else "1"
            val minor = if (result.groupCount() >= 2) result.group(2) else "0"
            val patch = if (result.groupCount() >= 3) result.group(3) else "0"
            return SemVersion(
              ('0' + major).toInt(),
              ('0' + minor).toInt(),
              ('0' + patch).toInt()
            )
          }
        } catch (e: Exception) {
          // An overlong digit run makes toInt throw; the error is printed and control falls
          // through to the ParseException.
          e.printStackTrace()
        }
        // Also reached when the input contains no digit at all.
        throw ParseException("Version string \"$version\" is not in SemVersion Format", 0)
      }
    }
  }
}
