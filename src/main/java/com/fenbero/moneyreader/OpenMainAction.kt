/*
 * Starts MainActivity from the contribution activity with an explicit intent.
 */
package com.fenbero.moneyreader

import android.content.Intent

internal class OpenMainAction(
    private val activity: ContributionActivity,
) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, MainActivity::class.java))
    }
}
