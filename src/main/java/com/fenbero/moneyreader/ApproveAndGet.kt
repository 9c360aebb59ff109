/*
 * Approves the contribution in the activity's store, then reads it back so the caller gets its
 * updated state.
 */
package com.fenbero.moneyreader

internal class ApproveAndGet(
    private val activity: ContributionActivity,
    private val contribution: Contribution,
) : () -> Contribution {
    override fun invoke(): Contribution {
        activity.store.approve(contribution.id)
        return activity.store.get(contribution.id)
    }
}
