/*
 * Drives MainActivity under Robolectric: the camera permission overlay, naming and speaking notes
 * in French from synthetic frames, the offer to install a missing French voice, the report that no
 * camera exists, and on-demand frame capture to disk. launch() sets the permission and voice
 * availability, completes the text-to-speech start-up by hand, and drains analysisExecutor. show()
 * feeds one single-colour YUV frame through activity.analyzer on that executor and returns
 * whatever was spoken, clearing it for the next call. The text-to-speech shadow keeps static
 * state, so stopCamera() resets it and shuts down the camera provider after each test.
 */
package com.fenbero.moneyreader

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import com.fenbero.moneyreader.stubs.CameraFrame
import java.io.File
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    /**
     * Getters read the views afresh on every use, so they always see the latest text.
     */
    private val result get() = activity.findViewById<TextView>(R.id.resultText)!!.text.toString()
    private val status get() = activity.findViewById<TextView>(R.id.statusText)!!.text.toString()

    private fun launch(camera: Boolean = true, french: Boolean = true) {
        if (camera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        if (french) ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Invokes the activity's init listener with SUCCESS, so it continues as if the speech
        // engine had started.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance() as TextToSpeech).onInitListener.onInit(TextToSpeech.SUCCESS)
        settle(activity.analysisExecutor)
    }

    private fun show(rgb: Int): String? {
        // Advances the main looper's clock by a second before each frame, so consecutive frames
        // are a second apart there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val frame = CameraFrame.yuv(64, 48, rgb)
        // Runs analyze on the activity's own executor and waits for it; settle then runs anything
        // it posted back.
        activity.analysisExecutor.submit { activity.analyzer.analyze(frame) }.get()
        settle(activity.analysisExecutor)
        // The analyzer must close every frame it receives.
        assertTrue(frame.closed)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance() as TextToSpeech)
        // Cleared so the next call reports only newly spoken text.
        return tts.lastSpokenText.also { tts.clearLastSpokenText() }
    }

    @After
    fun stopCamera() {
        ShadowTextToSpeech.reset()
        ProcessCameraProvider.getInstance(app).get().shutdownAsync()
    }

    @Test
    fun permissionOverlayThenGrantOrDenial() {
        launch(camera = false)
        val overlay = activity.findViewById<View>(R.id.permissionOverlay)!!
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(app.getString(R.string.permission_camera_rationale), status)
        activity.findViewById<View>(R.id.requestPermissionButton)!!.performClick()
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // A refusal with request code 1 changes the status to the denial text.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.permission_camera_denied), status)
        // The grant is recorded in the shadow before the result arrives, so permission checks
        // agree with it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun notesAreShownAndSpokenInFrench() {
        launch()
        // The first frame of a colour speaks nothing and leaves the result unknown; the second
        // identical frame names and speaks it, matching AnnouncementGate's need for two equal
        // results in a row.
        assertEquals(null, show(0x28aa3c))
        assertEquals(app.getString(R.string.result_unknown), result)
        assertEquals("cinq cents francs", show(0x28aa3c))
        assertEquals("500 F", result)
        assertEquals(null, show(0x285ac8))
        assertEquals("deux mille francs", show(0x285ac8))
        assertEquals("2 000 F", result)
        assertEquals(app.getString(R.string.status_ready), status)
        // A grey frame yields no note and the no-detection status.
        assertEquals(null, show(0x808080))
        assertEquals(app.getString(R.string.result_unknown), result)
        assertEquals(app.getString(R.string.status_no_detection), status)
    }

    @Test
    fun missingFrenchVoiceOffersTheInstall() {
        // Without French available, a dialog offers to install voice data, and its positive button
        // starts ACTION_INSTALL_TTS_DATA.
        launch(french = false)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.tts_install_title), shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).nextStartedActivity.action)
        // The elvis runs a second frame only if the first spoke nothing; even two frames of the
        // 500 colour produce no speech without a French voice.
        assertEquals(null, show(0x28aa3c) ?: show(0x28aa3c))
    }

    @Test
    fun noCameraIsReported() {
        launch()
        // Camera binding finishes asynchronously, so the status is polled for up to 20 seconds,
        // idling the main looper every 50 ms.
        val deadline = System.currentTimeMillis() + 20_000
        while (status != app.getString(R.string.status_camera_unavailable) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(app.getString(R.string.status_camera_unavailable), status)
    }

    @Test
    fun requestedFrameIsCaptured() {
        launch()
        val folder = File(app.getExternalFilesDir(null), "frame-capture")
        // An empty request file asks for the next analysed frame to be written to disk.
        File(folder, "request").createNewFile()
        show(0x28aa3c)
        val capture = folder.listFiles()!!.single()
        assertTrue(capture.name.startsWith("frame-"))
        assertEquals(setOf("capture.json", "input.bin", "y.bin", "u.bin", "v.bin"), capture.list()!!.toSet())
        // The capture records the planes and a JSON file whose result is the 500 label.
        assertTrue(File(capture, "capture.json").readText().contains("\"result\": \"500\""))
        show(0x28aa3c)
        assertFalse(File(folder, "request").exists())
        // After a second frame the request file is gone and there is still only one capture, so
        // one request yields one capture.
        assertEquals(1, folder.listFiles()!!.size)
    }
}
