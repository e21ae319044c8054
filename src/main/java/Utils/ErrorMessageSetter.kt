/*
 * Anko async block that sets a MaterialDialog's message from a failed Fuel response.
 */
package Utils

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Response
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import org.jetbrains.anko.AnkoAsyncContext

internal class ErrorMessageSetter(private val dialog: MaterialDialog, private val context: Context, private val response: Response) : (AnkoAsyncContext<MaterialDialog>) -> Unit
{
    override fun invoke(it: AnkoAsyncContext<MaterialDialog>)
    {
        // unableToConnect is the fallback string resource, and a null result makes the !! below
        // throw.
        val text = UtilsClass.getErrorData(context, response, R.string.unableToConnect)
        dialog.message(text = text!!)
    }
}
