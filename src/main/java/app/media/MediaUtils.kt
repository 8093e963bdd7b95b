/*
 * Abstract hooks for active state, items, errors and enabling, plus companion helpers. The helpers
 * run collected suspend handlers, build IOException messages for failing files, and find the emoji
 * item in a box layout inside a mapped buffer. They also set image size and rotation from
 * MediaExtractor tracks and check indexes with formatted messages. The helpers share no state and
 * can be called in any order.
 */
package app.media

import a0.b_2
import a4.Callback
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import com.google.common.base.Strings.lenientFormat
import java.io.File
import java.io.IOException
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import r2.ImageInfo
import v.f_2
import v.k_2

abstract class MediaUtils() {

    abstract fun setActive(active: Boolean)

    abstract fun onItem(callback: Callback)

    abstract fun onError(t: Throwable)

    /**
     * This is the only hook with a default body, which does nothing, so subclasses need not
     * override it.
     */
    open fun setEnabled(enabled: Boolean): Unit = Unit

    companion object {

        suspend fun invokeAllSuspend(
            items: List<*>,
            block: k_2,
        ) {
            // The list starts empty and goes to block.a inside an f_2 with the items; whatever
            // handlers it holds after that call are run in list order.
            val handlers = mutableListOf<suspend () -> Unit>()
            block.a(f_2(items, handlers, null))
            // every handler runs; the first failure is thrown at the end with later ones suppressed
            var failure: Throwable? = null
            handlers.forEach { handler ->
                runCatching {
                    // runCatching catches every Throwable, including a cancellation, so a failing
                    // handler never stops the handlers after it.
                    handler.invoke()
                }.onFailure { error ->
                    val first = failure
                    // Keeps the first failure: if B throws X and then C throws Y, X is thrown with
                    // Y suppressed.
                    if (first == null) failure = error else first.addSuppressed(error)
                }
            }
            // With no handlers or no failures, the call returns normally.
            failure?.let { throw it }
        }

        fun wrapInoperableFile(file: File, cause: IOException): IOException {
            val builder = StringBuilder("Inoperable file:")
            try {
                // The whole template is evaluated before append, so if canonicalPath throws, only
                // the fallback text follows the prefix.
                builder.append(
                    " canonical[${file.canonicalPath}] freeSpace[${file.freeSpace}]"
                )
            } catch (error: IOException) {
                builder.append(" failed to attach additional metadata")
            }
            return IOException(builder.toString(), cause)
        }

        fun describeFileFailure(file: File, cause: IOException): IOException {
            val parent = file.parentFile
            // Each branch returns wrapInoperableFile(file, cause), including a file with no
            // parent; the checks only query the parent's existence and permissions.
            return when {
                parent == null -> wrapInoperableFile(file, cause)
                parent.exists() -> when {
                    parent.isFile -> when {
                        parent.canRead() -> when {
                            parent.canWrite() -> wrapInoperableFile(file, cause)
                            else -> wrapInoperableFile(file, cause)
                        }

                        else -> when {
                            parent.canWrite() -> wrapInoperableFile(file, cause)
                            else -> wrapInoperableFile(file, cause)
                        }
                    }

                    else -> when {
                        parent.canRead() -> when {
                            parent.canWrite() -> wrapInoperableFile(file, cause)
                            else -> wrapInoperableFile(file, cause)
                        }

                        else -> when {
                            parent.canWrite() -> wrapInoperableFile(file, cause)
                            else -> wrapInoperableFile(file, cause)
                        }
                    }
                }

                else -> wrapInoperableFile(file, cause)
            }
        }

        fun parseHeifItem(originalBuffer: MappedByteBuffer): b_2 {
            // A duplicate has its own position and byte order, so the caller's buffer is left as
            // it was.
            val buffer = originalBuffer.duplicate()
            buffer.order(ByteOrder.BIG_ENDIAN)
            buffer.position(buffer.position() + 4)
            // Reads an unsigned 16-bit count after skipping 4 bytes; counts above 100 are
            // rejected.
            val itemCount: Int = buffer.getShort().toInt() and 0xFFFF
            if (itemCount > 100) throw IOException("Cannot read metadata.")
            buffer.position(buffer.position() + 6)
            var metaPosition: Long = -1
            // Each record is 16 bytes: type, 4 skipped bytes, an unsigned 32-bit offset, and 4
            // more skipped bytes. The loop stops at the first "meta" record.
            for (index in 0 until itemCount) {
                val infoType = buffer.getInt()
                buffer.position(buffer.position() + 4)
                // toUInt().toLong() keeps large offsets positive, e.g. 0x80000000 becomes
                // 2147483648, not a negative Int.
                val infoOffset = buffer.getInt().toUInt().toLong()
                buffer.position(buffer.position() + 4)
                when (infoType) {
                    //meta
                    0x6D657461 -> {
                        metaPosition = infoOffset
                        break
                    }

                    else -> Unit
                }
            }
            when (metaPosition) {
                -1L -> throw IOException("Cannot read metadata.")
                else -> Unit
            }
            // A relative move by the difference lands exactly on metaPosition; e.g. position 30
            // and metaPosition 200 give a move of 170. The toInt truncates positions beyond the
            // Int range.
            val toMetaPosition = (metaPosition - buffer.position()).toInt()
            buffer.position(buffer.position() + toMetaPosition)
            val itemInfoPosition = 12
            buffer.position(buffer.position() + itemInfoPosition)
            val itemInfoCount = buffer.getInt().toUInt().toLong()
            // Each entry is 12 bytes: type, an offset counted from metaPosition, and one int that
            // is read and ignored.
            for (index in 0 until itemInfoCount) {
                val infoType = buffer.getInt()
                val infoOffset = buffer.getInt().toUInt().toLong()
                buffer.getInt()
                when (infoType) {
                    0x456D6A69,  /* Emji */
                    0x656D6A69 /* emji */ -> {
                        buffer.position((metaPosition + infoOffset).toInt())
                        val heifItem = b_2()
                        // This changes the byte order of the buffer stored in h, so readers of the
                        // returned item see little-endian data.
                        buffer.order(ByteOrder.LITTLE_ENDIAN)
                        // Absolute reads leave the position alone; e.g. position 500 holding 8
                        // gives tablePosition 508, then f is e minus the int stored at e.
                        val tablePosition: Int = buffer.getInt(buffer.position()) + buffer.position()
                        heifItem.h = buffer
                        heifItem.e = tablePosition
                        heifItem.f = heifItem.e - buffer.getInt(heifItem.e)
                        heifItem.g = buffer.getShort(heifItem.f)
                        return heifItem
                    }
                }
            }
            // Relative reads past the limit throw BufferUnderflowException, not this IOException.
            throw IOException("Cannot read metadata.")
        }

        fun readImageOrientation(
            imageInfo: ImageInfo,
            extractor: MediaExtractor,
        ) {
            try {
                for (trackIndex in 0 until extractor.trackCount) {
                    val trackFormat = extractor.getTrackFormat(trackIndex)
                    // Only the first track whose MIME type starts with "image/" is used; if there
                    // is none, imageInfo is left unchanged.
                    if (trackFormat.getString(MediaFormat.KEY_MIME)?.startsWith("image/") == true) {
                        val rotationDegrees = when {
                            trackFormat.containsKey("rotation-degrees") -> {
                                trackFormat.getInteger("rotation-degrees")
                            }

                            else -> 0
                        }
                        val original = Pair(imageInfo.rawWidth, imageInfo.rawHeight)
                        val reloaded = when {
                            // A quarter turn swaps the raw dimensions, e.g. 4000x3000 at 90
                            // degrees gives width 3000 and height 4000; any other value keeps
                            // them, and a missing key counts as 0.
                            rotationDegrees == 90 || rotationDegrees == 270 -> {
                                Pair(original.second, original.first)
                            }

                            else -> original
                        }
                        imageInfo.width = reloaded.first
                        imageInfo.height = reloaded.second
                        imageInfo.rotation = rotationDegrees
                        break
                    }
                }
            } catch (error: Exception) {
                // Any exception is logged and swallowed, so callers see no failure.
                Log.e("MediaMetadataReader", "Failed to decode HEIF image using MediaExtractor", error)
            }
        }

        /**
         * A false result logs only the tag. The two reflection exceptions are logged with a prefix
         * and turned into false; other exceptions propagate.
         */
        inline fun guardReflectiveCall(
            tag: String,
            block: () -> Boolean,
        ): Boolean = try {
            val result = block.invoke()
            if (!result) {
                Log.e("ReflectionGuard", tag)
            }
            result
        } catch (error: ClassNotFoundException) {
            Log.e("ReflectionGuard", "ClassNotFound: $tag")
            false
        } catch (error: NoSuchMethodException) {
            Log.e("ReflectionGuard", "NoSuchMethod: $tag")
            false
        }

        /**
         * An index is valid when 0 <= index < size, so size 0 rejects every index. A negative size
         * is reported only when the index is not negative.
         */
        inline fun checkElementIndex(index: Int, size: Int) {
            when {
                index < 0 || index >= size -> {
                    val desc = when {
                        index >= 0 -> {
                            when {
                                size < 0 -> throw IllegalArgumentException("negative size: $size")
                            }
                            lenientFormat("%s (%s) must be less than size (%s)", "index", index, size)
                        }

                        else -> lenientFormat("%s (%s) must not be negative", "index", index)
                    }
                    throw IndexOutOfBoundsException(desc)
                }
            }
        }

        inline fun checkPositionIndexes(start: Int, end: Int, size: Int) {
            // Valid when 0 <= start <= end <= size. Errors are checked in order: start, then end,
            // then ordering; e.g. start 2, end 1, size 5 gives the ordering message.
            if (start in 0..end && end <= size) return else {
                val desc = when {
                    start < 0 || start > size -> badPositionIndex("start index", start, size)
                    end < 0 || end > size -> badPositionIndex("end index", end, size)
                    else -> lenientFormat("end index (%s) must not be less than start index (%s)", end, start)
                }
                throw IndexOutOfBoundsException(desc)
            }
        }

        inline fun badPositionIndex(
            desc: String,
            index: Int,
            size: Int,
        ): String = when {
            // A negative index is reported before size is checked; otherwise a negative size
            // throws IllegalArgumentException, e.g. start 0, end 0, size -1.
            index < 0 -> lenientFormat("%s (%s) must not be negative", desc, index)
            else -> when {
                size < 0 -> throw IllegalArgumentException("negative size: $size")
                else -> lenientFormat("%s (%s) must not be greater than size (%s)", desc, index, size)
            }
        }

    }

}
