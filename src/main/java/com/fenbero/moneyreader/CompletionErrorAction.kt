/*
 * Shows the error only when there is one and the activity still holds the contribution with this
 * id.
 */
package com.fenbero.moneyreader

import java.util.UUID

internal class CompletionErrorAction(
    private val activity: ContributionActivity,
    private val id: UUID,
    private val error: Int?,
) : () -> Unit {
    override fun invoke() {
        val contribution = activity.current
        // A null current contribution never matches the id, so nothing is shown.
        if (contribution?.id == id && error != null) activity.showError(error)
    }
}
