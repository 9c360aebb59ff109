/*
 * Runs a disk task that discards the draft and then goes home, passing the storage error string
 * resource.
 */
package com.fenbero.moneyreader

internal class StorageErrorDiscard(
    private val activity: ContributionActivity,
    private val contribution: Contribution,
) : () -> Unit {
    override fun invoke() {
        activity.diskTask(R.string.contribution_error_storage, DiscardDraft(activity, contribution), HomeAfterDiscard(activity))
    }
}
