/*
 * Action that recreates the activity through the Android lifecycle.
 */
package com.fenbero.moneyreader

internal class RecreateAction(
    private val activity: ContributionActivity,
) : () -> Unit {
    override fun invoke() {
        activity.recreate()
    }
}
