/*
 * Ignores its argument, so every item gets the same null result.
 */
package com.telteren.watchdog

// Função que sempre devolve null
object AppItemNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
