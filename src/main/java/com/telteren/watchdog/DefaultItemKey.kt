/*
 * Key function that returns null for every item, whatever its value.
 */
package com.telteren.watchdog

private object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? = null
}
