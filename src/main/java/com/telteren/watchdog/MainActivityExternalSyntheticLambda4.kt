/*
 * Captures a scan report, flags, callbacks, context, state and text, and on invoke passes them
 * with the given scope to mainActivityLambda.
 */
package com.telteren.watchdog

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

class MainActivityExternalSyntheticLambda4(private val report: ScanReport, private val firstFlag: Boolean, private val secondFlag: Boolean, private val onAction: () -> Unit, private val context: Context, private val onResult: (Any?) -> Any?, private val state: MutableState<*>, private val text: String) : (Any?) -> Any? {
    override fun invoke(scope: Any?): Any? {
        // Any argument that is not a LazyListScope makes this cast throw.
        return mainActivityLambda(report, firstFlag, secondFlag, onAction, context, onResult, state, text, scope as LazyListScope)
    }
}
