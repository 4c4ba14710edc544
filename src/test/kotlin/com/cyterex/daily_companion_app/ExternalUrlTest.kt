/*
 * Drives the external_url channel with a url argument and reads what it started from the shadow
 * activity's queue of started intents. open accepts only https URLs and starts an ACTION_VIEW for
 * them. openWechatCustomerService needs WeChat installed and a weixin kefu link. Every refused URL
 * gets the same INVALID_URL reply and starts nothing.
 */
package com.cyterex.daily_companion_app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExternalUrlTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The full reply to a refused URL as send collects it: the error code, the message and null
     * details.
     */
    private val invalid = listOf("error", "INVALID_URL", "不支持的外部地址", null)

    private fun send(method: String, url: String?) =
        activity.send("daily_companion/external_url", method, mapOf("url" to url))

    @Test
    fun openViewsHttpsUrlsOnly() {
        assertEquals(listOf("success", null), send("open", "https://example.com/a"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/a", intent.dataString)
        assertEquals(invalid, send("open", "http://example.com/a"))
        assertEquals(invalid, send("open", null))
        assertEquals(invalid, send("view", "https://example.com/a"))
        // nextStartedActivity pops the queue, so null here shows that the http, null and
        // wrong-method calls started no intent.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun openWechatCustomerServiceViewsKefuLinksInWechatWhenItIsInstalled() {
        val url = "weixin://biz/ww/kefu/https://work.weixin.qq.com/kfid/kfc0123"
        assertEquals(
            listOf("error", "WECHAT_NOT_INSTALLED", "未检测到微信客户端", null),
            send("openWechatCustomerService", url),
        )
        assertNull(shadowOf(activity).nextStartedActivity)

        installWechat(activity)
        assertEquals(listOf("success", null), send("openWechatCustomerService", url))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
        assertEquals("com.tencent.mm", intent.`package`)
        // A weixin link outside the kefu path is refused even with WeChat installed.
        assertEquals(invalid, send("openWechatCustomerService", "weixin://dl/chat"))
    }
}
