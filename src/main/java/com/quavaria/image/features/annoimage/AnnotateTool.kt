package com.quavaria.image.features.annoimage

import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent

/** Primary annotate tool interface */
interface AnnotateTool {

  /**
   * An Int code, separate from the ToolType enum that ToolFactory switches on.
   */
  fun getToolType(): Int

  /** Sets whether the contents of this tool can be edited. */
  fun setEditable(editable: Boolean)

  /** Draw this tool on the canvas */
  fun draw(canvas: Canvas)

  /**
   * Sets the current color of the tool.
   */
  fun setColor(color: Int)

  /** Dispatch the touch down event */
  fun onTouchDown(event: MotionEvent)

  /**
   * Potentially forwards an event to a particular tool. Returns true if the tool is able to
   * handle the touch, false otherwise.
   */
  fun onTouchStart(event: MotionEvent, context: Context): Boolean

  /** Dispatch the touch move event */
  fun onTouchMove(event: MotionEvent)

  /** Dispatch the touch up event */
  fun onTouchUp(event: MotionEvent)

  /** Clears this tool (deletes all annotations) */
  fun clear()

  fun finish()

  fun isActive(): Boolean

}
