package Models

import android.view.View

/**
 * One row of a table lookup field: its id and the view that shows its columns.
 */
class NFeedTableAutoCompleteModel(var id: String, var itemView: View)
