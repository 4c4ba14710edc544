/*
 * The start: launches MainActivity under Robolectric as Android would, then plays the app's Dart
 * code and the phone's user from the steps file named by -Dsteps, one step a line (see README).
 * After each step it idles the main looper and prints what came back. Surefire's default run skips
 * it by its name; the tests share its send and installWechat.
 */
package com.cyterex.daily_companion_app

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Plays the Dart side: sends a call to a channel through the FlutterActivity stand-in's messenger.
 * The parts of each reply are added to the list returned, and handed to onReply: "success" and the
 * value, "error" with code, message and details, or "notImplemented".
 */
fun FlutterActivity.send(
    channel: String,
    method: String,
    arguments: Map<String, Any?> = emptyMap(),
    onReply: (List<Any?>) -> Unit = {},
): List<Any?> {
    // Collects every part of every reply. A handler may answer later, for example after a
    // permission result, and callers holding this list see it fill in.
    val reply = mutableListOf<Any?>()
    // Adds the parts to the shared list and passes only this reply's parts to onReply, so a caller
    // that prints replies sees each reply once.
    fun answer(vararg parts: Any?) {
        reply.addAll(parts)
        onReply(parts.toList())
    }
    // The messenger delivers the call synchronously: a handler that answers at once has filled
    // reply before send returns, and a channel with no handler answers notImplemented.
    flutterEngine.dartExecutor.binaryMessenger.send(
        channel,
        MethodCall(method, arguments),
        object : MethodChannel.Result {
            override fun success(result: Any?) = answer("success", result)

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                answer("error", errorCode, errorMessage, errorDetails)

            override fun notImplemented() = answer("notImplemented")
        },
    )
    // The list may still be empty here; answer keeps adding to this same list later.
    return reply
}

/**
 * Makes WeChat an installed app in Robolectric's package manager: a launcher activity, one that
 * takes images sent to it and one that views weixin: links.
 */
fun installWechat(context: Context) {
    val packageManager = shadowOf(context.packageManager)
    // Registers the package first, so the activities below belong to an installed package.
    packageManager.installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
    mapOf(
        "LauncherUI" to IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        },
        "ShareImgUI" to IntentFilter(Intent.ACTION_SEND, "image/*").apply {
            addCategory(Intent.CATEGORY_DEFAULT)
        },
        "WebViewUI" to IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            // Matches ACTION_VIEW only for weixin: URIs, such as the kefu link.
            addDataScheme("weixin")
        },
    ).forEach { (name, filter) ->
        val component = ComponentName("com.tencent.mm", "com.tencent.mm.$name")
        // addActivityIfNotPresent leaves an existing entry in place, and the filter is then added
        // to that entry.
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, filter)
    }
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // setup() runs create, start, resume and visible, so the channels are registered before
        // the first step.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        // Counts byte replies and numbers the target/reply-N.bin files.
        var replies = 0
        // The last dialog, permission request and clipboard URI already printed; after each step
        // only what differs from these is printed.
        var dialog: AlertDialog? = null
        // grant and deny read this, so they need a request made by an earlier step.
        var request = shadowOf(activity).lastRequestedPermission
        var clip: Uri? = null
        // Lines are trimmed, and blank lines and lines starting with # are skipped.
        File(System.getProperty("steps")).readLines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEach { line ->
                println("> $line")
                // The empty string appended here makes a one-word line such as install split into
                // ["install", ""], so destructuring still finds two parts.
                val (step, rest) = (line.split(" ", limit = 2) + "").take(2)
                when (step) {
                    "call" -> {
                        // The first word is the channel, the second the method, and the remaining
                        // words are key=value arguments.
                        val words = rest.split(" ")
                        val arguments = words.drop(2).associate {
                            // limit = 2 keeps any further = inside the value, and a word without =
                            // fails to destructure.
                            val (key, value) = it.split("=", limit = 2)
                            key to when {
                                // A value like @poster.png reads that file's bytes. Otherwise
                                // digits become an Int, so maxDimension=500 sends the number 500,
                                // and anything else stays a String.
                                value.startsWith("@") -> File(value.drop(1)).readBytes()
                                else -> value.toIntOrNull() ?: value
                            }
                        }
                        // Each reply is printed as it arrives, so a call that is answered after a
                        // later grant prints during that later step.
                        activity.send(words[0], words[1], arguments) { parts ->
                            val value = parts.getOrNull(1)
                            if (value is ByteArray) {
                                // Byte results are written to target/reply-1.bin, reply-2.bin and
                                // so on instead of being printed raw.
                                val file = File("target/reply-${++replies}.bin")
                                file.writeBytes(value)
                                println("success ${file.path} (${value.size} bytes)")
                            } else {
                                println(parts.joinToString(" "))
                            }
                        }
                    }
                    "tap" -> listOf(
                        AlertDialog.BUTTON_POSITIVE,
                        AlertDialog.BUTTON_NEGATIVE,
                        AlertDialog.BUTTON_NEUTRAL,
                    ).mapNotNull { dialog?.getButton(it) }.first { it.text == rest }.performClick()
                    "grant", "deny" -> {
                        // grant sets the permission before the callback, while deny leaves it
                        // unset, so the results below reflect the chosen step.
                        if (step == "grant") shadowOf(activity.application).grantPermissions(rest)
                        val asked = request.requestedPermissions
                        activity.onRequestPermissionsResult(
                            request.requestCode,
                            asked,
                            IntArray(asked.size) {
                                // Each result is read from the actual permission state, so a
                                // permission counts as granted only if it was granted before this
                                // point.
                                activity.checkSelfPermission(asked[it])
                            },
                        )
                    }
                    "install" -> installWechat(activity)
                    else -> error("unknown step: $line")
                }
                // Idling runs what clicks and callbacks posted before the outputs below are read.
                shadowOf(Looper.getMainLooper()).idle()
                // Drains the queue of started intents, printing each one until nextStartedActivity
                // returns null.
                generateSequence { shadowOf(activity).nextStartedActivity }.forEach {
                    println(
                        "started ${it.action} type=${it.type} package=${it.`package`} " +
                            "data=${it.data} stream=" +
                            it.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java),
                    )
                }
                // Prints a dialog only when it is a different object from the last one printed,
                // giving the negative and then the positive button's text.
                ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== dialog }?.let {
                    dialog = it
                    println(
                        "dialog ${shadowOf(it).title}: " +
                            it.getButton(AlertDialog.BUTTON_NEGATIVE).text + " / " +
                            it.getButton(AlertDialog.BUTTON_POSITIVE).text,
                    )
                }
                // Prints a permission request only when it is a new request object, and remembers
                // it for the next grant or deny.
                shadowOf(activity).lastRequestedPermission?.takeIf { it !== request }?.let {
                    request = it
                    println("permission asked ${it.requestedPermissions.toList()} code ${it.requestCode}")
                }
                // Prints the clipboard URI only when it changes, so repeated copies of the same
                // file URI print once.
                clipboard.primaryClip?.getItemAt(0)?.uri?.takeIf { it != clip }?.let {
                    clip = it
                    println("clipboard $it")
                }
            }
    }
}
