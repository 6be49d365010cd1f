package com.quavaria.image.features.annoimage

import android.view.View

internal class ToolRowCheckListener(
        private val adapter: ToolPopupAdapter,
        private val item: ToolTypeStyles
) : View.OnClickListener {

    /**
     * Tapping the check mark publishes the same item as tapping the row.
     */
    override fun onClick(view: View?) {
        adapter.getToolSelectedSubject().a(item)
    }
}
