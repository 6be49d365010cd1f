/*
 * Handles the OK button of the text-edit dialog: it puts the typed text into the shape at the
 * controller's active index, rebuilds that shape's two layouts and redraws the view.
 */
package com.quavaria.image.features.annoimage.text

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class TextEditClickListener(
        private val builder: AlertDialog.Builder,
        private val owner: TextToolController,
        private val editTextHolder: Ref.ObjectRef<EditText?>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        //get text from the edit text, set it value to the selected text shape
        with(builder) {
            // An active index of -1 or below means no shape is selected, so no shape changes; the
            // holder below is still cleared.
            if (owner.activeIndex > -1) {
                val enteredText = editTextHolder.element?.text.toString()

                val textShape = owner.shapes[owner.activeIndex]
                textShape.text = enteredText
                // Both layouts depend on the text, so they are rebuilt before the redraw.
                val (staticLayout, strokeLayout) = owner.computeLayouts(textShape)
                textShape.staticLayout = staticLayout
                textShape.strokeStaticLayout = strokeLayout
                owner.mView.invalidate()
            }

            // Cleared on every click, so the holder no longer keeps this dialog's edit text.
            editTextHolder.element = null
        }
    }
}
