/*
 * Checks the app_info channel through the shared send helper. version answers with the manifest's
 * version name, deviceInfo answers with a map of OS release, carrier, app name and version, and
 * any other method answers notImplemented. The carrier entry follows the telephony manager's
 * network operator name, and the test changes that name through Robolectric's shadow between two
 * calls.
 */
package com.cyterex.daily_companion_app

import android.os.Build
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppInfoTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun versionIsTheManifestsVersionNameAndOtherMethodsAreNotImplemented() {
        assertEquals(listOf("success", "1.0.0"), activity.send("daily_companion/app_info", "version"))
        assertEquals(listOf("notImplemented"), activity.send("daily_companion/app_info", "build"))
    }

    @Test
    fun deviceInfoNamesTheCarrierOrAPlaceholderWhenItIsBlank() {
        fun deviceInfo() = activity.send("daily_companion/app_info", "deviceInfo")
        val expected = mapOf(
            "os" to "Android ${Build.VERSION.RELEASE}",
            "carrier" to "未获取",
            "appName" to "每日陪伴",
            "version" to "1.0.0",
        )
        assertEquals(listOf("success", expected), deviceInfo())
        val telephonyManager = activity.getSystemService(TelephonyManager::class.java)
        // Setting an operator name replaces only the carrier entry, so the expected map is reused
        // with that one key overridden.
        shadowOf(telephonyManager).setNetworkOperatorName("中国移动")
        assertEquals(listOf("success", expected + ("carrier" to "中国移动")), deviceInfo())
    }
}
