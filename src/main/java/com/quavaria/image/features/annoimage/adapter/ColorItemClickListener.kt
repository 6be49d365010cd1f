/*
 * Forwards a click on one colour swatch to the adapter's subject as that swatch's bound position.
 */
package com.quavaria.image.features.annoimage.adapter

import android.view.View

internal class ColorItemClickListener(private val adapter: ColorPickerAdapter, private val position: Int) :
    View.OnClickListener {

    override fun onClick(view: View) {
        adapter.clickSubject.onNext(position)
    }
}
