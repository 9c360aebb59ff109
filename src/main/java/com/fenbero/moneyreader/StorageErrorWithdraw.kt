/*
 * Runs a disk task that requests withdrawal, then makes the result current and submits it as a
 * withdrawal, passing the storage error string resource.
 */
package com.fenbero.moneyreader

internal class StorageErrorWithdraw(
    private val activity: ContributionActivity,
    private val contribution: Contribution,
) : () -> Unit {
    override fun invoke() {
        activity.diskTask(
            R.string.contribution_error_storage,
            WithdrawAndGet(activity, contribution),
            WithdrawAndSubmit(activity, contribution),
        )
    }
}
