/*
 * The size of an image as stored (raw) and as shown once its rotation is applied.
 */
package r2

class ImageInfo(val rawWidth: Int, val rawHeight: Int) {
    var width: Int = rawWidth
    var height: Int = rawHeight
    var rotation: Int = 0
}
