/*
 * Removes one photo from the stored contribution, then re-reads the contribution so the returned
 * value reflects the removal.
 */
package com.fenbero.moneyreader

internal class RemovePhotoAndGet(
    private val activity: ContributionActivity,
    private val contribution: Contribution,
    private val photo: ContributionPhoto,
) : () -> Contribution {
    override fun invoke(): Contribution {
        activity.store.removePhoto(contribution.id, photo.id)
        return activity.store.get(contribution.id)
    }
}
