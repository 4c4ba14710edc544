/*
 * Exercises the tencent_faceid channel's start method against the face verification SDK object,
 * whose loginError and failedResult decide how login and verification end. When the camera is
 * granted, start runs the SDK at once. Without the camera, start shows a non-cancelable
 * explanation dialog and answers only after the user's choice and the permission result. Replies
 * are read from the list that send fills, so an empty reply means the call is still pending.
 * Declining or denying the camera makes every later start fail without asking again.
 */
package com.cyterex.daily_companion_app

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Looper
import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class FaceIdTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * getInstance returns the one object the activity also uses, so the test can set its outcomes
     * and read the settings of its last initSdk.
     */
    private val sdk = WbCloudFaceVerifySdk.getInstance()
    /**
     * Each key maps to its own name plus "-1", for example sign to sign-1, so the InputData check
     * can tell every field apart.
     */
    private val values = listOf("faceId", "orderNo", "appId", "nonce", "userId", "sign", "licence")
        .associateWith { "$it-1" }
    private val passed = listOf("success", mapOf("success" to true))

    @Before
    fun resetSdk() {
        sdk.loginError = null
        sdk.failedResult = null
    }

    private fun start(arguments: Map<String, String?> = values) =
        activity.send("daily_companion/tencent_faceid", "start", arguments)

    private fun grantCamera() = shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)

    /**
     * Clicks a button on the newest dialog, then idles the main looper so that work the click
     * posts runs before the test checks replies.
     */
    private fun tap(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startWithTheCameraRunsTheSdkWithTheValuesAndSettings() {
        grantCamera()
        assertEquals(passed, start())
        // The expected InputData puts 1.0.0 in the version slot, the same value that app_info
        // reports, and uses the GRADE mode.
        assertEquals(
            WbCloudFaceVerifySdk.InputData(
                "faceId-1", "orderNo-1", "appId-1", "1.0.0", "nonce-1", "userId-1", "sign-1",
                FaceVerifyStatus.Mode.GRADE, "licence-1",
            ),
            sdk.settings!!.getSerializable("inputData", WbCloudFaceVerifySdk.InputData::class.java),
        )
        assertEquals("idCard", sdk.settings!!.getString("compareType"))
        // Reading with a default of true shows that videoUpload was stored as false rather than
        // left absent.
        assertEquals(false, sdk.settings!!.getBoolean("videoUpload", true))
    }

    @Test
    fun failedVerificationAndLoginAreReportedAndTheNextStartWorks() {
        grantCamera()
        // A verification that finishes without passing is still a success reply: it carries
        // success false plus the error's domain, code and desc, and leaves its reason out.
        sdk.failedResult = WbFaceVerifyResult(false, WbFaceError("d", "7", "face mismatch", "r"))
        assertEquals(
            listOf(
                "success",
                mapOf("success" to false, "domain" to "d", "code" to "7", "message" to "face mismatch"),
            ),
            start(),
        )
        sdk.failedResult = null
        // A login error instead becomes an error reply. Its message joins desc, code, reason and
        // domain, and its details hold code, domain and reason.
        sdk.loginError = WbFaceError("d", "12", "init failed", "r")
        assertEquals(
            listOf(
                "error",
                "FACEID_LOGIN_FAILED",
                "init failed（错误码：12）：r；d",
                mapOf("code" to "12", "domain" to "d", "reason" to "r"),
            ),
            start(),
        )
        sdk.loginError = null
        // With both outcomes cleared, this start passes, which shows that the earlier failures
        // left no start in progress.
        assertEquals(passed, start())
    }

    @Test
    fun blankOrMissingValuesAndOtherMethodsAreRefused() {
        val invalid = listOf("error", "INVALID_FACEID_DATA", "人脸核身启动参数不完整", null)
        // A blank value counts the same as a missing key: both get INVALID_FACEID_DATA.
        assertEquals(invalid, start(values + ("sign" to " ")))
        assertEquals(invalid, start(values - "licence"))
        assertEquals(
            listOf("notImplemented"),
            activity.send("daily_companion/tencent_faceid", "stop", values),
        )
    }

    @Test
    fun continuingAsksForTheCameraAndAGrantRunsTheSdk() {
        // The camera is not granted yet, so start shows the dialog and reply stays empty until the
        // permission flow ends.
        val reply = start()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("相机权限使用说明", shadowOf(dialog).title)
        assertFalse(shadowOf(dialog).isCancelable)
        // While the first start is pending, a second start is refused as busy.
        assertEquals(listOf("error", "FACEID_BUSY", "人脸核身正在进行中", null), start())
        tap(AlertDialog.BUTTON_POSITIVE)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The positive button requests CAMERA with code 9102, the same code the permission result
        // is delivered with below.
        assertEquals(9102, request.requestCode)
        // The request alone does not answer the pending call.
        assertEquals(emptyList<Any?>(), reply)
        // The grant must be in place before the result callback, which the test delivers to the
        // activity directly.
        grantCamera()
        activity.onRequestPermissionsResult(
            9102,
            request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED),
        )
        assertEquals(passed, reply)
    }

    @Test
    fun aDeniedCameraFailsThisStartAndEveryLaterOne() {
        val reply = start()
        tap(AlertDialog.BUTTON_POSITIVE)
        activity.onRequestPermissionsResult(
            9102,
            arrayOf(Manifest.permission.CAMERA),
            intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        val denied = "相机权限未开启，本次运行期间不会再次申请"
        // The pending start receives the denial code and message.
        assertEquals(listOf("error", "CAMERA_PERMISSION_DENIED", denied, null), reply)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(
            listOf(
                "error",
                "CAMERA_PERMISSION_DENIED",
                "相机权限已被拒绝，本次运行期间不会再次申请；您可在系统设置中开启",
                null,
            ),
            start(),
        )
        // The same latest dialog shows that the later start opened no new dialog. That start fails
        // at once, with a message that points to the system settings.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun notNowCancelsThisStartAndDeniesEveryLaterOneWithoutTheDialog() {
        val reply = start()
        tap(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(
            listOf("error", "CAMERA_PERMISSION_CANCELLED", "您已选择暂不开启相机权限", null),
            reply,
        )
        // Choosing not now never requests the permission.
        assertNull(shadowOf(activity).lastRequestedPermission)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // After declining, later starts fail with CAMERA_PERMISSION_DENIED, not CANCELLED, and
        // show no dialog.
        assertEquals("CAMERA_PERMISSION_DENIED", start()[1])
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
    }
}
