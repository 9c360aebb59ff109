/*
 * One contribution record with its photos, state and token; the hash, consent and receipt fields
 * default to null.
 */
package com.fenbero.moneyreader

import java.util.UUID

data class Contribution(
    val id: UUID,
    val installationId: UUID,
    val createdAtMs: Long,
    val amount: Int,
    val appVersion: String,
    val deviceModel: String,
    val androidSdk: Int,
    val state: ContributionState,
    val photos: List<ContributionPhoto>,
    val token: String,
    val manifestSha256: String? = null,
    val consentedAtMs: Long? = null,
    val zipSha256: String? = null,
    val receipt: ContributionReceipt? = null
)
