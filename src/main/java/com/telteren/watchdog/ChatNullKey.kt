/*
 * Returns null for every argument, so each item maps to no value.
 */
package com.telteren.watchdog

object ChatNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
