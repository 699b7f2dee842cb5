/*
 * Holds one check result with its severity, category, optional target package and optional Fix,
 * and serves either the technical text or a friendlier version through titleFor and detailFor.
 */
package com.telteren.watchdog

data class Finding(
    val severity: Severity,
    val title: String,
    val detail: String,
    val packageName: String? = null, // package this finding is about
    val fix: Fix? = null,            // one-tap fix deep link, where one exists
    val category: Category = Category.DEVICE, // bucket
    val plainTitle: String? = null,  // optional friendly override
    val plainDetail: String? = null,
) {
    /** Friendly title when [simple], else the technical one (falling back to auto-simplify). */
    fun titleFor(simple: Boolean): String =
        if (simple) plainTitle ?: Plain.simplify(title) else title

    /**
     * Same rule as titleFor: an explicit plainDetail wins, and Plain.simplify is used only when it
     * is null.
     */
    fun detailFor(simple: Boolean): String =
        if (simple) plainDetail ?: Plain.simplify(detail) else detail
}
