/*
 * An IOException subtype that carries only a message and no cause.
 */
package com.fenbero.moneyreader

import java.io.IOException

class ContributionTooLargeException(message: String) : IOException(message)
