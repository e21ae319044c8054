/*
 * Drives a RecyclerView list of NFeedAutoCompleteFieldModel rows that the user picks from, as
 * check boxes when the field type is MultiSelect or as radio rows otherwise. Picks gather in the
 * public checkedItemsArray, which is seeded on bind from selectedItems by id. filter narrows the
 * shown rows by refilling items in place with matches from allData, a copy taken when the first
 * view holder is created. Item names are rendered as HTML, and each embedded image gets an empty
 * drawable at once while a download is started for it.
 */
package Adapters

import Models.NFeedAutoCompleteFieldModel

import Utils.DownloadImage
import Utils.LogFileClass
import Utils.NFeedFieldTypeEnum

import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.infosysta.mobile.mfjsdp.app4legalSupport.R

import java.util.Locale

import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass

class NFeedAutoCompleteFieldAdapter(private var items: ArrayList<NFeedAutoCompleteFieldModel>?,
                                    private var context: FragmentActivity?,
                                    private val selectedItems: ArrayList<NFeedAutoCompleteFieldModel> = ArrayList(),
                                    private var nFeedFieldType: NFeedFieldTypeEnum?,
                                    private val globalUser: GlobalVariableClass?,
                                    private var onItemClicked: () -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Holds the picked rows. Multi-select adds and removes per check box, and single-select keeps
    // one row after a tap. Membership uses the model's equals, whereas seeding from selectedItems
    // matches by id.
    val checkedItemsArray = ArrayList<NFeedAutoCompleteFieldModel>()
    // Same list object as items, so clearing and refilling it in filter changes what getItemCount
    // and onBindViewHolder see.
    private var searchArray = items
    private var allData = ArrayList<NFeedAutoCompleteFieldModel>()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {


        // Filled once, on the first view holder creation, with every row of items. filter always
        // draws from this full set, so it relies on a view holder having been created first.
        if(allData.size == 0)
        {
            allData.addAll(items!!)
        }

        return if(nFeedFieldType == NFeedFieldTypeEnum.MultiSelect){
            NFeedAutoCompleteMultiSelectFieldHolder(LayoutInflater.from(context).inflate(R.layout.n_feed_multi_auto_complete_adapter
                    , parent, false))
        } else{
            NFeedAutoCompleteSingleSelectFieldHolder(
                LayoutInflater.from(
                    context
                ).inflate(R.layout.n_feed_single_auto_complete_adapter,parent,false))
        }
    }

    override fun getItemCount(): Int {
        // Follows the current filter result, because items is the list that filter rewrites.
        return items!!.size
    }


    override fun onBindViewHolder(holder:
                                  RecyclerView.ViewHolder,
                                  position: Int) {
        try {
            if (holder is NFeedAutoCompleteMultiSelectFieldHolder) {
                holder.itemName.text =
                    Html.fromHtml(items!![position].itemName, object : Html.ImageGetter {
                        override fun getDrawable(source: String): Drawable {
                            return getSpanDetails(source, holder.itemName, items!![position].itemName!!)
                        }
                    }, null)
                // Tapping the row flips the box by hand before reporting it. Tapping the box
                // itself relies on the box having toggled already, so listener reads the new state
                // in both cases.
                holder.mainView.setOnClickListener {
                    holder.checkBox.isChecked = !holder.checkBox.isChecked
                    listener(holder, items!![position])
                }
                holder.checkBox.setOnClickListener {
                    listener(holder, items!![position])
                }

                // The box shows whether the item is checked. This runs on every bind, so a
                // preselected row is added to checkedItemsArray only when it is not there yet.
                holder.checkBox.isChecked = checkedItemsArray.contains(items!![position])
                if (selectedItems.isNotEmpty()) {
                    for (item in selectedItems) {
                        if (item.id == items!![position].id && !checkedItemsArray.contains(items!![position])) {
                            holder.checkBox.isChecked = true
                            checkedItemsArray.add(items!![position])
                        }
                    }
                }

            } else if (holder is NFeedAutoCompleteSingleSelectFieldHolder) {
                holder.itemNameRadio.text =
                    Html.fromHtml(items!![position].itemName, object : Html.ImageGetter {
                        override fun getDrawable(source: String): Drawable {
                            return getSpanDetails(source, holder.itemNameRadio, items!![position].itemName!!)
                        }
                    }, null)
                // Unlike the multi-select path, a pick here also fires onItemClicked through
                // listenerRadio.
                holder.mainViewRadio.setOnClickListener {
                    holder.radio.isChecked = true
                    listenerRadio(items!![position])
                }
                holder.radio.setOnClickListener {
                    listenerRadio(items!![position])
                }

                // A preselected row is checked only while nothing else is, so the list keeps at
                // most one entry.
                holder.radio.isChecked = checkedItemsArray.contains(items!![position])
                if (selectedItems.isNotEmpty()) {
                    for (item in selectedItems) {
                        if (item.id == items!![position].id && checkedItemsArray.isEmpty()) {
                            holder.radio.isChecked = true
                            checkedItemsArray.add(items!![position])
                        }
                    }
                }

            }
        } catch (e: Exception) {
            // Any failure while binding is logged to file between two marker lines. The row keeps
            // whatever was set before the failure.
            val lfc = LogFileClass(context)
            lfc.error("======> Nfeed adapter onBindViewHolder Exception")
            lfc.exception(e)
            lfc.error("======> Nfeed adapter onBindViewHolder Exception")
        }
    }

    // Replaces the whole selection with the tapped item, so picking B after A leaves only B, then
    // tells the owner through onItemClicked.
    private fun listenerRadio(
        item: NFeedAutoCompleteFieldModel ){
        checkedItemsArray.clear()
        checkedItemsArray.add(item)
        onItemClicked()
    }

    private fun listener(holder: NFeedAutoCompleteMultiSelectFieldHolder,
                         item: NFeedAutoCompleteFieldModel){

        // Adds or removes by the box's current state. Checking row A adds A, and unchecking it
        // removes A by equals.
        if (holder.checkBox.isChecked) {
            checkedItemsArray.add(item)
        } else {
            checkedItemsArray.remove(item)
        }
    }

    // Returns a placeholder drawable that is filled asynchronously once the image is downloaded
    private fun getSpanDetails(source: String, textView: TextView, dataString: String): LevelListDrawable {
        val levelListDrawable = LevelListDrawable()
        var mySource = source
        // A source that does not contain baseUrl anywhere is treated as relative and is built from
        // baseUrl and the source.
        if(source.indexOf(globalUser!!.baseUrl) == -1)
        {
            mySource = "${globalUser.baseUrl} $source"
        }

        context?.let {
            DownloadImage(it,globalUser
                ) {
                // When the download callback runs, the view with id tv_commentText found from
                // textView (the TextView itself if it carries that id) gets the raw dataString as
                // its text, and textView's drawable state is refreshed.
                val itemNameView: TextView? = textView.findViewById(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.tv_commentText)
                if (itemNameView != null) {
                    itemNameView.text = dataString
                }
                textView.refreshDrawableState()
            }
                .execute(mySource, levelListDrawable)
        }
        return levelListDrawable
    }

    fun filter(sequence: String){
        val mFilteredList: ArrayList<NFeedAutoCompleteFieldModel> = ArrayList()
        if (!TextUtils.isEmpty(sequence)) {
            for (model in allData) {
                // Case-insensitive substring match under Locale.ROOT. For example, sequence "ab"
                // over names Abc, xab and cd keeps Abc and xab. A null itemName throws here.
                if (model.itemName!!.lowercase(Locale.ROOT).contains(sequence.lowercase(Locale.ROOT))) {
                    mFilteredList.add(model)
                }
            }

        }
        else{
            // An empty sequence restores every row.
            mFilteredList.addAll(allData)
        }
        searchArray!!.clear()
        searchArray!!.addAll(mFilteredList)


        // Any number of rows may have changed, so every row is rebound.
        notifyDataSetChanged()
        mFilteredList.clear()
    }


}
