/*
 * Inflates four small layouts and hands back their views as typed fields, so callers never look
 * views up themselves. Each inflate inflates against parent without attaching, adds the root to
 * parent if asked, then finds the child views by id. The row, compact row and probe cell share
 * this shape and differ only in layout and ids; the note binding is just its root TextView.
 */
package name.dortalio.netmode.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import name.dortalio.netmode.app.R

/** View bindings of the row, note and probe cell layouts, written as view binding would make them. */
class ItemRowBinding(val root: LinearLayout, val rowDot: View, val rowTitle: TextView, val rowValue: TextView) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean): ItemRowBinding {
            // Passing parent with attach false lets the inflater give the root the parent's layout
            // params without adding it; when parent is null the root gets none.
            val root = inflater.inflate(R.layout.item_row, parent, false) as LinearLayout
            // With attach true but a null parent, nothing is added and the unattached root is
            // still returned.
            if (attach) parent?.addView(root)
            // requireViewById throws IllegalArgumentException if the layout lacks one of these
            // ids, so a renamed id fails here at inflation and not later.
            return ItemRowBinding(root, root.requireViewById(R.id.rowDot), root.requireViewById(R.id.rowTitle), root.requireViewById(R.id.rowValue))
        }
    }
}

class ItemRowCompactBinding(val root: LinearLayout, val rowDot: View, val rowTitle: TextView, val rowValue: TextView) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean): ItemRowCompactBinding {
            val root = inflater.inflate(R.layout.item_row_compact, parent, false) as LinearLayout
            if (attach) parent?.addView(root)
            return ItemRowCompactBinding(root, root.requireViewById(R.id.rowDot), root.requireViewById(R.id.rowTitle), root.requireViewById(R.id.rowValue))
        }
    }
}

class ItemNoteBinding(val root: TextView) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean): ItemNoteBinding {
            val root = inflater.inflate(R.layout.item_note, parent, false) as TextView
            if (attach) parent?.addView(root)
            return ItemNoteBinding(root)
        }
    }
}

class ItemProbeCellBinding(val root: LinearLayout, val cellDot: View, val cellTitle: TextView, val cellValue: TextView) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean): ItemProbeCellBinding {
            val root = inflater.inflate(R.layout.item_probe_cell, parent, false) as LinearLayout
            if (attach) parent?.addView(root)
            return ItemProbeCellBinding(root, root.requireViewById(R.id.cellDot), root.requireViewById(R.id.cellTitle), root.requireViewById(R.id.cellValue))
        }
    }
}
