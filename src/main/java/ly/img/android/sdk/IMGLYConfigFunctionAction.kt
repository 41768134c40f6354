/*
 * Wraps a Kotlin function taking Any as a Gradle Action, calling it on each element and dropping
 * its result.
 */
package ly.img.android.sdk

import org.gradle.api.Action

@Suppress("UNCHECKED_CAST")
class IMGLYConfigFunctionAction<T : Any>(private val function: (Any) -> T) : Action<T> {
    override fun execute(element: T) {
        function.invoke(element)
    }
}
