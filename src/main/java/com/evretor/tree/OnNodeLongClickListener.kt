/*
 * Callback that receives the view of a long-pressed node row.
 */
package com.evretor.tree

import android.view.View

interface OnNodeLongClickListener {
    fun onNodeLongClick(view: View)
}
