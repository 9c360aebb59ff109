/*
 * Makes the withdrawn contribution current and re-renders, then submits by the captured
 * contribution's id with withdrawal set.
 */
package com.fenbero.moneyreader

internal class WithdrawAndSubmit(
    private val activity: ContributionActivity,
    private val contribution: Contribution,
) : (Contribution) -> Unit {
    override fun invoke(it: Contribution) {
        activity.current = it
        activity.render()
        activity.submit(contribution.id, withdrawal = true)
    }
}
