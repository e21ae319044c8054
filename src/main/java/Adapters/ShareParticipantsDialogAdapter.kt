/*
 * Shows a checkable list of participants with avatars and keeps shareWithParticipantsArray matched
 * to the checkboxes, so the list holds the ids of the checked rows. onBindViewHolder fills each
 * row. It rewrites known small-avatar query parts to larger sizes and loads the image with
 * Picasso. If that load fails, it logs the error and retries on a background thread through
 * HttpURLConnectionCustomClass with globalUser.userAuthentication, then posts the result to the UI
 * thread. Row clicks and checkbox clicks both go to listener, which adds or removes the row's id
 * depending on the checkbox's new state. getCheckedItemsArray returns that same list, so callers
 * read the selection from it.
 */
package Adapters

import Models.ShareWithParticipantsModel
import Utils.HttpURLConnectionCustomClass
import Utils.LogFileClass
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.net.URL
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass
import org.jetbrains.anko.doAsync

/**
 * participantsItems and shareWithParticipantsArray must be non-null before the list is shown,
 * because getItemCount and onBindViewHolder dereference them with !!.
 */
class ShareParticipantsDialogAdapter(
    private var participantsItems: ArrayList<ShareWithParticipantsModel>?,
    var globalUser: GlobalVariableClass,
    var context: FragmentActivity?,
    private val shareWithParticipantsArray: ArrayList<Any>?,
    private var picasso: Picasso?
) :
    RecyclerView.Adapter<ShareParticipantsDialogAdapter.ParticipantViewHolder>() {

    /**
     * Looks up the row's four views once per holder; if any id is missing from the inflated
     * layout, the !! throws when the holder is created.
     */
    class ParticipantViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val shareWithMainView: ConstraintLayout = view.findViewById<ConstraintLayout>(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.cl_customMainView)!!
        val checkbox: CheckBox = view.findViewById<CheckBox>(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.checkBox)!!
        val image: RoundedImageView = view.findViewById<RoundedImageView>(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.iv_image)!!
        val name: TextView = view.findViewById<TextView>(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.tv_name)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.custom_check_box_dialog_layout, parent, false)
        return ParticipantViewHolder(view)
    }

    override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
        holder.name.text = participantsItems!![position].participantsName
        var path = participantsItems!![position].participantsAvatar
        if (path != null) {
            if (path.isNotEmpty()) {
                // request a larger avatar than the default small one
                if (path.indexOf("d=mm&s=16") != -1) {
                    path = path.replace("d=mm&s=16", "d=mm&s=64")
                } else if (path.indexOf("size=xsmall") != -1) {
                    path = path.replace("size=xsmall", "size=xlarge")
                }
                // Kept as a val so the error callback retries the same rewritten URL.
                val participantsAvatarUrl = path
                // The placeholder shows while the image loads, and the error image shows if
                // Picasso fails; if picasso is null, nothing is loaded.
                picasso?.load(participantsAvatarUrl)?.fit()?.centerCrop()?.placeholder(R.drawable.default_request)
                    ?.error(R.drawable.user_default_icon)?.into(holder.image, object : Callback {
                        override fun onSuccess() {
                        }

                        override fun onError(e: Exception) {
                            // context must be non-null here, or the !! throws inside the error
                            // callback.
                            LogFileClass(context!!).apply {
                                error("======> Custom Dialog Adapter images Exception")
                                exception(e)
                                error("======> Custom Dialog Adapter images Exception")
                            }
                            // fall back to an authenticated download of the avatar
                            doAsync {
                                // The download runs off the main thread through doAsync, and its
                                // result is passed to the UI thread before it reaches the
                                // ImageView.
                                HttpURLConnectionCustomClass(URL(participantsAvatarUrl), globalUser.userAuthentication) {
                                    context?.runOnUiThread {
                                        // The holder may show another participant by now.
                                        if (holder.bindingAdapterPosition == position) holder.image.setImageBitmap(it)
                                    }
                                }
                            }
                        }
                    })
            } else {
                // An empty avatar path shows the default image at once, with no network call.
                holder.image.setImageResource(R.drawable.organization_default)
            }
        }else {
            // A null avatar path gets the same default image.
            holder.image.setImageResource(R.drawable.organization_default)
        }

        // A tap on the row flips the checkbox before calling listener, so listener sees the new
        // state.
        holder.shareWithMainView.setOnClickListener {
            holder.checkbox.isChecked = !holder.checkbox.isChecked
            listener(holder, participantsItems!![position].participantsId!!)
        }
        // A direct tap on the checkbox has already toggled isChecked when this runs.
        holder.checkbox.setOnClickListener { listener(holder, participantsItems!![position].participantsId!!) }

        // check participants that are already selected; a reused row starts unchecked
        holder.checkbox.isChecked = false
        // Matching uses equals on Any, so a stored id and participantsId match only when they have
        // the same type and value.
        if (shareWithParticipantsArray!!.isNotEmpty()) {
            for (i in shareWithParticipantsArray) {
                if (i == participantsItems!![position].participantsId!!) {
                    holder.checkbox.isChecked = true
                }
            }
        }
    }

    /**
     * Checked adds the id and unchecked removes the first equal element; add does not skip an id
     * that is already present.
     */
    private fun listener(holder: ParticipantViewHolder, participantsId: Any) {
        if (holder.checkbox.isChecked) {
            shareWithParticipantsArray?.add(participantsId)
        } else {
            shareWithParticipantsArray?.remove(participantsId)
        }
    }

    override fun getItemCount(): Int {
        return participantsItems!!.size
    }

    /**
     * Returns the same list the adapter changes, so it reflects every toggle made so far.
     */
    fun getCheckedItemsArray(): ArrayList<Any>? {
        return shareWithParticipantsArray
    }
}
