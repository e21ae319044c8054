/*
 * Holds the preference key names used when knowledge base answers are saved.
 */
package Utils

/**
 * Keys under which the last knowledge base answers are kept (see [Utility.saveData]).
 */
object UtilsContants {
    const val REQUEST_TYPE_FOR_KB_ARTICLES = "requestTypeForKbArticles"
    const val KB_SEARCH_RESULT = "kbSearchResult"
}
