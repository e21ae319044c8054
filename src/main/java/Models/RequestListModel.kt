/*
 * Holds a request's id, title, nullable description, image, type id and JSONObject data.
 */
package Models

import org.json.JSONObject

class RequestListModel(var requestId: Int, var title: String, var description: String?, var requestImage: String, var requestTypeID: Int, var data: JSONObject)
