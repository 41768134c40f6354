/*
 * Lists the products a license can name and maps a product string, ignoring case, to its constant,
 * or to null.
 */
package ly.img.android.sdk.license

import java.util.Locale

enum class Product(var value: String) {
  UNKNOWN("unknown"), PESDK("pesdk"), VESDK("vesdk");

  companion object {
    fun parse(name: String?): Product? {
      val finalName = name?.lowercase(Locale.US)
      values().forEach {
        if (it.value == finalName) return it
      }

      return null
    }
  }
}
