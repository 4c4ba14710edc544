/* Stand-ins for the Tencent face verification SDK's results (see WbCloudFaceVerifySdk). */
package com.tencent.cloud.huiyansdkface.facelight.api.result

class WbFaceError(val domain: String?, val code: String?, val desc: String?, val reason: String?)

class WbFaceVerifyResult(val isSuccess: Boolean, val error: WbFaceError?)
