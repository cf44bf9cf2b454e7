package com.valnoren.receiver.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Streams the camera's preview frames as JPEG images to every listener and keeps the newest one.
 */
@Suppress("DEPRECATION")
object WebcamManager {

    private const val TAG = "WebcamManager"
    private const val PREVIEW_WIDTH = 640
    private const val PREVIEW_HEIGHT = 480

    private val _isStreaming = MutableStateFlow(false)
    val isStreaming: StateFlow<Boolean> = _isStreaming.asStateFlow()

    private val _isBackCamera = MutableStateFlow(true)
    val isBackCamera: StateFlow<Boolean> = _isBackCamera.asStateFlow()

    private val _isTorchOn = MutableStateFlow(false)
    val isTorchOn: StateFlow<Boolean> = _isTorchOn.asStateFlow()

    private val _fps = MutableStateFlow(0)
    val fps: StateFlow<Int> = _fps.asStateFlow()

    private var camera: Camera? = null
    private var previewSize = PREVIEW_WIDTH to PREVIEW_HEIGHT
    @Volatile private var latestFrame: ByteArray? = null
    private val frameListeners = CopyOnWriteArrayList<(ByteArray) -> Unit>()
    private var framesThisSecond = 0
    private var secondStartedAt = 0L

    @Synchronized
    fun startStreaming(context: Context) {
        if (_isStreaming.value) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Camera permission not granted")
            return
        }
        val cameraId = findCameraId(_isBackCamera.value) ?: return
        try {
            val opened = Camera.open(cameraId)
            val params = opened.parameters
            params.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT)
            if (_isTorchOn.value && _isBackCamera.value) params.flashMode = Camera.Parameters.FLASH_MODE_TORCH
            opened.parameters = params
            previewSize = opened.parameters.previewSize?.let { it.width to it.height } ?: (PREVIEW_WIDTH to PREVIEW_HEIGHT)
            opened.setPreviewTexture(SurfaceTexture(10))
            opened.setPreviewCallback { data, _ -> onPreviewFrame(data) }
            opened.startPreview()
            camera = opened
            secondStartedAt = System.currentTimeMillis()
            framesThisSecond = 0
            _isStreaming.value = true
        } catch (e: Exception) {
            Log.e(TAG, "Cannot open camera $cameraId: ${e.message}")
        }
    }

    @Synchronized
    fun stopStreaming() {
        camera?.let {
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
        latestFrame = null
        _fps.value = 0
        _isStreaming.value = false
    }

    fun toggleCamera(context: Context) {
        _isBackCamera.value = !_isBackCamera.value
        if (_isStreaming.value) {
            stopStreaming()
            startStreaming(context)
        }
    }

    @Synchronized
    fun toggleTorch(context: Context) {
        _isTorchOn.value = !_isTorchOn.value
        val opened = camera ?: return
        try {
            val params = opened.parameters
            params.flashMode = if (_isTorchOn.value) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
            opened.parameters = params
        } catch (e: Exception) {
            Log.e(TAG, "Torch not available: ${e.message}")
        }
    }

    fun getLatestFrame(): ByteArray? = latestFrame

    fun addFrameListener(listener: (ByteArray) -> Unit) {
        frameListeners.add(listener)
    }

    fun removeFrameListener(listener: (ByteArray) -> Unit) {
        frameListeners.remove(listener)
    }

    private fun findCameraId(back: Boolean): Int? {
        val wanted = if (back) Camera.CameraInfo.CAMERA_FACING_BACK else Camera.CameraInfo.CAMERA_FACING_FRONT
        val info = Camera.CameraInfo()
        val ids = 0 until Camera.getNumberOfCameras()
        return ids.firstOrNull { Camera.getCameraInfo(it, info); info.facing == wanted } ?: ids.firstOrNull()
    }

    private fun onPreviewFrame(nv21: ByteArray) {
        val jpeg = nv21ToJpeg(nv21, previewSize.first, previewSize.second)
        latestFrame = jpeg
        frameListeners.forEach { it(jpeg) }
        framesThisSecond++
        val now = System.currentTimeMillis()
        if (now - secondStartedAt >= 1000) {
            _fps.value = framesThisSecond
            framesThisSecond = 0
            secondStartedAt = now
        }
    }

    /** Converts an NV21 preview frame (Y plane, then interleaved V/U at half resolution) to JPEG. */
    private fun nv21ToJpeg(nv21: ByteArray, width: Int, height: Int): ByteArray {
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val luma = (nv21[y * width + x].toInt() and 0xFF) - 16
                val uvIndex = width * height + (y / 2) * width + (x and 1.inv())
                val v = (nv21[uvIndex].toInt() and 0xFF) - 128
                val u = (nv21[uvIndex + 1].toInt() and 0xFF) - 128
                val c = 1.164f * luma.coerceAtLeast(0)
                val r = (c + 1.596f * v).toInt().coerceIn(0, 255)
                val g = (c - 0.813f * v - 0.391f * u).toInt().coerceIn(0, 255)
                val b = (c + 2.018f * u).toInt().coerceIn(0, 255)
                pixels[y * width + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        return ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out)
            bitmap.recycle()
            out.toByteArray()
        }
    }
}
