/*
 * Action that only asks the activity to render its current state.
 */
package com.fenbero.moneyreader

internal class RenderAction(
    private val activity: ContributionActivity,
) : () -> Unit {
    override fun invoke() {
        activity.render()
    }
}
