/*
 * Internal twin of the public function wrapper: it runs the function on each element and discards
 * the return value.
 */
package ly.img.android.sdk

import org.gradle.api.Action

@Suppress("UNCHECKED_CAST")
internal class IMGLYConfigFunctionActionInternal<T : Any>(private val function: (Any) -> T) : Action<T> {
    override fun execute(element: T) {
        function.invoke(element)
    }
}
