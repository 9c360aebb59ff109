/*
 * Holds the receipt fields that ContributionUploadClient parses and checks from service responses.
 */
package com.fenbero.moneyreader

import java.util.UUID

data class ContributionReceipt(
    val contributionId: UUID,
    val status: String,
    val receivedAtMs: Long,
    val manifestSha256: String,
    val reviewStatus: String
)
