/*
 * Holds a portal's name, welcome text, isSite flag and a list of string pairs, empty by default.
 */
package Models

import java.util.ArrayList

import kotlin.Pair

class PortalHeaderModel(var portalName: String, var welcomeMessage: String, var isSite: Boolean = false, var siteData: ArrayList<Pair<String, String>> = ArrayList())
