package Utils

import org.json.JSONArray
import org.json.JSONObject

class Utils {
    /**
     * Body of the models call made right after the login form was accepted: it asks for the
     * signed-in user and the user's organisations.
     */
    fun getModelsString(): String =
        JSONObject().put("models", JSONArray(arrayListOf("user", "organisations"))).toString()
}
