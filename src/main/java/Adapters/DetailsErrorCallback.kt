package Adapters

import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Response
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import org.jetbrains.anko.doAsync
import Utils.UtilsClass

class DetailsErrorCallback(private val clickListener: DetailsClickListener) : Function1<Response, Unit> {

    private val adapter: RequestAdapter get() = clickListener.adapter

    override fun invoke(response: Response) {
        adapter.context?.runOnUiThread {
            adapter.hideIndicator.invoke()
        }

        // Requires a non-null context.
        MaterialDialog(adapter.context!!).show {
            cornerRadius(10f)

            title(R.string.alert)
            // The message is built in the background, so the dialog can appear before its text is
            // set.
            doAsync {
                message(text = UtilsClass.getErrorData(context, response, R.string.unableToConnect))
            }

            positiveButton(R.string.ok)

        }
    }
}
