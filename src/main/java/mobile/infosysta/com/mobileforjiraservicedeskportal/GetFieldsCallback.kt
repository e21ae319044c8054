/*
 * Builds the create-request form from a two-element list of field JSON. When the list arrives, it
 * first asks UtilsClass.getInsightFieldsDetails for extra field details, then creates a
 * ScreenFields and calls showFields however that request ends. The success and failure handlers
 * differ only in the insight argument: the received JSONObject on success, null on failure. Before
 * building, the first list element, when non-null, fills the fragment's projectId and atlToken.
 * Each handler gives ScreenFields three callbacks that reach back into the fragment, and wraps its
 * work in a try that logs any exception rather than letting it escape.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.LogFileClass
import Utils.ScreenFields
import Utils.UtilsClass
import android.view.View
import com.wang.avi.AVLoadingIndicatorView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject

/**
 * Implements (List<JSONObject>) -> Unit, so an instance can be passed anywhere that function type
 * is expected. The constructor fixes the fragment to write into, plus cloudNFeedFieldsData and
 * jwtString, which reach ScreenFields unchanged in all four branches.
 */
internal class GetFieldsCallback(
    private val fragment: CreateScreenFragment,
    private val cloudNFeedFieldsData: JSONObject,
    private val jwtString: String
) : (List<JSONObject>) -> Unit {
    /**
     * obj is read only inside the two handlers, so its size and contents are not checked until
     * getInsightFieldsDetails calls one of them.
     */
    override fun invoke(obj: List<JSONObject>) {
        val utils = UtilsClass()
        val globalUser = fragment.globalUser
        // Unlike the handler code, this !! sits outside any try: a null requestTypeID throws out
        // of invoke before the request is made.
        val requestTypeId = fragment.requestTypeID!!
        // The first trailing lambda receives the insight result and the second receives the
        // failure; "createScreenFragment" is passed through as given.
        utils.getInsightFieldsDetails(
            globalUser,
            requestTypeId,
            fragment.activity,
            "createScreenFragment",
            { insightObject ->
            // Success - just the insightObject
                    try {
                           // obj is your List<JSONObject> with 2 elements
                           val firstObject: JSONObject? = obj[0]
                        // On a list shorter than two, obj[0] or obj[1] throws
                        // IndexOutOfBoundsException into the catch below, so no form is built and
                        // this code never hides the loading indicator.
                        val secondObject: JSONObject? = obj[1]
                        // The cast throws ClassCastException if the success result is anything but
                        // a JSONObject, which also ends in the catch.
                        val insightJson = insightObject as JSONObject
                              // A null first element leaves projectId and atlToken at whatever the
                              // fragment already held, and ScreenFields receives null in its
                              // place.
                              if(firstObject !== null){
                                  // optJSONObject gives null when reqCreate is missing or not an
                                  // object, so projectId becomes null; a reqCreate without
                                  // projectId gives 0. Example: {"reqCreate":{}} stores 0, while
                                  // {} stores null.
                                  fragment.projectId = firstObject.optJSONObject("reqCreate")?.optInt("projectId", 0)
                                  // A missing xsrfToken stores an empty string, never null.
                                  fragment.atlToken = firstObject.optString("xsrfToken", "")

                                  // requireView throws IllegalStateException if the fragment has
                                  // no view at this point; because this runs inside the try, the
                                  // exception is logged and no form appears.
                                  ScreenFields(
                                      fragment.activity,
                                      firstObject,
                                      fragment.requireView().findViewById(R.id.cl_createView),
                                      fragment.requireView().findViewById(R.id.cl_createScreenMainView),
                                      fragment.fieldsArray,
                                      fragment.fieldsDataArray,
                                      fragment.userInfoModel,
                                      secondObject,
                                      null,
                                      fragment.requestTypeID!!,
                                      fragment.portalID!!,


                                      insightJson, cloudNFeedFieldsData,jwtString,
                                      {
                                          // Posting to the UI thread lets this callback be invoked
                                          // from any thread. The posted block runs later, outside
                                          // the try, so requireActivity or requireView there
                                          // throws uncaught if the fragment has been detached by
                                          // then.
                                          fragment.requireActivity().runOnUiThread {
                                              // The safe call skips the change when findViewById
                                              // returns null, rather than throwing.
                                              fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)
                                                  ?.visibility = View.GONE

                                              // Setting isRefreshing to false stops the swipe
                                              // spinner whether or not a refresh was in progress.
                                              fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                                                  ?.isRefreshing = false
                                          }
                                      },
                                      {
                                          // fragment.fieldsArray is read each time this callback
                                          // runs, not when the ScreenFields is built.
                                          UtilsClass.loseFocus(fragment.fieldsArray)
                                      },
                                      { fieldId -> fragment.getAttachmentField(fieldId) },
                                      fragment.dynamicFormsRequiredFields
                                  ).showFields()
                              } else {
                                  // Same call as the non-null branch except that the first object
                                  // is null; all other arguments match.
                                  ScreenFields(
                                      fragment.activity,
                                      null,
                                      fragment.requireView().findViewById(R.id.cl_createView),
                                      fragment.requireView().findViewById(R.id.cl_createScreenMainView),
                                      fragment.fieldsArray,
                                      fragment.fieldsDataArray,
                                      fragment.userInfoModel,
                                      secondObject,
                                      null,
                                      fragment.requestTypeID!!,
                                      fragment.portalID!!,


                                      insightJson, cloudNFeedFieldsData,jwtString,
                                      {
                                          // Identical to the hide-indicator callback above; the
                                          // same callback appears four times in this file, so a
                                          // change to it has to be made in every copy.
                                          fragment.requireActivity().runOnUiThread {
                                              fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)
                                                  ?.visibility = View.GONE

                                              fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                                                  ?.isRefreshing = false
                                          }
                                      },
                                      {
                                          UtilsClass.loseFocus(fragment.fieldsArray)
                                      },
                                      { fieldId -> fragment.getAttachmentField(fieldId) },
                                      fragment.dynamicFormsRequiredFields
                                  ).showFields()

                              }


                            } catch (e: java.lang.Exception) {
                                // Logging goes to two sinks: UtilsClass.writeLogs and the
                                // LogFileClass file below, unless the fragment has left its activity.
                                val activity = fragment.activity ?: return@getInsightFieldsDetails
                                // Failures are recorded under the "getFields" tag, with the caught
                                // exception as the last argument.
                                UtilsClass.writeLogs(
                                    activity,
                                    "",
                                    "getFields",
                                    null,
                                    false,
                                    null,
                                    e
                                )
                                LogFileClass(activity).apply {
                                    // The same marker line before and after the exception brackets
                                    // its stack trace in the log file.
                                    error("======> getFields Exception")
                                    exception(e)
                                    error("======> getFields Exception")
                                }
                            }
                     },
            { _ ->
            // Error - the response itself is not used
                try {
                    // obj is your List<JSONObject> with 2 elements
                    val firstObject: JSONObject? = obj[0]
                    // The failure handler still reads obj and builds the form, so a failed insight
                    // request yields a form without insight data rather than no form.
                    val secondObject: JSONObject? = obj[1]
                    // Same projectId and atlToken rules as in the success handler.
                    if(firstObject !== null){
                        fragment.projectId = firstObject.optJSONObject("reqCreate")?.optInt("projectId", 0)
                        fragment.atlToken = firstObject.optString("xsrfToken", "")

                        // Matches the success handler's call except that the insight argument is
                        // null.
                        ScreenFields(
                            fragment.activity,
                            firstObject,
                            fragment.requireView().findViewById(R.id.cl_createView),
                            fragment.requireView().findViewById(R.id.cl_createScreenMainView),
                            fragment.fieldsArray,
                            fragment.fieldsDataArray,
                            fragment.userInfoModel,
                            secondObject,
                            null,
                            fragment.requestTypeID!!,
                            fragment.portalID!!,


                            null, cloudNFeedFieldsData,jwtString,
                            {
                                // As in the success handler, this posted block runs outside the
                                // try, so a detached fragment makes requireActivity or requireView
                                // throw here.
                                fragment.requireActivity().runOnUiThread {
                                    fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)
                                        ?.visibility = View.GONE

                                    fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                                        ?.isRefreshing = false
                                }
                            },
                            {
                                // Reads fieldsArray from the fragment at the moment the callback
                                // is invoked.
                                UtilsClass.loseFocus(fragment.fieldsArray)
                            },
                            { fieldId -> fragment.getAttachmentField(fieldId) },
                            fragment.dynamicFormsRequiredFields
                        ).showFields()
                    } else {
                        // Null first object and null insight data, the case with the least input;
                        // the other arguments still come from the fragment.
                        ScreenFields(
                            fragment.activity,
                            null,
                            fragment.requireView().findViewById(R.id.cl_createView),
                            fragment.requireView().findViewById(R.id.cl_createScreenMainView),
                            fragment.fieldsArray,
                            fragment.fieldsDataArray,
                            fragment.userInfoModel,
                            secondObject,
                            null,
                            fragment.requestTypeID!!,
                            fragment.portalID!!,


                            null, cloudNFeedFieldsData,jwtString,
                            {
                                // Same indicator and spinner reset as the other three copies.
                                fragment.requireActivity().runOnUiThread {
                                    fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)
                                        ?.visibility = View.GONE

                                    fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                                        ?.isRefreshing = false
                                }
                            },
                            {
                                // Same focus callback as the other branches.
                                UtilsClass.loseFocus(fragment.fieldsArray)
                            },
                            { fieldId -> fragment.getAttachmentField(fieldId) },
                            fragment.dynamicFormsRequiredFields
                        ).showFields()

                    }


                } catch (e: java.lang.Exception) {
                    // Uses the same "getFields" tag as the success path, so failures from either
                    // path appear under one name. Nothing is logged once the fragment has left its activity.
                    val activity = fragment.activity ?: return@getInsightFieldsDetails
                    // Same arguments as the success handler's log call, so the two sinks cannot
                    // tell which handler failed except through the exception itself.
                    UtilsClass.writeLogs(
                        activity,
                        "",
                        "getFields",
                        null,
                        false,
                        null,
                        e
                    )
                    // A new LogFileClass is created for each failure, bound to the activity that
                    // was checked just above.
                    LogFileClass(activity).apply {
                        error("======> getFields Exception")
                        exception(e)
                        error("======> getFields Exception")
                    }
                }
            }
        )
    }
}
