// Stand-in for the unavailable search toolbar library (com.oshi:libsearchtoolbar): only the members this app calls.
package com.oshi.libsearchtoolbar

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Menu
import android.view.MenuItem
import android.view.ViewAnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.view.CollapsibleActionView
import androidx.appcompat.widget.Toolbar

/**
 * A bar with a search mode. searchToolbar holds one menu item (id
 * lib_search_toolbar_action_filter_search) whose action view is the search field; showing the
 * search reveals the bar and expands that item, and the bar's collapse button closes it again.
 * Typing reports each query; emptying the field reports a cancelled query.
 */
class SearchAnimationToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /** Every method has an empty default, so a listener overrides only what it needs. */
    interface OnSearchQueryChangedListener {
        fun onSearchCollapsed() {}
        fun onSearchExpanded() {}
        fun onSearchSubmitted(query: String) {}
        fun onSearchQueryChanged(text: String?) {}
        fun onSearchQueryChanged(query: String, isCancelled: Boolean) {}
    }

    val searchToolbar = Toolbar(context)
    private val queryField = SearchField(context)
    private val searchItem: MenuItem
    private var listener: OnSearchQueryChangedListener? = null
    private var expanded = false
    private var reporting = true

    init {
        searchToolbar.setBackgroundColor(Color.WHITE)
        searchToolbar.visibility = GONE
        addView(searchToolbar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val itemId = resources.getIdentifier("lib_search_toolbar_action_filter_search", "id", context.packageName)
        searchItem = searchToolbar.menu.add(Menu.NONE, itemId, Menu.NONE, android.R.string.search_go)
            .setIcon(android.R.drawable.ic_menu_search)
            .setActionView(queryField)
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        queryField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (!reporting) return
                val query = s?.toString() ?: ""
                listener?.onSearchQueryChanged(query)
                listener?.onSearchQueryChanged(query, query.isEmpty())
            }
        })
        queryField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) listener?.onSearchSubmitted(queryField.text.toString())
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
    }

    fun setSearchHint(hint: String) {
        queryField.hint = hint
    }

    fun setOnSearchQueryChangedListener(listener: OnSearchQueryChangedListener) {
        this.listener = listener
    }

    /** Opens the search: reveals the bar (animated or at once) and expands the search field. */
    fun show(animate: Boolean) {
        if (animate) circleReveal(true) else searchToolbar.visibility = VISIBLE
        if (!expanded) searchItem.expandActionView()
    }

    /** What a tap on the search icon does. */
    fun onSearchIconClick() = show(true)

    /** Opens the search if closed and puts query in the field. */
    fun expandAndSearch(query: String) {
        if (!expanded) show(false)
        if (queryField.text.toString() != query) {
            queryField.setText(query)
            queryField.setSelection(query.length)
        }
    }

    /** Reveals (isShow) or hides searchToolbar with a circle growing from, or shrinking to, its end. */
    fun circleReveal(isShow: Boolean) {
        if (isShow) searchToolbar.visibility = VISIBLE
        if (!searchToolbar.isAttachedToWindow || width == 0) {
            if (!isShow) searchToolbar.visibility = GONE
            return
        }
        val radius = width.toFloat()
        val reveal = ViewAnimationUtils.createCircularReveal(
            searchToolbar, width - height / 2, height / 2, if (isShow) 0f else radius, if (isShow) radius else 0f)
        reveal.duration = REVEAL_MS
        if (!isShow) reveal.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (!expanded) searchToolbar.visibility = GONE
            }
        })
        reveal.start()
    }

    /**
     * The search field; the toolbar tells it when the search item expands and collapses (the
     * AppCompat toolbar checks for this interface, deprecated or not).
     */
    @Suppress("DEPRECATION")
    private inner class SearchField(context: Context) : EditText(context), CollapsibleActionView {
        init {
            setSingleLine(true)
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            background = null
        }

        override fun onActionViewExpanded() {
            expanded = true
            // The toolbar has just added the field at its own size; it takes the bar's width.
            layoutParams = layoutParams.apply { width = Toolbar.LayoutParams.MATCH_PARENT }
            requestFocus()
            listener?.onSearchExpanded()
        }

        override fun onActionViewCollapsed() {
            expanded = false
            // The next search starts empty; clearing it is not a query of its own.
            reporting = false
            setText("")
            reporting = true
            circleReveal(false)
            listener?.onSearchCollapsed()
        }
    }

    private companion object {
        const val REVEAL_MS = 250L
    }
}
