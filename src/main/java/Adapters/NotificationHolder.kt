package Adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.infosysta.mobile.mfjsdp.app4legalSupport.R

/**
 * One notification row of NotificationAdapter (layout notification_adapter).
 */
class NotificationHolder(view: View) : RecyclerView.ViewHolder(view) {
    val mainView: ConstraintLayout = view.findViewById(R.id.cl_notificationMainView)
    val avatar: ImageView = view.findViewById(R.id.iv_notificationAvatar)
    val notificationTitle: TextView = view.findViewById(R.id.tv_notificationTitle)
    val notificationMessage: TextView = view.findViewById(R.id.tv_notificationMessage)
    val date: TextView = view.findViewById(R.id.tv_notificationDate)
}
