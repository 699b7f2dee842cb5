/*
 * Key function that returns null for every item, whatever its value.
 */
package com.telteren.watchdog

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
