/*
 * An IOException that adds a Kind classification plus an optional HTTP status and service error
 * code.
 */
package com.fenbero.moneyreader

import java.io.IOException

open class ContributionUploadException(
    message: String,
    val kind: Kind,
    val httpStatus: Int? = null,
    val errorCode: String? = null,
    cause: Throwable? = null
) : IOException(message, cause) {
    enum class Kind { ACTION_REQUIRED, UNCERTAIN, PROTOCOL }
}
