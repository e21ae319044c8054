package Adapters

import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Response
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import Utils.UtilsClass

class DetailsErrorCallback(private val clickListener: DetailsClickListener) : Function1<Response, Unit> {

    private val adapter: RequestAdapter get() = clickListener.adapter

    override fun invoke(response: Response) {
        adapter.context?.runOnUiThread {
            adapter.hideIndicator.invoke()
        }

        // Requires a non-null context. This callback runs off the main thread, so the dialog is
        // built on it.
        adapter.context!!.runOnUiThread {
            MaterialDialog(adapter.context!!).show {
                cornerRadius(10f)

                title(R.string.alert)
                // The message is built in the background, so the dialog can appear before its text
                // is set on the main thread.
                doAsync {
                    val text = UtilsClass.getErrorData(context, response, R.string.unableToConnect)
                    uiThread { message(text = text) }
                }

                positiveButton(R.string.ok)

            }
        }
    }
}
