/*
 * Shared lookup tables for the build plugin, in four kinds. Some pairs translate old coordinates
 * to short module names, and others translate short names to published coordinates or to local
 * project paths. There are also extra module rows tied to a product, and per-feature module lists
 * for the UI and backend. All are mutable properties of one singleton, so reassigning one changes
 * it for every later reader in the same build.
 */
package ly.img.android.sdk

import ly.img.android.sdk.license.Feature

@Suppress("VariableName")
object IMGLYConst {
    /**
     * Both bounds are equal, so the supported range holds just one version.
     */
    const val FIRST_SUPPORTED_VERSION = "10.2.0"
    const val LATEST_SUPPORTED_VERSION = "10.2.0"

    /**
     * Each pair maps an old coordinate prefix to a short name, for example
     * "ly.img.android.pesdk.assets:" to "assets:".
     */
    var LEGACY_MAP_LIST = arrayOf(
            arrayOf("ly.img.android.pesdk:serializer", "backend:serializer"),
            arrayOf("ly.img.android.pesdk.operation:", "backend:"),
            arrayOf("ly.img.android.pesdk.ui.mobile_ui:", "ui:"),
            arrayOf("ly.img.android.pesdk.assets:", "assets:")
    )

    /**
     * Specific backend names such as "backend:core" come before the generic "backend:" pair, which
     * also begins them, so a first-match scan in list order picks the specific one.
     */
    var MODULE_TO_DEPENDENCY_MAP_LIST = arrayOf(
            arrayOf("backend:config-loader", "ly.img.android.sdk:config-loader"),
            arrayOf("backend:serializer", "ly.img.android.sdk:serializer"),
            arrayOf("backend:core", "ly.img.android.sdk:core"),
            arrayOf("backend:", "ly.img.android.sdk.operation:"),
            arrayOf("assets:", "ly.img.android.sdk.assets:"),
            arrayOf("ui:", "ly.img.android.sdk.ui.mobile_ui:")
    )

    /**
     * Maps short names to project paths, for example "ui:" to ":pesdk-mobile_ui-". Config-loader
     * and serializer get their own paths ahead of the generic backend pair.
     */
    var MODULE_TO_SOURCE_MAP_LIST = arrayOf(
            arrayOf("backend:config-loader", ":config-loader"),
            arrayOf("backend:serializer", ":serializer"),
            arrayOf("backend:", ":pesdk-backend-"),
            arrayOf("assets:", ":pesdk-assets-"),
            arrayOf("ui:", ":pesdk-mobile_ui-")
    )

    /**
     * Each entry holds two module names (the first may be null), two versions
     * and the product the entry applies to.
     */
    @Suppress("HasPlatformType")
    var EXTRA_DEPENDENCY = arrayOf(
            arrayOf(null, "backend:core", "7.0.0", "10.2.0", IMGLYProduct.ANY),
            arrayOf("backend:core", "backend:photo-core", "7.0.0", "10.2.0", IMGLYProduct.PESDK),
            arrayOf("backend:core", "backend:video-core", "7.0.0", "10.2.0", IMGLYProduct.VESDK),
            arrayOf("ui:core", "ui:all", "7.0.0", "10.2.0", IMGLYProduct.ANY),
            arrayOf("ui:core", "ui:photo-main", "7.0.0", "10.2.0", IMGLYProduct.PESDK),
            arrayOf("ui:core", "ui:video-main", "7.0.0", "10.2.0", IMGLYProduct.VESDK)
    )

    /**
     * Empty feature map, so no module is listed, not even for the null key.
     */
    var NO_AUTO_DEPENDENCY = emptyMap<Feature?, Array<String>>()

    /**
     * The null key holds the base module "ui:core"; TRIM and COMPOSITION appear here but not in
     * the backend map.
     */
    var AUTO_UI_DEPENDENCY = mapOf(
            null to arrayOf("ui:core"),
            Feature.TRIM to arrayOf("ui:video-trim"),
            Feature.TEXT to arrayOf("ui:text"),
            Feature.BRUSH to arrayOf("ui:brush"),
            Feature.FOCUS to arrayOf("ui:focus"),
            Feature.FRAME to arrayOf("ui:frame"),
            Feature.CAMERA to arrayOf("ui:camera"),
            Feature.FILTER to arrayOf("ui:filter"),
            Feature.STICKER to arrayOf("ui:sticker"),
            Feature.OVERLAY to arrayOf("ui:overlay"),
            Feature.TRANSFORM to arrayOf("ui:transform"),
            Feature.ADJUSTMENTS to arrayOf("ui:adjustment"),
            Feature.TEXT_DESIGN to arrayOf("ui:text-design"),
            Feature.COMPOSITION to arrayOf("ui:video-composition")
    )

    /**
     * TRIM, TRANSFORM and COMPOSITION have no backend entry, so looking them up here gives null.
     */
    var AUTO_BACKEND_DEPENDENCY = mapOf(
            null to arrayOf("backend:core"),
            Feature.TEXT to arrayOf("backend:text"),
            Feature.BRUSH to arrayOf("backend:brush"),
            Feature.FOCUS to arrayOf("backend:focus"),
            Feature.FRAME to arrayOf("backend:frame"),
            Feature.CAMERA to arrayOf("backend:camera"),
            Feature.FILTER to arrayOf("backend:filter"),
            Feature.STICKER to arrayOf("backend:sticker"),
            Feature.OVERLAY to arrayOf("backend:overlay"),
            Feature.ADJUSTMENTS to arrayOf("backend:adjustment"),
            Feature.TEXT_DESIGN to arrayOf("backend:text-design")
    )
}
