/*
 * Binds a back-camera preview and JPEG capture to a lifecycle, and turns each capture into a
 * cropped, rotated, downscaled JPEG file. start() first calls stop(), then waits for the camera
 * provider on the main thread and binds both use cases under one 3:4 viewport. A generation
 * counter, raised by every stop(), lets a superseded provider callback return without binding.
 * takePhoto() needs a completed start(). It runs on the worker executor and passes the image to
 * saveImage, which copies the bytes and hands them to saveJpeg for decoding, cropping, rotation
 * and writing.
 */
package com.fenbero.moneyreader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.util.Rational
import android.util.Size
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

internal class ContributionCamera(private val owner: LifecycleOwner, private val view: PreviewView, private val worker: Executor) {
    private var provider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var capture: ImageCapture? = null
    private var observedCamera: CameraInfo? = null
    /**
     * Raised by every stop(), and so by every start(); a pending start callback compares its token
     * against it.
     */
    private var generation = 0

    fun start(onReady: () -> Unit, onError: (Exception) -> Unit) {
        stop()
        // Read after stop() has raised the counter, so only a later start() or stop() makes this
        // token stale.
        val token = generation
        view.scaleType = PreviewView.ScaleType.FIT_CENTER
        val future = ProcessCameraProvider.getInstance(view.context)
        future.addListener({
            // A later start() or stop() has superseded this request.
            if (token != generation) return@addListener
            try {
                val cameraProvider = future.get()
                provider = cameraProvider
                // The display is null while the view is not attached; rotation 0 is used then.
                val rotation = view.display?.rotation ?: android.view.Surface.ROTATION_0
                // Preview and capture share this selector, so both prefer 4:3 near 1600x1200,
                // trying the closest lower size before a higher one.
                val selector = ResolutionSelector.Builder()
                    .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                    .setResolutionStrategy(
                        ResolutionStrategy(
                            Size(1600, 1200),
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER,
                        ),
                    )
                    .build()
                val nextPreview = Preview.Builder().setResolutionSelector(selector).setTargetRotation(rotation).build()
                nextPreview.setSurfaceProvider(view.surfaceProvider)
                val nextCapture = ImageCapture.Builder()
                    .setResolutionSelector(selector)
                    .setTargetRotation(rotation)
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .setJpegQuality(90)
                    .build()
                preview = nextPreview
                capture = nextCapture
                // One viewport for both use cases gives captures a crop rectangle that matches the
                // preview; saveJpeg applies that crop later.
                val group = UseCaseGroup.Builder()
                    .setViewPort(ViewPort.Builder(Rational(3, 4), rotation).setScaleType(ViewPort.FIT).build())
                    .addUseCase(nextPreview)
                    .addUseCase(nextCapture)
                    .build()
                val camera = cameraProvider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, group)
                observedCamera = camera.cameraInfo
                // The observer stays until stop() removes it, so onError can fire more than once
                // for repeated camera errors.
                camera.cameraInfo.cameraState.observe(owner) { state ->
                    state.error?.let { onError(IllegalStateException("Camera error ${it.code}", it.cause)) }
                }
                // Runs on the main thread, after binding has succeeded.
                onReady()
            } catch (error: ExecutionException) {
                onError(error)
            } catch (error: InterruptedException) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt()
                onError(error)
            } catch (error: RuntimeException) {
                onError(error)
            }
        }, ContextCompat.getMainExecutor(view.context))
    }

    fun takePhoto(directory: File, onSaved: (ContributionImage) -> Unit, onError: (Exception) -> Unit) {
        // The field is read once, so a stop() during this call cannot null the instance in use.
        val current = capture
        if (current == null) {
            onError(IllegalStateException("Camera is not ready"))
            return
        }
        try {
            // Both callbacks run on the worker executor, so onSaved and onError are called off the
            // main thread.
            current.takePicture(worker, object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    try {
                        onSaved(saveImage(image, directory))
                    } catch (error: IOException) {
                        onError(error)
                    } catch (error: RuntimeException) {
                        onError(error)
                    } finally {
                        // Runs whether saving succeeded or failed; saveImage has already copied
                        // the bytes it needs.
                        image.close()
                    }
                }

                override fun onError(exception: ImageCaptureException) = onError(exception)
            })
        } catch (error: IllegalStateException) {
            // takePicture can also fail synchronously; these failures go to the same onError as
            // asynchronous ones.
            onError(error)
        } catch (error: IllegalArgumentException) {
            onError(error)
        } catch (error: SecurityException) {
            onError(error)
        }
    }

    fun stop() {
        // Makes any start() callback still waiting for the provider return without binding.
        generation++
        observedCamera?.cameraState?.removeObservers(owner)
        observedCamera = null
        // Unbinds only this instance's use cases, and does nothing if none were created.
        listOfNotNull(preview, capture).takeIf { it.isNotEmpty() }?.let { provider?.unbind(*it.toTypedArray()) }
        preview = null
        capture = null
    }

    companion object {
        internal fun saveImage(image: ImageProxy, directory: File): ContributionImage {
            require(image.format == ImageFormat.JPEG) { "Expected JPEG capture" }
            // A read-only duplicate, so reading does not move the image buffer's own position.
            val buffer = image.planes.single().buffer.asReadOnlyBuffer()
            // Empty buffers and buffers over 20 MiB are rejected before the copy is allocated.
            require(buffer.remaining() in 1..20 * 1024 * 1024) { "Capture exceeds memory limit" }
            val encoded = ByteArray(buffer.remaining())
            buffer.get(encoded)
            // Width, height and crop rectangle are in the unrotated frame's coordinates, which
            // saveJpeg expects.
            return saveJpeg(encoded, image.width, image.height, image.cropRect, image.imageInfo.rotationDegrees, directory)
        }

        internal fun saveJpeg(bytes: ByteArray, frameWidth: Int, frameHeight: Int, crop: Rect, rotation: Int, directory: File): ContributionImage {
            require(frameWidth > 0 && frameHeight > 0 && crop.left >= 0 && crop.top >= 0 && crop.right <= frameWidth && crop.bottom <= frameHeight) {
                "Invalid capture crop"
            }
            // A bounds-only decode reads the dimensions without allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Invalid JPEG capture" }
            // Halve the decode size until the longer side is below 1600 * 2.
            val sampling = BitmapFactory.Options()
            // Example: a 4000x3000 JPEG gives 4000/2 = 2000 >= 1600, so inSampleSize becomes 2;
            // then 4000/4 = 1000 stops the loop, and decoding yields 2000x1500.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sampling.inSampleSize.coerceAtLeast(1) * 2) >= 1600) {
                sampling.inSampleSize = sampling.inSampleSize.coerceAtLeast(1) * 2
            }
            val sampled = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, sampling) ?: throw IOException("Cannot decode captured image")
            var normalized: Bitmap? = null
            var output: File? = null
            try {
                // Maps the crop from frame coordinates to the sampled bitmap, rounding down; with
                // a 4000-wide frame and a 2000-wide bitmap, right 4000 becomes 2000.
                val left = crop.left * sampled.width / frameWidth
                val top = crop.top * sampled.height / frameHeight
                val right = crop.right * sampled.width / frameWidth
                val bottom = crop.bottom * sampled.height / frameHeight
                require(right > left && bottom > top) { "Empty capture crop" }
                // Only quarter turns are accepted, since the result is reported as
                // rotationDegrees.
                require(rotation in setOf(0, 90, 180, 270))
                // Never enlarges: a 2000x1500 crop gives scale 0.8 and a 1600x1200 result, which
                // becomes 1200x1600 after a 90-degree rotation.
                val scale = minOf(1f, 1600f / maxOf(right - left, bottom - top).toFloat())
                val matrix = Matrix().apply {
                    postRotate(rotation.toFloat())
                    postScale(scale, scale)
                }
                // createBitmap may return the source itself when no transform is needed; the
                // finally block checks for that.
                normalized = Bitmap.createBitmap(sampled, left, top, right - left, bottom - top, matrix, true)
                val bitmap = normalized
                // createTempFile picks a name that does not yet exist in the directory.
                val file = File.createTempFile("contribution-", ".jpg", directory)
                output = file
                FileOutputStream(file).use { stream ->
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 88, stream)) throw IOException("Cannot encode captured image")
                    // Flushes the data to storage before the file is returned.
                    stream.fd.sync()
                }
                // rotationDegrees reports the rotation already applied to the pixels.
                return ContributionImage(file = file, width = bitmap.width, height = bitmap.height, rotationDegrees = rotation)
            } catch (error: IOException) {
                // Removes the partial file; if deletion fails, that failure is attached to the
                // original error instead of replacing it.
                output?.let { if (!it.delete()) error.addSuppressed(IOException("Cannot remove failed capture")) }
                throw error
            } catch (error: RuntimeException) {
                output?.let { if (!it.delete()) error.addSuppressed(IOException("Cannot remove failed capture")) }
                throw error
            } finally {
                // Skips the transformed bitmap when it is the sampled one, so the same bitmap is
                // not recycled twice.
                normalized?.let { if (it !== sampled) it.recycle() }
                sampled.recycle()
            }
        }
    }
}
