package Utils

import Fields.CascadingSelectField
import Fields.CheckBoxesField
import Fields.DateTimeField
import Fields.LabelField
import Fields.MultiSelectField
import Fields.MultiUserPickerField
import Fields.MultilineTextField
import Fields.RadioSelectField
import Fields.ReadOnlyTextField
import Fields.SingleSelectField
import Fields.SingleUserPickerField
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Holds static helpers reached through the companion object, so callers need no instance.
 */
class UtilsClass {

    companion object {

        /**
         * Builds the request body by hand as one JSON string. Field values go under
         * "requestFieldValues", followed by "serviceDeskId", "requestTypeId" and, if a reporter
         * was picked, "raiseOnBehalfOf". With one LabelField "labels" holding ["a","b"], portalID
         * 3 and requestTypeID 7, the result is
         * {"requestFieldValues":{"labels":["a","b"]},"serviceDeskId":3,"requestTypeId":7}. Items
         * of any other type in fieldsArray are skipped.
         */
        fun constructAPIData(
            fieldsArray: ArrayList<Any>? = null,
            portalID: Int? = null,
            requestTypeID: Int? = null,
            attachmentDataTempIds: ArrayList<String>? = null
        ): String {

            // Whether json is empty decides the separator. The first field written also opens the
            // wrapper object, and every later field starts with a comma, so each branch must keep
            // both cases.
            var json = ""
            var raiseOnBehalfOf = ""

            if (fieldsArray != null) {

                for (item in fieldsArray) {

                    when (item) {

                        is ReadOnlyTextField -> {
                            // A date read-only field sends only its first id, as a single string.
                            if (item.isDate) {
                                if (json.isEmpty()) {
                                    json += "{\"requestFieldValues\":{"
                                    json += "\"${item.fieldId}\":" + "\"${item.selectedIds[0]}\""
                                } else
                                    json += ",\"${item.fieldId}\":" + "\"${item.selectedIds[0]}\""
                            } else {
                                if (json.isEmpty()) {
                                    json += "{\"requestFieldValues\":{"
                                    // One pass past the last index closes the array
                                    for (i in 0..item.selectedIds.size) {
                                        json +=
                                            when {
                                                i == 0 -> "\"${item.fieldId}\":[\"${item.selectedIds[i]}\""
                                                i <= item.selectedIds.size - 1 -> ",\"${item.selectedIds[i]}\""
                                                else -> "]"
                                            }
                                    }
                                } else
                                    for (i in 0..item.selectedIds.size) {
                                        json +=
                                            when {
                                                i == 0 -> ",\"${item.fieldId}\":[\"${item.selectedIds[i]}\""
                                                i <= item.selectedIds.size - 1 -> ",\"${item.selectedIds[i]}\""
                                                else -> "]"
                                            }
                                    }
                            }
                        }

                        is SingleSelectField -> {
                            // An empty selectedID leaves the field out entirely.
                            if (item.selectedID.isNotEmpty())
                                // nFeed values are sent as a one-element array of strings, not as
                                // an {"id":...} object.
                                if (item.fieldTypeItem == "nFeed") {
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        json += "\"${item.fieldId}\":" + "[" + "\"${item.selectedID}\"" + "]"
                                    } else
                                        json += ",\"${item.fieldId}\":" + "[" + "\"${item.selectedID}\"" + "]"
                                } else if (item.fieldId == "priority") {
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        json += "\"${item.fieldId}\":" + "{\"name\":" + "\"${item.getValue()}\"" + "}"
                                    } else
                                        json += ",\"${item.fieldId}\":" + "{\"name\":" + "\"${item.getValue()}\"" + "}"
                                } else if (item.getFieldType() == "organisationpicker") {
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        // The organisation id is written unquoted, as a JSON
                                        // number. A selectedID of "0" is written as an empty
                                        // array.
                                        json += if (item.selectedID != "0")
                                            "\"${item.fieldId}\":" + "[" + "${item.selectedID}" + "]"
                                        else
                                            "\"${item.fieldId}\":" + "[" + "]"
                                    } else
                                        json += if (item.selectedID != "0")
                                            ",\"${item.fieldId}\":" + "[" + "${item.selectedID}" + "]"
                                        else
                                            ",\"${item.fieldId}\":" + "[" + "]"
                                } else {
                                    // Default shape for a single select: {"id":"<selectedID>"}.
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        json += "\"${item.fieldId}\":" + "{\"id\":" + "\"${item.selectedID}\"" + "}"
                                    } else
                                        json += ",\"${item.fieldId}\":" + "{\"id\":" + "\"${item.selectedID}\"" + "}"
                                }
                        }

                        is MultiSelectField -> {
                            if (item.selectedIDs.isNotEmpty()) {
                                // nFeed multi selects send a plain string array. Other multi
                                // selects send an array of {"id":...} objects.
                                if (item.getFieldType() == "nFeed") {
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        for (i in 0..item.selectedIDs.size) {
                                            json +=
                                                when {
                                                    i == 0 -> "\"${item.fieldId}\":[\"${item.selectedIDs[i]}\""
                                                    i <= item.selectedIDs.size - 1 -> ",\"${item.selectedIDs[i]}\""
                                                    else -> "]"
                                                }
                                        }
                                    } else
                                        for (i in 0..item.selectedIDs.size) {
                                            json +=
                                                when {
                                                    i == 0 -> ",\"${item.fieldId}\":[\"${item.selectedIDs[i]}\""
                                                    i <= item.selectedIDs.size - 1 -> ",\"${item.selectedIDs[i]}\""
                                                    else -> "]"
                                                }
                                        }
                                } else {
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        for (i in 0..item.selectedIDs.size) {
                                            json +=
                                                when {
                                                    i == 0 -> "\"${item.fieldId}\":[{ \"id\":\"${item.selectedIDs[i]}\"}"
                                                    i <= item.selectedIDs.size - 1 -> ",{ \"id\":\"${item.selectedIDs[i]}\"}"
                                                    else -> "]"
                                                }
                                        }
                                    } else
                                        for (i in 0..item.selectedIDs.size) {
                                            json +=
                                                when {
                                                    i == 0 -> ",\"${item.fieldId}\":[{ \"id\":\"${item.selectedIDs[i]}\"}"
                                                    i <= item.selectedIDs.size - 1 -> ",{ \"id\":\"${item.selectedIDs[i]}\"}"
                                                    else -> "]"
                                                }
                                        }
                                }
                            }
                        }

                        is MultilineTextField -> {
                            // Empty text is not sent.
                            if (item.getValue().isNotEmpty())
                                if (item.type == "number") {
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        json += "\"${item.fieldId}\":" + item.getValue().toDouble()
                                    } else
                                        json += ",\"${item.fieldId}\":" + item.getValue().toDouble()
                                } else {
                                    var fieldText = item.getValue()
                                    // Escape backslashes and quotes so the text stays a valid JSON string
                                    fieldText = fieldText.replace("\\", "\\\\").replace("\"", "\\\"")
                                    if (fieldText.contains("\r"))
                                        // Carriage returns are dropped so a "\r\n" line break
                                        // becomes a single escaped "\n".
                                        fieldText = fieldText.replace("\r", "")
                                    if (fieldText.contains("\n"))
                                        fieldText = fieldText.replace("\n", "\\n")
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        json += "\"${item.fieldId}\":" + "\"${fieldText}\""
                                    } else
                                        json += ",\"${item.fieldId}\":" + "\"${fieldText}\""
                                }
                        }

                        is DateTimeField -> {
                            // No selected date means the field is omitted; the !! uses below rely
                            // on this check.
                            if (item.selectedDate != null)
                                // Any value other than "datetime" is sent as a date only,
                                // "yyyy-MM-dd", in the device time zone.
                                if (item.getDateTime() != "datetime") {
                                    val dateFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                                    else
                                        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                                    dateFormat.timeZone = TimeZone.getDefault()
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        json += "\"${item.fieldId}\":" + "\"${dateFormat.format(item.selectedDate!!)}\""
                                    } else
                                        json += ",\"${item.fieldId}\":" + "\"${dateFormat.format(item.selectedDate!!)}\""
                                } else {
                                    // Full timestamp with milliseconds. The ZZ pattern writes the
                                    // zone offset in the +0100 style, taken from the device
                                    // default zone.
                                    val timeFormat =
                                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ", Locale.getDefault())
                                    timeFormat.timeZone = TimeZone.getDefault()
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        json += "\"${item.fieldId}\":" + "\"${timeFormat.format(item.selectedDate!!)}\""
                                    } else
                                        json += ",\"${item.fieldId}\":" + "\"${timeFormat.format(item.selectedDate!!)}\""
                                }
                        }

                        is SingleUserPickerField -> {
                            if (item.selectedID.isNotEmpty())
                                if (item.getIsReporter())
                                    // A reporter pick is not placed inside requestFieldValues. It
                                    // is kept apart and written as a top-level "raiseOnBehalfOf"
                                    // after requestTypeId, already carrying its leading comma.
                                    raiseOnBehalfOf += ",\"raiseOnBehalfOf\":" + "\"${item.selectedID}\""
                                else if (!item.getIsInsight())
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        json += "\"${item.fieldId}\":" + "{ \"name\":" + "\"${item.selectedID}\"}"
                                    } else
                                        json += ",\"${item.fieldId}\":" + "{ \"name\":" + "\"${item.selectedID}\"}"
                                else {
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        json += "\"${item.fieldId}\":" + "[{\"key\":" + "\"${item.selectedID}\"}]"
                                    } else
                                        json += ",\"${item.fieldId}\":" + "[{\"key\":" + "\"${item.selectedID}\"}]"
                                }
                        }

                        is MultiUserPickerField -> {
                            // Insight pickers identify users by "key", and the other branch uses
                            // "name"; both send an array of objects.
                            if (item.getIsInsight()) {
                                // An empty selection adds nothing, so the field is left out of the
                                // body.
                                if (item.selectedID.size != 0) {
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        for (i in 0..item.selectedID.size) {
                                            json +=
                                                when {
                                                    i == 0 -> "\"${item.fieldId}\":[{ \"key\":\"${item.selectedID[i]}\"}"
                                                    i <= item.selectedID.size - 1 -> ",{ \"key\":\"${item.selectedID[i]}\"}"
                                                    else -> "]"
                                                }
                                        }
                                    } else
                                        for (i in 0..item.selectedID.size) {
                                            json +=
                                                when {
                                                    i == 0 -> ",\"${item.fieldId}\":[{ \"key\":\"${item.selectedID[i]}\"}"
                                                    i <= item.selectedID.size - 1 -> ",{ \"key\":\"${item.selectedID[i]}\"}"
                                                    else -> "]"
                                                }
                                        }
                                }
                            } else {
                                if (item.selectedID.size != 0) {
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        for (i in 0..item.selectedID.size) {
                                            json +=
                                                when {
                                                    i == 0 -> "\"${item.fieldId}\":[{ \"name\":\"${item.selectedID[i]}\"}"
                                                    i <= item.selectedID.size - 1 -> ",{ \"name\":\"${item.selectedID[i]}\"}"
                                                    else -> "]"
                                                }
                                        }
                                    } else
                                        for (i in 0..item.selectedID.size) {
                                            json +=
                                                when {
                                                    i == 0 -> ",\"${item.fieldId}\":[{ \"name\":\"${item.selectedID[i]}\"}"
                                                    i <= item.selectedID.size - 1 -> ",{ \"name\":\"${item.selectedID[i]}\"}"
                                                    else -> "]"
                                                }
                                        }
                                }
                            }
                        }

                        is CheckBoxesField -> {
                            // Each checked option becomes an {"id":...} object in the array.
                            if (item.selectedID.size != 0) {
                                if (json.isEmpty()) {
                                    json += "{\"requestFieldValues\":{"
                                    for (i in 0..item.selectedID.size) {
                                        json +=
                                            when {
                                                i == 0 -> "\"${item.fieldId}\":[{ \"id\":\"${item.selectedID[i]}\"}"
                                                i <= item.selectedID.size - 1 -> ",{ \"id\":\"${item.selectedID[i]}\"}"
                                                else -> "]"
                                            }
                                    }
                                } else {
                                    for (i in 0..item.selectedID.size) {
                                        json +=
                                            when {
                                                i == 0 -> ",\"${item.fieldId}\":[{ \"id\":\"${item.selectedID[i]}\"}"
                                                i <= item.selectedID.size - 1 -> ",{ \"id\":\"${item.selectedID[i]}\"}"
                                                else -> "]"
                                            }
                                    }
                                }
                            }
                        }

                        is CascadingSelectField -> {
                            // The child id is sent only when both levels have a value. A parent
                            // without a child sends the parent alone, and an empty parent skips
                            // the field even if a child is set.
                            if (item.mainValue.isNotEmpty() && item.childValue.isNotEmpty()) {
                                if (json.isEmpty()) {
                                    json += "{\"requestFieldValues\":{"
                                    // fieldId is asserted non-null here and throws if it is null.
                                    json += "\"${item.fieldId!!}\":" + "{ \"id\":" + "\"${item.mainSelectedID}\"" +
                                            ",\"child\": { \"id\" :" + "\"${item.childSelectedID}\"}}"
                                } else
                                    json += ",\"${item.fieldId!!}\":" + "{ \"id\":" + "\"${item.mainSelectedID}\"" +
                                            ",\"child\": { \"id\" :" + "\"${item.childSelectedID}\"}}"
                            } else if (item.mainValue.isNotEmpty() && item.childValue.isEmpty()) {
                                if (json.isEmpty()) {
                                    json += "{\"requestFieldValues\":{"
                                    json += "\"${item.fieldId!!}\":" + "{ \"id\":" + "\"${item.mainSelectedID}\"}"
                                } else
                                    json += ",\"${item.fieldId!!}\":" + "{ \"id\":" + "\"${item.mainSelectedID}\"}"
                            }
                        }

                        is RadioSelectField -> {
                            // 0 stands for no choice. The id is an Int but is written as a quoted
                            // string.
                            if (item.selectedID != 0) {
                                if (json.isEmpty()) {
                                    json += "{\"requestFieldValues\":{"
                                    json += "\"${item.fieldId}\":" + "{\"id\":" + "\"${item.selectedID}\"" + "}"
                                } else
                                    json += ",\"${item.fieldId}\":" + "{\"id\":" + "\"${item.selectedID}\"" + "}"
                            }
                        }

                        is LabelField -> {
                            // Labels are sent as a plain array of strings.
                            if (item.selectedID.size != 0) {
                                if (json.isEmpty()) {
                                    json += "{\"requestFieldValues\":{"
                                    for (i in 0..item.selectedID.size) {
                                        json +=
                                            when {
                                                i == 0 -> "\"${item.fieldId}\":[\"${item.selectedID[i]}\""
                                                i <= item.selectedID.size - 1 -> ",\"${item.selectedID[i]}\""
                                                else -> "]"
                                            }
                                    }
                                } else {
                                    for (i in 0..item.selectedID.size) {
                                        json +=
                                            when {
                                                i == 0 -> ",\"${item.fieldId}\":[\"${item.selectedID[i]}\""
                                                i <= item.selectedID.size - 1 -> ",\"${item.selectedID[i]}\""
                                                else -> "]"
                                            }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Opens the wrapper when no field produced output, so the "}," written later always
            // has a matching brace.
            if (json.isEmpty()) {
                json += "{\"requestFieldValues\":{"
            }
            // Attachment ids are appended inside requestFieldValues, as a string array under
            // "attachment". Every part of this array starts with a comma.
            if (attachmentDataTempIds != null) {
                if (attachmentDataTempIds.isNotEmpty()) {
                    for (i in 0..attachmentDataTempIds.size) {
                        json +=
                            when {
                                i == 0 -> ",\"attachment\":[\"${attachmentDataTempIds[i]}\""
                                i <= attachmentDataTempIds.size - 1 -> ",\"${attachmentDataTempIds[i]}\""
                                else -> "]"
                            }
                    }
                }
            }
            // Closes the requestFieldValues object; the remaining keys are top-level.
            json += "},"
            // A null portalID or requestTypeID renders as the literal null through the string
            // template.
            json += "\"serviceDeskId\":" + "$portalID" + ","
            json += "\"requestTypeId\":" + "$requestTypeID"
            // Empty unless a SingleUserPickerField marked as reporter had a selection.
            json += raiseOnBehalfOf
            json += "}"

            return json
        }
    }
}
