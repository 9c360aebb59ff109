/*
 * Enumerates five contribution states, from DRAFT through to WITHDRAWN.
 */
package com.fenbero.moneyreader

enum class ContributionState {
    DRAFT,
    PENDING,
    RECEIVED,
    WITHDRAWING,
    WITHDRAWN
}
