// Stand-in for the imported toolkit's null check.
package com.anchorfree.toolkit.utils

object ObjectHelper {
    fun <T> requireNonNull(value: T?): T = value ?: throw NullPointerException()
}
