/*
 * Singleton holding product identifier strings as mutable values.
 */
package ly.img.android.sdk

object IMGLYProduct {
    var MEDIA_SDK = "MEDIA_SDK"
    var PESDK = "PESDK"
    var VESDK = "VESDK"
    var ANY = "ANY"
}
