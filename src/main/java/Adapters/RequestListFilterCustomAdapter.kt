/*
 * Shows a flat list mixing title entries and selectable item entries for filtering requests.
 * getItemViewType gives each TitleModel view type 0 and every other entry type 1,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the entry back to
 * TitleModel or ItemModel. Taps go out through the two constructor callbacks: a title reports its
 * id, text and subtext, and an item reports its id, display value and title id. Item avatars load
 * through Picasso from the user's base url plus the avatar path, with a second authenticated fetch
 * if that load fails.
 */
package Adapters

import Models.ItemModel
import Models.TitleModel
import Models.UserInfoModel

import Utils.HttpURLConnectionCustomClass
import Utils.LogFileClass

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.net.URL

import org.jetbrains.anko.doAsync

/**
 * items must be set before the list is shown, because every member reads it with !!. Any entry
 * that is not a TitleModel is cast to ItemModel, so other types throw when bound. onItemSelected
 * defaults to a lambda that does nothing, so callers may pass only onTitleSelected.
 */
class RequestListFilterCustomAdapter (private var items: ArrayList<Any>?, private var userInfoModel: UserInfoModel?, var context: FragmentActivity?, private var picasso: Picasso?, private val onTitleSelected: (String /* titleId */, String /* titleText */, String /* titleSubtext */) -> Unit, private val onItemSelected: (Int /* itemId */, String /* itemDisplayValue */, Int /* titleId */) -> Unit = {itemId: Int, itemDisplayValue: String, titleId: Int ->}) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    //Function to set default layout
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        // Type 0 comes from getItemViewType for TitleModel entries, so a title row gets the title
        // layout and every other row gets the item layout.
        return if (viewType == 0) TitleViewHolder(LayoutInflater.from(context).inflate(R.layout.request_list_filter_custom_title_adapter_layout, parent, false))
        else ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.request_list_filter_custom_item_adapter_layout, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        when (holder)
        {
            is TitleViewHolder ->
                    with(holder)
                    {
                        titleText.text = (items!![position] as TitleModel).titleText

                        titleMainView.setOnClickListener()
                        {
                            // The listener reads items at the position captured during binding. If
                            // the list changes without a rebind, a tap reports whatever entry now
                            // sits at that index.
                            onTitleSelected((items!![position] as TitleModel).titleId, (items!![position] as TitleModel).titleText,(items!![position] as TitleModel).titleSubtext)
                        }
                    }

            is ItemViewHolder ->
                with(holder)
                {
                    itemTitle.text = (items!![position] as ItemModel).itemDisplayValue

                    // "organisationAvatar" is a marker, not a path, so it gets the bundled
                    // organisation image. An empty avatar hides the image view instead; a reused
                    // row shows it again.
                    itemAvatar.visibility = View.VISIBLE
                    if((items!![position] as ItemModel).itemAvatar.isNotEmpty() && (items!![position] as ItemModel).itemAvatar != "organisationAvatar")
                    {
                        // The image URL is the user's base url with the avatar path appended
                        // directly, so userInfoModel must not be null here. The default request
                        // image shows while loading and also when the load fails.
                        picasso?.load(userInfoModel!!.url + (items!![position] as ItemModel).itemAvatar)?.fit()?.centerCrop()?.placeholder(R.drawable.default_request)?.error(R.drawable.default_request)?.into(itemAvatar, object : Callback
                        {
                            override fun onSuccess()
                            {
                            }

                            // When Picasso fails, the same URL is fetched again with the user's
                            // authentication on a background thread, and the bitmap goes into the
                            // same view while it still shows this row.
                            override fun onError(e: Exception)
                            {
                                // context must still be set when Picasso reports the error. The
                                // failure is logged before the retry starts.
                                val lfc = LogFileClass(context!!)
                                lfc.error("======> RequestListFilterCustomAdapter Adapter images Exception")
                                lfc.exception(e)
                                lfc.error("======> RequestListFilterCustomAdapter Adapter images Exception")
                                //With callback
                                doAsync()
                                {
                                    // The retry uses the same URL as Picasso, plus the user's
                                    // authentication. The lambda's value is used as the bitmap.
                                    HttpURLConnectionCustomClass(URL(userInfoModel!!.url + (items!![position] as ItemModel).itemAvatar), userInfoModel!!.authentication)
                                    {
                                        if(context != null)
                                            context!!.runOnUiThread()
                                            {
                                                // A recycled holder may be showing another row by
                                                // the time the fetch finishes. For example, if it
                                                // was bound at 3 and is now at 10, then 10 != 3 and
                                                // the image is dropped.
                                                if (bindingAdapterPosition == position) itemAvatar.setImageBitmap(it)
                                            }
                                    }
                                }
                            }
                        })
                    }
                    else if((items!![position] as ItemModel).itemAvatar == "organisationAvatar") this.itemAvatar.setImageResource(R.drawable.organization_default)
                    else this.itemAvatar.visibility = View.GONE

                    itemMainView.setOnClickListener()
                    {
                        onItemSelected((items!![position] as ItemModel).itemId, (items!![position] as ItemModel).itemDisplayValue, (items!![position] as ItemModel).titleId)
                    }
                }
        }
    }

    // Throws if items is null.
    override fun getItemCount() = items!!.size

    //Function to set the type of layout based on the List of MutableLists
    override fun getItemViewType(position: Int): Int = if (items!![position] !is TitleModel) 1 else 0

    // Holds the clickable container and text of a title row so binding does not look them up
    // again.
    class TitleViewHolder(view: View): RecyclerView.ViewHolder(view)
    {
        val titleMainView: ConstraintLayout = view.findViewById(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.cl_titleMainView)
        val titleText: TextView = view.findViewById(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.tv_titleText)
    }

    // Holds the clickable container, avatar and title of an item row. The avatar's visibility is
    // reset on every bind.
    class ItemViewHolder(view: View): RecyclerView.ViewHolder(view)
    {
        val itemMainView: ConstraintLayout = view.findViewById(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.cl_itemMainView)
        val itemAvatar: ImageView = view.findViewById(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.iv_itemAvatar)
        val itemTitle: TextView = view.findViewById(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.tv_itemTitle)
    }
}
