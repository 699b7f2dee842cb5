/*
 * Turns a per-item content-type function into a lookup by index, which may return null.
 */
package com.telteren.watchdog

// Devolve o tipo de conteúdo do item no índice dado
class AppItemContentType(private val contentType: (AppAudit) -> Any?, private val items: List<AppAudit>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
