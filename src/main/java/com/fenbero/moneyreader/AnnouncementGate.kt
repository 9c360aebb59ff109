/*
 * Debounces per-frame classification results into speech announcements. A denomination must be
 * seen in consecutive frames before it is confirmed, and announcing the same denomination again
 * must wait for a cooldown. Callers feed each frame to shouldAnnounce and read confirmedResult,
 * and reset clears all of this state.
 */
package com.fenbero.moneyreader

import kotlin.math.min

class AnnouncementGate {
    private var lastLabel = XofResult.Label.UNKNOWN
    private var consecutiveCount = 0
    private var lastAnnouncedLabel = XofResult.Label.UNKNOWN
    private var lastAnnounceMs = 0L

    var confirmedResult = XofResult(XofResult.Label.UNKNOWN, 0f)
        private set

    fun reset() {
        lastLabel = XofResult.Label.UNKNOWN
        consecutiveCount = 0
        lastAnnouncedLabel = XofResult.Label.UNKNOWN
        lastAnnounceMs = 0L
        confirmedResult = XofResult(XofResult.Label.UNKNOWN, 0f)
    }

    /**
     * An unknown result breaks the streak. For example, B1000 followed by B1000 confirms on the
     * second frame. If B1000 was announced at 1000 ms, the next B1000 announces only at 3500 ms or
     * later, while a different label announces at once.
     */
    fun shouldAnnounce(result: XofResult, nowMs: Long, speechReady: Boolean = true): Boolean {
        if (!result.isKnown) {
            lastLabel = XofResult.Label.UNKNOWN
            consecutiveCount = 0
            confirmedResult = result
            return false
        }

        if (result.label == lastLabel) {
            // Capped at 2, so a long streak never grows the counter.
            consecutiveCount = min(2, consecutiveCount + 1)
        } else {
            lastLabel = result.label
            consecutiveCount = 1
        }

        confirmedResult = if (consecutiveCount >= REQUIRED_CONSECUTIVE_FRAMES) {
            result
        } else {
            XofResult(XofResult.Label.UNKNOWN, 0f)
        }

        if (consecutiveCount < REQUIRED_CONSECUTIVE_FRAMES || !speechReady) return false

        val canRepeatLabel = result.label != lastAnnouncedLabel ||
            nowMs - lastAnnounceMs >= REPEAT_ANNOUNCE_COOLDOWN_MS
        if (!canRepeatLabel) return false

        lastAnnouncedLabel = result.label
        lastAnnounceMs = nowMs
        return true
    }

    companion object {
        const val REQUIRED_CONSECUTIVE_FRAMES = 2
        const val REPEAT_ANNOUNCE_COOLDOWN_MS = 2500L
    }
}
