package com.fenbero.moneyreader

private class RenderAction(
    private val activity: ContributionActivity,
) : () -> Unit {
    override fun invoke() {
        // Redraws from the activity's current state; holds no contribution itself.
        activity.render()
    }
}
