/*
 * Maps each licensed feature to its key string, and parse turns a key back into its constant.
 */
package ly.img.android.sdk.license

enum class Feature(var value: String) {
    TRIM("trim"),
    TEXT("text"),
    BRUSH("brush"),
    FOCUS("focus"),
    FRAME("frame"),
    MAGIC("magic"),
    EXPORT("export"),
    CAMERA("camera"),
    FILTER("filter"),
    STICKER("sticker"),
    LIBRARY("library"),
    OVERLAY("overlay"),
    TRANSFORM("transform"),
    WHITE_LABEL("whitelabel"),
    ADJUSTMENTS("adjustment"),
    TEXT_DESIGN("textdesign"),
    COMPOSITION("composition"),
    UNKNOWN_FEATURE("UNKNOWN_FEATURE"),
    ALLOW_CUSTOM_ASSET("customassets"),
    NO_EXPORT_TRACKING("noexporttracking");

    companion object {
        /**
         * Scans values() for an exact, case-sensitive match, so "Trim" or an unlisted key returns
         * null, while "UNKNOWN_FEATURE" matches its own constant.
         */
        fun parse(name: String): Feature? {
            for (check in values()) {
                if (check.value == name) {
                    return check
                }
            }
            return null
        }
    }
}
