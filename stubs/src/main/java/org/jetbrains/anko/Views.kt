// Stand-in for the unavailable Anko commons and layouts libraries (org.jetbrains.anko:anko-commons, anko-sdk27): only the members this app calls.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.Serializable

/** The text colour; setting it calls setTextColor. */
var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

/** Inflates layoutId against this group, lets init fill it in, then adds it as the last child. */
inline fun <T : View> ViewGroup.include(layoutId: Int, init: T.() -> Unit): T {
    @Suppress("UNCHECKED_CAST")
    val view = LayoutInflater.from(context).inflate(layoutId, this, false) as T
    view.init()
    addView(view)
    return view
}

/** Starts activity T with each pair put in the intent as an extra. */
inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(Intent(this, T::class.java).withExtras(params))

@PublishedApi
internal fun Intent.withExtras(params: Array<out Pair<String, Any?>>): Intent {
    for ((key, value) in params) {
        // This accepts fewer types than Anko, which also takes CharSequence, Float, Double, Bundle
        // and arrays, and throws AnkoException rather than IllegalArgumentException for the rest.
        when (value) {
            null -> putExtra(key, null as String?)
            is String -> putExtra(key, value)
            is Int -> putExtra(key, value)
            is Long -> putExtra(key, value)
            is Boolean -> putExtra(key, value)
            is Parcelable -> putExtra(key, value)
            is Serializable -> putExtra(key, value)
            else -> throw IllegalArgumentException("Extra $key has an unsupported type ${value.javaClass.name}")
        }
    }
    return this
}
