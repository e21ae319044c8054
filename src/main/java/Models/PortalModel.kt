/*
 * Only portalID is required; the text fields default to empty and portalChildren to null.
 */
package Models

import org.json.JSONArray

class PortalModel(var portalID: Int, var portalTitle: String = "", var portalAvatar: String = "", var portalKey: String = "", var portalItemType: String = "", var portalType: String = "", var portalLinkUrl: String = "", var portalChildren: JSONArray? = null)
