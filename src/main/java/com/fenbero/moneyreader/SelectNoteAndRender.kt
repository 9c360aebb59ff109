/*
 * Makes the delivered contribution current and selected, picks the next screen, resets capture
 * state and re-renders.
 */
package com.fenbero.moneyreader

internal class SelectNoteAndRender(
    private val activity: ContributionActivity,
) : (Contribution) -> Unit {
    override fun invoke(note: Contribution) {
        activity.current = note
        activity.selectedId = note.id
        // These lines read editingAmount before it is cleared below, so their order matters:
        // editing goes to REVIEW with nothing confirmed, otherwise to CAPTURE.
        activity.confirmedNote = if (activity.editingAmount) null else note.id
        activity.screen = if (activity.editingAmount) ContributionActivity.Screen.REVIEW else ContributionActivity.Screen.CAPTURE
        activity.captureKind = PhotoKind.SIDE_A
        activity.replacement = null
        activity.editingAmount = false
        activity.render()
    }
}
