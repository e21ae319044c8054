/*
 * Holds a transition's name, id and screen fields; the Int constructor serves callers that have no
 * field data.
 */
package Models

import org.json.JSONObject

/**
 * One status change offered for a request. id is an Int from the request lists and may be a
 * String from the transition call; fields holds the transition's screen fields, empty when the
 * transition has none.
 */
class TransitionModel(var transitionName: String, var fields: JSONObject, var id: Any) {
    /**
     * The fields start as an empty JSONObject.
     */
    constructor(id: Int, transitionName: String) : this(transitionName, JSONObject(), id)
}
