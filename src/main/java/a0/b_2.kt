/*
 * One flatbuffer table read from a buffer: h is the buffer, e the table's position, f the position
 * of its vtable and g the vtable's size.
 */
package a0

import java.nio.ByteBuffer

class b_2 {
    lateinit var h: ByteBuffer
    var e: Int = 0
    var f: Int = 0
    var g: Short = 0
}
