/*
 * Holds the main layout and label text view of a label row, looked up once when the row view is
 * created.
 */
package Adapters

import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import mobile.infosysta.com.mobileforjiraservicedeskportal.R

class LabelHolder(view: View) : RecyclerView.ViewHolder(view) {
    val mainView: ConstraintLayout = view.findViewById(R.id.cl_mainView)
    val label: TextView = view.findViewById(R.id.tv_label)
}
