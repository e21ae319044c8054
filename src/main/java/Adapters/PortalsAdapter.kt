package Adapters

import Models.PortalHeaderModel
import Models.PortalModel
import Models.UserInfoModel
import Utils.LogFileClass
import Utils.UtilsClass
import android.app.AlertDialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.util.Locale
import mobile.infosysta.com.mobileforjiraservicedeskportal.BasicWebViewActivity
import mobile.infosysta.com.mobileforjiraservicedeskportal.PortalsFragment
import mobile.infosysta.com.mobileforjiraservicedeskportal.RequestTypesFragment

/**
 * The portals list: a PortalHeaderModel (help-center title, portal name and, with several sites,
 * the site picker) followed by one tile per PortalModel. A tile opens a category's children, a
 * portal's request types, or a link.
 */
class PortalsAdapter(
    private val dataItem: ArrayList<Any>,
    private val userInfoModel: UserInfoModel,
    private val picasso: Picasso,
    private val activity: FragmentActivity,
    private val onSiteSelected: ((siteId: String, siteName: String) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // The full list, so that a filter can be undone.
    private val allData = ArrayList(dataItem)

    // 0 = header, 1 = portal tile
    override fun getItemViewType(position: Int): Int = if (dataItem[position] is PortalHeaderModel) 0 else 1

    override fun getItemCount(): Int = dataItem.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(activity)
        return if (viewType == 0) {
            PortalHeaderHolder(inflater.inflate(R.layout.portals_header_layout, parent, false))
        } else {
            PortalHolder(inflater.inflate(R.layout.portals_adapter_layout, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PortalHeaderHolder) {
            val header = dataItem[position] as PortalHeaderModel
            holder.welcomeMessage.text = header.welcomeMessage
            holder.welcomeMessage.visibility = if (header.welcomeMessage.isEmpty()) View.GONE else View.VISIBLE
            holder.portalName.text = header.portalName
            holder.portalName.visibility = if (header.portalName.isEmpty()) View.GONE else View.VISIBLE
            // The portal name doubles as the site picker when there are sites to choose from.
            if (header.isSite && header.siteData.isNotEmpty() && onSiteSelected != null) {
                holder.portalName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0)
                holder.portalName.setOnClickListener { showSites(header) }
            } else {
                holder.portalName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                holder.portalName.setOnClickListener(null)
            }
        } else if (holder is PortalHolder) {
            val portal = dataItem[position] as PortalModel
            holder.portalTitle.text = portal.portalTitle
            loadAvatar(portal.portalAvatar, holder.portalAvatar)
            holder.mainView.setOnClickListener { openPortal(portal) }
        }
    }

    // Keeps the header and the portals whose title contains the text; an empty text restores all.
    fun filter(text: String) {
        val temp = allData.filter {
            it !is PortalModel || it.portalTitle.lowercase(Locale.ROOT).contains(text.lowercase(Locale.ROOT))
        }
        dataItem.clear()
        dataItem.addAll(temp)
        notifyDataSetChanged()
    }

    private fun showSites(header: PortalHeaderModel) {
        AlertDialog.Builder(activity)
            .setItems(header.siteData.map { it.second }.toTypedArray()) { _, which ->
                val site = header.siteData[which]
                onSiteSelected?.invoke(site.first, site.second)
            }
            .show()
    }

    private fun loadAvatar(avatar: String, image: ImageView) {
        if (avatar.isEmpty()) {
            image.setImageResource(R.drawable.portal_default_icon)
            return
        }
        // Relative logo paths (refined theme images) belong to the instance.
        val url = if (avatar.startsWith("http")) avatar else "${userInfoModel.url}$avatar"
        picasso.load(url).fit().centerInside()
            .placeholder(R.drawable.portal_default_icon)
            .error(R.drawable.portal_default_icon)
            .into(image, object : Callback {
                override fun onSuccess() {}

                override fun onError(e: Exception) {
                    LogFileClass(activity).let {
                        it.error("======> Portals Adapter images Exception")
                        it.exception(e)
                        it.error("======> Portals Adapter images Exception")
                    }
                }
            })
    }

    private fun openPortal(portal: PortalModel) {
        val children = portal.portalChildren
        when {
            // A category opens its own list of children on top of this one.
            children != null && children.length() > 0 -> UtilsClass.fragmentTransactions(
                activity,
                PortalsFragment.newInstance(true, children, portalSelected = portal.portalTitle)
            )
            // Tablets show the request types in the side pane, as the first portal is shown there.
            portal.portalID != 0 && activity.resources.getBoolean(R.bool.isTablet) ->
                activity.supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.fcv_requestTypesFragment,
                        RequestTypesFragment.newInstance(portal.portalID, true, portal.portalTitle, portal.portalKey),
                        "fragmentTag"
                    )
                    .commit()
            portal.portalID != 0 -> UtilsClass.fragmentTransactions(
                activity,
                RequestTypesFragment.newInstance(portal.portalID, false, portal.portalTitle, portal.portalKey)
            )
            portal.portalLinkUrl.isNotEmpty() -> {
                val url = if (portal.portalLinkUrl.startsWith("http")) portal.portalLinkUrl else "${userInfoModel.url}${portal.portalLinkUrl}"
                activity.startActivity(
                    Intent(activity, BasicWebViewActivity::class.java)
                        .putExtra("title", portal.portalTitle)
                        .putExtra("url", url)
                )
            }
        }
    }

    class PortalHeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        val welcomeMessage: TextView = view.findViewById(R.id.tv_welcomeMessage)
        val portalName: TextView = view.findViewById(R.id.tv_portalName)
    }

    class PortalHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mainView: View = view.findViewById(R.id.cl_portalMainView)
        val portalAvatar: ImageView = view.findViewById(R.id.iv_portalAvatar)
        val portalTitle: TextView = view.findViewById(R.id.tv_portalTitle)
    }
}
