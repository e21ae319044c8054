/*
 * Feeds a RecyclerView with a mixed list of request groups, request types and knowledge base
 * articles, with an optional loader row at the end. getItemViewType picks a layout from each
 * item's class, onCreateViewHolder inflates that layout, and onBindViewHolder fills it; tapping a
 * request type opens a create screen and tapping an article opens a web view. The caller's list is
 * held both as requestsList and searchArray, so filter rewrites that list in place from allData, a
 * copy taken at the first onCreateViewHolder call. Request images load through Picasso and fall
 * back to an authenticated download when the load fails.
 */
package Adapters

import Models.KnowledgeBaseArticlesModels
import Models.RequestGroupModel
import Models.RequestListModel
import Utils.HttpURLConnectionCustomClass
import Utils.LogFileClass
import Utils.UtilsClass
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.net.URL
import java.util.Locale
import mobile.infosysta.com.mobileforjiraservicedeskportal.CreateScreenFragment
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass
import mobile.infosysta.com.mobileforjiraservicedeskportal.KbArticlesWebView
import org.jetbrains.anko.doAsync

class RequestListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The items shown on screen; this is the same object as searchArray, so a change made through
     * either one is seen by both and by the caller.
     */
    private var requestsList : ArrayList<Any>? = null
    private var picasso: Picasso? = null
    private var globalUser : GlobalVariableClass
    private var context: FragmentActivity? = null
    /**
     * Whether the loader row is visible; it starts as the inverse of isLastPage and changes
     * through showLoading.
     */
    private var showLoader :Boolean? = null
    /**
     * When true, getItemCount counts one extra row after the items for the loader.
     */
    private val isLoadMoreEnabled : Boolean
    private var searchArray : ArrayList<Any>? = null
    /**
     * Unfiltered copy that filter rebuilds the list from; it stays empty until the first
     * onCreateViewHolder call.
     */
    private val allData = ArrayList<Any>()

    constructor(requestsList : ArrayList<Any>?,globalUser : GlobalVariableClass,context : FragmentActivity?,picasso: Picasso?,isLastPage : Boolean = false,isLoadMoreEnabled : Boolean = false){
        this.requestsList = requestsList
        this.globalUser = globalUser
        this.context = context
        this.picasso = picasso
        this.showLoader = !isLastPage
        this.isLoadMoreEnabled = isLoadMoreEnabled
        this.searchArray = requestsList
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The copy is taken only once, so items added to requestsList later are not in allData,
        // and a filter call made before any view holder exists finds nothing and empties the list.
        if (this.allData.size == 0){
            this.allData.addAll(this.requestsList!!)
        }
        when(viewType){
            0 -> {
                var mainView = LayoutInflater.from(context!!).inflate(R.layout.request_list_header_layout,parent,false)
                return RequestGroupHolder(mainView)
            }
            1 -> {
                var mainView = LayoutInflater.from(context!!).inflate(R.layout.request_list_adapter_description,parent,false)
                return RequestTypeListHolder(mainView)
            }
            2 -> {
                var mainView = LayoutInflater.from(context!!).inflate(R.layout.request_list_knowledge_base_articles,parent,false)
                return KnowledgeBaseArticleHolder(mainView)
            }
            else -> {
                var mainView = LayoutInflater.from(context!!).inflate(R.layout.load_more_view,parent,false)
                return LoaderView(mainView)
            }
        }
    }
    override fun getItemCount(): Int {
        // Example: 5 items with load more enabled give 6 rows, and the last row is the loader.
        return if(isLoadMoreEnabled)(requestsList!!.size+1) else (requestsList!!.size)
    }
    // 0 = request group, 1 = request type, 2 = knowledge base article, 3 = loader row
    override fun getItemViewType(position: Int): Int {
        // With 5 items and load more on, position 5 meets the first check and gives the loader; an
        // item of any other class also falls through to 3.
        return if (isLoadMoreEnabled && position == (requestsList!!.size)) 3 else if (requestsList!![position] is RequestGroupModel) 0 else if (requestsList!![position] is RequestListModel) 1 else if (requestsList!![position] is KnowledgeBaseArticlesModels) 2 else 3
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RequestTypeListHolder){
            holder.title.text = (requestsList!![position] as RequestListModel).title

            // The !! throws if a request type has a null description.
            var description = (requestsList!![position] as RequestListModel).description!!
            if (description.isNotEmpty()) {
                holder.description.visibility = View.VISIBLE

                // API 24 and later use the Html.fromHtml overload with a mode flag; older versions
                // use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    UtilsClass().getReadMoreLabel(context!!,holder.description,Html.fromHtml(description,Html.FROM_HTML_MODE_LEGACY))
                }
                else{
                    UtilsClass().getReadMoreLabel(context!!,holder.description,Html.fromHtml(description))
                }
            }
            else{
                // INVISIBLE keeps the description's space, so the row keeps its height when there
                // is no description.
                holder.description.visibility = View.INVISIBLE
            }

            // Cloud image paths are used as full URLs; on other servers they are joined to
            // baseUrl.
            if (this.globalUser.isCloud) {
                loadImage((requestsList!![position] as RequestListModel).requestImage,position,holder.image)
            } else {
                loadImage(this.globalUser.baseUrl + (requestsList!![position] as RequestListModel).requestImage,position,holder.image)
            }

            // The position is captured at bind time and read again when the row is tapped.
            holder.mainView.setOnClickListener {
                listener(requestsList!![position] as RequestListModel)
            }
        }
        else if (holder is RequestGroupHolder){
            var requestData : RequestGroupModel = requestsList!![position] as RequestGroupModel
            // A group shows either its description with read more and read less labels or, when
            // the description is empty, just its name.
            if (requestData!!.requestDescription.isNotEmpty()){
                holder.groupDescription.visibility = View.VISIBLE
                holder.groupTitle.visibility = View.GONE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    UtilsClass().getReadMoreLabel(context!!,holder.groupDescription,Html.fromHtml((requestsList!![position] as RequestGroupModel).requestDescription,Html.FROM_HTML_MODE_LEGACY),R.string.readMore,R.string.readLess)
                }
                else{
                    UtilsClass().getReadMoreLabel(context!!,holder.groupDescription,Html.fromHtml((requestsList!![position] as RequestGroupModel).requestDescription),R.string.readMore,R.string.readLess)
                }
            }
            else{
                holder.groupTitle.visibility = View.VISIBLE
                holder.groupDescription.visibility = View.GONE
                holder.groupTitle.text = (requestsList!![position] as RequestGroupModel).requestGroupName
            }
            //Check background color for request group
            requestData = requestsList!![position] as RequestGroupModel
            // Color.parseColor throws IllegalArgumentException for a string it cannot read, such
            // as one without the leading #.
            if (requestData!!.backgroundColor.isNotEmpty()){
                // set row background color
                holder.requestGroupMainView.setBackgroundColor(Color.parseColor((requestsList!![position] as RequestGroupModel).backgroundColor))
                // set padding 100 for group view top and bottom 16
                holder.requestGroupMainView.setPadding(0, 100, 0, 16)
            }
        }
        else if (holder is KnowledgeBaseArticleHolder){
            // Removes each shortest @@@...@@@ segment and turns three HTML entities back into
            // characters, then the whole title is underlined.
            val title  = (requestsList!![position] as KnowledgeBaseArticlesModels).articleTitle!!.trim().toString().replace("@@@.*?@@@".toRegex(), "").replace("&amp;amp;","&").replace("&quot;","\"").replace("&rsquo;","’")
            val content: Spannable = SpannableString(title)
            content.setSpan(UnderlineSpan(), 0, content.length, 0)
            holder.kbArticlesTitle.text = content
            holder.kbArticlesPortalName.text = (requestsList!![position] as KnowledgeBaseArticlesModels).articlePortalName
            val description = (requestsList!![position] as KnowledgeBaseArticlesModels).articleDescription!!.trim().toString()
            if(description.isNotEmpty()){
                holder.kbArticlesDescription.visibility = View.VISIBLE
                holder.kbArticlesDescription.text = description.replace("@@@.*?@@@".toRegex(), "").replace("&amp;amp;","&").replace("&quot;","\"").replace("&rsquo;","’").trim().toString()
            }
            else{
                holder.kbArticlesDescription.visibility = View.GONE
            }
            holder.kbArticlesMainView.setOnClickListener {
                UtilsClass.fragmentTransactions(context!!,KbArticlesWebView.newInstance((requestsList!![position] as KnowledgeBaseArticlesModels).articleLink))
            }
        }
        else if (holder is LoaderView){
            // showLoader is read with !!; the constructor always sets it, so it is never null
            // here.
            if (showLoader!!) {
                holder.loaderMainView.visibility = View.VISIBLE
            }
            else{
                holder.loaderMainView.visibility = View.GONE
            }
        }

    }
    /**
     * Called with no argument it hides the loader; either way it rebinds every row.
     */
    fun showLoading(status : Boolean = false){
        this.showLoader = status
        this.notifyDataSetChanged()
    }

    private fun loadImage(imageURL: String?, position: Int, image : ImageView){
        // The view remembers which image it shows, so a late download skips a reused row.
        image.tag = imageURL
        // Picasso shows default_request while loading and portal_default_icon if the load fails,
        // and then onError runs.
        picasso?.load(imageURL)?.fit()?.centerCrop()?.placeholder(R.drawable.default_request)?.error(R.drawable.portal_default_icon)?.into(image, object : Callback {
            override fun onSuccess() {

            }
            override fun onError(e: Exception) {
                val log = LogFileClass(context!!)
                log.error("======> RequestList Adapter images Exception")
                log.exception(e)
                log.error("======> RequestList Adapter images Exception")
                // Retry the download with the user's credentials
                doAsync {
                    // The retry always joins baseUrl to the item's image path and sends
                    // userAuthentication; it reads requestsList at the saved position, so it
                    // expects that row to still be a RequestListModel.
                    HttpURLConnectionCustomClass(URL(this@RequestListAdapter.globalUser.baseUrl+(requestsList!![position] as RequestListModel).requestImage),this@RequestListAdapter.globalUser.userAuthentication){
                        // The bitmap is set on the UI thread, and only if the view still holds the
                        // same URL tag.
                        context?.runOnUiThread {
                            if (image.tag == imageURL) image.setImageBitmap(it)
                        }
                    }
                }
            }
        })
    }
    /**
     * Clears the list it shares with the caller and searchArray, then drops the list and the
     * activity; any later count or bind call throws at the !! reads.
     */
    fun clearValues()
    {
        this.requestsList?.clear()
        this.requestsList?.iterator()
        requestsList = null
        context = null
    }

    /**
     * Opens the create screen for the tapped request type.
     */
    private fun listener(data : RequestListModel) {
        UtilsClass.fragmentTransactions(context!!,CreateScreenFragment.newInstance(data))
    }
    // Keeps only requests whose title or description contains the text
    fun filter(text: String) {
        val temp: ArrayList<Any> = ArrayList()
        // Non-empty text keeps only request types, so groups and articles disappear; empty text
        // restores everything from allData. Matching ignores case using the root locale, so "VPN"
        // matches the title "Set up vpn".
        if (!TextUtils.isEmpty(text)) {
            for (data in allData) {
                if (data is RequestListModel){
                    if (data.title.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                        temp.add(data)
                        // The continue stops a request that matches in both title and description
                        // from being added twice.
                        continue
                    }
                    if (data.description!!.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                        temp.add(data)
                    }
                }
            }
        }else{
            temp.addAll(this.allData)
        }
        //update recyclerview
        searchArray!!.clear()
        searchArray!!.addAll(temp)
        notifyDataSetChanged()
        // temp can be cleared here because its items were already copied into searchArray.
        temp.clear()
    }
}
