/*
 * Callback that receives the view of a clicked node row.
 */
package com.evretor.tree

import android.view.View

interface OnNodeClickListener {
    fun onNodeClick(view: View)
}
