/*
 * Stores a delivered contribution as the activity's current one, then re-renders.
 */
package com.fenbero.moneyreader

internal class ApplyAndRender(
    private val activity: ContributionActivity,
) : (Contribution) -> Unit {
    override fun invoke(it: Contribution) {
        activity.current = it
        activity.render()
    }
}
