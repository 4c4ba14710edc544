/*
 * Stand-in for the Tencent face verification SDK, an identity service with a camera that no
 * registry serves. initSdk logs in when the settings hold an InputData under "inputData" and fails
 * when they don't; a verification passes at once. A test may set a login error or a failed result
 * to be given instead.
 */
package com.tencent.cloud.huiyansdkface.facelight.api

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus
import java.io.Serializable

class WbCloudFaceVerifySdk private constructor() {
    var loginError: WbFaceError? = null
    var failedResult: WbFaceVerifyResult? = null
    /** The settings of the last initSdk. */
    var settings: Bundle? = null
        private set
    private var inputData: InputData? = null

    data class InputData(
        val faceId: String,
        val orderNo: String,
        val appId: String,
        val version: String,
        val nonce: String,
        val userId: String,
        val sign: String,
        val mode: FaceVerifyStatus.Mode,
        val licence: String,
    ) : Serializable

    fun initSdk(context: Context, settings: Bundle, listener: WbCloudFaceVerifyLoginListener) {
        this.settings = settings
        @Suppress("DEPRECATION")
        inputData = settings.getSerializable("inputData") as? InputData
        val error = if (inputData == null) {
            WbFaceError("WBFaceErrorDomainParams", "-1", "缺少 inputData", "settings hold no InputData")
        } else {
            loginError
        }
        if (error == null) listener.onLoginSuccess() else listener.onLoginFailed(error)
    }

    fun startWbFaceVerifySdk(activity: Activity, listener: WbCloudFaceVerifyResultListener) {
        checkNotNull(inputData) { "initSdk has not logged in" }
        listener.onFinish(failedResult ?: WbFaceVerifyResult(true, null))
    }

    fun release() {
        inputData = null
    }

    companion object {
        private val instance = WbCloudFaceVerifySdk()

        @JvmStatic
        fun getInstance() = instance
    }
}
