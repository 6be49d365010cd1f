/*
 * Publishes its fixed item to the adapter's selection subject when the row's check mark is
 * clicked.
 */
package com.quavaria.image.features.annoimage

import android.view.View

internal class RowCheckClickListener(
        private val adapter: SubToolAdapter,
        private val item: Pair<ToolType, Int>
) : View.OnClickListener {

    override fun onClick(v: View?) {
        adapter.getSelectionSubject().onNext(item)
    }
}
