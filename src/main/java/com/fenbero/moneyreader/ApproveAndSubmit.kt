/*
 * Makes the approved contribution current and re-renders it before submitting it as a
 * non-withdrawal.
 */
package com.fenbero.moneyreader

internal class ApproveAndSubmit(
    private val activity: ContributionActivity,
) : (Contribution) -> Unit {
    override fun invoke(approved: Contribution) {
        activity.current = approved
        activity.render()
        activity.submit(approved.id, withdrawal = false)
    }
}
