/*
 * Collects per-flavour IMG.LY SDK settings from a Gradle build script and turns them into project
 * dependencies and a generated config class. Build-script calls such as modules, pesdk, vesdk and
 * version fill flavour-keyed maps, where the empty-string key holds defaults that several lookups
 * fall back on. configure then reads those maps: for each flavour it checks the version, expands
 * the included modules with automatic and transitive extras, maps them to artifacts or source
 * projects, and applies the Kotlin and kapt plugins. Finally it registers one config-class
 * generating task per application variant, or per library variant when the module is marked final.
 */
package ly.img.android.sdk

import com.android.build.gradle.AppExtension
import com.android.build.gradle.LibraryExtension
import com.android.build.gradle.TestedExtension
import java.io.File
import java.util.Locale
import ly.img.android.sdk.license.License
import ly.img.android.sdk.license.Product
import org.gradle.api.Action
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.SourceTask
import org.gradle.api.tasks.TaskContainer
import org.gradle.api.tasks.TaskProvider
import org.gradle.internal.reflect.Instantiator

/**
 * configure and the generator tasks read the maps that the build-script methods fill, so configure
 * has to run after those calls; isReady turns true as soon as any of modules, pesdk, vesdk or
 * version has run.
 */
abstract class IMGLYConfig(var projectRef: Project, protected var instantiator: Instantiator) {
    companion object {

        var SEARCH_DEPENDENCY_TYPES = arrayOf("Api", "Compile", "Implementation")

        /**
         * Prefixes the type with the flavour and capitalizes the type, so ("implementation",
         * "free") gives "freeImplementation" and an empty flavour leaves "implementation", the
         * names Gradle uses for flavour-specific configurations.
         */
        protected fun buildDependencyType(type: String, flavour: String): String {
            return if ("" === flavour) {
                type
            } else {
                flavour + type.capitalizeIt()
            }
        }

        /**
         * Both bounds are inclusive, and each side goes through convertToVersionNumber, so a null
         * bound or a null version counts as the latest supported version.
         */
        fun checkIsInVersionRange(version: String?, startVersion: String?, endVersion: String?): Boolean {
            val checkVersion = convertToVersionNumber(version)
            return checkVersion >= convertToVersionNumber(startVersion) && checkVersion <= convertToVersionNumber(endVersion)
        }

        // Encodes major.minor.patch into one comparable number; a "+" or missing part counts as the highest value.
        fun convertToVersionNumber(version: String?): Int {
            // A missing version and the "source" marker are both compared as the latest supported
            // version, so source builds pass the same range check as the release they track.
            var v = version ?: IMGLYConst.LATEST_SUPPORTED_VERSION
            if (v == "source") {
                v = IMGLYConst.LATEST_SUPPORTED_VERSION
            }
            // Everything from the first hyphen on is dropped, so "10.2.0-beta" is read as
            // "10.2.0".
            val vString = v.substring(0, if (v.indexOf("-") != -1) v.indexOf("-") else v.length)
            val versionList = vString.split(Regex("[.]")).toTypedArray()
            // Each part gets its own decimal band: "10.2.0" gives 10 * 1000000 + 2 * 1000 + 0 =
            // 10002000, and "10.2" gives 10002999 because the missing patch counts as 999. A "+"
            // major yields Int.MAX_VALUE - 1000998, which the maximum minor and patch fill up to
            // exactly Int.MAX_VALUE. Non-numeric parts other than "+" make toInt throw
            // NumberFormatException.
            val major = if (versionList.isNotEmpty() && versionList[0] != "+") 1000000 * versionList[0].toInt() else Int.MAX_VALUE - 999999 - 999
            val minor = if (versionList.size > 1 && versionList[1] != "+") 1000 * versionList[1].toInt() else 999999
            val micro = if (versionList.size > 2 && versionList[2] != "+") 1 * versionList[2].toInt() else 999
            return major + minor + micro
        }

    }

    var isReady = false

    var showLicenseHint = true

    /**
     * When true, library modules also get the config-class generator; application modules get it
     * either way.
     */
    var finalModule = false
    /**
     * Chooses "api" over "implementation" as the configuration for every dependency configure
     * adds.
     */
    var useInheritanceDependencies = false
    /**
     * Keyed by flavour name, the empty string standing for the defaults; configure merges the
     * includes of every entry.
     */
    protected var flavourModules: HashMap<String, IMGLYModules> = hashMapOf()
    /**
     * Product settings per flavour, created on first use by pesdk or vesdk; the "" entry is the
     * fallback in hasPESDK, hasVESDK and the generator task.
     */
    protected var flavourPesdkProduct: HashMap<String, IMGLYProductInfo> = hashMapOf()
    protected var flavourVesdkProduct: HashMap<String, IMGLYProductInfo> = hashMapOf()

    @JvmOverloads
    fun hasPESDK(flavour: String? = null): Boolean {
        // A flavour without its own entry, null included, uses the "" entry; with neither, the
        // product counts as disabled.
        return flavourPesdkProduct.getOrDefault(flavour, flavourPesdkProduct[""])?.isEnabled ?: false
    }

    @JvmOverloads
    fun hasVESDK(flavour: String? = null): Boolean {
        // Same fallback as hasPESDK: the flavour's own entry, then the "" entry, else false.
        return flavourVesdkProduct.getOrDefault(flavour, flavourVesdkProduct[""])?.isEnabled ?: false
    }

    /**
     * Version per flavour; configure falls back to the "" entry and then to the latest supported
     * version.
     */
    protected var flavourVersion: HashMap<String, String> = hashMapOf()

    @JvmOverloads
    open fun modules(flavour: String = "", action: Action<IMGLYModules>) {
        // getOrPut makes repeated calls for one flavour configure the same instance, so several
        // blocks act on one object rather than replacing it.
        action.execute(flavourModules.getOrPut(flavour) {
            instantiator.newInstance(IMGLYModules::class.java).also {
                it.flavour = flavour
            }
        })
        isReady = true
    }

    @Deprecated("")
    fun modulePackage(name: String?) {
    }

    @Deprecated("")
    fun setModulePackage(name: String?) {
    }

    @Deprecated("")
    fun vesdkLicencePath(path: String?) {
        // Sets the path on the default "" VESDK entry, creating that entry if needed.
        vesdk(action = Action { it.licensePath = path })
    }

    @Deprecated("")
    fun pesdkLicencePath(path: String?) {
        // Sets the path on the default "" PESDK entry, creating that entry if needed.
        pesdk(action = Action { it.licensePath = path })
    }

    @Deprecated("")
    @JvmOverloads
    fun getPesdkLicencePath(flavour: String? = ""): String? {
        // Unlike hasPESDK there is no fallback: a flavour without its own entry gives null, and a
        // null flavour is read as "".
        return flavourPesdkProduct[flavour ?: ""]?.licensePath
    }

    @Deprecated("")
    @JvmOverloads
    fun getVesdkLicencePath(flavour: String? = ""): String? {
        return flavourVesdkProduct[flavour ?: ""]?.licensePath
    }

    @JvmOverloads
    fun vesdk(flavour: String = "", action: Action<IMGLYProductInfo>) {
        // The product type is set only when the entry is first created; the action then runs on
        // the new or existing entry.
        action.execute(flavourVesdkProduct.getOrPut(flavour) {
            instantiator.newInstance(IMGLYProductInfo::class.java).also {
                it.product = IMGLYProduct.VESDK
            }
        })
        isReady = true
    }

    @JvmOverloads
    fun pesdk(flavour: String = "", action: Action<IMGLYProductInfo>) {
        action.execute(flavourPesdkProduct.getOrPut(flavour) {
            instantiator.newInstance(IMGLYProductInfo::class.java).also {
                it.product = IMGLYProduct.PESDK
            }
        })
        isReady = true
    }

    @JvmOverloads
    fun version(version: String, flavour: String? = "") {
        flavourVersion[flavour ?: ""] = version
        isReady = true
    }

    @JvmOverloads
    fun getVersion(flavour: String? = ""): String {
        // Only the given flavour's entry is consulted, not the "" default; a missing value gives
        // the latest supported version.
        return flavourVersion[flavour ?: ""] ?: IMGLYConst.LATEST_SUPPORTED_VERSION
    }

    @JvmOverloads
    fun getPesdkLicensePath(flavour: String = ""): String? {
        // Reads only the exact flavour entry; configure calls it without arguments, so it gets the
        // default "" path.
        return flavourPesdkProduct[flavour]?.licensePath
    }

    @JvmOverloads
    fun getVesdkLicensePath(flavour: String = ""): String? {
        return flavourVesdkProduct[flavour]?.licensePath
    }

    @JvmOverloads
    fun setVersion(version: String, flavour: String? = "") {
        this.version(version, flavour ?: "")
    }

    fun vesdkLicensePath(path: String?) {
        vesdk(action = Action { it.licensePath = path })
    }

    fun pesdkLicensePath(path: String?) {
        pesdk(action = Action { it.licensePath = path })
    }

    /**
     * Same effect as pesdkLicensePath.
     */
    fun setPesdkLicensePath(path: String?) {
        pesdk(action = Action { it.licensePath = path })
    }

    fun useInheritanceDependencies(enable: Boolean) {
        useInheritanceDependencies = enable
    }

    fun isFinalModule(enable: Boolean) {
        finalModule = enable
    }

    /**
     * Creates one generating task per variant and registers its output folder,
     * build/generated/source/imgly/<variant dirName>, as a Java source root. Application modules
     * take precedence; a library module is handled only when finalModule is set, and any other
     * module gets nothing.
     */
    private fun registerImglyConfigGenerator() {
        if (projectRef.plugins.hasPlugin("com.android.application")) {
            projectRef.extensions.findByType(AppExtension::class.java)?.applicationVariants?.forEach { variant ->
                val output = File("${projectRef.buildDir}/generated/source/imgly/${variant.dirName}")
                // On AGP 7 or newer the task is registered lazily through a TaskProvider; older
                // versions get an eagerly created Task.
                if (isMinAgp7()) variant.registerJavaGeneratingTask(createGenTaskProvider(variant.name, output), output)
                else variant.registerJavaGeneratingTask(createGenTask(variant.name, output), output)

            }
        } else if (finalModule && projectRef.plugins.hasPlugin("com.android.library")) {
            projectRef.extensions.findByType(LibraryExtension::class.java)?.libraryVariants?.forEach { variant ->
                val output = File("${projectRef.buildDir}/generated/source/imgly/${variant.dirName}")
                if (isMinAgp7()) variant.registerJavaGeneratingTask(createGenTaskProvider(variant.name, output), output)
                else variant.registerJavaGeneratingTask(createGenTask(variant.name, output), output)
            }
        }
    }

    /**
     * Any exception while reading or parsing the plugin version counts as older than 7.0.0, which
     * compares as 7000000.
     */
    fun isMinAgp7(): Boolean {
        return try {
            convertToVersionNumber(com.android.builder.model.Version.ANDROID_GRADLE_PLUGIN_VERSION) >= convertToVersionNumber("7.0.0")
        } catch (e: Exception) {
            false
        }
    }

    fun createGenTaskProvider(variantName: String, taskOutputDir: File): TaskProvider<IMGLYCreateConfigClassTask> {
        return createGenCreator(variantName, taskOutputDir, true) as TaskProvider<IMGLYCreateConfigClassTask>
    }

    fun createGenTask(variantName: String, taskOutputDir: File): Task {
        return createGenCreator(variantName, taskOutputDir, false) as Task
    }

    /**
     * Returns a TaskProvider when generateTaskProvider is true and a Task otherwise; the two
     * public wrappers cast to the matching type.
     */
    private fun createGenCreator(variantName: String, taskOutputDir: File, generateTaskProvider: Boolean): Any {
        val capitalizedVariantName = variantName.capitalizeIt()
        // With register the lambda runs when the task is realized, with create it runs at once;
        // either way the values are read from this object at that moment. Licence paths are looked
        // up by variant name, such as "freeDebug", then in the "" entry, and become an empty
        // string when neither has one. The version always comes from the "" entry.
        val config: (IMGLYCreateConfigClassTask) -> Unit = { task ->
            task.outputDir = taskOutputDir
            task.versionName = getVersion()
            task.pesdkLicensePathValue = (flavourPesdkProduct[variantName]
                    ?: flavourPesdkProduct[""])?.licensePath
                    ?: ""
            task.vesdkLicensePathValue = (flavourVesdkProduct[variantName]
                    ?: flavourVesdkProduct[""])?.licensePath
                    ?: ""
        }

        val genConfigTask: Any = if (generateTaskProvider) {
            projectRef.tasks.register("generateIMGLYConfigClass$capitalizedVariantName", IMGLYCreateConfigClassTask::class.java).also {
                it.configure(config)
            }
        } else {
            projectRef.tasks.create("generateIMGLYConfigClass$capitalizedVariantName", IMGLYCreateConfigClassTask::class.java, config)
        }
        (projectRef.tasks.findByName("compile${capitalizedVariantName}Kotlin") as? SourceTask)?.also {
            it.dependsOn(genConfigTask)
            it.source(taskOutputDir)
        }
        // Both kapt steps also wait, so the generated class exists before stubs are generated and
        // annotations are processed.
        projectRef.tasks.findByName("kapt${capitalizedVariantName}Kotlin")?.dependsOn(genConfigTask)
        projectRef.tasks.findByName("kaptGenerateStub${capitalizedVariantName}Kotlin")?.dependsOn(genConfigTask)
        return genConfigTask
    }

    /**
     * Resolved once on first access, preferring the application extension; null when the project
     * has neither Android extension.
     */
    val android: TestedExtension? by lazy {
        projectRef.extensions.findByType(AppExtension::class.java)
                ?: projectRef.extensions.findByType(LibraryExtension::class.java)
    }

    /**
     * Every IMGLYModules contributes its flavourIncludes; with putAll, if two entries list the
     * same flavour key, whichever the HashMap iteration reaches last wins.
     */
    fun configure() {
        val allFlavourIncludes: HashMap<String, List<String>> = hashMapOf()
        flavourModules.values.forEach { imglyModules: IMGLYModules ->
            allFlavourIncludes.putAll(imglyModules.flavourIncludes)
        }

        // Each flavour's version comes from its own entry, then the "" entry, then the latest
        // supported version.
        allFlavourIncludes.forEach { (flavour, imglyIncludes) ->
            val imglyVersion: String = flavourVersion[flavour] ?: flavourVersion[""] ?: IMGLYConst.LATEST_SUPPORTED_VERSION

            projectRef.run {
                // Only the supported versions (10.2.0 alone) are accepted, either directly or
                // through "source". Any other version stops the build.
                if (!checkIsInVersionRange(imglyVersion, IMGLYConst.FIRST_SUPPORTED_VERSION, IMGLYConst.LATEST_SUPPORTED_VERSION))
                    throw GradleException("The IMGLYPlugin do not support version $imglyVersion, please update the plugin version")

                val dependencyType: String = buildDependencyType(if (useInheritanceDependencies) "api" else "implementation", flavour)

                var addAutoUIDependencies = false
                var addAutoBackendDependencies = false
                var updatedDependencies: HashSet<String?> = hashSetOf()
                // The two auto markers are matched case-insensitively and only set flags; every
                // other include is kept, rewritten by the first legacy entry whose prefix it
                // starts with.
                imglyIncludes.forEach { include: String ->
                    if (include.toLowerCase(Locale.US) == "auto:ui") {
                        addAutoUIDependencies = true
                        return@forEach
                    }
                    if (include.toLowerCase(Locale.US) == "auto:backend") {
                        addAutoBackendDependencies = true
                        return@forEach
                    }

                    var update = include
                    // find stops at the first match, and replace swaps every occurrence of that
                    // prefix, not only the leading one.
                    IMGLYConst.LEGACY_MAP_LIST.find { (prevEntry: String, newEntry: String) ->
                        include.startsWith(prevEntry).also { if (it) update = include.replace(prevEntry, newEntry) }
                    }
                    updatedDependencies.add(update)
                }

                val licenses = ArrayList<License>()
                // Licences are read only when an auto marker is present, since only then are
                // feature dependencies added. Both reads use the default "" licence paths,
                // whatever the flavour.
                if (addAutoUIDependencies || addAutoBackendDependencies) {
                    if (hasPESDK(flavour))
                        licenses.add(getLicense(Product.PESDK, getPesdkLicensePath()))

                    if (hasVESDK(flavour))
                        licenses.add(getLicense(Product.VESDK, getVesdkLicensePath()))

                }

                // auto:ui wins over auto:backend when both are listed.
                val autoDependencyList = when {
                    addAutoUIDependencies -> IMGLYConst.AUTO_UI_DEPENDENCY
                    addAutoBackendDependencies -> IMGLYConst.AUTO_BACKEND_DEPENDENCY
                    else -> IMGLYConst.NO_AUTO_DEPENDENCY
                }
                // The null key holds dependencies that are added without any licence check.
                val coreDependencies: Array<String>? = autoDependencyList[null]
                if (coreDependencies != null) {
                    for (dep in coreDependencies) {
                        updatedDependencies.add(dep)
                    }
                }
                // Each feature entry's dependencies are added when any of the read licences has
                // that feature.
                autoDependencyList.forEach { (needFeature, featureDependencies) ->
                    licenses.forEach { license ->
                        if (license.hasFeature(needFeature)) {
                            featureDependencies.forEach { dep: String ->
                                updatedDependencies.add(dep)
                            }
                        }
                    }
                }

                // Resolve transitive extra dependencies until no new ones are added
                var nextRoundNeeded = true
                while (nextRoundNeeded) {
                    // New entries go into a copy so the set being iterated is never modified; the
                    // copy replaces it at the end of the round.
                    var tempDependencies = updatedDependencies.clone() as HashSet<String?>
                    nextRoundNeeded = false
                    updatedDependencies.forEach { currentDep ->
                        for (extraDep in IMGLYConst.EXTRA_DEPENDENCY) {
                            // Entries are used as trigger, added dependency, range start, range
                            // end and product. By operator precedence an entry with a null trigger
                            // applies regardless of the version range; otherwise the trigger must
                            // equal the current dependency and the version must lie within the
                            // range.
                            if ((extraDep[0] == null || extraDep[0] == currentDep
                                    && checkIsInVersionRange(imglyVersion, extraDep[2], extraDep[3]))
                            ) {

                                // ANY always qualifies; PESDK and VESDK need that product enabled
                                // for the flavour, and MEDIA_SDK needs both.
                                if (extraDep[4] == IMGLYProduct.ANY || extraDep[4] == IMGLYProduct.PESDK
                                        && hasPESDK(flavour) || extraDep[4] == IMGLYProduct.VESDK
                                        && hasVESDK(flavour) || extraDep[4] == IMGLYProduct.MEDIA_SDK
                                        && (hasPESDK(flavour) && hasVESDK(flavour))
                                ) {
                                    // Because || short-circuits, once an addition has set the
                                    // flag, later additions in the same round wait for the next
                                    // round; the loop ends only after a round in which nothing new
                                    // is added.
                                    nextRoundNeeded = nextRoundNeeded || tempDependencies.add(extraDep[1])
                                }
                            }
                        }
                    }
                    updatedDependencies = tempDependencies
                }

                // Null keys are skipped.
                updatedDependencies.forEach { dependencyKey ->
                    if (dependencyKey == null) return@forEach
                    // For "source" the key becomes a project path through the first matching
                    // prefix; otherwise the mapped string gets ":" and the version appended. A key
                    // that no entry matches stops the build.
                    if (imglyVersion == "source") {
                        var updated: String? = null
                        IMGLYConst.MODULE_TO_SOURCE_MAP_LIST.find { (prevEntry: String, newEntry: String) ->
                            try {
                                dependencyKey.startsWith(prevEntry).also {
                                    if (it) updated = dependencyKey.replace(prevEntry, newEntry)
                                }
                            } catch (e: Exception) {
                                throw GradleException("Exception while test $dependencyKey startWith $prevEntry", e)
                            }
                        }
                        if (updated == null) throw GradleException("Unknown source package $dependencyKey")
                        dependencies.add(dependencyType, project(updated!!))
                    } else {
                        var updated: String? = null
                        IMGLYConst.MODULE_TO_DEPENDENCY_MAP_LIST.find { (prevEntry: String, newEntry: String) ->
                            dependencyKey.startsWith(prevEntry).also { if (it) updated = dependencyKey.replace(prevEntry, newEntry) }
                        }
                        if (updated == null) throw GradleException("Unknown sdk package $dependencyKey")
                        dependencies.add(dependencyType, "$updated:$imglyVersion")
                    }
                }

                // Plugins are recognized by the class name of their instance. If Kotlin is
                // missing, kotlin-android is applied, and kapt is applied whenever it is missing,
                // since the annotation processor below goes into a kapt configuration.
                var foundKotlinPlugin = hasPlugin("org.jetbrains.kotlin.gradle.plugin.Kotlin")
                val foundKotlinKaptPlugin = hasPlugin("org.jetbrains.kotlin.gradle.internal.Kapt")
                if (!foundKotlinPlugin) {
                    plugins.apply("kotlin-android")
                    foundKotlinPlugin = true
                }
                if (foundKotlinPlugin && !foundKotlinKaptPlugin) {
                    plugins.apply("kotlin-kapt")
                }

                // These core entries and the annotation processor are added for every flavour, on
                // top of the mapped includes.
                if (imglyVersion == "source") {
                    dependencies.add(dependencyType, project(":pesdk-backend-core"))
                    dependencies.add(dependencyType, project(":annotations"))
                    addAnnotationProcessor(flavour, project(":processor"))
                } else {
                    dependencies.add(dependencyType, "ly.img.android.sdk:build-annotations:$imglyVersion")
                    dependencies.add(dependencyType, "ly.img.android.sdk:core:$imglyVersion")
                    addAnnotationProcessor(flavour, "ly.img.android.sdk:build-processor:$imglyVersion")
                }
            }
        }

        // Runs once after all flavours, not per flavour.
        registerImglyConfigGenerator()
        android?.apply {
            // Applies to every module that has an Android extension, whatever its flavours.
            defaultConfig?.vectorDrawables?.useSupportLibrary = true
        }
    }

    /**
     * Returns the first match among the main source set's asset folders, in their iteration order;
     * null when no folder has the file or there is no Android extension.
     */
    fun findAsset(path: String): File? {
        android?.sourceSets?.findByName("main")?.assets?.srcDirs?.forEach { file ->
            File(file, path).also {
                if (it.exists()) return it
            }
        }
        return null
    }

    /**
     * A null or empty path, or a path with no matching asset, gives the product's plain License; a
     * found file's text is passed on with false.
     */
    fun getLicense(product: Product, path: String?): License {
        return if (path.isNullOrEmpty()) License(product)
        else findAsset(path)?.readText()?.let { License(it, false) } ?: License(product)
    }

    protected fun addAnnotationProcessor(flavour: String, dep: Any) {
        // kapt names a flavour's configuration "kapt" + flavour, as in kaptFree.
        projectRef.dependencies.add(if (flavour.isEmpty()) "kapt" else "kapt" + flavour.capitalizeIt(), dep)
    }

    /**
     * Class.toString gives "class " plus the full name, so name matches any applied plugin whose
     * class name starts with it.
     */
    private fun hasPlugin(name: String): Boolean {
        projectRef.plugins.forEach { plugin: Plugin<*> ->
            if (plugin.javaClass.toString().startsWith("class $name")) return true
        }
        return false
    }

}

/**
 * Upper-cases the first character only, so "freeDebug" becomes "FreeDebug"; an empty string makes
 * substring(0, 1) throw.
 */
fun String.capitalizeIt() = with(StringBuilder()) {
    append(this@capitalizeIt.substring(0, 1).uppercase(Locale.US))
    append(this@capitalizeIt.substring(1))
    toString()
}

/**
 * Returns null both when no task has that name and when the task found is not a T.
 */
inline fun <reified T : Task> TaskContainer.find(name: String) = findByName(name) as? T
