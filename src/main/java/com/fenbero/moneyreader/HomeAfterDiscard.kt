/*
 * Completion callback that ignores its Unit result and sends the activity home.
 */
package com.fenbero.moneyreader

internal class HomeAfterDiscard(
    private val activity: ContributionActivity,
) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        activity.home()
    }
}
