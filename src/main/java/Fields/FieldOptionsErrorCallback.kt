/*
 * Handles a failed options request for a multi-level select field by hiding only the top-level
 * field's progress bar on the UI thread, cast by fieldTypeEnum.
 */
package Fields

import Utils.NFeedFieldTypeEnum
import com.github.kittinunf.fuel.core.Response

internal class FieldOptionsErrorCallback(private val fields: MultiLevelSelectFields): (Response) -> Unit {

    override fun invoke(it: Response) {
        fields.activity?.runOnUiThread {
            if (fields.fieldTypeEnum == NFeedFieldTypeEnum.MultiLevelSingleSelect) {
                (fields.field as SingleSelectField).hideProgressBar()
            } else {
                (fields.field as MultiSelectField).hideProgressBar()
            }
        }
    }
}
