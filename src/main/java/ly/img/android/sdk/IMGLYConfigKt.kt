package ly.img.android.sdk

import java.util.Locale
import org.gradle.api.Task
import org.gradle.api.tasks.TaskContainer

/**
 * The receiver must not be empty, or substring(0, 1) throws. Example: "camera" becomes "Camera".
 * Locale.US keeps the upper-casing the same whatever the machine's locale is.
 */
fun String.capitalizeIt() = with(StringBuilder()) {
    append(this@capitalizeIt.substring(0, 1).uppercase(Locale.US))
    append(this@capitalizeIt.substring(1))
    toString()
}

/**
 * Returns null both when no task has this name and when the task is not a T.
 */
inline fun <reified T : Task> TaskContainer.find(name: String) = findByName(name) as? T
