package Adapters

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.infosysta.mobile.mfjsdp.app4legalSupport.R

/**
 * A knowledge-base article row of RequestListAdapter (layout request_list_knowledge_base_articles).
 */
class KnowledgeBaseArticleHolder(view: View) : RecyclerView.ViewHolder(view) {
    val kbArticlesMainView: View = view.findViewById(R.id.cl_kbArticlesMainView)
    val kbArticlesTitle: TextView = view.findViewById(R.id.tv_kbArticlesTitle)
    val kbArticlesDescription: TextView = view.findViewById(R.id.tv_kbArticlesDescription)
    val kbArticlesPortalName: TextView = view.findViewById(R.id.tv_kbArticlesPortalName)
}
