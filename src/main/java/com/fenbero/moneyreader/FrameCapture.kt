/*
 * Saves one frame capture to disk when a "request" marker file exists in directory. Callers check
 * requested, then call write. write consumes the marker, creates a new frame-<uuid> folder, writes
 * each buffer as its own .bin file and the metadata as capture.json, and returns that folder.
 */
package com.fenbero.moneyreader

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID

internal class FrameCapture(private val directory: File) {
    private val request: File
        get() = File(directory, "request")

    val requested: Boolean
        get() = request.isFile

    fun write(parts: Map<String, ByteBuffer>, metadata: String): File {
        // Deleting the request marker consumes it so only one capture is written per request.
        if (!request.delete()) throw IOException("Cannot consume frame capture request")
        val destination = File(directory, "frame-${UUID.randomUUID()}")
        if (!destination.mkdirs()) throw IOException("Cannot create frame capture directory")
        parts.forEach { (name, bytes) ->
            require(name.matches(Regex("[a-z_]+\\.bin")))
            FileOutputStream(File(destination, name)).channel.use { channel ->
                val source = bytes.asReadOnlyBuffer()
                while (source.hasRemaining()) channel.write(source)
            }
        }
        File(destination, "capture.json").writeText(metadata)
        return destination
    }
}
