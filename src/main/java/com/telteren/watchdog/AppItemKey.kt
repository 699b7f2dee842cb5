/*
 * Turns a per-item key function into a lookup by index over items.
 */
package com.telteren.watchdog

// Devolve a chave do item no índice dado
class AppItemKey(private val key: (AppAudit) -> Any, private val items: List<AppAudit>) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
