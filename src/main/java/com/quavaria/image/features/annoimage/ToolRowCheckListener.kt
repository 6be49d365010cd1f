/*
 * Pushes its fixed pair, whose tool type may be null, into the ToolPopupAdapter's
 * toolSelectedSubject on each click.
 */
package com.quavaria.image.features.annoimage

import android.view.View

internal class ToolRowCheckListener(
        private val adapter: ToolPopupAdapter,
        private val item: Pair<ToolType?, Int>
) : View.OnClickListener {

    override fun onClick(view: View?) {
        adapter.toolSelectedSubject.onNext(item)
    }
}
