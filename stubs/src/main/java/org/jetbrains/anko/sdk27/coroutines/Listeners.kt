// Stand-in for the unavailable Anko coroutine listeners (org.jetbrains.anko:anko-sdk27-coroutines): only the members this app calls.
package org.jetbrains.anko.sdk27.coroutines

import android.view.View

/** Calls handler with the clicked view on each click (on the main thread, where clicks arrive). */
fun View.onClick(handler: (v: View?) -> Unit) = setOnClickListener { v -> handler(v) }

/** Calls handler with the new and old scroll position each time this view scrolls. */
fun View.onScrollChange(handler: (v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) -> Unit) =
    setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY -> handler(v, scrollX, scrollY, oldScrollX, oldScrollY) }
