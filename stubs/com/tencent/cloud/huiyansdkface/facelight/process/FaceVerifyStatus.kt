/* Stand-in for the Tencent face verification SDK's verification modes (see WbCloudFaceVerifySdk). */
package com.tencent.cloud.huiyansdkface.facelight.process

class FaceVerifyStatus {
    enum class Mode { GRADE }
}
