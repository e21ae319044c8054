/*
 * Binds a list of people into RecyclerView rows showing name, email and avatar, and passes row
 * taps to the supplied callback. Binding picks an avatar URL by matching substrings of the
 * person's avatar against fixed host fragments and the instance url. Picasso then loads it with
 * the default icon as placeholder and error image. On a load failure the error is logged, and a
 * URL on the instance host is handed to HttpURLConnectionCustomClass with the user's
 * authentication, whose bitmap result is set on the row.
 */
package Adapters

import Models.PersonModel
import Models.UserInfoModel
import Utils.HttpURLConnectionCustomClass
import Utils.LogFileClass
import Utils.UtilsClass

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.net.URL

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread

class PersonAdapter(private var context: Context?, private var userInfoModel: UserInfoModel?, private var data: ArrayList<PersonModel>?, private var picasso: Picasso?, private val onItemClick: (PersonModel) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * data must be non-null once the list is laid out, because every data!! access here throws
     * otherwise.
     */
    override fun getItemCount(): Int = data!!.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonHolder {
        return PersonHolder(
            LayoutInflater.from(context)
                    .inflate(R.layout.person_token_adapter, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is PersonHolder -> {
                holder.userName.text = data!![position].userName
                holder.userEmail.text = data!![position].userEmail
                // The listener keeps the bind-time position and reports the person at that index
                // when tapped.
                holder.mainView.setOnClickListener { onItemClick(data!![position]) }

                // Only avatars from known hosts are loaded; anything else falls back to the default icon
                val userAvatarURL: String = when {
                    // Branches are tried in order, so this one wins over the host checks: an
                    // avatar ending in size=xsmall becomes size=xxxlarge&format=png.
                    data!![position].userAvatar.indexOf("xsmall") != -1 -> "${data!![position].userAvatar.replace("xsmall", "xxxlarge")}&format=png"
                    data!![position].userAvatar.indexOf(".atlassian.com") != -1 -> data!![position].userAvatar
                    data!![position].userAvatar.indexOf("insight") != -1 -> data!![position].userAvatar
                    (userInfoModel!!.isCloud!!) && (data!![position].userAvatar.indexOf("secure.gravatar.com") != -1 ||
                            data!![position].userAvatar.indexOf("avatar-management") != -1) -> data!![position].userAvatar
                    !userInfoModel!!.isCloud!! && data!![position].userAvatar.indexOf("www.gravatar.com") != -1 -> data!![position].userAvatar
                    // Any avatar containing the instance url is kept, and everything else becomes
                    // the literal "no-image" passed to Picasso.
                    data!![position].userAvatar.indexOf(userInfoModel!!.url!!) != -1 -> data!![position].userAvatar
                    else -> "no-image"
                }

                picasso
                        ?.load(userAvatarURL)
                        ?.fit()?.centerCrop()
                        ?.placeholder(R.drawable.user_default_icon)
                        ?.error(R.drawable.user_default_icon)
                        ?.into(holder.userAvatar, object : Callback {
                            override fun onSuccess() {
                            }

                            // This runs only on Picasso failure, and context must be non-null for
                            // the log file.
                            override fun onError(e: Exception) {
                                val lfc = LogFileClass(context!!)
                                lfc.error("======> Person Adapter images Exception")
                                lfc.exception(e)
                                lfc.error("======> Person Adapter images Exception")

                                doAsync {
                                    val url = URL(userAvatarURL)
                                    // Only URLs that pass isInstanceHost against the instance url
                                    // are refetched with the user's authentication; others keep
                                    // the error icon.
                                    if (!UtilsClass.isInstanceHost(url, userInfoModel?.url)) return@doAsync
                                    HttpURLConnectionCustomClass(url, userInfoModel!!.authentication) {
                                        // The view is touched only on the main thread, because
                                        // this callback runs off the background block, and only
                                        // while the holder still shows this person.
                                        context?.runOnUiThread {
                                            if (holder.bindingAdapterPosition == position) holder.userAvatar.setImageBitmap(it)
                                        }
                                    }
                                }
                            }
                        })
            }
        }
    }

    /**
     * Ids equal positions, so an item's id changes when items before it are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
