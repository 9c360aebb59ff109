package com.fenbero.moneyreader

import android.Manifest
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.TextView
import com.fenbero.moneyreader.stubs.CameraFrame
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
    }

    private fun crop(pixels: IntArray, width: Int, height: Int): IntArray {
        val evenWidth = width and 1.inv()
        return IntArray(evenWidth * (height and 1.inv())) { pixels[it / evenWidth * width + it % evenWidth] }
    }
}
