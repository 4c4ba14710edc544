/*
 * Hosts the Flutter UI and answers five method channels that let Dart read app and device details,
 * re-encode images to JPEG, copy, share or save poster images, open outside links, and run face
 * verification. Most handlers reply at once. The storage and camera flows instead park their
 * MethodChannel.Result in a field until a permission prompt or SDK callback returns, and
 * onRequestPermissionsResult picks the parked flow by request code. Each flow has a single field,
 * so only one permission-gated save and one face verification can be in flight. The navigation bar
 * is hidden again on create, resume and focus gain.
 */
package com.cyterex.daily_companion_app

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.telephony.TelephonyManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer

class MainActivity : FlutterActivity() {
    /**
     * Bytes and result of a saveImage call that is waiting on the storage permission prompt. They
     * are set together and cleared together in onRequestPermissionsResult.
     */
    private var pendingSaveImageBytes: ByteArray? = null
    private var pendingSaveImageResult: MethodChannel.Result? = null
    /**
     * Validated start arguments carried across the camera permission prompt. They are read once
     * and then cleared.
     */
    private var pendingFaceValues: Map<String, String>? = null
    /**
     * Set when the user declines in the explanation dialog or the system prompt. While it is true,
     * later start calls fail at once without asking again. Nothing resets it, so it lasts for this
     * activity instance.
     */
    private var faceCameraPermissionDeniedThisSession = false
    /**
     * Reply for the face verification in progress; a non-null value means busy. Every ending path
     * takes it and nulls it first, so Dart gets one reply per start call.
     */
    private var faceResult: MethodChannel.Result? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideBottomNavigationBar()
    }

    override fun onPostResume() {
        super.onPostResume()
        hideBottomNavigationBar()
    }

    /**
     * Focus comes back after dialogs, permission prompts and swiped-in bars, so the bar is hidden
     * again here.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideBottomNavigationBar()
        }
    }

    private fun hideBottomNavigationBar() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.navigationBars())
        // A swipe shows the bars only for a moment, and they hide again by themselves, so the bar
        // stays reachable without staying on screen.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // The version is looked up before dispatch, so every call pays for it, unknown methods
        // included.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "daily_companion/app_info",
        ).setMethodCallHandler { call, result ->
            val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 and above use the PackageInfoFlags overload; older releases fall back to
                // the int-flag overload.
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0),
                ).versionName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0).versionName
            }.orEmpty()

            when (call.method) {
                "version" -> result.success(version)
                "deviceInfo" -> {
                    val appName = applicationInfo.loadLabel(packageManager).toString()
                    val telephonyManager =
                        getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    // A blank operator name, as with no SIM, is replaced by a fixed placeholder
                    // string.
                    val carrier = telephonyManager.networkOperatorName.orEmpty().ifBlank {
                        "未获取"
                    }
                    result.success(
                        mapOf(
                            "os" to "Android ${Build.VERSION.RELEASE}",
                            "carrier" to carrier,
                            "appName" to appName,
                            "version" to version,
                        ),
                    )
                }
                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "daily_companion/image_normalizer",
        ).setMethodCallHandler { call, result ->
            if (call.method != "toJpeg") {
                result.notImplemented()
                return@setMethodCallHandler
            }

            val bytes = call.argument<ByteArray>("bytes")
            if (bytes == null || bytes.isEmpty()) {
                result.error("INVALID_IMAGE", "图片内容为空", null)
                return@setMethodCallHandler
            }

            // Missing arguments use the defaults, and out-of-range values are clamped. For
            // example, quality 100 becomes 95 and 30 becomes 50; maxDimension 8000 becomes 4096
            // and 500 becomes 720.
            val quality = (call.argument<Int>("quality") ?: 85).coerceIn(50, 95)
            val maxDimension = (call.argument<Int>("maxDimension") ?: 2500)
                .coerceIn(720, 4096)
            // Any decode or compress exception becomes UNSUPPORTED_IMAGE, with the exception
            // message as details.
            runCatching {
                normalizeImageToJpeg(bytes, quality, maxDimension)
            }.onSuccess {
                result.success(it)
            }.onFailure {
                result.error(
                    "UNSUPPORTED_IMAGE",
                    "无法读取该图片，请重新选择或关闭相机的高效图片格式",
                    it.message,
                )
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "daily_companion/share_image",
        ).setMethodCallHandler { call, result ->
            val bytes = call.argument<ByteArray>("bytes")
            if (bytes == null) {
                result.error("MISSING_IMAGE", "海报数据为空", null)
                return@setMethodCallHandler
            }

            // Only saveImage on API 28 or lower needs the storage permission; newer releases write
            // through MediaStore without it. Without a grant, the call is parked and answered
            // later from onRequestPermissionsResult.
            if (
                call.method == "saveImage" &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // A second save while one is parked is refused rather than overwriting the first
                // parked reply.
                if (pendingSaveImageResult != null) {
                    result.error("IMAGE_OPERATION_BUSY", "另一张图片正在保存，请稍后重试", null)
                    return@setMethodCallHandler
                }
                pendingSaveImageBytes = bytes
                pendingSaveImageResult = result
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    SAVE_IMAGE_PERMISSION_REQUEST,
                )
                return@setMethodCallHandler
            }

            // error() for an unknown method throws, so it reaches the failure branch like any real
            // failure. The fallback text is used only when the exception has no message.
            runCatching {
                when (call.method) {
                    "copyImage" -> copyImage(bytes)
                    "shareWechat" -> shareImageWithWechat(bytes)
                    "saveImage" -> saveImage(bytes)
                    else -> error("不支持的操作")
                }
            }.onSuccess {
                result.success(null)
            }.onFailure {
                result.error(
                    "IMAGE_OPERATION_FAILED",
                    it.message ?: when (call.method) {
                        "saveImage" -> "保存图片失败，请检查相册空间后重试"
                        else -> "微信分享失败，请重试"
                    },
                    null,
                )
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "daily_companion/external_url",
        ).setMethodCallHandler { call, result ->
            val url = call.argument<String>("url")
            if (
                call.method == "open" &&
                url != null &&
                url.startsWith("https://")
            ) {
                runCatching {
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                    )
                }.onSuccess {
                    result.success(null)
                }.onFailure {
                    result.error("OPEN_URL_FAILED", it.message, null)
                }
                return@setMethodCallHandler
            }

            // Customer-service links must start with the joined prefix. The intent is pinned to
            // com.tencent.mm, so only that app can handle it.
            if (
                call.method == "openWechatCustomerService" &&
                url != null &&
                url.startsWith(
                    "weixin://biz/ww/kefu/" +
                        "https://work.weixin.qq.com/kfid/",
                )
            ) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    setPackage("com.tencent.mm")
                }
                // A null resolveActivity means no installed activity matches the pinned package,
                // so the call is reported without trying to launch.
                if (intent.resolveActivity(packageManager) == null) {
                    result.error(
                        "WECHAT_NOT_INSTALLED",
                        "未检测到微信客户端",
                        null,
                    )
                    return@setMethodCallHandler
                }
                runCatching {
                    startActivity(intent)
                }.onSuccess {
                    result.success(null)
                }.onFailure {
                    result.error("WECHAT_OPEN_FAILED", it.message, null)
                }
                return@setMethodCallHandler
            }

            // Unknown method names also land here, with INVALID_URL rather than notImplemented.
            result.error("INVALID_URL", "不支持的外部地址", null)
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "daily_companion/tencent_faceid",
        ).setMethodCallHandler { call, result ->
            if (call.method != "start") {
                result.notImplemented()
                return@setMethodCallHandler
            }

            if (faceResult != null) {
                result.error("FACEID_BUSY", "人脸核身正在进行中", null)
                return@setMethodCallHandler
            }

            // A missing argument turns into an empty string through orEmpty. So one absent or
            // blank key out of the seven fails the whole start.
            val values = listOf(
                "faceId",
                "orderNo",
                "appId",
                "nonce",
                "userId",
                "sign",
                "licence",
            ).associateWith { key ->
                call.argument<String>(key).orEmpty()
            }
            if (values.values.any { it.isBlank() }) {
                result.error("INVALID_FACEID_DATA", "人脸核身启动参数不完整", null)
                return@setMethodCallHandler
            }

            // The reply is stored before branching, so all three branches end through faceResult
            // and later calls see the flow as busy.
            faceResult = result
            if (
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA,
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                startTencentFaceId(values)
            } else if (faceCameraPermissionDeniedThisSession) {
                // After an earlier denial in this run, the call fails right away without showing
                // the dialog again.
                finishFaceWithError(
                    "CAMERA_PERMISSION_DENIED",
                    "相机权限已被拒绝，本次运行期间不会再次申请；您可在系统设置中开启",
                )
            } else {
                showFaceCameraPermissionExplanation(values)
            }
        }
    }

    /**
     * Decodes the bytes and scales them so the longest side is at most maxDimension. It then
     * JPEG-encodes the result and recycles the bitmaps whether encoding succeeds or fails.
     */
    private fun normalizeImageToJpeg(
        bytes: ByteArray,
        quality: Int,
        maxDimension: Int,
    ): ByteArray {
        // On API 28 and above, scaling happens during decode. For example, 6000x4000 with
        // maxDimension 2500 gives scale 2500/6000 ≈ 0.4167 and a target of 2500x1666.
        val decoded = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                val longestSide = maxOf(info.size.width, info.size.height)
                if (longestSide > maxDimension) {
                    val scale = maxDimension.toDouble() / longestSide
                    decoder.setTargetSize(
                        (info.size.width * scale).toInt().coerceAtLeast(1),
                        (info.size.height * scale).toInt().coerceAtLeast(1),
                    )
                }
            }
        } else {
            // BitmapFactory returns null for data it cannot decode; error() turns that into an
            // exception for the caller's runCatching.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                ?: error("Unsupported image data")
        }

        // This pass does the scaling for the older decode path, which decodes at full size. After
        // ImageDecoder has scaled, truncation keeps the longest side at or below maxDimension, so
        // this pass changes nothing.
        val longestSide = maxOf(decoded.width, decoded.height)
        val bitmap = if (longestSide > maxDimension) {
            val scale = maxDimension.toDouble() / longestSide
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * scale).toInt().coerceAtLeast(1),
                (decoded.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        } else {
            decoded
        }

        try {
            return ByteArrayOutputStream().use { output ->
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output))
                output.toByteArray()
            }
        } finally {
            // A separate scaled copy is recycled only when scaling made a new object; the decoded
            // bitmap is always recycled.
            if (bitmap !== decoded) {
                bitmap.recycle()
            }
            decoded.recycle()
        }
    }

    /**
     * The dialog cannot be dismissed, so one of its two buttons always ends the waiting state.
     * Declining sets the session flag and replies with an error; continuing stores the values and
     * asks for the camera.
     */
    private fun showFaceCameraPermissionExplanation(values: Map<String, String>) {
        AlertDialog.Builder(this)
            .setTitle("相机权限使用说明")
            .setMessage(
                "相机用于采集您本人的面部画面，以完成" +
                    "疏导师实名认证和活体检测，仅在人脸认证过程中使用。" +
                    "您可以选择暂不开启，拒绝后不会影响其他功能的使用。",
            )
            .setNegativeButton("暂不开启") { _, _ ->
                faceCameraPermissionDeniedThisSession = true
                finishFaceWithError("CAMERA_PERMISSION_CANCELLED", "您已选择暂不开启相机权限")
            }
            .setPositiveButton("继续") { _, _ ->
                pendingFaceValues = values
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CAMERA),
                    FACE_CAMERA_PERMISSION_REQUEST,
                )
            }
            .setCancelable(false)
            .show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // The request code tells the storage-save flow from the camera flow; any other code is
        // ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == SAVE_IMAGE_PERMISSION_REQUEST) {
            val bytes = pendingSaveImageBytes
            val result = pendingSaveImageResult
            // The parked fields are cleared before saving, so a new save can start even if this
            // one throws.
            pendingSaveImageBytes = null
            pendingSaveImageResult = null
            // An empty grantResults, as when the prompt is interrupted, gives null from
            // firstOrNull and counts as a denial.
            if (
                grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED &&
                bytes != null
            ) {
                runCatching {
                    saveImage(bytes)
                }.onSuccess {
                    result?.success(null)
                }.onFailure {
                    result?.error(
                        "IMAGE_OPERATION_FAILED",
                        it.message ?: "保存图片失败，请检查相册空间后重试",
                        null,
                    )
                }
            } else {
                result?.error(
                    "PHOTO_PERMISSION_DENIED",
                    "请在系统设置中允许每日陪伴访问照片和媒体后重试",
                    null,
                )
            }
            return
        }
        if (requestCode != FACE_CAMERA_PERMISSION_REQUEST) {
            return
        }
        val values = pendingFaceValues
        pendingFaceValues = null
        // A denial or missing stored values both end with the denied error and set the session
        // flag.
        if (
            grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED ||
            values == null
        ) {
            faceCameraPermissionDeniedThisSession = true
            finishFaceWithError("CAMERA_PERMISSION_DENIED", "相机权限未开启，本次运行期间不会再次申请")
            return
        }
        startTencentFaceId(values)
    }

    /**
     * Builds the SDK input and configuration, then starts login. On login success the verification
     * screen is launched, and its callback replies with a success map. Login failures and thrown
     * exceptions reply with channel errors instead.
     */
    private fun startTencentFaceId(values: Map<String, String>) {
        runCatching {
            // getValue throws on a missing key. Here all seven keys are always present, because
            // the map comes from start's fixed key list.
            val inputData = WbCloudFaceVerifySdk.InputData(
                values.getValue("faceId"),
                values.getValue("orderNo"),
                values.getValue("appId"),
                "1.0.0",
                values.getValue("nonce"),
                values.getValue("userId"),
                values.getValue("sign"),
                FaceVerifyStatus.Mode.GRADE,
                values.getValue("licence"),
            )
            // The SDK reads its settings by these string keys. They fix the language and colour
            // mode, compare against an ID card, and turn off video upload and logging.
            val bundle = Bundle().apply {
                putSerializable("inputData", inputData)
                putString("WBFaceVerifyLanguage", "WBFaceVerifyLanguage_zh_cn")
                putString("colorMode", "white")
                putString("compareType", "idCard")
                putBoolean("videoUpload", false)
                putBoolean("playVoice", true)
                putBoolean("isLandscape", false)
                putBoolean("isEnableLog", false)
            }
            WbCloudFaceVerifySdk.getInstance().initSdk(
                this,
                bundle,
                object : WbCloudFaceVerifyLoginListener {
                    override fun onLoginSuccess() {
                        runCatching {
                            // Verification outcomes, pass or not, are sent through success() with
                            // a success flag. This lets Dart tell a failed check apart from a
                            // failed start.
                            WbCloudFaceVerifySdk.getInstance().startWbFaceVerifySdk(this@MainActivity) { verifyResult ->
                                val result = faceResult
                                faceResult = null
                                // The SDK is released after each attempt, so the next start begins
                                // from a fresh initSdk.
                                WbCloudFaceVerifySdk.getInstance().release()
                                if (verifyResult?.isSuccess == true) {
                                    result?.success(mapOf("success" to true))
                                } else {
                                    val error = verifyResult?.error
                                    result?.success(
                                        mapOf(
                                            "success" to false,
                                            "domain" to (error?.domain.orEmpty()),
                                            "code" to (error?.code?.toString().orEmpty()),
                                            "message" to (error?.desc ?: "用户取消或核身未通过"),
                                        ),
                                    )
                                }
                            }
                        }.onFailure {
                            // An exception while launching verification ends the flow through the
                            // shared error path.
                            finishFaceWithError("FACEID_START_FAILED", "人脸认证启动失败，请重试", it)
                        }
                    }

                    // For example, desc "init failed", code 12, reason "r" and domain "d" build
                    // the message "init failed（错误码：12）：r；d". The raw parts also go in the details
                    // map.
                    override fun onLoginFailed(error: WbFaceError?) {
                        val result = faceResult
                        faceResult = null
                        WbCloudFaceVerifySdk.getInstance().release()
                        val code = error?.code?.toString().orEmpty()
                        val domain = error?.domain.orEmpty()
                        val reason = error?.reason.orEmpty()
                        val message = error?.desc ?: "腾讯云人脸核身初始化失败"
                        val detail = listOf(reason, domain).filter { it.isNotBlank() }.joinToString("；")
                        result?.error(
                            "FACEID_LOGIN_FAILED",
                            buildString {
                                append(message)
                                if (code.isNotBlank()) append("（错误码：$code）")
                                if (detail.isNotBlank()) append("：$detail")
                            },
                            mapOf("code" to code, "domain" to domain, "reason" to reason),
                        )
                    }
                },
            )
        }.onFailure {
            // Catches exceptions thrown while building the input or calling initSdk.
            finishFaceWithError("FACEID_INIT_EXCEPTION", "人脸认证初始化失败，请重试", it)
        }
    }

    /**
     * Shared failure ending for the face flow: it clears the reply and the pending values,
     * releases the SDK and replies once. It does nothing visible when no reply is stored.
     */
    private fun finishFaceWithError(
        code: String,
        message: String,
        cause: Throwable? = null,
    ) {
        val result = faceResult
        faceResult = null
        pendingFaceValues = null
        // release is wrapped so that a failing release cannot block the error reply.
        runCatching { WbCloudFaceVerifySdk.getInstance().release() }
        result?.error(code, message, cause?.message)
    }

    /**
     * Writes the poster under a fixed name in cache/shared, replacing any earlier copy, and puts
     * its FileProvider content URI on the clipboard. The authority is built from packageName and
     * must match a declared provider.
     */
    private fun copyImage(bytes: ByteArray) {
        val shareDirectory = File(cacheDir, "shared").apply { mkdirs() }
        val imageFile = File(shareDirectory, "invite_poster.png")
        imageFile.writeBytes(bytes)
        val uri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            imageFile,
        )
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(
            ClipData.newUri(contentResolver, "每日陪伴邀请海报", uri),
        )
    }

    /**
     * Writes the poster to a fixed cache file and sends it as image/png to com.tencent.mm through
     * a FileProvider URI. Any failed check throws, which the channel handler turns into an error
     * reply.
     */
    private fun shareImageWithWechat(bytes: ByteArray) {
        require(bytes.isNotEmpty()) { "海报图片数据为空" }

        // This first check fails early, before any file is written, when the app has no launch
        // intent.
        if (
            packageManager.getLaunchIntentForPackage("com.tencent.mm") == null
        ) {
            error("未检测到微信客户端")
        }

        val shareDirectory = File(cacheDir, "shared").apply { mkdirs() }
        val imageFile = File(shareDirectory, "daily_companion_share.png")
        imageFile.writeBytes(bytes)

        val imageUri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            imageFile,
        )

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            setPackage("com.tencent.mm")
            putExtra(Intent.EXTRA_STREAM, imageUri)
            // The URI is also set as clipData because FLAG_GRANT_READ_URI_PERMISSION applies to
            // URIs in clipData, so the receiver can read the file.
            clipData = ClipData.newUri(
                contentResolver,
                "每日陪伴海报",
                imageUri,
            )
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // A second check ensures the installed app actually accepts this send intent.
        if (shareIntent.resolveActivity(packageManager) == null) {
            error("微信客户端无法接收图片分享")
        }

        startActivity(shareIntent)
    }

    /**
     * Inserts a MediaStore row, writes the bytes into it and, on API 29 and above, publishes it.
     * Any failure deletes the row it created and rethrows.
     */
    private fun saveImage(bytes: ByteArray) {
        var imageUri: Uri? = null
        try {
            require(bytes.isNotEmpty()) { "海报图片数据为空" }
            val values = ContentValues().apply {
                put(
                    MediaStore.Images.Media.DISPLAY_NAME,
                    "daily_companion_poster_${System.currentTimeMillis()}.png",
                )
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                // RELATIVE_PATH and IS_PENDING exist from API 29. While pending, the entry stays
                // hidden from other apps until it is set back to 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(
                        MediaStore.Images.Media.RELATIVE_PATH,
                        "Pictures/CyteRex",
                    )
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }

            imageUri = contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values,
            ) ?: error("无法创建图片")
            // openOutputStream returning null is turned into an error, so a silent non-write
            // cannot pass as success.
            contentResolver.openOutputStream(imageUri, "w")?.use { output ->
                output.write(bytes)
                output.flush()
            } ?: error("无法写入图片")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val publishedValues = ContentValues().apply {
                    put(MediaStore.Images.Media.IS_PENDING, 0)
                }
                val updatedRows = contentResolver.update(
                    imageUri,
                    publishedValues,
                    null,
                    null,
                )
                // Zero updated rows means the entry stayed pending, which is treated as a failure.
                check(updatedRows > 0) { "图片写入后无法提交到系统相册" }
            }
        } catch (error: Throwable) {
            // Deleting the created row stops a half-written or still-pending entry from remaining.
            // Delete failures are ignored, so the original error is what gets rethrown.
            imageUri?.let { pendingUri ->
                runCatching { contentResolver.delete(pendingUri, null, null) }
            }
            throw error
        }
    }

    /**
     * Request codes that tell onRequestPermissionsResult which of the two permission flows is
     * answering.
     */
    companion object {
        private const val FACE_CAMERA_PERMISSION_REQUEST = 9102
        private const val SAVE_IMAGE_PERMISSION_REQUEST = 9103
    }
}
