/*
 * Returns null for every argument, so each item maps to no value.
 */
package com.telteren.watchdog

object FindingNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
