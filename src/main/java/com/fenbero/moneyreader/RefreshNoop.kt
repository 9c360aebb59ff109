package com.fenbero.moneyreader

/**
 * Refresh callback that does nothing, for callers needing no follow-up.
 */
private object RefreshNoop : () -> Unit {
    override fun invoke() = Unit
}
