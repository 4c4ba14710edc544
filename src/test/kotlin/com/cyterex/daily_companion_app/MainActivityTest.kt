/*
 * Launches MainActivity one lifecycle step at a time to check that it hides the navigation bar
 * from create onward. The bar is hidden again after a resume and after the window regains focus,
 * and bars come back only transiently on a swipe. Then one known method is sent to each of the
 * five channels to check that every channel has a handler.
 */
package com.cyterex.daily_companion_app

import android.os.Looper
import android.view.WindowInsets
import android.view.WindowInsetsController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchedActivityAnswersOnItsFiveChannelsWithTheNavigationBarHidden() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity = controller.get()
        val pending = activity.window.insetsController!!
        // Right after create, before start, the navigation bars are already missing from the
        // requested visible types.
        assertEquals(0, pending.requestedVisibleTypes and WindowInsets.Type.navigationBars())
        controller.start().postCreate(null).resume().visible()
        val insetsController = activity.window.insetsController!!
        fun assertHidden() {
            // Idling lets posted inset changes apply before rootWindowInsets is read.
            shadowOf(Looper.getMainLooper()).idle()
            val insets = activity.window.decorView.rootWindowInsets
            assertFalse(insets.isVisible(WindowInsets.Type.navigationBars()))
            assertEquals(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                insetsController.systemBarsBehavior,
            )
        }
        assertHidden()
        // Showing the bars and then pausing and resuming checks that resume hides them again. The
        // next show checks that a focus gain does the same.
        insetsController.show(WindowInsets.Type.navigationBars())
        controller.pause().resume()
        assertHidden()
        insetsController.show(WindowInsets.Type.navigationBars())
        activity.onWindowFocusChanged(true)
        assertHidden()

        mapOf(
            "app_info" to "version",
            "image_normalizer" to "toJpeg",
            "share_image" to "copyImage",
            "external_url" to "open",
            "tencent_faceid" to "start",
        ).forEach { (channel, method) ->
            val reply = activity.send("daily_companion/$channel", method)
            // This checks only that a handler exists. With no arguments the reply may be an error,
            // but a channel with no handler answers notImplemented.
            assertNotEquals("notImplemented", reply.first())
        }
    }
}
