package com.fenbero.moneyreader

import android.Manifest
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.TextView
import android.view.View
import com.fenbero.moneyreader.stubs.CameraFrame
import com.fenbero.moneyreader.stubs.ContributionService
import java.net.InetSocketAddress
import java.io.File
import java.time.Duration
import java.util.Locale
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The start: Robolectric launches the reader as Android would, with a French voice and camera
 * permission, and hands it the pictures named by -Dframes (comma-separated PNG or JPEG files)
 * through the camera stand-in; after each it prints what the screen shows and what was spoken.
 * -Dphotos (JPEG files: side A, side B, background, extras) opens the contribution screen, takes
 * them as a note of -Damount (2000 by default) and, with -Dsend, sends it with consent to the
 * contribution service stand-in, printing each screen.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        // The speech engine answers as a device's would.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance() as TextToSpeech)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        activity.analysisExecutor.submit {}.get()
        looper.idleFor(Duration.ofSeconds(2))
        val result = activity.findViewById<TextView>(R.id.resultText)!!
        val status = activity.findViewById<TextView>(R.id.statusText)!!
        println("Reader: ${result.text} | ${status.text}")
        System.getProperty("frames").orEmpty().split(',').filter { it.isNotBlank() }.forEach { name ->
            val picture = ImageIO.read(File(name.trim())) ?: error("Cannot read picture $name")
            val pixels = picture.getRGB(0, 0, picture.width, picture.height, null, 0, picture.width)
            val frame = CameraFrame.yuv(picture.width and 1.inv(), picture.height and 1.inv(), crop(pixels, picture.width, picture.height), 0)
            activity.analysisExecutor.submit { activity.analyzer.analyze(frame) }.get()
            looper.idleFor(Duration.ofSeconds(1))
            println("$name: ${result.text} | ${status.text} | spoken: ${tts.lastSpokenText ?: "-"}")
            tts.clearLastSpokenText()
        }
        System.getProperty("photos")?.let { contribute(activity, it.split(',').map(String::trim)) }
    }

    private fun contribute(main: MainActivity, photos: List<String>) {
        main.findViewById<View>(R.id.contributeButton)!!.performClick()
        val activity = Robolectric.buildActivity(ContributionActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val root = activity.findViewById<View>(R.id.contributionRoot)!!
        fun step(label: String?) {
            if (label != null) click(root, label)
            settle(activity.worker)
            println("Contribution: ${texts(root).joinToString(" | ")}")
        }
        step(null)
        step(activity.getString(R.string.contribution_new))
        step(activity.getString(R.string.contribution_amount, Integer.getInteger("amount", 2000)))
        val folder = File(activity.cacheDir, "captures").apply { mkdirs() }
        photos.forEach { name ->
            val bytes = File(name).readBytes()
            val picture = ImageIO.read(File(name)) ?: error("Cannot read picture $name")
            activity.onPhotoSaved(ContributionCamera.saveImage(CameraFrame.jpeg(bytes, picture.width, picture.height), folder))
            step(null)
            if (activity.screen == ContributionActivity.Screen.REVIEW && name != photos.last()) step(activity.getString(R.string.contribution_more))
        }
        // After an extra photo the capture screen waits for more; the user goes back to the review.
        if (activity.screen == ContributionActivity.Screen.CAPTURE) step(activity.getString(R.string.contribution_review))
        if (System.getProperty("send") == null) return
        val keys = File(System.getProperty("user.dir"), "target/stub-service/server.p12")
        val service = ContributionService(ContributionService.sslContext(keys, "changeit".toCharArray()), InetSocketAddress("127.0.0.1", 443))
        try {
            step(activity.getString(R.string.contribution_send))
            step(activity.getString(R.string.contribution_consent_short))
            println("Service holds: ${service.status(activity.current!!.id)}")
        } finally {
            service.stop()
        }
    }

    private fun crop(pixels: IntArray, width: Int, height: Int): IntArray {
        val evenWidth = width and 1.inv()
        return IntArray(evenWidth * (height and 1.inv())) { pixels[it / evenWidth * width + it % evenWidth] }
    }
}
