/*
 * Holds app-wide constants for knowledge base paging and for reading error replies.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

/**
 * Paging size of the knowledge base search, and the key of the error list in the site's error
 * replies.
 */
object Constants {
    const val PAGE_LIMITATION = 20
    const val ERROR_MESSAGES = "errorMessages"
}
