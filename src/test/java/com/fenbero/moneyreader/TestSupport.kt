package com.fenbero.moneyreader

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf

/** Lets [worker] and the main looper run until neither has work left. */
fun settle(worker: ExecutorService) {
    repeat(6) {
        worker.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The texts of the TextViews (buttons included) under [root], in order. */
fun texts(root: View): List<String> = when (root) {
    is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
    is TextView -> if (root.visibility == View.VISIBLE) listOf(root.text.toString()) else emptyList()
    else -> emptyList()
}

/** Clicks the visible button under [root] that reads [label]. */
fun click(root: View, label: String) {
    fun find(view: View): Button? = when (view) {
        is Button -> view.takeIf { it.text.toString() == label && it.visibility == View.VISIBLE }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    checkNotNull(find(root)) { "No button $label in ${texts(root)}" }.performClick()
}

/** A JPEG picture of one colour. */
fun jpeg(rgb: Int, width: Int = 320, height: Int = 240): ByteArray {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, rgb)
    return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
}
