package com.quavaria.image.features.annoimage.freeform

import com.quavaria.image.features.annoimage.ToolType

import rx.functions.Action1

internal class PopupColorSubscriber(private val presenter: FreeformTool) :
        Action1<Pair<ToolType, Int>> {

    /**
     * Only the tool from the pair is used, and its Int is ignored. The view is redrawn after
     * styling.
     */
    override fun call(colorPair: Pair<ToolType, Int>) {
        presenter.stylePopup?.dismiss()
        presenter.setToolStyle(colorPair.first)
        presenter.mView.invalidate()
    }
}
