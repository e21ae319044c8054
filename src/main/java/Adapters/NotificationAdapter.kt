/*
 * Feeds a RecyclerView with notification rows followed by one trailing footer row, so the item
 * count is always one more than the list size. Each row's background reflects unread status or, on
 * tablets, the last tapped row. Avatars load through Picasso, and on failure a background request
 * fetches the image with the user's authentication and sets it on the main thread. A tap records
 * the position and opens request details, either in a side container on tablets or through a
 * fragment transaction on phones, where unread rows also broadcast a decrement of one.
 */
package Adapters

import Models.NotificationModel
import Models.UserInfoModel
import Adapters.RequestAdapter.FooterView
import Utils.HttpURLConnectionCustomClass
import Utils.LogFileClass
import Utils.UtilsClass
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.net.URL
import java.util.Date
import mobile.infosysta.com.mobileforjiraservicedeskportal.RequestDetailsFragment
import org.jetbrains.anko.doAsync
import org.ocpsoft.prettytime.PrettyTime

/**
 * The list and context are dereferenced with !! throughout, so both must be set before the adapter
 * is bound.
 */
class NotificationAdapter(
    var notifications: ArrayList<NotificationModel>?,
    var userInfoModel: UserInfoModel?,
    var context: FragmentActivity?,
    private var picasso: Picasso?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var broadcaster: LocalBroadcastManager? = null
    /**
     * Starts at 0, so on tablets the first row is highlighted until another row is tapped, unless
     * that row gets the unread tint.
     */
    private var lastSelectedItemIndex = 0
    private var showLoader : Boolean? = true
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder:RecyclerView.ViewHolder
        // getItemViewType returns 1 for every notification position; any other type inflates the
        // footer.
        if (viewType == 1) {
            val view = LayoutInflater.from(context!!).inflate(R.layout.notification_adapter,parent,false)
            holder = NotificationHolder(view)
        } else {
            val view = LayoutInflater.from(context!!).inflate(R.layout.load_more_view,parent,false)
            holder = FooterView(view)
        }
        return holder
    }

    override fun getItemCount(): Int {
        // The extra slot is the footer, so an empty list still yields one item.
        return notifications!!.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // With 5 notifications, positions 0 to 4 are type 1 and position 5 is the footer.
        return if (position == notifications!!.size) {
            0
        } else {
            1
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is NotificationHolder) {
            // The unread count is reread from shared preferences on each bind. With unReadMessages
            // = 3, positions 0, 1 and 2 get the unread tint, which takes priority over the tablet
            // selection highlight.
            if (position < context!!.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getInt("unReadMessages",0)) {
                holder.mainView.setBackgroundColor(Color.parseColor("#EDEEF2"))
            }else {
                if (context!!.resources.getBoolean(R.bool.isTablet)) {
                    if (lastSelectedItemIndex == position) {
                        holder.mainView.setBackgroundColor(Color.parseColor("#DBE3F1"))
                    } else {
                        holder.mainView.setBackgroundColor(Color.parseColor("#ffffff"))
                    }
                } else {
                    holder.mainView.setBackgroundColor(Color.WHITE)
                }
            }

            // The position from this bind is captured in the closure, and the next bind replaces
            // the listener.
            holder.mainView.setOnClickListener {
                lastSelectedItemIndex = position
                listener(position, (holder).mainView)
            }

            // Parameters are appended with an ampersand, so the stored avatar URL must already
            // carry a query string.
            picasso?.load(notifications!![position].avatar + "&format=png&size=xxxlarge")
                ?.fit()?.centerCrop()?.placeholder(R.drawable.user_default_icon)
                ?.error(R.drawable.user_default_icon)?.into((holder).avatar, object : Callback {
                    override fun onSuccess() {}

                    override fun onError(e: java.lang.Exception) {
                        LogFileClass(context!!).apply {
                            this.error("======> Notification Adapter images Exception")
                            this.exception(e)
                            this.error("======> Notification Adapter images Exception")
                        }
                        // Fall back to fetching the avatar with the user's credentials, only from
                        // the instance's own host
                        doAsync {
                            // Unlike the Picasso load, this request carries no size parameter.
                            val url = URL("${notifications!![position].avatar}&format=png")
                            if (!UtilsClass.isInstanceHost(url, userInfoModel?.url)) return@doAsync
                            // The bitmap is applied on the UI thread because views may only be
                            // touched there. The context may be gone by then, hence the safe call.
                            HttpURLConnectionCustomClass(url, userInfoModel!!.authentication) {
                                context?.runOnUiThread {
                                    // The holder may show another row by now
                                    if (holder.bindingAdapterPosition == position) holder.avatar.setImageBitmap(it)
                                }
                            }
                        }
                    }
                })

            (holder).notificationTitle.text = notifications!![position].notificationTitle.trim().toString()
            (holder).notificationMessage.text = notifications!![position].notificationMessage.trim().toString()

            // A numeric date is treated as epoch milliseconds and shown relative to now, for
            // example "3 hours ago"; any other text is shown as is.
            if (notifications!![position].date.toLongOrNull() != null) {
                (holder).date.text = PrettyTime(Date()).format(Date(notifications!![position].date.toLong()))
            }else {
                (holder).date.text = notifications!![position].date
            }
        } else if (holder is FooterView) {
            if (showLoader!!) {
                holder.footerMainView.visibility = View.GONE
            } else {
                holder.footerMainView.visibility = View.GONE
            }
        }

    }

    /**
     * Calling with no argument clears the flag. The whole list is rebound so the footer picks up
     * the change.
     */
    fun showLoading(status: Boolean = false) {
        showLoader = status
        notifyDataSetChanged()
    }

    private fun listener(position: Int, mainView: ConstraintLayout) {
        // On tablets the details replace the side container, and every row is rebound so the new
        // lastSelectedItemIndex gains the highlight and the previous row loses it.
        if (context!!.resources.getBoolean(R.bool.isTablet)) {
            val fragmentManager = context!!.supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.replace(
                R.id.fcv_detailsNotificationsFragment,
                RequestDetailsFragment.newInstance(notifications!![position].issueKey, notifications!![position].portalId),
                "fragmentDetailsTagFromNotification")
            fragmentTransaction.commit()
            notifyDataSetChanged()
        } else {
            // Only the first tap on an unread row broadcasts REQUEST_PROCESSED with decrementBy 1,
            // because the flag is set right after. The row turns white at once, without waiting
            // for a rebind.
            if (!notifications!![position].readeMessage) {
                broadcaster = LocalBroadcastManager.getInstance(context!!)
                val localBroadcastManager =
                    LocalBroadcastManager.getInstance(context?.baseContext!!)
                val sendIntent = Intent("REQUEST_PROCESSED")
                sendIntent.putExtra("decrementBy", 1)
                localBroadcastManager.sendBroadcast(sendIntent)
                mainView.setBackgroundColor(Color.WHITE)
            }
            notifications!![position].readeMessage = true
            UtilsClass.fragmentTransactions(
                context!!,
                RequestDetailsFragment.newInstance(notifications!![position].issueKey, notifications!![position].portalId)
            )
        }
    }

    /**
     * IDs equal positions, so they stay stable only while the list order does not change.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
