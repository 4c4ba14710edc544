/*
 * Tests toJpeg on the image_normalizer channel using PNGs built by png, a helper that
 * ShareImageTest also uses. Each reply is checked for the JPEG start bytes and then decoded to
 * read its size. Quality clamping is checked by comparing outputs that should come out
 * byte-identical.
 */
package com.cyterex.daily_companion_app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Encodes a blank ARGB bitmap of the given size as lossless PNG bytes.
 */
fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        .compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

@RunWith(RobolectricTestRunner::class)
class ImageNormalizerTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun toJpeg(vararg arguments: Pair<String, Any?>) =
        activity.send("daily_companion/image_normalizer", "toJpeg", mapOf(*arguments))

    private fun jpegSize(reply: List<Any?>): Pair<Int, Int> {
        assertEquals("success", reply[0])
        val bytes = reply[1] as ByteArray
        // Every JPEG begins with the bytes FF D8 FF, which are -1, -40, -1 as signed bytes.
        assertArrayEquals(byteArrayOf(-1, -40, -1), bytes.copyOf(3))
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        return bitmap.width to bitmap.height
    }

    @Test
    fun toJpegScalesTheLongestSideToTwoThousandFiveHundredByDefault() {
        // A 3000x1000 image is scaled so its longest side is 2500, which makes the height 1000 ×
        // 2500 / 3000 = 833.3, kept as 833.
        assertEquals(2500 to 833, jpegSize(toJpeg("bytes" to png(3000, 1000))))
    }

    @Test
    fun toJpegClampsMaxDimensionAndQuality() {
        // An image already within the limit keeps its size.
        assertEquals(800 to 600, jpegSize(toJpeg("bytes" to png(800, 600))))
        val image = png(3000, 1000)
        // A maxDimension of 500 is raised to 720, which gives 720 and 1000 × 720 / 3000 = 240.
        assertEquals(720 to 240, jpegSize(toJpeg("bytes" to image, "maxDimension" to 500)))
        fun bytes(quality: Int?) = toJpeg("bytes" to image, "quality" to quality)[1] as ByteArray
        // Equal bytes show that a null quality means 85, that 100 is lowered to 95 and that 30 is
        // raised to 50.
        assertArrayEquals(bytes(85), bytes(null))
        assertArrayEquals(bytes(95), bytes(100))
        assertArrayEquals(bytes(50), bytes(30))
    }

    @Test
    fun toJpegRejectsEmptyMissingAndUndecodableBytesAndOtherMethods() {
        val empty = listOf("error", "INVALID_IMAGE", "图片内容为空", null)
        assertEquals(empty, toJpeg("bytes" to ByteArray(0)))
        // Missing bytes get the same reply as empty bytes.
        assertEquals(empty, toJpeg())
        val reply = toJpeg("bytes" to "not an image".toByteArray())
        assertEquals(listOf("error", "UNSUPPORTED_IMAGE"), reply.take(2))
        assertEquals("无法读取该图片，请重新选择或关闭相机的高效图片格式", reply[2])
        // Undecodable input comes with non-null error details.
        assertNotNull(reply[3])
        assertEquals(
            listOf("notImplemented"),
            activity.send("daily_companion/image_normalizer", "toPng"),
        )
    }
}
