/*
 * Removes the given contribution's draft from the activity's store and returns nothing.
 */
package com.fenbero.moneyreader

internal class DiscardDraft(
    private val activity: ContributionActivity,
    private val contribution: Contribution,
) : () -> Unit {
    override fun invoke() {
        activity.store.discardDraft(contribution.id)
    }
}
