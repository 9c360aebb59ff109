/*
 * Asks the store to request withdrawal and returns the contribution the store gives back.
 */
package com.fenbero.moneyreader

internal class WithdrawAndGet(
    private val activity: ContributionActivity,
    private val contribution: Contribution,
) : () -> Contribution {
    override fun invoke(): Contribution {
        return activity.store.requestWithdrawal(contribution.id)
    }
}
