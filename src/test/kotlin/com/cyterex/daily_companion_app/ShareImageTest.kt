/*
 * Tests the share_image channel's copyImage, shareWechat and saveImage methods on a 40x30 PNG.
 * copyImage and shareWechat write the bytes to files under the cache's shared folder and hand them
 * out as FileProvider content URIs. saveImage inserts a row into the MediaStore images collection.
 * Each URI is read back through the content resolver and compared with the input bytes, and
 * failures come back as error replies with null details.
 */
package com.cyterex.daily_companion_app

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareImageTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val image = png(40, 30)

    /** FileProvider caches its roots statically, and each test has a new cache directory. */
    @Before
    fun clearFileProviderRoots() {
        // The field is private and static, so it is opened by reflection before its map is
        // cleared.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /**
     * Null bytes send no arguments at all, unlike an empty array, which is still sent under bytes.
     */
    private fun share(method: String, bytes: ByteArray? = image) = activity.send(
        "daily_companion/share_image",
        method,
        if (bytes == null) emptyMap() else mapOf("bytes" to bytes),
    )

    private fun read(uri: Uri) = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    @Test
    fun copyImagePutsTheCachedFilesContentUriOnTheClipboard() {
        assertEquals(listOf("success", null), share("copyImage"))
        // copyImage names its file invite_poster.png, while shareWechat uses
        // daily_companion_share.png.
        assertArrayEquals(image, File(activity.cacheDir, "shared/invite_poster.png").readBytes())
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        val uri = clipboard.primaryClip!!.getItemAt(0).uri
        assertEquals(
            "content://com.cyterex.daily_companion_app.fileprovider/shared/invite_poster.png",
            uri.toString(),
        )
        // Reading the clipboard URI through the resolver shows that the provider serves the cached
        // file.
        assertArrayEquals(image, read(uri))
    }

    @Test
    fun shareWechatSendsTheImageToWechatOnlyWhenItIsInstalled() {
        val failed = listOf("error", "IMAGE_OPERATION_FAILED")
        // Without WeChat the call fails with IMAGE_OPERATION_FAILED and starts nothing.
        assertEquals(failed + "未检测到微信客户端" + null, share("shareWechat"))
        assertNull(shadowOf(activity).nextStartedActivity)

        installWechat(activity)
        assertEquals(listOf("success", null), share("shareWechat"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("image/png", intent.type)
        assertEquals("com.tencent.mm", intent.`package`)
        // The flags equal the read grant exactly, so no other flag is set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
        val uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(
            "content://com.cyterex.daily_companion_app.fileprovider/shared/daily_companion_share.png",
            uri.toString(),
        )
        // The same URI is also placed in clipData as well as in EXTRA_STREAM.
        assertEquals(uri, intent.clipData!!.getItemAt(0).uri)
        assertArrayEquals(image, read(uri))

        // Empty bytes are present, so instead of MISSING_IMAGE they fail as an operation error
        // with their own message.
        assertEquals(failed + "海报图片数据为空" + null, share("shareWechat", ByteArray(0)))
    }

    @Test
    fun saveImagePublishesAMediaStoreRowUnderPicturesCyteRex() {
        assertEquals(listOf("success", null), share("saveImage"))
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val columns = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.RELATIVE_PATH,
            MediaStore.Images.Media.IS_PENDING,
        )
        activity.contentResolver.query(uri, columns, null, null, null)!!.use {
            // Exactly one row, from the single save.
            assertEquals(1, it.count)
            it.moveToFirst()
            // RELATIVE_PATH may end with a slash, so the slash is trimmed before comparing.
            assertEquals("Pictures/CyteRex", it.getString(1).trimEnd('/'))
            // IS_PENDING is 0, so the row is no longer pending after the bytes were written.
            assertEquals(0, it.getInt(2))
            // The row's content URI is the collection URI with its _ID appended.
            assertArrayEquals(image, read(Uri.withAppendedPath(uri, it.getString(0))))
        }
        assertEquals(
            listOf("error", "IMAGE_OPERATION_FAILED", "海报图片数据为空", null),
            share("saveImage", ByteArray(0)),
        )
    }

    @Test
    fun missingBytesAndUnknownMethodsAreRefused() {
        // Absent bytes get MISSING_IMAGE, and a method the channel does not know gets
        // IMAGE_OPERATION_FAILED.
        assertEquals(listOf("error", "MISSING_IMAGE", "海报数据为空", null), share("copyImage", null))
        assertEquals(
            listOf("error", "IMAGE_OPERATION_FAILED", "不支持的操作", null),
            share("print"),
        )
    }
}
