/*
 * Publishes its fixed item to the adapter's selection subject when the row's tool icon is clicked.
 */
package com.quavaria.image.features.annoimage

import android.view.View

internal class RowClickListener(
        private val adapter: SubToolAdapter,
        private val item: Pair<ToolType, Int>
) : View.OnClickListener {

    override fun onClick(v: View?) {
        adapter.getSelectionSubject().onNext(item)
    }
}
