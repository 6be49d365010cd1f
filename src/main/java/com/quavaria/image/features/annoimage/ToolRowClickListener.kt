/*
 * On each click, emits its fixed pair, whose tool type may be null, through the ToolPopupAdapter's
 * toolSelectedSubject.
 */
package com.quavaria.image.features.annoimage

import android.view.View

internal class ToolRowClickListener(
        private val adapter: ToolPopupAdapter,
        private val item: Pair<ToolType?, Int>
) : View.OnClickListener {

    override fun onClick(view: View?) {
        adapter.toolSelectedSubject.onNext(item)
    }
}
