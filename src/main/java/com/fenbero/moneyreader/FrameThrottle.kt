/*
 * Passes a frame only if intervalMs or more has elapsed since the last accepted one; rejected
 * frames leave the timer unchanged.
 */
package com.fenbero.moneyreader

class FrameThrottle(private val intervalMs: Long = 800L) {
    private var lastFrameMs: Long? = null

    fun shouldProcess(nowMs: Long): Boolean {
        val previous = lastFrameMs
        if (previous != null && nowMs - previous < intervalMs) return false
        lastFrameMs = nowMs
        return true
    }
}
