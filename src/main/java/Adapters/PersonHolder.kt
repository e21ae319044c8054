package Adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.infosysta.mobile.mfjsdp.app4legalSupport.R

/**
 * One person row of PersonAdapter (layout person_token_adapter).
 */
class PersonHolder(view: View) : RecyclerView.ViewHolder(view) {
    val mainView: View = view.findViewById(R.id.cl_personMainView)
    val userAvatar: ImageView = view.findViewById(R.id.iv_personAvatar)
    val userName: TextView = view.findViewById(R.id.tv_personName)
    val userEmail: TextView = view.findViewById(R.id.tv_personEmail)
}
