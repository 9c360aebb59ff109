/*
 * Describes one captured photo: its kind, capture session, creation time, hash string, pixel size
 * and rotation.
 */
package com.fenbero.moneyreader

import java.util.UUID

data class ContributionPhoto(
    val id: UUID,
    val kind: PhotoKind,
    val captureSession: UUID,
    val createdAtMs: Long,
    val sha256: String,
    val width: Int,
    val height: Int,
    val rotationDegrees: Int
)
