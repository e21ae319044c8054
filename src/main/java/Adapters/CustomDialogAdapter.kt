/*
 * Shows a list of CustomDialogModels rows, each with a name and an avatar, in multi-select mode
 * (checkboxes that add and remove ids in selectedItems) or single-select mode (a tap reports the
 * row through onItemSelect). Avatars load through Picasso; if that fails, the image is fetched
 * again with the user's authentication and set on the UI thread. searchArray is the same list
 * object as customItems, so filter changes the displayed rows by rebuilding that list from
 * allData. allData is a copy taken in the first onCreateViewHolder, so filter only works after
 * views exist. After clearValues, the adapter cannot be used again.
 */
package Adapters

import Models.CustomDialogModels
import Models.UserInfoModel
import Utils.HttpURLConnectionCustomClass
import Utils.LogFileClass

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.net.URL
import java.util.Locale

import org.jetbrains.anko.doAsync

class CustomDialogAdapter(private var customItems: ArrayList<CustomDialogModels>?, private var userInfoModel: UserInfoModel?, private var context: Context?, private val selectedItems: ArrayList<String>? = ArrayList(), private val isMulti: Boolean = true, private var picasso: Picasso? = null, private var onItemSelect: ((String, String, String, Int) -> Unit) = { _, _, _, _ -> }) : RecyclerView.Adapter<CustomDialogAdapter.CustomViewHolder>() {
    // This copies the reference, not the contents, so any change to searchArray is a change to the
    // rows the adapter displays.
    private var searchArray: ArrayList<CustomDialogModels>? = customItems
    // Holds the full, unfiltered list, which filter reads from.
    private var allData: ArrayList<CustomDialogModels>? = ArrayList()

    class CustomViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val customMainView: ConstraintLayout = view.findViewById(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.cl_customMainView)
        val checkbox: CheckBox = view.findViewById(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.checkBox)
        val image: RoundedImageView = view.findViewById(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.iv_image)
        val name: TextView = view.findViewById(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.tv_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        // The copy is taken only while allData is empty, so later filtering, which shrinks
        // customItems, never replaces the full list.
        if(allData!!.size == 0) {
            allData!!.addAll(customItems!!)
        }

        val view = LayoutInflater.from(context as AppCompatActivity).inflate(R.layout.custom_check_box_dialog_layout, parent, false)
        return CustomViewHolder(view)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        holder.name.text = customItems!![position].name
        holder.image.visibility = View.VISIBLE

        var avatarUrl = customItems!![position].avatar
        if(null != avatarUrl && avatarUrl.isNotEmpty()) {
            // Only the first matching pattern is rewritten to ask for a larger image:
            // "...d=mm&s=16" becomes "...d=mm&s=64", and "...size=xsmall" becomes
            // "...size=xlarge".
            if((avatarUrl.indexOf("d=mm&s=16")) != -1) {
                avatarUrl = avatarUrl.replace("d=mm&s=16", "d=mm&s=64")
            } else if((avatarUrl.indexOf("size=xsmall")) != -1) {
                avatarUrl = avatarUrl.replace("size=xsmall", "size=xlarge")
            }

            // The placeholder shows while loading and the error drawable shows on failure; onError
            // then tries the authenticated fetch below.
            picasso?.load(avatarUrl)?.fit()?.centerCrop()?.placeholder(R.drawable.default_request)
                    ?.error(R.drawable.user_default_icon)?.into(holder.image, object : Callback {
                        override fun onSuccess() {}

                        override fun onError(e: Exception) {
                            val lfc = LogFileClass(context!!)
                            lfc.error("======> Custom Dialog Adapter images Exception")
                            lfc.exception(e)
                            lfc.error("======> Custom Dialog Adapter images Exception")
                            // Picasso failed: fetch the avatar with the user's credentials instead
                            doAsync {
                                // Uses the avatarUrl after the size rewrite above.
                                val url = URL(avatarUrl)
                                HttpURLConnectionCustomClass(url, userInfoModel!!.authentication) { bitmap ->
                                    // The holder may show another row by now
                                    (context as AppCompatActivity).runOnUiThread { if (holder.bindingAdapterPosition == position) holder.image.setImageBitmap(bitmap) }
                                }
                            }
                        }

                    })
        } else {
            // If there is no URL, a non-zero resource id is used; 0 means the row has no avatar.
            if (customItems!![position].avatarResId != 0) {
                holder.image.setImageResource(customItems!![position].avatarResId)
            } else {
                if(!isMulti) {
                    val set = ConstraintSet()
                    set.clone(holder.customMainView)
                    // In single-select rows with no avatar, the image is attached to the right of
                    // the name with a 1000 margin and used as an unchecked radio mark.
                    set.connect(R.id.iv_image, ConstraintSet.LEFT, R.id.tv_name, ConstraintSet.RIGHT, 1000)
                    set.applyTo(holder.customMainView)
                    holder.image.setImageResource(R.drawable.radio_unchecked)
                } else {
                    holder.image.visibility = View.GONE
                }
            }
        }

        if (isMulti) {
            holder.customMainView.setOnClickListener {
                // A tap on the row has to flip the checkbox by hand. A tap on the checkbox itself
                // has already flipped it before its listener runs.
                holder.checkbox.isChecked = !holder.checkbox.isChecked
                listener(holder, customItems!![position])
            }
            holder.checkbox.setOnClickListener {
                listener(holder, customItems!![position])
            }
            // Restores checks from selected ids; a reused row starts unchecked.
            holder.checkbox.isChecked = false
            if (selectedItems!!.size > 0) {
                for (item in selectedItems) {
                    if (item == customItems!![position].id!!) {
                        holder.checkbox.isChecked = true
                    }
                }
            }
        } else {
            holder.customMainView.setOnClickListener {
                listener(holder, customItems!![position])
            }
            holder.checkbox.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return customItems!!.size
    }

    // Multi mode reads the checkbox state as it stands after the toggle, so checked adds the id
    // and unchecked removes it.
    private fun listener(holder: CustomViewHolder, item: CustomDialogModels) {
        if (isMulti) {
            if (holder.checkbox.isChecked) {
                selectedItems?.add(item.id!!)
            } else {
                selectedItems?.remove(item.id!!)
            }
        } else {
           // A null avatar is passed as an empty string.
           onItemSelect(item.id!!, item.name!!, item.avatar ?: "", item.avatarResId)
        }
    }

    // Returns the live list, so callers see later changes and can change the selection.
    fun getCheckedItemsArray(): ArrayList<String> {
        return selectedItems!!
    }

    // Maps selected ids to names in selection order, for example selected ["b","a"] with rows
    // a→"Ann" and b→"Bob" gives ["Bob","Ann"]. Ids with no row in the current, possibly filtered,
    // list are skipped.
    fun getValues(): Array<CharSequence> {
        val tempArray = ArrayList<CharSequence>()
        if (selectedItems != null) {
            for (item in selectedItems) {
                if (customItems != null) {
                    for (data in customItems!!) {
                        if (item == data.id) {
                            tempArray.add(data.name!!)
                        }
                    }
                }
            }
        }
        return tempArray.toTypedArray()
    }

    // customItems and searchArray are one list, so it is cleared here and then both references are
    // nulled. After this, getItemCount and binding throw on the !! accesses.
    fun clearValues() {
        customItems?.clear()
        customItems?.iterator()
        customItems = null
        context = null
        searchArray?.clear()
        searchArray?.iterator()
        searchArray = null
        allData?.clear()
        allData?.iterator()
        allData = null
    }

    // Matching is a case-insensitive substring test on name using Locale.ROOT, so "an" matches
    // "Ann" and "JOAN". An empty sequence restores every row from allData.
    fun filter(sequence: String) {
        val list = ArrayList<CustomDialogModels>()
        if (!TextUtils.isEmpty(sequence)) {
            for (values in allData!!) {
                if (values.name!!.lowercase(Locale.ROOT).contains(sequence.lowercase(Locale.ROOT))) {
                    list.add(values)
                }
            }
        } else {
            list.addAll(allData!!)
        }
        // Clearing is safe because the matches are already held in list and allData is a separate
        // copy.
        searchArray!!.clear()
        searchArray!!.addAll(list)
        notifyDataSetChanged()
        list.clear()
    }
}
