/*
 * Returns a contribution for the amount: in amount-editing mode it changes the current one,
 * otherwise it creates a new one tagged with app version and device details.
 */
package com.fenbero.moneyreader

import android.os.Build

internal class CreateOrChangeAmount(
    private val activity: ContributionActivity,
    private val amount: Int,
) : () -> Contribution {
    override fun invoke(): Contribution {
        return if (activity.editingAmount) {
            // Editing mode needs a current contribution; checkNotNull throws IllegalStateException
            // if there is none.
            val contribution = checkNotNull(activity.current)
            activity.store.changeAmount(contribution.id, amount)
        } else {
            activity.store.create(
                amount = amount,
                appVersion = BuildConfig.VERSION_NAME,
                deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
                androidSdk = Build.VERSION.SDK_INT,
            )
        }
    }
}
