/*
 * Turns a tool picked in the popup menus into a live AnnotateTool by choosing its concrete class
 * and the style it starts with. Entries that name a shape or hide tool are built with a fixed
 * starting style, so one class can serve several entries: RectangleTool backs the plain, rounded
 * and hiding rectangles, and only the style type differs between them. Freeform and showcase tools
 * get the canvas width and height. Magnify tools get the view's bitmap instead. The analytics
 * relay goes to every tool except the showcase and magnify ones.
 */
package com.quavaria.image.features.annoimage

import app.analytics.AnalyticsEventRelay
import com.quavaria.image.features.annoimage.freeform.FreeformTool
import com.quavaria.image.features.annoimage.circularmagnify.CircularMagnifyTool
import com.quavaria.image.features.annoimage.tools.magnify.RectangularMagnifyTool
import com.quavaria.image.features.annoimage.shape.arrow.ArrowTool
import com.quavaria.image.features.annoimage.circle.CircleShapeTool
import com.quavaria.image.features.annoimage.rectangle.RectangleTool
import com.quavaria.image.features.annoimage.showcase.CircleShowcaseTool
import com.quavaria.image.features.annoimage.showcase.RectangleTool as RectangleShowcaseTool
import com.quavaria.image.features.annoimage.text.TextToolController

object ToolFactory {

  @JvmStatic
  fun createTool(
    toolType: ToolType,
    annotateView: AnnotateView,
    width: Int,
    height: Int,
    autoHighlight: Boolean,
    analyticsRelay: AnalyticsEventRelay?
  ): AnnotateTool {
    // Any type without a branch of its own, such as a group or a style-level type, falls to the
    // final else and becomes a FreeformTool with that type passed through unchanged.
    return when (toolType) {
      // Text starts with its fill style, the first entry that getStyleVariants lists for TEXT.
      ToolType.TEXT -> TextToolController(annotateView, ToolType.TEXT_FILL, analyticsRelay)
      ToolType.DRAW_PEN -> FreeformTool(
          annotateView,
          ToolType.DRAW_PEN_NORMAL,
          width,
          height,
          autoHighlight,
          analyticsRelay
      )
      // Highlight has only one style, so its own type is passed instead of a style variant.
      ToolType.DRAW_HIGHLIGHT -> FreeformTool(
          annotateView, toolType, width, height, autoHighlight, analyticsRelay
      )

      // Shape tools start with their stroke style.
      ToolType.SHAPE_RECTANGLE -> RectangleTool(
          annotateView,
          ToolType.SHAPE_RECTANGLE_STROKE,
          analyticsRelay
      )
      ToolType.SHAPE_CIRCLE -> CircleShapeTool(
          annotateView,
          ToolType.SHAPE_CIRCLE_STROKE,
          analyticsRelay
      )
      ToolType.SHAPE_ROUND_RECTANGLE -> RectangleTool(
          annotateView,
          ToolType.SHAPE_ROUND_RECTANGLE_STROKE,
          analyticsRelay
      )
      ToolType.SHAPE_ARROW -> ArrowTool(
          annotateView,
          ToolType.SHAPE_ARROW_FAT,
          analyticsRelay
      )
      ToolType.SHOWCASE_RECTANGLE -> RectangleShowcaseTool(
          annotateView,
          width,
          height
      )
      ToolType.SHOWCASE_CIRCLE -> CircleShowcaseTool(
          annotateView,
          width,
          height
      )
      ToolType.MAGNIFY_RECTANGLE -> RectangularMagnifyTool(
          annotateView,
          annotateView.getBitmap()
      )
      ToolType.MAGNIFY_CIRCLE -> CircularMagnifyTool(
          annotateView,
          annotateView.getBitmap()
      )

      // Hide tools start pixelated; blur is the second entry that getStyleVariants offers for each
      // hide tool.
      ToolType.HIDE_RECTANGLE -> RectangleTool(
          annotateView,
          ToolType.HIDE_RECTANGLE_PIXELATE,
          analyticsRelay
      )
      ToolType.HIDE_CIRCLE -> CircleShapeTool(
          annotateView,
          ToolType.HIDE_CIRCLE_PIXELATE,
          analyticsRelay
      )
      ToolType.HIDE_FREEFORM -> FreeformTool(
          annotateView,
          ToolType.HIDE_FREEFORM_PIXELATE,
          width,
          height,
          autoHighlight,
          analyticsRelay
      )
      else -> FreeformTool(
          annotateView,
          toolType,
          width,
          height,
          autoHighlight,
          analyticsRelay
      )
    }
  }
}
