/*
 * Holds an attachment's type, View, nullable file path and success flag.
 */
package Models

import android.view.View

class AttachmentsModel(var type: String, var view: View, var filePath: String?, var attachedSuccessfully: Boolean = false)
