/*
 * Stateless singleton action that does nothing when invoked.
 */
package com.fenbero.moneyreader

internal object RefreshNoop : () -> Unit {
    override fun invoke() = Unit
}
