/*
 * Reads banknotes live from the back camera. CameraX analysis frames run on one thread; analyze()
 * drops a frame until the classifier has loaded and the throttle lets it through, then classifies
 * it, saves it if a capture was requested, and asks the gate whether to speak. The classifier is
 * loaded, used and closed on that same thread, so classify() and close() never overlap. Results,
 * status and speech are posted back to the main thread. The status line comes from the classifier
 * and camera states through showStatus().
 */
package com.fenbero.moneyreader

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.fenbero.moneyreader.databinding.ActivityMainBinding
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The reader: camera frames pass the throttle, the classifier and the announcement gate; a
 * confirmed note is shown and spoken in French.
 */
class MainActivity : ComponentActivity(), TextToSpeech.OnInitListener {
    private lateinit var binding: ActivityMainBinding
    private lateinit var frameCapture: FrameCapture
    /**
     * Set to null in onDestroy, which makes a late onInit return early.
     */
    private var tts: TextToSpeech? = null

    // Classifier loading, analysis and closing all run on this one thread, in that order.
    internal val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    internal val analyzer = ImageAnalysis.Analyzer { image -> analyze(image) }
    private val throttle = FrameThrottle()
    private val gate = AnnouncementGate()
    /**
     * Written and read only on the analysis thread.
     */
    private var classifier: XofClassifier? = null
    /**
     * Written in onInit and read on the analysis thread, so it is volatile.
     */
    @Volatile private var speechReady = false

    // Main-thread state behind statusText.
    private var classifierState = LOADING
    private var cameraState = LOADING

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Falls back to internal storage when external storage is unavailable.
        frameCapture = FrameCapture(File(getExternalFilesDir(null) ?: filesDir, "frame-capture").apply { mkdirs() })
        binding.resultText.setText(R.string.result_unknown)
        binding.statusText.setText(R.string.status_initializing)
        binding.contributeButton.setOnClickListener { startActivity(Intent(this, ContributionActivity::class.java)) }
        binding.requestPermissionButton.setOnClickListener {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
        // Shown only on first creation, not when the activity is recreated.
        if (savedInstanceState == null) Toast.makeText(this, R.string.prototype_notice, Toast.LENGTH_LONG).show()
        tts = TextToSpeech(this, this)
        analysisExecutor.execute {
            // Any failure to load leaves the classifier null, so analyze() drops every frame and
            // the status reports the classifier as unavailable.
            val loaded = try {
                XofClassifier.create(this)
            } catch (error: Exception) {
                null
            }
            classifier = loaded
            runOnUiThread {
                classifierState = if (loaded != null) READY else FAILED
                if (loaded == null) binding.resultText.setText(R.string.result_unavailable)
                showStatus(R.string.status_ready)
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            binding.permissionOverlay.visibility = View.VISIBLE
            binding.statusText.setText(R.string.permission_camera_rationale)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CAMERA) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            binding.statusText.setText(R.string.permission_camera_denied)
        }
    }

    private fun startCamera() {
        binding.permissionOverlay.visibility = View.GONE
        binding.statusText.setText(R.string.status_initializing)
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so cameraState is only written on the main
        // thread.
        future.addListener({
            cameraState = try {
                val provider = future.get()
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(binding.previewView.surfaceProvider)
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                    .build()
                analysis.setAnalyzer(analysisExecutor, analyzer)
                // Removes any earlier binding before the new one is made.
                provider.unbindAll()
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                READY
            } catch (error: Exception) {
                FAILED
            }
            showStatus(R.string.status_ready)
        }, ContextCompat.getMainExecutor(this))
    }

    /** Shows [normal] unless the permission is awaited, or the classifier or the camera failed or is still starting. */
    private fun showStatus(normal: Int) {
        // While the permission overlay shows, its text stays on the status line.
        if (binding.permissionOverlay.visibility == View.VISIBLE) return
        binding.statusText.setText(
            when {
                classifierState == FAILED -> R.string.status_classifier_unavailable
                cameraState == FAILED -> R.string.status_camera_unavailable
                classifierState == LOADING || cameraState == LOADING -> R.string.status_initializing
                else -> normal
            }
        )
    }

    private fun analyze(image: ImageProxy) {
        // use() closes the image on every return path, and CameraX waits for that before sending
        // the next frame.
        image.use {
            val current = classifier ?: return
            val now = SystemClock.elapsedRealtime()
            if (!throttle.shouldProcess(now)) return
            val result = current.classify(image)
            if (frameCapture.requested) {
                try {
                    current.capture(image, frameCapture)
                } catch (error: IOException) {
                    runOnUiThread { Toast.makeText(this, R.string.capture_failed, Toast.LENGTH_SHORT).show() }
                }
            }
            // The gate sees every processed result; the confirmed result is read straight after,
            // on the same thread.
            val announce = gate.shouldAnnounce(result, now, speechReady)
            val confirmed = gate.confirmedResult
            runOnUiThread {
                // Updates posted after destruction are skipped.
                if (isDestroyed) return@runOnUiThread
                // A frame arrived, so the camera works.
                cameraState = READY
                if (confirmed.isKnown) {
                    binding.resultText.text = confirmed.label.displayFr
                } else {
                    binding.resultText.setText(R.string.result_unknown)
                }
                // The status follows this frame's own result, while the label text follows the
                // confirmed result.
                showStatus(if (result.isKnown) R.string.status_ready else R.string.status_no_detection)
                // QUEUE_FLUSH cuts off any earlier announcement.
                if (announce) tts?.speak(confirmed.label.ttsFr, TextToSpeech.QUEUE_FLUSH, null, confirmed.label.name)
            }
        }
    }

    override fun onInit(status: Int) {
        val engine = tts ?: return
        if (status != TextToSpeech.SUCCESS) return
        when (engine.setLanguage(Locale.FRENCH)) {
            // Without a French voice, speechReady stays false and an install is offered.
            TextToSpeech.LANG_MISSING_DATA, TextToSpeech.LANG_NOT_SUPPORTED -> offerVoiceInstall()
            else -> speechReady = true
        }
    }

    private fun offerVoiceInstall() {
        AlertDialog.Builder(this)
            .setTitle(R.string.tts_install_title)
            .setMessage(R.string.tts_install_msg)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                startActivity(Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        tts?.shutdown()
        tts = null
        // Queued behind any frame still being analysed, so close() runs after it on the same
        // thread; shutdown() still lets this task run.
        analysisExecutor.execute { classifier?.close() }
        analysisExecutor.shutdown()
    }

    private companion object {
        const val REQUEST_CAMERA = 1
        /**
         * Values for classifierState and cameraState.
         */
        const val LOADING = 0
        const val READY = 1
        const val FAILED = 2
    }
}
