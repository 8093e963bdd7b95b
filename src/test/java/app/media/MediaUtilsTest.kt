/*
 * Exercises MediaUtils under Robolectric. It checks how invokeAllSuspend collects failures, the
 * message describeFileFailure builds, parseHeifItem on a font written byte by byte by the font
 * helper, readImageOrientation on shadow extractor tracks, guardReflectiveCall's catching and
 * logging, and the index checks.
 */
package app.media

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import r2.ImageInfo

@RunWith(RobolectricTestRunner::class)
class MediaUtilsTest {

    @Test
    fun invokeAllSuspendRunsEveryHandlerAndThrowsTheFirstFailure() = runBlocking {
        val ran = mutableListOf<Any?>()
        // runCatching keeps whatever invokeAllSuspend throws; the !! makes the test fail with a
        // NullPointerException if nothing is thrown.
        val failure = runCatching {
            MediaUtils.invokeAllSuspend(listOf("a", "b", "c", "d")) { scope ->
                scope.items.forEach { item ->
                    scope.handlers.add {
                        // Recorded before the throws, so ran shows that each handler started even
                        // after an earlier one had failed.
                        ran += item
                        if (item == "b") throw IllegalStateException("first")
                        if (item == "c") throw IllegalArgumentException("second")
                    }
                }
            }
        }.exceptionOrNull()!!
        assertEquals(listOf("a", "b", "c", "d"), ran)
        // The exception from b, the first to fail, is the one rethrown; c's failure rides along as
        // a suppressed exception, and d still runs.
        assertEquals("first", failure.message)
        assertEquals(listOf("second"), failure.suppressed.map { it.message })
    }

    @Test
    fun describeFileFailureNamesTheFileAndKeepsTheCause() {
        // The file is never created; its canonical path still resolves, and its free space is
        // expected to read as 0.
        val file = File(System.getProperty("java.io.tmpdir"), "missing.bin")
        val cause = IOException("disk")
        val error = MediaUtils.describeFileFailure(file, cause)
        assertEquals("Inoperable file: canonical[${file.canonicalPath}] freeSpace[0]", error.message)
        assertSame(cause, error.cause)
    }

    /** A font with a 'cmap' record and, when given, a 'meta' table whose data maps have these tags. */
    private fun font(vararg dataMapTags: String): File {
        // A new ByteBuffer is big-endian, the byte order the font header is written in.
        val bytes = ByteBuffer.allocate(100)
        val tables = if (dataMapTags.isEmpty()) 1 else 2
        // Offset table: version 0x00010000 and the table count; position 12 skips the three search
        // fields so the table records start there.
        bytes.putInt(0x00010000).putShort(tables.toShort()).position(12)
        // Each record is tag, checksum, offset and length, 16 bytes; cmap's record sits at 12 to
        // 28 with zeros.
        bytes.put("cmap".toByteArray()).putInt(0).putInt(0).putInt(0)
        if (tables == 2) {
            // The meta record at 28 says its table starts at 44 and runs 56 bytes, up to the
            // buffer's end at 100.
            bytes.put("meta".toByteArray()).putInt(0).putInt(44).putInt(56)
            // meta header: version 1, flags 0, a reserved 0, then the number of data maps.
            bytes.putInt(1).putInt(0).putInt(0).putInt(dataMapTags.size)
            // Every map, 12 bytes each from 60, points at offset 40 from the meta table, 44 + 40 =
            // 84, with length 16; with two tags the maps end exactly at 84.
            dataMapTags.forEach { tag -> bytes.put(tag.toByteArray()).putInt(40).putInt(16) }
        }
        // the flatbuffer at 84: root offset 12 to the table at 96, whose vtable (6 bytes) is at 88
        bytes.order(ByteOrder.LITTLE_ENDIAN).position(84)
        // The vtable's shorts start with its size, 6, then the table size, 8; the int 8 at 96 is
        // the table's offset back to its vtable, 96 - 8 = 88.
        bytes.putInt(12).putShort(6).putShort(8).putShort(4).putShort(0).putInt(8)
        return File.createTempFile("font", ".ttf").apply { deleteOnExit(); writeBytes(bytes.array()) }
    }

    private fun parse(file: File) = FileChannel.open(file.toPath(), StandardOpenOption.READ).use {
        // The whole file is mapped read-only; use closes the channel once parseHeifItem returns.
        MediaUtils.parseHeifItem(it.map(FileChannel.MapMode.READ_ONLY, 0, file.length()))
    }

    @Test
    fun parseHeifItemFindsTheEmojiTable() {
        val item = parse(font("dlng", "emji"))
        // 96, 88 and 6 are the positions and size the helper wrote, so the emji map's data was
        // found and read as a flatbuffer.
        assertEquals(96, item.e)
        assertEquals(88, item.f)
        assertEquals(6.toShort(), item.g)
        assertEquals(ByteOrder.LITTLE_ENDIAN, item.h.order())
        // A font with no meta table, and one whose meta has only a dlng map, must both fail with
        // the same message.
        for (file in listOf(font(), font("dlng"))) {
            assertEquals("Cannot read metadata.", assertThrows(IOException::class.java) { parse(file) }.message)
        }
    }

    private fun extractor(vararg formats: MediaFormat): MediaExtractor {
        // The path is built from the mime types, so calls with different formats register their
        // tracks under different data sources.
        val path = "/media/${formats.joinToString { it.getString(MediaFormat.KEY_MIME)!! }}"
        formats.forEach { ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), it, ByteArray(0)) }
        return MediaExtractor().apply { setDataSource(path) }
    }

    private fun format(mime: String, rotation: Int) = MediaFormat().apply {
        setString(MediaFormat.KEY_MIME, mime)
        setInteger("rotation-degrees", rotation)
    }

    @Test
    fun readImageOrientationUsesTheFirstImageTrack() {
        val turned = ImageInfo(4000, 3000)
        // Audio first, then a HEIC track turned 90 degrees, then a JPEG: only the first image
        // track, the HEIC one, should count.
        val tracks = extractor(format("audio/mp4a-latm", 0), format("image/vnd.android.heic", 90), format("image/jpeg", 0))
        MediaUtils.readImageOrientation(turned, tracks)
        // A 90-degree turn swaps the shown width and height: 4000 x 3000 becomes 3000 x 4000.
        assertEquals(listOf(3000, 4000, 90), listOf(turned.width, turned.height, turned.rotation))

        val untouched = ImageInfo(4000, 3000)
        // A video track is not an image track, so the info keeps its raw size and rotation 0 even
        // though the track says 90.
        MediaUtils.readImageOrientation(untouched, extractor(format("video/avc", 90)))
        assertEquals(listOf(4000, 3000, 0), listOf(untouched.width, untouched.height, untouched.rotation))
    }

    @Test
    fun guardReflectiveCallTurnsMissingClassesIntoFalse() {
        assertTrue(MediaUtils.guardReflectiveCall("present") { true })
        // A ClassNotFoundException turns into false and logs the name under the ReflectionGuard
        // tag.
        assertFalse(MediaUtils.guardReflectiveCall("absent") { throw ClassNotFoundException("x") })
        assertEquals("ClassNotFound: absent", ShadowLog.getLogsForTag("ReflectionGuard").last().msg)
        // Any other exception is not caught and reaches the caller.
        assertThrows(IllegalStateException::class.java) {
            MediaUtils.guardReflectiveCall("broken") { throw IllegalStateException() }
        }
    }

    @Test
    fun indexChecksPassValidIndexesAndFormatTheirMessages() {
        // The largest valid element index is size - 1, and an end equal to size is still a valid
        // position.
        MediaUtils.checkElementIndex(4, 5)
        MediaUtils.checkPositionIndexes(1, 5, 5)
        assertEquals("index (5) must be less than size (5)",
            assertThrows(IndexOutOfBoundsException::class.java) { MediaUtils.checkElementIndex(5, 5) }.message)
        assertEquals("end index (1) must not be less than start index (2)",
            assertThrows(IndexOutOfBoundsException::class.java) { MediaUtils.checkPositionIndexes(2, 1, 5) }.message)
        // A negative size fails with IllegalArgumentException rather than an index error.
        assertEquals("negative size: -1",
            assertThrows(IllegalArgumentException::class.java) { MediaUtils.checkPositionIndexes(0, 0, -1) }.message)
    }

}
